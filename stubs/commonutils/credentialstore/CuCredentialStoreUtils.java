// Stand-in for the outside component commonutils (credentialstore): a store of credential
// strings by key, kept in the file commonutils/credentials.hda under the data directory (the
// result set Credentials, with the columns key and value). The callers hand in strings they have
// already encrypted; the store keeps them as they are.
package commonutils.credentialstore;

import java.util.Vector;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

public class CuCredentialStoreUtils
{
	protected static final String FILE_NAME = "credentials.hda";
	protected static final String TABLE = "Credentials";

	/** Stores value under key, replacing what the key held. */
	public static synchronized void saveCredentialString(String key, String value) throws ServiceException
	{
		DataResultSet rset = load();
		if (rset.findRow(0, key) != null)
		{
			rset.deleteCurrentRow();
		}
		Vector<String> row = new Vector<String>();
		row.add(key);
		row.add(value == null ? "" : value);
		rset.addRow(row);
		save(rset);
	}

	/** The value stored under key, or null. */
	public static synchronized String getCredentialString(String key) throws ServiceException
	{
		DataResultSet rset = load();
		return rset.findRow(0, key) != null ? rset.getStringValue(1) : null;
	}

	/** Forgets key; nothing happens when it is not stored. */
	public static synchronized void removeCredentialString(String key) throws ServiceException
	{
		DataResultSet rset = load();
		if (rset.findRow(0, key) != null)
		{
			rset.deleteCurrentRow();
			save(rset);
		}
	}

	protected static String getDirectory()
	{
		return SharedObjects.getEnvironmentValue("DataDir") + "commonutils/";
	}

	protected static DataResultSet load() throws ServiceException
	{
		DataBinder binder = new DataBinder();
		DataResultSet rset = new DataResultSet(new String[] { "key", "value" });
		if (ResourceUtils.serializeDataBinder(getDirectory(), FILE_NAME, binder, false, false))
		{
			ResultSet stored = binder.getResultSet(TABLE);
			if (stored != null)
			{
				rset.copy(stored);
			}
		}
		return rset;
	}

	protected static void save(DataResultSet rset) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.addResultSet(TABLE, rset);
		ResourceUtils.serializeDataBinder(getDirectory(), FILE_NAME, binder, true, false);
	}
}

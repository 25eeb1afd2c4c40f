// Stand-in for the host's API (zendatra.server.schema.SchemaStorage): the storage of one kind of
// schema object, the rows of a shared table (SchemaViewConfig for views, ...), keyed by the column
// sch<Kind>Name (schViewName for views). What createOrUpdate writes is also kept under the
// application data directory, in schema/<table>/<name>.hda, and written again at the next start
// (StandInHost), as the host keeps its schema objects in its data directory.
package zendatra.server.schema;

import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaViewConfig;

import java.util.Vector;

import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.shared.SharedObjects;

public class SchemaStorage
{
	protected String m_tableName;
	protected String m_keyColumn;

	public SchemaStorage(String tableName)
	{
		m_tableName = tableName;
		m_keyColumn = "sch" + tableName.replaceFirst("^Schema", "").replaceFirst("Config$", "") + "Name";
	}

	/**
	 * Writes the object name with the binder's local data as its definition: its row is replaced,
	 * or added when there is none.
	 */
	public synchronized void createOrUpdate(String name, DataBinder binder, boolean isUpdate) throws DataException
	{
		DataResultSet table = SharedObjects.getTable(m_tableName);
		if (table == null)
		{
			table = new DataResultSet(new String[] { m_keyColumn });
			SharedObjects.putTable(m_tableName, table);
		}
		binder.putLocal(m_keyColumn, name);
		try
		{
			DataBinder saved = new DataBinder();
			saved.getLocalData().putAll(binder.getLocalData());
			zendatra.resource.ResourceUtils.serializeDataBinder(directory(), name.toLowerCase() + ".hda", saved, true, false);
		}
		catch (zendatra.common.ServiceException e)
		{
			throw new DataException(e.getMessage());
		}
		int key = table.getFieldInfoIndex(m_keyColumn);
		Vector row = table.createRow(new PropParameters(binder.getLocalData()));
		for (int i = 0; i < table.getNumRows(); i++)
		{
			if (name.equalsIgnoreCase(String.valueOf(table.getRowValues(i).get(key))))
			{
				table.setRowValues(row, i);
				return;
			}
		}
		table.addRow(row);
	}

	/** The object named name, or null. */
	public SchemaData getSchemaData(String name)
	{
		DataResultSet table = SharedObjects.getTable(m_tableName);
		return table instanceof SchemaViewConfig ? ((SchemaViewConfig)table).getData(name) : null;
	}

	/** The directory of the objects this storage kept, ending with a slash. */
	public String directory()
	{
		return zendatra.server.DirectoryLocator.getAppDataDirectory() + "schema/" + m_tableName.toLowerCase() + "/";
	}

	/** Writes the kept objects (createOrUpdate of an earlier run) into the shared table again. */
	public void loadKept() throws DataException
	{
		java.io.File[] files = new java.io.File(directory()).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].getName().endsWith(".hda"))
			{
				try
				{
					DataBinder binder = zendatra.resource.ResourceUtils.readDataBinder(directory(), files[i].getName());
					createOrUpdate(binder.getLocal(m_keyColumn), binder, true);
				}
				catch (zendatra.common.ServiceException e)
				{
					throw new DataException(e.getMessage());
				}
			}
		}
	}
}

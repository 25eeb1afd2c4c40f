// Stand-in for the host's API (zendatra.shared.MetaFieldUtils): the content metadata fields: a
// row of the host's DocMetaDefinition table each, and a column of DocMeta.
package zendatra.shared;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;

public class MetaFieldUtils
{
	public static void updateMetaData(Workspace ws, Object loader, String name, String caption, String type, String isRequired, String isEnabled,
		String isSearchable, String isOptionList, String defaultValue, String optionListKey, String optionListType, String order, boolean isAdd)
		throws DataException, ServiceException
	{
		updateMetaData(ws, loader, name, caption, type, isRequired, isEnabled, isSearchable, isOptionList, defaultValue, optionListKey,
			optionListType, "", order, isAdd);
	}

	/** Adds (isAdd) or updates the field's definition; an added field gets its DocMeta column. */
	public static void updateMetaData(Workspace ws, Object loader, String name, String caption, String type, String isRequired, String isEnabled,
		String isSearchable, String isOptionList, String defaultValue, String optionListKey, String optionListType, String decimalScale,
		String order, boolean isAdd) throws DataException, ServiceException
	{
		DataBinder args = new DataBinder();
		String[] keys = { "dName", "dCaption", "dType", "dIsRequired", "dIsEnabled", "dIsSearchable", "dIsOptionList", "dDefaultValue",
			"dOptionListKey", "dOptionListType", "dDecimalScale", "dOrder" };
		String[] values = { name, caption, type, isRequired, isEnabled, isSearchable, isOptionList, defaultValue, optionListKey, optionListType,
			decimalScale, order };
		for (int i = 0; i < keys.length; i++)
		{
			args.putLocal(keys[i], values[i] == null ? "" : values[i]);
		}
		if (!isAdd)
		{
			ws.execute("UdocMetaDefinition", args);
			loadDocMetaDefinition(ws);
			return;
		}
		ws.execute("IdocMetaDefinition", args);
		loadDocMetaDefinition(ws);
		for (FieldInfo fi : ws.getColumnList("DocMeta"))
		{
			if (fi.m_name.equalsIgnoreCase(name))
			{
				return;
			}
		}
		FieldInfo fi = new FieldInfo();
		fi.m_name = name;
		fi.m_type = type.equalsIgnoreCase("Int") ? FieldInfo.INT : type.equalsIgnoreCase("Date") ? FieldInfo.DATE
			: type.equalsIgnoreCase("Memo") ? FieldInfo.MEMO : FieldInfo.STRING;
		fi.m_maxLen = type.equalsIgnoreCase("BigText") ? 200 : 100;
		ws.alterTable("DocMeta", new FieldInfo[] { fi }, null, null);
	}

	/** Reads the field definitions from the database into the shared table DocMetaDefinition (the host's cache of them). */
	public static void loadDocMetaDefinition(Workspace ws) throws DataException
	{
		zendatra.data.DataResultSet drset = new zendatra.data.DataResultSet();
		drset.copy(ws.createResultSet("QdocMetaDefinitions", null));
		SharedObjects.putTable("DocMetaDefinition", drset);
	}

	/** Whether DocMetaDefinition defines the field name. */
	public static boolean hasDocMetaDef(String name)
	{
		try
		{
			return ResultSetUtils.findValue(SharedObjects.getTable("DocMetaDefinition"), "dName", name, "dName") != null;
		}
		catch (DataException e)
		{
			return false;
		}
	}
}

// Stand-in for the host's API (zendatra.shared.MetaFieldData): a table of metadata field
// definitions (rows of dName, dType, dCaption, ... as in DocMetaDefinition).
package zendatra.shared;

import java.util.Vector;

import zendatra.common.NumberUtils;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

public class MetaFieldData extends DataResultSet
{
	public int m_nameIndex = -1;
	public int m_typeIndex = -1;

	/** Takes the fields and rows of rset. */
	public void init(ResultSet rset)
	{
		copy(rset);
		m_nameIndex = getFieldInfoIndex("dName");
		m_typeIndex = getFieldInfoIndex("dType");
	}

	/**
	 * Sorts the fields defined here against the definitions in current (rows of dName, dType;
	 * null when there are none): a FieldInfo each goes to addFields when current lacks the field,
	 * to changeFields when its type differs there, otherwise to unchangedFields.
	 */
	public void createDiffList(ResultSet current, Vector addFields, Vector changeFields, Vector unchangedFields) throws zendatra.data.DataException
	{
		for (int i = 0; i < getNumRows(); i++)
		{
			setCurrentRow(i);
			String name = ResultSetUtils.getValue(this, "dName");
			String type = ResultSetUtils.getValue(this, "dType");
			FieldInfo fi = fieldInfo(name, type, ResultSetUtils.getValue(this, "dDecimalScale"));
			String oldType = current == null ? null : ResultSetUtils.findValue(current, "dName", name, "dType");
			(oldType == null ? addFields : oldType.equalsIgnoreCase(type) ? unchangedFields : changeFields).addElement(fi);
		}
	}

	/** The database column of a field of the given type (Text, BigText, Int, Date, Memo, Decimal). */
	static FieldInfo fieldInfo(String name, String type, String scale)
	{
		FieldInfo fi = new FieldInfo();
		fi.m_name = name;
		type = type == null ? "" : type;
		fi.m_type = type.equalsIgnoreCase("Int") ? FieldInfo.INT : type.equalsIgnoreCase("Date") ? FieldInfo.DATE
			: type.equalsIgnoreCase("Memo") ? FieldInfo.MEMO : type.equalsIgnoreCase("Decimal") ? FieldInfo.DECIMAL : FieldInfo.STRING;
		fi.m_maxLen = type.equalsIgnoreCase("BigText") ? 200 : 100;
		fi.m_scale = NumberUtils.parseInteger(scale, 0);
		return fi;
	}
}

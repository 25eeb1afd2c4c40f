// Stand-in for the host's API (zendatra.data.ResultSet): a cursor over rows of named fields.
package zendatra.data;

import java.util.Date;

import zendatra.common.IdcDateFormat;

public interface ResultSet
{
	boolean first();

	boolean next();

	boolean isRowPresent();

	boolean isEmpty();

	int getNumFields();

	String getFieldName(int index);

	boolean getFieldInfo(String name, FieldInfo info);

	void getIndexFieldInfo(int index, FieldInfo info);

	String getStringValue(int index);

	String getStringValueByName(String name);

	Date getDateValue(int index);

	Date getDateValueByName(String name);

	IdcDateFormat getDateFormat();

	void setDateFormat(IdcDateFormat format);

	/** The index of the named field, or -1. */
	default int getFieldInfoIndex(String name)
	{
		FieldInfo fi = new FieldInfo();
		return getFieldInfo(name, fi) ? fi.m_index : -1;
	}

	/** Moves the cursor amount rows on (not past the end); returns how many rows it moved. */
	default int skip(int amount)
	{
		int moved = 0;
		while (moved < amount && isRowPresent())
		{
			next();
			moved++;
		}
		return moved;
	}

	/** Frees what the set holds open (a database cursor, a file); an in-memory set holds nothing. */
	default void closeInternals()
	{
	}
}

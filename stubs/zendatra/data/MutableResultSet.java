// Stand-in for the host's API (zendatra.data.MutableResultSet): a result set whose rows change.
package zendatra.data;

import java.util.Vector;

public interface MutableResultSet extends ResultSet
{
	void addRow(Vector row);

	boolean deleteCurrentRow();

	void setCurrentValue(int index, String value) throws DataException;

	int getNumRows();

	boolean last();

	int getCurrentRow();

	void setCurrentRow(int row);

	Vector getCurrentRowValues();

	java.util.Properties getCurrentRowProps();

	Vector createEmptyRow();

	Vector findRow(int index, String key);

	java.util.List findRow(int index, String key, int start, int flags);

	java.util.List[] findRows(int index, String key, int start, int flags);

	void appendFields(Vector fields);

	void mergeFields(DataResultSet other);

	void mergeFieldsWithFlags(java.util.List fields, int flags);

	void removeFields(String[] fields);

	boolean renameField(String oldName, String newName);

	void copyFieldInfo(ResultSet rset);

	void copy(ResultSet rset);

	void copy(ResultSet rset, int maxRows);

	boolean isCopyAborted();

	void copyFiltered(ResultSet rset, String colName, ResultSetFilter filter);

	void copySimpleFiltered(ResultSet rset, String colName, String value);

	void merge(String key, ResultSet rset, boolean onlyMatched) throws DataException;

	/** The values of the row at index (from 0); the cursor stays where it was. */
	default Vector getRowValues(int index)
	{
		int saved = getCurrentRow();
		setCurrentRow(index);
		Vector row = getCurrentRowValues();
		setCurrentRow(saved);
		return row;
	}
}

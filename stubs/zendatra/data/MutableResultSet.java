// Stand-in for the host's API (zendatra.data.MutableResultSet): a result set whose rows change.
package zendatra.data;

import java.util.Vector;

public interface MutableResultSet extends ResultSet
{
	void addRow(Vector row);

	boolean deleteCurrentRow();

	void setCurrentValue(int index, String value) throws DataException;

	int getNumRows();
}

// Stand-in for the host's API (zendatra.data.ResultSetFilter): decides row by row what a copy
// takes: 1 takes the row, -1 stops the copy, any other value skips the row.
package zendatra.data;

import java.util.Vector;

public interface ResultSetFilter
{
	int checkRow(String val, int curNumRows, Vector row);
}

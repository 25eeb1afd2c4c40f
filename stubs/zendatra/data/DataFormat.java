// Stand-in for the host's API (zendatra.data.DataFormat): the format a result set writes its
// values in. The code names it as a field type only and calls none of its members, so the
// stand-in holds none.
package zendatra.data;

public class DataFormat
{
}

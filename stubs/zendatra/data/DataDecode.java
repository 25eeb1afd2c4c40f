// Stand-in for the host's API (zendatra.data.DataDecode): the decoder a result set is handed when
// it reads itself from a stream. The code names it in signatures only and calls none of its
// members, so the stand-in holds none.
package zendatra.data;

public class DataDecode
{
}

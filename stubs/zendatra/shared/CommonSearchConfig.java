// Stand-in for the host's API (zendatra.shared.CommonSearchConfig): the search settings of the
// server, handed to the query parsers. The stand-in host searches the database only, so it holds
// no setting of its own.
package zendatra.shared;

public class CommonSearchConfig
{
}

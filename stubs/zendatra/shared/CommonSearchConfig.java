// Stand-in for the host's API (zendatra.shared.CommonSearchConfig): the search settings of the
// server, handed to the query parsers. The stand-in host searches the database only, so it holds
// no setting of its own.
package zendatra.shared;

public class CommonSearchConfig
{
	/** The query text as the engine takes it: trimmed. */
	public String prepareQueryText(String text, zendatra.data.DataBinder binder, zendatra.common.ExecutionContext cxt)
	{
		return text == null ? "" : text.trim();
	}

	/** The query text, refused when its parentheses or quotes do not pair up. */
	public String fixUpAndValidateQuery(String text, zendatra.data.DataBinder binder, zendatra.common.ExecutionContext cxt) throws zendatra.common.ServiceException
	{
		int depth = 0;
		boolean quoted = false;
		for (char c : text.toCharArray())
		{
			quoted ^= c == '`';
			depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
			if (depth < 0)
			{
				break;
			}
		}
		if (depth != 0 || quoted)
		{
			throw new zendatra.common.ServiceException(zendatra.common.LocaleUtils.encodeMessage("csSearchQueryUnbalanced", null, text));
		}
		return text;
	}
}

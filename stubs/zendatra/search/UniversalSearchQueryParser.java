// Stand-in for the host's API (zendatra.search.UniversalSearchQueryParser): turns a query in the
// host's universal syntax (the local value QueryText), e.g.
//   dDocTitle <substring> `budget` <AND> <NOT> (dDocType <matches> `Memo` <OR> dInDate < `2024-01-01`)
// into the query language of the search engine. The stand-in host searches the database, so the
// result is a SQL condition: <matches> and = compare whole values, <contains>/<substring>,
// <starts> and <ends> become LIKE, and <, <=, >, >=, <> compare.
package zendatra.search;

import java.util.ArrayList;
import java.util.List;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.shared.CommonSearchConfig;

public class UniversalSearchQueryParser
{
	protected String m_engineName;
	protected List<String> m_tokens;
	protected int m_pos;

	public void init(String engineName, String wildcards, CommonSearchConfig config, Object unused)
	{
		m_engineName = engineName;
	}

	public String parse(DataBinder binder, ExecutionContext cxt) throws DataException
	{
		String text = binder.getLocal("QueryText");
		m_tokens = tokenize(text == null ? "" : text);
		m_pos = 0;
		StringBuilder sql = new StringBuilder();
		if (!m_tokens.isEmpty())
		{
			parseQuery(sql);
		}
		if (m_pos < m_tokens.size())
		{
			throw error(text);
		}
		return sql.toString();
	}

	DataException error(String near)
	{
		return new DataException(LocaleUtils.encodeMessage("csQueryParseError", null, near));
	}

	/** Words, `quoted` or "quoted" values (kept with a leading quote mark), <keywords>, operators and parentheses. */
	static List<String> tokenize(String text)
	{
		List<String> tokens = new ArrayList<String>();
		int i = 0;
		while (i < text.length())
		{
			char c = text.charAt(i);
			int end = i + 1;
			if (Character.isWhitespace(c))
			{
				i++;
				continue;
			}
			if (c == '`' || c == '"')
			{
				end = text.indexOf(c, i + 1);
				end = end < 0 ? text.length() : end;
				tokens.add(c + text.substring(i + 1, end));
				i = end + 1;
				continue;
			}
			if (c == '<' && text.indexOf('>', i) > i + 1 && text.substring(i + 1, text.indexOf('>', i)).matches("[A-Za-z]+"))
			{
				end = text.indexOf('>', i) + 1;
			}
			else if (c == '<' || c == '>')
			{
				end = end < text.length() && (text.charAt(end) == '=' || (c == '<' && text.charAt(end) == '>')) ? end + 1 : end;
			}
			else if (c != '(' && c != ')' && c != '=')
			{
				while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && "()<>=`\"".indexOf(text.charAt(end)) < 0)
				{
					end++;
				}
			}
			tokens.add(text.substring(i, end));
			i = end;
		}
		return tokens;
	}

	String next()
	{
		return m_pos < m_tokens.size() ? m_tokens.get(m_pos++) : null;
	}

	void parseQuery(StringBuilder sql) throws DataException
	{
		parseTerm(sql);
		while (m_pos < m_tokens.size() && !m_tokens.get(m_pos).equals(")"))
		{
			String conj = next().toUpperCase();
			if (!conj.equals("<AND>") && !conj.equals("<OR>"))
			{
				throw error(conj);
			}
			sql.append(conj.equals("<AND>") ? " AND " : " OR ");
			parseTerm(sql);
		}
	}

	void parseTerm(StringBuilder sql) throws DataException
	{
		String tok = next();
		if (tok != null && tok.equalsIgnoreCase("<NOT>"))
		{
			sql.append("NOT ");
			tok = next();
		}
		if ("(".equals(tok))
		{
			sql.append('(');
			parseQuery(sql);
			if (!")".equals(next()))
			{
				throw error("(");
			}
			sql.append(')');
			return;
		}
		String op = next();
		String value = next();
		if (tok == null || !tok.matches("[A-Za-z_][A-Za-z0-9_.]*") || op == null || value == null)
		{
			throw error(tok);
		}
		if (value.startsWith("`") || value.startsWith("\""))
		{
			value = value.substring(1);
		}
		value = value.replace("'", "''");
		switch (op.toLowerCase())
		{
			case "<matches>": case "=":
				sql.append(tok).append(" = '").append(value).append('\'');
				break;
			case "<contains>": case "<substring>":
				sql.append(tok).append(" LIKE '%").append(value).append("%'");
				break;
			case "<starts>":
				sql.append(tok).append(" LIKE '").append(value).append("%'");
				break;
			case "<ends>":
				sql.append(tok).append(" LIKE '%").append(value).append('\'');
				break;
			case "<": case "<=": case ">": case ">=": case "<>":
				sql.append(tok).append(' ').append(op).append(" '").append(value).append('\'');
				break;
			default:
				throw error(op);
		}
	}
}

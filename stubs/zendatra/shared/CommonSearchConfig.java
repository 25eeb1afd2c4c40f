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

	/**
	 * One element of a query in the engine's language: with field null, the conjunction op (and,
	 * or, not); else the condition op (equals, hasAsWord, hasAsSubstring, beginsWith, endsWith,
	 * dateGE, dateLess, numberGE, numberLess) of field on value. A DATABASE engine (and the
	 * stand-in host's default) gets SQL, another one the host's universal syntax.
	 */
	public String parseElement(String op, String engine, String field, String value) throws zendatra.data.DataException
	{
		boolean isDb = engine == null || engine.toUpperCase().startsWith("DATABASE");
		String o = op == null ? "" : op.trim().toLowerCase();
		if (field == null)
		{
			if (!o.equals("and") && !o.equals("or") && !o.equals("not"))
			{
				throw new zendatra.data.DataException(zendatra.common.LocaleUtils.encodeMessage("csSearchConjunctionUnknown", null, op));
			}
			return isDb ? o.toUpperCase() : "<" + o.toUpperCase() + ">";
		}
		String v = value == null ? "" : value;
		String[][] ops = { { "equals", "=", "", "", "<matches>" }, { "hasasword", "LIKE", "%", "%", "<contains>" },
			{ "hasassubstring", "LIKE", "%", "%", "<substring>" }, { "beginswith", "LIKE", "", "%", "<starts>" },
			{ "endswith", "LIKE", "%", "", "<ends>" }, { "datege", ">=", "", "", ">=" }, { "dateless", "<", "", "", "<" },
			{ "numberge", ">=", "", "", ">=" }, { "numberless", "<", "", "", "<" } };
		for (String[] def : ops)
		{
			if (def[0].equals(o))
			{
				if (!isDb)
				{
					return field + " " + def[4] + " `" + v + "`";
				}
				if (def[0].startsWith("number"))
				{
					if (!zendatra.common.NumberUtils.isInteger(v))
					{
						throw new zendatra.data.DataException(zendatra.common.LocaleUtils.encodeMessage("csSearchValueNotNumber", null, v));
					}
					return field + " " + def[1] + " " + v.trim();
				}
				return field + " " + def[1] + " '" + (def[2] + v + def[3]).replace("'", "''") + "'";
			}
		}
		throw new zendatra.data.DataException(zendatra.common.LocaleUtils.encodeMessage("csSearchOperatorUnknown", null, op));
	}

	/** The query fragment page of that name (an include of the components' resources), or null. */
	public zendatra.common.DynamicHtml getPage(String name, String engine)
	{
		String text = zendatra.server.PageMerger.m_includes.get(name);
		return text == null ? null : new zendatra.common.DynamicHtml(text);
	}

	/** A config of its own for one request; the stand-in's config has no state to copy. */
	public CommonSearchConfig shallowClone()
	{
		return new CommonSearchConfig();
	}
}

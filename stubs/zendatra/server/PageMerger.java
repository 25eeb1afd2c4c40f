// Stand-in for the host's API (zendatra.server.PageMerger): evaluates the host's page script over a
// binder. The stand-in knows a small part of the language: text with <$...$> tags holding
// "include name", "if"/"elseif"/"else"/"endif", assignments "name = expr" (into local data) and
// expressions (output); an expression has numbers, "strings", variables (from the binder), the
// operators + - * / & == != < > <= >= and or not, parentheses, the function lc(key, args) and the
// functions and variables of the registered script extensions (StandInHost.m_scriptExtensions).
package zendatra.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;

public class PageMerger implements zendatra.common.DynamicHtmlMerger
{
	/** The includes of the components' resources, by name (the start puts them here). */
	public static Map<String, String> m_includes = new ConcurrentHashMap<String, String>();

	public DataBinder m_binder;
	public ExecutionContext m_cxt;

	public PageMerger(DataBinder binder, ExecutionContext cxt)
	{
		m_binder = binder;
		m_cxt = cxt;
	}

	/** Evaluates the named include; an include no resource defines gives nothing. */
	public String evaluateResourceInclude(String name) throws IOException
	{
		String script = m_includes.get(name);
		return script == null ? "" : evaluateScript(script);
	}

	/** The output of script; its assignments go into the binder's local data. */
	public String evaluateScript(String script) throws IOException
	{
		StringBuilder out = new StringBuilder();
		// one entry per open if: 0 not yet taken, 1 taking this branch, 2 branch done
		List<Integer> ifs = new ArrayList<Integer>();
		int pos = 0;
		while (pos < script.length())
		{
			int start = script.indexOf("<$", pos);
			boolean active = !ifs.contains(0) && !ifs.contains(2);
			if (start < 0)
			{
				if (active)
				{
					out.append(script.substring(pos));
				}
				break;
			}
			if (active)
			{
				out.append(script, pos, start);
			}
			int end = script.indexOf("$>", start);
			if (end < 0)
			{
				throw new IllegalArgumentException("!csScriptTagNotClosed," + script.substring(start));
			}
			String tag = script.substring(start + 2, end).trim();
			pos = end + 2;
			String word = tag.split("\\s+", 2)[0];
			String rest = tag.substring(word.length()).trim();
			if (word.equals("if"))
			{
				ifs.add(active ? (isTrue(eval(rest)) ? 1 : 0) : 2);
			}
			else if (word.equals("elseif") || word.equals("else"))
			{
				int last = ifs.size() - 1;
				int state = ifs.get(last);
				ifs.set(last, state != 0 ? 2 : (word.equals("else") || isTrue(eval(rest)) ? 1 : 0));
			}
			else if (word.equals("endif"))
			{
				ifs.remove(ifs.size() - 1);
			}
			else if (!active)
			{
				continue;
			}
			else if (word.equals("include"))
			{
				out.append(evaluateResourceInclude(rest));
			}
			else if (tag.matches("[A-Za-z_][\\w.:]*\\s*=[^=].*"))
			{
				int eq = tag.indexOf('=');
				m_binder.putLocal(tag.substring(0, eq).trim(), eval(tag.substring(eq + 1)));
			}
			else if (tag.length() > 0)
			{
				out.append(eval(tag));
			}
		}
		return out.toString();
	}

	/** The stand-in keeps no temporary objects between evaluations. */
	public void releaseAllTemporary()
	{
	}

	static boolean isTrue(String v)
	{
		return v.length() > 0 && !v.equals("0") && !v.equalsIgnoreCase("false");
	}

	String eval(String expr)
	{
		Parser p = new Parser(expr);
		String v = p.or();
		if (p.peek() != null)
		{
			throw new IllegalArgumentException("!csScriptSyntaxError," + expr);
		}
		return v;
	}

	class Parser
	{
		List<String> m_tokens = new ArrayList<String>();
		int m_pos;

		Parser(String expr)
		{
			expr = expr.trim();
			java.util.regex.Matcher m = java.util.regex.Pattern.compile(
				"\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.:]*|==|!=|<=|>=|[-+*/&()<>,])").matcher(expr);
			int at = 0;
			while (at < expr.length() && m.find(at) && m.start() == at)
			{
				m_tokens.add(m.group(1));
				at = m.end();
			}
			if (expr.substring(at).trim().length() > 0)
			{
				throw new IllegalArgumentException("!csScriptSyntaxError," + expr);
			}
		}

		String peek()
		{
			return m_pos < m_tokens.size() ? m_tokens.get(m_pos) : null;
		}

		boolean accept(String token)
		{
			if (token.equals(peek()))
			{
				m_pos++;
				return true;
			}
			return false;
		}

		String or()
		{
			String v = and();
			while (accept("or"))
			{
				boolean b = isTrue(v) | isTrue(and());
				v = b ? "1" : "0";
			}
			return v;
		}

		String and()
		{
			String v = compare();
			while (accept("and"))
			{
				boolean b = isTrue(v) & isTrue(compare());
				v = b ? "1" : "0";
			}
			return v;
		}

		String compare()
		{
			String v = sum();
			for (String op : new String[] { "==", "!=", "<=", ">=", "<", ">" })
			{
				if (accept(op))
				{
					String w = sum();
					int c;
					try
					{
						c = Double.compare(Double.parseDouble(v), Double.parseDouble(w));
					}
					catch (NumberFormatException e)
					{
						c = v.compareTo(w);
					}
					boolean b = op.equals("==") ? c == 0 : op.equals("!=") ? c != 0 : op.equals("<=") ? c <= 0
						: op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c > 0;
					return b ? "1" : "0";
				}
			}
			return v;
		}

		String sum()
		{
			String v = product();
			while (true)
			{
				if (accept("&"))
				{
					v = v + product();
				}
				else if (accept("+"))
				{
					v = number(num(v) + num(product()));
				}
				else if (accept("-"))
				{
					v = number(num(v) - num(product()));
				}
				else
				{
					return v;
				}
			}
		}

		String product()
		{
			String v = unary();
			while (true)
			{
				if (accept("*"))
				{
					v = number(num(v) * num(unary()));
				}
				else if (accept("/"))
				{
					v = number(num(v) / num(unary()));
				}
				else
				{
					return v;
				}
			}
		}

		String unary()
		{
			if (accept("not"))
			{
				return isTrue(unary()) ? "0" : "1";
			}
			if (accept("-"))
			{
				return number(-num(unary()));
			}
			String t = peek();
			if (t == null)
			{
				throw new IllegalArgumentException("!csScriptSyntaxError");
			}
			m_pos++;
			if (t.equals("("))
			{
				String v = or();
				expect(")");
				return v;
			}
			if (t.startsWith("\""))
			{
				return t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
			}
			if (Character.isDigit(t.charAt(0)))
			{
				return t;
			}
			if (accept("("))
			{
				List<Object> args = new ArrayList<Object>();
				while (!accept(")"))
				{
					args.add(or());
					accept(",");
				}
				if (t.equals("lc") && !args.isEmpty())
				{
					return LocaleResources.getString((String)args.get(0), m_cxt, args.subList(1, args.size()).toArray());
				}
				for (ScriptExtensionsAdaptor ext : StandInHost.m_scriptExtensions)
				{
					if (java.util.Arrays.asList(ext.m_functionTable).contains(t))
					{
						try
						{
							return value(ext.callFunction(t, m_cxt, args.toArray()));
						}
						catch (ServiceException e)
						{
							throw new IllegalArgumentException(e.getMessage(), e);
						}
					}
				}
				throw new IllegalArgumentException("!csScriptUnknownFunction," + t);
			}
			String v = m_binder.getActiveAllowMissing(t);
			return v == null ? variable(t) : v;
		}

		/** A function's result as script text: a boolean 1 or 0, nothing for none. */
		String value(Object result)
		{
			return result == null ? "" : result instanceof Boolean ? ((Boolean)result ? "1" : "0")
				: result instanceof Double ? number((Double)result) : result.toString();
		}

		/** The value of a registered extension's variable; empty when none has it. */
		String variable(String name)
		{
			for (ScriptExtensionsAdaptor ext : StandInHost.m_scriptExtensions)
			{
				int i = java.util.Arrays.asList(ext.m_variableTable).indexOf(name);
				if (i >= 0)
				{
					ScriptInfo info = new ScriptInfo();
					info.m_key = name;
					info.m_entry = ext.m_variableDefinitionTable[i];
					String[] sVal = new String[1];
					try
					{
						if (ext.evaluateValue(info, new boolean[1], sVal, m_cxt, false))
						{
							return sVal[0] == null ? "" : sVal[0];
						}
					}
					catch (ServiceException e)
					{
						throw new IllegalArgumentException(e.getMessage(), e);
					}
				}
			}
			return "";
		}

		void expect(String token)
		{
			if (!accept(token))
			{
				throw new IllegalArgumentException("!csScriptSyntaxError," + token);
			}
		}

		double num(String v)
		{
			try
			{
				return v.length() == 0 ? 0 : Double.parseDouble(v);
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException("!csScriptNotANumber," + v);
			}
		}

		String number(double d)
		{
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long)d) : Double.toString(d);
		}
	}

	/** Whether script errors are reported with the stack of what was being evaluated. */
	public boolean m_isReportErrorStack = zendatra.common.Report.isTraceActive("pagecreation");
	/** What is being evaluated, innermost last (pushStackMessage, popStack). */
	protected List<String> m_stackMessages = new ArrayList<String>();
	protected int m_pagesWritten;
	protected long m_charsWritten;

	public void pushStackMessage(String msg)
	{
		m_stackMessages.add(msg);
	}

	public void popStack()
	{
		if (!m_stackMessages.isEmpty())
		{
			m_stackMessages.remove(m_stackMessages.size() - 1);
		}
	}

	/** The output of the page. */
	public String executeDynamicHtml(zendatra.common.DynamicHtml page) throws IOException
	{
		return evaluateScript(page.m_text);
	}

	/**
	 * Writes the page, evaluated, as the response: to the output of the service this merger works
	 * for, else to standard output (where the stand-in host writes its response), in the
	 * binder's ClientEncoding (UTF-8 when not set).
	 */
	public void outputDynamicHtmlPage(zendatra.common.DynamicHtml page) throws IOException, zendatra.common.ParseSyntaxException
	{
		String text;
		try
		{
			text = executeDynamicHtml(page);
		}
		catch (IllegalArgumentException e)
		{
			throw new zendatra.common.ParseSyntaxException(e.getMessage() + (m_stackMessages.isEmpty() ? "" : " " + m_stackMessages), e);
		}
		String enc = m_binder.getEnvironmentValue("ClientEncoding");
		java.nio.charset.Charset cs = java.nio.charset.StandardCharsets.UTF_8;
		if (enc != null && enc.length() > 0 && java.nio.charset.Charset.isSupported(enc))
		{
			cs = java.nio.charset.Charset.forName(enc);
		}
		java.io.OutputStream out = m_cxt instanceof Service && ((Service)m_cxt).m_output != null ? ((Service)m_cxt).m_output : System.out;
		out.write(text.getBytes(cs));
		out.flush();
		m_pagesWritten++;
		m_charsWritten += text.length();
	}

	/** Appends what this merger has written: pages and characters. */
	public void appendPageStatistics(zendatra.common.IdcAppendable out)
	{
		out.append("pages written: " + m_pagesWritten + ", characters written: " + m_charsWritten);
	}
}

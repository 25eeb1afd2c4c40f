// Stand-in for the host's API (zendatra.common.ScriptExtensionsAdaptor): the base of script
// extensions. m_functionTable names the functions; m_functionDefinitionTable holds, at the same
// position, the definition row {index, number of arguments (-1 any), type of the first argument,
// type of the second, return type}.
package zendatra.common;

public class ScriptExtensionsAdaptor
{
	public String[] m_variableTable = new String[0];
	public String[] m_functionTable = new String[0];
	public int[][] m_functionDefinitionTable = new int[0][];
	public int[][] m_variableDefinitionTable = new int[0][];

	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context) throws ServiceException
	{
		return false;
	}

	/** Evaluates a script variable into bVal (conditions) or sVal (values); false when it is not this extension's. */
	public boolean evaluateValue(ScriptInfo info, boolean[] bVal, String[] sVal, ExecutionContext context, boolean isConditional) throws ServiceException
	{
		return false;
	}

	/**
	 * Calls the named function with args; returns its result, or null when this extension does
	 * not have it.
	 */
	public Object callFunction(String name, ExecutionContext context, Object... args) throws ServiceException
	{
		for (int i = 0; i < m_functionTable.length; i++)
		{
			if (m_functionTable[i].equals(name))
			{
				ScriptInfo info = new ScriptInfo();
				info.m_key = name;
				info.m_entry = m_functionDefinitionTable[i];
				Object[] callArgs = java.util.Arrays.copyOf(args, args.length + 1);
				if (evaluateFunction(info, callArgs, context))
				{
					return callArgs[args.length];
				}
			}
		}
		return null;
	}
}

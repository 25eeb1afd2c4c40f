// Stand-in for the host's API (zendatra.common.ScriptInfo): a script function being called: its
// name and its entry (the extension's definition row).
package zendatra.common;

public class ScriptInfo
{
	public String m_key;
	public Object m_entry;
}

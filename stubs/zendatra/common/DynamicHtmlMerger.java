// Stand-in for the host's API (zendatra.common.DynamicHtmlMerger): what evaluates the script parts of a page.
package zendatra.common;

public interface DynamicHtmlMerger
{
	/** The output of a script part such as "<$name$>". */
	String evaluateScript(String script) throws Exception;
}

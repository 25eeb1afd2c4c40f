// Stand-in for the host's API (zendatra.common.DynamicHtmlMerger): what evaluates the script parts of a page.
package zendatra.common;

public interface DynamicHtmlMerger
{
	/** The output of script text: text with script parts such as "<$name$>" worked out. */
	String evaluateScript(String script) throws Exception;
}

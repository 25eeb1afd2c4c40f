// Stand-in for the host's API (zendatra.common.ExecutionContext): what a piece of code runs in,
// with objects cached by name for the length of the run.
package zendatra.common;

public interface ExecutionContext
{
	Object getCachedObject(String key);

	void setCachedObject(String key, Object obj);
}

// Stand-in for the host's API (zendatra.util.GenericTracingCallback): where code reports trace
// messages, each with a level (lower is more important).
package zendatra.util;

public interface GenericTracingCallback
{
	/** Reports one message: the string forms of args, one after the other. */
	void report(int level, Object... args);
}

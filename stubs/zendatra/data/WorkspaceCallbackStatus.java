// Stand-in for the host's API (zendatra.data.WorkspaceCallbackStatus): a callback's answer.
package zendatra.data;

public enum WorkspaceCallbackStatus
{
	CONTINUE, ABORT
}

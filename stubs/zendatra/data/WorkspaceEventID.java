// Stand-in for the host's API (zendatra.data.WorkspaceEventID): the workspace events callbacks hear.
package zendatra.data;

public enum WorkspaceEventID
{
	START_ACTION, END_ACTION
}

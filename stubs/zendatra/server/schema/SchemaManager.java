// Stand-in for the host's API (zendatra.server.schema.SchemaManager): the manager of the schema
// (views, tables, relations); on the server it is a ServerSchemaManager.
package zendatra.server.schema;

import zendatra.data.Workspace;

public class SchemaManager
{
	protected Workspace m_workspace;

	public static SchemaManager getManager(Workspace ws)
	{
		ServerSchemaManager manager = new ServerSchemaManager();
		manager.m_workspace = ws;
		return manager;
	}
}

// Stand-in for the host's API (zendatra.server.schema.ServerSchemaManager): the server's schema
// manager, which hands out the storage of each kind of schema object.
package zendatra.server.schema;

public class ServerSchemaManager extends SchemaManager
{
	/** The storage of the schema objects kept in the shared table name (e.g. SchemaViewConfig). */
	public SchemaStorage getStorageImplementor(String name)
	{
		return new SchemaStorage(name);
	}
}

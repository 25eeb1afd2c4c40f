// Stand-in for the host's API (zendatra.server.IdcSystemLoader): holds the loader the start made.
package zendatra.server;

public class IdcSystemLoader
{
	protected static IdcExtendedLoader m_extendedLoader;

	public static IdcExtendedLoader getExtendedLoader()
	{
		return m_extendedLoader;
	}

	public static void setExtendedLoader(IdcExtendedLoader loader)
	{
		m_extendedLoader = loader;
	}
}

// Stand-in for the host's API (zendatra.provider.Provider): a named resource of the server (the
// system database, the file store, ...) and the object that serves it.
package zendatra.provider;

public class Provider
{
	protected String m_name;
	protected Object m_provider;

	public Provider(String name, Object provider)
	{
		m_name = name;
		m_provider = provider;
	}

	public String getName()
	{
		return m_name;
	}

	/** The object that serves the resource (for "SystemDatabase", its Workspace). */
	public Object getProvider()
	{
		return m_provider;
	}
}

// Stand-in for the host's API (zendatra.filestore.IdcFileDescriptor): names one stored file of a
// content item.
package zendatra.filestore;

import java.util.Properties;

public class IdcFileDescriptor
{
	public Properties m_properties = new Properties();

	public String getProperty(String key)
	{
		return m_properties.getProperty(key);
	}
}

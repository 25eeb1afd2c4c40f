// Stand-in for the host's API (zendatra.loader.IdcClassLoader): the host's class loader, which
// loads classes of the name prefixes it is given from its parent loader.
package zendatra.loader;

import java.util.ArrayList;
import java.util.List;

public class IdcClassLoader extends ClassLoader
{
	protected List<String> m_parentPrefixes = new ArrayList<String>();

	/** Classes whose names start with prefix are taken from the parent loader. */
	public void setUseParentForClassPrefix(String prefix)
	{
		m_parentPrefixes.add(prefix);
	}
}

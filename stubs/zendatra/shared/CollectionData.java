// Stand-in for the host's API (zendatra.shared.CollectionData): an archive collection, its name and the directory that holds its archives.
package zendatra.shared;

public class CollectionData
{
	public String m_name;

	/** The collection's directory, ending with a slash; each archive is a folder in it. */
	public String m_location;

	public CollectionData(String name, String location)
	{
		m_name = name;
		m_location = location;
	}
}

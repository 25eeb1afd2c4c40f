// Stand-in for the host's API (zendatra.shared.AdditionalRenditions): the extra renditions a
// revision can have, kept in DocMeta's columns dRendition1 to dRendition<m_maxNum>.
package zendatra.shared;

public class AdditionalRenditions
{
	public static int m_maxNum = 2;
}

// Stand-in for the host's API (zendatra.shared.RevisionSpec): the series of revision labels: a
// label's trailing number counts up ("1" to "2", "A9" to "A10"); a label ending in a letter moves
// to the next letter ("A" to "B", up to "Z").
package zendatra.shared;

public class RevisionSpec
{
	/** The label after label, or null when it has none. */
	public static String getNext(String label)
	{
		if (label == null || label.trim().length() == 0)
		{
			return null;
		}
		label = label.trim();
		int start = label.length();
		while (start > 0 && Character.isDigit(label.charAt(start - 1)))
		{
			start--;
		}
		if (start < label.length())
		{
			return label.substring(0, start) + new java.math.BigInteger(label.substring(start)).add(java.math.BigInteger.ONE);
		}
		char last = label.charAt(label.length() - 1);
		if ((last >= 'a' && last < 'z') || (last >= 'A' && last < 'Z'))
		{
			return label.substring(0, label.length() - 1) + (char)(last + 1);
		}
		return null;
	}

	/** The label given to a revision whose label cannot follow from the one before. */
	public static String getInvalidLabel()
	{
		return "invalid";
	}
}

// Stand-in for the host's API (zendatra.shared.SecurityAccessListUtils): entries of access lists,
// written "name(RWDA)": the letters are the privilege bits R 1, W 2, D 4, A 8.
package zendatra.shared;

public class SecurityAccessListUtils
{
	static final String LETTERS = "RWDA";

	/**
	 * Splits an entry into its name (as written, with any leading symbol) and its privilege as a
	 * number. An entry without "(...)" takes the flags given as defaultFlags; empty flags give "".
	 */
	public static String[] parseSecurityFlags(String entry, String defaultFlags)
	{
		String name = entry;
		String flags = defaultFlags;
		int start = entry.indexOf('(');
		if (start >= 0)
		{
			int end = entry.indexOf(')', start);
			name = entry.substring(0, start);
			flags = entry.substring(start + 1, end < 0 ? entry.length() : end);
		}
		flags = flags == null ? "" : flags.trim().toUpperCase();
		if (flags.length() == 0)
		{
			return new String[] { name.trim(), "" };
		}
		int priv = 0;
		for (int i = 0; i < flags.length(); i++)
		{
			int bit = LETTERS.indexOf(flags.charAt(i));
			priv |= bit < 0 ? 0 : 1 << bit;
		}
		return new String[] { name.trim(), Integer.toString(priv) };
	}

	/** The letters of the privilege bits set in priv, e.g. 7 gives "RWD". */
	public static String makePrivilegeStr(int priv)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < LETTERS.length(); i++)
		{
			if ((priv & (1 << i)) != 0)
			{
				buf.append(LETTERS.charAt(i));
			}
		}
		return buf.toString();
	}
	/** The rights an administration application asks for: the shared table "AppRights" (appName, rights); 0 when unknown. */
	public static int getRightsForApp(String appName)
	{
		String rights = null;
		try
		{
			rights = zendatra.data.ResultSetUtils.findValue(SharedObjects.getTable("AppRights"), "appName", appName, "rights");
		}
		catch (zendatra.data.DataException e)
		{
			// a table without those columns names no rights
		}
		return zendatra.common.NumberUtils.parseInteger(rights, 0);
	}
}

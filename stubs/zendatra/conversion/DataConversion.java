// Stand-in for the host's API (zendatra.conversion.DataConversion): binary to text encodings.
package zendatra.conversion;

import java.util.Base64;

public class DataConversion
{
	/** len bytes of buf from off, in Base64. */
	public static String uuencode(byte[] buf, int off, int len)
	{
		return Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(buf, off, off + len));
	}
}

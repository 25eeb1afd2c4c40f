// Stand-in for the host's API (zendatra.common.CommonDataConversion): binary to text encodings.
package zendatra.common;

import java.util.Arrays;
import java.util.Base64;

public class CommonDataConversion
{
	/** len bytes of buf from off, in Base64. */
	public static String uuencode(byte[] buf, int off, int len)
	{
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(buf, off, off + len));
	}

	/**
	 * Not provided by the stand-in: its only caller decodes credentials built into code, and the
	 * stand-in decodes none of them. Always throws.
	 */
	public static byte[] uudecode(String text, int[] length)
	{
		throw new UnsupportedOperationException("CommonDataConversion.uudecode is not provided by the stand-in");
	}
}

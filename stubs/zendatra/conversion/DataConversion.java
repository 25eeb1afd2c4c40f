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

	/**
	 * Decodes text written by uuencode (line breaks and spaces ignored); len[0] receives the
	 * number of bytes decoded.
	 */
	public static byte[] uudecode(String text, int[] len)
	{
		byte[] bytes = Base64.getMimeDecoder().decode(text);
		if (len != null && len.length > 0)
		{
			len[0] = bytes.length;
		}
		return bytes;
	}
}

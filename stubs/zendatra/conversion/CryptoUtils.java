// Stand-in for the host's API (zendatra.conversion.CryptoUtils): hashes, hex and random numbers.
package zendatra.conversion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public class CryptoUtils
{
	protected static SecureRandom m_random = new SecureRandom();

	public static long getRandomLong()
	{
		return m_random.nextLong();
	}

	/** A new SHA-1 digest, or null when the JVM has none. */
	public static MessageDigest getSha1Digest()
	{
		try
		{
			return MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	/** The SHA-1 hash of the UTF-8 bytes of value, in Base64. */
	public static String sha1UuencodeHash(String value, Object cxt)
	{
		return Base64.getEncoder().encodeToString(getSha1Digest().digest(value.getBytes(StandardCharsets.UTF_8)));
	}

	/** Writes len bytes of buf from off as lower-case hex into hex from hexOff; returns the number of chars written. */
	public static int encodeHexBytes(char[] hex, int hexOff, byte[] buf, int off, int len)
	{
		String digits = "0123456789abcdef";
		for (int i = 0; i < len; i++)
		{
			int b = buf[off + i] & 0xff;
			hex[hexOff + 2 * i] = digits.charAt(b >> 4);
			hex[hexOff + 2 * i + 1] = digits.charAt(b & 0xf);
		}
		return 2 * len;
	}
}

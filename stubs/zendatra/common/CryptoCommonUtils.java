// Stand-in for the host's API (zendatra.common.CryptoCommonUtils): hash helpers.
package zendatra.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoCommonUtils
{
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
}

/*
 * Produces random keys from one shared SecureRandom, encoded as standard Base64 text.
 */
package relatedcontent;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Random keys for Related Content: link keys and audit trail IDs.
 */
public class RelatedRandomUtils
{
	protected static final SecureRandom m_random = new SecureRandom();

	/**
	 * A random 128-bit value as Base64 text (24 characters).
	 */
	public static String get128bitBase64()
	{
		// 16 bytes are 128 bits; Base64 turns them into 6 groups of 4 characters, 24 in all, with
		// the last two being = padding.
		byte[] bytes = new byte[16];
		m_random.nextBytes(bytes);
		return Base64.getEncoder().encodeToString(bytes);
	}
}

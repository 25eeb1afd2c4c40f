/*
 * Checks that RmaEncryption stays uninitialized on empty text, and that it yields empty strings
 * both for empty input and for text lacking its prefix.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RmaEncryptionTest
{
	@Test
	void emptyOrOldTextGivesEmpty() throws Exception
	{
		RmaEncryption enc = new RmaEncryption();
		enc.init("");
		assertFalse(enc.isInitialized());
		assertEquals("", enc.encrypt());

		RmaEncryption old = new RmaEncryption();
		old.init("no prefix");
		assertEquals("", old.decrypt());
	}
}

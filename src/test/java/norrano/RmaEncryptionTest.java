package norrano;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RmaEncryptionTest
{
	@Test
	void textComesBackAfterEncryptAndDecrypt() throws Exception
	{
		RmaEncryption enc = new RmaEncryption();
		enc.init("s3cret pass");
		String encrypted = enc.encrypt();
		assertTrue(encrypted.startsWith("RMA:"));
		assertFalse(encrypted.contains("s3cret"));

		RmaEncryption dec = new RmaEncryption();
		dec.init(encrypted);
		assertEquals("s3cret pass", dec.decrypt());
	}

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

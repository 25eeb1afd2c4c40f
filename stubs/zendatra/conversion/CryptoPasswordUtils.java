// Stand-in for the host's API (zendatra.conversion.CryptoPasswordUtils): AES encryption under a
// master key of a category. Master keys are kept under the data directory, in
// security/masterkey_<category>.hda (scMasterKey: the key in Base64, scCreateTs: when it was
// made, scPreviousKeys: the keys it replaced, newest first, comma separated, so that text
// encrypted before a key rotation still decrypts). Encrypted text is "<category>:" followed by the
// Base64 of the IV and the AES/GCM output.
package zendatra.conversion;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

public class CryptoPasswordUtils
{
	public static final String F_AES_ENCODING = "AES";
	public static int m_securityBits = 128;

	static String keyDir()
	{
		return SharedObjects.getEnvironmentValue("DataDir") + "security/";
	}

	static String keyFile(String category)
	{
		return "masterkey_" + category.toLowerCase() + ".hda";
	}

	/** Makes and stores a new master key for the category, replacing the one stored (kept as a previous key). */
	public static void createKey(String category, String encoding, int bits) throws ServiceException
	{
		try
		{
			KeyGenerator gen = KeyGenerator.getInstance(encoding);
			gen.init(bits);
			DataBinder binder = new DataBinder();
			Map<String, String> old = loadMasterKeyForCategory(category);
			if (old != null && old.get("scMasterKey") != null && old.get("scMasterKey").length() > 0)
			{
				String previous = old.get("scPreviousKeys");
				binder.putLocal("scPreviousKeys", old.get("scMasterKey") + (previous == null || previous.length() == 0 ? "" : "," + previous));
			}
			binder.putLocal("scMasterKey", Base64.getEncoder().encodeToString(gen.generateKey().getEncoded()));
			binder.putLocal("scCreateTs", LocaleUtils.formatODBC(new Date()));
			ResourceUtils.serializeDataBinder(keyDir(), keyFile(category), binder, true, false);
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csUnableToCreateMasterKey", e.getMessage(), category));
		}
	}

	/** The stored key values of the category, or null when it has none. */
	public static Map loadMasterKeyForCategory(String category) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		if (!ResourceUtils.serializeDataBinder(keyDir(), keyFile(category), binder, false, false))
		{
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String key : binder.getLocalData().stringPropertyNames())
		{
			map.put(key, binder.getLocal(key));
		}
		return map;
	}

	public static String encrypt(PasswordInfo info) throws ServiceException
	{
		try
		{
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = cipher(info, Cipher.ENCRYPT_MODE, iv);
			byte[] out = cipher.doFinal(info.m_password.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + out.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(out, 0, all, iv.length, out.length);
			return info.m_category + ":" + Base64.getEncoder().encodeToString(all);
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csUnableToEncrypt", e.getMessage()));
		}
	}

	/** Decrypts with the key of info, else with the previous keys of its category (text from before a rotation). */
	public static String decrypt(PasswordInfo info) throws ServiceException
	{
		try
		{
			String text = info.m_password.substring(info.m_password.indexOf(':') + 1);
			byte[] all = Base64.getDecoder().decode(text);
			try
			{
				Cipher cipher = cipher(info, Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(all, 12));
				return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
			}
			catch (javax.crypto.AEADBadTagException wrongKey)
			{
				Map<String, String> keys = loadMasterKeyForCategory(info.m_category);
				String previous = keys == null ? null : keys.get("scPreviousKeys");
				for (String key : previous == null ? new String[0] : previous.split(","))
				{
					PasswordInfo old = new PasswordInfo(info.m_category, info.m_encoding, info.m_password);
					old.m_key = key;
					try
					{
						Cipher cipher = cipher(old, Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(all, 12));
						return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
					}
					catch (javax.crypto.AEADBadTagException notThisOne)
					{
						// an older key, or none of them
					}
				}
				throw wrongKey;
			}
		}
		catch (java.security.GeneralSecurityException | IllegalArgumentException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csUnableToDecrypt", e.getMessage()));
		}
	}

	static Cipher cipher(PasswordInfo info, int mode, byte[] iv) throws java.security.GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(info.m_encoding + "/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(info.m_key), info.m_encoding), new GCMParameterSpec(128, iv));
		return cipher;
	}
}

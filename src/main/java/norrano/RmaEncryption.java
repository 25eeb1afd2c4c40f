package norrano;

import zendatra.common.DateUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.conversion.CryptoPasswordUtils;
import zendatra.conversion.PasswordInfo;
import zendatra.data.DataException;

import java.util.Date;
import java.util.Map;

/**
 * Loads or creates the master key of category "RMA", then encrypts or decrypts the one text given
 * to init.
 */
public class RmaEncryption 
{
	private boolean m_isInitialized = false;
	private boolean m_isExpired = false;
	private boolean m_isKeyValid = false;
	
	private PasswordInfo m_pwdInfo = null;
	
	private String m_text = null;
	
	/**
	 * Both values are fixed; the category selects which stored master key is used.
	 */
	public final String m_encoding = CryptoPasswordUtils.F_AES_ENCODING;
	public final String m_category = "RMA";
	
	//Key size, taken from CryptoPasswordUtils
	private final int m_securityBits = CryptoPasswordUtils.m_securityBits;
	
	private final String m_traceSection = "rmaencryption";
	
	public RmaEncryption()
	{
		
	}
	
	/*
	 * Initializes this class for Encryption/Decryption
	 * @param text 
	 * @throws ServiceException 
	 * @throws DataException 
	 * 
	 */
	public void init(String text) throws ServiceException, DataException
	{
		Report.trace(m_traceSection, "Initializing RmaEncryption", null);
		
		// Built even for empty text, but then m_isInitialized stays false and encrypt and decrypt
		// return "".
		m_pwdInfo = new PasswordInfo(m_category, m_encoding, text);

		if (text != null && text.length() > 0)
		{
			// A stored valid key is reused; a new one is created only when none is stored or it is
			// invalid.
			checkIfKeyExists();
				
			if (!m_isKeyValid)
			{
				createKey();
			}
			
			m_text = text;
			m_isInitialized = true;
		}
		else
		{
			Report.trace(m_traceSection,"Unable to initialize.  Text to encrypt/decrypt was empty", null);
		}
	}
	
	
	/*
	 * Whether this has been initialized 
	 */
	public boolean isInitialized()
	{
		return m_isInitialized;
	}
	
	/*
	 * Encrypts the text given to init and returns the encrypted string
	 * @throws ServiceException 
	 * @throws DataException 
	 * 
	 * @return The encrypted string
	 */
	public String encrypt() throws ServiceException, DataException
	{
		Report.trace(m_traceSection, "Begin Encryption", null);
		
		if (m_isInitialized)
		{
			return CryptoPasswordUtils.encrypt(m_pwdInfo);
		}
		
		Report.trace(m_traceSection,"Unable to encrypt.  Not initialized", null);
		return ""; 
	}	
	
	/*
	 * Decrypts the text given to init and returns the decrypted string
	 * @throws ServiceException 
	 * @throws DataException 
	 * 
	 * @return The decrypted string
	 */
	public String decrypt() throws ServiceException, DataException
	{
		Report.trace(m_traceSection, "Begin Decryption", null);
		
		if (m_isInitialized)
		{
			// Only text carrying the "RMA:" prefix is decrypted.
			if  (m_text.indexOf("RMA:") != 0)
			{
				Report.trace(m_traceSection,"Unable to decrypt.  Encrypted text was of an old, unsupported, type", null);
				return "";

			}
		
			return CryptoPasswordUtils.decrypt(m_pwdInfo);
		}
		
		Report.trace(m_traceSection,"Unable to decrypt.  Not initialized", null);
		return ""; 
	}
	
	
	/*
	 * Create the Key used for Encrypting/Decrypting
	 * @throws ServiceException 
	 * @throws DataException  
	 */
	private void createKey() throws DataException, ServiceException
	{		
		Report.trace(m_traceSection, "Creating Master Key", null);
		
		// The key is read back from the store after creation; fields change only if it is
		// non-empty and does not start with '['. Otherwise m_isKeyValid and m_isExpired keep their
		// previous values.
		CryptoPasswordUtils.createKey(m_category, m_encoding, m_securityBits);
		
		@SuppressWarnings("unchecked")
		Map<String, String> keyMap = CryptoPasswordUtils.loadMasterKeyForCategory(m_category);
		
		if (keyMap == null)
		{
			Report.trace(m_traceSection,"Unable to create master key.  No key map exists for category", null);
		}
		else
		{
			String key  = keyMap.get("scMasterKey");	
		
			if (key != null && key.length() != 0)
			{
				// A key starting with '[' is invalid.
				// After creating it we verify it was stored validly.
				if (key.startsWith("["))
				{
					Report.trace(m_traceSection,"Unable to create key.  Generated key was invalid", null);
				}
				else
				{
					Report.trace(m_traceSection, "Master key created successfully", null);
					m_pwdInfo.m_key = key;
					m_isExpired = false;
					m_isKeyValid = true;
				}
			}
			else
			{
				Report.trace(m_traceSection,"Unable to create key.  Generated key was empty", null);
			}
		}
	}	
	
	/*
	 * Update the Key
	 * 
	 * If it is expired or is being forced
	 * 
	 * @param isForced 
	 * @throws ServiceException 
	 * @throws DataException  
	 */
	public void updateKey(boolean isForced) throws DataException, ServiceException
	{
		//Only create the key if it is currently expired, or if is being forced
		if (m_isExpired || isForced)
		{			
			if (m_isExpired)
			{
				Report.trace(m_traceSection,"Updating Expired Key", null);
			}
			else if (isForced)
			{
				Report.trace(m_traceSection,"Forced Key Update", null);
			}
			
			// m_isExpired becomes true only through isKeyExpired, so without force this replaces a
			// key only after that check found it expired.
			createKey();
		}
	}
	
	/*
	 * Checks to see if the current key has expired
	 * @param numDays - the number of days a key can be alive
	 * @return Whether the key has expired 
	 * @throws ServiceException 
	 * @throws DataException  
	 */
	public boolean isKeyExpired(int numDays) throws ServiceException, DataException
	{		
		@SuppressWarnings("unchecked")
		Map<String, String> keyMap = CryptoPasswordUtils.loadMasterKeyForCategory(m_category);
		
		if (keyMap == null)
		{
			// With no key map or no creation time, the last computed result is returned, false if
			// none was computed yet.
			return m_isExpired;
		}
		
		String createStr = keyMap.get("scCreateTs");
	
		if (createStr == null || createStr.length() == 0)
		{
			return m_isExpired;
		}
		
		Date createDate = LocaleUtils.parseODBC(createStr);
		
		Date expDate = DateUtils.getDateXDaysAgo(numDays);
		
		// Expired when created strictly before numDays ago. With numDays 90, a key made 100 days
		// ago is expired, one made 30 days ago is not.
		m_isExpired = createDate.before(expDate);
		
		return m_isExpired;
	}
	
	/*
	 * Checks to see if a proper key already exists
	 * @throws ServiceException 
	 * @throws DataException  
	 */
	protected void checkIfKeyExists() throws ServiceException, DataException
	{
				
		Report.trace(m_traceSection,"Checking for valid master key", null);
		
		@SuppressWarnings("unchecked")
		Map<String, String> keyMap = CryptoPasswordUtils.loadMasterKeyForCategory(m_category);
		
		if (keyMap == null)
		{
			Report.trace(m_traceSection,"Unable to load master key.  Key map was empty", null);
			
			m_isKeyValid = false;
			return;
		}
		String key  = keyMap.get("scMasterKey");	
		
		// A key starting with '[' is invalid.
		// After assuming it exists, we verify it was stored validly.
		if (key == null || key.length() == 0 || key.startsWith("["))
		{
			// In either case the key is marked invalid so a new one gets created
			if (key == null || key.length() == 0)
			{
				Report.trace(m_traceSection,"Unable to load master key.  Key was empty", null);
			}
			else if (key.startsWith("["))
			{
				Report.trace(m_traceSection,"Unable to load master key.  Key was invalid", null);
			}
			
			// Invalid keys are not copied into m_pwdInfo; init then creates a new one.
			m_isKeyValid = false;
		}
		else
		{
			Report.trace(m_traceSection,"Master key found and loaded", null);
			m_pwdInfo.m_key = key;
			
			m_isKeyValid = true;
		}
	}		
	
	
	public static Object idcVersionInfo(Object argValue)
	{
		String inVer = "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
		return inVer;
	}
}

/*
 * Signs the jar files a module lists in its CodesignRules result set, where each row names a
 * source and a target path. Release builds with a resolvable Codesigner property use an external
 * signer client jar loaded through its own class loader; every other build self-signs through the
 * JDK keytool and jarsigner entry points, called by reflection with a keystore generated for the
 * build. The chosen mode, the signer path, the keystore name, the loader and the credentials are
 * static, so they are shared by all modules in the JVM. A setup call must run before signing, as
 * buildPackages does with setupSigner and signPackages, or as the static
 * setupSignerAndSignPackages does in one step. init can exclude the module from the build when its
 * plug-in jar is absent.
 */
package zendatra.tools.build;

import zendatra.common.CommonDataConversion;
import zendatra.common.CryptoCommonUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.PathUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.loader.IdcClassLoader;
import zendatra.util.CollectionUtils;
import zendatra.util.GenericTracingCallback;
import zendatra.util.IdcException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

/**
 * package and sign jar files.
 */
public class JarSigningModule extends Module
{
	public static String m_codesignerPathname; // path of the code signer client jar
	public static boolean m_isSignerClientSetup = false; // if client set up
	protected static String m_keystoreFilename; // keystore filename, used for self signing

	/**
	 * Declared size of the random seed for the self-sign key password; setupSelfsign writes the
	 * same count, 24, as a literal.
	 */
	public static final int NUM_RANDOM_PASSWORD_BYTES = 24;
	/**
	 * Distinguished name that keytool -genkeypair puts on the generated self-signed certificate.
	 */
	public static final String GENKEY_DNAME = 
		"CN=internal user, OU=Universal Content Management R&D, O=Example Corp., L=Example City, ST=Example State, C=US"; 
	/**
	 * Store password given as -storepass to both keytool commands and to jarsigner, so the
	 * keystore they share opens with one value.
	 */
	private static final String KEYSTORE_PASSWORD = "keystore-password-placeholder";
	/**
	 * Key entry name, used identically by -genkeypair, -exportcert and as jarsigner's final alias
	 * argument.
	 */
	public static final String ALIAS = "codesign-cert";
	/**
	 * Encoded text, uudecoded once by setupCodesignClient into m_username.
	 */
	private static final String CODESIGN_USERNAME = "ZWNtYnVpbGQ=";
	/**
	 * Encoded text, uudecoded once by setupCodesignClient into m_password.
	 */
	private static final String CODESIGN_PASSWORD = "c2lnbjJlY20=";
	/**
	 * Class whose main method runCodesignClient invokes through m_loader.
	 */
	private static final String CODESIGN_CLASSNAME = "oracle.client.ccss.Client";

	//-----------------------------------------------------------------------------
	// init(), setup()
	//-----------------------------------------------------------------------------

	public void init(BuildManager manager, File moduleDirname)
			throws IdcException
	{
		super.init(manager, moduleDirname);

		DataBinder buildConfig = m_buildConfig;
		BuildEnvironment env = manager.m_env;
		GenericTracingCallback trace = env.m_trace;
		ExecutionContext context = env.m_context;
		Properties props = m_properties;
		int pathUtilsFlags = PathUtils.F_KEEP_UNKNOWN_VARS;

		// PluginJarpath is a required file to build in some configurations.
		// It is not a hard error to not have a plug-in jar file,
		// just exclude the module from the build.
		String path = buildConfig.getLocal("PluginJarpath");
		// With no PluginJarpath entry nothing is checked and the module stays in the build.
		if (path != null)
		{
			path = PathUtils.substitutePathVariables(path, props, null, pathUtilsFlags,
				context);
			// A value that substitutes to an empty string is likewise skipped rather than treated
			// as missing.
			if (path.length() > 0)
			{
				File pluginJarfile;
				// Relative paths resolve against the module directory, the same rule used for the
				// codesign rules and the Codesigner property.
				if (FileUtils.isAbsolutePath(path))
				{
					pluginJarfile = new File(path);
				} else
				{
					pluginJarfile = new File(moduleDirname, path);
				}
				if (!pluginJarfile.isFile())
				{
					// If we are doing a release build, then missing the plugin jar file
					// is a warning. Otherwise, report with a lower level so module
					// exclusion is not reported as a problem that "causes" a build
					// warning.
					trace.report((env.m_isReleng) ? 3 : 4, "missing \"", pluginJarfile, "\", skipping ",
							m_moduleName, " module");
					// The flag excludes the module, and returning here skips any later init work.
					m_isExcludedFromBuild = true;
					return;
				}
			}
		}
	}

	public void buildPackages() throws IdcException
	{
		super.buildPackages();

		// setupSigner must run first: it sets m_isSelfSign and prepares the tool handles or the
		// client loader that signPackagesEx uses.
		this.setupSigner();
		this.signPackages();
	}

	/**
	 * Helper method to prepare a module jar signing tool. For non-release 
	 * build will create on-the-fly self-signing objects.
	 */
	public void setupSigner() throws IdcException
	{
		BuildEnvironment env = m_manager.m_env;
		GenericTracingCallback trace = env.m_trace;

		// Self-signing is the default; only a release build whose Codesigner path resolves to an
		// existing file switches to the client.
		boolean isSelfSign = true;
		if (env.m_isReleng)
		{
			setCodeSignerFile(m_manager, this);
			if ((m_codesignerPathname == null) || (m_codesignerPathname.length() <= 0))
			{
				trace.report(4, "Using self-signing....");
			} else
			{
				isSelfSign = false;
			}
		}

		// Stored statically, so signPackagesEx and the static entry point read the last choice
		// made by any module.
		m_isSelfSign = isSelfSign;
		if (isSelfSign)
		{
			this.initSelfsign();
			this.setupSelfsign();
		} else
		{
			initCodesignClient(env);
			setupCodesignClient();
		}
	}

	/**
	 * Helper method which initializes all the dependencies needed to sign.
	 */
	public static void setupSignerAndSignPackages(BuildManager manager, 
			Module module) throws IdcException
	{
		DataBinder buildConfig = module.m_buildConfig;
		// A module with no build config or no CodesignRules rows returns silently and signs
		// nothing.
		if (buildConfig == null) 
			return;
			
		DataResultSet rules = 
			(DataResultSet) buildConfig.getResultSet("CodesignRules");
		if (rules == null || rules.isEmpty()) 
			return;
		
		setCodeSignerFile(manager, module);
		if ((m_codesignerPathname != null) && 
				(m_codesignerPathname.length() > 0)) 
		{
			// This path never self-signs; without a code signer it only reports, and no rule is
			// processed.
			m_isSelfSign = false;
			initCodesignClient(manager.m_env);
			setupCodesignClient(); 

			signPackagesEx(manager, module);
		} else
		{	
			BuildEnvironment env = manager.m_env;
			GenericTracingCallback trace = env.m_trace;		

			trace.report(4, 
				"Unable to sign packages for module: " + module.m_moduleName + 
				" missing code signer\"");
		}	
	}
	
	/**
	 * Sign/codesign package binary files. The module instance's build
	 * configuration is queried to get lists of (source,target) file names.
	 * Files are only signed/codesigned when their timestamps differ or
	 * for a release build.
	 */
	public void signPackages() throws IdcException
	{
		signPackagesEx(m_manager, this);
	}

	public static void signPackagesEx(BuildManager manager, Module module) 
		throws IdcException
	{
		// Read from the static flag, so a setup call must have set it for the intended mode.
		boolean isSelfsign = m_isSelfSign;
		BuildEnvironment env = manager.m_env;
		ExecutionContext context = env.m_context;
		Properties props = module.m_properties;
		int pathUtilsFlags = PathUtils.F_KEEP_UNKNOWN_VARS;
		GenericTracingCallback trace = env.m_trace;

		String moduleDirname = module.m_moduleDirname;
		DataBinder buildConfig = module.m_buildConfig;
		
		DataResultSet rules = 
			(DataResultSet) buildConfig.getResultSet("CodesignRules");
		int indexSource = ResultSetUtils.getIndexMustExist(rules, "source");
		int indexTarget = ResultSetUtils.getIndexMustExist(rules, "target");
		// Rows are walked from first through isRowPresent, advanced by next at the bottom of the
		// loop.
		rules.first();
		while (rules.isRowPresent()) 
		{
			String source = rules.getStringValue(indexSource);
			source = 
				PathUtils.substitutePathVariables(source, props, null, 
				pathUtilsFlags, context);
			File sourceFile;
			if (FileUtils.isAbsolutePath(source)) 
			{
				sourceFile = new File(source);
			} else 
			{
				sourceFile = new File(moduleDirname, source);
			}
			String target = rules.getStringValue(indexTarget);
			target = 
				PathUtils.substitutePathVariables(target, props, null, 
				pathUtilsFlags, context);
			File targetFile;
			if (FileUtils.isAbsolutePath(target)) 
			{
				targetFile = new File(target);
			} else 
			{
				targetFile = new File(moduleDirname, target);
			}
			// File.lastModified returns 0 for a missing file, so a target not yet created differs
			// from an existing source and is signed.
			long sourceTimestamp = sourceFile.lastModified();
			long targetTimestamp = targetFile.lastModified();
			// Release builds always re-sign; otherwise a row is skipped only when both times
			// match. Example: source 1000, target 900 gives a mismatch, so the file is signed and
			// the target is stamped 1000, and the next non-release run skips the row.
			if (env.m_isReleng || (sourceTimestamp != targetTimestamp)) 
			{
				if (trace != null) 
				{
					trace.report(6, "Signing ", source, 
						" --> ", target);
				}
				if (isSelfsign) 
				{
					runSelfsign(sourceFile, targetFile, manager, 
						module);
				} else 
				{
					runCodesignClient(sourceFile, targetFile);
				}
				// Copying the source time onto the target is what makes the equality test skip
				// unchanged files later.
				targetFile.setLastModified(sourceTimestamp);
			}
			rules.next();
		}
	}

	/**
	 * helper method to emit a cmd in an array of strings
	 */
	protected static void traceCommand(BuildEnvironment env, String command, 
			String[] args)
	{
		// Below trace level 7 nothing is built.
		if (env.m_traceLevel < 7) 
		{
			return;
		}
		StringBuilder builder = new StringBuilder("executing command: ");
		builder.append(command);
		String previousArg = null;
		for (String arg : args) 
		{
			// mask password values
			boolean isSecret = "-storepass".equals(previousArg) || "-keypass".equals(previousArg);
			previousArg = arg;
			if (isSecret) 
			{
				arg = "****";
			}
			// Only arguments containing a space are quoted; other characters are not escaped.
			boolean isQuoted = (arg.indexOf(' ') >= 0);
			builder.append(' ');
			if (isQuoted) 
			{
				builder.append('\"');
			}
			builder.append(arg);
			if (isQuoted) 
			{
				builder.append('\"');
			}
		}
		env.m_trace.report(7, builder.toString());

	}
	
	//-----------------------------------------------------------------------------
	// Self-Signing
	//-----------------------------------------------------------------------------

	public static ClassLoader s_systemToolClassLoader;
	public static Method s_mainJarSigner;
	public static Method s_mainKeyTool;

	/**
	 * initialize the keytool and jarsigner entry points for self-signed
	 * packaging. Use reflection so not have hard requirement on JDK tools.
	 * Calling them needs --add-exports java.base/sun.security.tools.keytool and
	 * jdk.jartool/sun.security.tools.jarsigner at run time.
	 */
	public void initSelfsign() throws IdcException
	{
		ClassLoader loader = s_systemToolClassLoader;
		// The loader and both Method handles are cached in statics, so lookup happens at most once
		// per JVM.
		if (loader == null) 
		{
			s_systemToolClassLoader = loader = ClassLoader.getSystemClassLoader();
		}

		// Only the jarsigner handle is tested because both handles are assigned in the same try,
		// the keytool one first.
		if (s_mainJarSigner == null) 
		{
			try 
			{
				Class clKeyTool = loader.loadClass("sun.security.tools.keytool.Main");
				s_mainKeyTool = 
				    clKeyTool.getMethod("main", new Class[] { String[].class });
				
				Class clJarSigner = loader.loadClass("sun.security.tools.jarsigner.Main");
				s_mainJarSigner = 
				    clJarSigner.getMethod("main", new Class[] { String[].class });
			} catch (Throwable t) 
			{
				// Any failure, such as the tool classes being absent or inaccessible, becomes a
				// ServiceException.
				throw new ServiceException(t);
			}
		}
	}

	public void setupSelfsign() throws IdcException
	{
		BuildEnvironment env = m_manager.m_env;
		Properties props = m_properties;

		File buildDir = env.m_buildDir;
		// Fixed names under the build directory, shared by every module that self-signs.
		File keystoreFile = new File(buildDir, "codesign.keystore");
		String keystoreFilename = m_keystoreFilename = keystoreFile.getPath();
		File certificateFile = new File(buildDir, "codesign.cert");
		String certificateFilename = certificateFile.getPath();
		// Old files are removed so -genkeypair does not find the alias already present in a
		// leftover keystore, and the export writes a fresh certificate.
		keystoreFile.delete();
		certificateFile.delete();

		// initialize the key password from a digest of random data
		byte[] passwordBytes = new byte[24];
		// The key password is random per setup: 24 secure random bytes are hashed with SHA-1 and
		// the 20-byte digest is uuencoded into text.
		Random randomGenerator = new SecureRandom();
		randomGenerator.nextBytes(passwordBytes);
		MessageDigest digest = CryptoCommonUtils.getSha1Digest();
		digest.update(passwordBytes);
		byte[] digestBytes = digest.digest();
		// The text goes to m_password and to the module property "password", which runSelfsign
		// reads back when signing.
		String passwordDigest = m_password = 
			CommonDataConversion.uuencode(digestBytes, 0, digestBytes.length);
		props.put("password", passwordDigest);

		// generate self-signing key-pair and import it into a keystore.
		List<String> argsList = CollectionUtils.appendToList(null, "-genkeypair");
		// keytool gets -v only at trace level 7, the same level at which traceCommand logs.
		if (env.m_traceLevel >= 7) 
		{
			argsList.add("-v");
		}
		// An RSA key pair is generated in a JKS store, protected by the fixed store password and
		// the random key password.
		CollectionUtils.appendToList(argsList, "-keystore", keystoreFilename, 
			"-storepass", KEYSTORE_PASSWORD, "-keypass", passwordDigest, "-dname", 
			GENKEY_DNAME, "-alias", ALIAS, "-keyalg", "RSA", "-storetype", "JKS");
		String[] argsArray = new String[argsList.size()];
		argsList.toArray(argsArray);
		traceCommand(env, "keytool", argsArray);
		try 
		{
			// The main methods are static, so the receiver is null; wrapping the array in Object[]
			// passes it as main's single String[] argument.
			s_mainKeyTool.invoke(null, new Object[] { argsArray });
		} catch (InvocationTargetException ite) 
		{
			// The tool's own exception is unwrapped so the message refers to the keytool failure,
			// not the reflective call.
			Throwable t = ite.getCause();
			throw new ServiceException(t, "unable to generate codesign keypair");
		} catch (Throwable t) 
		{
			throw new ServiceException(t, "unable to generate codesign keypair");
		}

		// export self-signing certificate/public key.
		argsList.clear();
		argsList.add("-exportcert");
		if (env.m_traceLevel >= 7) 
		{
			argsList.add("-v");
		}
		CollectionUtils.appendToList(argsList, "-keystore", keystoreFilename, 
			"-storepass", KEYSTORE_PASSWORD, "-keypass", passwordDigest, "-alias", 
			ALIAS, "-file", certificateFilename);
		argsArray = new String[argsList.size()];
		argsList.toArray(argsArray);
		traceCommand(env, "keytool", argsArray);
		try 
		{
			s_mainKeyTool.invoke(null, new Object[] { argsArray });
		} catch (InvocationTargetException ite) 
		{
			Throwable t = ite.getCause();
			throw new ServiceException(t, "unable to export self-signed certificate");
		} catch (Throwable t) 
		{
			throw new ServiceException(t, "unable to export self-signed certificate");
		}
	}

	/**
	 * run self signing/packaging processing sequence
	 */
	public static void runSelfsign(File sourceFile, File targetFile, 
		BuildManager manager, Module module) throws IdcException
	{
		BuildEnvironment env = manager.m_env;
		Properties props = module.m_properties;
		// Set by setupSelfsign on this module's properties; for another module it must have been
		// set the same way.
		String password = props.getProperty("password");
		String source = sourceFile.getPath();
		String target = targetFile.getPath();
		List<String> argsList = new ArrayList<String>();
		if (env.m_isVerbose) 
		{
			argsList.add("-verbose");
		}
		// jarsigner writes the signed copy to target and leaves source unchanged; the jar path and
		// then the alias end the argument list.
		CollectionUtils.appendToList(argsList, "-keystore", m_keystoreFilename, 
			"-storepass", KEYSTORE_PASSWORD, "-keypass", password, "-signedjar", 
			target, source, ALIAS);
		String[] argsArray = new String[argsList.size()];
		argsList.toArray(argsArray);
		traceCommand(env, "jarsigner", argsArray);
		try 
		{
			s_mainJarSigner.invoke(null, new Object[] { argsArray });
		} catch (InvocationTargetException ite) 
		{
			Throwable t = ite.getCause();
			throw new ServiceException(t, "unable to sign " + source);
		} catch (Throwable t) 
		{
			throw new ServiceException(t, "unable to sign " + source);
		}
	}

	//-----------------------------------------------------------------------------
	// Client Code Signer
	//-----------------------------------------------------------------------------

	protected static IdcClassLoader m_loader;
	protected static String m_username;
	protected static String m_password;
	// flag which indicates if self-signing or use client signing tool
	public static boolean m_isSelfSign;	 
	
	/**
	 * initialize state needed for invoking a code signer client
	 */
	public static void initCodesignClient(BuildEnvironment env) 
		throws IdcException
	{
		// A new loader, parented on the environment's loader, replaces any earlier one on each
		// call; its classpath holds only the signer jar.
		IdcClassLoader loader = new IdcClassLoader(env.m_loader);
		m_loader = loader;
		List<String> classpath = 
		    CollectionUtils.appendToList(null, m_codesignerPathname);
		try 
		{
			loader.initWithList(classpath);
		} catch (Throwable t) 
		{
			throw new ServiceException(t);
		}
	}

	public static void setupCodesignClient() throws IdcException
	{
		try 
		{
			// The flag limits decoding to once per JVM.
			if (!m_isSignerClientSetup) 
			{
				// Single-element array used as an out parameter for the decoded byte count.
				int[] length = new int[1];
				byte[] bytes = CommonDataConversion.uudecode(CODESIGN_USERNAME, length);
				m_username = new String(bytes, 0, length[0], "US-ASCII");
				bytes = CommonDataConversion.uudecode(CODESIGN_PASSWORD, length);
				m_password = new String(bytes, 0, length[0], "US-ASCII");
				m_isSignerClientSetup = true;
			}
		} catch (Throwable t) 
		{
			// these should never throw exceptions, can't handle ones expected above
			throw new RuntimeException(t);
		}
	}


	/**
	 * run a single codesigning processing sequence
	 */
	public static void runCodesignClient(File sourceFile, File targetFile) 
		throws IdcException
	{
		String sourceFilepath = sourceFile.getPath();
		String targetFilepath = targetFile.getPath();
		// The client signs the file in place, so the source is first copied to the target unless
		// both paths are the same.
		if (!sourceFilepath.equals(targetFilepath)) 
		{
			FileUtils.copyFile(sourceFilepath, targetFilepath);
		}
		// The signed output location is the target's own directory.
		String targetDirname = targetFile.getParent();
		// the target file is signed in place
		String[] args = { 
			"-user", m_username, 
			"-pass", m_password, 
			"-file_to_sign", targetFilepath, 
			"-signed_location", targetDirname, 
			"-sign_method", "java2"
		};
		try 
		{
			// Any failure inside the client, or in loading it, is rethrown as a ServiceException.
			m_loader.invokeMain(CODESIGN_CLASSNAME, args);
		} catch (Throwable t) 
		{
			throw new ServiceException(t);
		}
	}

	/**
	 * pick an appropriate codesigner file for the build configuration
	 */
	public static void setCodeSignerFile(BuildManager manager, Module module) 
	    throws IdcException
	{
		// Once a pathname is set it is kept for the JVM's lifetime, so the first module that
		// resolves one decides it for all.
		if ((m_codesignerPathname != null) && 
			(m_codesignerPathname.length() > 0)) 
		{
			return;
		}

		BuildEnvironment env = manager.m_env;
		ExecutionContext context = manager.m_env.m_context;
		Properties props = module.m_properties;
		int pathUtilsFlags = PathUtils.F_KEEP_UNKNOWN_VARS;
		GenericTracingCallback trace = env.m_trace;

		String moduleDir = module.m_moduleDirname;
		File codesignerFile = null;
		// Read from module properties, with path variables substituted as for the codesign rules.
		String codesignerString = props.getProperty("Codesigner");
		if (codesignerString != null) 
		{
			codesignerString =
			PathUtils.substitutePathVariables(codesignerString, props, null,
				pathUtilsFlags, context);
			if (codesignerString.length() > 0) 
			{
				if (FileUtils.isAbsolutePath(codesignerString)) 
				{
					codesignerFile = new File(codesignerString);
				} else 
				{
					codesignerFile = new File(moduleDir, codesignerString);
				}
			}
			// A value that substitutes to an empty string leaves no file and is reported as a
			// missing pathname.
			if (codesignerFile == null) 
			{
				trace.report(4, "missing codesigner " +
				    "pathname");
			} else if (!codesignerFile.exists()) 
			{
				trace
				    .report(4, "missing \"", codesignerFile,
				    "\"");
			} else 
			{
				m_codesignerPathname = codesignerFile.getPath();
			}
		} else 
		{
			trace.report(4, "No Codesigner specified.");
		}
	}

	/**
	 * Returns a fixed release-info string; the argument is not used.
	 */
	public static Object idcVersionInfo(Object me)
	{
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 105370 $";
	}
}

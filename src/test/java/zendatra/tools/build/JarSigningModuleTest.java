package zendatra.tools.build;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zendatra.data.DataResultSet;

/**
 * The module's self-signing run (job 28): its CodesignRules are read and each jar is signed by the
 * JDK's jarsigner. initSelfsign and setupSelfsign do not run on this JDK (they look for the JDK 7
 * tool classes, and keytool now needs -keyalg), so the test makes the keystore and names the
 * JDK's jarsigner entry point itself.
 */
class JarSigningModuleTest
{
	@Test
	void signsTheJarsOfItsRules(@TempDir File dir) throws Exception
	{
		File source = new File(dir, "plain.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(source)))
		{
			out.putNextEntry(new JarEntry("hello.txt"));
			out.write("hello".getBytes("UTF-8"));
		}

		// JKS keeps the key password apart from the store password, as runSelfsign passes both.
		Field storePassword = JarSigningModule.class.getDeclaredField("KEYSTORE_PASSWORD");
		storePassword.setAccessible(true);
		File keystore = new File(dir, "codesign.keystore");
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-storetype", "JKS",
			"-keystore", keystore.getPath(), "-storepass", (String)storePassword.get(null),
			"-keypass", "key-password", "-dname", JarSigningModule.GENKEY_DNAME,
			"-alias", JarSigningModule.ALIAS).inheritIO().start();
		assertEquals(0, p.waitFor());

		BuildEnvironment env = new BuildEnvironment();
		env.m_buildDir = dir;
		JarSigningModule module = new JarSigningModule();
		DataResultSet rules = new DataResultSet(new String[] { "source", "target" });
		rules.addRowWithList(List.of("${JarDir}/plain.jar", "signed.jar"));
		module.m_buildConfig.addResultSet("CodesignRules", rules);
		module.m_properties.put("JarDir", dir.getPath());
		module.init(new BuildManager(env), dir);

		module.m_properties.put("password", "key-password");
		JarSigningModule.m_keystoreFilename = keystore.getPath();
		JarSigningModule.m_isSelfSign = true;
		JarSigningModule.s_mainJarSigner = Class.forName("sun.security.tools.jarsigner.Main").getMethod("main", String[].class);
		module.signPackages();

		File target = new File(dir, "signed.jar");
		try (JarFile jar = new JarFile(target, true))
		{
			assertNotNull(jar.getEntry("META-INF/CODESIGN.SF"));
			JarEntry entry = jar.getJarEntry("hello.txt");
			jar.getInputStream(entry).readAllBytes();
			assertNotNull(entry.getCodeSigners());
		}
		assertEquals(source.lastModified(), target.lastModified());
	}
}

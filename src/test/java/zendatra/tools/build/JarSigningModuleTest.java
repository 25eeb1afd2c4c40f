/*
 * Each test creates jars in a JUnit temporary directory and runs the module through build. The
 * tests then check that entries are signed and that the source's timestamp is kept. They also
 * check that output is byte-identical when run again on unchanged input, and that a rule with no
 * source file is skipped without stopping the others.
 */
package zendatra.tools.build;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zendatra.data.DataResultSet;

/**
 * The module's self-signing build, through init and buildPackages as the build tool runs
 * it: the module makes its key pair with the JDK's keytool and signs the jars of its CodesignRules
 * with the JDK's jarsigner (surefire's argLine opens both to it).
 */
class JarSigningModuleTest
{
	@Test
	void signsTheJarsOfItsRules(@TempDir File dir) throws Exception
	{
		build(dir, "one.jar", "two.jar");
		for (String name : new String[] { "one", "two" })
		{
			File target = new File(dir, name + "-signed.jar");
			try (JarFile jar = new JarFile(target, true))
			{
				JarEntry entry = jar.getJarEntry("hello.txt");
				// The entry has to be read to its end first, because a verifying JarFile fills in
				// an entry's code signers only after its stream is consumed.
				jar.getInputStream(entry).readAllBytes();
				assertNotNull(entry.getCodeSigners());
			}
			// The signed jar is expected to carry the same modification time as its source.
			assertEquals(new File(dir, name + ".jar").lastModified(), target.lastModified());
		}
	}

	@Test
	void leavesUnchangedJarsOnASecondRun(@TempDir File dir) throws Exception
	{
		build(dir, "one.jar");
		byte[] signed = Files.readAllBytes(new File(dir, "one-signed.jar").toPath());
		// build leaves the existing source jar untouched, so the input is unchanged and the second
		// run must not rewrite the signed jar.
		build(dir, "one.jar");
		assertArrayEquals(signed, Files.readAllBytes(new File(dir, "one-signed.jar").toPath()));
	}

	@Test
	void skipsARuleWhoseSourceIsMissing(@TempDir File dir) throws Exception
	{
		build(dir, "missing.jar", "one.jar");
		assertFalse(new File(dir, "missing-signed.jar").exists());
		assertTrue(new File(dir, "one-signed.jar").exists());
	}

	/** Makes each jar but missing.jar, then runs a module whose rules sign X.jar to X-signed.jar. */
	static void build(File dir, String... jars) throws Exception
	{
		DataResultSet rules = new DataResultSet(new String[] { "source", "target" });
		for (String jar : jars)
		{
			File source = new File(dir, jar);
			// missing.jar is never created, so its rule points to a source that does not exist.
			if (!jar.equals("missing.jar") && !source.exists())
			{
				try (JarOutputStream out = new JarOutputStream(new FileOutputStream(source)))
				{
					out.putNextEntry(new JarEntry("hello.txt"));
					// Each jar's single entry holds the jar's own name, so the jars' contents
					// differ.
					out.write(jar.getBytes("UTF-8"));
				}
			}
			// The source path uses ${JarDir}, which is resolved from the module property set
			// below. The target is a bare name, and the tests look for it in dir.
			rules.addRowWithList(List.of("${JarDir}/" + jar, jar.replace(".jar", "-signed.jar")));
		}
		BuildEnvironment env = new BuildEnvironment();
		env.m_buildDir = dir;
		JarSigningModule module = new JarSigningModule();
		module.m_buildConfig.addResultSet("CodesignRules", rules);
		module.m_properties.put("JarDir", dir.getPath());
		// init runs before buildPackages and receives the same directory that is used as the
		// environment's build directory.
		module.init(new BuildManager(env), dir);
		module.buildPackages();
	}
}

// Stand-in for the host's API (zendatra.loader.IdcClassLoader): the host's class loader, which
// loads classes of the name prefixes it is given from its parent loader.
package zendatra.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class IdcClassLoader extends ClassLoader
{
	protected List<String> m_parentPrefixes = new ArrayList<String>();

	/** Class path of this loader: jar files and class directories. */
	protected List<File> m_classPath = new ArrayList<File>();

	/** Classes whose names start with prefix are taken from the parent loader. */
	public void setUseParentForClassPrefix(String prefix)
	{
		m_parentPrefixes.add(prefix);
	}

	public IdcClassLoader(ClassLoader parent)
	{
		super(parent);
	}

	/** Adds the jar files and class directories of classpath, in order, to this loader's class path. */
	public void initWithList(List<String> classpath)
	{
		for (String path : classpath)
		{
			m_classPath.add(new File(path));
		}
	}

	/** Loads className and runs its static main with args. */
	public void invokeMain(String className, String[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		Class<?> cl = loadClass(className);
		cl.getMethod("main", String[].class).invoke(null, (Object)args);
	}

	/** A class the parent has not: read from the class path. */
	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		String entryName = name.replace('.', '/') + ".class";
		for (File path : m_classPath)
		{
			byte[] bytes = null;
			try
			{
				if (path.isDirectory())
				{
					File classFile = new File(path, entryName);
					if (classFile.isFile())
					{
						bytes = Files.readAllBytes(classFile.toPath());
					}
				}
				else if (path.isFile())
				{
					try (JarFile jar = new JarFile(path))
					{
						JarEntry entry = jar.getJarEntry(entryName);
						if (entry != null)
						{
							try (InputStream in = jar.getInputStream(entry))
							{
								bytes = in.readAllBytes();
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				throw new ClassNotFoundException(name, e);
			}
			if (bytes != null)
			{
				return defineClass(name, bytes, 0, bytes.length);
			}
		}
		throw new ClassNotFoundException(name);
	}
}

/*
 * Builds inputs for the storage tests without a database: a proxied Workspace that records the
 * named queries run against it, binders and properties filled from alternating key/value
 * arguments, an encrypted credential string, and a temporary zip of named text entries. The
 * helpers are independent, and only RecordingWorkspace keeps state.
 */
package norrano.simplestorage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import norrano.RmaEncryption;
import zendatra.data.DataBinder;
import zendatra.data.Parameters;
import zendatra.data.Workspace;

/** Helpers shared by the storage tests. */
class StorageTestSupport
{
	/** A Workspace that finds no rows and records the named queries run, with the last arguments. */
	static class RecordingWorkspace implements InvocationHandler
	{
		final List<String> queries = new ArrayList<>();
		Parameters args;
		/**
		 * The proxy sends every Workspace call to invoke below, so a test hands out workspace and
		 * then reads queries and args.
		 */
		final Workspace workspace = (Workspace)Proxy.newProxyInstance(Workspace.class.getClassLoader(), new Class<?>[] { Workspace.class }, this);

		public Object invoke(Object proxy, Method m, Object[] a)
		{
			// A call counts as a named query only when it has two arguments and the second is a
			// Parameters. The first argument is then taken as the query name, and args keeps only
			// the latest call's parameters.
			if (a != null && a.length == 2 && a[1] instanceof Parameters)
			{
				queries.add((String)a[0]);
				args = (Parameters)a[1];
			}
			// A method returning long gets 1 because a proxy cannot return null for a primitive.
			// Every other call gets null, which is how the workspace finds no rows.
			return m.getReturnType() == long.class ? 1L : null;
		}
	}

	static DataBinder binder(String... kv)
	{
		DataBinder b = new DataBinder();
		// kv alternates key and value, so an odd count makes kv[i + 1] run past the end.
		for (int i = 0; i < kv.length; i += 2)
			b.putLocal(kv[i], kv[i + 1]);
		return b;
	}

	static Properties props(String... kv)
	{
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	/** Encrypts as the host stores credentials ("RMA:..."). */
	static String enc(String plain) throws Exception
	{
		RmaEncryption r = new RmaEncryption();
		r.init(plain);
		return r.encrypt();
	}

	/** Writes a zip of name/text pairs and returns its path. */
	static String zip(Path dir, String... entries) throws Exception
	{
		File f = File.createTempFile("batch", ".zip", dir.toFile());
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f)))
		{
			// entries alternates entry name and text. The text is written as UTF-8, and the file
			// is closed before its path is returned.
			for (int i = 0; i < entries.length; i += 2)
			{
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return f.getPath();
	}
}

// Stand-in for the host's API (zendatra.common.FileUtils): path and file helpers.
package zendatra.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class FileUtils
{
	public static String fileSlashes(String path)
	{
		return path == null ? null : path.replace('\\', '/');
	}

	/** Forward slashes and one trailing slash. */
	public static String directorySlashes(String path)
	{
		if (path == null || path.length() == 0)
		{
			return path;
		}
		String p = fileSlashes(path);
		return p.endsWith("/") ? p : p + "/";
	}

	public static String getDirectory(String path)
	{
		String p = fileSlashes(path);
		int i = p.lastIndexOf('/');
		return i < 0 ? "" : p.substring(0, i);
	}

	public static String getName(String path)
	{
		String p = fileSlashes(path);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** Creates the directory and any missing parents; at most numParents of them may be missing. */
	public static void checkOrCreateDirectory(String dir, int numParents) throws ServiceException
	{
		File f = new File(dir);
		if (f.isDirectory())
		{
			return;
		}
		int missing = 0;
		for (File p = f.getParentFile(); p != null && !p.exists(); p = p.getParentFile())
		{
			missing++;
		}
		if (missing > numParents || !f.mkdirs())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("syUnableToCreateDir", null, dir));
		}
	}

	public static void closeObject(Object obj)
	{
		if (obj instanceof AutoCloseable)
		{
			try
			{
				((AutoCloseable)obj).close();
			}
			catch (Exception ignore)
			{
				// closing is best effort
			}
		}
	}

	public static BufferedReader openDataReader(InputStream in, String encoding) throws UnsupportedEncodingException
	{
		return new BufferedReader(encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding));
	}
}

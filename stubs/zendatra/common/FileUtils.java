// Stand-in for the host's API (zendatra.common.FileUtils): path and file helpers.
package zendatra.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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

	/**
	 * 0 when path is there as a file (isFile) or a directory, and writable when asked; -16 when
	 * nothing is there; else -1.
	 */
	public static int checkFile(String path, boolean isFile, boolean mustBeWritable)
	{
		File f = new File(path);
		if (!f.exists())
		{
			return -16;
		}
		boolean ok = isFile ? f.isFile() : f.isDirectory();
		return ok && (!mustBeWritable || f.canWrite()) ? 0 : -1;
	}

	public static void checkOrCreateSubDirectory(String dir, String sub) throws ServiceException
	{
		checkOrCreateDirectory(directorySlashes(dir) + sub, sub.split("/").length);
	}

	public static void copyFile(String src, String dst) throws ServiceException
	{
		try
		{
			Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syUnableToCopyFile", e.getMessage(), src, dst));
		}
	}

	/** Deletes what dir holds, and dir itself when deleteSelf. */
	public static void deleteDirectory(File dir, boolean deleteSelf)
	{
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				deleteDirectory(files[i], true);
			}
			else
			{
				files[i].delete();
			}
		}
		if (deleteSelf)
		{
			dir.delete();
		}
	}

	/** The Java name of the encoding text files are written in. */
	public static String m_javaSystemEncoding = "UTF-8";

	protected static java.util.Map<String, java.util.concurrent.locks.ReentrantLock> m_directoryLocks = new java.util.HashMap<String, java.util.concurrent.locks.ReentrantLock>();

	/** With isDirectory, as directorySlashes; else forward slashes only. */
	public static String directorySlashesEx(String path, boolean isDirectory)
	{
		return isDirectory ? directorySlashes(path) : fileSlashes(path);
	}

	/** The directory the path is in (as getDirectory), or null when it has none. */
	public static String getParent(String path)
	{
		String dir = getDirectory(path);
		return dir.length() == 0 ? null : dir;
	}

	public static boolean checkPathExists(String path)
	{
		return path != null && new File(path).exists();
	}

	/** Deletes the file when it is there. */
	public static void deleteFile(String path)
	{
		new File(path).delete();
	}

	public static void renameFile(String src, String dst) throws ServiceException
	{
		try
		{
			Files.move(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syUnableToRenameFile", e.getMessage(), src, dst));
		}
	}

	/** The names of the files in dir that match pattern, where * stands for any characters and ? for one. */
	public static String[] getMatchingFileNames(String dir, String pattern)
	{
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
		{
			regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		String[] names = new File(dir).list((d, name) -> name.matches(regex.toString()) && new File(d, name).isFile());
		if (names == null)
		{
			return new String[0];
		}
		java.util.Arrays.sort(names);
		return names;
	}

	/** A buffered writer of the file, in m_javaSystemEncoding. */
	public static java.io.BufferedWriter openDataWriter(File file) throws IOException
	{
		return Files.newBufferedWriter(file.toPath(), java.nio.charset.Charset.forName(m_javaSystemEncoding));
	}

	/**
	 * Reserves the directory for the calling thread, waiting while another thread holds it; a
	 * thread may reserve a directory it holds again. Reservations are kept in this process.
	 */
	public static void reserveDirectory(String dir)
	{
		java.util.concurrent.locks.ReentrantLock lock;
		synchronized (m_directoryLocks)
		{
			lock = m_directoryLocks.computeIfAbsent(directorySlashes(new File(dir).getAbsolutePath()), k -> new java.util.concurrent.locks.ReentrantLock());
		}
		lock.lock();
	}

	/** Gives up the calling thread's reservation of the directory, if it holds one. */
	public static void releaseDirectory(String dir)
	{
		java.util.concurrent.locks.ReentrantLock lock;
		synchronized (m_directoryLocks)
		{
			lock = m_directoryLocks.get(directorySlashes(new File(dir).getAbsolutePath()));
		}
		if (lock != null && lock.isHeldByCurrentThread())
		{
			lock.unlock();
		}
	}

	/** As checkOrCreateDirectory; with reserve, the directory is then reserved (see reserveDirectory). */
	public static void checkOrCreateDirectoryPrepareForLocks(String dir, int numParents, boolean reserve) throws ServiceException
	{
		checkOrCreateDirectory(dir, numParents);
		if (reserve)
		{
			reserveDirectory(dir);
		}
	}

	/** The message for a checkFile status of path. */
	public static String getErrorMsg(String path, boolean isFile, int status)
	{
		return LocaleUtils.encodeMessage(status == -16 ? (isFile ? "syFileDoesNotExist" : "syDirectoryDoesNotExist") : "syFileAccessError", null, path);
	}

	/** The extension of the path's file name, without the dot; "" when it has none. */
	public static String getExtension(String path)
	{
		String name = getName(path);
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1);
	}

	/**
	 * Checks that path is there as a file (isFile) or a directory, and writable when asked; else
	 * the error names the path after rootMsg.
	 */
	public static void validatePath(String path, String rootMsg, boolean isFile, boolean mustBeWritable) throws ServiceException
	{
		if (path == null || checkFile(path, isFile, mustBeWritable) != 0)
		{
			String key = path != null && new File(path).exists() ? "syFileNotAccessible" : "syFileDoesNotExist";
			throw new ServiceException(LocaleUtils.encodeMessage(key, rootMsg, path));
		}
	}

	/**
	 * Copies what src holds into dst, creating dst with at most numParents missing parents;
	 * sub-directories are copied too when recursive. Files in dst are replaced.
	 */
	public static void copyDirectory(File src, File dst, int numParents, boolean recursive) throws ServiceException
	{
		checkOrCreateDirectory(dst.getPath(), numParents);
		File[] files = src.listFiles();
		if (files == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("syUnableToReadDir", null, src.getPath()));
		}
		for (File f : files)
		{
			File to = new File(dst, f.getName());
			if (f.isDirectory())
			{
				if (recursive)
				{
					copyDirectory(f, to, 0, true);
				}
			}
			else
			{
				copyFile(f.getPath(), to.getPath());
			}
		}
	}

	/** Whether path is absolute on this system. */
	public static boolean isAbsolutePath(String path)
	{
		return new File(path).isAbsolute();
	}
}

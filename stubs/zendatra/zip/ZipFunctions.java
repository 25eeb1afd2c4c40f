// Stand-in for the host's API (zendatra.zip.ZipFunctions): zip extraction.
package zendatra.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import java.util.zip.ZipOutputStream;

public class ZipFunctions
{
	/** Extracts every entry of the zip under dir, keeping the entries' folders. */
	public static void extractZipFiles(String zipPath, String dir) throws ServiceException
	{
		File root = new File(dir);
		try (ZipFile zip = new ZipFile(zipPath))
		{
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();)
			{
				ZipEntry entry = en.nextElement();
				File target = new File(root, entry.getName());
				if (!target.getCanonicalPath().startsWith(root.getCanonicalPath()))
				{
					throw new IOException("entry outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry))
				{
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syZipExtractionError", e.getMessage(), zipPath));
		}
	}

	/** Adds the file at path to the zip as the entry named name. */
	public static void addFile(String name, String path, ZipOutputStream zos) throws ServiceException
	{
		try (InputStream in = Files.newInputStream(new File(path).toPath()))
		{
			addStream(name, in, zos);
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syZipAddError", e.getMessage(), path));
		}
	}

	/** Adds what in holds to the zip as the entry named name (in is not closed). */
	public static void addStream(String name, InputStream in, ZipOutputStream zos) throws ServiceException
	{
		try
		{
			zos.putNextEntry(new ZipEntry(name));
			in.transferTo(zos);
			zos.closeEntry();
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syZipAddError", e.getMessage(), name));
		}
	}
}

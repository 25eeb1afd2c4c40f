// Stand-in for the host's API (zendatra.filestore.FileStoreProvider): the host's vault of content
// files, kept under the data directory as vault/<dDocName>/<dID>[_alt].<dExtension>. A
// descriptor carries its file's "path", which is also its "uniqueId".
package zendatra.filestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.provider.Provider;
import zendatra.shared.SharedObjects;

public class FileStoreProvider
{
	public IdcFileDescriptor createDescriptor(Parameters args, Object flags, ExecutionContext cxt) throws DataException
	{
		IdcFileDescriptor d = new IdcFileDescriptor();
		for (String key : new String[] { "dDocName", "dID", "dExtension", "RenditionId" })
		{
			String v;
			try
			{
				v = args.get(key);
			}
			catch (DataException e)
			{
				// The item's row may be one of the binder's result sets (e.g. a listing's current row).
				v = args instanceof zendatra.data.DataBinder ? ((zendatra.data.DataBinder)args).getSearchAllAllowMissing(key) : null;
				if (v == null)
				{
					throw e;
				}
			}
			d.m_properties.setProperty(key, v == null ? "" : v);
		}
		d.m_properties.setProperty("path", getFilesystemPath(d, cxt));
		d.m_properties.setProperty("uniqueId", d.m_properties.getProperty("path"));
		return d;
	}

	public String getFilesystemPath(IdcFileDescriptor d, ExecutionContext cxt)
	{
		String ext = d.m_properties.getProperty("dExtension");
		boolean alternate = "alternateFile".equals(d.m_properties.getProperty("RenditionId"));
		return SharedObjects.getEnvironmentValue("DataDir") + "vault/" + d.m_properties.getProperty("dDocName").toLowerCase() + "/"
			+ d.m_properties.getProperty("dID") + (alternate ? "_alt" : "") + (ext.length() > 0 ? "." + ext : "");
	}

	protected Provider m_provider;

	/** The provider this store serves. */
	public synchronized Provider getProvider()
	{
		if (m_provider == null)
		{
			m_provider = new Provider("DefaultFileStore", this);
		}
		return m_provider;
	}

	public InputStream getInputStream(IdcFileDescriptor d, Map args) throws IOException
	{
		return new FileInputStream(getFilesystemPath(d, null));
	}

	/** The file's path, fileSize (bytes), lastModified (milliseconds) and fileExists ("1" or "0"). */
	public Map<String, String> getStorageData(IdcFileDescriptor d, Map args, ExecutionContext cxt)
	{
		File f = new File(getFilesystemPath(d, cxt));
		Map<String, String> data = new HashMap<String, String>();
		data.put("path", f.getPath());
		data.put("fileSize", Long.toString(f.length()));
		data.put("lastModified", Long.toString(f.lastModified()));
		data.put("fileExists", f.exists() ? "1" : "0");
		return data;
	}

	/** Copies file into the store; with isAllowFailure=1 in args a failure is only reported. */
	public void storeFromLocalFile(IdcFileDescriptor d, File file, Map args, ExecutionContext cxt) throws IOException
	{
		File target = new File(getFilesystemPath(d, cxt));
		try
		{
			target.getParentFile().mkdirs();
			Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			if (args == null || !"1".equals(args.get("isAllowFailure")))
			{
				throw e;
			}
			Report.warning("filestore", "unable to store " + target, e);
		}
	}

	/**
	 * Deletes the file. With purge=1 in args its content is first overwritten with zeros, as
	 * many times as the setting FsScrubPasses says (at least once).
	 */
	public void deleteFile(IdcFileDescriptor d, Map args, ExecutionContext cxt) throws IOException
	{
		File f = new File(getFilesystemPath(d, cxt));
		if (args != null && "1".equals(args.get("purge")) && f.exists())
		{
			try (RandomAccessFile raf = new RandomAccessFile(f, "rws"))
			{
				byte[] zeros = new byte[8192];
				for (int pass = 0; pass < Math.max(1, SharedObjects.getEnvironmentInt("FsScrubPasses", 1)); pass++)
				{
					raf.seek(0);
					for (long left = raf.length(); left > 0; left -= zeros.length)
					{
						raf.write(zeros, 0, (int)Math.min(left, zeros.length));
					}
				}
			}
		}
		if (f.exists() && !f.delete())
		{
			throw new IOException("unable to delete " + f);
		}
	}

	/**
	 * The URL of the file: the web root (setting HttpRelativeWebRoot, default "/") followed by its
	 * path under the data directory; with useAbsolute=1 in args, the setting HttpServerAddress
	 * comes first.
	 */
	public String getClientURL(IdcFileDescriptor d, String rendition, Map args, ExecutionContext cxt) throws ServiceException
	{
		String root = SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
		root = root == null ? "/" : root.endsWith("/") ? root : root + "/";
		if (args != null && "1".equals(args.get("useAbsolute")) && SharedObjects.getEnvironmentValue("HttpServerAddress") != null)
		{
			root = "http://" + SharedObjects.getEnvironmentValue("HttpServerAddress") + root;
		}
		return root + getFilesystemPath(d, cxt).substring(SharedObjects.getEnvironmentValue("DataDir").length());
	}
}

// Stand-in for the host's API (zendatra.server.FileService): a service whose response is a file.
// Once its actions ran, the file its code named is written to the request's output stream, else
// (no stream: a request from the start) to downloads/<download name> under the data directory,
// named in local downloadFile; its download name and format are left in local data for the
// caller. A file that can't be read (e.g. missing) fails the request (csUnableToSendFile).
package zendatra.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class FileService extends Service
{
	protected boolean m_sendFile = true;
	protected String m_file;
	protected String m_downloadName;
	protected String m_downloadFormat;

	public void setSendFile(boolean sendFile)
	{
		m_sendFile = sendFile;
	}

	public void setFile(String path)
	{
		m_file = path;
	}

	public void setDownloadName(String name)
	{
		m_downloadName = name;
	}

	public void setDownloadFormat(String format)
	{
		m_downloadFormat = format;
	}

	@Override
	public void doRequest() throws ServiceException, DataException
	{
		super.doRequest();
		if (!m_sendFile || m_file == null)
		{
			return;
		}
		m_binder.putLocal("downloadName", getDownloadName());
		m_binder.putLocal("downloadFormat", m_downloadFormat == null ? "application/octet-stream" : m_downloadFormat);
		try
		{
			if (m_output != null)
			{
				Files.copy(Paths.get(m_file), m_output);
				m_output.flush();
			}
			else
			{
				// No client stream (a request from the start): the file is delivered under the data
				// directory, downloads/<download name>, named in the response's downloadFile.
				java.nio.file.Path target = Paths.get(zendatra.shared.SharedObjects.getEnvironmentValue("DataDir"), "downloads",
					Paths.get(getDownloadName()).getFileName().toString());
				Files.createDirectories(target.getParent());
				Files.copy(Paths.get(m_file), target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				m_binder.putLocal("downloadFile", target.toString());
			}
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csUnableToSendFile", null, m_file));
		}
	}

	/** The name the file is sent under: the one set, else the file's own name (null without a file). */
	public String getDownloadName()
	{
		if (m_downloadName != null)
		{
			return m_downloadName;
		}
		return m_file == null ? null : Paths.get(m_file).getFileName().toString();
	}

	/** The path of the file the service sends. */
	public String getFile()
	{
		return m_file;
	}
}

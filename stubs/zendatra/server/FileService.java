// Stand-in for the host's API (zendatra.server.FileService): a service whose response is a file.
// Once its actions ran, the file its code named is written to the request's output stream (when
// it has one); its download name and format are left in local data for the caller.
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
		m_binder.putLocal("downloadName", m_downloadName == null ? Paths.get(m_file).getFileName().toString() : m_downloadName);
		m_binder.putLocal("downloadFormat", m_downloadFormat == null ? "application/octet-stream" : m_downloadFormat);
		if (m_output != null)
		{
			try
			{
				Files.copy(Paths.get(m_file), m_output);
				m_output.flush();
			}
			catch (IOException e)
			{
				throw new ServiceException(e, LocaleUtils.encodeMessage("csUnableToSendFile", null, m_file));
			}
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

// Stand-in for the outside component commonutils (streambinder): writes a binder file in the
// .hda text format piece by piece (header, local data, result set header, rows in as many calls
// as needed, end), so that a large result set never has to be held in memory. The file goes to
// the temp directory; StreamResultSet reads a result set back from it row by row, and
// ResourceUtils reads it as a whole binder.
package commonutils.streambinder;

import zendatra.resource.ResourceUtils;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;

public class StreamResultSetWriter
{
	protected String m_filepath;
	protected Writer m_writer;
	/** The fields of the result set being written, or null between result sets. */
	protected String[] m_fields;

	public StreamResultSetWriter()
	{
		m_filepath = DataBinder.getTemporaryDirectory() + "srs" + DataBinder.getNextFileCounter() + ".hda";
	}

	public String getFilepath()
	{
		return m_filepath;
	}

	public void writeHDAHeader() throws ServiceException
	{
		write("<?hda version=\"stand-in\" jcharset=UTF8 encoding=utf-8?>\n");
	}

	/** The binder's local data as the file's properties. */
	public void writeHDAProperties(DataBinder binder) throws ServiceException
	{
		StringBuilder buf = new StringBuilder("@Properties LocalData\n");
		for (String key : binder.getLocalData().stringPropertyNames())
		{
			buf.append(key).append('=').append(ResourceUtils.escape(binder.getLocal(key))).append('\n');
		}
		write(buf.append("@end\n").toString());
	}

	/**
	 * Starts the result set name with the fields of rset (none when rset is null); a result set
	 * still open is ended first.
	 */
	public void writeRSHeader(String name, ResultSet rset) throws ServiceException
	{
		if (m_fields != null)
		{
			writeRSEnd();
		}
		int num = rset == null ? 0 : rset.getNumFields();
		StringBuilder buf = new StringBuilder("@ResultSet " + name + "\n" + num + "\n");
		m_fields = new String[num];
		FieldInfo fi = new FieldInfo();
		for (int i = 0; i < num; i++)
		{
			rset.getIndexFieldInfo(i, fi);
			m_fields[i] = fi.m_name;
			buf.append(fi.m_name).append(fi.m_type == FieldInfo.STRING && fi.m_maxLen == 0 ? "" : " " + fi.m_type + " " + fi.m_maxLen).append('\n');
		}
		write(buf.toString());
	}

	/**
	 * Writes the rows of rset from its current row on (the cursor ends past the last); values are
	 * taken by the names of the header's fields, a field rset lacks gives "".
	 */
	public void writeRSRows(ResultSet rset) throws ServiceException
	{
		if (rset == null || m_fields == null)
		{
			return;
		}
		int[] indexes = new int[m_fields.length];
		FieldInfo fi = new FieldInfo();
		for (int i = 0; i < m_fields.length; i++)
		{
			indexes[i] = rset.getFieldInfo(m_fields[i], fi) ? fi.m_index : -1;
		}
		for (; rset.isRowPresent(); rset.next())
		{
			StringBuilder buf = new StringBuilder();
			for (int index : indexes)
			{
				String v = index < 0 ? null : rset.getStringValue(index);
				buf.append(ResourceUtils.escape(v == null ? "" : v)).append('\n');
			}
			write(buf.toString());
		}
	}

	public void writeRSEnd() throws ServiceException
	{
		write("@end\n");
		m_fields = null;
	}

	public void close() throws ServiceException
	{
		try
		{
			if (m_writer != null)
			{
				m_writer.close();
				m_writer = null;
			}
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syUnableToWriteFile", null, m_filepath));
		}
	}

	protected void write(String text) throws ServiceException
	{
		try
		{
			if (m_writer == null)
			{
				m_writer = Files.newBufferedWriter(Paths.get(m_filepath), StandardCharsets.UTF_8);
			}
			m_writer.write(text);
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syUnableToWriteFile", null, m_filepath));
		}
	}

	/** As the .hda format has it: a backslash, a line break and a carriage return are escaped. */
}

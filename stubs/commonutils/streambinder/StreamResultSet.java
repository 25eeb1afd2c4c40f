// Stand-in for the outside component commonutils (streambinder): a result set read row by row
// from a binder file in the .hda text format (as StreamResultSetWriter writes it), so that only
// the current row is in memory. first() reads the file again from its start.
package commonutils.streambinder;

import zendatra.resource.ResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;

public class StreamResultSet implements ResultSet
{
	public String m_filePath;
	protected String m_name;
	protected List<FieldInfo> m_fields = new ArrayList<FieldInfo>();
	protected BufferedReader m_reader;
	protected String[] m_row;
	protected boolean m_isEmpty = true;
	protected IdcDateFormat m_dateFormat;

	/**
	 * Reads the result set name of the file at path; the file's local data goes into props when it
	 * is given. The cursor stands on the first row.
	 */
	public void initStandAlone(String path, String name, DataBinder props) throws DataException
	{
		m_filePath = path;
		m_name = name;
		try (BufferedReader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8))
		{
			String line;
			while (props != null && (line = r.readLine()) != null && !line.startsWith("@ResultSet "))
			{
				if (!line.startsWith("@Properties"))
				{
					continue;
				}
				while ((line = r.readLine()) != null && !line.equals("@end"))
				{
					int eq = line.indexOf('=');
					if (eq > 0)
					{
						props.putLocal(line.substring(0, eq), ResourceUtils.unescape(line.substring(eq + 1)));
					}
				}
				break;
			}
		}
		catch (IOException e)
		{
			throw new DataException(e, LocaleUtils.encodeMessage("syUnableToReadFile", null, path));
		}
		try
		{
			if (!open())
			{
				throw new DataException(LocaleUtils.encodeMessage("csResultSetNotFound", null, name, path));
			}
			m_isEmpty = m_row == null;
		}
		catch (IOException e)
		{
			throw new DataException(e, LocaleUtils.encodeMessage("syUnableToReadFile", null, path));
		}
	}

	/** Opens the file at the result set's first row; false when the file lacks the result set. */
	protected boolean open() throws IOException
	{
		closeInternals();
		m_reader = Files.newBufferedReader(Paths.get(m_filePath), StandardCharsets.UTF_8);
		String line;
		while ((line = m_reader.readLine()) != null)
		{
			if (line.startsWith("@ResultSet ") && line.substring(11).trim().equals(m_name))
			{
				m_fields.clear();
				int num = Integer.parseInt(m_reader.readLine().trim());
				for (int i = 0; i < num; i++)
				{
					String[] parts = m_reader.readLine().trim().split("\\s+");
					FieldInfo fi = new FieldInfo();
					fi.m_name = parts[0];
					fi.m_index = i;
					fi.m_type = parts.length > 1 ? Integer.parseInt(parts[1]) : FieldInfo.STRING;
					fi.m_maxLen = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
					m_fields.add(fi);
				}
				readRow();
				return true;
			}
		}
		m_row = null;
		return false;
	}

	/** Reads the next row, or sets none at the end of the result set. */
	protected void readRow() throws IOException
	{
		m_row = null;
		if (m_reader == null)
		{
			return;
		}
		String[] row = new String[m_fields.size()];
		for (int i = 0; i < row.length; i++)
		{
			String line = m_reader.readLine();
			if (line == null || line.equals("@end"))
			{
				return;
			}
			row[i] = ResourceUtils.unescape(line);
		}
		if (row.length == 0)
		{
			return;
		}
		m_row = row;
	}

	/** Closes the file; the result set may be read again from its first row. */
	public void closeInternals()
	{
		if (m_reader != null)
		{
			try
			{
				m_reader.close();
			}
			catch (IOException e)
			{
				// nothing more to release
			}
			m_reader = null;
		}
		m_row = null;
	}

	public boolean first()
	{
		try
		{
			open();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return m_row != null;
	}

	public boolean next()
	{
		try
		{
			readRow();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		if (m_row == null)
		{
			closeInternals();
		}
		return m_row != null;
	}

	public boolean isRowPresent()
	{
		return m_row != null;
	}

	public boolean isEmpty()
	{
		return m_isEmpty;
	}

	public int getNumFields()
	{
		return m_fields.size();
	}

	public String getFieldName(int index)
	{
		return m_fields.get(index).m_name;
	}

	public boolean getFieldInfo(String name, FieldInfo info)
	{
		for (FieldInfo fi : m_fields)
		{
			if (fi.m_name.equals(name))
			{
				info.copy(fi);
				return true;
			}
		}
		return false;
	}

	public void getIndexFieldInfo(int index, FieldInfo info)
	{
		info.copy(m_fields.get(index));
	}

	public String getStringValue(int index)
	{
		return m_row == null ? null : m_row[index];
	}

	public String getStringValueByName(String name)
	{
		FieldInfo fi = new FieldInfo();
		return getFieldInfo(name, fi) ? getStringValue(fi.m_index) : null;
	}

	public Date getDateValue(int index)
	{
		String s = getStringValue(index);
		if (s == null || s.length() <= 1)
		{
			return null;
		}
		try
		{
			return m_dateFormat != null ? m_dateFormat.parseDate(s, null, null) : LocaleResources.parseDate(s, null);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Date getDateValueByName(String name)
	{
		FieldInfo fi = new FieldInfo();
		return getFieldInfo(name, fi) ? getDateValue(fi.m_index) : null;
	}

	public IdcDateFormat getDateFormat()
	{
		return m_dateFormat;
	}

	public void setDateFormat(IdcDateFormat format)
	{
		m_dateFormat = format;
	}
}

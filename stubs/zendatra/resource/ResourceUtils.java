// Stand-in for the host's API (zendatra.resource.ResourceUtils): reads and writes a DataBinder in
// the .hda text format:
//   <?hda version="..." jcharset=UTF8 encoding=utf-8?>
//   @Properties LocalData
//   name=value
//   @end
//   @ResultSet Name
//   <number of fields>
//   <field name> [<type> [<length>]]   (one line a field)
//   <value>                            (one line a value, row after row)
//   @end
// In values a backslash, a line break and a carriage return are written \\, \n and \r.
package zendatra.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;

public class ResourceUtils
{
	public static DataBinder readDataBinderFromPath(String path) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))
		{
			readHda(binder, new BufferedReader(r));
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syUnableToReadFile", null, path));
		}
		return binder;
	}

	public static DataBinder readDataBinder(String dir, String name) throws ServiceException
	{
		return readDataBinderFromPath(FileUtils.directorySlashes(dir) + name);
	}

	/**
	 * With isWrite, writes binder to dir/name (creating dir); else reads dir/name into binder.
	 * Returns false when a file to read is missing, unless mustExist, which makes that an error.
	 */
	public static boolean serializeDataBinder(String dir, String name, DataBinder binder, boolean isWrite, boolean mustExist) throws ServiceException
	{
		File file = new File(FileUtils.directorySlashes(dir) + name);
		try
		{
			if (isWrite)
			{
				file.getParentFile().mkdirs();
				try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
				{
					writeHda(binder, w);
				}
				return true;
			}
			if (!file.exists())
			{
				if (mustExist)
				{
					throw new ServiceException(LocaleUtils.encodeMessage("syFileDoesNotExist", null, file.getPath()));
				}
				return false;
			}
			try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
			{
				readHda(binder, r);
			}
			return true;
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syUnableToAccessFile", null, file.getPath()));
		}
	}

	public static void readHda(DataBinder binder, BufferedReader r) throws IOException
	{
		String line;
		while ((line = r.readLine()) != null)
		{
			if (line.startsWith("@Properties"))
			{
				while ((line = r.readLine()) != null && !line.equals("@end"))
				{
					int eq = line.indexOf('=');
					if (eq > 0)
					{
						binder.putLocal(line.substring(0, eq), unescape(line.substring(eq + 1)));
					}
				}
			}
			else if (line.startsWith("@ResultSet "))
			{
				String name = line.substring(11).trim();
				int num = Integer.parseInt(r.readLine().trim());
				String[] names = new String[num];
				Vector<FieldInfo> infos = new Vector<FieldInfo>();
				for (int i = 0; i < num; i++)
				{
					String[] parts = r.readLine().trim().split("\\s+");
					names[i] = parts[0];
					FieldInfo fi = new FieldInfo();
					fi.m_name = parts[0];
					fi.m_type = parts.length > 1 ? Integer.parseInt(parts[1]) : FieldInfo.STRING;
					fi.m_maxLen = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
					infos.add(fi);
				}
				DataResultSet rset = new DataResultSet();
				rset.mergeFieldsWithFlags(infos, 0);
				Vector<String> row = new Vector<String>();
				while ((line = r.readLine()) != null && !line.equals("@end"))
				{
					row.add(unescape(line));
					if (row.size() == num)
					{
						rset.addRow(row);
						row = new Vector<String>();
					}
				}
				binder.addResultSet(name, rset);
			}
		}
	}

	public static void writeHda(DataBinder binder, Writer w) throws IOException
	{
		w.write("<?hda version=\"stand-in\" jcharset=UTF8 encoding=utf-8?>\n");
		w.write("@Properties LocalData\n");
		for (String key : binder.getLocalData().stringPropertyNames())
		{
			w.write(key + "=" + escape(binder.getLocal(key)) + "\n");
		}
		w.write("@end\n");
		for (Map.Entry<String, ResultSet> e : binder.getResultSets().entrySet())
		{
			ResultSet rset = e.getValue();
			if (rset == null)
			{
				continue; // a name the code put no result set under (e.g. a shared table nothing ships) is left out
			}
			int num = rset.getNumFields();
			w.write("@ResultSet " + e.getKey() + "\n" + num + "\n");
			FieldInfo fi = new FieldInfo();
			for (int i = 0; i < num; i++)
			{
				rset.getIndexFieldInfo(i, fi);
				w.write(fi.m_name + (fi.m_type == FieldInfo.STRING && fi.m_maxLen == 0 ? "" : " " + fi.m_type + " " + fi.m_maxLen) + "\n");
			}
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				for (int i = 0; i < num; i++)
				{
					String v = rset.getStringValue(i);
					w.write(escape(v == null ? "" : v) + "\n");
				}
			}
			w.write("@end\n");
		}
	}

	/** A value as one .hda line. */
	public static String escape(String v)
	{
		return v.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}

	/** A value read from one .hda line. */
	public static String unescape(String v)
	{
		if (v.indexOf('\\') < 0)
		{
			return v;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < v.length(); i++)
		{
			char c = v.charAt(i);
			if (c == '\\' && i + 1 < v.length())
			{
				char n = v.charAt(++i);
				b.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			}
			else
			{
				b.append(c);
			}
		}
		return b.toString();
	}

	/** Traces the set (its fields, then a line a row) under the section "resources". */
	public static void doResultSetLog(DataResultSet rset, String prefix, String name, Object cxt)
	{
		if (!zendatra.common.Report.isTraceActive("resources") || rset == null)
		{
			return;
		}
		StringBuilder buf = new StringBuilder(prefix + name + ":");
		for (int i = 0; i < rset.getNumFields(); i++)
		{
			buf.append(i == 0 ? " " : ", ").append(rset.getFieldName(i));
		}
		for (int r = 0; r < rset.getNumRows(); r++)
		{
			buf.append("\n  ").append(rset.getRowValues(r));
		}
		zendatra.common.Report.trace("resources", buf.toString(), null);
	}
}

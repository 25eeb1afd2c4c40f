// Stand-in for the host's API (zendatra.server.utils.SystemPropertiesEditor): reads and writes
// settings files (key=value lines, others kept as they are).
package zendatra.server.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class SystemPropertiesEditor
{
	/**
	 * Reads the file at path: its settings into props, its other lines (comments, blank lines) into
	 * lines, and the settings' keys, in file order, into keys.
	 */
	public static void readFile(Properties props, Vector lines, Vector keys, String path, String encoding) throws IOException
	{
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8))
		{
			int eq = line.indexOf('=');
			if (eq <= 0 || line.trim().startsWith("#"))
			{
				lines.add(line);
				continue;
			}
			String key = line.substring(0, eq).trim();
			props.setProperty(key, line.substring(eq + 1));
			keys.add(key);
		}
	}

	/**
	 * Writes to out each entry of lines (a key of props as its setting "key=value", any other line
	 * as it is), then the settings of keys not written yet; out is closed.
	 */
	public static void writeFile(Properties props, Vector lines, Vector keys, OutputStream out, String encoding) throws IOException
	{
		List<Object> written = new ArrayList<Object>();
		try (Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8))
		{
			List<Object> all = new ArrayList<Object>(lines);
			all.addAll(keys);
			for (Object entry : all)
			{
				if (props.getProperty(entry.toString()) == null)
				{
					w.write(entry + "\n");
				}
				else if (!written.contains(entry))
				{
					w.write(entry + "=" + props.getProperty(entry.toString()) + "\n");
					written.add(entry);
				}
			}
		}
	}
}

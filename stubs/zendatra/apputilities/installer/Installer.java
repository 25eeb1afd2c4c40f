// Stand-in for the host's installer program (zendatra.apputilities.installer): its migration part
// and no more. Started by bin/migrate [name=value ...]: the arguments are settings (e.g.
// MigrationSourceDir=DIR, MigrationProductName=cs). It starts the host on the target (the data
// directory and its database, as StandInHost does), then, for each enabled component of the target
// whose definitions name a migrator (result set Migrators: class) or upgrade items (result set
// MigrateItems: class, method), loads the migrator, runs loadSourceEnvironment and
// computeResources, copies each listed resource file of the source installation that exists into
// the target, and runs the upgrade items (static methods taking a MigrateItem) on the target's
// database in the order listed. Prints what it did (result set MigrationSteps) in the .hda form;
// an error comes back as StatusCode=-1 with a StatusMessage.
package zendatra.apputilities.installer;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.IdcSystemLoader;
import zendatra.server.StandInHost;
import zendatra.shared.SharedObjects;

public class Installer
{
	/** Migrates the source installation into the started target; the steps done, in order. */
	public static DataResultSet migrate(Workspace ws) throws Exception
	{
		DataResultSet steps = new DataResultSet(new String[] { "component", "step", "detail" });
		Map<String, List<DataResultSet[]>> components = new LinkedHashMap<String, List<DataResultSet[]>>();
		DataResultSet list = SharedObjects.getTable("Components");
		for (list.first(); list.isRowPresent(); list.next())
		{
			if (!"enabled".equalsIgnoreCase(ResultSetUtils.getValue(list, "status")))
			{
				continue;
			}
			DataBinder def = StandInHost.readResource(ResultSetUtils.getValue(list, "definition"));
			components.computeIfAbsent(ResultSetUtils.getValue(list, "name"), k -> new ArrayList<DataResultSet[]>())
				.add(new DataResultSet[] { (DataResultSet)def.getResultSet("Migrators"), (DataResultSet)def.getResultSet("MigrateItems") });
		}
		for (Map.Entry<String, List<DataResultSet[]>> component : components.entrySet())
		{
			String migratorClass = null;
			List<String[]> items = new ArrayList<String[]>();
			for (DataResultSet[] sets : component.getValue())
			{
				if (sets[0] != null && sets[0].first())
				{
					migratorClass = ResultSetUtils.getValue(sets[0], "class");
				}
				if (sets[1] != null)
				{
					for (sets[1].first(); sets[1].isRowPresent(); sets[1].next())
					{
						items.add(new String[] { ResultSetUtils.getValue(sets[1], "class"), ResultSetUtils.getValue(sets[1], "method") });
					}
				}
			}
			if (migratorClass == null && items.isEmpty())
			{
				continue;
			}
			String name = component.getKey();
			Migrator migrator = migratorClass == null ? new Migrator()
				: (Migrator)Class.forName(migratorClass).getDeclaredConstructor().newInstance();
			MigrationEnvironment env = migrator.m_environment;
			env.m_workspace = ws;
			env.m_extendedLoader = IdcSystemLoader.getExtendedLoader();
			migrator.loadSourceEnvironment();
			migrator.computeResources();
			for (String resource : env.m_resourceFilenames)
			{
				File from = new File(env.m_sourceZendatraDir + resource);
				File to = new File(env.m_targetZendatraDir + resource);
				if (!from.isFile() || from.getCanonicalFile().equals(to.getCanonicalFile()))
				{
					continue;
				}
				to.getParentFile().mkdirs();
				Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				addStep(steps, name, "copy", resource);
			}
			MigrateItem item = new MigrateItem();
			item.m_environment = env;
			for (String[] step : items)
			{
				try
				{
					Class.forName(step[0]).getMethod(step[1], MigrateItem.class).invoke(null, item);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
				}
				addStep(steps, name, "item", step[0] + "." + step[1]);
			}
		}
		return steps;
	}

	static void addStep(DataResultSet steps, String component, String step, String detail)
	{
		Vector<String> row = new Vector<String>();
		row.add(component);
		row.add(step);
		row.add(detail);
		steps.addRow(row);
	}

	public static void main(String[] args) throws Exception
	{
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			SharedObjects.putEnvironmentValue(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? "" : arg.substring(eq + 1));
		}
		String url = System.getProperty("zendatra.dbUrl", "jdbc:h2:file:" + SharedObjects.getEnvironmentValue("DataDir") + "db/host");
		DataBinder response = new DataBinder();
		try
		{
			Workspace ws = StandInHost.start(url);
			response.addResultSet("MigrationSteps", migrate(ws));
			response.putLocal("StatusCode", "0");
		}
		catch (Exception e)
		{
			response.putLocal("StatusCode", "-1");
			response.putLocal("StatusMessage", String.valueOf(e.getMessage()));
		}
		Writer out = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
		ResourceUtils.writeHda(response, out);
		out.flush();
		System.exit("0".equals(response.getLocal("StatusCode")) ? 0 : 1);
	}
}

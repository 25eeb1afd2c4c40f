// The start of the stand-in host (zendatra.server): plays the host's part and no more. It opens
// the database, loads the host's own definition (host.hda beside this class: its tables, queries
// and services), then the component definitions listed in the classpath resource components.hda, runs the start-up filters once, then runs the service named
// on the command line with name=value arguments as local data and prints the response binder in
// the .hda form. Settings (system properties): zendatra.dataDir (see SharedObjects), zendatra.dbUrl
// (default: an H2 file under the data directory), zendatra.user (default sysadmin, the one admin).
package zendatra.server;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.resource.ResourceUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class StandInHost
{
	public static final String[] START_EVENTS = { "extraAfterConfigInit", "extraBeforeCacheLoadInit", "extraAfterServicesLoadInit" };

	public static Workspace m_workspace;

	/** The result sets a request from the command line posts (its @file.hda arguments). */
	static Map<String, ResultSet> m_requestResultSets = new java.util.HashMap<String, ResultSet>();
	public static List<ScriptExtensionsAdaptor> m_scriptExtensions = new ArrayList<ScriptExtensionsAdaptor>();
	/** The tables the definitions loaded so far have defined (lower case). */
	static java.util.Set<String> m_tables = new java.util.HashSet<String>();

	/**
	 * Opens the database at url, loads the components and runs the start-up filters. A second
	 * start in the same process registers the filters, script extensions, handlers and services
	 * anew, in place of those of the first.
	 */
	public static Workspace start(String url) throws Exception
	{
		PluginFilters.clearFilters();
		ServiceManager.m_services.clear();
		ServiceManager.m_handlers.clear();
		m_scriptExtensions.clear();
		m_tables.clear();
		new java.io.File(DirectoryLocator.getAppDataDirectory()).mkdirs();
		JdbcWorkspace ws = new JdbcWorkspace(url);
		m_workspace = ws;
		loadComponent(ws, readResource("zendatra/server/host.hda"));
		loadComponent(ws, readResource("folios/folios.hda"));
		StandInUserMetaHandler.loadUserMetaDefinition(ws);
		// The search configuration the host keeps among its global objects.
		SharedObjects.putObject("globalObjects", "CommonSearchConfig", SearchIndexerUtils.getCommonSearchConfig(null));

		DataBinder list = readResource("components.hda");
		DataResultSet components = (DataResultSet)list.getResultSet("Components");
		SharedObjects.putTable("Components", components);
		for (components.first(); components.isRowPresent(); components.next())
		{
			if ("enabled".equalsIgnoreCase(ResultSetUtils.getValue(components, "status")))
			{
				loadComponent(ws, readResource(ResultSetUtils.getValue(components, "definition")));
			}
		}

		IdcExtendedLoader loader = new IdcExtendedLoader(ws);
		IdcSystemLoader.setExtendedLoader(loader);
		for (String event : START_EVENTS)
		{
			PluginFilters.filter(event, ws, new DataBinder(), loader);
		}
		// The directory of the host's default archive collection.
		new java.io.File(DirectoryLocator.getDefaultCollection()).mkdirs();
		return ws;
	}

	static DataBinder readResource(String name) throws Exception
	{
		InputStream in = StandInHost.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
		{
			throw new ServiceException("!csResourceMissing," + name);
		}
		DataBinder binder = new DataBinder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			ResourceUtils.readHda(binder, r);
		}
		return binder;
	}

	/**
	 * Registers a definition: its local data as environment values, its filters, script
	 * extensions, service handlers and services, and Tables, each created when the database lacks
	 * it (a table that an earlier definition has gets the columns it lacks); every other result
	 * set becomes a shared table, and one with the fields
	 * name, queryStr and parameters also gives query definitions.
	 */
	static void loadComponent(Workspace ws, DataBinder def) throws Exception
	{
		for (String key : def.getLocalData().stringPropertyNames())
		{
			SharedObjects.putEnvironmentValue(key, def.getLocal(key));
		}
		Map<String, Object> instances = new java.util.HashMap<String, Object>();
		for (Map.Entry<String, ResultSet> e : def.getResultSets().entrySet())
		{
			DataResultSet rset = (DataResultSet)e.getValue();
			String name = e.getKey();
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				if (name.equals("Filters") || name.equals("ScriptExtensions"))
				{
					String cls = ResultSetUtils.getValue(rset, "class");
					Object obj = instances.get(cls);
					if (obj == null)
					{
						obj = Class.forName(cls).getDeclaredConstructor().newInstance();
						instances.put(cls, obj);
					}
					if (name.equals("Filters"))
					{
						PluginFilters.registerFilter(ResultSetUtils.getValue(rset, "event"), (FilterImplementor)obj, ResultSetUtils.getValue(rset, "parameter"));
					}
					else
					{
						m_scriptExtensions.add((ScriptExtensionsAdaptor)obj);
					}
				}
				else if (name.equals("ServiceHandlers"))
				{
					ServiceManager.addHandler(ResultSetUtils.getValue(rset, "classID"), ResultSetUtils.getValue(rset, "handler"));
				}
				else if (name.equals("Tables"))
				{
					String table = ResultSetUtils.getValue(rset, "name");
					String columns = ResultSetUtils.getValue(rset, "columns");
					if (m_tables.contains(table.toLowerCase()))
					{
						// A table an earlier definition has (e.g. the host's Revisions): the
						// component adds its columns to it, each one the table lacks.
						for (String column : columns.split(",(?![^(]*\\))"))
						{
							ws.executeSQL("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column.trim());
						}
					}
					else
					{
						ws.executeSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
						m_tables.add(table.toLowerCase());
					}
				}
				else if (name.equals("Services"))
				{
					ServiceManager.putService(new ServiceData(ResultSetUtils.getValue(rset, "name"), ResultSetUtils.getValue(rset, "classID"),
						ResultSetUtils.getValue(rset, "actions")));
				}
			}
			if (!name.equals("Filters") && !name.equals("ScriptExtensions") && !name.equals("ServiceHandlers") && !name.equals("Services")
				&& !name.equals("Tables"))
			{
				if (name.equals("SchemaViewConfig"))
				{
					// The schema views: the host keeps them as a SchemaViewConfig (its views by name).
					zendatra.shared.schema.SchemaViewConfig views = new zendatra.shared.schema.SchemaViewConfig();
					views.copy(rset);
					rset = views;
				}
				if (rset.getFieldInfo("queryStr", new FieldInfo()))
				{
					ws.addQueryDefs(rset);
				}
				SharedObjects.putTable(name, rset);
			}
		}
	}

	/** Runs the service for user with args as local data; errors come back as StatusCode -1 and StatusMessage. */
	public static DataBinder runService(String name, Properties args, String user)
	{
		DataBinder binder = new DataBinder();
		binder.getLocalData().putAll(args);
		binder.putLocal("IdcService", name);
		for (Map.Entry<String, ResultSet> e : m_requestResultSets.entrySet())
		{
			binder.addResultSet(e.getKey(), e.getValue());
		}
		if (binder.getLocal("dUser") == null)
		{
			// The host hands each request the name of the user it runs as.
			binder.putLocal("dUser", user);
		}
		try
		{
			ServiceData data = ServiceManager.getService(name);
			if (data == null)
			{
				throw new ServiceException("!csServiceNotFound," + name);
			}
			Service service = ServiceManager.createService(data.m_classID, m_workspace, null, binder, data);
			UserData userData = new UserData(user);
			if (user.equals("sysadmin"))
			{
				userData.setProperty("roles", "admin");
			}
			service.setUserData(userData);
			binder.setEnvironmentValue("REMOTE_USER", user);
			service.doRequest();
			((JdbcWorkspace)m_workspace).endRequest(true);
			binder.putLocal("StatusCode", "0");
		}
		catch (ServiceException | DataException | RuntimeException e)
		{
			try
			{
				((JdbcWorkspace)m_workspace).endRequest(false);
			}
			catch (DataException ignore)
			{
				// the request's own error is the one reported
			}
			binder.putLocal("StatusCode", "-1");
			binder.putLocal("StatusMessage", String.valueOf(e.getMessage()));
		}
		return binder;
	}

	public static void main(String[] args) throws Exception
	{
		String url = System.getProperty("zendatra.dbUrl", "jdbc:h2:file:" + SharedObjects.getEnvironmentValue("DataDir") + "db/host");
		start(url);
		if (args.length == 0)
		{
			System.out.println("Started; components installed. Usage: SERVICE [name=value ...]");
			return;
		}
		Properties local = new Properties();
		for (int i = 1; i < args.length; i++)
		{
			if (args[i].startsWith("@"))
			{
				// a request file (.hda): the result sets the request posts, as a form posts them
				java.io.File file = new java.io.File(args[i].substring(1)).getAbsoluteFile();
				m_requestResultSets.putAll(ResourceUtils.readDataBinder(file.getParent(), file.getName()).getResultSets());
				continue;
			}
			int eq = args[i].indexOf('=');
			local.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
		}
		DataBinder response = runService(args[0], local, System.getProperty("zendatra.user", "sysadmin"));
		Writer out = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
		ResourceUtils.writeHda(response, out);
		out.flush();
		System.exit("0".equals(response.getLocal("StatusCode")) ? 0 : 1);
	}
}

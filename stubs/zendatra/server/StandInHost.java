// The start of the stand-in host (zendatra.server): plays the host's part and no more. It opens
// the database, loads the host's own definition (host.hda beside this class: its tables, queries
// and services; external.hda: its external items), then the component definitions listed in the classpath resource components.hda, runs the start-up filters once, then runs the service named
// on the command line with name=value arguments as local data and prints the response binder in
// the .hda form; with --script=TEXT first, it then evaluates that page script with the service's
// binder (the output in ScriptOutput); "--uninstall NAME" in place of the service uninstalls a
// listed component; "--pass" before all else runs one pass of the host's scheduler
// (StandInScheduler) after the service, or alone. Settings (system properties): zendatra.dataDir (see SharedObjects), zendatra.dbUrl
// (default: an H2 file under the data directory), zendatra.user (default sysadmin, the one admin),
// IsExternalRetentionManagerInstalled (default off: the table ExternalSource of externalhelper.hda
// is empty; on: it holds its sources), IsPhysicalContentManagerInstalled (default off: the
// physical content manager's stand-in, stubs/physicalcontent, acts where it is on).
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
	public static final String[] START_EVENTS = { "extraAfterConfigInit", "preConfigComponentTables", "extraBeforeCacheLoadInit",
		"extraAfterServicesLoadInit", "createSchemaObjects", "postInitialize" };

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
		zendatra.shared.CustomSecurityRightsData.m_rightMap.clear();
		zendatra.shared.CustomSecurityRightsData.m_classRightMap.clear();
		new java.io.File(DirectoryLocator.getAppDataDirectory()).mkdirs();
		// The host's web layout directory (its published files) under the data directory.
		SharedObjects.putEnvironmentValue("WeblayoutDir", SharedObjects.getEnvironmentValue("DataDir") + "weblayout/");
		DataBinder.getTemporaryDirectory();
		JdbcWorkspace ws = new JdbcWorkspace(url);
		m_workspace = ws;
		zendatra.provider.Providers.addProvider(new zendatra.provider.Provider("SystemDatabase", ws));
		loadComponent(ws, readResource("zendatra/server/host.hda"));
		// The host's own security group, where an item goes unless it names another.
		ws.executeSQL("MERGE INTO SecurityGroups (dGroupName, dDescription) KEY (dGroupName) VALUES ('Public', 'Public')");
		// The host's counters of revision and item ids (never reused), made once, past the ids in use.
		for (String counter : new String[] { "dID", "dRevClassID" })
		{
			String next = ResultSetUtils.getValue(ws.createResultSetSQL("SELECT COALESCE(MAX(" + counter + "), 0) + 1 AS n FROM Revisions"), "n");
			ws.executeSQL("CREATE SEQUENCE IF NOT EXISTS " + counter + "Counter START WITH " + next);
		}
		loadComponent(ws, readResource("folios/folios.hda"));
		loadComponent(ws, readResource("contenttracking/contenttracking.hda"));
		loadComponent(ws, readResource("reportpublisher/reportpublisher.hda"));
		loadComponent(ws, readResource("uienhancements/uienhancements.hda"));
		loadComponent(ws, readResource("uienhancements/defaultpanels.hda"));
		loadComponent(ws, readResource("reportpublisher/reporttemplates.hda"));
		loadComponent(ws, readResource("zendatra/server/external.hda"));
		// The external retention manager (ExternalHelper), an outside component: its table of
		// external sources, which holds its sources only where the installation has it.
		loadComponent(ws, readResource("externalhelper/externalhelper.hda"));
		if (!SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false))
		{
			SharedObjects.getTable("ExternalSource").removeAll();
		}
		// The physical content manager, an outside component: its handler acts where the setting
		// IsPhysicalContentManagerInstalled is on.
		loadComponent(ws, readResource("physicalcontent/physicalcontent.hda"));
		StandInUserMetaHandler.loadUserMetaDefinition(ws);
		// The search configuration the host keeps among its global objects.
		SharedObjects.putObject("globalObjects", "CommonSearchConfig", SearchIndexerUtils.getCommonSearchConfig(null));
		zendatra.shared.MetaFieldUtils.loadDocMetaDefinition(ws);
		loadSharedTable(ws, "RoleDefinition");
		loadSharedTable(ws, "DocTypes");

		DataBinder list = readResource("components.hda");
		DataResultSet components = (DataResultSet)list.getResultSet("Components");
		SharedObjects.putTable("Components", components);
		IdcExtendedLoader loader = new IdcExtendedLoader(ws);
		for (components.first(); components.isRowPresent(); components.next())
		{
			if ("enabled".equalsIgnoreCase(ResultSetUtils.getValue(components, "status"))
				&& loader.getDBConfigValue("ComponentStatus", ResultSetUtils.getValue(components, "name"), null) == null)
			{
				loadComponent(ws, readResource(ResultSetUtils.getValue(components, "definition")));
			}
		}
		new zendatra.server.schema.SchemaStorage("SchemaViewConfig").loadKept();
		loadAliases(ws);
		IdcSystemLoader.setExtendedLoader(loader);
		runInstallSteps(ws, loader);
		for (String event : START_EVENTS)
		{
			PluginFilters.filter(event, ws, new DataBinder(), loader);
		}
		// The directory of the host's default archive collection.
		new java.io.File(DirectoryLocator.getDefaultCollection()).mkdirs();
		return ws;
	}

	/**
	 * The host's install of the components: each step a definition names (InstallSteps: class,
	 * method, called with the workspace and the loader) runs once, marked in Config (section
	 * ComponentInstallSteps); then the roles' group privileges are read again.
	 */
	static void runInstallSteps(Workspace ws, IdcExtendedLoader loader) throws Exception
	{
		DataResultSet steps = SharedObjects.getTable("InstallSteps");
		for (boolean row = steps != null && steps.first(); row; row = steps.next())
		{
			String cls = ResultSetUtils.getValue(steps, "class");
			String method = ResultSetUtils.getValue(steps, "method");
			if (loader.getDBConfigValue("ComponentInstallSteps", cls + "." + method, null) == null)
			{
				Object obj = Class.forName(cls).getDeclaredConstructor().newInstance();
				obj.getClass().getMethod(method, Workspace.class, zendatra.common.ExecutionContext.class).invoke(obj, ws, loader);
				loader.setDBConfigValue("ComponentInstallSteps", cls + "." + method, "", "1");
			}
		}
		loadSharedTable(ws, "RoleDefinition");
	}

	/** The host keeps its aliases (the Alias table) as the shared table "Alias" (AliasData). */
	static void loadAliases(Workspace ws) throws Exception
	{
		zendatra.shared.AliasData aliases = new zendatra.shared.AliasData();
		ResultSet rset = ws.createResultSetSQL("SELECT dAlias, dAliasDescription FROM Alias");
		for (boolean row = rset.first(); row; row = rset.next())
		{
			aliases.addRowWithList(java.util.Arrays.asList(ResultSetUtils.getValue(rset, "dAlias"), ResultSetUtils.getValue(rset, "dAliasDescription")));
		}
		SharedObjects.putTable("Alias", aliases);
	}

	/** The host's table, as the host keeps it cached: a shared table of the same name, read from the database. */
	public static void loadSharedTable(Workspace ws, String table) throws DataException
	{
		DataResultSet rows = new DataResultSet();
		rows.copy(ws.createResultSetSQL("SELECT * FROM " + table + " ORDER BY 1"));
		SharedObjects.putTable(table, rows);
	}

	public static DataBinder readResource(String name) throws Exception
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
					String order = ResultSetUtils.getValue(rset, "searchOrder");
					ServiceManager.addHandler(ResultSetUtils.getValue(rset, "classID"), ResultSetUtils.getValue(rset, "handler"),
						order == null || order.length() == 0 ? 0 : Integer.parseInt(order));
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
				if (rset.getFieldInfo("class", new FieldInfo()) && rset.getFieldInfo("subClassName", new FieldInfo())
					&& rset.getFieldInfo("right", new FieldInfo()))
				{
					// A component's rights (class, subClassName, right, label, idcComponentName).
					zendatra.shared.CustomSecurityRightsData.addRights(rset);
				}
				if (name.equals("ResourceIncludes"))
				{
					// The component's resource includes (name, include): page script PageMerger evaluates by name.
					for (rset.first(); rset.isRowPresent(); rset.next())
					{
						PageMerger.m_includes.put(ResultSetUtils.getValue(rset, "name"), ResultSetUtils.getValue(rset, "include"));
					}
				}
				SharedObjects.putTable(name, rset);
			}
		}
	}

	/**
	 * The workspace callbacks of the last service run: one new instance, for that request, of each
	 * class the definitions' WorkspaceCallbacks (class) name, registered on the workspace while the
	 * service ran.
	 */
	public static List<zendatra.data.WorkspaceCallbackAdaptor> m_requestCallbacks = new ArrayList<zendatra.data.WorkspaceCallbackAdaptor>();

	static void registerRequestCallbacks() throws Exception
	{
		m_requestCallbacks = new ArrayList<zendatra.data.WorkspaceCallbackAdaptor>();
		DataResultSet classes = SharedObjects.getTable("WorkspaceCallbacks");
		for (boolean row = classes != null && classes.first(); row; row = classes.next())
		{
			m_requestCallbacks.add((zendatra.data.WorkspaceCallbackAdaptor)Class.forName(ResultSetUtils.getValue(classes, "class"))
				.getDeclaredConstructor().newInstance());
		}
		for (zendatra.data.WorkspaceCallbackAdaptor callback : m_requestCallbacks)
		{
			((JdbcWorkspace)m_workspace).addCallback(callback);
		}
	}

	/**
	 * Uninstalls a component listed in components.hda (and not uninstalled before): raises its
	 * uninstall event, NAMEComponentUninstallFilter, then records it in Config (section
	 * ComponentStatus) as uninstalled, so that later starts no longer load it. A name not listed
	 * comes back as StatusCode -1.
	 */
	public static DataBinder uninstallComponent(String name)
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("IdcService", "UNINSTALL_COMPONENT");
		binder.putLocal("ComponentName", name);
		try
		{
			IdcExtendedLoader loader = IdcSystemLoader.getExtendedLoader();
			DataResultSet components = SharedObjects.getTable("Components");
			if (components.findRow(0, name) == null || loader.getDBConfigValue("ComponentStatus", name, null) != null)
			{
				throw new ServiceException(zendatra.common.LocaleUtils.encodeMessage("csComponentNotListed", null, name));
			}
			PluginFilters.filter(name + "ComponentUninstallFilter", m_workspace, binder, loader);
			loader.setDBConfigValue("ComponentStatus", name, "", "Uninstalled");
			binder.putLocal("StatusCode", "0");
		}
		catch (ServiceException | DataException | RuntimeException e)
		{
			binder.putLocal("StatusCode", "-1");
			binder.putLocal("StatusMessage", String.valueOf(e.getMessage()));
		}
		return binder;
	}

	/** Runs the service for user with args as local data; errors come back as StatusCode -1 and StatusMessage. */
	public static DataBinder runService(String name, Properties args, String user)
	{
		return runService(name, args, user, null);
	}

	/**
	 * Runs the service, then, when script is given, evaluates that page script with the service's
	 * binder and script extensions, its output in the response's ScriptOutput.
	 */
	public static DataBinder runService(String name, Properties args, String user, String script)
	{
		try
		{
			registerRequestCallbacks();
			return runServiceEx(name, args, user, script);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			for (zendatra.data.WorkspaceCallbackAdaptor callback : m_requestCallbacks)
			{
				((JdbcWorkspace)m_workspace).removeCallback(callback);
			}
		}
	}

	static DataBinder runServiceEx(String name, Properties args, String user, String script)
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
			loadUser(userData);
			service.setUserData(userData);
			binder.setEnvironmentValue("REMOTE_USER", user);
			service.doRequest();
			if (script != null)
			{
				binder.putLocal("ScriptOutput", service.getPageMerger().evaluateScript(script));
			}
			((JdbcWorkspace)m_workspace).endRequest(true);
			binder.putLocal("StatusCode", "0");
		}
		catch (ServiceException | DataException | RuntimeException | java.io.IOException e)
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

	/**
	 * The user's stored attributes: the values of its Users row (its user metadata, e.g.
	 * uClassifiedMarkings) as properties, and its roles (UserSecurityAttributes rows of type role;
	 * sysadmin is also admin).
	 */
	static void loadUser(UserData userData) throws DataException
	{
		DataBinder args = new DataBinder();
		args.putLocal("dName", userData.m_name);
		ResultSet user = m_workspace.createResultSet("QuserByName", args);
		for (int i = 0; user.isRowPresent() && i < user.getNumFields(); i++)
		{
			String value = user.getStringValue(i);
			if (value != null && value.length() > 0)
			{
				userData.setProperty(user.getFieldName(i), value);
			}
		}
		String roles = "";
		for (ResultSet rs = m_workspace.createResultSet("QuserRoles", args); rs.isRowPresent(); rs.next())
		{
			roles += (roles.length() > 0 ? "," : "") + ResultSetUtils.getValue(rs, "dAttributeName");
		}
		if (userData.m_name.equals("sysadmin"))
		{
			// the stand-in's one administrator
			roles = "admin" + (roles.length() > 0 ? "," + roles : "");
		}
		if (roles.length() > 0)
		{
			userData.setProperty("roles", roles);
		}
	}

	/**
	 * Waits for the threads started since before: the background work of components (the
	 * database's own threads, which live as long as it does, are not waited for).
	 */
	static void joinWorkThreads(java.util.Set<Thread> before) throws InterruptedException
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (!before.contains(t) && t != Thread.currentThread() && !t.getName().startsWith("H2") && !t.getName().startsWith("MVStore"))
			{
				t.join();
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		String url = System.getProperty("zendatra.dbUrl", "jdbc:h2:file:" + SharedObjects.getEnvironmentValue("DataDir") + "db/host");
		start(url);
		boolean pass = args.length > 0 && args[0].equals("--pass");
		if (pass)
		{
			args = java.util.Arrays.copyOfRange(args, 1, args.length);
		}
		String script = null;
		if (args.length > 0 && args[0].startsWith("--script="))
		{
			script = args[0].substring("--script=".length());
			args = java.util.Arrays.copyOfRange(args, 1, args.length);
		}
		if (args.length == 0)
		{
			System.out.println("Started; components installed. Usage: [--pass] SERVICE [name=value ...]");
			if (pass)
			{
				Writer out = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
				ResourceUtils.writeHda(StandInScheduler.runPass(m_workspace), out);
				out.flush();
			}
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
		java.util.Set<Thread> before = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
		DataBinder response = args[0].equals("--uninstall") ? uninstallComponent(args.length > 1 ? args[1] : "")
			: runService(args[0], local, System.getProperty("zendatra.user", "sysadmin"), script);
		// The host runs on after a request: background work the request started ends before this
		// one-request start does.
		joinWorkThreads(before);
		Writer out = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
		ResourceUtils.writeHda(response, out);
		if (pass)
		{
			// one pass of the host's scheduler after the request, in the same process
			ResourceUtils.writeHda(StandInScheduler.runPass(m_workspace), out);
		}
		out.flush();
		// The host reads each request callback's tallies (by the getters the callback has) and
		// reports them on stderr.
		for (Object callback : m_requestCallbacks)
		{
			System.err.println("WorkspaceCallback " + callback.getClass().getName() + ": queries="
				+ callback.getClass().getMethod("getNumberOfQueries").invoke(callback) + " queryTime(ns)="
				+ callback.getClass().getMethod("getTotalQueryTime").invoke(callback) + " " + callback.getClass().getMethod("getQueries").invoke(callback));
		}
		System.exit("0".equals(response.getLocal("StatusCode")) ? 0 : 1);
	}
}

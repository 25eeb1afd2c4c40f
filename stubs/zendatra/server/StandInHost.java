// The start of the stand-in host (zendatra.server): plays the host's part and no more. It opens
// the database, creates the host's own tables, loads the component definitions listed in the
// classpath resource components.hda, runs the start-up filters once, then runs the service named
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

	/** The host's own tables, with the columns the components' SQL names. */
	static final String[] HOST_TABLES = {
		"Config (dSection VARCHAR(100), dName VARCHAR(100), dVersion VARCHAR(100), dValue VARCHAR(255))",
		"Revisions (dID BIGINT PRIMARY KEY, dDocName VARCHAR(100), dDocTitle VARCHAR(255), dRevClassID BIGINT, dRevisionID BIGINT,"
			+ " dSecurityGroup VARCHAR(30), dDocType VARCHAR(30), dStatus VARCHAR(20), dIndexerState VARCHAR(1), dInDate TIMESTAMP)",
		"DocMeta (dID BIGINT PRIMARY KEY, xRelatedContentList VARCHAR(2000))",
		"Documents (dID BIGINT, dOriginalName VARCHAR(255), dExtension VARCHAR(30), dIsPrimary SMALLINT, dIsWebFormat SMALLINT)",
		"DocMetaDefinition (dName VARCHAR(50), dCaption VARCHAR(100), dType VARCHAR(20), dIsRequired VARCHAR(1), dIsEnabled VARCHAR(1),"
			+ " dIsSearchable VARCHAR(1), dIsOptionList VARCHAR(1), dDefaultValue VARCHAR(255), dOptionListKey VARCHAR(100),"
			+ " dOptionListType VARCHAR(30), dDecimalScale VARCHAR(10), dOrder VARCHAR(10))" };

	/** The host's own queries: name, SQL, parameters. */
	static final String[][] HOST_QUERIES = {
		{ "QconfigValue", "SELECT dValue FROM Config WHERE dSection = ? AND dName = ?", "dSection varchar\ndName varchar" },
		{ "QconfigVersionValue", "SELECT dValue FROM Config WHERE dSection = ? AND dName = ? AND dVersion = ?", "dSection varchar\ndName varchar\ndVersion varchar" },
		{ "DconfigVersionValue", "DELETE FROM Config WHERE dSection = ? AND dName = ? AND dVersion = ?", "dSection varchar\ndName varchar\ndVersion varchar" },
		{ "IconfigValue", "INSERT INTO Config (dSection, dName, dVersion, dValue) VALUES (?, ?, ?, ?)", "dSection varchar\ndName varchar\ndVersion varchar\ndValue varchar" },
		{ "QdocInfo", "SELECT * FROM Revisions, DocMeta WHERE Revisions.dID = ? AND DocMeta.dID = Revisions.dID", "dID int" },
		{ "QdocName", "SELECT dID, dDocName, dRevisionID FROM Revisions WHERE dDocName = ? ORDER BY dID DESC", "dDocName varchar" },
		{ "QdocNameMeta", "SELECT * FROM Revisions, DocMeta WHERE Revisions.dID = (SELECT MAX(dID) FROM Revisions WHERE dDocName = ?) AND DocMeta.dID = Revisions.dID", "dDocName varchar" },
		{ "Qrevisions", "SELECT * FROM Revisions WHERE dRevClassID = ? ORDER BY dID DESC", "dRevClassID int" },
		{ "Qdocuments", "SELECT * FROM Documents WHERE dID = ?", "dID int" },
		{ "UrevisionStates", "UPDATE Revisions SET dIndexerState = 'U' WHERE dID = ?", "dID int" },
		{ "IdocMetaDefinition", "INSERT INTO DocMetaDefinition (dName, dCaption, dType, dIsRequired, dIsEnabled, dIsSearchable, dIsOptionList, dDefaultValue,"
			+ " dOptionListKey, dOptionListType, dDecimalScale, dOrder) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			"dName varchar\ndCaption varchar\ndType varchar\ndIsRequired varchar\ndIsEnabled varchar\ndIsSearchable varchar\ndIsOptionList varchar\n"
			+ "dDefaultValue varchar\ndOptionListKey varchar\ndOptionListType varchar\ndDecimalScale varchar\ndOrder varchar" },
		{ "UdocMetaDefinition", "UPDATE DocMetaDefinition SET dCaption = ?, dType = ?, dIsRequired = ?, dIsEnabled = ?, dIsSearchable = ?, dIsOptionList = ?,"
			+ " dDefaultValue = ?, dOptionListKey = ?, dOptionListType = ?, dDecimalScale = ?, dOrder = ? WHERE dName = ?",
			"dCaption varchar\ndType varchar\ndIsRequired varchar\ndIsEnabled varchar\ndIsSearchable varchar\ndIsOptionList varchar\n"
			+ "dDefaultValue varchar\ndOptionListKey varchar\ndOptionListType varchar\ndDecimalScale varchar\ndOrder varchar\ndName varchar" },
		{ "IrevisionStandIn", "INSERT INTO Revisions (dID, dDocName, dDocTitle, dRevClassID, dRevisionID, dSecurityGroup, dDocType, dStatus, dIndexerState, dInDate)"
			+ " SELECT COALESCE(MAX(dID), 0) + 1, ?, ?, COALESCE(MAX(dRevClassID), 0) + 1, 1, 'Public', 'Document', 'RELEASED', 'Y', CURRENT_TIMESTAMP FROM Revisions",
			"dDocName varchar\ndDocTitle varchar" },
		{ "IdocMetaStandIn", "INSERT INTO DocMeta (dID, xRelatedContentList) VALUES (?, '')", "dID int" },
		{ "IdocumentStandIn", "INSERT INTO Documents (dID, dOriginalName, dExtension, dIsPrimary, dIsWebFormat) VALUES (?, ?, 'txt', 1, 0)", "dID int\ndDocName varchar" } };

	/** Services of the host itself: a plain check-in, and schema publishing (nothing to publish). */
	static final String[][] HOST_SERVICES = { { "CHECKIN_NEW", "3:checkinStandInItem" }, { "PUBLISH_SCHEMA", "" } };

	public static Workspace m_workspace;
	public static List<ScriptExtensionsAdaptor> m_scriptExtensions = new ArrayList<ScriptExtensionsAdaptor>();

	/** Opens the database at url, loads the components and runs the start-up filters. */
	public static Workspace start(String url) throws Exception
	{
		JdbcWorkspace ws = new JdbcWorkspace(url);
		m_workspace = ws;
		for (String table : HOST_TABLES)
		{
			ws.executeSQL("CREATE TABLE IF NOT EXISTS " + table);
		}
		DataResultSet queries = new DataResultSet(new String[] { "name", "queryStr", "parameters" });
		for (String[] q : HOST_QUERIES)
		{
			queries.addRow(new java.util.Vector<String>(java.util.Arrays.asList(q)));
		}
		ws.addQueryDefs(queries);
		ServiceManager.addHandler("Service", StandInCheckinHandler.class.getName());
		for (String[] s : HOST_SERVICES)
		{
			ServiceManager.putService(new ServiceData(s[0], "Service", s[1]));
		}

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
	 * Registers a component: its local data as environment values, its filters, script extensions,
	 * service handlers and services; every other result set becomes a shared table, and one with
	 * the fields name, queryStr and parameters also gives query definitions.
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
				else if (name.equals("Services"))
				{
					ServiceManager.putService(new ServiceData(ResultSetUtils.getValue(rset, "name"), ResultSetUtils.getValue(rset, "classID"),
						ResultSetUtils.getValue(rset, "actions")));
				}
			}
			if (!name.equals("Filters") && !name.equals("ScriptExtensions") && !name.equals("ServiceHandlers") && !name.equals("Services"))
			{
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
			binder.putLocal("StatusCode", "0");
		}
		catch (ServiceException | DataException | RuntimeException e)
		{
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

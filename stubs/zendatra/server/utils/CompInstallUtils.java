// Stand-in for the host's API (zendatra.server.utils.CompInstallUtils): runs a service for
// install code, as the system user; where components live and keep their install settings.
package zendatra.server.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class CompInstallUtils
{
	public static void executeService(Workspace ws, String name, DataBinder binder) throws ServiceException
	{
		ServiceData data = ServiceManager.getService(name);
		if (data == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csServiceNotFound", null, name));
		}
		Service service;
		try
		{
			service = ServiceManager.createService(data.m_classID, ws, null, binder, data);
		}
		catch (DataException e)
		{
			throw new ServiceException(e);
		}
		UserData user = new UserData("sysadmin");
		user.setProperty("roles", "admin");
		service.setUserData(user);
		try
		{
			service.doRequest();
		}
		catch (DataException e)
		{
			throw new ServiceException(e);
		}
	}

	/** The path of the component's definition: components/<name>/<name>.hda under the data directory. */
	public static String computeAbsoluteComponentLocation(String compName)
	{
		return SharedObjects.getEnvironmentValue("DataDir") + "components/" + compName + "/" + compName + ".hda";
	}

	/** The id of the component's installation; the stand-in installs each component once, under its name. */
	public static String getInstallID(String compName)
	{
		return compName;
	}

	/** The directory of the install settings (config.cfg) of the component's installation. */
	public static String getInstallConfPath(String installID, String compName)
	{
		return DirectoryLocator.getAppDataDirectory() + "components/" + compName + "/";
	}

	/** Sets props in the settings file at path, keeping its other lines. */
	public static void setFileProperty(Properties props, String path) throws ServiceException
	{
		Properties current = new Properties();
		Vector lines = new Vector();
		Vector keys = new Vector();
		try
		{
			if (new File(path).exists())
			{
				SystemPropertiesEditor.readFile(current, lines, keys, path, null);
			}
			current.putAll(props);
			keys.addAll(props.keySet());
			SystemPropertiesEditor.writeFile(current, lines, keys, new FileOutputStream(path), null);
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csUnableToWriteFile", null, path));
		}
	}

	/** Whether the host has the document type (the shared table "DocTypes", dDocType). */
	public static boolean hasDocType(String docType)
	{
		DataResultSet types = SharedObjects.getTable("DocTypes");
		try
		{
			return types != null && ResultSetUtils.findValue(types, "dDocType", docType, "dDocType") != null;
		}
		catch (DataException e)
		{
			return false;
		}
	}

	/** Deletes the workflow wfName, through the host's service DELETE_WORKFLOW. */
	public static void deleteWorkflow(Workspace ws, String wfName) throws ServiceException, DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dWfName", wfName);
		executeService(ws, "DELETE_WORKFLOW", binder);
	}
}

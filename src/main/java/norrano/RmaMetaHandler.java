package norrano;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DataUtils;
import zendatra.server.MetaService;
import zendatra.server.ServiceHandler;
import zendatra.server.UserService;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

/**
 * 
 * This class is used to customize {@link zendatra.server.MetaService} and
 * {@link zendatra.server.UserService} to make sure that a modification of
 * restricted option lists only succeeds if the update is allowed.
 * For instance, if updating the option list 'xSupplementalMarkingsList'
 * is not allowed and the submitted list differs from the current one,
 * the operation fails.
 * 
 */
public class RmaMetaHandler extends ServiceHandler
{
	/** Name of the optionlist containing Supplemental Markings for all the contents. **/
	String m_strSupplementalMarkingsDocList = "xSupplementalMarkingsList";
	/** Name of the optionlist used for the Supplemental Markings user security permissions. **/
	String m_strSupplementalMarkingsUserList = "Users_SupplementalMarkingsList";
	/** Name of the optionlist containing Classified Markings for all the contents. **/
	String m_strClassifiedMarkingsDocList = "xClassifiedMarkingsList";
	/** Name of the optionlist used for the Classified Markings user security permissions. **/
	String m_strClassifiedMarkingsUserList = "Users_ClassifiedMarkingsList";
	/** Name of the optionlist used for the Location Type user security permissions. **/
	String m_strWorkspaceTypeUserOptionList = "Users_LocationTypeList";

	/**
	 * The constructor calls the default constructor from <code>ServiceHandler</code> class.
	 */
	public RmaMetaHandler()
	{
	}
	
	/**
	 * This method overrides the base class one when modifying the option lists specified by {@link #m_strSupplementalMarkingsDocList m_strSupplementalMarkingsDocList}
	 * and {@link #m_strClassifiedMarkingsDocList m_strClassifiedMarkingsDocList}. The update is authorized only if it is allowed by the
	 * <code>&lt;list&gt;:AllowUpdate</code> condition variable or if the submitted list contains the same elements as the current one.
	 * 
	 * @throws DataException -- if there is a problem while executing the service.
	 * @throws ServiceException -- if there is a problem while executing the service.
	 */		
	public void updateOptionList() throws DataException, ServiceException
	{
		// The checks run before the base update is called. For any other service type nothing is
		// updated.
		if (m_service instanceof MetaService)
		{
			//Check that the option list for Supplemental Markings may be changed
			verifyAllowed(m_strSupplementalMarkingsDocList);

			//Check that the option list for Classified Markings may be changed
			verifyAllowed(m_strClassifiedMarkingsDocList);
			
			((MetaService)m_service).updateOptionList();
		}
	}
	
	/**
	 * This method overrides the base class one when modifying the option lists specified by {@link #m_strSupplementalMarkingsUserList m_strSupplementalMarkingsUserList},
	 * {@link #m_strClassifiedMarkingsUserList m_strClassifiedMarkingsUserList} and {@link #m_strWorkspaceTypeUserOptionList m_strWorkspaceTypeUserOptionList}. The update
	 *  is authorized only if it is allowed by the <code>&lt;list&gt;:AllowUpdate</code> condition variable or if the submitted list contains the same elements as the current one.
	 *  
	 *  @throws DataException -- if there is a problem while executing the service.
	 *  @throws ServiceException -- if there is a problem while executing the service.
	 */
	public void saveUserOptionList() throws DataException, ServiceException
	{		
		// The checks run before the base save is called. For any other service type nothing is
		// saved.
		if (m_service instanceof UserService)
		{
			//Check that the option list for Supplemental Markings may be changed
			verifyAllowed(m_strSupplementalMarkingsUserList);

			//Check that the option list for Classified Markings may be changed
			verifyAllowed(m_strClassifiedMarkingsUserList);

			//Check that the option list for Workspace type may be changed
			verifyAllowed(m_strWorkspaceTypeUserOptionList);

			((UserService) m_service).saveUserOptionList();
		}
	}

	/**
	 * Verify that the current user is allowed to update the value of <code>strMeta</code> (if <code>strMeta</code> is the current value specified by 
	 * <code>dKey</code> in the <code>m_binder</code>).
	 * If the condition variable <code>strMeta:AllowUpdate</code> is true on the service, the method returns. If not, 
	 * this method checks if the lists of options match, and if not, it throws a <code>ServiceException</code> with the message <code>csRmaCanNotUpdateOptionsList</code>.
	 * 
	 * @param strMeta -- the list value to check access.
	 * @throws DataException -- if there is a problem while executing the service.
	 * @throws ServiceException -- if there is a problem while executing the service.
	 */
	public void verifyAllowed(String strMeta) throws DataException, ServiceException
	{
		String optKey = m_binder.get("dKey");
		// Only the list named by dKey is checked. Calling this once per restricted name therefore
		// leaves every other option list unaffected.
		if (optKey == null || !optKey.equals(strMeta))
			return;
		// When this condition variable is true, any change to the list is accepted without
		// comparing.
		boolean bAllow = m_service.isConditionVarTrue(strMeta+":AllowUpdate");

		if (!bAllow) {
			// The current entries come from the shared option list cache. The submitted ones come
			// from the OptionListString field, parsed into entries.
			Vector opts = SharedObjects.getOptList(optKey);
			String textString = m_binder.getLocal("OptionListString");
			Vector newOpts = DataUtils.parseOptionList(textString);
			if (!containsSameElements(opts, newOpts)) { // values are different -- throw exception
				m_service.createServiceException(null, "!csRmaCanNotUpdateOptionsList");
			}
		}
	}

	/**
	 * Returns <code>true</code> if list <code>opt1</code> and list <code>opt2</code> contain the same elements; <code>false</code> otherwise.
	 * 
	 * @param opts1 list of strings to compare against <code>opts2</code>.
	 * @param opts2 list of string to compare against <code>opts1</code>.
	 * @return <code>true</code> if <code>opt1</code> and <code>opt2</code> contain the same elements; <code>false</code> otherwise.
	 */
	public boolean containsSameElements(Vector opts1, Vector opts2)
	{
		// A null list and an empty list count as the same. With no current list, an empty
		// submission is accepted and any non-empty one is rejected.
		if ((opts1 == null && opts2 != null && opts2.size() > 0) || 
			(opts2 == null && opts1 != null && opts1.size() > 0)) {
			return false;
		}
		if ((opts1 == null || opts1.size() == 0) && (opts2 == null || opts2.size() == 0)) {
			return true;
		}
		// fails fast
		if (opts1.size() != opts2.size()) {
			return false;
		}
		// Membership is checked in one direction only and duplicates are not counted. With equal
		// sizes, [a, a, b] and [a, b, b] compare as the same, and order never matters.
		for (int i=0; i < opts1.size(); i++) {
			Object obj = opts1.elementAt(i);
			if (!opts2.contains(obj)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Calls <code>checkRefreshUsers</code> on the <code>UserService</code>, then
	 * logs in the audit trail the operation performed on users according to the
	 * <code>IdcService</code> in <code>m_binder</code>.
	 * 
	 * @throws ServiceException -- if there is a problem while executing the
	 *           service.
	 * @throws DataException -- if there is a problem while executing the
	 *           service.
	 */
	public void checkRefreshUsers() throws ServiceException, DataException
	{
		// This is read before the refresh. When IdcService is missing, the users are still
		// refreshed but nothing is audited.
		String idcService = m_binder.getLocal("IdcService");

		UserService us = (UserService)m_service;
		us.checkRefreshUsers();
		
		if (idcService == null) {
			return;
		}

		//Log user delete/create/edit to the audit trail
		String userName = m_binder.getLocal("dUser");
		String targetUserName = m_binder.getLocal("dName");
		String msg = null;
		String action = null;
		// Only user delete, add and edit are audited. Any other service leaves msg null and logs
		// nothing.
		if (idcService.equals("DELETE_USER")) {
			msg = "csRmaDeleteUser";
			action = "wwDelete";  
		}
		else if (idcService.equals("ADD_USER")) {
			msg = "csRmaAddUser";
			action = "wwCreate";
		}
		else if (idcService.equals("EDIT_USER")) {
			msg = "csRmaEditUser";
			action = "wwEdit";
		}
		if (msg != null)
		{
			// These audit fields go into m_binder, which is handed to the audit call that follows.
			m_binder.putLocal("auditObjectType", "wwRmaUserAccount");
			m_binder.putLocal("auditActionClass", "wwRmaUserAccount");
			logUserGroupAuditTrail(action, LocaleResources.getString(msg, m_service, userName, targetUserName));
		}
	}

	/**
	 * Calls <code>refreshRoles</code> on the <code>UserService</code>, then
	 * logs the operation performed on groups and roles according to the
	 * <code>IdcService</code> in <code>m_binder</code>.
	 *
	 * @throws ServiceException -- if there is a problem while executing the
	 *           service.
	 */
	public void refreshRoles() throws ServiceException
	{
		// When IdcService is missing, the roles are still refreshed but nothing is audited.
		String idcService = m_binder.getLocal("IdcService");

		UserService us = (UserService)m_service;
		us.refreshRoles();
		if (idcService == null) {
			return;
		}

		// Roles are named by dRoleName. The group branches below switch the field to dGroupName.
		String fieldName = "dRoleName";

		String msg = null;
		String action = null;
		String userName = m_binder.getLocal("dUser");
		if (idcService.equals("ADD_ROLE"))
		{
			msg = "csRmaAddRole";
			action = "wwCreate";
			m_binder.putLocal("auditObjectType", "wwRmaUserAccount");
			m_binder.putLocal("auditActionClass", "wwCreate");
		}
		else if (idcService.equals("EDIT_ROLE"))
		{
			msg = "csRmaEditRole";
			action = "wwEdit";
			m_binder.putLocal("auditObjectType", "wwRmaUserAccount");
			m_binder.putLocal("auditActionClass", "wwEdit");
		}
		else if (idcService.equals("DELETE_ROLE"))
		{
			msg = "csRmaDeleteRole";
			action = "wwDelete";
			m_binder.putLocal("auditObjectType", "wwRmaUserAccount");
			m_binder.putLocal("auditActionClass", "wwDelete");
		}
		else if (idcService.equals("ADD_GROUP"))
		{
			msg = "csRmaAddGroup";
			fieldName = "dGroupName";
			action = "wwCreate";
			m_binder.putLocal("auditObjectType", "wwRmaUserGroup");
			m_binder.putLocal("auditActionClass", "wwCreate");
		}
		else if (idcService.equals("DELETE_GROUP"))
		{
			msg = "csRamDeleteGroup";
			fieldName = "dGroupName";
			action = "wwDelete";
			m_binder.putLocal("auditObjectType", "wwRmaUserGroup");
			m_binder.putLocal("auditActionClass", "wwDelete");
		}
		else if (idcService.equals("EDIT_GROUP"))
		{
			msg = "csRmaEditGroup";
			fieldName = "dGroupName";
			action = "wwEdit";
			m_binder.putLocal("auditObjectType", "wwRmaUserGroup");
			m_binder.putLocal("auditActionClass", "wwEdit");
		}

		if (msg != null)
		{
			String value = m_binder.getLocal(fieldName);
			// Nothing is logged when the role or group name is missing or empty.
			if (value != null && value.length() > 0) {
				logUserGroupAuditTrail(action, LocaleResources.getString(msg, m_service, userName, value));
			}
		}
	}

	/**
	 * Logs Role, User and Group operations to the Records Management audit trail.
	 * @param action -- the action to perform
	 * @param details -- for example, the particular Role,User or Group the action would be performed against
	 */
	public void logUserGroupAuditTrail(String action, String details)
	{
		m_binder.putLocal("auditAction", action);
		try
		{
			// Audit failures are reported and swallowed, so they never fail the user, role or
			// group operation that has already run.
			NorraNoAudit.traceEventSuccess(m_workspace, m_service, m_binder, "", "", details, ""); //this is for logging in the audit trail of the Records Management
		}
		catch (Exception e)
		{
			SystemUtils.err(e, "!csRmaUnableToLogAuditTrail");
		}
	}

	/**
	 * Update an HDA file on the server. Restricts the files being edited to those
	 * specified in the table called EditableHdaFiles.
	 * The update file (<code>hdaFileText</code>) has to be provided by the client.
	 * The update is then serialized locally with <code>ResourceUtils</code>
	 *
	 * @throws DataException  -- if there is a problem while executing the service.
	 * @throws ServiceException  -- if there is a problem while executing the service.
	 */
	public void updateHdaFile() throws DataException, ServiceException
	{
		DataResultSet editableFiles = SharedObjects.getTable("EditableHdaFiles");
		// The table of editable files is added to the response binder.
		m_binder.addResultSet("EditableHdaFiles", editableFiles);

		String hdaName = m_binder.getLocal("hdaName");
		if (hdaName == null || hdaName.equals("")) {
			throw new ServiceException("!csNoHdaFileToUpdate");
		}
		// The path comes only from the EditableHdaFiles row matching hdaName, which limits which
		// files can be written.
		String hdaFilePath = getHdaFilePathToEdit(hdaName);
		String dir = FileUtils.getDirectory(hdaFilePath);
		String fileName = FileUtils.getName(hdaFilePath);
		String hdaFileText = m_binder.getLocal("hdaFileText");

		StringReader sr = new StringReader(hdaFileText);
		try {
			// The submitted text is first parsed into a DataBinder and then written out from that
			// binder. Only content that DataBinder.receive accepts reaches the file.
			DataBinder newBinder = new DataBinder();
			newBinder.receive(new BufferedReader(sr));

			ResourceUtils.serializeDataBinder(dir, fileName, newBinder, true, true);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Prepare the HDA file for editing either by reading it or creating
	 * an empty version. Restricts the access to files listed in the
	 * table called EditableHdaFiles. If the file specified does not exist, a
	 * new DataBinder ( <code>newBinder</code>) is created and populated with
	 * just one resultSet corresponding to the type of resourceDefinition to edit.
	 * The file is then serialized locally with ResourceUtils
	 *
	 * @throws DataException  -- if there is a problem while executing the service.
	 * @throws ServiceException  -- if there is a problem while executing the service.
	 */
	public void prepareHdaEditForm() throws DataException, ServiceException
	{
		DataResultSet editableFiles = SharedObjects.getTable("EditableHdaFiles");
		m_binder.addResultSet("EditableHdaFiles", editableFiles);
		String hdaName = m_binder.getLocal("hdaName");
		// Without hdaName, only the table of editable files is returned.
		if (hdaName != null) {
			try {
				// This names the shared table that seeds the file when the file does not exist
				// yet.
				String resultSetName = ResultSetUtils.findValue(editableFiles, "hdaName", hdaName, "resultSetName");
				String hdaFilePath = getHdaFilePathToEdit(hdaName);
				String dir = FileUtils.getDirectory(hdaFilePath);
				String fileName = FileUtils.getName(hdaFilePath);

				// First care about the newBinder used to load the file
				DataBinder newBinder = null;
				int status = FileUtils.checkFile(hdaFilePath, true, true);
				// An existing file (status 0) is read as is. Status -16 writes a new file holding
				// only the shared table named by resultSetName. Any other status is raised as an
				// error.
				if (status == 0) {
					newBinder = ResourceUtils.readDataBinder(dir, fileName);
				} else if (status == -16) {
					newBinder = new DataBinder();
					DataResultSet drset = SharedObjects.getTable(resultSetName);
					newBinder.addResultSet(resultSetName, drset);
					ResourceUtils.serializeDataBinder(dir, fileName, newBinder, true, false);
				} else {
					throw new ServiceException(FileUtils.getErrorMsg(hdaFilePath, true, status));
				}

				// Then send it back to the client
				StringWriter sw = new StringWriter();
				// The text goes back in hdaFileText, the same field updateHdaFile reads when
				// saving.
				newBinder.sendEx(sw, false);
				m_binder.putLocal("hdaFileText", sw.toString());
			} catch (IOException e) {
				throw new ServiceException(e);
			}
		}
	}
	
	/**
	 * Return the path of the HDA file specified by the hdaName argument
	 *
	 * @throws ServiceException -- if there is a problem while executing the service.
	 * @throws DataException -- if there is a problem while executing the service.
	 */
	protected String getHdaFilePathToEdit(String hdaName) throws ServiceException, DataException
	{
		String hdaFilePath = "";
		DataResultSet editableFiles = SharedObjects.getTable("EditableHdaFiles");
		String idcDir = SharedObjects.getEnvironmentValue("ZendatraDir");
		// The table path is appended directly to ZendatraDir. fileSlashes then normalises the
		// separators.
		hdaFilePath = idcDir + ResultSetUtils.findValue(editableFiles, "hdaName", hdaName, "hdaFilePath");
		hdaFilePath = FileUtils.fileSlashes(hdaFilePath);
		return hdaFilePath;
	}

	/**
	 *  Returns version information.
	 *  @param obj unused
	 *  @return a string containing the version information
	 */
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
	}
}

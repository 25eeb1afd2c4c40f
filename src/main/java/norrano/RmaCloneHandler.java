package norrano;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.RevisionSpec;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * The RmaCloneHandler contains the service handlers that are required for cloning
 * content items.  All methods associated with the creation of clones are found in this
 * file.
 */
public class RmaCloneHandler extends ServiceHandler {
	/**
	 * Creates a clone of the selected content item.  The method gathers the necessary
	 * information for cloning, creates the clone file and then checks the clone in
	 * through the CHECKIN_NEW_SUB service.
	 * <br/>
	 * 
	 * <b>Local Binder Values</b>:<br/>
	 * dUser:        user creating the clone<br/>
	 * dCloneTitle:  the title of the cloned item (optional)<br/>
	 * dCloneName:   the name of the cloned item (optional)<br/>
	 * xFolderID:    the folder the cloned item will be placed in (optional)<br/>
	 * xCategoryID:  the category the cloned item will be placed in (optional)<br/>
	 * isFolioClone:  signals whether the cloning operation represents a folio or a 
	 * 								standard content item.<br/>
	 * dCloneSupersedesPrevious:  whether older clones are superseded (optional,
	 * 								defaults to true)<br/>
	 * <br/>
	 * 
	 * <b>Conditional Variables</b>:<br/>
	 * DoCloningFromBinder:  indicates that the binder contains the 
	 * 												 information needed to create the clone.  If this 
	 * 												 variable is not set, then the handler expects to 
	 * 												 receive a result set param (<i>$resultSet</i>) 
	 * 												 containing this information<br/>
	 * disableCloneSupersedes:  disables the superseding of older clones<br/>
	 * <br/>
	 * 
	 * <b>Environment Variables</b>:<br/>
	 * RmaFixedClonesTitleSuffix:  the string key used to build a default title if no
	 * 														 title is provided by the user.<br/>
	 * 
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 * @throws IOException thrown when the cloned file cannot be created
	 */
	public void rmaCreateClone()
		throws DataException, ServiceException, IOException
	{
		// Both modes depend on the action having a parameter. With none, nothing is cloned even
		// when DoCloningFromBinder is set.
		if (m_currentAction.getNumParams() > 0) {
			Properties configParams = (Properties)m_service.getCachedObject(
					"ConditionVariables");
			boolean isFolioClone = StringUtils.convertToBool(
					m_binder.getLocal("isFolioClone"), false);
			boolean doCloningFromBinder = StringUtils.convertToBool(
					configParams.getProperty("DoCloningFromBinder"), false);
			
			boolean doSupersedeClones = StringUtils.convertToBool(
					m_binder.getLocal("dCloneSupersedesPrevious"), true);
			//the disableCloneSupersedes property can be set to disable the superseding
			// functionality
			doSupersedeClones = StringUtils.convertToBool(configParams.getProperty(
					"disableCloneSupersedes"), false) ? false : doSupersedeClones;
			
			//this is the parameter contains the information for the clone to be created
			DataResultSet docInfo = null;
			if (doCloningFromBinder) {
				// In binder mode the local data becomes a one-row result set, so the same
				// getStringValueByName lookups serve both sources.
				docInfo = ResultSetUtils.createResultSetFromProperties(
						m_binder.getLocalData());
			} else {
				//the first action parameter names the result set with the original
				// content information
				docInfo = (DataResultSet)m_binder.getResultSet(
						m_currentAction.getParamAt(0));
			}
			
			// A missing or empty source ends quietly with a trace, not an exception, so the
			// calling service carries on.
			if (docInfo == null || docInfo.isEmpty()) {
				Report.trace("rma.createclonecopy", "Unable to create clone.  " +
						"The original content information was empty", null);
				return;
			}
			
			//get the values from the binder that contain the cloned information
			String cloneTitle = m_binder.getLocal("dCloneTitle");
			if (cloneTitle == null || cloneTitle.length() == 0) {
				String titleSuffix = SharedObjects.getEnvironmentValue(
						"RmaFixedClonesTitleSuffix");
				//fall back to the default string key in case the environment variable
				// doesn't exist
				if (titleSuffix == null) {
					titleSuffix = "wwRmaFixedClone";
				}
				
				// The suffix value is a resource key. The original title is passed as the argument
				// substituted into it.
				cloneTitle = LocaleResources.getString(titleSuffix, m_service, 
						docInfo.getStringValueByName("dDocTitle"));
			}

			//check if the revision has already been cloned.  Stop if so, otherwise
			// continue with cloning
			String origID = docInfo.getStringValueByName("dID");
			// Each revision gets at most one clone. Any clone map row for this dID stops the run
			// without an error.
			if (rmaGetCloneChildID(origID) != null) {
				Report.trace("rma.createclonecopy", "Unable to create clone.  " +
						"The content revision has already been cloned", null);
				return;
			}
			
			String cloneName = m_binder.getLocal("dCloneName");
			boolean isAutoNumber = 
					SharedObjects.getEnvValueAsBoolean("IsAutoNumber", false);
			// With auto numbering on, an empty name is left for check-in to assign. Otherwise
			// dDocName "ABC" at revision "3" gives "ABC_clone_3".
			if (cloneName == null || cloneName.length() == 0) {
				cloneName = "";
				if (!isAutoNumber) {
					cloneName =  docInfo.getStringValueByName("dDocName") + "_clone_" +
							docInfo.getStringValueByName("dRevisionID");
				}
			}
			
			String user = m_binder.getLocal("dUser");
			String folderID = m_binder.getLocal("xFolderID");
			String categoryID = m_binder.getLocal("xCategoryID");
			// Folder and category come from the original only when both are empty. If either one
			// is given, both binder values are used as they are, even when the other is empty.
			if ((folderID == null || folderID.length() == 0) 
					&& (categoryID == null || categoryID.length() == 0)) {
				//the folderID / categoryID weren't set, use the original content
				// folderID / categoryID
				folderID = docInfo.getStringValueByName("xFolderID");
				categoryID = docInfo.getStringValueByName("xCategoryID");
			}
			
			// A non-empty freezeID later makes rmaCheckInClone keep the check-in binder state and
			// set the clone IDs instead of audit details.
			String freezeID = m_binder.getLocal("auditComments");
			if (freezeID == null 
					|| m_binder.getLocal("IdcService").indexOf("FREEZE") < 0) {
				//only use the auditComments parameter as freeze ID for freeze
				// services
				freezeID = "";
			}
			
			//create the clone copy
			String cloneFilePath = null;
			String extension = null;
			
			//create clone file either from a filter implementation or from a default
			// implementation
			int retVal = PluginFilters.filter("rmaCreateCloneFile", 
					m_workspace, m_binder, m_service);
			// A filter return of 1 means the filter wrote the file and left its path in
			// cloneFilePath. The extension is the text after the last dot, so "/tmp/a.b.pdf" gives
			// "pdf" and a path with no dot gives "". A return of -1 ends the clone, and any other
			// value uses the built-in creation below.
			if (retVal == 1) {
				Report.trace("rma.createclonecopy", "Clone file was created through " +
						"filter implementation", null);
				
				cloneFilePath = m_binder.getLocal("cloneFilePath");
				extension = (cloneFilePath.lastIndexOf(".") == -1) ? "" : 
					cloneFilePath.substring(cloneFilePath.lastIndexOf(".") + 1, 
							cloneFilePath.length());
			} else if (retVal == -1) {
				Report.trace("rma.createclonecopy", "Unable to create clone.  " +
						"Filter implementor returned ABORT command", null);
				return;
			} else {
				if (isFolioClone) {
					//create clone (zip rendition) of folio item
					Report.trace("rma.createclonecopy", "Creating clone (zip " + 
							"rendition) of folio item", null);
					cloneFilePath = rmaCreateFolioClone(origID);
					
					//extension is always zip for the rendition of the folio item
					extension = "zip";
				} else {
					//create clone (raw file) of content item
					Report.trace("rma.createclonecopy", 
							"Creating standard clone of content item", null);
					cloneFilePath = rmaCreateStandardClone();
					// cloneExtension is put into the binder by rmaCreateStandardClone, so it can
					// only be read after that call.
					extension = m_binder.getLocal("cloneExtension");
				}
			}
			
			// The standard clone returns null when the action has fewer than two parameters or
			// either result set is empty. Nothing is checked in then.
			if (cloneFilePath == null || cloneFilePath.length() == 0) {
				Report.trace("rma.createclonecopy", "Unable to create clone.  The " +
						"path to the clone file was empty", null);
				return;
			}
				
			//create an extended parameter map to simplify passing of properties
			Properties newProps = new Properties();
			newProps.put("user", user);
			newProps.put("cloneTitle", cloneTitle);
			newProps.put("cloneName", cloneName);
			newProps.put("folderID", folderID);
			newProps.put("categoryID", categoryID);
			newProps.put("filePath", cloneFilePath);
			newProps.put("extension", extension);
			newProps.put("origID", origID);
			newProps.put("freezeID", freezeID);
			//flag whether auto numbering is enabled for the check-in
			newProps.put("IsAutoNumber", isAutoNumber ? "1" : "0");
			
			// The clone file must exist before check-in, because its path is passed as
			// primaryFile:path.
			rmaCheckInClone(newProps, docInfo, doSupersedeClones);
			
			//if a folio was cloned, then reset the dID field to the ID of the new
			// folio
			if (isFolioClone) {
				//re-set the dID field to ensure that the result set references the
				// new ID of the folio clone
				m_binder.putLocal("dID", m_binder.getLocal("nextFolioID"));
			}
		}
	}
	
	/**
	 * Creates a clone of the given standard (non-folio) content item.  The method uses
	 * the primary file's FileStore path as the basis for creating the clone.  
	 * 
	 * @return the temporary path to the clone file
	 * @throws DataException thrown when a data error occurs
	 * @throws ServiceException thrown when a general error occurs
	 * @throws IOException thrown when the cloned file cannot be created
	 */
	protected String rmaCreateStandardClone()
		throws DataException, ServiceException, IOException
	{
		String cloneFilePath = null;
		// The first parameter names the content row and the second the file row. Both are copied,
		// so cursor moves here leave the binder's sets untouched.
		if (m_currentAction.getNumParams() > 1) {
			//two result set parameters.  One stores the primary content
			// information record and the other stores the primary file information
			String rsetName = m_currentAction.getParamAt(0);
			String rsetName2 = m_currentAction.getParamAt(1);
			DataResultSet oldDocInfo = new DataResultSet();
			oldDocInfo.copy(m_binder.getResultSet(rsetName));
			DataResultSet oldDocFileInfo = new DataResultSet();
			oldDocFileInfo.copy(m_binder.getResultSet(rsetName2));
			
			if (!oldDocInfo.isEmpty() && oldDocInfo.first()
					&& !oldDocFileInfo.isEmpty() && oldDocFileInfo.first()) {
				String extension = 
						oldDocFileInfo.getStringValueByName("dExtension");
				m_binder.putLocal("cloneExtension", extension);
				String originalName = 
					oldDocFileInfo.getStringValueByName("dOriginalName");
				Properties rsetProps = oldDocInfo.getCurrentRowProps();
				PropParameters params = new PropParameters(rsetProps);
				FileStoreProvider fileStore = m_service.m_fileStore;
				// The descriptor is built from the row values plus RenditionId primaryFile.
				rsetProps.put("RenditionId", "primaryFile");
				IdcFileDescriptor descriptor = 
						fileStore.createDescriptor(params, null, m_service);
				String filePath = fileStore.getFilesystemPath(descriptor, m_service);
				
				//read the bytes from the original filePath and copy to the new temp
				// directory
				File parentFile = new File(filePath);
				FileInputStream fis = new FileInputStream(parentFile);
				
				//build the path of the temporary clone file
				cloneFilePath = DataBinder.getTemporaryDirectory() + originalName;

					//create the file reference and the output stream referencing the
					// temporary file
				File childFile = new File(cloneFilePath);
				FileOutputStream fos = new FileOutputStream(childFile);
				
				//copy the file contents in blocks until the end of the stream
				byte buffer[] = new byte[4096];
				int bytesRead = 0;
				while ((bytesRead = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);
				}
				//clean up
				fis.close();
				fos.close();
				
				m_binder.addTempFile(cloneFilePath);
			}
		}
		
		return cloneFilePath;
	}
	
	/**
	 * Creates a clone of the given folio content item.  To create the clone, the method
	 * sets the cached object CpdRenditionOutputStream to a temporary file.  This
	 * will cause the RMA_CREATE_FOLIO_ZIP_RENDITION_FOR_CLONE service to create a ZIP
	 * rendition of the folio item at the given temporary file path.
	 * 
	 * @param parentID the unique ID of the content item that is being cloned
	 * @return the temporary path to the clone file 
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 * @throws IOException thrown when the clone file cannot be created
	 */
	protected String rmaCreateFolioClone(String parentID)
		throws ServiceException, DataException, IOException
	{
		StringBuilder builder = new StringBuilder();
		String filePath = 
				builder.append(DataBinder.getTemporaryDirectory()).append(
					DataBinder.getNextFileCounter()).append(".zip").toString();
		FileOutputStream os = new FileOutputStream(new File(filePath));
		// The stream must be cached before the service runs, since the service writes the
		// rendition into it.
		m_service.setCachedObject("CpdRenditionOutputStream", os);

		//fire the service to create the ZIP rendition of the folio
		Properties oldProps = m_binder.getLocalData();
		// The service runs against this binder with dID set to the parent. The local data taken
		// above is restored afterwards.
		m_binder.putLocal("dID", parentID);
		m_service.executeService("RMA_CREATE_FOLIO_ZIP_RENDITION_FOR_CLONE");
		
		//clean up
		os.close();
		m_binder.setLocalData(oldProps);
		
		m_binder.addTempFile(filePath);
		
		return filePath;
	}
	
	/**
	 * Checks in the given temporary file path to the Repository through the
	 * CHECKIN_NEW_SUB service, then updates the clone map table and, if requested,
	 * supersedes older clones.
	 * 
	 * @param newProps the property map that contains the needed information in order
	 * 								to create the clone. Look to the rmaCreateClone method for
	 * 								a list of specific property values that need to be passed
	 * @param parentDocInfo the result set containing the content information for the
	 * 											record being cloned
	 * @param doSupersedeClones sets whether older clone revisions will be superseded
	 * 													by the new clone
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 */
	protected void rmaCheckInClone(Properties newProps, DataResultSet parentDocInfo,
			boolean doSupersedeClones)
		throws ServiceException, DataException
	{
		//store a copy of the current binder, which will be reset by various binder calls
		Properties oldProps = m_binder.getLocalData();
		
		//should always be a first row with a result set that represents a single content
		// item
		if (parentDocInfo.first()) {
			//set up the binder for the CHECKIN_NEW_SUB processing
			String parentDocName = m_binder.getLocal("dDocName");
			// These are read before setLocalData replaces the local data, so the non-freeze path
			// can restore them afterwards.
			String originalName = m_binder.getLocal("dOriginalName");
			// The parent's row becomes the base metadata for the clone and is then overridden
			// field by field. dID is blanked so check-in assigns a new ID.
			m_binder.setLocalData(parentDocInfo.getCurrentRowProps());
			m_binder.putLocal("dUser", newProps.getProperty("user"));
			m_binder.putLocal("dDocTitle", newProps.getProperty("cloneTitle"));
			m_binder.putLocal("dID", "");
			m_binder.putLocal("dDocName", newProps.getProperty("cloneName"));
			m_binder.putLocal("dDocAuthor", newProps.getProperty("user"));
			m_binder.putLocal("xFolderID", newProps.getProperty("folderID"));
			m_binder.putLocal("xCategoryID", newProps.getProperty("categoryID"));
			// rmaUpdateCloneMapTableDelete and rmaDeleteWorkingCopy test xIsFixedClone to
			// recognise a clone.
			m_binder.putLocal("xIsFixedClone", "1");
			m_binder.putLocal("primaryFile:path", newProps.getProperty("filePath"));
			m_binder.putLocal("dExtension", newProps.getProperty("extension"));
			m_binder.putLocal("IsAutoNumber", newProps.getProperty("IsAutoNumber"));
			String autoPrefix = SharedObjects.getEnvironmentValue("AutoNumberPrefix");
			m_binder.putLocal("AutoNumberPrefix", (autoPrefix == null) ? "" : 
					autoPrefix); //empty string if missing
			
			//remove the dRevLabel, dRevisionID, dOriginalName, dWebExtension, and dFormat
			// values taken over from the parent
			String[] removeFields = {"dRevLabel", "dRevisionID", "dOriginalName", 
					"dWebExtension", "dFormat"};
			for (int i = 0; i < removeFields.length; i++) {
				m_binder.removeLocal(removeFields[i]);
			}
			
			//fire the CHECKIN_NEW_SUB service to create the clone
			m_service.setConditionVar("SkipCloneCreation", true);
			m_service.executeService("CHECKIN_NEW_SUB");
			// After check-in, dID holds the new clone's ID.
			String dID = m_binder.getLocal("dID");
			//set the limit revision edits and deletes flag for the clone
			DataBinder db = new DataBinder();
			db.putLocal("dID", dID);
			m_workspace.execute("UdocLimitRevisionsEditsDeletes", db);
			//set xHasFixedClone value for parent
			db.putLocal("dID", newProps.getProperty("origID"));
			db.putLocal("xHasFixedClone", "1");
			m_workspace.execute("UdocHasFixedClone", db);
			//reset the binder to its initial state
			String freezeID = newProps.getProperty("freezeID");
			if (freezeID == null || freezeID.length() == 0) {
				//if no freeze ID is set, reset the binder to the initial state;
				// otherwise, the binder values are retained for the freeze
				// operation
				m_binder.setLocalData(oldProps);
			}
			
			//update the values in the clone map table.  Note, if the auditComments
			// field was set, then the clone mapping is for a freeze operation
			rmaUpdateCloneMapTable(dID, freezeID, parentDocInfo);
		
			//if clones already exist for any previous revisions, then supersede the
			// previous clone to the new clone to ensure that there is only a
			// single clone created for the entire revision record
			if (doSupersedeClones) {
				// The parent dID comes from the result set, which check-in does not change.
				// rmaSupersedeOldClones restores the local data itself.
				rmaSupersedeOldClones(dID, parentDocInfo.getStringValueByName("dID"));
			}
			
			//either set the clone IDs (for a freeze operation) or set the audit
			// details
			if (dID != null && dID.length() > 0) {
				if (freezeID != null && freezeID.length() > 0) {
					oldProps.setProperty("xCloneChildID", dID);
					oldProps.setProperty("xCloneParentID", 
							parentDocInfo.getStringValueByName("dID")); //dID has not changed
					
					//update the binder to its new state
					m_binder.setLocalData(oldProps);
				} else {
					//put the proper details into the audit edit
					m_binder.putLocal("auditDetails", LocaleResources.getString(
							"wwRmaCloneCreatedFromParent", 
							m_service, 
							parentDocInfo.getStringValueByName("dDocName")));
					//reset the dDocName of the parent original just in case it has
					// changed
					m_binder.putLocal("dDocName", parentDocName);
					if (originalName != null) {
						m_binder.putLocal("dOriginalName", originalName);
					}
					
					m_binder.putLocal("xCloneChildID", dID);
				}
			}
		}
	}
	
	/**
	 * This method looks for previous revisions (based on the parameter supplied from the
	 * content ID) in the Repository to see if it had a previous clone.  If one is found,
	 * the previous clone will be linked as a "previous version" of the newly
	 * created clone (note, both still exist separately; this is simply a linking of two
	 * existing records).
	 * 
	 * @param cloneID the unique identifier of the cloned article being created
	 * @param parentID the unique identifier of the revision that was cloned
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 */
	protected void rmaSupersedeOldClones(String cloneID, String parentID)
		throws ServiceException, DataException
	{
		//store a copy of the current binder, which will be reset by various binder calls
		Properties oldProps = m_binder.getLocalData();
		
		DataBinder db = new DataBinder();
		db.putLocal("dID", parentID);
		
		//begin supersede logic; look up the parent revision to find its previous
		// revisions
		ResultSet parentRset = m_workspace.createResultSet("QdocInfo", db);
		if (!parentRset.isEmpty()) {
			Properties newProps = new Properties();
			// One property set serves the link. Only dID is filled in once an older clone is
			// found.
			newProps.setProperty("dLinkTypeID", "2");
			newProps.setProperty("dSource", "CS");
			newProps.setProperty("addLinkID", cloneID);

			String revClass = parentRset.getStringValueByName("dRevClassID");
			String revID = parentRset.getStringValueByName("dRevisionID");
			db.putLocal("dRevClassID", revClass);
			db.putLocal("dRevisionID", revID);
			DataResultSet RevsRset = new DataResultSet();
			RevsRset.copy(m_workspace.createResultSet(
					"QrevisionsPreviousIdsByRevClassID", db));

			//go through the previous IDs to find the first clone record that needs to
			// be superseded
			for (RevsRset.first(); RevsRset.isRowPresent(); RevsRset.next()) {
				revID = RevsRset.getStringValueByName("dID");
				if (!revID.equals(parentID)) {
					//search the clone map table to find the clone record of the previous
					// revision.  If found, it needs to be superseded to the new clone
					// revision we've just created previously.
					db.putLocal("dParentID", revID);
					DataResultSet CloneRset = new DataResultSet();
					CloneRset.copy(m_workspace.createResultSet("QrmaFixedCloneMapParent", 
							db));

					//always use the first row result
					if (!CloneRset.isEmpty()) {
						String oldCloneID = CloneRset.getStringValueByName("dCloneID");
						newProps.setProperty("dID", oldCloneID);
						// setLocalData replaces all local values, so the service sees only these
						// properties until the restore at the end.
						m_binder.setLocalData(newProps);
						
						//add related content item as a "previous version"
						m_service.executeService("ADD_RELATED_CONTENT_SUB");
						break;
					}
				}
			}
		}
		
		//re-set the binder to the original state it was in before this method fired off
		// multiple services that changed the binder
		m_binder.setLocalData(oldProps);
	}
	
	/**
	 * After successfully creating a record in the Repository that reflects cloning 
	 * information, this method updates an internal map to ensure that cloning can be
	 * tracked.
	 * 
	 * @param cloneID the unique identifier of the cloned article being created
	 * @param freezeID if being cloned from a freeze operation, this will contain the
	 * 								 freeze ID (otherwise this will be an empty parameter)
	 * @param parentDocInfo the result set containing the content information for the
	 * 											record being cloned
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 */
	protected void rmaUpdateCloneMapTable(String cloneID, String freezeID,
			DataResultSet parentDocInfo)
		throws ServiceException, DataException
	{
		//should always be a first row with a result set that represents a single content
		// item
		if (parentDocInfo.first()) {
			DataBinder db = new DataBinder();
			db.putLocal("dCloneID", cloneID);
			db.putLocal("dParentID", parentDocInfo.getStringValueByName("dID"));
			db.putLocal("dParentTitle", 
					parentDocInfo.getStringValueByName("dDocTitle"));
			db.putLocal("dParentName", 
					parentDocInfo.getStringValueByName("dDocName"));
			db.putLocal("dParentRevLabel", 
					parentDocInfo.getStringValueByName("dRevLabel"));
			// "DELETED" marks the parent as deleted in the map row. Any other status gives "0".
			if (parentDocInfo.getStringValueByName("dStatus").equals("DELETED")) {
				db.putLocal("dIsParentDeleted", "1");
			} else {
				db.putLocal("dIsParentDeleted", "0");
			}
			// The creation date is stored in ODBC timestamp form.
			String currentDateString = LocaleUtils.formatODBC(new Date());
			db.putLocal("dCreateDate", currentDateString);
			db.putLocal("dCreateUser", m_binder.getLocal("dUser"));
			// freezeID is empty for ordinary clones, so a non-empty dCreatedWithFreeze marks
			// clones made by a freeze.
			db.putLocal("dCreatedWithFreeze", freezeID);
			
			//insert the clone map information into the table
			m_workspace.execute("IrmaFixedCloneMap", db);
		}
	}
	
	/**
	 * When content is being deleted, the cloning table needs to be updated to set a
	 * parent record as being deleted, or to remove the mapping of a deleted clone.
	 * 
	 * @param dID the unique identifier of the article being deleted
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 */
	public void rmaUpdateCloneMapTableDelete(String dID)
		throws ServiceException, DataException
	{
		DataBinder db = new DataBinder();
		db.putLocal("dID", dID);
		ResultSet docInfo = m_workspace.createResultSet("QdocInfo", db);
		
		// If no row is found, the map is left unchanged.
		if (docInfo != null && docInfo.first()) {
			//if the revision to be deleted is a clone record, then it needs to be
			// removed from the table
			boolean isClone = StringUtils.convertToBool(
					docInfo.getStringValueByName("xIsFixedClone"), false);
			boolean hasClone = StringUtils.convertToBool(
					docInfo.getStringValueByName("xHasFixedClone"), false);
			
			//mark the parent as deleted if this revision has a clone
			if (hasClone) {
				db.putLocal("dParentID", dID);
				db.putLocal("dIsParentDeleted", "1");
				m_workspace.execute("UrmaFixedCloneMapParentDeleted", db);
			}
			
			if (isClone) {
				String parentID = null;
				db.putLocal("dCloneID", dID);
				ResultSet rset = 
						m_workspace.createResultSet("QrmaFixedCloneMapClone", db);
				// The parent is looked up before the map row is deleted, because that row is the
				// only link between them.
				if (rset != null && rset.first()) {
					parentID = rset.getStringValueByName("dParentID");
				}
				
				m_workspace.execute("DrmaFixedCloneMapClone", db);
				
				//unset the parent's hasClone value
				if (parentID != null) {
					db.putLocal("dID", parentID);
					db.putLocal("xHasFixedClone", "0");
					m_workspace.execute("UdocHasFixedClone", db);
				}
			}
		}
	}	//end rmaUpdateCloneMapTableDelete()
	
	/**
	 * When a clone revision is deleted, this method removes the working copy that was
	 * created when the cloning occurred.  The method expects a $resultSet of the content
	 * information be passed in as a parameter.
	 * 
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 */
	public void rmaDeleteWorkingCopy()
		throws ServiceException, DataException
	{
		// Without a result set parameter there is nothing to identify the clone, so this throws.
		if (m_currentAction.getNumParams() == 0) {
			String msg = "rmaDeleteWorkingCopy() requires an input resultset";
			throw new ServiceException(msg);
		}
		
		//store a copy of the current binder, which will be reset by various binder calls
		Properties oldProps = m_binder.getLocalData();
		
		String rsetName = m_currentAction.getParamAt(0);
		DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);
		
		if (drset.first()) {
			//only clone records have a working copy to delete
			boolean isClone = StringUtils.convertToBool(
					drset.getStringValueByName("xIsFixedClone"), false);
			
			if (isClone) {
				String parentID = rmaGetCloneParentID(
						drset.getStringValueByName("dID"));
				DataBinder db = new DataBinder();
				db.putLocal("dID", parentID);
				
				//look through the previous revisions of the parent and delete them
				// until another revision with a clone is found
				ResultSet parentRset = m_workspace.createResultSet("QdocInfo", db);
				if (!parentRset.isEmpty()) {
					String revClass = parentRset.getStringValueByName("dRevClassID");
					String revID = parentRset.getStringValueByName("dRevisionID");
					db.putLocal("dRevClassID", revClass);
					db.putLocal("dRevisionID", revID);
					DataResultSet RevsRset = new DataResultSet();
					RevsRset.copy(m_workspace.createResultSet(
							"QrevisionsPreviousIdsByRevClassID", db));
					
					for (RevsRset.first(); RevsRset.isRowPresent(); RevsRset.next()) {
						String deleteID = RevsRset.getStringValueByName("dID");
						// The dID goes into the main binder because the QdocInfo lookup and
						// DELETE_BYREV both read it from there.
						m_binder.putLocal("dID", deleteID);
						//metadata will have been cleared in the DELETE_BYREV services
						// run below, so we need a copy of the original content item
						//  in order to access some key values
						DataResultSet docInfo = new DataResultSet();
						docInfo.copy(m_workspace.createResultSet("QdocInfo", m_binder));
						
						//stop at another revision that has its own clone
						boolean hasFixedClone = StringUtils.convertToBool(
								docInfo.getStringValueByName("xHasFixedClone"), false);
						// The parent carries xHasFixedClone but is not a stopping point, so the
						// parent is deleted when it is listed. Deletion stops at the first other
						// revision that has its own clone, and that revision and those after it in
						// the list are kept.
						if (hasFixedClone && !deleteID.equals(parentID)) {
							break;
						}
						
						//provide the content information to the delete service
						m_binder.addResultSet("DOC_INFO", docInfo);
						
						//start the transaction and run the delete services to get rid
						// of the revision from the database
						try {
							m_workspace.beginTran();
						} catch (Exception e) {
							//ignore exception
						}
						m_service.executeService("DELETE_BYREV");
						
						db.putLocal("dIsParentDeleted", "1");
						// The binder is reused, and this update reads dParentID together with
						// dIsParentDeleted.
						db.putLocal("dParentID", deleteID);
						m_workspace.execute("UrmaFixedCloneMapParentDeleted", db);
						
						//remove the result set for the next iteration
						m_binder.removeResultSet("DOC_INFO");
					}
					
				}
			}
		}
		
		//re-set the binder to the original state it was in before this method fired
		// multiple services that changed the binder
		m_binder.setLocalData(oldProps);
	}
	
	/**
	 * Gets the ID for the clone parent given the supplied clone ID.
	 * @param cloneID a clone revision ID
	 * @return the parent ID to which the clone is attached to
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 */
	protected String rmaGetCloneParentID(String cloneID)
		throws ServiceException, DataException
	{
		String parentID = null;
		DataBinder db = new DataBinder();
		db.putLocal("dCloneID", cloneID);
		ResultSet rset = m_workspace.createResultSet("QrmaFixedCloneMapClone", db);
		// Returns null when the clone has no map row. Only the first row is read.
		if (!rset.isEmpty()) {
			parentID = rset.getStringValueByName("dParentID");
		}
		
		return parentID;
	}
	
	/**
	 * Gets the ID of the clone given the supplied parent ID.
	 * @param parentID a cloned parent revision ID
	 * @return the clone ID attached to the parent, or null if there is none
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 */
	protected String rmaGetCloneChildID(String parentID)
		throws ServiceException, DataException
	{
		String childID = null;
		DataBinder db = new DataBinder();
		db.putLocal("dParentID", parentID);
		ResultSet rset = m_workspace.createResultSet("QrmaFixedCloneMapParent", db);
		// Returns null when the parent has no map row. Only the first row is read.
		if (!rset.isEmpty()) {
			childID = rset.getStringValueByName("dCloneID");
		}
		
		return childID;
	}
	
	/**
	 * When the revision has already been cloned, this checks in a new revision of the
	 * record before the clone for the freeze is created.
	 * 
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 * @throws IOException thrown when the file of the new revision cannot be created
	 */
	public void rmaFreezeClonePreProcess()
		throws ServiceException, DataException, IOException
	{
		boolean isFolioClone = StringUtils.convertToBool(
				m_binder.getLocal("isFolioClone"), false);
		//check whether the revision already has a clone mapped to it
		DataBinder binder = new DataBinder();
		// The check uses the caller's dID. Without a map row, nothing is done here and the freeze
		// goes on to clone the current revision.
		binder.putLocal("dParentID", m_binder.getLocal("dID"));
		ResultSet rset = 
				m_workspace.createResultSet("QrmaFixedCloneMapParent", binder);
		
		if (rset.first()) {
			Report.trace("rma.createclonecopy", "Revision has been cloned previously." +
					"  Creating new revision before cloning.", null);
			DataResultSet docInfo = new DataResultSet();
			// QdocInfo reads dID from the main binder, so this is the revision being frozen.
			docInfo.copy(m_workspace.createResultSet("QdocInfo", m_binder));
			m_binder.addResultSet("DOC_INFO", docInfo);
			
			//skip the clone creation while the new revision is created
			m_service.setConditionVar("SkipCloneCreation", true);
			
			int retVal = PluginFilters.filter("rmaFreezeClonePreProcess", m_workspace,
					m_binder, m_service);
			// Only a return of 1 is treated as done. Unlike rmaCreateClone, any other value,
			// including -1, falls through to the built-in handling.
			if (retVal == 1) {
				Report.trace("rma.createclonecopy", "New revision was created " + 
						"through filter", null);
				
			} else if (isFolioClone) {
				//load the folio information into the binder
				m_service.executeService("LOAD_FOLIO_SUB");
				//fire the service to create the new revision
				m_service.executeService("CREATE_NEW_FOLIO_REV_SUB");
			} else {
				//perform the checkout on the item, create a new temporary file, and
				// then use that for the new content record
				m_service.executeService("INTERNAL_CHECKOUT_SUB");
				Properties rsetProps = docInfo.getCurrentRowProps();
				PropParameters params = new PropParameters(rsetProps);
				FileStoreProvider fileStore = m_service.m_fileStore;
				rsetProps.put("RenditionId", "primaryFile");
				IdcFileDescriptor descriptor = 
						fileStore.createDescriptor(params, null, m_service);
				String filePath = fileStore.getFilesystemPath(descriptor, m_service);
				
				//read the bytes from the original filePath and copy to the new temp
				// directory
				File parentFile = new File(filePath);
				FileInputStream fis = new FileInputStream(parentFile);
				
				//build the path of the temporary file
				String tmpFilePath = DataBinder.getTemporaryDirectory() + 
						docInfo.getStringValueByName("dOriginalName");

					//create the file reference and the output stream referencing the
					// temporary file
				File childFile = new File(tmpFilePath);
				FileOutputStream fos = new FileOutputStream(childFile);
				
				//copy the file contents in blocks until the end of the stream
				byte buffer[] = new byte[4096];
				int bytesRead = 0;
				while ((bytesRead = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);
				}
				
				//clean up
				fis.close();
				fos.close();
				
				m_binder.addTempFile(tmpFilePath);
				// primaryFile:path points to the temporary copy, while primaryFile carries the
				// original file name.
				m_binder.putLocal("primaryFile:path", tmpFilePath);
				m_binder.putLocal("primaryFile", 
						docInfo.getStringValueByName("dOriginalName"));
				//re-up the revision, get the next revision label
				m_binder.putLocal("dRevLabel", 
						RevisionSpec.getNext(docInfo.getStringValueByName("dRevLabel")));
				m_binder.putLocal("dExtension", 
						docInfo.getStringValueByName("dExtension"));
				
				//fire the service
				m_service.executeService("CHECKIN_SEL_SUB");
			}
		}
	}	//end rmaFreezeClonePreProcess()
	
	/**
	 * Creates a new revision of the clone parent folio after a freeze and stores the
	 * ID of the new revision in the nextFolioID binder value.
	 * 
	 * @throws ServiceException thrown when a general error occurs
	 * @throws DataException thrown when a data error occurs
	 */
	public void doFolioRevisionAfterFreeze()
		throws ServiceException, DataException
	{
		Properties oldProps = m_binder.getLocalData();
		m_service.setConditionVar("SkipCloneCreation", true);
		DataBinder db = new DataBinder();
		// xCloneParentID is set in rmaCheckInClone only on the freeze path, so this runs after a
		// freeze clone has been checked in.
		db.putLocal("dID", m_binder.getLocal("xCloneParentID"));
		db.putLocal("dodSkipCatFolderRequirement", "1");
		db.putLocal("dUser", m_binder.getLocal("dUser"));
		db.putLocal("nextFolioID", m_binder.getLocal("nextFolioID"));
		DataResultSet docInfo = new DataResultSet();
		docInfo.copy(m_workspace.createResultSet("QdocInfo", db));
		// The handler binder, the service binder and the cached DataBinder are all switched to the
		// new binder so the folio services run against it.
		m_binder = db;
		m_binder.addResultSet("DOC_INFO", docInfo);
		m_service.setBinder(m_binder);
		m_service.setCachedObject("DataBinder", m_binder);
		
		m_service.executeService("LOAD_FOLIO_SUB");
		//fire the service to create the new revision
		m_service.executeService("CREATE_NEW_FOLIO_REV_SUB");
		
		//get the ID of the new revision
		String nextFolioID = m_binder.getLocal("dID");
		
		//reset properties
		m_binder.setLocalData(oldProps);
		// rmaCreateClone reads nextFolioID for folio clones and uses it as the dID in the result.
		m_binder.putLocal("nextFolioID", nextFolioID);
		m_service.setBinder(m_binder);
		m_service.setCachedObject("DataBinder", m_binder);
	}
	
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
	}
	
}

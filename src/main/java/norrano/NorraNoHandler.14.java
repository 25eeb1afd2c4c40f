package norrano;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.FieldDef;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.ViewFields;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{

  /**
   * Saves the check-in metadata in the binder as the audit defaults, or as the
   * report defaults when the first action parameter is "isReportDefaults", and
   * marks the matching defaults as set in the initial setup status file.
   */
	public void rmaSaveAuditDefaults()
		throws ServiceException, DataException
	{
		boolean isReportDefaults = false;
		if (m_currentAction.getNumParams() > 0)
		{
			String param = m_currentAction.getParamAt(0);
			if (param != null && param.equalsIgnoreCase("isReportDefaults"))
			{
				isReportDefaults = true;
			}
		}

		// The check-in setup below changes local data (service name, dUser, loaded fields,
		// idcToken) only for the file write; this copy is put back at the end so later actions see
		// the request as it came in.
		Properties savedLocalData = (Properties)m_binder.getLocalData().clone();
		// set up some values for check-in service data
		m_binder.putLocal("IdcService", "CHECKIN_NEW");
		// dUser is removed so the requesting user is not stored as part of the saved defaults.
		m_binder.removeLocal("dUser");

		DataResultSet drset = SharedObjects.getTable("DocMetaDefinition");
		RmaCommonHandler.loadDataFieldsEx(drset, m_binder);
		// Date fields are converted after the data fields are loaded, so the values written to the
		// file are the converted ones.
		convertDateFieldsInBinderToODBCFormatEx(m_service, m_binder);
		// save variable metadata
	  String filename = "RmaAuditDefaultMetadata.hda";
	  // Report and audit defaults go to separate files in the same directory, and each sets its
	  // own flag in the status file.
	  if (isReportDefaults)
	  {
	  	filename = "RmaReportDefaultMetadata.hda";
	  }
	  String catMetaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";
	  // The config directory is prepared for locking before any file in it is read or written, and
	  // is released in the finally block even when serializing throws.
	  FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);
	  try
	  {
	  	// idcToken is removed so the request token is not written into the defaults file.
	  	m_binder.removeLocal("idcToken");
	    ResourceUtils.serializeDataBinder(catMetaDir, filename,
	        m_binder, true, false);

      //  Set metadefaults on
      DataBinder setupStatusBinder = new DataBinder();
      // The false flag reads the existing status file into the new binder; the status flag is only
      // set and written back when the read returns true, so a false return leaves the status file
      // untouched.
      boolean setupStatusFile   = ResourceUtils.serializeDataBinder(catMetaDir, "RmaInitialSetupStatus.hda", setupStatusBinder, false, false);
      if (setupStatusFile)
      {
        if (isReportDefaults)
        {
          setupStatusBinder.putLocal("MetaDefaults_ReportMeta", "on");
        }
        else
        {
        	setupStatusBinder.putLocal("MetaDefaults_AuditMeta", "on");
        }
        ResourceUtils.serializeDataBinder(catMetaDir, "RmaInitialSetupStatus.hda", setupStatusBinder, true, false);
      }
      
	  }
	  finally
	  {
	    FileUtils.releaseDirectory(catMetaDir);
	  }

	  //  restore the original local data
		m_binder.setLocalData(savedLocalData);
	}

	/**
	 * Refreshes the service cache and, for account and alias changes named by
	 * the first action parameter, records an audit event.
	 */
	public void refreshCache()
		throws DataException, ServiceException
	{
		Service service = m_service;
		service.refreshCache();
		Vector params = m_currentAction.getParams();
		// With no parameter there is no subject, so only the refresh is done.
		if (params == null || params.size() <= 0)
		{
			return;
		}
		String subject = (String)params.elementAt(0);
		if (subject == null)
		{
			return;
		}
		String msg = null;
		String action = null;
		String userName = m_binder.getLocal("dUser");
		String fieldVal = null;
		String idcService = m_binder.getLocal("IdcService");
		// Account changes use this class by default; the aliases branch replaces it.
		String actionClass = "wwRmaUserAccount";
		if (subject.equals("accounts"))
		{
			if (idcService == null)
			{
				return;
			}
			fieldVal = m_binder.getLocal("dDocAccount");
			if (idcService.equals("ADD_DOC_ACCOUNT"))
			{
				msg = "csRmaAddAccount";
				action = "wwCreate";
			}
			else if (idcService.equals("DELETE_DOC_ACCOUNT"))
			{
				msg = "csRmaDeleteAccount";
				action = "wwDelete";
			}
		}
		else if (subject.equals("aliases"))
		{
			actionClass = "wwRmaUserGroup";
			fieldVal = m_binder.getLocal("dAlias");
			if (idcService.equals("ADD_ALIAS"))
			{
				msg = "csRmaAddAlias";
				action = "wwCreate";
			}
			else if (idcService.equals("EDIT_ALIAS"))
			{
				msg = "csRmaEditAlias";
				action = "wwEdit";
			}
			else if (idcService.equals("DELETE_ALIAS"))
			{
				msg = "csRmaDeleteAlias";
				action = "wwDelete";
			}
		}
		// Only the service names matched above set a message; any other service just refreshes the
		// cache with no audit event.
		if (msg != null)
		{
			m_binder.putLocal("auditAction", action);
			m_binder.putLocal("auditObjectType", actionClass);
			m_binder.putLocal("auditActionClass", actionClass);
			// The message is formatted with the acting user and the account or alias value.
			String details = LocaleResources.getString(msg, null, userName, fieldVal);
			NorraNoAudit.traceEventSuccess(m_workspace, m_service, m_binder, "", "", details, "");
		}
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for metadata fields in FoldersMetaDefinition and
	 * FoldersCustomMetaDefinition. These captions are suitable for
	 * including in an option list. The values are the corresponding prefixed
	 * field names and "dKey" holds the source table. If the tables
	 * have no fields, then the resultset will be empty.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getFoldersMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getFoldersMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		String outRsetName = m_currentAction.getParamAt(0);
		getFoldersMetaDefinitionOptionsList(outRsetName, m_binder);
	}

	/**
	 * Builds the folder metadata option list and stores it under the given
	 * name in the shared tables and, when given, in the binder.
	 * @param outRsetName
	 * @param binder
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void getFoldersMetaDefinitionOptionsList(String outRsetName, DataBinder binder)
		throws ServiceException, DataException
	{
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });
		String[] keys = { "FoldersMetaDefinition", "FoldersCustomMetaDefinition" };
		// Prefixes line up with keys by index, so both arrays must keep the same length and order.
		String[] prefixes = { "Folders.", "FoldersMeta." };
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				// Only non-date, non-int fields are kept, and the caption must be non-blank and
				// under 35 characters: a 34-character caption is listed, a 35-character one is
				// not. A field "xName" from FoldersCustomMetaDefinition gets the value
				// "FoldersMeta.xName".
				if (dValue != null && dType != null && !dType.equalsIgnoreCase("date") &&
						!dType.equalsIgnoreCase("int") && dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(prefixes[i] + dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		// The binder may be null for callers outside a service; the shared table is still set.
		if (binder != null)
		{
			binder.addResultSet(outRsetName, outRset);
		}
		// The list is also stored as a shared table under the given name, so it replaces any
		// earlier table of that name for all later requests.
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for metadata fields in CategoriesMetaDefinition and
	 * CategoriesCustomMetaDefinition. These captions are suitable for
	 * including in an option list. The values are the corresponding prefixed
	 * field names and "dKey" holds the source table. If the tables
	 * have no fields, then the resultset will be empty.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getCategoryMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getCategoryMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		String outRsetName = m_currentAction.getParamAt(0);
		getCategoryMetaDefinitionOptionsList(outRsetName, m_binder);
	}

	/**
	 * Builds the category metadata option list and stores it under the given
	 * name in the shared tables and, when given, in the binder.
	 * @param outRsetName
	 * @param binder
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void getCategoryMetaDefinitionOptionsList(String outRsetName, DataBinder binder)
		throws ServiceException, DataException
	{
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });
		String[] keys = { "CategoriesMetaDefinition", "CategoriesCustomMetaDefinition" };
		// Prefixes line up with keys by index; "Categories." goes with the standard table and
		// "CatMeta." with the custom one.
		String[] prefixes = { "Categories.", "CatMeta." };
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				if (dValue != null && dType != null && !dType.equalsIgnoreCase("date") &&
						!dType.equalsIgnoreCase("int") && dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(prefixes[i] + dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		if (binder != null)
		{
			binder.addResultSet(outRsetName, outRset);
		}
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for enabled metadata fields in DocMetaDefinition and
	 * AllAuxiliaryMetadataFields. These captions are suitable for
	 * including in an option list. The values are the corresponding
	 * field names. If the tables have no matching fields, then the
	 * resultset will be empty.
	 * <p>
	 * <ul>
	 * <li> The 1st parameter specifies the name of the resultset to set.
	 * <li> The 2nd parameter, when "dIsOptionList", specifies that only fields
	 * flagged as option list fields should be included in the returned metadata.
	 * <li> The 3rd parameter names an environment value holding the fields
	 * that should not be included in the returned metadata.
	 * <li> The 4th parameter, when "excludeAuxMeta", specifies that auxiliary
	 * metadata should be excluded so that the returned metadata only contains
	 * default record metadata fields.
	 * </ul>
	 */
	public void getRecordsMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getRecordsMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		boolean isOptionListOnly = false;
		if (numParams > 1)
		{
			String theParameter = m_currentAction.getParamAt(1);
			if (theParameter != null)
			{
				theParameter = theParameter.trim();
				if (theParameter.equals("dIsOptionList"))
				{
					isOptionListOnly = true;
				}
			}
		}

		String excludedFields = "";
		if (numParams > 2)
		{
			String excludedFieldsParam = m_currentAction.getParamAt(2);
			// The third parameter is the name of an environment value, not the field list itself;
			// an unset value means no exclusions.
			excludedFields = SharedObjects.getEnvironmentValue(excludedFieldsParam);
			if (excludedFields == null)
			{
				excludedFields = "";
			}
		}

		boolean isExcludeAuxMeta = false;
		if (numParams > 3)
		{
			String excludeAuxMeta = m_currentAction.getParamAt(3);
			if (excludeAuxMeta != null)
			{
				isExcludeAuxMeta = excludeAuxMeta.equals("excludeAuxMeta");
			}
		}

		String outRsetName = m_currentAction.getParamAt(0);
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });
				// Both flags are reset from each row before the filter below, so a value never
				// carries over from the previous field.
				boolean isOptionList = false; //  initial flag set for each item,  used only if isOptionListOnly flagged true
				boolean isEnabled = false;
		String[] keys = { "DocMetaDefinition", "AllAuxiliaryMetadataFields" };
		// Auxiliary fields get no prefix, so their values are the bare field names.
		String[] prefixes = { "DocMeta.", "" };
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			// if aux meta is to be exclude, skip all aux table processing.
			if (isExcludeAuxMeta && dKey.equals("AllAuxiliaryMetadataFields"))
			{
				continue;
			}
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				String dIsOptionList = ResultSetUtils.getValue(tempRset, "dIsOptionList");
				// A missing or unparsable flag counts as false, so such a field is left out when
				// only option list fields are asked for, and any field not enabled is always left
				// out.
				isOptionList = StringUtils.convertToBool(dIsOptionList, false);
				String dIsEnabled = ResultSetUtils.getValue(tempRset, "dIsEnabled");
				isEnabled = StringUtils.convertToBool(dIsEnabled, false);
				// A field is dropped when its name occurs anywhere in the excluded string, so a
				// name that is part of a longer excluded name is dropped as well; with no third
				// parameter the string is empty and nothing is excluded.
				if (dValue != null && dType != null && !dType.equalsIgnoreCase("date") &&
						!dType.equalsIgnoreCase("int") && dOption != null && dOption.trim().length() > 0 && dOption.length() < 35 &&
						(isOptionList || !isOptionListOnly) && isEnabled && excludedFields.indexOf(dValue) < 0)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(prefixes[i] + dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		m_binder.addResultSet(outRsetName, outRset);
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of localized captions (in the column
	 * named "dOption") for metadata fields in UserMetaDefinition. These
	 * captions are suitable for including in an option list. The values are
	 * the corresponding field names. If UserMetaDefinition has no fields,
	 * then the resultset will be empty.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getUserMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getRecordsMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}

		String outRsetName = m_currentAction.getParamAt(0);
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });

		String[] keys = { "UserMetaDefinition" };
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "umdName");
				String dOption = ResultSetUtils.getValue(tempRset, "umdCaption");
				String dType = ResultSetUtils.getValue(tempRset, "umdType");
				if (dValue != null && dType != null && !dType.equalsIgnoreCase("date") &&
						!dType.equalsIgnoreCase("int") && dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					// The stored caption is treated as a locale key and replaced by its text for
					// the current service before it is listed.
					dOption = LocaleResources.getString(dOption, m_service);
					Vector tempVector = new Vector();
					tempVector.addElement(dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		m_binder.addResultSet(outRsetName, outRset);
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for metadata fields in FoldersMetaDefinition and
	 * FoldersCustomMetaDefinition. These captions are suitable for
	 * including in an option list. The values are the corresponding field
	 * name.
	 * <p>
	 * Only fields with type:
	 * <ul>
	 * <li> date
	 * </ul>
	 * are included in the list. The caption is the field's caption. If
	 * the tables have no fields of this type, then the resultset
	 * will be empty.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getFoldersDatesMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getFoldersDatesMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		String outRsetName = m_currentAction.getParamAt(0);
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });
		String[] keys = { "FoldersMetaDefinition", "FoldersCustomMetaDefinition" };
		// Empty prefixes make the values bare field names, unlike the other folder option list.
		String[] prefixes = { "", "" };
		boolean disableLastItemAddedDateCheck = SharedObjects.getEnvValueAsBoolean("DisableLastItemAddedDateCheck", false);
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				// if "DisableLastItemAddedDateCheck is true then need to exclude the dLastItemAddedDate field
				if((!dValue.equalsIgnoreCase("dLastItemAddedDate")||!disableLastItemAddedDateCheck)&&
					dType != null && dType.equalsIgnoreCase("date") &&
					dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(prefixes[i] + dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		m_binder.addResultSet(outRsetName, outRset);
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for the document date fields and the date fields in
	 * DocMetaDefinition and AllAuxiliaryMetadataFields. These captions are
	 * suitable for including in an option list. The values are the
	 * corresponding field name.
	 * <p>
	 * Only fields with type:
	 * <ul>
	 * <li> date
	 * </ul>
	 * are included in the list. The caption is the field's caption.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getRecordsDatesMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getRecordsDatesMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		String outRsetName = m_currentAction.getParamAt(0);
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });

		ViewFields metaFields = new ViewFields(m_service);
		// add the standard document date fields
		metaFields.addDocDateFields(true, true);
		Vector fieldDefs = metaFields.m_viewFields;
		int numFields = fieldDefs.size();
		for (int i = 0; i < numFields; ++i)
		{
			FieldDef def = (FieldDef)fieldDefs.elementAt(i);
			String name = def.m_name;
			String caption = def.m_caption;
			Vector v = new Vector();
			v.addElement(name);
			// Only captions starting with "ap" are looked up as locale keys; other captions are
			// listed as given.
			if (caption.startsWith("ap"))
			{
				caption = LocaleResources.getString(caption, m_service);
			}
			v.addElement(caption);
			// Standard document date fields are tagged with DocMetaDefinition as their source
			// table.
			v.addElement("DocMetaDefinition");
			outRset.addRow(v);
		}

		String[] keys = { "DocMetaDefinition", "AllAuxiliaryMetadataFields"};
		String[] prefixes = { "", "" };
		// Checked once before the loop so every row uses the same answer.
		boolean enableNewRevisionDate = MetaFieldUtils.hasDocMetaDef("xNewRevisionDate");
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				// xNewRevisionDate is only offered when it is a defined document field
				if( (!dValue.equalsIgnoreCase("xNewRevisionDate") || enableNewRevisionDate) &&
						dType != null && dType.equalsIgnoreCase("date") &&
						dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(prefixes[i] + dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		m_binder.addResultSet(outRsetName, outRset);
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * Creates and populates a resultset of captions (in the column
	 * named "dOption") for metadata fields in
	 * RetentionStepsMetaDefinition. These captions are suitable for
	 * including in an option list. The values are the corresponding field
	 * name. The caption is the field's caption. If RetentionStepsMetaDefinition
	 * has no fields, then the resultset will be empty.
	 * <p>
	 * <ul>
	 * <LI> The 1st parameter specifies the name of the resultset to set.
	 * </ul>
	 */
	public void getRetStepsMetaDefinitionOptionsList()
		throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams < 1)
		{
			String msg = "getRetStepsMetaDefinitionOptionsList(): must specify name of output resultset";
			throw new ServiceException(msg);
		}
		String outRsetName = m_currentAction.getParamAt(0);
		getRetStepsMetaDefinitionOptionsList(outRsetName, m_binder);
	}

	/**
	 * Builds the retention step metadata option list and stores it under the
	 * given name in the shared tables and, when given, in the binder.
	 * @param outRsetName
	 * @param binder
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void getRetStepsMetaDefinitionOptionsList(String outRsetName, DataBinder binder)
			throws ServiceException, DataException
	{
		DataResultSet outRset = new DataResultSet(new String[] { "dValue", "dOption", "dKey" });

		String[] keys = { "RetentionStepsMetaDefinition" };
		for (int i = 0; i < keys.length; i++)
		{
			String dKey = keys[i];
			ResultSet tempRset = SharedObjects.getTable(dKey);
			if (tempRset == null || tempRset.isEmpty())
			{
				continue;
			}
			tempRset.first();
			while (tempRset.isRowPresent())
			{
				String dValue = ResultSetUtils.getValue(tempRset, "dName");
				String dOption = ResultSetUtils.getValue(tempRset, "dCaption");
				String dType = ResultSetUtils.getValue(tempRset, "dType");
				if (dValue != null && dType != null && !dType.equalsIgnoreCase("date") &&
						!dType.equalsIgnoreCase("int") && dOption != null && dOption.trim().length() > 0 && dOption.length() < 35)
				{
					Vector tempVector = new Vector();
					tempVector.addElement(dValue);
					tempVector.addElement(dOption);
					tempVector.addElement(dKey);
					outRset.addRow(tempVector);
				}
				tempRset.next();
			}
		}
		if (binder != null)
		{
			binder.addResultSet(outRsetName, outRset);
		}
		SharedObjects.putTable(outRsetName, outRset);
	}

	/**
	 * walks the rows in the resultset named by the first action parameter
	 * and removes the cached info for each folder
	 *
	 */
	public void clearFoldersCacheInfo()
		throws ServiceException, DataException
	{
		String rsetName = m_currentAction.getParamAt(0);
		ResultSet rset = m_binder.getResultSet(rsetName);
		if (rset == null)
		{
			return;
		}
		rset.first();
		while (rset.isRowPresent())
		{
			String folderID = ResultSetUtils.getValue(rset, "dObjectID");
			// Rows without a folder id are skipped rather than clearing an empty key.
			if (folderID != null && folderID.length() > 0)
			{
				rmaClearFolderCacheInfoEx(folderID);
			}
			rset.next();
		}
	}

	/**
	 * convenience function to return the path of the current category. Will
	 * get the current category from the name of the parent category and/or
	 * parent folder columns.
	 * @param inputSet input result set
	 * @return The path of the current category.
	 * @exception ServiceException
	 * @exception DataException
	 */
	public String rmaGetParentPath(ResultSet inputSet)
			throws ServiceException, DataException
	{
		Vector pathList = rmaGetParentPathList( inputSet );
		String path = null;
		// Only the first path is returned when the category or folder is linked in more than one
		// place.
		if ( pathList.size() > 0 )
		{
			path = (String)pathList.elementAt( 0 );
		}
		else
		{
			path = ""; // empty is our default
		}
		return path;
	}

	/**
	 * convenience function to return all paths of the current category if
	 * linked in more than one location. returns the corresponding paths as
	 * a vector of strings. Will get the current category from the name of
	 * the parent category and/or parent folder columns.
	 * @param inputSet input result set
	 * @return The paths of the current category.
	 * @exception ServiceException
	 * @exception DataException
	 */
	public Vector rmaGetParentPathList(ResultSet inputSet)
		throws DataException, ServiceException
	{
		// Ids are taken in the order xFolderID, xCategoryID, dParentID, dCategoryID; the first
		// non-empty one wins and sets the type to folder or category to match its column.
		String id = ResultSetUtils.getValue(inputSet, "xFolderID" );
		String type = "folder";
		if ( id == null || id.length() <= 0 )
		{
			id = ResultSetUtils.getValue(inputSet, "xCategoryID" );
			type = "category";
		}

		if ( id == null || id.length() <= 0)
		{
			id = ResultSetUtils.getValue(inputSet, "dParentID" );
			type = "folder";
		}
		if ( id == null || id.length() <= 0)
		{
			id = ResultSetUtils.getValue(inputSet, "dCategoryID" );
			type = "category";
		}
		// fall back to an empty id so a list is always returned
		if ( id == null || id.length() <= 0)
		{
			id = "";
		}
		return rmaGetParentPathListEx( type, id);
	}

	/**
	 * returns the paths for the given folders or categories
	 * @param type "category" or "folder"
	 * @param id comma separated ids of the categories or folders
	 * @return The paths of the categories/folders, one entry per id that
	 * could be resolved.
	 * @exception ServiceException
	 * @exception DataException
	 */
	public Vector rmaGetParentPathListEx(String type, String id)
		throws DataException, ServiceException
	{
		Vector pathList = new Vector();

		// Ids are split on commas, with '^' as the escape character.
		Vector idList = StringUtils.parseArrayEx(id, ',' ,'^', true);

		int numValues = idList.size();

		for ( int i=0; i<numValues; i++ )
		{
			String curValue = (String)idList.elementAt(i);
			// Empty entries, such as the one from an empty id, are skipped, so an empty id gives
			// an empty list.
			if ( !curValue.equals( "") )
			{
				DataResultSet pathSet = null;
				try
				{
					// Any failure to resolve one id skips just that id, so the result can hold
					// fewer paths than ids.
					pathSet = rmaGetPathEx(curValue, type, m_workspace, m_binder );
				}
				catch(Exception e)
				{
					// ids whose path cannot be resolved are skipped
					continue;
				}
				StringBuffer buffer = new StringBuffer();
				boolean isLocalized = false;
				int nameIndex = ResultSetUtils.getIndexMustExist(pathSet, "pathname");
				pathSet.first();
				while (pathSet.isRowPresent())
				{
					String curPathName = pathSet.getStringValue(nameIndex);
					// Only the first row of the path, the root, is looked up as a locale string;
					// the rest are used as stored, so rows "a", "b", "c" give "/" + localized "a"
					// + "/b/c".
					if (!isLocalized)
					{
						curPathName = LocaleResources.getString(curPathName, m_service);
						isLocalized = true;
					}
					buffer.append("/" + curPathName);
					pathSet.next();
				}
				String pathString = buffer.toString();
				// Slashes in the joined path are normalized, which also covers path names that
				// hold slashes themselves.
				pathString = FileUtils.directorySlashes(pathString);
 				pathList.addElement(pathString);
			}
		}
		return pathList;
	}

}

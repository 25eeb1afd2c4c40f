/*
 * Tracks a setup checklist whose state lives in a status file under the application data config
 * directory, and turns that state into a server alert. rmaSaveSetupStatus merges a submitted
 * checklist into the saved file, and loadSetupStatusCompletedSteps copies the file back into the
 * request binder. checkSetupStepsCompleted evaluates the shared step tables against a binder's
 * values, and its answer decides whether a setup alert is set or deleted. Other methods list the
 * custom rights the user holds, run the default content install once across concurrent callers
 * through an environment flag, and reset step keys so those steps are done again.
 */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.CustomSecurityRightsData;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Setup checklist service handler.
 * This class contains the service functions used by the setup wizard.
 */
public class RmaSetupChecklistHandler extends ServiceHandler
{

	/** setup status file name */
	public static String m_setupStatusFilename = "RmaInitialSetupStatus.hda";
	/** config folder to store rma setup status hda file */
	public static String m_configDirectory = 	DirectoryLocator.getAppDataDirectory() + "norraNo/config";
	/**
	 * Comma-separated status keys reset by rmaResetCheckinDefaultsSetupStatus, which matches a key
	 * by indexOf against this whole string.
	 */
	public static String m_setupCheckinDefaultKeyNames = "MetaDefaults_AuditMeta,MetaDefaults_ReportMeta,MetaDefaults_RequestCheckinMeta,MetaDefaults_IrmtCheckinMeta,";

	/**
	 * This method will load rma setup status into given DataBinder
	 * @return true if file exists
	 */
	public static boolean loadSetupStatus(DataBinder binder)throws ServiceException
	{		
		// Reads the file, since the fourth argument is false. Callers use the result to do nothing
		// when no status file exists yet.
		return ResourceUtils.serializeDataBinder(m_configDirectory, m_setupStatusFilename, binder, false, false);		
	}
	
	/*
	 * This method will save rma setup status from given DataBinder
	 */
	public static void saveSetupStatus(DataBinder binder)throws ServiceException
	{
		// Same call with the write flag set, so the binder's local data and result sets replace
		// the file contents.
		ResourceUtils.serializeDataBinder(m_configDirectory, m_setupStatusFilename, binder, true, false);		
	}
	
	/**
	 * Stores "on" or "off" for one key and refreshes the alert, but only when the status file
	 * already exists. The alert check reads the caller's binder, not the saved status, so that
	 * binder must already hold current step values.
	 */
	public static void modifySetupStatus(String item, boolean isDone, DataBinder binder, ExecutionContext cxt) 
	throws ServiceException, DataException
	{
		DataBinder db = new DataBinder();
		boolean fileExists = loadSetupStatus(db);

		if (fileExists) {
			String value = isDone ? "on" : "off";
			db.putLocal(item, value);
			saveSetupStatus(db);
			updateSetupStatusAlert(binder, cxt);			
		}
	}
	
	/**
	 * The alert id, message and URL are fixed here. The single trigger row limits the alert to
	 * users who hold the "admin.rm" right.
	 */
	public static void updateSetupStatusAlert(DataBinder binder, ExecutionContext cxt) 
	throws ServiceException, DataException
	{
		DataBinder db = new DataBinder();
		db.putLocal("alertId", "RmaSetupStatus");

		if (!checkSetupStepsCompleted(binder, cxt)) {
			db.putLocal("alertMsg", "wwRmaSetupStatusNotCompleteAlert");
			db.putLocal("alertUrl", "?IdcService=RMA_SETUP_STATUS");
			DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);			 
			String[] trigger1 = {"rmaRights", "admin.rm"};					
			drset.addRowWithList(StringUtils.convertToList(trigger1));

			db.addResultSet("AlertTriggers", drset);
			
			AlertUtils.setAlert(db);
		}
		else {
			// Deletion runs only when a row with alertId "RmaSetupStatus" is found, so finishing
			// setup with no alert set makes no delete call.
			DataResultSet alertRset = AlertUtils.getAlertData(3);
			if (alertRset != null && alertRset.getNumRows()>0) {				
				int colIndex = alertRset.getFieldInfoIndex("alertId");
				if (colIndex>=0 && alertRset.findRow(colIndex, "RmaSetupStatus")!=null)
					AlertUtils.deleteAlert(db);				
			}
		}
	}
	
	/**
	 * Action parameter 0 names the result set to fill. A missing parameter list throws
	 * csActionParamMissing.
	 */
	public void getCustomRmaRightsList() throws ServiceException, DataException
	{				
		Vector params = m_currentAction.m_params;
		if(params == null)
		{
			throw new ServiceException("!csActionParamMissing");
		}
		String drsName = (String)params.elementAt(0);

		getCustomRmaRightsListEx(drsName);
	}
	/**
	 * Keeps only rights whose full name starts with one of four prefixes and that the current user
	 * holds. Sorting by component and then full name makes the output order independent of the
	 * hashtable's key order. Example: a held right "rma.admin" yields a row with its short name,
	 * label, "rma.admin", subclass and component.
	 */
	private void getCustomRmaRightsListEx(String drsName) throws ServiceException, DataException
	{
		Hashtable rightMap = CustomSecurityRightsData.m_rightMap;
		Enumeration keys = rightMap.keys();
		UserData userData = m_service.getUserData();
		String[] fieldNames = {"rightName", "rightLabel", "rightFullName", "rightSubClass", "rightComponentName"};
		DataResultSet drs = new DataResultSet(fieldNames);
		while(keys.hasMoreElements())
		{
			String keyName = (String)keys.nextElement();
			Properties right = (Properties)rightMap.get(keyName);
			String fullRight = right.getProperty("fullRight");
			if(!fullRight.startsWith("ecm.") && !fullRight.startsWith("cbc.") && !fullRight.startsWith("pcm.") && !fullRight.startsWith("rma."))
			{
				continue;
			}
			if(!CustomSecurityRightsData.hasCustomRights(userData, fullRight))
			{
				continue;
			}
			Vector v = new Vector();
			v.add(right.getProperty("right"));
			v.add(right.getProperty("label"));
			v.add(fullRight);
			v.add(right.getProperty("subClassName"));
			v.add(right.getProperty("idcComponentName"));
			drs.addRow(v);
		}
		String[] sortKeys = {"rightComponentName", "rightFullName"};
		ResultSetUtils.sortResultSet(drs, sortKeys);
		m_binder.addResultSet(drsName, drs);
	}

	/**
	 * Action parameters come in pairs: a shared table name, then a binder key prefix. Each
	 * sub-step gets "true" only if prefix+name equals "on". Example: prefix "MetaDefaults_" with
	 * MetaDefaults_AuditMeta=on sets AuditMeta=true; absent or "off" gives "false".
	 */
	public void rmaValidateMetaDefaults() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		String sourceRSName;
		String subStepPrefix;
		String subStepName;
		String setupStepCompletedStr;
		boolean setupStepCompleted;
		
		if (numParams>1)
		{
			for (int i=0; i<numParams; i=i+2)
			{
				sourceRSName = m_currentAction.getParamAt(i);
				subStepPrefix = m_currentAction.getParamAt(i+1);
								
				DataResultSet drs = SharedObjects.getTable(sourceRSName);
				for (drs.first(); drs.isRowPresent(); drs.next())
				{
					subStepName = drs.getStringValueByName("subStepName");
					setupStepCompletedStr = m_binder.getLocal(subStepPrefix+subStepName);
					setupStepCompleted = ((setupStepCompletedStr!=null) && setupStepCompletedStr.equals("on")) ? true : false;
					m_binder.putLocal(subStepName, String.valueOf(setupStepCompleted));				 
				}				
			}
		}		
	}
	
	/**
	 * Parameters are source/target pairs. With zero or an odd number of parameters no table is
	 * added.
	 */
	public void getSetupStatusSteps()
	throws DataException
	{
		int numParams = m_currentAction.getNumParams();
		String sourceRSName;
		String targetRSName;

		if (numParams>0 && numParams%2==0) {
			for (int i=0; i<numParams; i=i+2)
			{
				sourceRSName = m_currentAction.getParamAt(i);
				targetRSName = m_currentAction.getParamAt(i+1);
								
				DataResultSet drs = SharedObjects.getTable(sourceRSName);
				m_binder.addResultSet(targetRSName, drs);			
			}
		}
	}
	
	/**
	 * Merges the posted checklist into the saved status, writes it, and updates the alert. The
	 * locals are cloned first and restored at the end, so the CHECKIN_NEW service name, the
	 * removed dUser and the merged file values do not stay in the request.
	 */
	public void rmaSaveSetupStatus()
	throws ServiceException, DataException
	{
		Properties savedLocalData = (Properties)m_binder.getLocalData().clone();
		m_binder.putLocal("IdcService", "CHECKIN_NEW");
		m_binder.removeLocal("dUser");
		
		//put additional data fields on 
		DataResultSet drset = SharedObjects.getTable("DocMetaDefinition");
		RmaCommonHandler.loadDataFieldsEx(drset, m_binder);
		
		String filename = "RmaInitialSetupStatus.hda";
		String catMetaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";
		
		DataBinder oldData = new DataBinder();
		ResourceUtils.serializeDataBinder(catMetaDir, filename, oldData, false, false);

		// From here on every submitted value overrides the value saved in the file.
		oldData.m_localData.putAll(m_binder.getLocalData());
		
		// A key saved as "on" but absent from the request is written as "off", so a step left out
		// of the submission is recorded as not done. Example: saved Step_X=on, no Step_X posted,
		// stored Step_X=off. Keys containing MetaDefaults or ProfileTriggers keep their saved
		// value.
		java.util.Set oldkeys = oldData.m_localData.keySet();
		
		for (Object key : oldkeys)
		{
			String keyString = key.toString();
			String value = m_binder.getLocal(keyString);
			if(value == null)
			{
				String oldvalue = oldData.getLocal(keyString);
				if( oldvalue != null 
					&& oldvalue.equalsIgnoreCase("on") 
					&& keyString.indexOf("MetaDefaults") < 0
					&& keyString.indexOf("ProfileTriggers")< 0)
				{
					oldData.putLocal(key.toString(), "off");
				}
			}
		}
		
		// Copies the merged values into the request binder, so both the file written below and the
		// completion check see them.
		m_binder.m_localData.putAll(oldData.getLocalData());

		// Brings result sets read from the file, such as SetupToPerformAfterInstall, into the
		// binder so the write keeps them.
		m_binder.copyResultSetStateShallow(oldData);
		
		// The directory is prepared for locking before the write and released in finally, even if
		// serialization throws.
		FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);
		try
		{
			ResourceUtils.serializeDataBinder(catMetaDir, filename, m_binder, true, false);
		}
		finally{
			FileUtils.releaseDirectory(catMetaDir);
		}

		// Unlike updateSetupStatusAlert, the alert id, message, URL and trigger right come from
		// request values. On completion, deleteAlert runs without first checking that the alert
		// exists.
		DataBinder dBinder = new DataBinder();
		dBinder.putLocal("alertId", m_binder.getLocal("alertId"));

		if (!checkSetupStepsCompleted(m_binder, m_service)) {
			dBinder.putLocal("alertMsg", m_binder.getLocal("alertMsg"));
			dBinder.putLocal("alertUrl", m_binder.getLocal("alertUrl"));

			DataResultSet triggerRset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);			 
			String[] trigger1 = {"rmaRights", m_binder.getLocal("alertRmaRight")};					
			triggerRset.addRowWithList(StringUtils.convertToList(trigger1));

			dBinder.addResultSet("AlertTriggers", triggerRset);
			
			AlertUtils.setAlert(dBinder);
		}
		else
		{
			AlertUtils.deleteAlert(dBinder);
		}
		m_binder.setLocalData(savedLocalData);
		
	}

	
	/**
	 * Runs three install steps, then marks MetaDefaults_InstallDefaultContentItems as done in the
	 * status file.
	 */
	public void installDefaultContentItems()
	throws ServiceException, DataException
	{
		DataBinder db = new DataBinder();
		Throwable t ;
		int currentWait;
		
		// The environment flag keeps a second caller from running the install concurrently;
		// such a caller waits below until the running install is finished.
		if(
			!SharedObjects.getEnvValueAsBoolean("runningInstallDefaultContentItems", false))
		{
			SharedObjects.putEnvironmentValue("runningInstallDefaultContentItems", "true");
			
			// t stays null unless a step fails, so the check after the three steps throws only
			// if a step failed. Each failure of the first two steps overwrites t, so the later
			// failure is the one reported.
			t = null;
			try
			{
				RmaInstallFilter rmInstallFilter = new RmaInstallFilter();
				rmInstallFilter.checkinRetentionCategoryDefault(m_workspace, m_service);
			}
			catch (Exception e)
			{
				t = e;
			}

			
			try
			{
				RecordsProcessingUtils.executeService(m_workspace, "CHECKIN_DEFAULT_PANELS", db);				
			}
			catch (Exception e)
			{
				t = e;
			}
			
			// A failure here clears the flag and throws at once, taking precedence over any
			// failure already held in t.
			try
			{
				db = new DataBinder();				
				RecordsProcessingUtils.executeService(m_workspace, "INSTALL_REPORT_TEMPLATES", db);
			}
			catch (Exception e)
			{
				SharedObjects.removeEnvironmentValue("runningInstallDefaultContentItems");
				throw new ServiceException(e.getCause()); 
			}
			
			if(t != null)
			{
				SharedObjects.removeEnvironmentValue("runningInstallDefaultContentItems");
				throw new ServiceException(t);
			}
			
			// Reached only when all three steps succeeded. The status file is read, the install
			// key is set to "on", and the file is written back while the directory lock is held.
			String catMetaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";
			
			FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);

			try
			{
				DataBinder setupStatusBinder = new DataBinder();
				ResourceUtils.serializeDataBinder(catMetaDir, "RmaInitialSetupStatus.hda", setupStatusBinder, false, false);
				setupStatusBinder.putLocal("MetaDefaults_InstallDefaultContentItems", "on");
				ResourceUtils.serializeDataBinder(catMetaDir, "RmaInitialSetupStatus.hda", setupStatusBinder, true, false);
				
			}
			finally
			{
				FileUtils.releaseDirectory(catMetaDir);
			} 
			SharedObjects.removeEnvironmentValue("runningInstallDefaultContentItems");
		}
		
		// For the caller that ran the install the flag is already gone, so the loop ends at once.
		// A waiting caller returns without an error after 1200 one-second polls or on an
		// interrupt, whether or not the install finished.
		currentWait = 0;
		while(SharedObjects.getEnvValueAsBoolean("runningInstallDefaultContentItems", false))
		{
			try
			{
				Thread.sleep(1000);
				if(++currentWait > 1200)  //wait for atmost 20 minutes
				{
					break;
				}
			}
			catch (Exception e) 
			{
				break;
			}				
		}
	}
	
	/**
	 * Compares the shared SetupToPerformAfterInstall table with the copy saved in the status file.
	 * With no saved copy, the current table is stored as is. Otherwise, non-empty values that
	 * differ from the saved row with the same componentName, or that belong to a component not yet
	 * saved, are collected by column name. A true value for one of four columns removes the
	 * matching MetaDefaults status key, so that step shows as not done again. Example: installData
	 * changes from empty to "true", so MetaDefaults_InstallDefaultDataResourceFiles is removed.
	 */
	public static void setSetupStatusForNewEnabledComponent() throws ServiceException, DataException
	{
		DataBinder dBinder = new DataBinder();
		boolean fileExists = loadSetupStatus(dBinder);

		if(fileExists)
		{
			ResultSet savedSetupToPerformAfterInstallrs = dBinder.getResultSet("SetupToPerformAfterInstall");
			DataResultSet setupToPerformAfterInstall = SharedObjects.getTable("SetupToPerformAfterInstall");
			
			if(setupToPerformAfterInstall != null)
			{
				if(savedSetupToPerformAfterInstallrs == null)
				{
					dBinder.addResultSet("SetupToPerformAfterInstall", setupToPerformAfterInstall);
				}
				else
				{
					String colNames[] = {"componentName"};
					DataResultSet savedSetupToPerformAfterInstall = new DataResultSet(colNames);
				
					savedSetupToPerformAfterInstall.copy(savedSetupToPerformAfterInstallrs);
					
					// Keyed by column name across all components, so a later row overwrites an
					// earlier row's value for the same column.
					HashMap performSetupMap = new HashMap();
				
					for (setupToPerformAfterInstall.first();setupToPerformAfterInstall.isRowPresent();setupToPerformAfterInstall.next())
					{
						String componentName = setupToPerformAfterInstall.getStringValueByName("componentName");
						int colIndex = savedSetupToPerformAfterInstall.getFieldInfoIndex("componentName");
	
						Map currentRowMap =  setupToPerformAfterInstall.getCurrentRowMap(); 
						Set currentRowKeySet = currentRowMap.keySet();
						Vector savedRow = savedSetupToPerformAfterInstall.findRow(colIndex, componentName);
						
						if(savedRow!=null)
						{
							Map savedRowMap = savedSetupToPerformAfterInstall.getCurrentRowProps();
							
							for (Object key : currentRowKeySet)
					        {
								String currentValue = currentRowMap.get(key)==null ? "" : currentRowMap.get(key).toString();
								String savedValue = savedRowMap.get(key)==null? "" : savedRowMap.get(key).toString();
								
								if(!currentValue.equals(savedValue) && currentValue.length() > 0)
								{
									performSetupMap.put(key, currentValue);
								}
					        }
						}
						else
						{
							for (Object key : currentRowKeySet)
					        {
								String currentValue = currentRowMap.get(key)==null ? "" : currentRowMap.get(key).toString();
								String performSetupValue = performSetupMap.get(key)==null? "" : performSetupMap.get(key).toString();
								if(!currentValue.equals(performSetupValue) && currentValue.length() > 0)
								{
									performSetupMap.put(key, currentValue);
								}
					        }
						}
					}
					
					Set performSetupChangesSet = performSetupMap.keySet();
					
					for (Object setupkey : performSetupChangesSet)
			        {
						String setupValue = performSetupMap.get(setupkey)==null ? "" : performSetupMap.get(setupkey).toString();
						
						if(setupkey.equals("installData"))
						{
							if(StringUtils.convertToBool(setupValue, false))
							{
								dBinder.removeLocal("MetaDefaults_InstallDefaultDataResourceFiles");
							}
						}
						else if(setupkey.equals("installDefaultContent"))
						{
							if(StringUtils.convertToBool(setupValue, false))
							{
								dBinder.removeLocal("MetaDefaults_InstallDefaultContentItems");
							}
						}
						else if(setupkey.equals("saveAuditMeta"))
						{
							if(StringUtils.convertToBool(setupValue, false))
							{
								dBinder.removeLocal("MetaDefaults_AuditMeta");
							}
						}
						else if(setupkey.equals("saveReportMeta"))
						{
							if(StringUtils.convertToBool(setupValue, false))
							{
								dBinder.removeLocal("MetaDefaults_ReportMeta");
							}
						}
						
			        }
					
					// Merges the current table's columns and rows into the saved copy by
					// componentName before it is stored.
					savedSetupToPerformAfterInstall.mergeFields(setupToPerformAfterInstall);
					savedSetupToPerformAfterInstall.merge("componentName", setupToPerformAfterInstall, false);
					dBinder.addResultSet("SetupToPerformAfterInstall", savedSetupToPerformAfterInstall);									
				}
			}
		
			// save
			saveSetupStatus(dBinder);
		}
	}
	
	/**
	 * True only when the adapter configuration flag is set and the key is found in column 0 of the
	 * adapter table. Completion checks skip such steps.
	 */
	public static boolean IsAdapterDisabledStep(DataResultSet rsRmaSetupStepsDisableForAdapter, String stepSubstep, boolean IsUcmConfiguredForAdapter)
	{

		if (IsUcmConfiguredForAdapter && rsRmaSetupStepsDisableForAdapter != null && rsRmaSetupStepsDisableForAdapter.findRow(0, stepSubstep) != null)
			return true;

		return false;
	}
	
	/**
	 * Returns false as soon as any enabled, non-adapter-disabled step or sub-step is not
	 * satisfied, and true otherwise. Missing or "off" values count as not done.
	 */
	public static boolean checkSetupStepsCompleted(DataBinder binder, ExecutionContext cxt) 
	throws ServiceException, DataException
	{
		DataResultSet rsSetupSteps = SharedObjects.getTable("RmaSetupSteps");
		DataResultSet rsConfigEntries = SharedObjects.getTable("RmaSetupConfigEntries");		
		DataResultSet rsMetaDefaults = SharedObjects.getTable("RmaSetupMetaDefaults"); 
		DataResultSet rsProfileSets = SharedObjects.getTable("SPMetadataSets"); 
		DataResultSet rsRmaSetupStepsDisableForAdapter = SharedObjects.getTable("RmaSetupStepsDisableForAdapter"); 

		boolean IsUcmConfiguredForAdapter = SharedObjects.getEnvValueAsBoolean("IsUcmConfiguredForAdapter", false);

		
		DataResultSet rsSubStep = null;
		boolean isComplete = true;
		
		for (rsSetupSteps.first(); rsSetupSteps.isRowPresent(); rsSetupSteps.next())
		{
			
			String ifClause = rsSetupSteps.getStringValueByName("ifClause");
			boolean isEnabled;
			
			try {
				PageMerger pm = new PageMerger(binder, cxt);
				// The ifClause is wrapped as a script conditional. Example: an ifClause that is
				// false yields "0", so the step is skipped. An IOException, or a result that is
				// not boolean, leaves the step treated as enabled.
				isEnabled = StringUtils.convertToBool(pm.evaluateScript("<$if "+ifClause+"$>1<$else$>0<$endif$>"), true);
				if (!isEnabled) continue;
			} catch (IOException e) 
			{				
			}
			
			String stepName = rsSetupSteps.getStringValueByName("stepName");	
			String stepValue;
			boolean containsSubSteps = false;
			boolean checkConfigEntries = false;
			
			// The column must parse as an integer. A value of 1 means the step is judged through
			// its sub-step table.
			if (Integer.valueOf(rsSetupSteps.getStringValueByName("containsSubSteps")).intValue()==1)
			{
				containsSubSteps = true;
			}
			
			if (containsSubSteps)
			{
				String key = "subStepName";
				
				// ProfileTriggers reads names from the spmName column. A sub-step step with any
				// other unknown name gets no table, so it never blocks completion.
				if (stepName.equalsIgnoreCase("ConfigEntries"))
				{
					rsSubStep = rsConfigEntries;
					checkConfigEntries = true;
				}
				else if (stepName.equalsIgnoreCase("MetaDefaults"))
				{
					rsSubStep = rsMetaDefaults;
				}
				else if (stepName.equalsIgnoreCase("ProfileTriggers"))
				{
					rsSubStep = rsProfileSets;
					key = "spmName"; 
				}
				else
				{
					rsSubStep = null;
				}
				
				if (rsSubStep != null)
				{
					for (rsSubStep.first(); rsSubStep.isRowPresent(); rsSubStep.next())
					{
						String subStepName = rsSubStep.getStringValueByName(key);
						// Sub-step keys are stepName_subStepName, for example
						// MetaDefaults_AuditMeta.
						String subStepValue  = binder.getLocal(stepName+"_"+subStepName);
						
						ifClause = rsSubStep.getStringValueByName("ifClause"); 
						
						try {
							PageMerger pm = new PageMerger(binder, cxt);
							isEnabled = StringUtils.convertToBool(pm.evaluateScript("<$if "+ifClause+"$>1<$else$>0<$endif$>"), true);
							if (!isEnabled) continue;
						} catch (IOException e) 
						{				
						}
					
						
						if(!IsAdapterDisabledStep (rsRmaSetupStepsDisableForAdapter, stepName+"_"+subStepName , IsUcmConfiguredForAdapter)){						
							if (subStepValue==null || !(subStepValue.equalsIgnoreCase("on")))
							{
								// The RetentionCategories and RecordsFolders profile sets never
								// block completion, even when not marked "on".
								if (key.equals("spmName") && (subStepName.equalsIgnoreCase("RetentionCategories") || subStepName.equalsIgnoreCase("RecordsFolders")) )
								{
									continue;
								}
								isComplete = false;
								// Leaves only the sub-step loop. The outer loop keeps running, but
								// isComplete stays false.
								break;
							}
							else if (checkConfigEntries) //a config entry marked as done must also have its expected value
							{
								// The comparison ignores case. A missing environment entry counts
								// as an empty string, so an empty expected value matches an unset
								// entry.
								String expected = rsSubStep.getStringValueByName("expectedValue");
								String actual = SharedObjects.getEnvironmentValue(subStepName);
								if (actual == null) actual = "";
								if (!expected.equalsIgnoreCase(actual))
								{
									isComplete = false;
									break;
								}
							}						
						}
					}
				}				
			}
			else
			{
				// A step without sub-steps needs its own name as a binder key with the value "on".
				stepValue = binder.getLocal(stepName);
				
				if(!IsAdapterDisabledStep (rsRmaSetupStepsDisableForAdapter, stepName,IsUcmConfiguredForAdapter)  )
				{
					if (stepValue==null || !(stepValue.equalsIgnoreCase("on")))
					{
						isComplete = false;
						break;
					}
				}
			}
		}
		return isComplete;
	}
	
	/**
	 * Copies every local value from the status file into the request binder, overwriting request
	 * values with the same name. With no file the binder is unchanged.
	 */
	public void loadSetupStatusCompletedSteps()
	throws ServiceException, DataException
	{
		String filename = "RmaInitialSetupStatus.hda";
		String catMetaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";
		DataBinder binder = new DataBinder();
		boolean fileExists = ResourceUtils.serializeDataBinder(catMetaDir, filename, binder, false, false);
		if (fileExists)
		{
			String property, value;
			Enumeration e = binder.getLocalData().propertyNames();
			while (e.hasMoreElements())
			{
				property = (String)e.nextElement();
				value = binder.getLocal(property);
				m_binder.putLocal(property, value);
			}
		}
	}	
	
	/**
	 * Parameter 0 names the output set. The user's rights are also left in the binder as
	 * USER_CUSTOM_RIGHTS.
	 */
	public void getUserAlertByRight() 
	throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		
		if (numParams>0)
		{
			String rsName = m_currentAction.getParamAt(0);
			
			DataResultSet drs = new DataResultSet();
			ResultSet rs = null;
			
			getCustomRmaRightsListEx("USER_CUSTOM_RIGHTS");
			
			ResultSet userRights = m_binder.getResultSet("USER_CUSTOM_RIGHTS");
			String alertRights = "";
			
			for (userRights.first(); userRights.isRowPresent(); userRights.next())
			{
				// Joins names with "','" so that the surrounding quotes in the query complete the
				// list. Example: a.x and b.y give a.x','b.y, which becomes ('a.x','b.y').
				if (alertRights.length()==0)
					alertRights = userRights.getStringValueByName("rightFullName");
				else
					alertRights = alertRights + "','" + userRights.getStringValueByName("rightFullName");				
			}
			
			// If the user holds no matching rights, no query runs and an empty result set is
			// returned.
			if (alertRights.length()>0)
			{
				String query = "SELECT * FROM RmaAlerts WHERE dAlertRight IN ('" + alertRights + "')";
				rs = m_workspace.createResultSetSQL(query);			
				drs.copy(rs);
			}
			
			m_binder.addResultSet(rsName, drs);			
		}		
	}
	
	/**
	 * Sets each listed key present in the status file to "off" and saves the file, even when no
	 * key matched. With no file, nothing happens.
	 */
	public static void rmaResetCheckinDefaultsSetupStatus() 
	throws ServiceException
	{
		DataBinder dBinder = new DataBinder();
		boolean fileExists = loadSetupStatus(dBinder);

		if(fileExists)
		{
			java.util.Set oldkeys = dBinder.m_localData.keySet();
			for (Object key : oldkeys)
			{
				String keyString = key.toString();
				if( m_setupCheckinDefaultKeyNames.indexOf(keyString) >= 0 ) 
				{
					dBinder.putLocal(keyString, "off");
				}
			}
			saveSetupStatus(dBinder);
		}
	}

	/**
	 * Ignores its argument and returns a fixed string of comma-separated key=value release fields.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 98589 $";
	}
}

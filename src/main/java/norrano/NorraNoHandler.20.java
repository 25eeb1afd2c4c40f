package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.CommonLocalizationHandler;
import zendatra.common.CommonLocalizationHandlerFactory;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.conversion.CryptoUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{

	public static String[] m_catMetaQuery = {"QcatMeta","dCategoryID"};
	
	
	/**
	 * Run the trigger query with multiple documents to generate warning/trigger for the documents.
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaMarkRecordTriggerMultiple() throws ServiceException, DataException
	{
		String triggerQuery = null;
		String origTriggerQuery = null;
		String dateField = null;
		String triggerService = null;
		String selectedDocList = null;
		String selectedExtList = null;
		String selectedSrcList = null;
		String[] ids = null;
		String[] src = null;
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		triggerQuery = m_binder.getLocal("triggerQuery");
		origTriggerQuery = triggerQuery;
		dateField = m_binder.getLocal("dateField");
		triggerService = m_binder.getLocal("triggerService");
		selectedDocList = m_binder.getAllowMissing("selectedDocList");
		selectedExtList = m_binder.getAllowMissing("selectedExtList");
		selectedSrcList = m_binder.getAllowMissing("selectedSrcList");
		if (selectedDocList.length() == 0 && selectedExtList.length() == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaSelectItemToPerformAction", null));
		}

		int numItemsProcessed = 0;
		String type = m_binder.getAllowMissing("triggerType");
		if (type == null || type.length() == 0 || type.equals("record"))
		{
			if (selectedDocList.length() > 0)
				ids = selectedDocList.split(",");
		}
		else if (type.equals("external"))
		{
			if (selectedExtList.length() > 0)
			{
				ids = selectedExtList.split(",");
				src = selectedSrcList.split(",");
			}
		}
		if (ids != null)
		{
			for (int i=0; i<ids.length; i++)
			{
				m_binder.setLocalData((Properties)originalProperties.clone());
				m_binder.putLocal("dID", ids[i]);
				if (src != null)
				{
					m_binder.putLocal("dSource", src[i]);
					triggerQuery = src[i] + origTriggerQuery;
					triggerService = triggerService.replace("_RECORD_", "_EXTERNAL_ITEM_");
				}
				ResultSet rset = m_workspace.createResultSet(triggerQuery, m_binder);
				Date dateValue = rset.getDateValueByName(dateField);
				m_service.executeService(triggerService);
				numItemsProcessed++;
			}
		}
		
		HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash  != null)
		{
			timerHash.put("numItemsProcessed",new Long(numItemsProcessed));
		}
	}

	/**
	 * Undo triggers with multiple documents.
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaUndoRecordTriggerMultiple() throws ServiceException, DataException
	{
		String triggerQuery = null;
		String origTriggerQuery = null;
		String triggerService = null;
		String dateField = null;
		String selectedDocList = null;
		String selectedExtList = null;
		String selectedSrcList = null;
		String[] ids = null;
		String[] src = null;
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		triggerQuery = m_binder.getLocal("triggerQuery");
		origTriggerQuery = triggerQuery;
		dateField = m_binder.getLocal("dateField");
		triggerService = m_binder.getLocal("triggerService");
		selectedDocList = m_binder.getAllowMissing("selectedDocList");
		selectedExtList = m_binder.getAllowMissing("selectedExtList");
		selectedSrcList = m_binder.getAllowMissing("selectedSrcList");
		if (selectedDocList.length() == 0 && selectedExtList.length() == 0)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csRmaSelectItemToPerformAction", null));
		}
		int numItemsProcessed = 0;
		String type = m_binder.getAllowMissing("triggerType");
		if (type == null || type.length() == 0 || type.equals("record"))
		{
			if (selectedDocList.length() > 0)
				ids = selectedDocList.split(",");
		}
		else if (type.equals("external"))
		{
			if (selectedExtList.length() > 0)
			{
				ids = selectedExtList.split(",");
				src = selectedSrcList.split(",");
			}
		}
		if (ids != null)
		{
			for (int i=0; i<ids.length; i++)
			{
				m_binder.setLocalData((Properties)originalProperties.clone());
				if (src != null)
				{
					m_binder.putLocal("dSource", src[i]);
					triggerQuery = src[i] + origTriggerQuery;
					triggerService = triggerService.replace("_RECORD_", "_EXTERNAL_ITEM_");
				}
				m_binder.putLocal("dID", ids[i]);
				ResultSet rset = m_workspace.createResultSet(triggerQuery, m_binder);
				/* xIsCutoff is a boolean, and can not be converted to a date (which expects a month, etc.) */
				if (dateField.equals("xIsCutoff"))
				{
					String isCutoff = rset.getStringValueByName(dateField);
					if (StringUtils.convertToBool(isCutoff, false) != false)
					{
						m_service.executeService(triggerService);
						numItemsProcessed++;
					}
				}
				else
				{
					Date triggerDate = rset.getDateValueByName(dateField);
					/* no trigger date, nothing to undo */
					if (triggerDate != null)
					{
						Date now = new Date();
						m_service.executeService(triggerService);
						numItemsProcessed++;
					}
				}
			}
		}
		
		HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash  != null)
		{
			timerHash.put("numItemsProcessed",new Long(numItemsProcessed));
		}
	}

	/**
	 * Remove a classified marking from the configured marking order and put
	 * the resulting order into the binder.
	 * @throws DataException
	 */
	public void updateClassifiedMarkingOrder()
		throws DataException
	{
		boolean isRemove = StringUtils.convertToBool(m_currentAction.getParamAt(0), true);
		String classifiedMarking = m_binder.getLocal("dClassifiedMarking");
		String classifiedMarkingsOrder = "";
		String classifiedMarkingsOrderNew = "";
		// only remove is supported, add is not done at this time
		if (isRemove)
		{
			classifiedMarkingsOrder = SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder");
			// Not likely to be the first one and need special processing to remove ',' so don't look at 0 index
			if (classifiedMarkingsOrder.indexOf(classifiedMarking) > 0)
			{
				// handles: dilitium, retroencabulator, persuadertron
				if (classifiedMarkingsOrder.indexOf(classifiedMarking + ", ") > 0)
				{
					classifiedMarkingsOrderNew = classifiedMarkingsOrder.replaceAll(classifiedMarking + ", ", "");
				}
				// handles: unobtainium, dilitium, retroencabulator, persuadertron (last one)
				else if (classifiedMarkingsOrder.indexOf(", " + classifiedMarking) > 0)
				{
					classifiedMarkingsOrderNew = classifiedMarkingsOrder.replaceAll(", " + classifiedMarking, "");
				}
				m_binder.putLocal("NorraNoClassifiedMarkingOrder", classifiedMarkingsOrderNew);
			}
		}
	}

	/**
	 * Make SchemaView cache dirty for an input set of schemaView names
	 * @throws DataException
	 */
	public void makeSchemaViewDirty()
		throws DataException, ServiceException
	{
		Vector viewNames = m_currentAction.getParams();
		SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig");
		for (int i=0 ; i<viewNames.size() ; i++)
		{
			String view = (String)viewNames.elementAt(i);
			if (views != null)
			{
				SchemaViewData svd = (SchemaViewData)views.getData(view);
				if (svd != null)
				{
					svd.markCacheDirty(svd, null, null);
				}
			}
		}
	}

	/**
	 * Convert date field passed into the input binder into ODBC format.
	 * 
	 * @param binder is input binder
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void convertDateFieldsInBinderToODBCFormatEx(Service service, DataBinder binder) throws DataException, ServiceException
	{
		HashMap blFieldTypes = (HashMap)binder.m_blFieldTypes;
		if(blFieldTypes == null)
			return;
		Set keySet = blFieldTypes.keySet();
		Iterator keyIterator = keySet.iterator();
		while(keyIterator.hasNext())
		{
			String fieldName = (String)keyIterator.next();
			String fieldType = (String)blFieldTypes.get(fieldName);
			String fieldValue = binder.getLocal(fieldName);
			if(fieldType.equalsIgnoreCase("date") && fieldValue != null && fieldValue.length() > 0)
			{
				Date tempDate = LocaleResources.parseDateEx(fieldValue, service, null, false);
				fieldValue = LocaleUtils.formatODBC(tempDate);
				if(fieldValue != null)
					binder.putLocal(fieldName, fieldValue);
			}
		}
	}

	/**
	  * Inherits meta fields value from parent to child - folder from category or item from folder or category
	  */
	public void rmaInheritMetaFields() throws DataException, ServiceException
	{
		int size = m_currentAction.getNumParams();
		if (size > 1  && size % 2 == 0)
		{
			for (int argCount=0; argCount<size; argCount+=2)
			{
				DataResultSet inheritResultSet = (DataResultSet)m_binder.getResultSet(m_currentAction.getParamAt(argCount));
				String inheritFields = SharedObjects.getEnvironmentValue(m_currentAction.getParamAt(argCount+1));
				if (inheritFields != null && inheritFields.length() > 0 && (!inheritResultSet.isEmpty()) )
				{
					rmaInheritMetaFieldsEx(inheritFields, inheritResultSet, false);	
				}
			m_binder.removeResultSet(m_currentAction.getParamAt(argCount));		
			}
		}
	}
	
	public void rmaInheritMetaFieldsEx(String fieldList, DataResultSet drset, boolean isAlternateMapping) 
		throws DataException, ServiceException
	{
		drset.first();
		String[] fieldArray = fieldList.split(",");
		String fieldValue = "";
		for (String metaField : fieldArray)
		{
			String[] fieldEntry = metaField.split(":");
			String fieldName = fieldEntry[0].trim();
			fieldValue = drset.getStringValueByName(fieldName);
			if(fieldValue == null || fieldValue.length() == 0)
			{
				continue;
			}
			String superValue = m_binder.getLocal(fieldName);
			if(superValue == null || superValue.length() == 0)
			{
				if (isAlternateMapping && fieldEntry.length > 1)
					m_binder.putLocal(fieldEntry[1].trim(), fieldValue);
				else
					m_binder.putLocal(fieldName, fieldValue);
			}
		}
	}
	
	/**
	 * Check if the category is permanent, either directly, or linked from a folder
	 * 
	 * @param folderID folder id to check 
	 * @param categoryID category id to check
	 * @param ws workspace
	 * @param binder binder of the context
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static boolean isItemInPermanentCategory(String folderID, String categoryID,
			Workspace ws, DataBinder binder)
		throws ServiceException, DataException
	{
		if (categoryID != null && categoryID.length() > 0)
		{
			ResultSet categorySet = CacheHandler.getCachedQuery(categoryID, m_catMetaQuery, ws, binder);
			if (!categorySet.isEmpty())
			{
				String permStr = ResultSetUtils.getValue(categorySet, "dIsPermanent");
				return StringUtils.convertToBool(permStr, false);
			}
		}		
		Vector pathResultSets = new Vector();
		DataResultSet pathRset = null;
		if (folderID != null && folderID.length() > 0)
		{
			Vector folderIDs = StringUtils.parseArrayEx(folderID,
					(char)',', (char)',', true);
			int i, size = folderIDs.size();
			for(i=0;i<size;i++)
			{
				String tempID = (String)folderIDs.elementAt(i);
				if(tempID != null && tempID.length() > 0)
				{
					pathResultSets.addElement(rmaGetPathEx(tempID,
							"folder", ws, binder));
				}
			}
			size = pathResultSets.size();
			NEXT_FOLDER:for(i=0;i<size;i++)
			{
				pathRset = (DataResultSet)pathResultSets.elementAt(i);
				if(pathRset != null && !pathRset.isEmpty())
				{
					pathRset.first();
					while(pathRset.isRowPresent())
					{
						String dType = ResultSetUtils.getValue(pathRset, 
															   "pathtype");						
						String dCatID = ResultSetUtils.getValue(pathRset, 
																"pathid");
						if(dType.equals("category"))
						{
							ResultSet categorySet = CacheHandler.getCachedQuery(dCatID, m_catMetaQuery, ws, binder);
							if (!categorySet.isEmpty())
							{
								String permStr = ResultSetUtils.getValue(categorySet,
									"dIsPermanent");
								boolean isPermanentCategory = StringUtils.convertToBool(
									permStr, false);
								if(isPermanentCategory != false)
								{
									return true;
								}
								else
								{
								// not marked permanent, so we can exit the category loop
								// and look at the next folder
								continue NEXT_FOLDER;
								}
							}
						}
						pathRset.next();
					} // end category loop
				}
			} // end the folder loop
		}
		return false;
	}

	/**
	 * For a category and optional folders, return true if there is a category dispostion that
	 * will delete the item. False if there was never a category or all were holds or cutoff
	 * deactivation actions without a later destruction event.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static boolean hasDeleteOrDestroyDispositionAction(Workspace ws, DataBinder binder)
		throws ServiceException, DataException
	{
		ResultSet resultSet = ws.createResultSet("QcatFoldersDispositions", binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(resultSet);
		for (drset.first();drset.isRowPresent();drset.next())
		{
			String dispAction = ResultSetUtils.getValue(drset, "dDispAction");
			if (dispAction.equalsIgnoreCase("wwRmaDeleteAllRevisions"))
				return true;
			String serviceForDispAction = RmaExternalHandler.getServiceForDispositionAction(dispAction, false);
			if (serviceForDispAction.equalsIgnoreCase("RMA_DESTROY_SERVICE") ||
				serviceForDispAction.equalsIgnoreCase("DELETE_REVISION_SERVICE") ||
				serviceForDispAction.equalsIgnoreCase("DELETE_ALL_BUT_LAST_N_REVISIONS_SERVICE") )
			{
				return true;
			}
			serviceForDispAction = RmaExternalHandler.getServiceForDispositionAction(dispAction, true);
			if (serviceForDispAction == null || serviceForDispAction.length() <= 0)
			{
				return false;
			}
			if (serviceForDispAction.equalsIgnoreCase("RMA_DESTROY_SERVICE") ||
				serviceForDispAction.equalsIgnoreCase("DELETE_REVISION_SERVICE") ||
				serviceForDispAction.equalsIgnoreCase("DELETE_ALL_BUT_LAST_N_REVISIONS_SERVICE") )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Load list of months to the month select component
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void loadMonthsList() throws DataException, ServiceException
	{
		String tableName = m_currentAction.getParamAt(0);
		String isLocalizeStr = m_currentAction.getParamAt(1);
		boolean isLocalize = StringUtils.convertToBool(isLocalizeStr, false);
		if (isLocalize)
			NorraNoTables.loadMonthsList(tableName, m_service);
		else
			NorraNoTables.loadMonthsList(tableName, null);
	}

	/*
	 * Returns the average time value of the accumulated time divided by 
	 * the number of monitoring entries (accumulated)
	 *
	 * @param monitoringTime accumulated monitoring time
	 * @param numOfItems number of accumulated monitoring entries
	 * @return average monitoring time
	 */
	protected long getMonitoringTimeAverage(long monitoringTime, long numOfItems) {
		long averageTime = 0;

		if (numOfItems <= 0) {
			averageTime = 0;
		} else {
			averageTime = monitoringTime / numOfItems;
		}

		return averageTime;
	}

	/*
	 * Parses the accumulated number in nanoseconds using the 
	 * user selected Units of Measure
	 *
	 * @param timeValue value in nanoseconds to parse
	 */
	public String parseMonitoringTimeValue(long timeValue){
		String units = SharedObjects.getEnvironmentValue("RmaTimeUnits");
		if( units == null ) {
			units = "inSeconds";
			m_binder.putLocal("PerformanceMonitoringConfigured","0");
		}

		String val = parseMonitoringTimeValueEx(timeValue, units,
			m_binder, m_service);
		
		return val;
	}

	/*
	 * Parses the accumulated number in nanoseconds using the 
	 * user selected Units of Measure
	 *
	 * @param timeValue value in nanoseconds to parse
	 * @param units
	 * @param binder
	 * @param s
	 */
	public static String parseMonitoringTimeValueEx(long timeValue,
		String units, DataBinder binder, Service s)
	{
		double val = (double)timeValue;
		val = val/1000000;
		String unitsDisplayString = "";
		if( units.equals("inMinutes") ) {
			val = val/60000;
			unitsDisplayString = LocaleResources.getString("wwRmaMinutes", s);
		} else if( units.equals("inSeconds") ) {
			val = val/1000;
			unitsDisplayString = LocaleResources.getString("wwRmaSeconds", s);
		} else if( units.equals("inHours") ) {
			val = val/3600000;
			unitsDisplayString = LocaleResources.getString("wwRmaHours", s);
		}

		binder.putLocal("rmaTimeUnits", LocaleResources.getString(
			"wwRmaTimesNote", s, unitsDisplayString));
		CommonLocalizationHandler clh = CommonLocalizationHandlerFactory.
			createInstance();
		String formattedTime = clh.formatDecimal(val,3, s);
		return formattedTime;
	}

	/**
	 * Reaggregate the performance monitoring data from the files in
	 * 'norraNo/processMonitoring' under the app data directory.
	 * The data of each file is added to the shared performance monitoring
	 * table, then the file is renamed or deleted.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void writePerformanceDataToSharedObjectFromFiles()
		throws DataException, ServiceException
	{
		String metaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/processMonitoring";
		FileUtils.checkOrCreateDirectory(metaDir, 1);
		String[] fileList = FileUtils.getMatchingFileNames(metaDir, "*.hda");

		for(int i=0;i<fileList.length;i++)
		{
			String filename = fileList[i];
			DataBinder binder = ResourceUtils.readDataBinder(metaDir, filename);
			writePerformanceDataToSharedObject(binder);
			
			boolean saveFile = SharedObjects.getEnvValueAsBoolean("PerformanceMonSaveFile", false);
			if (saveFile)
			{
				// rename file.
				FileUtils.renameFile(metaDir+"/"+filename, 
					metaDir+"/"+filename+".proc");
			}
			else
			{
				// delete file.
				FileUtils.deleteFile(metaDir+"/"+filename);
			}
		}
	}

	/*
	 * Writes performance data to the shared performance monitoring table.
	 * It aggregates all values based on data source and the type of request.
	 * 
	 * @param binder binder holding the request results to process
	 */
	public static void writePerformanceDataToSharedObject(DataBinder binder) 
		throws DataException, ServiceException
	{
		DataResultSet drset = SharedObjects.getTable("URMPerformanceMonitoring");
		String source = binder.get("dSource");
		final String requestType = binder.get("dRequestType");
		long numOfRequests = NumberUtils.parseLong(binder.get("dNumOfRequests"), 0);
		long numOfItems = NumberUtils.parseLong(binder.get("dNumOfItems"), 0);
		long numOfQueries = NumberUtils.parseLong(binder.get("dNumOfQueries"), 0);
		long queryTime = NumberUtils.parseLong(binder.get("dQueryTime"), 0);
		long validationTime = NumberUtils.parseLong(binder.get("dValidationTime"), 0);
		long requestParseTime = NumberUtils.parseLong(binder.get("dRequestParseTime"), 0);
		long serviceRequestTime = NumberUtils.parseLong(binder.get("dServiceRequestTime"), 0);

		final String dSource = source;

		ResultSetFilter filter = new ResultSetFilter(){
			public int checkRow( String val, int curNumRows, Vector row) {
				int result = 0;
				if (dSource.equals(val) && requestType.equals(row.elementAt(2)))
					result = 1;
				return result;
			}
		};

		// If a record already exists, use the old info, update it and 
		// replace the old one. If the record does NOT exist, add it.
		boolean isNew = false;
		String key = "";
		Vector newRow = null;
		DataResultSet filteredRS = new DataResultSet();

		filteredRS.copyFiltered(drset,"dSource",filter);

		if (filteredRS.isRowPresent())
		{
			filteredRS.first();
			newRow = filteredRS.getCurrentRowValues();

			key = (String)newRow.elementAt(0);
			
			//aggregate the values
			numOfRequests += NumberUtils.parseLong((String)newRow.elementAt(3), 0);
			numOfItems += NumberUtils.parseLong((String)newRow.elementAt(4), 0);
			numOfQueries += NumberUtils.parseLong((String)newRow.elementAt(5), 0);
			queryTime += NumberUtils.parseLong((String)newRow.elementAt(6), 0);
			validationTime += NumberUtils.parseLong((String)newRow.elementAt(7), 0);
			requestParseTime += NumberUtils.parseLong((String)newRow.elementAt(8), 0);
			serviceRequestTime += NumberUtils.parseLong((String)newRow.elementAt(9), 0);
		} else {
			newRow = drset.createEmptyRow();
			key = StringUtils.createGUIDEx(30, 0, null);
			isNew = true;
		}
	
		newRow.setElementAt(key,0);
		newRow.setElementAt(source,1);
		newRow.setElementAt(requestType,2);
		newRow.setElementAt(numOfRequests,3);
		newRow.setElementAt(numOfItems,4);
		newRow.setElementAt(numOfQueries,5);
		newRow.setElementAt(queryTime,6);
		newRow.setElementAt(validationTime,7);
		newRow.setElementAt(requestParseTime,8);
		newRow.setElementAt(serviceRequestTime,9);
		
		// replace the old record, or add a new one
		if (isNew) {
			drset.addRow(newRow);
		} else if (drset.findRow(0, key) != null) {
			drset.setRowValues(newRow, drset.getCurrentRow());
		} else {
			drset.addRow(newRow);
		}
		
		SharedObjects.putTable("URMPerformanceMonitoring", drset);
	}
	
	/**
	 * Write the shared performance monitoring table to a log file in
	 * 'norraNo/processMonitoring/logs', at most once per configured
	 * interval of hours or days.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void writePerformanceDataToLogFile(Workspace ws)
		throws DataException, ServiceException
	{
		DataResultSet drset = SharedObjects.getTable("URMPerformanceMonitoring");
		if (drset != null && !drset.isEmpty())
		{
			int interval = SharedObjects.getEnvironmentInt("RmaWriteToLogInterval", 0);
			if (interval > 0)
			{
				String increment = SharedObjects.getEnvironmentValue("RmaWriteToLogIncrement");
				long stdInterval = 3600 * 1000; // by default interval set in hours
				long intervalMillis = interval * stdInterval;
				if (increment.equals("inDays"))
				{
					intervalMillis *= 24;
				}
				
				if (intervalMillis<=0)
					return;
				boolean retVal = true;
				Date lastProcessedDate = (Date)getLogFileLastProcessedDate("WriteLogFile");
				if (lastProcessedDate != null)
				{
					long prevTime = lastProcessedDate.getTime();
					long curTime = System.currentTimeMillis();
					long prevCount = prevTime/intervalMillis;
					long curCount = curTime/intervalMillis;
					if (curCount != prevCount)
						retVal = true;
					else
						retVal = false;
				}
				
				if (retVal) {
					// the interval has passed, store the data to a log file
					long random = CryptoUtils.getRandomLong();
					String filename = "PerformanceMonitoringLog" + String.valueOf(random) + ".hda";

					String metaDir = DirectoryLocator.getAppDataDirectory() +
						"norraNo/processMonitoring/logs";
					FileUtils.checkOrCreateDirectory(metaDir, 1);
					DataBinder binder = new DataBinder();
					binder.addResultSet("URMPerformanceMonitoring", drset);
					ResourceUtils.serializeDataBinder(metaDir, filename, binder, 
						true, false);
					updateLogFileLastProcessedDate("WriteLogFile", LocaleUtils.formatODBC(new Date()));
				}
			}

		}
	}
	
}

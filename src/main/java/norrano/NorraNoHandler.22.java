package norrano;
import commonutils.credentialstore.CuCredentialStoreUtils;
import zendatra.common.FileUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{
	public static void writePerformanceDataToDB_OLDCountBased(Workspace ws) throws DataException, ServiceException
	{
		// write into DB ONLY if DRSet is big enough and it has only aggregate counters
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("URMPerformanceMonitoring");
		boolean batchItems = false;

		int commitRowsInterval = SharedObjects.getEnvironmentInt("PerformanceMonitoringCommitRowsToDBInterval",1000);

		if(drset.getNumRows() >= commitRowsInterval)
		{
			drset.first();
			while(drset.isRowPresent())
			{
				// get aggregate counters from the DB and add current one
				long numOfRequests = 0, numOfItems = 0, numOfQueries = 0, queryTime = 0, validationTime = 0, requestParseTime = 0, serviceRequestTime = 0;
				String query = "";

				// read source and request type
				String source = ResultSetUtils.getValue(drset,"dSource");
				String requestType = ResultSetUtils.getValue(drset,"dRequestType");

				// prepare query
				Properties queryProps = new Properties();
				PropParameters args = new PropParameters(queryProps);
				queryProps.put("dSource",source);
				queryProps.put("dRequestType",requestType);

				// create result set
				ResultSet rset = ws.createResultSet("QrmaPerformanceMonitoringCountsBySourceBatch",args);

				if(rset.isRowPresent())
				{
					// there is old record - need to update existing record
					query = "UrmaPerformanceMonitoringCounts";
					numOfRequests = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dNumOfRequests"),0);
					numOfItems = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dNumOfItems"),0);
					numOfQueries = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dNumOfQueries"),0);
					queryTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dQueryTimed"),0);
					validationTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dValidationTime"),0);
					requestParseTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dRequestParseTime"),0);
					serviceRequestTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset,"dServiceRequestTime"),0);
				}
				else
				{
					// there are no counters - need to insert new row into the DB
					query = "IrmaPerformanceMonitoringCounts";
				}
				// finally add counters from the current resultSet
				numOfRequests += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dNumOfRequests"),0);
				numOfItems += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dNumOfItems"),0);
				numOfQueries += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dNumOfQueries"),0);
				queryTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dQueryTimed"),0);
				validationTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dValidationTime"),0);
				requestParseTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dRequestParseTime"),0);
				serviceRequestTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset,"dServiceRequestTime"),0);

				// finally set counters into result set
				queryProps.put("dNumOfRequests",""+numOfRequests);
				queryProps.put("dNumOfItems",""+numOfItems);
				queryProps.put("dNumOfQueries",""+numOfQueries);
				queryProps.put("dQueryTime",""+queryTime);
				queryProps.put("dValidationTime",""+validationTime);
				queryProps.put("dRequestParseTime",""+requestParseTime);
				queryProps.put("dServiceRequestTime",""+serviceRequestTime);

				// add batch
				ws.addBatch(query, args);
				batchItems = true;
				drset.next();
			}
		}

		// if there were any items so write data into DB
		if(batchItems)
		{
			boolean inTran = false;
			try
			{
				ws.beginTran();
				inTran = true;
				ws.executeBatch();
				ws.commitTran();
				inTran = false;
			}
			finally 
			{ 
				if (inTran)
				{
					ws.rollbackTran();
				}
				ws.clearBatch();
			}
			// remove all items from Shared tables
			drset.removeAll();
			SharedObjects.putTable("URMPerformanceMonitoring",drset);
		}
	}


	// meta URMServicesToMonitor have 2 columns: dServiceName and dRequestType
	public static String getServiceRequestType(String serviceName)
	{
		String serviceType = "";

		DataResultSet servicesToMonitorRS = (DataResultSet)SharedObjects.getTable("URMServicesToMonitor");

		Vector row = servicesToMonitorRS.findRow(0,serviceName);

		if(row != null)
		{
			// service exist, get request type for that service
			serviceType = (String)row.get(1);
		}

		return serviceType;
	}

	// return request type for the batch
	public static String getBatchRequestType(String batchType)
	{
		String requestType = "";

		if(batchType.equalsIgnoreCase("deletePattern"))
		{
			requestType = "wwRmaDelete";
		}
		else if(batchType.equalsIgnoreCase("uploadArchive"))
		{
			requestType = "wwRmaDisposition";
		}
		else if(batchType.equalsIgnoreCase("checkin"))
		{
			requestType = "wwRmaCheckin";
		}
		else if(batchType.equalsIgnoreCase("checkinORupdate"))
		{
			requestType = "wwRmaUpdate";
		}
		else
		if (batchType.equalsIgnoreCase("update"))
		{
			requestType = "wwRmaUpdate";
		}
		else if(batchType.equalsIgnoreCase("delete"))
		{
			requestType = "wwRmaDelete";
		}
		else
		{
			requestType = batchType;
		}

		return requestType;
	}

	// return TRUE if monitoring is active otherwise Return FALSE
	public static boolean isMonitoringActive(String section)
	{
		boolean isActive = false;
		boolean isEnabled = SharedObjects.getEnvValueAsBoolean("RmaEnablePerformanceMonitoring",false);

		if(isEnabled)
		{
			// as services are monitore only if in the URMServicesToMonitor tables we do not need to check RmaMonitorServices env var
			DataResultSet servicesToMonitorRS = (DataResultSet)SharedObjects.getTable("URMServicesToMonitor");

			// find section in that table:
			Vector row = servicesToMonitorRS.findRow(0,section);
			// if row is found somebdy wants to monitor ServiceOrBatch
			if(row != null)
			{
				isActive = true;
			}
		}

		return isActive;
	}

	// this method clears all items from URMPerformanceMonitoring table
	public void resetPerformanceMonitoring()
	{
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("URMPerformanceMonitoring");
		drset.removeAll();
		SharedObjects.putTable("URMPerformanceMonitoring",drset);
	}

	public void rmaGetManagedCredentialInfoFromResultSet() throws ServiceException, DataException
	{
		// check to make sure we have enough params
		int numParams = m_currentAction.getNumParams();
		if ( numParams < 2 )
		{
			return;
		}

		// read name of result set export to dDispositionID and fieldname to be export to user name and password
		String rsetName = m_currentAction.getParamAt(0);
		String fieldName = m_currentAction.getParamAt(1);
		DataResultSet rset = (DataResultSet)m_binder.getResultSet(rsetName);

		if (rset != null && !rset.isEmpty())
		{
			RmaEncryption rcrypt = new RmaEncryption();
			rset.first();
			while (rset.isRowPresent())
			{
				String params = rset.getStringValueByName(fieldName);
				if (params != null && params.length() != 0)
				{
					String paramList[] = params.split(",");
					params = "";
					for (int i=0; i < paramList.length; i++)
					{ 
						String paramPair[] = paramList[i].split("=");
						if (paramPair.length == 2)
						{
							// need to decrypt user name and password if #managed#
							if (paramPair[1].equals("#managed#"))
							{ 
								String key = "";
								if (rsetName.equals("USER_INFO"))
								{
									String userName = rset.getStringValueByName("dName");
									key = userName+":Workspace:"+ (paramPair[0].indexOf("password") >= 0 ? "pwd" : "user");
								}
								else
								{
									String dispID = rset.getStringValueByName("dDispositionID");
									key = dispID+ (paramPair[0].indexOf("password") >= 0 ? ":pwd" : ":user");
								}
								rcrypt.init((String)CuCredentialStoreUtils.getCredentialString(key));
								paramPair[1] = rcrypt.decrypt();
							}
							params += (params.length() == 0 ? "" : ",")+paramPair[0] + "=" + paramPair[1];
						}
					}
					int index = rset.getFieldInfoIndex(fieldName);
					rset.setCurrentValue(index,params);
				}
				rset.next();
			}
			rset.first();
		}
	}

	// Adds the storage implementor list, the parameters of each implementor
	// and the location type list to the binder
	public void rmaGetStorageImplementorInfo() throws ServiceException, DataException
	{ 
		String rsName = "SimpleStorageImplementors"; 
		// for each implementor add a result set named SimpleStorageParameters_implementorName
		DataResultSet drs = (DataResultSet)SharedObjects.getTable(rsName);
		m_binder.addResultSet(rsName, drs);
		drs.first();
		while (drs.isRowPresent())
		{
			String implementor = drs.getStringValueByName("storageImplementorName");
			String rsName2 = "SimpleStorageParameters_"+implementor;
			DataResultSet drs2 = (DataResultSet)SharedObjects.getTable(rsName2);
			m_binder.addResultSet(rsName2, drs2);
			drs.next();
		}
		rsName = "LocationTypeList";
		drs = (DataResultSet)SharedObjects.getTable(rsName);
		m_binder.addResultSet("User_"+rsName, drs);
	}		

	// Get Parameters for Storage Implementors 
	// Param 1 = resultset name to assign parameters
	// Need to know dDispositionID or LocationType to determine storage implementor parameters
	public void getStorageImplementorParameters() throws ServiceException, DataException
	{ 
		int valueIndex;
		int filledIndex;

		int numParams = m_currentAction.getNumParams();
		if ( numParams <= 0 )
		{
			return;
		}

		String rsName = m_currentAction.getParamAt(0);
		m_binder.removeResultSet(rsName);

		DataResultSet ssi = (DataResultSet)SharedObjects.getTable("SimpleStorageImplementors");
		String locationType = m_binder.getLocal("locationType");
		String paramList = m_binder.getAllowMissing("paramVals");
		String dispID = m_binder.getLocal("dDispositionID");
		if (locationType == null || locationType.length() == 0)
		{ 
			if (dispID == null || dispID.length() == 0)
			{
				return;
			}
			ResultSet dispInfo = m_workspace.createResultSet("QdispInfo",m_binder);
			if (dispInfo == null || dispInfo.isEmpty())
			{ 
				return; 
			}
			locationType = dispInfo.getStringValueByName("dLocationType");
			paramList = dispInfo.getStringValueByName("dParameters");
			String location = dispInfo.getStringValueByName("dDispLocation");
			m_binder.putLocal("dispLocation", location);
		}
		ssi.first();
		while (ssi.isRowPresent())
		{ 
			String storageType = ssi.getStringValueByName("storageType");
			if (storageType.equalsIgnoreCase(locationType))
			{
				String implementor = ssi.getStringValueByName("storageImplementor");
				implementor = implementor.substring(implementor.lastIndexOf(".")+1);
				DataResultSet tempdrs = (DataResultSet)SharedObjects.getTable("SimpleStorageParameters_"+implementor);
				DataResultSet drs = new DataResultSet();
				drs.copy(tempdrs);
				// does an isFilled flag exist
				filledIndex = drs.getFieldInfoIndex("isFilled");
				valueIndex = drs.getFieldInfoIndex("dValue");
				if (filledIndex == -1)
				{ 
					Vector finfo = new Vector();
					finfo.add( "isFilled" );
					drs.mergeFieldsWithFlags(finfo, 0);	
					filledIndex = drs.getFieldInfoIndex("isFilled");
				}
				if (valueIndex == -1)
				{ 
					Vector finfo = new Vector();
					finfo.add( "dValue" );
					drs.mergeFieldsWithFlags(finfo, 0);	
					valueIndex = drs.getFieldInfoIndex("dValue");
				}
				// do we have any parameters
				if (paramList != null && paramList.length() > 0)
				{
					String[] params = paramList.split(",");
					for(int i = 0; i < params.length; i++)
					{
						String[] paramPairs = params[i].split("=");

						drs.first();
						while (drs.isRowPresent())
						{ 
							if (!drs.getStringValueByName("dName").equalsIgnoreCase(paramPairs[0]))
							{
								drs.next();
								continue;
							}
							else
							{
								// found the field, now let's see if we need to prompt
								if (paramPairs[1].equalsIgnoreCase("#prompt#"))
								{ 
									drs.setCurrentValue( filledIndex, "0" );
								}
								else if (paramPairs[1].equalsIgnoreCase("#managed#"))
								{
									// need to use Credential Store
									drs.setCurrentValue(filledIndex,"1");
									RmaEncryption rcrypt = new RmaEncryption();
									rcrypt.init((String)CuCredentialStoreUtils.getCredentialString(dispID+ (paramPairs[0].indexOf("password") >= 0 ? ":pwd" : ":user")));
									drs.setCurrentValue(valueIndex,rcrypt.decrypt());
								}
								else {
									drs.setCurrentValue( filledIndex, "1" );
									drs.setCurrentValue( valueIndex, paramPairs[1] );
								}
								break;
							}

						}
					}
				}
				drs.first();
				m_binder.addResultSet(rsName, drs);
				break;
			}
			ssi.next();
		}
	}

	public void getStorageBatchLocations() throws DataException, ServiceException
	{ 
		// check to make sure we have enough params
		int numParams = m_currentAction.getNumParams();
		if ( numParams < 2 )
		{
			return;
		}

		// read name of the batch result set and of the result set to build
		String batchRsetName = m_currentAction.getParamAt(0);
		String completeRsetName = m_currentAction.getParamAt(1);
		DataResultSet batchRset = (DataResultSet)m_binder.getResultSet(batchRsetName);
		DataResultSet drset = new DataResultSet();
		DataBinder db = new DataBinder();
		String dispID = m_binder.getLocal("dDispositionID");
		db.putLocal("dDispositionID",dispID);
		batchRset.first();
		while (batchRset.isRowPresent())
		{ 
			String batchID = batchRset.getStringValueByName("dBatchID");
			db.putLocal("dBatchID",batchID);
			db.putLocal("dIsMetaLocation","N");
			ResultSet rset = m_workspace.createResultSet("QsimpleStorageArchiveMapByBatchAndDisp", db);
			if (rset == null || rset.isEmpty())
			{
				db.putLocal("dIsMetaLocation", "Y");
				rset = m_workspace.createResultSet("QsimpleStorageArchiveMapByBatchAndDisp", db);
				if (rset == null || rset.isEmpty())
				{
					batchRset.next();
					continue;
				}
			}
			if (drset.isEmpty())
			{ 
				drset.mergeFields(rset);
			}
			drset.merge("dBatchID",rset,false);
			batchRset.next();
		}
		Vector finfo = ResultSetUtils.createFieldInfo(
			new String[] {"dSkipLink"}, 0);
		drset.mergeFieldsWithFlags( finfo, 2 );
		int locIndex =  drset.getFieldInfoIndex("dLocation");
		int skipIndex = drset.getFieldInfoIndex("dSkipLink");

		// links are only kept for ftp and http locations
		drset.first();
		while (drset.isRowPresent())
		{
			String location = drset.getStringValue(locIndex);
			String skip = "1";
			if (location.toLowerCase().startsWith("ftp") || location.toLowerCase().startsWith("http"))
			{ 
				skip = "";
			}
			drset.setCurrentValue(skipIndex,skip);
			drset.next();
		}
		m_binder.addResultSet(completeRsetName,drset);
	}

	public void savePerformanceMonitoringaEnvironment() throws DataException, ServiceException
	{
		loadRmaEnvironmentEx(true);
		String strResultSet = m_currentAction.getParamAt(0);
		String strMetaResultSet = m_currentAction.getParamAt(1);

		int numParams = m_currentAction.getNumParams();
		if(numParams > 2)
		{
			String rights = m_currentAction.getParamAt(2);
			UserData userData = m_service.getUserData();
			if(!RmaAccessSecurityHandler.hasRmaRightsEx(userData,rights))
			{
				return;
			}
		}

		DataResultSet drset = (DataResultSet)m_binder.getResultSet(strResultSet);
		DataResultSet metaResultSet = (DataResultSet)SharedObjects.getTable(strMetaResultSet);
		String fileName = "PerformanceMonitoringEnvironment.hda";
		String  dir = "norraNo/config";

		// write defaults in file system and reload tables
		NorraNoTables.writeTable(drset, fileName, strResultSet, dir, m_service);
		// replace shared objects tables
		NorraNoTables.loadToSharedObjectsEnvironment(drset,metaResultSet);

		// reload performance monitoring filters
		RmaInstallFilter.loadPerformanceMonitoringFilters(m_binder);
		// reinitialize auditing
		NorraNoAudit.init();
	}

	// this method check Performance Monitoring configuration fields
	public void rmaValidatePerformanceMonitoringEnvironment() throws DataException, ServiceException
	{
		// validate variables in m_binder using passed in meta resultset
		String strMetaResultSet = m_currentAction.getParamAt(0);
		validateMetaDataEx(strMetaResultSet,false);

		String dbIncrement = m_binder.getLocal("RmaWriteToDBIncrement");
		String dbInterval = m_binder.getLocal("RmaWriteToDBInterval");
		String timeUnits = m_binder.getLocal("RmaTimeUnits");
		String notifyUser = m_binder.getLocal("RmaPerformanceAlertReviewer");

		double queryAlert = NumberUtils.parseDouble(m_binder.getLocal("RmaQueryAvgAlert"),-1);
		double validationAlert = NumberUtils.parseDouble(m_binder.getLocal("RmaValidationAvgAlert"),-1);
		double csServiceRequestAlert = NumberUtils.parseDouble(m_binder.getLocal("RmaCSServiceRequestAvgAlert"),-1);
		double serviceRequestAlert = NumberUtils.parseDouble(m_binder.getLocal("RmaServiceRequestAvgAlert"),-1);

		if(notifyUser != null && notifyUser.length() ==0)
		{
		}

		if(dbInterval == null || dbInterval.length() == 0)
		{
			m_binder.putLocal("RmaWriteToDBInterval","0");
		}

		if(dbIncrement == null)
		{
			m_binder.putLocal("RmaWriteToDBIncrement","inDay");
		}

		if(timeUnits == null)
		{
			m_binder.putLocal("RmaTimeUnits","inMinutes");
		}

		if(queryAlert == -1)
		{
			m_binder.putLocal("RmaQueryAvgAlert","0");
		}

		if(validationAlert == -1)
		{
			m_binder.putLocal("RmaValidationAvgAlert","0");
		}

		if(csServiceRequestAlert == -1)
		{
			m_binder.putLocal("RmaCSServiceRequestAvgAlert","0");
		}

		if(serviceRequestAlert == -1)
		{
			m_binder.putLocal("RmaServiceRequestAvgAlert","0");
		}

		// Validate ERM fields
		if (SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled",false))
		{
			String strMetaResultSet2 = "ERM_PerformanceMonitoringMetaDefinition";
			String failedBatchAlert = m_binder.getLocal("ErmFailedBatchesAlert");
			String failedItemAlert = m_binder.getLocal("ErmFailedItemsAlert");
			double elapsedTimeAlert = NumberUtils.parseDouble(m_binder.getLocal("ErmElapsedTimeAlert"),-1);

			validateMetaDataEx(strMetaResultSet2,false);
			if(failedBatchAlert == null || failedBatchAlert.length() == 0)
			{
				m_binder.putLocal("ErmFailedBatchesAlert","0");
			}

			if(failedItemAlert == null || failedItemAlert.length() == 0)
			{
				m_binder.putLocal("ErmFailedItemsAlert","0");
			}

			if(elapsedTimeAlert == -1)
			{
				m_binder.putLocal("ErmElapsedTimeAlert","0");
			}
		}	
	}

	/**
	 * Loads a serialized DataBinder file from the fileSystem.
	 */
	public static DataBinder loadRmaData(String subDir, String fileNameBase, boolean absolutePath)
		throws ServiceException
	{
		String fileName = fileNameBase+".hda";
		String pcmDataDir = subDir;
		if (!absolutePath) 
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
    	pcmDataDir = dataDir + subDir;
	  }
		String extFilePath = pcmDataDir+"/"+fileName;
		extFilePath = FileUtils.fileSlashes(extFilePath);
		if (FileUtils.checkFile(extFilePath, true, false) != 0)
		{
			return new DataBinder();
		}
		return ResourceUtils.readDataBinder(pcmDataDir,fileName);
	}

	/** Saves a serialized DataBinder file to the file system */
	public static void saveRmaData(
    DataBinder db, 
    String subDir, 
    String fileNameBase, 
    boolean absolutePath)
		throws ServiceException
	{
		String fileName = fileNameBase+".hda";
		String rmaDataDir = subDir;
		if (!absolutePath) 
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			rmaDataDir = dataDir + subDir;
		}
		rmaDataDir = FileUtils.fileSlashes(rmaDataDir);
    ResourceUtils.serializeDataBinder(rmaDataDir,fileName,db,true,false);
	}

	/**
	 * Gets the last processed date of the service type from the PerformanceServices table
	 */
	private static Object getLogFileLastProcessedDate(String serviceType) throws ServiceException
	{		
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("PerformanceServices");
		if(drset != null)
		{
			drset.first();
			while(drset.isRowPresent())
			{				
				String rowKey = drset.getStringValue(0);
				if(rowKey.equals(serviceType))
				{
					return drset.getDateValue(1);
				}
				drset.next();
			}
		}
		return null;
	}

	/** Adds the value to the shared object	 */
	private static void updateLogFileLastProcessedDate(String serviceType, String processedDate) throws ServiceException
	{
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("PerformanceServices");
		int serivceIndex = 0, dateIndex = 0;
		FieldInfo fi = new FieldInfo();
		drset.getFieldInfo("dService",fi);
		serivceIndex = fi.m_index;
		drset.getFieldInfo("dLastProcessedDate",fi);
		dateIndex = fi.m_index;
		
		Vector row = (Vector)drset.findRow(serivceIndex,serviceType);
		if(row != null)
		{
			// row already exist - need to update LastProcessedDate
			row.setElementAt(processedDate,dateIndex);
		}
		else
		{
			// create row
			row = drset.createEmptyRow();
			row.setElementAt(serviceType,serivceIndex);
			row.setElementAt(processedDate,dateIndex);
			// add row
			drset.addRow(row);
		}
		SharedObjects.putTable("PerformanceServices",drset);
	}

}

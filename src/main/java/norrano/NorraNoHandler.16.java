package norrano;
import commonutils.util.CUCommonUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.server.jobs.ScheduledJobHandler;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler {

    public void updateDispositionActions() throws DataException, ServiceException {
      String flag = m_currentAction.getParamAt(0);
      boolean isEdit = flag.equalsIgnoreCase("edit");
      boolean isDelete = flag.equalsIgnoreCase("delete");
  
      boolean doExport = false;
      if(!isDelete) {
        boolean requireApproval = StringUtils.convertToBool(m_binder.getLocal("dDoExport"), false);     
        doExport = StringUtils.convertToBool(m_binder.getLocal("dDoExport"), false); 
        if(!requireApproval && doExport) {
          m_service.createServiceException(null,"!csRmaCanNotAutoProcessServiceRequireArchive");
        }   
      }
      validateLocalParameters();
      String query = "IdispositionAction";
      if(isEdit) {
        query = "UdispositionAction";
      } else if(isDelete) {
        query = "DdispositionAction";
      }
      
      if(!isDelete) {
        String actionServiceString = m_binder.getLocal("dActionName");
        m_binder.putLocal("dActionService1String", actionServiceString);
        m_binder.putLocal("dActionService2", "");
        m_binder.putLocal("dActionService2String", "");
        m_binder.putLocal("dUserMarkComplete", "0");
      }
      
      m_workspace.execute(query, m_binder);    
      NorraNoTables.loadDispositionActionsList(m_workspace);
    }

    public void validateLocalParameters() throws ServiceException, DataException {
        DataResultSet drset = (DataResultSet)SharedObjects.getTable("DispositionActionServicesList");
        String actionService = (String)m_binder.getLocal("dActionService");
        int indexOfValue = ResultSetUtils.getIndexMustExist(drset, "dValue");
        Vector row = drset.findRow(indexOfValue, actionService);
        if(row != null) {
            boolean mustHaveParam = StringUtils.convertToBool(ResultSetUtils.getValue(drset,"dMustHaveParam"), false);
            String localParameters = (String)m_binder.getLocal("dLocalParameters");
            Vector paramList = new Vector();
            if(localParameters.length() > 0) {
               paramList = StringUtils.parseArrayEx(localParameters, ',', '^', true);
            }
            if(mustHaveParam && paramList.size() == 0) {
                String msg = LocaleUtils.encodeMessage("csRMACustomDispActionMustHaveParameter",null
                    ,LocaleResources.getString("wwRmaActionService",m_service), actionService
                    ,LocaleResources.getString("wwRmaActionLocalParameters",m_service));
                throw new ServiceException(msg);
            }
            String allowedParamList = (String)ResultSetUtils.getValue(drset,"dAllowedParamList");
            Vector allowedParamListVec = new Vector();
            if(allowedParamList.length() > 0)
            {
                allowedParamListVec = StringUtils.parseArrayEx(allowedParamList, ',', '^', true);
                if(allowedParamListVec.size() < paramList.size()) {
                    String msg = LocaleUtils.encodeMessage("csRMACustomDispActionContainsInvalidParameter",null
                      ,LocaleResources.getString("wwRmaActionLocalParameters",m_service),allowedParamList);
                    throw new ServiceException(msg);
                }
                for(int i=0; i<paramList.size(); i++) {
                    String temp = (String)paramList.elementAt(i);
                    int index = temp.indexOf('=');
                    if(index < 0) {
                        String msg = LocaleUtils.encodeMessage("csRMACustomDispActionContainsInvalidParameter3", null
                                ,LocaleResources.getString("wwRmaActionLocalParameters",m_service), temp);
                        throw new ServiceException(msg);
                    }
                    String name = temp.substring(0, index);
                    if(!allowedParamListVec.contains(name)) {
                        String msg = LocaleUtils.encodeMessage("csRMACustomDispActionContainsInvalidParameter2", null
                        ,LocaleResources.getString("wwRmaActionLocalParameters",m_service),name,allowedParamList);
                        throw new ServiceException(msg);
                    }
                    if(name.equals("NumberOfRevisions")) {
                        //Retrieve the actual value and try parsing it.
                        String value = temp.substring((index+1), temp.length());
                        int intValue = -1;
                        try {                        
                            intValue = Integer.parseInt(value);
                        } catch(NumberFormatException e) {
                            String msg = LocaleUtils.encodeMessage("csRMACustomDispActionContainsNonInteger",null);
                            throw new ServiceException(msg);
                        }
                        
                        if(intValue < 0){
                            String msg = LocaleUtils.encodeMessage("csRMACustomDispActionContainsNonNegativeNumber",null);
                            throw new ServiceException(msg);
                        }
                    }
                }
            }
        }
    }
    
    /**
      * This method builds the screening report data and saves it to a file in
      *   the report directory (by default norraNo/reports in the
      *   application data directory), so that the data can be reviewed at a later time.
      *
      */
     public void saveReportData()
       throws ServiceException, DataException
     {

    String reportApp = (String)m_binder.getLocal("ReportApp");
    if ( reportApp == null || reportApp.length() == 0 )
    	reportApp = "RMA";
    
       DataBinder newBinder = new DataBinder();
    addScreeningReportDataEx(null,newBinder,false,reportApp);

    saveReportDataEx(newBinder, reportApp);
     }

     public void saveReportDataEx(DataBinder reportBinder, String dirType)
       throws ServiceException, DataException
     {
       String inData = m_binder.getAllowMissing("dInData");
       String reportPrefix = "report_";
    
       //First check for any event filters that may provide a non-default directory
       m_binder.putLocal("dirType",dirType);
       PluginFilters.filter("getReportDir", m_workspace, m_binder, m_service);
       String reportDir = m_binder.getLocal("reportDir");
       if ( dirType.equalsIgnoreCase("RMAFreeze") && (reportDir == null || reportDir.length() == 0) ) {
       	reportDir = getRmaFreezeDir();
       	reportPrefix = "freeze_";
       }

       if ( reportDir == null || reportDir.length() == 0 )
       	reportDir = getRmaReportDir();

       String reportFilePath = getReportFilePath(inData, reportDir);

       boolean isWrite = true;
       boolean mustExist = true;
       if ( reportFilePath == null || reportFilePath.length() == 0 )
       {
         Date dte = new Date();
         long timestamp = dte.getTime();
         String reportName = reportPrefix + timestamp;
         reportName = StringUtils.removeWhitespace(reportName) + ".hda";

         isWrite = true;
         m_binder.putLocal("dInData", "file:" + reportName);
         reportFilePath = reportDir + reportName;
       }

       int status = FileUtils.checkFile(reportFilePath, true, true); 
       if ( status == 0 )
         {
         mustExist = true;
	}
       ResourceUtils.serializeDataBinder(FileUtils.getDirectory(reportFilePath),FileUtils.getName(reportFilePath), reportBinder, isWrite, mustExist);
      }

     public void saveFreezeInclusionData()
       throws ServiceException, DataException
     {
        String freezeDir = getRmaFreezeDir();

        Date date = new Date();
        long timestamp = date.getTime();
        String fileName = "freeze_" + timestamp;
        fileName = StringUtils.removeWhitespace(fileName) + ".hda";
        m_binder.putLocal("dInData", "file:" + fileName);

        String filePath = freezeDir + fileName;
       	m_binder.clearResultSets();

       	ResourceUtils.serializeDataBinder(FileUtils.getDirectory(filePath), FileUtils.getName(filePath), m_binder, true, true);
     }

     public static String getRmaReportDir()
       throws ServiceException, DataException
     {
       String dataDir = DirectoryLocator.getAppDataDirectory();
       String subDir = "norraNo/reports/";

       FileUtils.checkOrCreateSubDirectory(dataDir,subDir);

       return dataDir + subDir;
     }

     public String getRmaLogDir()
       throws ServiceException, DataException
     {
       String dataDir = DirectoryLocator.getAppDataDirectory();
       String subDir = "norraNo/log/";

       FileUtils.checkOrCreateSubDirectory(dataDir,subDir);

       return dataDir + subDir;
     }

     public static String getRmaFreezeDir()
       throws ServiceException, DataException
     {
       String dataDir = DirectoryLocator.getAppDataDirectory();
       String subDir = "norraNo/freezes/";

       FileUtils.checkOrCreateSubDirectory(dataDir,subDir);

       return dataDir + subDir;
     }

     public static String getReportFilePath(String inData, String path)
       throws ServiceException, DataException
     {
       String reportFilePath = null;
       if ( inData != null && inData.length() > 0 )
       {
         String fileStr = "file:";
         int index = inData.indexOf(fileStr);
         if ( index >= 0 )
         {
           reportFilePath = inData.substring(index + fileStr.length());
         }
       }
       
       if ( reportFilePath != null && reportFilePath.length() > 0 )
         reportFilePath = path + reportFilePath;

       return reportFilePath;
     }

     public void deleteReportData()
       throws ServiceException, DataException
     {
       String rmaReportObjectType = m_binder.getLocal("rmaReportObjectType");
       if(rmaReportObjectType != null && rmaReportObjectType.equals("CUSTOM")){
       	return;
       }

		String dirType = m_currentAction.getParamAt(0);
       String inData = m_binder.get("dInData");
       m_binder.putLocal("dirType",dirType);
       PluginFilters.filter("getReportDir", m_workspace, m_binder, m_service);
       String reportDir = m_binder.getLocal("reportDir");
       if ( reportDir == null || reportDir.length() == 0 )
         reportDir = getRmaReportDir();
       String reportFilePath = getReportFilePath(inData, reportDir);

       if ( reportFilePath != null && reportFilePath.length() > 0 )
       {
         FileUtils.deleteFile(reportFilePath);
       }
     }

     public void deleteScheduledFreezeData()
       throws ServiceException, DataException
     {
       String inData = m_binder.get("dInData");
       String freezeDir = getRmaFreezeDir();

       String fileName = null;
       String filePath = null;

       String fileStr = "file:";
       int index = inData.indexOf(fileStr);
       if ( index >= 0 )
      {
         fileName = inData.substring(index + fileStr.length());
      }

       if ( fileName != null && fileName.length() > 0 )
         filePath = freezeDir + fileName;

       if ( filePath != null && filePath.length() > 0 )
       {
         FileUtils.deleteFile(filePath);
       }
     }


     public void validateReportData()
       throws ServiceException, DataException
     {
       // check for recurrence variables...
       boolean isRecurring = StringUtils.convertToBool(m_binder.getAllowMissing("dIsRecurring"), false);

       if ( isRecurring )
       {
         String dPeriod = m_binder.getAllowMissing("dPeriod");
         String dPeriodUnits = m_binder.getAllowMissing("dPeriodUnits");

         if ( dPeriod == null || dPeriod.length() == 0 )
           throw new ServiceException("!csRmaPeriodMustBeSpecified");

         int periodLength = Integer.parseInt(dPeriod);
         if ( periodLength <= 0 )
           throw new ServiceException("!csRmaPeriodMustGreaterThanZero");

         if ( dPeriodUnits == null || dPeriodUnits.length() == 0 )
           throw new ServiceException("!csRmaPeriodMustSelectPeriodUnits");
      }
       else
       {
         // set recurrence variables to blank
         m_binder.putLocal("dIsRecurring", "0");
         m_binder.putLocal("dPeriod", "");
         m_binder.putLocal("dPeriodUnits", "");
      }

       String dRequestedDate = m_binder.getLocal("dRequestedDate");
       LocaleResources.parseDate(dRequestedDate, m_service);
     }

     public void validateFreezeNotificationData()
       throws ServiceException, DataException
     {
       // check for recurrence variables...
       String dPeriod = m_binder.getAllowMissing("dPeriod");
       String dPeriodUnits = m_binder.getAllowMissing("dPeriodUnits");

       if ( dPeriod == null || dPeriod.length() == 0 )
         throw new ServiceException("!csRmaPeriodMustBeSpecified");

       int periodLength = Integer.parseInt(dPeriod);
       if ( periodLength <= 0 )
         throw new ServiceException("!csRmaPeriodMustGreaterThanZero");

       if ( dPeriodUnits == null || dPeriodUnits.length() == 0 )
         throw new ServiceException("!csRmaPeriodMustSelectPeriodUnits");

       String dRequestedDate = m_binder.getLocal("dRequestedDate");
       LocaleResources.parseDate(dRequestedDate, m_service);
     }

     public void resetTaskStatus()
       throws ServiceException, DataException
     {
       String status = "N";
       if ( StringUtils.convertToBool(m_binder.get("dIsRecurring"),false) )
       	status = "R";
       m_binder.putLocal("dStatus", status);
     }

		   public void resetJobStatus()
      throws ServiceException, DataException
    {
      String status = "I";
      String taskID = (String)m_binder.getLocal("dTaskID");

      m_binder.putLocal("dSjState" , status);
      m_binder.putLocal("sjState" , "resubmit");
      if ( taskID != null )
	    	m_binder.putLocal("dSjName" , taskID);
      m_workspace.execute("UscheduledJobState" , m_binder);
    }


     public void removeScheduledJob()
       throws DataException, ServiceException
     {
       String dSjName = (String)m_binder.getLocal("dSjName");
       if ( dSjName == null || dSjName.length() == 0 )
         return;

       ScheduledJobHandler m_scheduledJobHandler = (ScheduledJobHandler)ComponentClassFactory.createClassInstance(
                      "ScheduledJobHandler", "zendatra.server.jobs.ScheduledJobHandler", "!csWfCreateHandlerFailed");

       m_scheduledJobHandler.init(m_service);
       m_scheduledJobHandler.deleteJob();
     }

    // Processing methods (for running the actual screening/disposition process)

    /**
      * Notes:  This method is called for a screening activity for which a report
      *                       has been stored; it loads the stored report data named by dInData
      *                       and runs the matching report command so that the results are checked in.
      *
      */
    public void processScreeningReport()
      throws ServiceException, DataException
    {
      boolean isManual = false;
      boolean isOverwriteSearchFormat = true;
      if( m_currentAction.getNumParams() > 0 && m_currentAction.getParamAt(0).equalsIgnoreCase("isManual") ) 
      {
        isManual = true;
      }

      try
      {
	      String inData = m_binder.get("dInData");

	      if ( inData == null || inData.length() == 0 )
	      	return;

	      String sep = ":";
	      int index = inData.indexOf(sep);
	      if ( index < 0 )
	      	return;

	      String type = inData.substring(0,index);
	      String dataDir = "";
	      String reportName = "";

	      if ( type.equalsIgnoreCase("file") )
	      {
	        String fileType = "file:";
	       	reportName = inData.substring(fileType.length());
	       	dataDir = DirectoryLocator.getAppDataDirectory() + "norraNo/reports/"; 
	       	
	       	ResourceUtils.serializeDataBinder(dataDir,reportName, m_binder, false, true);
    		  // Checkin the results
    		  String searchType = m_binder.getLocal("RmaSearchTable");
    		  String taskName = m_binder.get("dTaskName");
    		  m_binder.putLocal("isCheckinReport", "1");

    		  if ( searchType == null || searchType.length() == 0 )
    		  {
    		    throw new ServiceException(LocaleResources.getString("csRmaSearchTableNotSpecifiedCannotGenerateReport", m_service) );
    		  }

    		  String command = null;
    			String reportTemplate = m_binder.getAllowMissing("rpReportTemplate");
    			String reportType = "";
    			if (reportTemplate != null && reportTemplate.indexOf(",") > 0) {
    			    reportType = reportTemplate.substring(reportTemplate.indexOf(",")+1);
    			    reportTemplate = reportTemplate.substring(0,reportTemplate.indexOf(","));
    			    m_binder.putLocal("rpReportTemplate",reportTemplate);
    			}    			  		  
    			if (searchType.equalsIgnoreCase("RECORD"))
    			{
    			    String dSource = (String)m_binder.getLocal("dSource");
    			    boolean isExternalScreening = false;
    			    if(dSource != null && dSource.length() > 0){
    			        Vector dSourceVec = StringUtils.parseArrayEx(dSource, ',', '^', true);
    			        if(dSourceVec.size() == 1 && dSourceVec.elementAt(0).equals("CS")){
    			            isExternalScreening = false;
    			        }else{
    			        	isExternalScreening=true;
    			            m_binder.putLocal("dSourceList",dSource);
    			        }
    			    }
    			    if(!isExternalScreening){
    	    			if (reportTemplate == null || reportTemplate.length() <=0) {
    	            	    m_binder.putLocal("rpReportTemplate",SharedObjects.getEnvironmentValue("rpDefaultInternalReportTemplate"));
    	            	}
    	    			m_binder.putLocal("rpReportType","InternalContent");
    	    			command = "RUN_SCREENING_REPORT";
    			    }else{
    	    			if (reportTemplate == null || reportTemplate.length() <=0) {
    	            	    m_binder.putLocal("rpReportTemplate",SharedObjects.getEnvironmentValue("rpDefaultExternalReportTemplate"));
    	            	}
    	    			m_binder.putLocal("isExternalScreening","1");
    	    			m_binder.putLocal("rpReportType",reportType);
    	    			command = "RUN_EXTERNAL_SCREENING_REPORT";
    			    }
    			    
    			    String ftxStr = (String)m_binder.getLocal("ftx");
    			    boolean isFtx = StringUtils.convertToBool(ftxStr, false);
    			    if(isFtx){
    			        String fullTextValue = (String)m_binder.getLocal("FullTextSearch");
    			        if(fullTextValue != null && fullTextValue.length() > 0){
    			            fullTextValue = "<ftx>"+fullTextValue+"</ftx>";
    			            m_binder.putLocal("FullTextSearch",fullTextValue);
    			            isOverwriteSearchFormat = false;
    			            m_binder.putLocal("SearchQueryFormat","DATABASE.FULLTEXT");
    			        }
    			    }
    			  }
    			else if (searchType.equalsIgnoreCase("FOLDER"))
    			{
    			    if (reportTemplate == null || reportTemplate.length() <=0) {
        	            m_binder.putLocal("rpReportTemplate",SharedObjects.getEnvironmentValue("rpDefaultFolderReportTemplate"));
        	        }        	       
    			    m_binder.putLocal("rpReportType","RecordsFolders");	    
    			    command = "RUN_SCREENING_REPORT";
    			}
    			else if (searchType.equalsIgnoreCase("CATEGORY"))
    			{
        		    if (reportTemplate == null || reportTemplate.length() <=0) {
            	        m_binder.putLocal("rpReportTemplate",SharedObjects.getEnvironmentValue("rpDefaultCategoryReportTemplate"));
            	    }
        		    m_binder.putLocal("rpReportType","RetentionCategories");	    
    			    command = "RUN_SCREENING_REPORT";   
    			  
    			}
    			else if (searchType.equalsIgnoreCase("INVOICE")) {
    				command = "GENERATE_CHARGE_INVOICE";
    			}

    			if ( command == null )
    			{
    			  throw new ServiceException("!csRmaUnknowReportType");
    			}

    		  m_binder.putLocal("isScheduledScreeningReport", "1");
    		  // Make sure that the search format values are set to the database ones
    		  if(isOverwriteSearchFormat){
    		      m_binder.putLocal("SearchQueryFormat", "DATABASE");
    		      m_binder.putLocal("SearchEngineName", "DATABASE");
    		  }
    		  m_binder.putLocal("doFileCopy", "1");
        	  RecordsProcessingUtils.runCommand(m_service, m_binder, command);

        	  String outFilePath = m_binder.getLocal("rpOutputFile");
        	  if ( ( outFilePath == null || outFilePath.length() == 0 ) && !searchType.equalsIgnoreCase("INVOICE"))
        	  {
    		    throw new ServiceException( LocaleUtils.encodeMessage("csRmaUnableToCheckinScreeningResults",null, taskName) );	     
        	  }
			if(isManual){
				m_binder.putLocal("isCompleted", "1");      
            	m_binder.putLocal("isProcessing", "0");
        	  }
	      }
      }
      catch (ServiceException e) {
          String localizedMsg = LocaleResources.localizeMessage( e.getMessage() , m_service);
          SystemUtils.err(e,localizedMsg); 

          // get the exception message.
          String msg = CUCommonUtils.getAllExceptionMessages(e, 3); 
          
          // return with error status
          m_binder.putLocal("dOutData","StatusCode=" + "-1" + "\nStatusMessage=" + msg);
          m_binder.putLocal("isCompleted", "0");  
          m_binder.putLocal("isProcessing", "0"); 

          if (!isManual)
          {
            m_service.doCode("saveScheduledJobOutMessage"); // generate Out Message
            throw new ServiceException(msg); 
          }
      }
    }

    /**
      *
      * Notes:  Runs the configured overridden service once for each ID in dIDList
      *                       (or dFolderIDList), then sets the parent redirect parameters.
      *
      */
   public void processMultipleMarkReviewedActionsByIDList()
     throws DataException, ServiceException
   {

    String dIDList = (String)m_binder.getLocal("dIDList");
    
    if(dIDList == null){
    	// Retrieving from a different variable
    	dIDList = (String)m_binder.getLocal("dFolderIDList");
    }

    String actionIDName = (String)m_binder.getLocal("actionIDName");  // Name of the parameter that passes each ID to the overridden service
    if ( dIDList == null || dIDList.equals("") )
    {
    }
    else
    {
    	String dIDArray[] = dIDList.split(",");

	    for ( int i=0; i<dIDArray.length; i++ )
	    {
	      try
	      {
	        // Execute the overridden service for this ID
	        String serviceName = m_binder.getLocal("overriddenService");

	    	// Check that a service is configured
	    	if(serviceName != null && !serviceName.equals("")){
		    	DataBinder params = new DataBinder(SharedObjects.getSecureEnvironment());
		        params.copyLocalDataStateClone(m_binder);

		        params.putLocal(actionIDName,dIDArray[i]);
		        // If auditComments is not part of the binder, then use the user name
		        String auditComments = (String)m_binder.getLocal("auditComments");
		        if (auditComments == null) {
		            auditComments = m_service.getUserData().m_name;
		        }
		        params.putLocal("auditComments",auditComments);
		        
		        // If reviewDate is not part of the binder, then insert it now
		        String reviewDate = (String)m_binder.getLocal("reviewDate");
		        if (reviewDate == null) {
		            reviewDate = LocaleUtils.formatODBC(new Date());
		        }
		        params.putLocal("reviewDate",reviewDate);
		        
		        // If currentDate is not part of the binder, use the current date
		        String currentDate = (String)m_binder.getLocal("currentDate");
		        if (currentDate == null) {
		            currentDate = LocaleUtils.formatODBC(new Date());
		        }
		        
		        zendatra.server.Service serviceInstance = ServiceManager.getInitializedService(serviceName, params, m_workspace);
		        serviceInstance.setUserData(m_service.getUserData());

		        serviceInstance.doRequestInternal();
	    	}
	      }
	      catch (zendatra.data.DataException e)
	      {
	        String msg = "Error content id :" + dIDArray[i];
	        Report.trace("rma.disposition", msg, e);
	      }
	      catch (zendatra.common.ServiceException e)
	      {
	        String msg = "Error content id :" + dIDArray[i];
	        Report.trace("rma.disposition", msg, e);
	      }
	    }
	}
    
    String redirect =(String)m_binder.getLocal("parentRedirectService");
  
    if(redirect == null || redirect.length() <= 0){
    	m_binder.putLocal("parentRedirectService","LOAD_FOLIO_VIEW");
    }

    String parentRedirectIDName =(String)m_binder.getLocal("parentRedirectIDName");

    if(parentRedirectIDName == null || parentRedirectIDName.length() <= 0 ){
            m_binder.putLocal("parentRedirectIDName","dID");
            String parentRedirectID =(String)m_binder.getLocal("parentRedirectID");
            if(parentRedirectID == null || parentRedirectID.length() <= 0 ){
                parentRedirectID =(String)m_binder.getLocal("foliodID");
                m_binder.putLocal("parentRedirectID",parentRedirectID);
                // Keep the extra parameters for the redirect
                String extraParameters = (String)m_binder.getLocal("extraParameters");  
                m_binder.putLocal("extraParameters",extraParameters);
            }
    }

  }

}

package norrano;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.server.schema.SchemaManager;
import zendatra.server.schema.SchemaStorage;
import zendatra.server.schema.ServerSchemaManager;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;
import zendatra.util.IdcMessage;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{
  	public static String m_createCopyRulesIncludeName = "rma_create_copy_rules_conditions";

	protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
	protected RmaCommonHandler m_rmaCommonHandler = null;

  public void updateSchemaViewData(String DocMetaField, boolean isRemove, String securityType) throws DataException, ServiceException
  {
     	if (DocMetaField == null || DocMetaField.length() == 0)
       return;
    
      // Remove the docMeta from the custom field and check optionlist for that field.
      String fieldName = DocMetaField.replace("DocMeta.", "");      
      DataResultSet docMetaDef = (DataResultSet) SharedObjects.getTable("DocMetaDefinition");

      if (docMetaDef != null)
      {
        String optionList = ResultSetUtils.findValue(docMetaDef, "dName", fieldName, "dOptionListKey");
		
        // A field that is not in DocMetaDefinition is reported as an error instead of being
        // skipped.
        if (optionList == null)
        {
          String msg = LocaleResources.getString("wwRmaMetadataFieldDoesNotExist", m_service, fieldName);
          throw new ServiceException(msg);
        }
		
        optionList = optionList.replace("view://", "");
					
        ServerSchemaManager manager = (ServerSchemaManager) SchemaManager.getManager(m_workspace);
        SchemaStorage viewStorage = manager.getStorageImplementor("SchemaViewConfig");
				
        SchemaViewData view = (SchemaViewData)viewStorage.getSchemaData(optionList);
        if (view != null)
        {
          String schSecurityImplementor = view.get("schSecurityImplementor", "");
          String PublishViewData = view.get("PublishViewData", "");
          String rmPublishViewDataOld = view.get("rmPublishViewDataOld", "");

          if (isRemove)
          {						
           	if (securityType.equals("Advanced"))
            {			
              Workspace ws = m_service.getWorkspace();
              Properties queryProps = new Properties();
							PropParameters args = new PropParameters(queryProps);
              queryProps.put("DocMetaField", DocMetaField);
              ResultSet rset = ws.createResultSet("QcustomSecurityOptionListsOptions", args);
              // The advanced filter is cleared only once no option-list security rows remain for
              // the field, and only if the view still uses this module's advanced filter.
              if (((rset == null || !rset.isRowPresent())) && schSecurityImplementor.equals("norrano.CustomSecurityAdvancedFilter"))
              {
                DataBinder binder = view.getData();
                binder.putLocal("schSecurityImplementor", "");
                
                // The old PublishViewData is restored only when one was saved, and the saved copy
                // is then emptied.
                if (rmPublishViewDataOld != null && rmPublishViewDataOld.length() > 0)
                {
                  binder.putLocal("PublishViewData", rmPublishViewDataOld);
                  binder.putLocal("rmPublishViewDataOld", "");               
                }

                viewStorage.createOrUpdate(optionList, binder, true);
              }                
            }						
					  else if (securityType.equals("Simple"))
            {                            
              // The simple filter is cleared only if the view still uses it; no security rows are
              // checked first.
              if (schSecurityImplementor.equals("norrano.CustomSecuritySimpleFilter"))
              {
                DataBinder binder = view.getData();
                binder.putLocal("schSecurityImplementor", "");
                
                if (rmPublishViewDataOld != null && rmPublishViewDataOld.length() > 0)
                {
                  binder.putLocal("PublishViewData", rmPublishViewDataOld);
                  binder.putLocal("rmPublishViewDataOld", "");               
                }
                
                viewStorage.createOrUpdate(optionList, binder, true);
              } 
            }
          }
          else
          {            
            // A filter is only set when the view has none yet, so an implementor that is already
            // set is never replaced.
            if (schSecurityImplementor == null || schSecurityImplementor.length() <= 0)
            {
              DataBinder binder = view.getData();
              if (securityType.equals("Advanced"))
                binder.putLocal("schSecurityImplementor", "norrano.CustomSecurityAdvancedFilter");
              else if (securityType.equals("Simple"))
                binder.putLocal("schSecurityImplementor", "norrano.CustomSecuritySimpleFilter");
                                   
              // The current PublishViewData is kept in rmPublishViewDataOld so that removing the
              // filter can restore it.
              binder.putLocal("PublishViewData", "0");
              binder.putLocal("rmPublishViewDataOld", PublishViewData);
              viewStorage.createOrUpdate(optionList, binder, true);
            }
          }  
        } 
      }      
  }
  
  public void checkCustomSecurityOptFieldStatus() throws DataException, ServiceException
  {
    String strResultSetName = m_currentAction.getParamAt(0);
    ResultSet rset = m_binder.getResultSet(strResultSetName);
    DataResultSet customSecFields = new DataResultSet();
    customSecFields.copy(rset);

    String[] newColumns = new String[1];
    newColumns[0] = "dStatus";
    Vector infos = ResultSetUtils.createFieldInfo(newColumns, 0);

    // This adds an empty dStatus column. It is filled only for fields whose view lacks a records
    // management filter.
    customSecFields.mergeFieldsWithFlags(infos, 0);

    customSecFields.first();
    
    while (customSecFields.isRowPresent())
		{
      String docMetaField = ResultSetUtils.getValue(customSecFields, "DocMetaField");
      DataResultSet tempRset = (DataResultSet) SharedObjects.getTable("DocMetaDefinition");

      if (tempRset != null && !tempRset.isEmpty())
      {
        // This assumes every DocMetaField value starts with "DocMeta."; the first 8 characters are
        // cut off.
        docMetaField = docMetaField.substring("DocMeta.".length());
        int index = ResultSetUtils.getIndexMustExist(tempRset, "dName");

        // The metadata field no longer exists, so its custom security setup is removed and the row
        // is dropped from the returned set.
        if (tempRset.findRow(index, (String)docMetaField) == null)
        {         
          m_binder.putLocal("DocMetaField", "DocMeta." + docMetaField);          
          removeCustomSecurityField();
          customSecFields.deleteCurrentRow();
        }
        else 
        {
          String optionList = ResultSetUtils.getValue(tempRset, "dOptionListKey");
          if (optionList.startsWith("view://")) 
            optionList = optionList.substring("view://".length());
						
          SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig");				
          SchemaViewData view = (SchemaViewData) views.getData(optionList);

          String schSecurityImplementor = view.get("schSecurityImplementor", "");
          
          if (!schSecurityImplementor.equals("norrano.CustomSecurityAdvancedFilter") && !schSecurityImplementor.equals("norrano.CustomSecuritySimpleFilter"))
          {
            index = ResultSetUtils.getIndexMustExist(customSecFields, "dStatus");
            String status = LocaleResources.localizeMessage("wwCustomSecurutyFilterStatusMsg", m_service);
            customSecFields.setCurrentValue(index, status);
          }
        }
      }

	    customSecFields.next();
    }

    m_binder.addResultSet(strResultSetName, customSecFields);
  }
	
	public void copyCustomSecurityOptionListValueSecurity() throws DataException, ServiceException
	{
		String securityType = m_currentAction.getParamAt(0);
    // Copying from
    String docMetaOptionToCopy = (String)m_binder.get("DocMetaFieldValue");
    String docMetaField = (String)m_binder.get("DocMetaField");
    
    Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
    queryProps.put("DocMetaField", docMetaField);
    queryProps.put("DocMetaFieldOption", docMetaOptionToCopy);
    ResultSet rset = m_workspace.createResultSet("QcustomSecurityOptionListsByFieldOption", args);
    
    if (rset.isRowPresent())
    {
      // The source option's security values stay in args, so every insert or update below writes
      // the same values for each target option.
      queryProps.put("xClbraUserList", ResultSetUtils.getValue(rset, "xClbraUserList"));
		  queryProps.put("xClbraAliasList", ResultSetUtils.getValue(rset, "xClbraAliasList"));
			queryProps.put("dSecurityGroup", ResultSetUtils.getValue(rset, "dSecurityGroup"));
			queryProps.put("dDocAccount", ResultSetUtils.getValue(rset, "dDocAccount"));
                                                                    
      //Copy to...
      String selectedDocList = m_binder.getAllowMissing("selectedList");
				
			String[] ids = selectedDocList.split("##");
      int numItemsProcessed = 0;
      
      // Splitting an empty list gives one empty element, which means nothing was selected.
      if (ids != null && ids[0].length() != 0)
      {
        for (int i = 0; i < ids.length; i++)
        {          
          // The source option is skipped so that it is not copied onto itself.
          if (!ids[i].equals(docMetaOptionToCopy))
          {
            queryProps.put("DocMetaFieldOption", ids[i]);
            String query = "";
            rset = m_workspace.createResultSet("QcustomSecurityOptionListsByFieldOption", args);
            
            // Insert when the target option has no row yet, otherwise update it. All statements
            // are batched and run together after the loop.
            if (!rset.isRowPresent())
              query = "IcustomSecurityOptionLists";
            else
              query = "UcustomSecurityOptionLists";            
            
            m_workspace.addBatch(query, args);
            numItemsProcessed++;
          }
        }
        
        if (numItemsProcessed == 0)  
          m_service.createServiceException(new IdcMessage("csRmaSelectItemToPerformAction"));
        
        m_workspace.executeBatch();
					
        // Set the security implementor on the option list's schema view if it has none yet.
        updateSchemaViewData(docMetaField, false, securityType);
	    }
		}
	}

	public void rmaCheckScheduledKeyRotationAndRotate()	throws ServiceException, DataException 
	{
		// Keys are treated as expired after 120 days unless RmaRotateEncryptionKeyIn is set.
		int numDays = SharedObjects.getEnvironmentInt("RmaRotateEncryptionKeyIn", 120);
		RmaEncryption rcrypt = new RmaEncryption();
		
		rcrypt.init(null);
		
		boolean timeToRotate = rcrypt.isKeyExpired(numDays);
		
		if (timeToRotate)
		{
			rcrypt.updateKey(false);
			// Listeners are notified only after the key has actually been updated.
			PluginFilters.filter("rmaUpdatedPrivateKey", m_workspace, m_binder, m_service);
		}
	}
	
	public void rmaForceKeyRotation() throws ServiceException, DataException
	{
		RmaEncryption rcrypt = new RmaEncryption();
		
		rcrypt.init(null);
		
		rcrypt.updateKey(true);
		PluginFilters.filter("rmaUpdatedPrivateKey", m_workspace, m_binder, m_service);

	}
	
	public void rmaFreezeRecord() throws ServiceException, DataException
	{
	    String freezeService = rmaGetFreezeService("FREEZE_RECORD_SUB");
	    m_service.executeService(freezeService);
	}
    
  private String rmaGetFreezeService(String defaultService) throws DataException
  {
    PageMerger pm = m_service.getPageMerger();
    // Clear any freezeService left from an earlier evaluation so that a stale value is not picked
    // up.
    m_binder.removeLocal("freezeService");
    try 
    {
      // The include is expected to set mustAllowEdits, mustAllowDeletes and freezeService in the
      // binder. If the include cannot be evaluated, the default service is used.
      pm.evaluateResourceInclude(m_createCopyRulesIncludeName);
    } 
    catch (IOException e) 
    {
      return defaultService;
    }

    boolean mustAllowEdits = StringUtils.convertToBool(m_binder.getLocal("mustAllowEdits"), false);
    boolean mustAllowDeletes = StringUtils.convertToBool(m_binder.getLocal("mustAllowDeletes"), false);
    StringUtils.convertToBool(m_binder.getLocal("mustAllowRevisions"), false);
      
    // A custom freeze service is used only when edits or deletes must be allowed and the include
    // named a non-empty service.
    if (!mustAllowEdits && !mustAllowDeletes)  
       return defaultService;
        
    String freezeService = m_binder.getLocal("freezeService");
    if (freezeService == null || freezeService.length() == 0)
      return defaultService;
        
    return freezeService;      
  }
  
  public void rmaGetPreviousSibling() throws DataException, ServiceException
  {
    // lastCategorySibling ends up as the node before the current category: the last child series,
    // unless an earlier category comes after it. For categories C1, C2 and C3 with the current one
    // C3, the result is NODE_CATEGORY_C2. It stays empty when no series or earlier category
    // exists.
    boolean isCreateNew = StringUtils.convertToBool(m_binder.getLocal("IsCreateNew"), false);
    if (isCreateNew) 
    {
      DataResultSet infoSet = (DataResultSet)m_binder.getResultSet("CAT_INFO");
      String lastSibling = "";

      if(infoSet.first())
      {
        String parentID = infoSet.getStringValueByName("dSeriesID");
        String catID = infoSet.getStringValueByName("dCategoryID");

        // If there are series, create lastCategorySibling as a series
        DataBinder db = new DataBinder();
	db.putLocal("dSeriesID", parentID);    
        DataResultSet rset = new DataResultSet();
	rset.copy(m_workspace.createResultSet("QchildSeries", db));
        if (!rset.isEmpty())
        {
          rset.last();
          // set to be the last series
          lastSibling = "NODE_SERIES_" + rset.getStringValueByName("dSeriesID"); 
        }
        // If there are categories, create lastCategorySibling as category			
        rset = new DataResultSet();
	rset.copy(m_workspace.createResultSet("QseriesCategories", db));

        rset.first();
        while (rset.isRowPresent())
        {
          String curID = rset.getStringValueByName("dCategoryID");
          // Stop at the current category so that only categories before it count as siblings.
          if (catID.equals(curID))
             break;
          lastSibling = "NODE_CATEGORY_" + curID;
          rset.next();
        }
      }

      m_binder.putLocal("lastCategorySibling", lastSibling);
    }
  }
	
  public void setRecordsAuditTrailResultSize() throws DataException 
  {
    String resultSetName = m_currentAction.getParamAt(0);
    ResultSet rset = m_binder.getResultSet(resultSetName);

    if (rset != null)
		{
      MutableResultSet dSet = new DataResultSet();
      int maxRows = 0;
			String maxStr = SharedObjects.getEnvironmentValue("AuditTrailMaxRows");

      if (maxStr != null && maxStr.length() > 0)
			{
        try
        {
          // A non-numeric AuditTrailMaxRows leaves maxRows at 0, which turns the limit off and
          // leaves the result set untouched.
          maxRows = Integer.parseInt(maxStr);
        }
        catch (Throwable ignore)
        {
        }
      }

			if (maxRows > 0)
			{
        // Copying one row past the limit lets isCopyAborted report whether the source held more
        // than maxRows rows.
        dSet.copy(rset, maxRows + 1);
        
        //Check if copy was aborted because max rows=="maxRows + 1".
        if (dSet.isCopyAborted()) //remove the last row
        {
          // Drop the extra probe row so that at most maxRows rows are kept.
          dSet.last();
          dSet.deleteCurrentRow();
        }

				if (maxRows < dSet.getNumRows()) 
				{         
          Vector auditIDs = new Vector();
          dSet.first();
          
          while (dSet.isRowPresent())
          {
            auditIDs.addElement(ResultSetUtils.getValue(dSet, "dAuditTrailID"));
            dSet.next();
          }

					dSet.first();

          m_service.setCachedObject("AuditTrailIDs", auditIDs);
          m_binder.addResultSet(resultSetName, dSet);
          m_binder.putLocal("AuditLogHasMore", "1");
        }
			}
		}
  }

  public void deleteRrecordsAuditTrail() throws DataException
  {      
        boolean auditLogHasMore = StringUtils.convertToBool(m_binder.getAllowMissing("AuditLogHasMore"), false);

        // Without AuditLogHasMore the whole delete goes through DrecordsAuditTrail with the
        // binder's parameters. Otherwise only the IDs cached under AuditTrailIDs by
        // setRecordsAuditTrailResultSize in this service are deleted.
        if (!auditLogHasMore)
          m_workspace.execute("DrecordsAuditTrail", m_binder);
        else
        {
					int count = 0;
					Vector auditTrailIDsList = new Vector();
          auditTrailIDsList = (Vector)m_service.getCachedObject("AuditTrailIDs");
					String auditTrailIDs = "";

          // IDs are gathered as a quoted, comma-separated list such as 'a','b','c', and a DELETE
          // runs every 25 IDs. For 60 IDs that is two statements of 25, then one of 10 after the
          // loop.
          for (int i = 0; i < auditTrailIDsList.size(); i++)
					{                        
            String auditTrailID = (String)auditTrailIDsList.elementAt(i);
						if (auditTrailIDs.length() > 0)
							auditTrailIDs += ",'" + auditTrailID + "'";
						else
							auditTrailIDs += "'" + auditTrailID + "'";

            // delete in batches of 25 IDs
            if (++count >= 25)
		  			{
              String query =  "DELETE FROM  RecordsAuditTrail WHERE dAuditTrailID in (" + auditTrailIDs + ")";
              m_workspace.executeSQL(query);
						  auditTrailIDs = "";
			  			count = 0;						
				  	}
          }

          // Flush the IDs left over after the last full batch of 25.
          if (auditTrailIDs.length() > 0)
		  		{
            String query =  "DELETE FROM  RecordsAuditTrail WHERE dAuditTrailID in (" + auditTrailIDs + ")";
            m_workspace.executeSQL(query);
				  }
      }  
  }
  
  public void doRetentionStepsScreening() throws DataException, ServiceException
  {
    // Without a result set name there is nowhere to put results, so screening is skipped.
    if (m_currentAction.getNumParams() == 0)
      return;

    String rsetName = m_currentAction.getParamAt(0);

    // This is the final result set that will be returned
    DataResultSet fullResults = new DataResultSet();
    fullResults.setDateFormat(LocaleUtils.m_odbcDateFormat);
    
    // give an indication of which datasource to use
    m_binder.putLocal("dataSource", "RetentionStepsList");
    // mark the request as a screening request
    m_binder.putLocal("isScreening", "1");
    boolean isFolderScreening = m_service.isConditionVarTrue("isFolderRetentionScreening");
    boolean isContentScreening = m_service.isConditionVarTrue("isContentRetentionScreening");
    //consider folders
    if (isFolderScreening) doRetentionStepsFolderScreening(fullResults);
    //consider content and external sources
    if (isContentScreening) doRetentionStepsContentScreening(fullResults);
    
    boolean returnAllSearchResults = StringUtils.convertToBool(m_binder.getLocal("ReturnAllSearchResults"), false);
    if (returnAllSearchResults == false)
    {
      // set page offset and size
      DataResultSet cookedResults = new DataResultSet();
      // Results are paged unless ReturnAllSearchResults is set; otherwise the full merged set is
      // returned.
      m_rmaCommonHandler.setMultiPageValues(cookedResults, fullResults, fullResults.getNumRows(), false, null);
      m_binder.addResultSet(rsetName, cookedResults);
    }
    else
    {
      m_binder.addResultSet(rsetName, fullResults);
    }
  }

  protected void doRetentionStepsFolderScreening(DataResultSet fullResults) throws DataException, ServiceException
  {    
    String retQuery = m_binder.getLocal("RetentionStepsQuery");
    m_binder.putLocal("resultName", "FOLDER_CHILDREN");
    m_binder.putLocal("sourceName", "Folder");
    m_binder.putLocal("isFolderRetentionScreening", "1");
    m_binder.putLocal("retStepsTable", "FoldersRetentionSteps");
    // TEMPRetentionSteps in the query is a placeholder for the retention steps table of the source
    // being screened.
    if (retQuery!= null && retQuery.indexOf("TEMPRetentionSteps")!=-1)
    {
      m_binder.putLocal("RetentionStepsQuery", retQuery.replaceAll("TEMPRetentionSteps", "FoldersRetentionSteps"));      
    }
    m_rmaCommonHandler.createResultSetFromDataSource();
    DataResultSet tmpRS = (DataResultSet)m_binder.getResultSet("FOLDER_CHILDREN");
    if (tmpRS != null)
    {
      // Columns are merged first so the combined set takes the union of each source's fields. Rows
      // are merged only when there are any.
      fullResults.mergeFields(tmpRS);
      if(tmpRS.isEmpty() == false)
        fullResults.merge(null, tmpRS, false);
    }
    // Remove the temporary set so that it is not returned with the response.
    m_binder.removeResultSet("FOLDER_CHILDREN");
  }
  protected void doRetentionStepsContentScreening(DataResultSet fullResults) throws DataException, ServiceException
  {
    String retQuery = m_binder.getLocal("RetentionStepsQuery");
    String queryText = m_binder.getLocal("QueryText");
    String[] replaceFields = new String[]{"dDocName", "dDocTitle", "dDocAuthor"};
    
    if (retQuery!= null && retQuery.indexOf("TEMPRetentionSteps")!=-1)
    {
      m_binder.putLocal("RetentionStepsQuery", retQuery.replaceAll("TEMPRetentionSteps", "FoldersRetentionSteps"));      
    }
    String tmpQueryText;
    Properties sourceMap;
    boolean doAllSources;
    String sourceListStr, curSource;
    Vector sourceList;
    int i, numSources;
    if (queryText != null && queryText.length()>0)
    {
      tmpQueryText = queryText;
      for (i=0; i<replaceFields.length; i++)
        tmpQueryText = tmpQueryText.replaceAll(replaceFields[i]+" ", "Revisions."+replaceFields[i]+" ");
      m_binder.putLocal("QueryText", tmpQueryText);
    }
    sourceMap = new Properties();
    sourceListStr = m_binder.getLocal("dSource");
    // With no dSource at all every source is screened. A present but empty list screens content
    // server items only.
    doAllSources = sourceListStr == null;
    sourceList = StringUtils.parseArrayEx(sourceListStr, ',', '^', true);
    numSources = sourceList.size();
    if (numSources == 0)
      sourceMap.put("CS", "1");
    for (i=0; i<numSources; i++)
    {
      curSource = (String)sourceList.elementAt(i);
      sourceMap.put(curSource, "1");
    }
    
    if (sourceMap.getProperty("CS") != null || doAllSources)
    {
      m_binder.putLocal("resultName", "CONTENT_CHILDREN");
      m_binder.putLocal("sourceName", "CS");
      m_binder.putLocal("retStepsTable", "ContentRetentionSteps");
      m_binder.putLocal("metaTable", "DocMeta");
      m_binder.putLocal("revTable", "Revisions");   
      if (retQuery!= null && retQuery.indexOf("TEMPRetentionSteps")!=-1)
      {
        m_binder.putLocal("RetentionStepsQuery", retQuery.replaceAll("TEMPRetentionSteps", "ContentRetentionSteps"));      
      }
      m_rmaCommonHandler.createResultSetFromDataSource();
      DataResultSet tmpRS = (DataResultSet)m_binder.getResultSet("CONTENT_CHILDREN");
      if (tmpRS != null)
      {
        fullResults.mergeFields(tmpRS);
        if(tmpRS.isEmpty() == false)
          fullResults.merge(null, tmpRS, false);
      }
      m_binder.removeResultSet("CONTENT_CHILDREN");
    }
    
    //External Source
    String tableName;
    String sourceName;
    DataResultSet extRs = (DataResultSet)SharedObjects.getTable("ExternalSource");
    if (extRs != null && !extRs.isEmpty())
    {
      extRs.first();
      while (extRs.isRowPresent())
      {
        tableName = extRs.getStringValueByName("tableName");
        sourceName = extRs.getStringValueByName("sourceName");
        if (sourceMap.getProperty(sourceName) != null || doAllSources)
        {          
          m_binder.putLocal("resultName", "EXT_CHILDREN");
          // External source tables follow one naming rule: for tableName Ext, the retention steps
          // table is ExtRS and the metadata table is ExtRM.
          m_binder.putLocal("retStepsTable", tableName + "RS");
          m_binder.putLocal("metaTable", tableName + "RM");
          m_binder.putLocal("revTable", tableName);
          m_binder.putLocal("sourceName", sourceName);
          if (retQuery!= null && retQuery.indexOf("TEMPRetentionSteps")!=-1)
          {
            m_binder.putLocal("RetentionStepsQuery", retQuery.replaceAll("TEMPRetentionSteps", tableName + "RS"));      
          }
          if (queryText != null && queryText.length()>0)
          {
            // Always start again from the original QueryText so prefixes from an earlier source do
            // not stack.
            tmpQueryText = queryText;
            for (i=0; i<replaceFields.length; i++)
              tmpQueryText = tmpQueryText.replaceAll(replaceFields[i]+" ", tableName+"."+replaceFields[i]+" ");
            m_binder.putLocal("QueryText", tmpQueryText);
          }
          m_rmaCommonHandler.createResultSetFromDataSource();
          DataResultSet tmpRS = (DataResultSet)m_binder.getResultSet("EXT_CHILDREN");
          if (tmpRS != null)
          {
            fullResults.mergeFields(tmpRS);
            if(tmpRS.isEmpty() == false)
              fullResults.merge(null, tmpRS, false);
          }
          m_binder.removeResultSet("EXT_CHILDREN");
        }
        extRs.next();
      }
       // sourceName is cleared after the external sources so that the last one does not stay in
       // the binder.
       m_binder.removeLocal("sourceName");
     }
  }
  
  public void checkRmaExportSeriesAdditionalRules() throws ServiceException, DataException
  {
    if (m_currentAction.getNumParams() > 0)
    {
      String rsetName = m_currentAction.getParamAt(0);
      MutableResultSet mrset = (MutableResultSet)m_binder.getResultSet(rsetName);
      // Access privileges are evaluated on the child entries of the export result set before it is
      // returned.
      m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(mrset, false, true, false);
    }
  }
  
  public void checkRmaExportCategoryAdditionalRules() throws ServiceException, DataException
  {
    if (m_currentAction.getNumParams() > 0)
    {
      String rsetName = m_currentAction.getParamAt(0);
      MutableResultSet mrset = (MutableResultSet)m_binder.getResultSet(rsetName);
      m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(mrset, false, true, false);
      addDispositionListToExportCategories(m_binder, (DataResultSet)mrset, rsetName);
    }
  }
}

package norrano;

import commonutils.util.CUCommonUtils;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.IdcProperties;
import zendatra.data.MutableResultSet;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Service handler for row-builder screening and search: parses search fields into result sets,
 * turns result sets into query text, and rewrites auxiliary metadata field names to table.column
 * form.
 */
public class RmaRBScreeningHandler extends ServiceHandler
{
	public static final String m_externalItemsRMTableName = "ExternalRetentionManager.ExtItemsRM";

  // This function is executed only for the row Builders.
  // The search form is supposed to fill the SearchTextRS, which contains all the search fields and text specified on the search form
  // This function creates an additional result set with results of parsing of the search fields using the FT portion as context.
  // The number of result sets is up to the user
  //
	public void makeResultSetFromSearchTextFields() throws DataException, ServiceException
	{
	  String isRowBuilderScreeningStr = m_binder.getLocal("isRowBuilderScreening");
    boolean isRowBuilderScreening = StringUtils.convertToBool(isRowBuilderScreeningStr, false);
    String isRowBuilderSearchStr = m_binder.getLocal("isRowBuilderSearch");
    boolean isRowBuilderSearch = StringUtils.convertToBool(isRowBuilderSearchStr, false);
    if (!isRowBuilderScreening && !isRowBuilderSearch)
    {
      return;
    }
		Vector searchFieldToRSPair = m_currentAction.getParams();
     // USE this to append into the gloabl full text search result set
    String appendFullTextToResultSet = m_binder.getLocal("AppendFullTextToResultSet");
       
    if (searchFieldToRSPair == null)
    {
      return; // nothing to do if no fields
    }
    for (int i=0; i<searchFieldToRSPair.size(); ++i) 
    { 
      String pairStr = (String) searchFieldToRSPair.elementAt(i);
      // Splits at the first dot, so the field name cannot contain a dot but the result set name
      // can. "xField.MyRS" gives field "xField" and result set "MyRS".
      int index = pairStr.indexOf(".");
      if (index < 0)
      {
        String msg = "params for makeResultSetFromSearchTextFields() action must have . in it to distinguish fieldName from ResultSet name";
        String errMsg = LocaleUtils.encodeMessage(msg, null);
        throw new ServiceException(errMsg);
      }
      String fieldName = pairStr.substring(0, index);
      String resultSetName = pairStr.substring(index+1);
      // get the field value
      String searchTextForField =  m_binder.getLocal(fieldName);
      // A field absent from the binder adds no result set, so any earlier result set of that name
      // stays.
      if (searchTextForField != null)
      {
         
        boolean isFtx = false;
        String fullTextValue = "";
        // Full-text context applies to every result set when AppendFullTextToResultSet is unset,
        // otherwise only to the one it names (case-insensitive). Others get isFtx false and an
        // empty full-text value.
        if (appendFullTextToResultSet == null || appendFullTextToResultSet.equalsIgnoreCase(resultSetName))
        {
          
          String ftxStr = m_binder.getLocal("ftx");
          isFtx = StringUtils.convertToBool(ftxStr, false);

          fullTextValue = m_binder.getLocal("FullTextSearch"); // this for the FT values
        }

        DataResultSet drset = CUCommonUtils.parseSearchText(searchTextForField, isFtx, fullTextValue);
        if (drset != null)
        {
          m_binder.addResultSet(resultSetName, drset);
        }
      }
    }
	}
  
  // convert 1 or more dataresult sets into query text
  public void generateQuertTextFromResultSets() throws DataException, ServiceException
	{
    String isRowBuilderScreeningStr = m_binder.getLocal("isRowBuilderScreening");
    boolean isRowBuilderScreening = StringUtils.convertToBool(isRowBuilderScreeningStr, false);
    String isRowBuilderSearchStr = m_binder.getLocal("isRowBuilderSearch");
    boolean isRowBuilderSearch = StringUtils.convertToBool(isRowBuilderSearchStr, false);
    if (!isRowBuilderScreening && !isRowBuilderSearch)
    {
      return;
    }
    Vector resultSetToQueryTextPair = m_currentAction.getParams();

    if (resultSetToQueryTextPair == null)
    {
      return; // nothing to do if no fields
    }
    // The static overload repeats the gate and null checks so it can also be called with another
    // binder and service.
    generateQuertTextFromResultSets(resultSetToQueryTextPair, m_binder, m_service);
  }

  public static void generateQuertTextFromResultSets(Vector resultSetToQueryTextPair, DataBinder binder, Service s) throws DataException, ServiceException
	{
    String isRowBuilderScreeningStr = binder.getLocal("isRowBuilderScreening");
    boolean isRowBuilderScreening = StringUtils.convertToBool(isRowBuilderScreeningStr, false);
    String isRowBuilderSearchStr = binder.getLocal("isRowBuilderSearch");
    boolean isRowBuilderSearch = StringUtils.convertToBool(isRowBuilderSearchStr, false);
    if (!isRowBuilderScreening && !isRowBuilderSearch)
    {
      return;
    }

    if (resultSetToQueryTextPair == null)
    {
      return; // nothing to do if no fields
    }
    String queryFormat = SearchIndexerUtils.getSearchQueryFormat(binder, s);
    String engineName = SearchIndexerUtils.getSearchEngineName(s);

    for (int i=0; i<resultSetToQueryTextPair.size(); ++i) 
    { 
      String pairStr = (String) resultSetToQueryTextPair.elementAt(i);
      int index = pairStr.indexOf(".");
      if (index < 0)
      {
        String msg = "params for generateQuertTextFromResultSets() action must have . in it to distinguish ResultSet name from variable for queryText";
        String errMsg = LocaleUtils.encodeMessage(msg, null);
        throw new ServiceException(errMsg);
      }
      String resultSetName = pairStr.substring(0, index);
      String queryTextName = pairStr.substring(index+1);
      String queryText = "";
      // A missing result set leaves the query text variable unset. The cast requires a
      // DataResultSet.
      DataResultSet drset = (DataResultSet) binder.getResultSet(resultSetName);
      if (drset != null)
      {
        // generate the query text  now. Values should already be in the result set
        queryText = CUCommonUtils.createQueryTextEx(drset, queryFormat, engineName, false, null);

         // Only this result set gets the auxiliary table rewrite and join clauses.
         if (resultSetName.equals("ExternalSearchTextRS"))
         {
           // need to call special code to handle special AuxMeta search fields
           queryText = fixUpQueryTextForAuxMeta(queryText, binder);
        }
        if (queryText != null)
        {        		//generating database query, avoided for generating search engine query
        		// Database query formats keep the text as generated. Engine formats are prepared,
        		// then validated, then wrapped in parentheses last, so the whole query keeps its
        		// precedence when combined with other clauses.
        		if(!queryFormat.equalsIgnoreCase("DATABASE") && !queryFormat.equalsIgnoreCase("DATABASE.METADATA")
        		    && !queryFormat.equalsIgnoreCase("DATABASE.FULLTEXT") && !queryFormat.equalsIgnoreCase("DATABASEFULLTEXT"))
        		{
        			CommonSearchConfig searchConfig = RmaCommonHandler.retrieveSearchConfig(s);
        	        queryText = searchConfig.prepareQueryText(queryText, binder, s);
        	        queryText = searchConfig.fixUpAndValidateQuery(queryText, binder, s);
        	        queryText = QueryUtils.enclosingQueryWithSafeParenthesis(queryText);
        		}
 

          binder.putLocal(queryTextName, queryText);
        }
        else
        {
          binder.putLocal(queryTextName, "");
        }
      }
    }
	}



  protected static String fixUpQueryTextForAuxMeta(String queryText, DataBinder binder) throws DataException, ServiceException
  {
    // get a list of all auxilliary metadata set tables.
    DataResultSet auxSet = SharedObjects.getTable("AuxiliaryMetadataSetList");
    // Returns before whereClause and ExtraSearchTables are written, leaving them as they were.
    if (auxSet == null || auxSet.isEmpty())
    {
      return queryText;
    }
    // loop over all the tables - looking for occurances of the table name followed by underscores and then the field name.
    // we will replace the table name followed by "_" with table name followed by "."
    // only do this if the name is found in the query text

    // we are just adding on to a (probably) already existing where clause
    String whereClause = binder.getAllowMissing("whereClause");
    if (whereClause == null)
    {
      whereClause = "";
    }
    // also need to generate the appropriate where clause based on what auxilliary tables we find
    String extraTables = "";
    auxSet.first();
    while (auxSet.isRowPresent())
    {
      String auxTable = auxSet.getStringValueByName("dTable");
      if (queryText.indexOf(auxTable+"_") >= 0)
      {
        // replace in the query text
        queryText = queryText.replace(auxTable+"_", auxTable+ ".");

        // The " AND " separator is added whenever the where clause is already non-empty, so only
        // a clause starting an empty where clause carries no leading AND. For tables A and B and
        // an empty where clause the text is " (A.dID = <$tableName$>.dID)  AND  (B.dID =
        // <$tableName$>.dID) ".
        whereClause += ((whereClause.trim().length() > 0) ? " AND " : "") + " (" + auxTable + ".dID = <$tableName$>.dID) ";
        // The leading comma lets this be appended to an existing table list, e.g. ",AuxA,AuxB".
        extraTables += "," + auxTable;
      }
      auxSet.next();
    }
    // add the extra table names and the where clause into the binder
    binder.putLocal("ExtraSearchTables", extraTables);
    binder.putLocal("whereClause", whereClause);
    return queryText;
  }

  public void fixAuxMetaSearchQueryFields() throws DataException, ServiceException
  {
    boolean searchTextRsChanged = false;
    HashMap auxMetaTables = new HashMap();
    
    DataResultSet auxMetaSet = SharedObjects.getTable("AllAuxiliaryMetadataFields");
    if (auxMetaSet == null)
    {
      return;
    }

    ResultSet rset = m_binder.getResultSet("SearchTextRS");
    boolean checkForDotInFieldName = false;
    MutableResultSet SearchTextRS = new DataResultSet(); 
    
    if (rset == null)
    {
    	// if no SearchTextRS found, try to parse the QueryText. Check to see whether there any AUXMETA field with tablename.fieldname, being passed in the QUeryText.
    	SearchTextRS = CUCommonUtils.parseSQLQueryTextToGetWhereFields(m_binder.getLocal("QueryText"));
    	checkForDotInFieldName = true;
    }
    else
    {
    	SearchTextRS.copy(rset);
    }

    // in case there are multiple AuxMeta Tables in the SearchTxtRS, we need to loop through different tables, row by row.
    // We need to store the AuxMeta table name information with every row in the SearchTextRS.

    int auxMetaTableNameFieldIndex = SearchTextRS.getFieldInfoIndex("auxMetaTable");
    // The new column's index is read from the FieldInfo after it is appended.
    if (auxMetaTableNameFieldIndex < 0) // first query we need to add in a new field to store the aux table name
    {
      FieldInfo finfo = new FieldInfo(); finfo.m_name = "auxMetaTable";
      Vector v = new IdcVector (); v.add(finfo);
      SearchTextRS.appendFields(v);
      auxMetaTableNameFieldIndex = finfo.m_index;
    }
    IdcProperties fieldList = new IdcProperties();
    int searchTextRsFieldIndex = -1;
    if(SearchTextRS != null) {
    	searchTextRsFieldIndex = SearchTextRS.getFieldInfoIndex("field");
    }
    SearchTextRS.first();
    while (SearchTextRS.isRowPresent())
    {
      String field = SearchTextRS.getStringValue(searchTextRsFieldIndex);

      if (field != null && field.length() > 0)
      {
        // look this up in the list of all AuxilliaryMetadata Fields
        int dNameIndex = auxMetaSet.getFieldInfoIndex("dName");
        List row = auxMetaSet.findRow(dNameIndex, field, 0/*start row*/, 0/*Field Index, no index means match entire row*/);
        String auxTableName = null;
        String auxColumnName = null;

        // if the field wasn't found and if it was passed from QueryText (as opposed to SearchTextRS), check for tablename.fieldname format
        if(row == null && checkForDotInFieldName)
        {
        	int indexOfDot = field.indexOf(".");
        	if(indexOfDot >= 0)
        	{
        		auxTableName = field.substring(0, indexOfDot);
        		// check if anything exists after the dot
        		if(indexOfDot < field.length() - 1)
        		{
        			auxColumnName = field.substring(indexOfDot + 1);
        			// auxiliary meta fields are listed in tablename_fieldname format, so look them up that way
        			row = auxMetaSet.findRow(dNameIndex, auxTableName + "_" + auxColumnName, 0, 0);
        		}
        	}
        }

        if (row != null)
        {
        	if(auxTableName == null)
        	{
	          // we found a match !
	          // get the aux meta table name from the prefix of the field name
	          String[] auxMetaFieldParts = field.split("_"); // TODO: should we use StringUtils here
	          // Only the first part is the table; the rest is rejoined, so "AuxA_my_field" gives
	          // table "AuxA" and column "my_field". A found name without "_" is left unchanged.
	          if(auxMetaFieldParts.length > 1)
	          {
		          auxTableName = auxMetaFieldParts[0];
		          auxColumnName = auxMetaFieldParts[1];
		          // There could be more parts in the field name. When field name is converted into aux meta table name and aux meta column, we should consider converting
		          // all parts of the fields names. SO, let's construct the complete aux meta column name first, using the auxMetaFieldParts array.
		          for(int k = 2; k < auxMetaFieldParts.length; k++)
		          {
		          	auxColumnName = auxColumnName + "_" + auxMetaFieldParts[k];
		          }
	          }
        	}
 
        	if(auxTableName != null)
        	{
        		// replace the value in SearchTextRS row with tablename.columnname
        		SearchTextRS.setCurrentValue(searchTextRsFieldIndex, auxTableName + "." + auxColumnName);
        		
        		// collect the AuxMeta fields in tablename.columnname format
        		fieldList.put(auxTableName + "." + auxColumnName, auxTableName + "." + auxColumnName);
        		
	          // set the dTable
	          SearchTextRS.setCurrentValue(auxMetaTableNameFieldIndex,auxTableName);
	
	          // Used as a set so each table is joined once. HashMap order is unspecified, so the
	          // order of tables in the strings below is not fixed.
	          auxMetaTables.put(auxTableName,auxTableName);
	
	          // mark it as having been changed
	          searchTextRsChanged = true;
        	}
        	// The original name is recorded too, so both "AuxA_x" and "AuxA.x" count as auxiliary
        	// fields during validation.
        	fieldList.put(field, field);
        }
      }
      SearchTextRS.next();
    }

    if (searchTextRsChanged)
    {
      Iterator auxMetTablesSetItr= auxMetaTables.entrySet().iterator();

      String[] auxMetaTableRsColumns = { "auxMetaTableName" };
      DataResultSet auxMetaTablesRs = new DataResultSet(auxMetaTableRsColumns);
      boolean hasAuxMetaTables = false;
      String AuxMetaFromTableNames = "";
      String AuxMetaWhereClause = "";

      while(auxMetTablesSetItr.hasNext())
      {
        Map.Entry entry = (Map.Entry)auxMetTablesSetItr.next();
        Vector auxMetaTableRow = new Vector();
        String curAuxTableName = entry.getValue().toString();

        auxMetaTableRow.add(curAuxTableName);
        // Prefixes "," and " AND " so these append to an existing FROM list and WHERE clause, e.g.
        // ",AuxA" and " AND AuxA.dID=DocMeta.dID".
        AuxMetaFromTableNames += "," + curAuxTableName;
        AuxMetaWhereClause += " AND " + curAuxTableName + ".dID=DocMeta.dID";
        auxMetaTablesRs.addRow(auxMetaTableRow);
        hasAuxMetaTables = true;
      }

      if(hasAuxMetaTables == true)
      {
        m_binder.addResultSet("AuxMetaSearchTables", auxMetaTablesRs);
        m_binder.putLocal("AuxMetaFromTableNames", AuxMetaFromTableNames);
        m_binder.putLocal("AuxMetaWhereClause", AuxMetaWhereClause);
      }

      // On the QueryText path this adds a SearchTextRS where none existed.
      m_binder.addResultSet("SearchTextRS", SearchTextRS);
    }
    // pass the aux meta fields found in the query on as a cached object
    m_service.setCachedObject("AuxMetaFieldsListInQuery", fieldList);
  }

  // validate that the search metadata fields passed in SearchTextRS are present in all the sources specified in the dSource.
  public void validateSearchFieldsAcrossSources() throws DataException, ServiceException
  {
	// Filled by fixAuxMetaSearchQueryFields earlier in the same service; when absent, every
	// SearchTextRS field is checked against the sources.
	Object auxMetaFieldslistInQuery = m_service.getCachedObject("AuxMetaFieldsListInQuery");
	IdcProperties auxMetaFieldslist = null;
	if(auxMetaFieldslistInQuery != null)
	{
		auxMetaFieldslist = (IdcProperties)auxMetaFieldslistInQuery;
	}
	
	String isRowBuilderScreeningStr = m_binder.getLocal("isRowBuilderScreening");
    boolean isRowBuilderScreening = StringUtils.convertToBool(isRowBuilderScreeningStr, false);
    String isRowBuilderSearchStr = m_binder.getLocal("isRowBuilderSearch");
    boolean isRowBuilderSearch = StringUtils.convertToBool(isRowBuilderSearchStr, false);
    
    if (!isRowBuilderScreening && !isRowBuilderSearch)
    {
      return;
    }
	
	// Defaults to "CS", and CS is skipped below, so with no dSource no field is validated.
	if(m_binder.getLocal("dSource") == null)
	{
		m_binder.putLocal("dSource", "CS");
	}
	// Comma-separated list; each entry is trimmed in the loop, so "CS, Physical" yields "CS" and
	// "Physical".
	String[] sources = m_binder.getLocal("dSource").split(",");
	ArrayList<String> sourceList = StringUtils.convertToList(sources);
	
	// validate the metadata fields present in the all the sources.
	// check in all the sources, whether the field in the specified in SearchTextRS is present or not. If not throw error,
	// indicating the missing in a particular source.
	
	ResultSet rset = m_binder.getResultSet("SearchTextRS");
	MutableResultSet SearchTextRS = new DataResultSet();
	if (rset != null)
	{
		SearchTextRS.copy(rset);
	}
	
	ArrayList<String> fieldList = new ArrayList<String>();
	
	SearchTextRS.first();
  while (SearchTextRS.isRowPresent())
  {
  	String field =  SearchTextRS.getStringValueByName("field");
	  if(field != null && field.length() > 0)
	  {
	  	// if it's not present in the AuxMetaField, then only add it in the field list
	  	if(auxMetaFieldslist == null || auxMetaFieldslist.getProperty(field) == null)
	  	{
	  		fieldList.add(field);
	  	}
	  }
	  SearchTextRS.next();
  }
  
	for(String source: sourceList)
	{
		source = source.trim();
		
		if(source.equals("CS"))
		{
			continue;
		}
		
		DataResultSet validFieldsCustom = null;
		int colIndex = 0;
		int validColIndexCustom = 0;
		
		DataResultSet validFields;
		if(source.equals("Physical"))
		{
			DataResultSet extItemMetaDefinition = 
				SharedObjects.getTable("ExtItemsMetaDefinition");
			DataResultSet extItemRMMetaDefinition = 
					SharedObjects.getTable("ExtItemsRMMetaDefinition");
			DataResultSet physicalCustomMetaDefinition = 
					SharedObjects.getTable("PhysicalCustomMetaDefinition");
			
			validFields = new DataResultSet();
			validFields.copy(extItemMetaDefinition);
			validFields.merge("dName", extItemRMMetaDefinition, false);
			validFields.merge("dName", physicalCustomMetaDefinition, false);
			
			colIndex = validFields.getFieldInfoIndex("dName");
		}
		else
		{
			// Sources other than CS and Physical use the shared external items table keyed by
			// dColumnName, plus an optional per-source table named source + "Map" keyed by
			// rmField.
			validFields = SharedObjects.getTable(m_externalItemsRMTableName);
			if(validFields != null)
			{
				colIndex = validFields.getFieldInfoIndex("dColumnName");
			}
			
			// get the custom source meta fields table
			validFieldsCustom = SharedObjects.getTable(source + "Map");
			if(validFieldsCustom != null)
			{
				validColIndexCustom = validFieldsCustom.getFieldInfoIndex("rmField");
			}
		}


		// With no shared table, the source is skipped even if its custom table exists.
		if(validFields != null)
		{
			for(String field: fieldList)
			{
				// check in the validFields table
				List row =  validFields.findRow(colIndex, field, 0, 0);
				
			  // check in the customSourceTable
			  if(row == null)
			  {
			  	// A negative index means the custom table has no rmField column, so it is not
			  	// searched.
			  	if(validFieldsCustom != null && validColIndexCustom >= 0)
					{
						// check in the custom source table
						row = validFieldsCustom.findRow(validColIndexCustom, field, 0, 0);
					}
					
					if(row == null)
					{
						// if not present in any of the tables, throw exception
						IdcMessage msg = new IdcMessage("csFieldNotPresentInAllSources", field, source);
						m_service.createServiceException(msg);
					}
			  }
			} // field loop
		} // if (valid fields is null)
	} // source loop
  } 
  
  
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

}

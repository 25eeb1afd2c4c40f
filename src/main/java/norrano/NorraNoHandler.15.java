package norrano;

import commonutils.cache.CacheHandler;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.FieldDef;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;
import zendatra.shared.ViewFields;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{
	// cached query definitions: query name, key field
	public static String[] m_folderMetaQuery = {"QfolderMeta", "dFolderID"};
	public static String[] m_folderChildrenQuery = {"QchildFoldersMeta", "dFolderID"};

	// returns a metadef resultset for editing
	public void rmaLoadMetaDefFileForEdit() throws DataException, ServiceException
	{
		if (m_currentAction.getNumParams() < 2)
		{
			return;
		}
		// load metadata file for editing/viewing
		// resultset name, local resultset name
		String sourceResultSetName = m_currentAction.getParamAt(0);
		String destResultSetname = m_currentAction.getParamAt(1);

		// get info table
		ResultSet sourceResultSet = SharedObjects.getTable(sourceResultSetName);
		if ((sourceResultSet == null) || sourceResultSet.isEmpty())
		{
			return;
		}
		// create a copy
		DataResultSet destResultSet = new DataResultSet();
		destResultSet.copy(sourceResultSet);
		// rename all fields, prepend "m"
		int numFields = destResultSet.getNumFields();
		for (int i=0; i<numFields; ++i)
		{
			String fieldName = sourceResultSet.getFieldName(i);
			destResultSet.renameField(fieldName, "m"+fieldName);
		}

		Vector info = new Vector();
		FieldInfo temp = new FieldInfo();
		temp.m_index = 0;
		temp.m_name = "dDispOrder";
		temp.m_type = 3;
		info.addElement(temp);
		destResultSet.mergeFieldsWithFlags(info, 0);

		// get disp order field
		destResultSet.getFieldInfo("dDispOrder", temp);
		int fieldIndex = temp.m_index;

		// set disp order
		int i=0;
		for (destResultSet.first(); destResultSet.isRowPresent(); ++i)
		{
			destResultSet.setCurrentValue(fieldIndex, Integer.toString(i));
			destResultSet.next();
		}
		destResultSet.first();
		// add to local scope
		m_binder.addResultSet(destResultSetname, destResultSet);
	}

	/**
	 * Save an edited metadata defnition file. This action will take in 4 params: <br/>
	 * 		param 0: Name of the ResultSet that holds the new metadata information <br/>
	 * 		param 1: Name of the file to write the new data into <br/>
	 * 		param 2: Name of the table to create new fields in <br/>
	 * 		param 3: name of the primary key field in param 2 <br/>
	 * The database table is updated with the difference between the old and new definitions.
	 */
	public void rmaSaveMetaDefFileFromEdit() throws DataException, ServiceException
	{
		// validate that there's a disposition list, if not
		// fall back to the resultset on the binder
		ResultSet rs = null;
		String dispositionList = m_binder.getAllowMissing("dDispositionList");
		if ((dispositionList == null) || (dispositionList.length() == 0))
		{
			String sourceResultSetName = m_currentAction.getParamAt(0);
			rs = m_binder.getResultSet(sourceResultSetName);
			if (rs == null)
			{
				throw new ServiceException("!csRmaCategoryMustHaveDisposition");
			}
		}

		Vector dispositionListV = StringUtils.parseArrayEx(dispositionList, '\n', '\n', false);
		String[] dispositionListArray = StringUtils.convertListToArray(dispositionListV);

		if (m_currentAction.getNumParams() < 4)
		{
			return;
		}

		String sourceResultSetName = m_currentAction.getParamAt(0);

		// the shared table must already exist
		ResultSet sourceResultSet = SharedObjects.getTable(sourceResultSetName);
		if (sourceResultSet == null)
		{
			return;
		}

		if (rs == null)
		{

			int fieldCount = Integer.parseInt(dispositionListArray[0]);
			int entryCountPlusOne = dispositionListArray.length / fieldCount;

			// build the edited resultset from the posted list
			DataResultSet destResultSet = new DataResultSet();
			destResultSet.copyFieldInfo(sourceResultSet);

			Hashtable tblFieldIndices = new Hashtable();
			int i=0;
			for (i = 0; i<destResultSet.getNumFields(); ++i)
			{
				tblFieldIndices.put(
					"m" + destResultSet.getFieldName(i),
					new Integer(i));
			}

			for (i=1; i<entryCountPlusOne; ++i)
			{
				Vector tempVector = new Vector();
				for (int j = 0; j < destResultSet.getNumFields(); j++)
				{
					tempVector.addElement("");
				}

				destResultSet.addRow(tempVector);
				destResultSet.setCurrentRow(i-1);
				for (int j=0; j<fieldCount; ++j)
				{
					String fieldName = dispositionListArray[1+j];
					String fieldValue = dispositionListArray[1+j+i*fieldCount];
					Integer index = (Integer)tblFieldIndices.get(fieldName);
					if (index != null)
					{
						destResultSet.setCurrentValue(index, fieldValue);
					}
					if (fieldName.equals("mdName") && (fieldValue.indexOf(" ")>=0))
					{
						throw new ServiceException("Error:  No spaces in field names");
					}
					if (fieldName.equals("mdOptionListKey") && (fieldValue.indexOf(" ")>=0))
					{
						throw new ServiceException("Error:  No spaces in option list key");
					}
				}

			}
			rs = destResultSet;
		}

		// create metdefchanges resultset
		MetaFieldData newMetadata = new MetaFieldData();
		newMetadata.init(rs);
		// publish the new definition
		SharedObjects.putTable(sourceResultSetName, newMetadata);

		// update custom tables (with diff between new/old)
		String databaseTable = m_currentAction.getParamAt(2);
		String primaryKeyField = m_currentAction.getParamAt(3);

		updateCustomTables(sourceResultSet, newMetadata, databaseTable, primaryKeyField);

		SharedObjects.putTable(sourceResultSetName, newMetadata);

		// write local resultset to file
		String fileName = m_currentAction.getParamAt(1);
		NorraNoTables.writeTable(newMetadata, fileName, sourceResultSetName,
			"norraNo/config", m_service);
	}

	public void rmaWriteCustomMetaDefOptions() throws DataException, ServiceException
	{
		if (m_currentAction.getNumParams() < 1)
		{
			return;
		}
		String sourceResultSetName = m_currentAction.getParamAt(0);
		ResultSet sourceResultSet = SharedObjects.getTable(sourceResultSetName);
		if ((sourceResultSet == null) || sourceResultSet.isEmpty())
		{
			return;
		}

		boolean isOptionList = false;

		for(sourceResultSet.first(); sourceResultSet.isRowPresent(); sourceResultSet.next())
		{
			String dIsOptionList = ResultSetUtils.getValue(sourceResultSet,
					"dIsOptionList");
			String dOptionListKey = ResultSetUtils.getValue(sourceResultSet,
					"dOptionListKey");
			String dOptionListEntries = ResultSetUtils.getValue(sourceResultSet,
					"dOptionListEntries");
			isOptionList = StringUtils.convertToBool(dIsOptionList, false);
			if (isOptionList && (dOptionListKey != null)
					&& (dOptionListKey.length() > 0))
			{
				NorraNoTables.writeCustomOptionsList(dOptionListKey,
					dOptionListEntries, m_service);
			}
		}
	}

	public void rmaReloadCustomMetaDefOptions() throws DataException, ServiceException
	{
		NorraNoTables.loadOptionsListsToShared(m_workspace,"customOptionsLists.hda");
	}

	public void updateCustomTables(ResultSet oldMetaDef,
		MetaFieldData newMetaDef, String tablename, String primaryKeyField) throws DataException, ServiceException
	{
		if ((oldMetaDef == null) || (newMetaDef == null))
		{
			return;
		}

		Vector delFieldsNames = new Vector();

		Vector addFields = new Vector();
		Vector changeFields = new Vector();
		Vector ignore = new Vector();

		// prepare names for delete
		Hashtable newHashtable = new Hashtable();
		for (newMetaDef.first(); newMetaDef.isRowPresent();
			newMetaDef.next())
		{
			String dName = ResultSetUtils.getValue(newMetaDef, "dName");
			newHashtable.put(dName, dName);
		}

		for (oldMetaDef.first(); oldMetaDef.isRowPresent(); oldMetaDef.next())
		{
			String dName = ResultSetUtils.getValue(oldMetaDef, "dName");
			if (!newHashtable.containsKey(dName))
			{
				delFieldsNames.addElement(dName);
			}
		}
		ResultSet metaFieldInfo = m_binder.getResultSet("MetaFieldInfo");
		newMetaDef.createDiffList(metaFieldInfo, addFields, changeFields,
				ignore);
		// modify schema
		rmaUpdateMetaTableDesign(tablename, new String[]
			{ primaryKeyField }, addFields, changeFields, delFieldsNames);
		// if all is well refresh the query metadata.
		NorraNoTables.refreshRmaDynamicMetaQueries(m_workspace,true,true);
	}

	/**
	 * Alters the table: adds new fields, drops deleted ones and
	 * recreates changed ones.
	 */
	protected void rmaUpdateMetaTableDesign(String tableName, String[] keys,
		Vector addFields, Vector changeFields, Vector delFields)
		throws DataException
	{
		int nadd = addFields.size();
		int nchange = changeFields.size();
		int ndel = delFields.size();
		FieldInfo[] addInfo = new FieldInfo[nadd + nchange];
		String[] delStrs = new String[nchange + ndel];
		int i;
		for (i = 0; i < nadd; ++i)
		{
			addInfo[i] = (FieldInfo) addFields.elementAt(i);
		}
		for (i = 0; i < ndel; ++i)
		{
			delStrs[i] = (String) delFields.elementAt(i);
		}
		for (i = 0; i < nchange; ++i)
		{
			FieldInfo fi = (FieldInfo) changeFields.elementAt(i);
			addInfo[nadd + i] = fi;
			delStrs[ndel + i] = fi.m_name;
		}
		m_workspace.alterTable(tableName, addInfo, delStrs, keys);
	}

	Hashtable m_folderDeletableHash = new Hashtable();
	public boolean canFolderBeDeleted(String folderID) throws ServiceException, DataException
	{
		// Check folder cache
		String canDelete = (String)m_folderDeletableHash.get(folderID);
		if (canDelete != null)
		{
			return StringUtils.convertToBool(canDelete, false);
		}

		boolean isCannotDelete = false;

		// check if derived is frozen flag is set
		DataResultSet folderInfo = CacheHandler.getCachedQuery(folderID, m_folderMetaQuery, m_workspace, m_binder);
		isCannotDelete = StringUtils.convertToBool(ResultSetUtils.getValue(folderInfo, "dDerivedIsFrozen"), false);
		isCannotDelete = isCannotDelete || StringUtils.convertToBool(ResultSetUtils.getValue(folderInfo, "dIsFrozen"), false);
		if(isCannotDelete)
		{
			m_folderDeletableHash.put(folderID, "0"); //False
			return false;
		}

		//Check every record to see if Records themselves are frozen
		DataBinder binder = new DataBinder();
		binder.putLocal("dFolderID", folderID);
		ResultSet recordsChildren = m_workspace.createResultSet("QFolderInRecordsFoldersMap",binder);
		if(recordsChildren != null && !recordsChildren.isEmpty())
		{
			for(recordsChildren.first(); recordsChildren.isRowPresent(); recordsChildren.next())
			{
				if(!canRecordBeDeleted(recordsChildren))
				{
					m_folderDeletableHash.put(folderID, "0");
					return false;
				}
			}
		}

		String childFolderID = null;
		// check if any descendants has frozen flag set
		DataResultSet folderChildren = CacheHandler.getCachedQuery(folderID, m_folderChildrenQuery, m_workspace, m_binder);
		if(folderChildren != null && !folderChildren.isEmpty())
		{
			for(folderChildren.first(); folderChildren.isRowPresent(); folderChildren.next())
			{
				childFolderID = ResultSetUtils.getValue(folderChildren, "dFolderID");
				isCannotDelete = isCannotDelete || !canFolderBeDeleted(childFolderID);
				if(isCannotDelete)
				{
					m_folderDeletableHash.put(folderID, "0"); //False
					return false;
				}
			}
		}

		m_folderDeletableHash.put(folderID, "1"); //True
		return true;
	}

	Hashtable m_recordDeletableHash = new Hashtable();
	public boolean canRecordBeDeleted(ResultSet docInfo) throws ServiceException, DataException
	{
		String dID = ResultSetUtils.getValue(docInfo, "dID");
		String dSource = ResultSetUtils.getValue(docInfo, "dSource");
		if(dSource == null)
		{
			dSource = "";
		}
		//Check DocCache
		String canDelete = (String)m_recordDeletableHash.get(dSource+dID);
		if(canDelete != null)
		{
			return StringUtils.convertToBool(canDelete, false);
		}

		String docTitle = ResultSetUtils.getValue(docInfo, "dDocTitle");
		if(docTitle == null)
		{
			//Load the doc info by dID, from the external source if one is given
			Properties docProps = new Properties();
			PropParameters args = new PropParameters(docProps);
			docProps.put("dID", dID);
			String query = "QdocInfo";
			if(dSource.length()>0)
			{
				query = dSource + "QexternalDocInfo";
			}
			docInfo = m_workspace.createResultSet(query, args);
			if(!docInfo.isRowPresent())
			{
				return false;
			}
			DataResultSet tempDocInfo = new DataResultSet();
			tempDocInfo.copy(docInfo);
			docInfo = tempDocInfo;
		}

		//Check IsFrozen and DerivedIsFrozen on the record
		boolean isFrozen = StringUtils.convertToBool(ResultSetUtils.getValue(docInfo, "xIsFrozen"), false);
		boolean isDerivedIsFrozen = StringUtils.convertToBool(ResultSetUtils.getValue(docInfo, "xDerivedIsFrozen"), false);
		//We can break here if any one is set.
		if(isFrozen || isDerivedIsFrozen)
		{
			m_recordDeletableHash.put(dSource+dID, "0");
			return false;
		}

		String xFolderID = ResultSetUtils.getValue(docInfo, "xFolderID");

		//Now, check every folder associated to the Record
		if(xFolderID != null && xFolderID.length() > 0)
		{
			ResultSet folderRset = getFolderInfo(xFolderID);
			Vector folderV = StringUtils.parseArrayEx(xFolderID, ',', '^', true);
			String[] folderA = StringUtils.convertListToArray(folderV);

			for(int i = 0; i < folderA.length; i++)
			{
				if(folderA[i] != null && folderA[i].length() > 0)
				{	//We have a properly formatted folderID, we want to now check to see if it's set to some level of "Frozen"
					folderRset = getFolderInfo(folderA[i]);
					if(folderRset != null)
					{
						String folderIsFrozen = ResultSetUtils.getValue(folderRset, "dIsFrozen");
						String folderDerivedIsFrozen = ResultSetUtils.getValue(folderRset, "dDerivedIsFrozen");
						if(StringUtils.convertToBool(folderIsFrozen, false) || StringUtils.convertToBool(folderDerivedIsFrozen, false))
						{	//If any folder associated to this Record is frozen, we cannot delete it, we break immediately
							m_recordDeletableHash.put(dSource+dID, "0");
							return false;
						}
					}
				}
			}
		}
		m_recordDeletableHash.put(dSource+dID, "1");
		return true;
	}

	protected void rmaCacheDispositionLocationValues() throws DataException
	{
		if ( m_service.isConditionVarTrue("isCachedDispLocations") )
		{
			return;
		}
		String dispositionID = m_binder.getLocal("dDispositionID");
		// escape quotes so the value cannot break out of the SQL literal
		if (dispositionID != null)
		{
			dispositionID = dispositionID.replace("'", "''");
		}
		String dispQuery = "SELECT * FROM Dispositions WHERE dDispositionID = '" + dispositionID + "'";
		ResultSet rset = m_workspace.createResultSetSQL(dispQuery);
		if(rset.isRowPresent())
		{
			String dispLocation = ResultSetUtils.getValue(rset, "dDispLocation");
			if(dispLocation == null)
			{
				dispLocation = "";
			}
			String dispLocation2 = ResultSetUtils.getValue(rset, "dDispLocation2");
			if(dispLocation2 == null)
			{
				dispLocation2 = "";
			}
			m_binder.putLocal("dDispLocation", dispLocation);
			m_binder.putLocal("dDispLocation2", dispLocation2);
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			m_service.setCachedObject("DispositionInfo", drset);
			m_service.setConditionVar("isCachedDispLocations", true);
		}
	}

	public void rmaClearFoldersCacheInfoResultSet() throws ServiceException, DataException
	{
		String folders = m_binder.getLocal("ClearCacheFoldersList");
		if (folders == null || folders.length() == 0)
		{
			return;
		}
		Vector list =  StringUtils.parseArray(folders, ',', '^');
		rmaClearFoldersCacheInfoResultSetEx(list);
	}

	public void rmaClearFoldersCacheInfoResultSetEx(Vector list) throws ServiceException, DataException
	{
		if (list == null || list.isEmpty())
		{
			return;
		}

		for(int i=0; i<list.size(); ++i)
		{
			String folderID = (String)list.elementAt(i);
			if (folderID != null && folderID.length()>0)
			{
				rmaClearFolderCacheInfoEx(folderID);
			}
		}
	}

	public void loadRecordsMetaDocMetaStandardMeta() throws DataException, ServiceException
	{
		String rsetName = m_currentAction.getParamAt(0);
		DataResultSet drset = loadRecordsMetaDocMetaStandardMetaEx();
		m_binder.addResultSet(rsetName, drset);
	}

	/**
	 * This function gathers ALL metadata fields (ContentServer standard, Docmeta fields, and management Meta fields)
	 * and loads it into a dataresultset, and loads the fields that the user wants to exclude into one dataresultset.
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void loadAllMetadataFields() throws DataException, ServiceException
	{
		// ALL standard Meta fields
		DataResultSet drset = loadRecordsMetaDocMetaStandardMetaEx();
		DataResultSet excludeResultSet = SharedObjects.getTable("MetaDataFieldsNotToAudit");
		if(excludeResultSet == null)
		{
			m_service.createServiceException(null, "!csMetaDataFieldsNotToAuditNotLoaded");
		}
		FieldInfo info = new FieldInfo();

		info.m_name = "dValue";
		Vector vinfo = new Vector();
		vinfo.addElement(info);

		drset.mergeFieldsWithFlags(vinfo,0);
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[]{"dName","dValue"},true);

		//this table contains fields that are important and should not be selectable
		DataResultSet arset = SharedObjects.getTable("NotSelectableAuditMetaDataFields");

		//Fields in the not selectable table are removed,
		//fields not found in the exclude audit table get "1",
		//the rest keep an empty value and are not audited.

		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			String fieldName = drset.getStringValue(fi[0].m_index);
			excludeResultSet.first();//rewind resultSet to top in order to look for one field
			if(arset!= null)
			{
				arset.first();
			}
			if(arset != null && arset.findRow(0, fieldName) != null)
			{
				drset.deleteCurrentRow();
				drset.previous();
			}else if(excludeResultSet.findRow(0, fieldName) == null)//meaning that fieldname is not found in excludAudit list
			{
				drset.setCurrentValue(fi[1].m_index, "1");
			}
		}
		m_binder.addResultSet("MetaDataFieldsNotToAudit", excludeResultSet);
		m_binder.addResultSet("AUDIT_META_FIELDS_INFO", drset);

	}

	protected DataResultSet loadRecordsMetaDocMetaStandardMetaEx() throws DataException, ServiceException
	{
		// build a Data result set.
		DataResultSet drset = new DataResultSet(new String [] {"dName", "dCaption"});

		// add a list of standard metadata fields.
		ViewFields metaFields = new ViewFields(m_service);

		metaFields.addStandardDocFields();
		metaFields.addDocFlags(true);
		metaFields.addDocDateFields(true, true);

		// add the standard fields to data result set, replacing blank spaces in captions with _
		Vector fieldDefs = metaFields.m_viewFields;
		int numFields = fieldDefs.size();
		for (int i=0; i<numFields; ++i)
		{
			FieldDef def = (FieldDef)fieldDefs.elementAt(i);
			String name = def.m_name;
			String caption = def.m_caption;
			if (caption.indexOf(" ")>=0)
			{
				caption = caption.replaceAll(" " , "_");
			}
			Vector v = new Vector();
			v.addElement(name);
			v.addElement(caption);
			drset.addRow(v);
		}

		// add all docmeta fields.
		ResultSet cfields = SharedObjects.getTable("DocMetaDefinition");
		if (cfields == null)
		{
			m_service.createServiceException(null, "!csCustomContentDefNotLoaded");
		}
		drset.merge("dName", cfields, false);
		//add all rma metafields
		ResultSet rfields = SharedObjects.getTable("RecordsMetaDefinition");
		if (rfields == null)
		{
			m_service.createServiceException(null, "!csCheckinCustomDefsNotLoaded");
		}
		drset.merge("dName", rfields, false);

		return drset;
	}

	/**
	 * Save the list of fields that user do NOT want to audit to customMetaFeildsNotToAudit.hda
	 * and reload it. The field names are read from the binder value named by param 0.
	 * @throws DataException if error saving ResultSet
	 * @throws ServiceException if error retrieving ResultSet MetaDataFieldsNotToAudit
	 */
	public void saveMetaDataFieldsNotToAudit() throws DataException, ServiceException
	{
		String auditDataName = m_currentAction.getParamAt(0);

		//get the excludeAudit resultSet;
		DataResultSet excludeResultSet = SharedObjects.getTable("MetaDataFieldsNotToAudit");
		if(excludeResultSet == null)
		{
			m_service.createServiceException(null, "!csMetaDataFieldsNotToAuditNotLoaded");
		}

		//get all fields that will NOT be audited
		String auditData = m_binder.getActiveAllowMissing(auditDataName);
		Vector auditDataVector = StringUtils.parseArrayEx(auditData, '\n','\n', true);

		DataResultSet drset = new DataResultSet(new String [] {"FieldName"});

		//Add only those selected fields which SHOULD NOT be audited to the data resultSet.
		int i=0;
		for(; i < auditDataVector.size(); ++i)
		{
			Vector v = new Vector();
			String fieldName = (String)auditDataVector.elementAt(i);
			if(fieldName != null && fieldName.length() > 0)
			{
				v.addElement(fieldName);
				drset.addRow(v);
			}
		}

		// write the fields NOT to be audited
		NorraNoTables.writeMetaDataFieldsNotToAuditTable(drset, m_service);
		// reload the shared table from "customMetaFeildsNotToAudit.hda"
		NorraNoTables.loadTable(m_workspace,  "customMetaFeildsNotToAudit.hda", "MetaDataFieldsNotToAudit");

		//Initialize the static list used in NorraNoAudit.java
		NorraNoAudit.loadMetadataFieldsThatAreNotLogged();
	}

	/**
	 * map a resultset of environment values to their state on the main binder in the correct
	 * format.
	 */
	public void mergeRmaEnvironment() throws DataException, ServiceException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		String strMetaResultSet = m_currentAction.getParamAt(1);
		DataResultSet metaResultSet = SharedObjects.getTable(strMetaResultSet);
		if( ( metaResultSet == null ) || (! metaResultSet.first() ) )
		{
			return;
		}
		int count = metaResultSet.getNumRows();
		String[] theFields = new String[count];
		Vector theValues = new Vector();
		String tempString = null;
		String newString = null;
		Date tempDate = null;
		String type = null;
		for( int i = 0; i < count; ++i )
		{
			tempString = (String) metaResultSet.getCurrentRowProps().get("dName");
			type = (String) metaResultSet.getCurrentRowProps().get("dType");
			if( (tempString != null) && (!tempString.equals("")) )
			{
				theFields[i] = tempString;
				boolean fromBinder = true;
				newString = m_binder.getActiveAllowMissing(tempString);
				if (newString == null)
				{
					fromBinder = false;
					newString = SharedObjects.getEnvironmentValue(tempString);
				}
				if( newString != null )
				{
					if( (type != null) && type.trim().equalsIgnoreCase("date") )
					{
						if (fromBinder)
						{
							tempDate = LocaleResources.parseDate(newString, m_service);
							newString = LocaleUtils.formatODBC(tempDate);
							theValues.addElement(newString);
						}
						else
						{
							tempDate = LocaleUtils.parseODBC(newString);
							newString = LocaleResources.localizeDate(tempDate, m_service);
							theValues.addElement(newString);

						}
					}
					else if( (type != null) && type.trim().equalsIgnoreCase("checkbox") )
					{
						if ( StringUtils.convertToBool(newString, false) )
						{
							newString = "1";
						}
						else
						{
							newString = "0";
						}
						theValues.addElement(newString);
					}
					else
					{
						theValues.addElement(newString);
					}
				} else {
					//newString is null just pass in empty String to init field
					theValues.addElement("");
				}
			}
			metaResultSet.next();

		}

		DataResultSet theResultset = new DataResultSet(theFields);
		theResultset.addRow(theValues);
		m_binder.addResultSet(strResultSet, theResultset);

	}

	/**
	 * Validate user entered metadata. This action requires two parameters:<br/>
	 * 		param 0: Name of the resultset holding the metadata values <br/>
	 * 		param 1: true or false flag indicating whether or not to use
	 * 			Content Servers searching/presentation/security to search database.  If false,
	 * 			Content Servers is never used for searches. <br/>
	 */
	public void validateRmaMetaData() throws ServiceException, DataException
	{
		if (m_currentAction.getNumParams() < 2)
		{
			String msg = "validateRmaMetaData()" +
					"requires the name of the resultset and use content server security flag (true or false)";
			throw new ServiceException(msg);
		}

		String rsetName = m_currentAction.getParamAt(0);
		boolean useCSSecurity = StringUtils.convertToBool(m_currentAction.getParamAt(1), false);
		validateMetaDataEx(rsetName, useCSSecurity);
	}
}

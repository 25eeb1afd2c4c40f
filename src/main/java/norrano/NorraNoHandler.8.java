package norrano;

import commonutils.cache.CacheHandler;
import commonutils.streambinder.StreamResultSet;
import commonutils.streambinder.StreamResultSetWriter;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{

	/** query name and key column used for cached child lookups */
	public static String m_folderChildrenQuery[] =
	{
		"QchildFoldersMeta", "dFolderID"
	};
	public static String m_catChildrenQuery[] =
	{
		"QcategoryFoldersMeta", "dCategoryID"
	};


	public void initializeFreezeMap() throws ServiceException,
			DataException
	{
		// Initialize item map for Content (records associated to web content):
		Workspace ws = m_service.getWorkspace();

		DataBinder db = new DataBinder();

		int count = 0;
		int totalCount = 0;

		Report.trace("rma.freeze", "Starting initializing of Freeze Map for Content Items.", null);

		String selectFrozenDocs = "SELECT Revisions.dID, Revisions.dDocName, Revisions.dRevLabel, DocMeta.xFreezeID, DocMeta.xFreezeReason FROM DocMeta, Revisions WHERE DocMeta.dID=Revisions.dID AND DocMeta.xIsFrozen = '1'";

		ResultSet temp = ws.createResultSetSQL(selectFrozenDocs);

		StreamResultSetWriter srsWriter = new StreamResultSetWriter();
		srsWriter.writeHDAHeader();
		DataBinder propsDB = new DataBinder();
		propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
		srsWriter.writeHDAProperties(propsDB);
		srsWriter.writeRSHeader("FrozenDocsResults", temp);
		srsWriter.writeRSRows(temp);
		srsWriter.writeRSEnd();
		String srsFilepath = srsWriter.getFilepath();
		srsWriter.close();
		StreamResultSet frozenDocsResultSet = new StreamResultSet();
		frozenDocsResultSet.initStandAlone(srsFilepath, "FrozenDocsResults", propsDB);

		String currentDateString = LocaleUtils.formatODBC(new Date());

		db.putLocal("dObjectType", "record");
		db.putLocal("xIsFrozen", "1");
		db.putLocal("dLastModifiedDate", currentDateString);

		for (frozenDocsResultSet.first(); frozenDocsResultSet.isRowPresent(); frozenDocsResultSet.next()) {
			String dID = ResultSetUtils.getValue(frozenDocsResultSet, "dID");
			String dDocName = ResultSetUtils.getValue(frozenDocsResultSet, "dDocName");
			String dRevLabel = ResultSetUtils.getValue(frozenDocsResultSet, "dRevLabel");
			String xFreezeIDs = ResultSetUtils.getValue(frozenDocsResultSet, "xFreezeID");
			String xFreezeReasons = ResultSetUtils.getValue(frozenDocsResultSet, "xFreezeReason");
			db.putLocal("dID", dID);
			db.putLocal("dObjectID", dDocName);
			db.putLocal("dRevLabel", dRevLabel);

			if (xFreezeIDs != null && xFreezeIDs.length()>0) {
				Vector freezeIDList = RecordsProcessingUtils.parseString(xFreezeIDs, "##", true);
				Vector freezeReasonList = RecordsProcessingUtils.parseString(xFreezeReasons, "##", true);
				if (freezeIDList.size() == freezeReasonList.size()) {
					for (int freezeIndex=0; freezeIndex<freezeIDList.size(); freezeIndex++) {
						String freezeID = (String)freezeIDList.elementAt(freezeIndex);
						String freezeReason = (String)freezeReasonList.elementAt(freezeIndex);
						// Some old data may contain empty freezeID's, ignore this data
						if (freezeID != null && freezeID.length()>0) {
							db.putLocal("dFreezeID", freezeID);
							db.putLocal("dFreezeReason", freezeReason);
							ws.addBatch("DfreezeReasonMap", db);
							ws.addBatch("IfreezeReasonMap", db);
							count++;
							totalCount++;
						}
						if (count >= 4) {
							ws.executeBatch();
							count = 0;
							Report.trace("rma.freeze", "Processed " + totalCount + " Content Items.", null);
						}
					}
				}
			}
			if (xFreezeIDs.indexOf("##") == -1) {
				// single freeze
				String newFreezeID = RecordsProcessingUtils.createParseStringForSingleItem(xFreezeIDs);
				String newFreezeReason = RecordsProcessingUtils.createParseStringForSingleItem(xFreezeReasons);
				db.putLocal("xFreezeID", newFreezeID);
				db.putLocal("xFreezeReason", newFreezeReason);
				db.putLocal("tableName", "DocMeta");
				ws.addBatch("UrecordFreeze", db);
			}
		}

		ws.executeBatch();
		Report.trace("rma.freeze", "Finished initializing of Freeze Map for Content Items. Processed " + totalCount + " Items.", null);
		count = 0;
		totalCount = 0;

		ws.releaseConnection();


		// Initialize item map for Folders:
		Report.trace("rma.freeze", "Starting initializing of Freeze Map for Folder Items.", null);

		db = new DataBinder();

		String selectFrozenFolders = "SELECT * FROM Folders WHERE dIsFrozen = 1";

		temp = ws.createResultSetSQL(selectFrozenFolders);

		srsWriter = new StreamResultSetWriter();
		srsWriter.writeHDAHeader();
		propsDB = new DataBinder();
		propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
		srsWriter.writeHDAProperties(propsDB);
		srsWriter.writeRSHeader("FrozenFoldersResults", temp);
		srsWriter.writeRSRows(temp);
		srsWriter.writeRSEnd();
		srsFilepath = srsWriter.getFilepath();
		srsWriter.close();
		StreamResultSet frozenFoldersResultSet = new StreamResultSet();
		frozenFoldersResultSet.initStandAlone(srsFilepath, "FrozenFoldersResults", propsDB);

		db.putLocal("dObjectType", "folder");
		db.putLocal("dID", "0");
		db.putLocal("dRevLabel", "0");
		db.putLocal("dIsFrozen", "1");
		db.putLocal("dLastModifiedDate", currentDateString);

		for (frozenFoldersResultSet.first(); frozenFoldersResultSet.isRowPresent(); frozenFoldersResultSet.next()) {
			String dFolderID = ResultSetUtils.getValue(frozenFoldersResultSet, "dFolderID");
			String freezeIDs = ResultSetUtils.getValue(frozenFoldersResultSet, "dFreezeID");
			String freezeReasons = ResultSetUtils.getValue(frozenFoldersResultSet, "dFreezeReason");
			db.putLocal("dObjectID", dFolderID);

			if (freezeIDs != null && freezeIDs.length()>0) {
				Vector freezeIDList = RecordsProcessingUtils.parseString(freezeIDs, "##", true);
				Vector freezeReasonList = RecordsProcessingUtils.parseString(freezeReasons, "##", true);
				if (freezeIDList.size() == freezeReasonList.size()) {
					for (int freezeIndex=0; freezeIndex<freezeIDList.size(); freezeIndex++) {
						String freezeID = (String)freezeIDList.elementAt(freezeIndex);
						String freezeReason = (String)freezeReasonList.elementAt(freezeIndex);
						// Some old data may contain empty freezeID's, ignore this data
						if (freezeID != null && freezeID.length()>0) {
							db.putLocal("dFreezeID", freezeID);
							db.putLocal("dFreezeReason", freezeReason);
							ws.addBatch("DfreezeReasonMap", db);
							ws.addBatch("IfreezeReasonMap", db);
							count++;
							totalCount++;
						}
						if (count >= 200) {
							ws.executeBatch();
							count = 0;
							Report.trace("rma.freeze", "Processed " + totalCount + " Folder Items.", null);
						}
					}
				}
			}

			if (freezeIDs.indexOf("##") == -1) {
				// single freeze
				String newFreezeID = RecordsProcessingUtils.createParseStringForSingleItem(freezeIDs);
				String newFreezeReason = RecordsProcessingUtils.createParseStringForSingleItem(freezeReasons);
				db.putLocal("dFolderID", dFolderID);
				db.putLocal("xFreezeID", newFreezeID);
				db.putLocal("xFreezeReason", newFreezeReason);
				ws.addBatch("UfolderFreeze", db);
			}
		}

		ws.executeBatch();
		Report.trace("rma.freeze", "Finished initializing of Freeze Map for Folder Items. Processed " + totalCount + " Items.", null);
		count = 0;
		totalCount = 0;

		ws.releaseConnection();


		// Initialize item map for External Content:
		Report.trace("rma.freeze", "Starting initializing of Freeze Map for External Items.", null);

		db = new DataBinder();

		// Iterate external repositories, processing only the active ones
		DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		for (externalSourceRS.first(); externalSourceRS.isRowPresent(); externalSourceRS.next()) {
			String sourceName = externalSourceRS.getStringValueByName("sourceName");
			String isActive = externalSourceRS.getStringValueByName("isActive");
			String tableName = externalSourceRS.getStringValueByName("tableName");
			if (isActive.equals("1")) {
				selectFrozenDocs = "SELECT ExtItems.dID, ExtItems.dDocName, xFreezeID, xFreezeReason FROM " + tableName + ", " + tableName + "RM WHERE " + tableName + ".dID=" + tableName + "RM.dID AND " + tableName + "RM.xIsFrozen = '1'";

				temp = ws.createResultSetSQL(selectFrozenDocs);
				srsWriter = new StreamResultSetWriter();
				srsWriter.writeHDAHeader();
				propsDB = new DataBinder();
				propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
				srsWriter.writeHDAProperties(propsDB);
				srsWriter.writeRSHeader("FrozenExternalResults", temp);
				srsWriter.writeRSRows(temp);
				srsWriter.writeRSEnd();
				srsFilepath = srsWriter.getFilepath();
				srsWriter.close();
				StreamResultSet frozenExternalResultSet = new StreamResultSet();
				frozenExternalResultSet.initStandAlone(srsFilepath, "FrozenExternalResults", propsDB);

				currentDateString = LocaleUtils.formatODBC(new Date());

				db.putLocal("dObjectType", "record");
				db.putLocal("xIsFrozen", "1");
				db.putLocal("dLastModifiedDate", currentDateString);

				for (frozenExternalResultSet.first(); frozenExternalResultSet.isRowPresent(); frozenExternalResultSet.next()) {
					String dID = ResultSetUtils.getValue(frozenExternalResultSet, "dID");
					String dDocName = ResultSetUtils.getValue(frozenExternalResultSet, "dDocName");
					String xFreezeIDs = ResultSetUtils.getValue(frozenExternalResultSet, "xFreezeID");
					String xFreezeReasons = ResultSetUtils.getValue(frozenExternalResultSet, "xFreezeReason");
					db.putLocal("dID", dID);
					db.putLocal("dObjectID", dDocName);
					db.putLocal("dRevLabel", "0");
					db.putLocal("dSource", sourceName);

					if (xFreezeIDs != null && xFreezeIDs.length()>0) {
						Vector freezeIDList = RecordsProcessingUtils.parseString(xFreezeIDs, "##", true);
						Vector freezeReasonList = RecordsProcessingUtils.parseString(xFreezeReasons, "##", true);
						if (freezeIDList.size() == freezeReasonList.size()) {
							for (int freezeIndex=0; freezeIndex<freezeIDList.size(); freezeIndex++) {
								String freezeID = (String)freezeIDList.elementAt(freezeIndex);
								String freezeReason = (String)freezeReasonList.elementAt(freezeIndex);
								// Some old data may contain empty freezeID's, ignore this data
								if (freezeID != null && freezeID.length()>0) {
									db.putLocal("dFreezeID", freezeID);
									db.putLocal("dFreezeReason", freezeReason);
									ws.addBatch("DfreezeReasonMap", db);
									ws.addBatch("IexternalFreezeReasonMap", db);
									count++;
									totalCount++;
								}

								if (count >= 200) {
									ws.executeBatch();
									count = 0;
									Report.trace("rma.freeze", "Processed " + totalCount + " External Items.", null);
								}
							}
						}
					}
					if (xFreezeIDs.indexOf("##") == -1) {
						// single freeze
						String newFreezeID = RecordsProcessingUtils.createParseStringForSingleItem(xFreezeIDs);
						String newFreezeReason = RecordsProcessingUtils.createParseStringForSingleItem(xFreezeReasons);
						db.putLocal("xFreezeID", newFreezeID);
						db.putLocal("xFreezeReason", newFreezeReason);
						db.putLocal("tableName", tableName + "RM");
						ws.addBatch("UrecordFreeze", db);
					}
				}

			ws.executeBatch();
			}
		}
		Report.trace("rma.freeze", "Finished initializing of Freeze Map for External Items. Processed " + totalCount + " Items.", null);

		ws.releaseConnection();
	}


	/**
	* update the derived metadata of every root folder and its subfolders
	*/
	public void updateAllFolderDerivedMetadata() throws ServiceException,
			DataException
	{
		Workspace ws = m_service.getWorkspace();
		DataBinder db = new DataBinder();
		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

		String query = "QrootFolders";
		ResultSet temp = ws.createResultSet(query, db);
		DataResultSet folderItemResultSet = new DataResultSet();
		folderItemResultSet.copy(temp);
		folderItemResultSet.first();

		folderItemResultSet.first();
		while(folderItemResultSet.isRowPresent())
		{
			String dFolderID = ResultSetUtils.getValue(folderItemResultSet, "dFolderID");
			m_binder.putLocal("dFolderID", dFolderID);
			getDerivedFolderMetadata();
			ws.execute("UfolderDerived", m_binder);

			recursiveUpdateFolderDerivedMetadata();

			folderItemResultSet.next();
		}

		m_binder.setLocalData(oldLocalData);
	}


	/**
	* get a list of folders using a resultset in a binder
	*/
	public void getDerivedFoldersFromResultSet() throws ServiceException,
			DataException
	{
		String folderResultSetName = m_currentAction.getParamAt(0);
		String derivedFolderResultSetName = m_currentAction.getParamAt(1);
		
		DataResultSet folderResultSet = (DataResultSet)m_binder.getResultSet(folderResultSetName);

		DataResultSet derivedFolderResultSet = new DataResultSet();
		derivedFolderResultSet.copyFieldInfo(folderResultSet);

		recursiveGetDerivedFolderList(folderResultSet, derivedFolderResultSet);
		m_binder.addResultSet(derivedFolderResultSetName, derivedFolderResultSet);
	}


	/**
	* recursively iterate the folder tree and gather all the folders beneath the starting point
	*/
	public void recursiveGetDerivedFolderList(DataResultSet parentFolderResultSet, DataResultSet allFolderResultSet) throws ServiceException,
			DataException
	{
		// add the folders passed in to the collected list
		allFolderResultSet.merge("dFolderID", parentFolderResultSet, false);
		
		// recurse into the children of each folder
		parentFolderResultSet.first();

		for(parentFolderResultSet.first(); parentFolderResultSet.isRowPresent(); parentFolderResultSet.next()) {
			String dFolderID = ResultSetUtils.getValue(parentFolderResultSet, "dFolderID");
			DataResultSet grandChildren = CacheHandler.getCachedQuery(dFolderID, m_folderChildrenQuery, m_workspace, m_binder);
			recursiveGetDerivedFolderList(grandChildren, allFolderResultSet);
		}
	}




	/**
	* get a list of records in the folder list provided
	*/
	public void getRecordsInFolders() throws ServiceException,
			DataException
	{
		Workspace ws = m_service.getWorkspace();

		String folderResultSetName = m_currentAction.getParamAt(0);
		String recordResultSetName = m_currentAction.getParamAt(1);
		
		DataResultSet folderResultSet = (DataResultSet)m_binder.getResultSet(folderResultSetName);

		Vector folderList = new Vector();

		folderResultSet.first();

		for(folderResultSet.first(); folderResultSet.isRowPresent(); folderResultSet.next()) {
			String folderID = ResultSetUtils.getValue(folderResultSet, "dFolderID");
			folderList.add(folderID);
		}

		String folderInListString = RecordsProcessingUtils.createInListForStrings(folderList, "''");
		String selectSQL = "SELECT DocMeta.*, Revisions.*, Documents.* FROM DocMeta INNER JOIN Revisions ON DocMeta.dID = Revisions.dID INNER JOIN Documents ON DocMeta.dID = Documents.dID WHERE (Revisions.dStatus <> 'DELETED') AND (Documents.dIsPrimary <> 0) AND (Revisions.dID IN (SELECT DISTINCT RecordsFoldersMap.dID FROM RecordsFoldersMap WHERE RecordsFoldersMap.dFolderID IN (" + folderInListString + ")))";

		ResultSet temp = ws.createResultSetSQL(selectSQL);
		DataResultSet recordResultSet = new DataResultSet();
		recordResultSet.copy(temp);

		recordResultSet.first();
		m_binder.addResultSet(recordResultSetName, recordResultSet);
	}


	public void recursiveUpdateCategoryDerivedMetadata() throws ServiceException, DataException 
	{
		String categoryID = m_binder.get("dCategoryID");
		getDerivedFolderMetadata();

		DataResultSet children = CacheHandler.getCachedQuery(categoryID, m_catChildrenQuery, m_workspace, m_binder);

		TreeSet parentFreezeIDlist = (TreeSet)m_service.getCachedObject("derivedFreezeList");
		if (parentFreezeIDlist == null) {
			parentFreezeIDlist = new TreeSet();
		}

		recursiveUpdateFolderDerivedMetadata(children, parentFreezeIDlist);
	}


	public void recursiveUpdateFolderDerivedMetadata() throws ServiceException, DataException 
	{
		String folderID = m_binder.get("dFolderID");
		DataResultSet children = CacheHandler.getCachedQuery(folderID, m_folderChildrenQuery, m_workspace, m_binder);

		TreeSet parentFreezeIDlist = (TreeSet)m_service.getCachedObject("derivedFreezeList");
		if (parentFreezeIDlist == null) {
			parentFreezeIDlist = new TreeSet();
		}

		if (m_service.isConditionVarTrue("RmaUpdateExternalItemsInFolders") == true) {
			updateExternalItemsInFolders();
		}
		recursiveUpdateFolderDerivedMetadata(children, parentFreezeIDlist);
	}

	
}

/*
 * Creates, upgrades and fills the tables that store related-content link types and links, and
 * carries link data over from older tables. Export reads each older table with SELECT * and writes
 * it as numbered 100-row .hda files plus an export.hda index under the app data directory. Import
 * reads that index, replays each file row by row, renames columns through a translation map and
 * inserts the rows with named workspace queries. Static maps cache document names, link keys and
 * order IDs across calls in the same JVM, and the upgrade methods add any missing columns and fill
 * in their values.
 */
package relatedcontent;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RelatedDBUtils
{
	/**
	 * Column specs for RelatedTypes as {name, type, length}; createFieldInfo reads index 0 as the
	 * name, 1 as the type word and 2 as the length.
	 */
	public static final String[][] m_relatedTypeFields =
	{
		{ "dLinkTypeID", "INT", "4" },
		{ "dLinkClassID", "STRING", "2" },
		{ "dLinkTypeName", "STRING", "50" },
		{ "dLinkTypeDestName", "STRING", "50" },
		{ "dIsLinkByName", "BOOLEAN", "1" },
		{ "dIsSystemLink", "BOOLEAN", "1" }
	};

	/**
	 * Primary key handed to createTable for RelatedTypes.
	 */
	public static final String[] m_relatedTypePrimaryFields =
	{
		"dLinkTypeID"
	};

	/**
	 * Column specs for RelatedContent, in the same {name, type, length} layout as
	 * m_relatedTypeFields.
	 */
	public static final String[][] m_relatedContentFields =
	{
		{ "dLinkKey", "STRING", "50" },
		{ "dLinkTypeID", "INT", "4" },
		{ "dSource", "STRING", "40" },
		{ "dID", "INT", "4" },
		{ "dDocName", "STRING", "40" },
		{ "dOrderID", "INT", "4" },
		{ "dIsParent", "BOOLEAN", "1" },
		{ "dParentSource", "STRING", "40" },
		{ "dParentID", "INT", "4" },
		{ "dParentName", "STRING", "40" },
		{ "dIsMarkedDelete", "BOOLEAN", "1" },
		{ "dNumberLinked", "INT", "4" },
		{ "dLastModifiedDate", "DATE", "8" }
	};

	/**
	 * Composite key of RelatedContent; alterDocNameFields passes it again when widening the name
	 * columns.
	 */
	public static final String[] m_relatedContentPrimaryFields =
	{
		"dLinkKey",
		"dSource",
		"dID"
	};

	/**
	 * Cache of dID to dDocName filled by getDocNameFromID, including "" for IDs with no document;
	 * nothing shown here clears it, so entries live for the life of the class.
	 */
	public static Properties m_docIDNameMap = new Properties();
	/**
	 * Source dID to the link key made for it, so every cross reference from one source document
	 * shares a key and only one parent row is inserted per source.
	 */
	public static Properties m_docIDKeyMap = new Properties();
	/**
	 * Source dID to the next order ID that getNextOrderID will hand out.
	 */
	public static Properties m_docIDOrderMap = new Properties();
	/**
	 * Built lazily by the first importTable call and reused afterwards.
	 */
	public static Properties m_columnTranslationMap = null;
	/**
	 * Zero means the setting has not been read yet.
	 */
	public static int m_relatedContentListMaxLength = 0;

	/**
	 * Tables that do not exist are skipped inside exportTable, so any subset of the three may be
	 * exported.
	 */
	public static void exportRmaLinkTables( Workspace ws,
		IdcExtendedLoader loader ) throws DataException, ServiceException
	{
		exportTable( ws, loader, "RmaLinkTypes" );
		exportTable( ws, loader, "RmaLinks" );
		exportTable( ws, loader, "RmaCrossRefs" );
	}

	public static int getRelatedContentListMaxLength()
	{
		// Zero is the not-yet-read marker, so a configured value of 0 is read again on every call;
		// the default is 2000.
		if( m_relatedContentListMaxLength == 0 )
		{
			m_relatedContentListMaxLength = SharedObjects.getEnvironmentInt(
				"xRelatedContentList:maxLength", 2000 );
		}

		return m_relatedContentListMaxLength;
	}

	public static void exportTable( Workspace ws, IdcExtendedLoader loader,
		String tableName ) throws DataException, ServiceException
	{
		// A missing table writes nothing, not even an export.hda index, which importTable then
		// treats as nothing to import.
		boolean isTableExists = loader.doesDBTableExist( tableName );
		if( isTableExists == false )
		{
			return;
		}

		// Delete and recreate all old .hda files
		String exportDir = DirectoryLocator.getAppDataDirectory() +
			"relatedcontent/exports/" + tableName.toLowerCase() + "/";
		File exportFile = new File( exportDir );
		// The directory is made if absent and then emptied, so each export starts from an empty
		// folder.
		FileUtils.checkOrCreateDirectory( exportDir, 4 );
		FileUtils.deleteDirectory( exportFile, false );

		// totalRows comes from a separate COUNT query and is only written to the index and used
		// for progress text; the file count comes from the rows actually read.
		int totalRows = getNumTableRows( ws, tableName );
		String message = LocaleResources.getString(
			"csRelatedContentExportingTable", null, tableName, "" + totalRows );
		Report.trace( "relatedcontent", message, null );

		String sql = "SELECT * FROM " + tableName;
		ResultSet rset = ws.createResultSetSQL( sql );

		// Example: 250 rows give export1.hda with rows 1-100, export2.hda with 101-200 and
		// export3.hda with the last 50, and curFile ends at 3.
		int curFile = 0;
		int curRow = 0;
		int numRowsPerFile = 100;

		int numFields = rset.getNumFields();
		DataResultSet exportSet = null;

		rset.first();
		while( rset.isRowPresent() == true )
		{
			// A fresh result set is started at the first row of each batch, so each file holds
			// only its own rows.
			if( curRow == 0 )
			{
				exportSet = new DataResultSet();
				exportSet.copyFieldInfo( rset );
			}

			++curRow;
			Vector row = exportSet.createEmptyRow();
			// Values are copied as strings by column index into a row shaped like the source's
			// fields.
			for( int i = 0; i < numFields; ++i )
			{
				String fieldValue = rset.getStringValue( i );
				row.setElementAt( fieldValue, i );
			}

			exportSet.addRow( row );

			// Export the result set if we have enough rows
			if( curRow == numRowsPerFile )
			{
				// Resetting to 0 makes the next row start a new batch.
				curRow = 0;
				++curFile;
				exportResultSet( exportDir, tableName, exportSet, curFile );
			}

			rset.next();
		}

		// Export last few rows.
		if( curRow > 0 )
		{
			// When the row count is an exact multiple of 100, curRow is 0 here and no empty file
			// is written; an empty table yields curFile 0 and only the index.
			++curFile;
			exportResultSet( exportDir, tableName, exportSet, curFile );
		}

		// This index is what importTable reads to know how many export<n>.hda files to load.
		DataBinder binder = new DataBinder();
		binder.putLocal( "numExportFiles", "" + curFile );
		binder.putLocal( "numExportRows", "" + totalRows );
		ResourceUtils.serializeDataBinder( exportDir, "export.hda", binder,
			true, false );
	}

	public static int getNumTableRows( Workspace ws, String tableName )
		throws DataException
	{
		String sql = "SELECT COUNT(*) AS numRows FROM " + tableName;
		ResultSet rset = ws.createResultSetSQL( sql );
		// The count is read from the numRows alias, with 0 passed as the default.
		int totalRows = RelatedCommonUtils.getIntValue( rset, "numRows", 0 );
		return totalRows;
	}

	public static void exportResultSet( String exportDir, String tableName,
		DataResultSet drset, int fileNumber ) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		// The batch is stored under the table name so importTable can fetch it by the same name.
		binder.addResultSet( tableName, drset );
		String fileName = "export" + fileNumber + ".hda";

		ResourceUtils.serializeDataBinder( exportDir, fileName, binder, true,
			false );
	}

	/**
	 * Each table is created only if it is missing, so calling this again is harmless.
	 */
	public static void createRelatedContentTables( Workspace ws,
		IdcExtendedLoader loader ) throws DataException
	{
		createTable( ws, loader, "RelatedTypes", m_relatedTypeFields,
			m_relatedTypePrimaryFields );
		createTable( ws, loader, "RelatedContent", m_relatedContentFields,
			m_relatedContentPrimaryFields );
	}

	public static boolean doesDBTableExists( Workspace ws, String tableName )
		throws DataException
	{
		String[] dbTables = ws.getTableList();
		return WorkspaceUtils.doesTableExist( ws, tableName, dbTables );
	}

	public static void createTable( Workspace ws, IdcExtendedLoader loader,
		String tableName, String[][] fields, String[] primaryFields )
		throws DataException
	{
		// Only the table's existence is checked; an existing table with different columns is left
		// as is.
		if( doesDBTableExists( ws, tableName ) == true )
		{
			return;
		}

		String message = LocaleResources.getString( "csRelatedContentCreatingTable",
			null, tableName );
		Report.trace( "relatedcontent", message, null );

		int numFields = fields.length;
		FieldInfo[] fieldInfos = new FieldInfo[numFields];
		for( int i = 0; i < numFields; ++i )
		{
			FieldInfo fi = createFieldInfo( fields[i] );
			fieldInfos[i] = fi;
		}

		ws.createTable( tableName, fieldInfos, primaryFields );
	}

	/**
	 * Example: {"dLinkKey","STRING","50"} gives name dLinkKey, maxLen 50 and type code 6 by the
	 * final else; a length that does not parse becomes 30, and every field is marked fixed length.
	 */
	public static FieldInfo createFieldInfo( String[] fieldValues )
	{
		FieldInfo fi = new FieldInfo();
		fi.m_name = fieldValues[0];
		fi.m_isFixedLen = true;
		fi.m_maxLen = NumberUtils.parseInteger( fieldValues[2], 30 );

		String fieldTypeStr = fieldValues[1];
		if( fieldTypeStr.equals( "INT" ) == true )
		{
			fi.m_type = 3;
		}
		else if( fieldTypeStr.equals( "BOOLEAN" ) == true )
		{
			fi.m_type = 1;
		}
		else if( fieldTypeStr.equals( "DATE" ) == true )
		{
			fi.m_type = 5;
		}
		else
		{
			fi.m_type = 6;
		}

		return fi;
	}

	public static void importRmaLinkTables( Workspace ws ) throws DataException,
		ServiceException
	{
		int numTypes = getNumTableRows( ws, "RelatedTypes" );
		int numRelated = getNumTableRows( ws, "RelatedContent" );

		// Each import runs only while its target table is empty, so a rerun after a successful
		// import inserts nothing more; both counts are taken before any import, so RmaCrossRefs
		// still runs after RmaLinks has added rows.
		if( numTypes == 0 )
		{
			importTable( ws, "RmaLinkTypes" );
		}
		if( numRelated == 0 )
		{
			importTable( ws, "RmaLinks" );
			importTable( ws, "RmaCrossRefs" );
		}
	}

	public static void importTable( Workspace ws, String tableName )
		throws DataException, ServiceException
	{
		//Build column translation map if it does not exist
		if( m_columnTranslationMap == null )
		{
			// The map is filled from the shared RelatedContent_ColumnTranslation table, column to
			// alias; Properties keys match case exactly.
			m_columnTranslationMap = new Properties();
			DataResultSet columnSet = SharedObjects.getTable(
				"RelatedContent_ColumnTranslation" );
			columnSet.first();
			while( columnSet.isRowPresent() == true )
			{
				String column = ResultSetUtils.getValue( columnSet, "column" );
				String alias = ResultSetUtils.getValue( columnSet, "alias" );
				m_columnTranslationMap.put( column, alias );

				columnSet.next();
			}

			// Add a few properties that map different cases
			m_columnTranslationMap.put( "DLINKTYPESECONDNAME",
				"dLinkTypeSecondName" );
			// Extra upper-case spellings added by hand next to the table's entries.
			m_columnTranslationMap.put( "DISSYSTEM", "dIsSystem" );
			m_columnTranslationMap.put( "DREFID", "dRefID" );
		}

		// Same path that exportTable writes its index to.
		String exportFilePath = DirectoryLocator.getAppDataDirectory() +
			"relatedcontent/exports/" + tableName.toLowerCase() + "/export.hda";
		File exportFile = new File( exportFilePath );
		// No index means the table was never exported, so the import is skipped silently.
		if( exportFile.exists() == false )
		{
			return;
		}

		String exportDir = FileUtils.getDirectory( exportFilePath );
		String exportFileName = "export.hda";

		DataBinder binder = new DataBinder();
		// The false flag is used here to load the index into binder, whereas exportTable passes
		// true to write it.
		ResourceUtils.serializeDataBinder( exportDir, exportFileName, binder,
			false, false );

		int numFiles = RelatedCommonUtils.getIntValue( binder,
			"numExportFiles", 0 );
		int totalRows = RelatedCommonUtils.getIntValue( binder,
			"numExportRows", 0 );

		if( totalRows > 0 )
		{
			String message = LocaleResources.getString(
				"csRelatedContentImportingTable", null, tableName );
			Report.trace( "relatedcontent", message, null );
		}

		// curRow counts from 1 across all files, not per file, so progress covers the whole table.
		int curRow = 1;
		for( int i = 1; i <= numFiles; ++i )
		{
			String curFileName = "export" + i + ".hda";
			// The same binder is reused; after each file loads, its rows are fetched under the
			// table name.
			ResourceUtils.serializeDataBinder( exportDir, curFileName, binder,
				false, false );
			DataResultSet drset = (DataResultSet)binder.getResultSet(
				tableName );

			// A file without a result set under the table name is skipped.
			if( drset != null )
			{
				drset.first();
				while( drset.isRowPresent() == true )
				{
					Properties rowProps = drset.getCurrentRowProps();
					importRowValues( ws, tableName, rowProps, curRow,
						totalRows );

					++curRow;
					drset.next();
				}
			}
		}
	}

	public static void importRowValues( Workspace ws, String tableName,
		Properties rowProps, int curRow, int totalRows ) throws DataException,
		ServiceException
	{
		// Traces once per 500 rows. Example with totalRows 620: curRow 1 reports 1 to 500 of 620,
		// curRow 501 reports 501 to 620 because endRow 1000 is clipped to the total.
		if( ( ( curRow - 1 ) % 500 ) == 0 )
		{
			int endRow = curRow - 1 + 500;
			if( endRow > totalRows )
			{
				endRow = totalRows;
			}

			String[] msgStrings = new String[3];
			msgStrings[0] = "" + curRow;
			msgStrings[1] = "" + endRow;
			msgStrings[2] = "" + totalRows;

			String message = LocaleResources.getString(
				"csRelatedContentImportingRows", null, (Object[])msgStrings );
			Report.trace( "relatedcontent", message, null );
		}

		// Translate all of the column names using the translation map.
		Properties mappedRowProps = new Properties();
		Enumeration en = rowProps.keys();
		while( en.hasMoreElements() == true )
		{
			String column = (String)en.nextElement();
			String value = rowProps.getProperty( column );
			// Columns with no entry in the translation map keep their original name.
			String alias = m_columnTranslationMap.getProperty( column );
			if( alias != null )
			{
				mappedRowProps.put( alias, value );
			}
			else
			{
				mappedRowProps.put( column, value );
			}
		}
		rowProps = mappedRowProps;

		// After the below call, don't use "rowProps.put(...)" any more.
		// Instead, use "binder.putLocal(..)" since the insert statements will
		// use the local data of the binder.
		if( tableName.equals( "RmaLinkTypes" ) )
		{
			// Table names other than these three are translated but never inserted.
			importRmaLinkTypesRow( ws, rowProps );
		}
		else if( tableName.equals( "RmaLinks" ) )
		{
			importRmaLinksRow( ws, rowProps );
		}
		else if( tableName.equals( "RmaCrossRefs" ) )
		{
			importRmaCrossRefsRow( ws, rowProps );
		}
	}

	public static void importRmaLinkTypesRow( Workspace ws, Properties rowProps )
		throws DataException
	{
		DataBinder binder = new DataBinder();
		// The mapped row becomes the binder's local data, so the insert query sees every
		// translated column plus the values set below.
		binder.m_localData = rowProps;

		// The older destination-name and system-flag columns are copied into the new column names,
		// and link-by-name is forced off.
		String destName = rowProps.getProperty( "dLinkTypeSecondName" );
		binder.putLocal( "dLinkTypeDestName", destName );

		String isSystem = rowProps.getProperty( "dIsSystem" );
		binder.putLocal( "dIsSystemLink", isSystem );
		binder.putLocal( "dIsLinkByName", "0" );

		ws.execute( "IrelatedType", binder );
	}

	public static void importRmaLinksRow( Workspace ws, Properties rowProps )
		throws DataException, ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.m_localData = rowProps;
		// Every imported link is marked as source CS, not deleted, and with dNumberLinked 0 for
		// addNumberLinkedField to fill later.
		binder.putLocal( "dSource", "CS" );
		binder.putLocal( "dIsMarkedDelete", "0" );

		String parentID = rowProps.getProperty( "dParentID" );
		// An empty parent ID becomes parent -1 with empty source and name; otherwise the parent's
		// dDocName is looked up from its dID.
		if( parentID.equals( "" ) == false )
		{
			binder.putLocal( "dParentSource", "CS" );
			binder.putLocal( "dParentID", parentID );

			// Get the dDocName from the parent's dID
			String parentName = getDocNameFromID( ws, parentID );
			binder.putLocal( "dParentName", parentName );
		}
		else
		{
			binder.putLocal( "dParentSource", "" );
			binder.putLocal( "dParentID", "-1" );
			binder.putLocal( "dParentName", "" );
		}

		binder.putLocal( "dNumberLinked", "0" );
		ws.execute( "IrelatedContent", binder );
	}

	public static void importRmaCrossRefsRow( Workspace ws, Properties rowProps )
		throws DataException, ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.m_localData = rowProps;
		// Values shared by the parent row and the child row inserted below.
		binder.putLocal( "dSource", "CS" );
		binder.putLocal( "dParentSource", "CS" );
		binder.putLocal( "dIsMarkedDelete", "0" );
		binder.putLocal( "dNumberLinked", "0" );

		// dID is actually dDocID. We must convert to dDocName.
		String docID = rowProps.getProperty( "dID" );

		// A source ID with no document name drops the whole cross reference.
		String docName = getDocNameFromID( ws, docID );
		if( docName.equals( "" ) == true )
		{
			return;
		}
		// Example: doc 10 referring to 20 and then 30 inserts a parent row (new key K, dID 10,
		// order 1), then child 20 with order 2 and child 30 with order 3, all under K.
		String linkKey = m_docIDKeyMap.getProperty( docID );
		if( linkKey == null )
		{
			// Create a new link entry for the parent.
			linkKey = RelatedContentUtils.generateKey( ws );
			m_docIDKeyMap.put( docID, linkKey );
			binder.putLocal( "dLinkKey", linkKey );
			binder.putLocal( "dDocName", docName );
			binder.putLocal( "dOrderID", "1" );
			binder.putLocal( "dIsParent", "1" );
			binder.putLocal( "dParentID", docID );
			binder.putLocal( "dParentName", docName );
			// The parent row is inserted before the referenced document is checked, so a source
			// whose references all fail still gets a parent row.
			ws.execute( "IrelatedContent", binder );
		}

		// dRefID is read from the local data, which is the translated row, since DREFID is mapped
		// to dRefID.
		String refDocID = binder.getLocal( "dRefID" );
		// A referenced ID with no document name skips only this child row.
		String refDocName = getDocNameFromID( ws, refDocID );
		if( refDocName.equals( "" ) == true )
		{
			return;
		}

		binder.putLocal( "dLinkKey", linkKey );
		binder.putLocal( "dID", refDocID );
		binder.putLocal( "dDocName", refDocName );
		binder.putLocal( "dIsParent", "0" );
		binder.putLocal( "dParentID", docID );
		binder.putLocal( "dParentName", docName );

		// Order IDs count per source document across all of its cross references.
		String orderID = getNextOrderID( docID );
		binder.putLocal( "dOrderID", orderID );

		ws.execute( "IrelatedContent", binder );
	}

	public static String getDocNameFromID( Workspace ws, String docID )
		throws DataException, ServiceException
	{
		String docName = null;
		try
		{
			// Since some docs may be referenced more than once, find the one
			// docName and then cache it.
			docName = m_docIDNameMap.getProperty( docID );
			// Lookups that find no document are cached as "", so callers can test for "" rather
			// than null.
			if( docName == null )
			{
				ResultSet rset = RelatedDocUtils.getDocInfo( ws, docID );
				if( rset.isEmpty() == true )
				{
					docName = "";
				}
				else
				{
					docName = ResultSetUtils.getValue( rset, "dDocName" );
				}
				// Not reached when getDocInfo throws, so failed lookups are not cached and are
				// tried again next time.
				m_docIDNameMap.put( docID, docName );
			}
		}
		catch( DataException e )
		{
			// A DataException is turned into "", which callers treat as a missing document and
			// skip the row.
			docName = "";
		}
		return docName;
	}

	public static String getNextOrderID( String docID ) throws DataException
	{
		// Returns the current value and stores the one after it. First call for a doc: "2" is
		// returned and "3" stored; the next call returns "3" and stores "4".
		String orderID = m_docIDOrderMap.getProperty( docID );
		if( orderID == null )
		{
			// If we did not find a docID, then this is the first reference to
			// the doc, so the next order ID will be located at index=2.
			orderID = "2";
		}

		int nextOrderInt = NumberUtils.parseInteger( orderID, 1 );
		++nextOrderInt;
		String nextOrderID = "" + nextOrderInt;
		m_docIDOrderMap.put( docID, nextOrderID );

		return orderID;
	}

	public static void addSystemRelatedTypes( Workspace ws ) throws DataException
	{
		int numRows = getNumTableRows( ws, "RelatedTypes" );
		// System types are seeded only into an empty RelatedTypes table.
		if( numRows > 0 )
		{
			return;
		}

		DataBinder binder = new DataBinder();
		DataResultSet drset = SharedObjects.getTable( "RelatedSystemTypes" );
		drset.first();
		while( drset.isRowPresent() == true )
		{
			Properties rowProps = drset.getCurrentRowProps();
			// Each row's properties replace the binder's local data before the insert runs.
			binder.setLocalData( rowProps );
			ws.execute( "IrelatedTypeBeforeUpgrade", binder );

			drset.next();
		}
	}

	public static void updateSystemRelatedTypesCheckinDesc( Workspace ws )
		throws DataException
	{
		DataBinder binder = new DataBinder();
		DataResultSet drset = SharedObjects.getTable( "RelatedSystemTypes" );
		drset.first();
		while( drset.isRowPresent() == true )
		{
			Properties rowProps = drset.getCurrentRowProps();
			binder.setLocalData( rowProps );
			ws.execute( "UrelatedTypeCheckinDesc", binder );

			drset.next();
		}
	}

	public static void updateCustomRelatedTypesCheckinDesc( Workspace ws )
		throws DataException
	{
		DataBinder binder = new DataBinder();
		// A single query run with an empty binder.
		ws.execute( "UCustomRelatedTypeCheckinDesc", binder );
	}

	/**
	 * Adds dNumberLinked column to the RelatedContent table, if not present,
	 * and populates that column for the entire table.
	 *
	 */
	public static void addNumberLinkedField( Workspace ws,
		IdcExtendedLoader prog ) throws DataException
	{
		// Make dNumberLinked column only if not already present
		String message = LocaleResources.getString(
			"csRelatedContentInitNumberLinked", null );
		Report.trace( "relatedcontent", message, null );

		boolean isExists = false;
		FieldInfo[] fieldInfos = ws.getColumnList( "RelatedContent" );
		int numFields = fieldInfos.length;
		for( int i = 0; i < numFields; ++i )
		{
			// Matched ignoring case here, while the other upgrade methods compare column names
			// exactly.
			if( fieldInfos[i].m_name.equalsIgnoreCase( "dNumberLinked" ) )
			{
				isExists = true;
				break;
			}
		}

		if( isExists == false )
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = "dNumberLinked";
			fi.m_type = 3;
			fi.m_isFixedLen = true;
			fi.m_maxLen = 4;

			fieldInfos = new FieldInfo[1];
			fieldInfos[0] = fi;
			ws.alterTable( "RelatedContent", fieldInfos, null, null );
		}

		// Runs with no binder before the counting passes below.
		ws.execute( "UrelatedContentInitNumLinked", null );

		//Get set of keys with dNumberLinked==0 and number of rows for each key. Use these to populate dNumberLinked.
		int numTries = 0;
		DataBinder binder = new DataBinder();
		// Each pass reads the keys whose dNumberLinked is still 0, counts the rows per key and
		// writes that count; it ends when no such keys remain and throws after 20 passes.
		while( true )
		{
			++numTries;
			if( numTries > 20 )
			{
				throw new DataException(
					"Error initializing the 'dNumberLinked' database field." );
			}

			//Get resultset of keys with uninitialized values for dNumberLinked
			ResultSet rset = ws.createResultSet( "QrelatedContentNumLinkedZero",
				null );
			if( rset.isEmpty() == true )
			{
				return;
			}

			//Copy result set into a data result set so we don't lose fields when creating new resultsets in loop below
			DataResultSet drset = new DataResultSet();
			drset.copy( rset );
			drset.first();
			while( drset.isRowPresent() == true )
			{
				String linkKey = ResultSetUtils.getValue( drset, "dLinkKey" );
				// The binder is reused across keys; dLinkKey and dNumberLinked are overwritten on
				// every row.
				binder.putLocal( "dLinkKey", linkKey );

				//Get number of rows with this key
				rset = ws.createResultSet( "QrelatedContentCountByKey", binder );
				int numRows = RelatedCommonUtils.getIntValue( rset, "numRows",
					0 );
				binder.putLocal( "dNumberLinked", "" + numRows );

				ws.execute( "UrelatedContentNumLinkedByKey", binder );

				drset.next();
			}
		}
	}

	/**
	 * Adds dRevisionID column to RelatedContent table, if not present, and
	 * initializes it. Also executes the UrelatedContentRevisionIDByDID update.
	 *
	 */
	public static void addDocRevisionIdField( Workspace ws,
		IdcExtendedLoader prog ) throws DataException
	{
		boolean isExists = false;
		FieldInfo[] fieldInfos = ws.getColumnList( "RelatedContent" );
		int numFields = fieldInfos.length;
		for( int i = 0; i < numFields; ++i )
		{
			// Exact, case-sensitive match of the column name.
			if( fieldInfos[i].m_name.equals( "dRevisionID" ) )
			{
				isExists = true;
				break;
			}
		}

		if( isExists == false )
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = "dRevisionID";
			fi.m_type = 3;
			fi.m_isFixedLen = true;
			fi.m_maxLen = 4;

			fieldInfos = new FieldInfo[1];
			fieldInfos[0] = fi;
			ws.alterTable( "RelatedContent", fieldInfos, null, null );
		}

		// Runs with no binder before the per-dID updates below.
		ws.execute( "UrelatedContentInitRevisionID", null );

		//copy result set into a data result set so we don't lose fields when creating new resultsets below
		DataBinder binder = new DataBinder();
		ResultSet rset = ws.createResultSet( "QrelatedContentRevisionIDOne",
			null );
		DataResultSet drset = new DataResultSet();
		drset.copy( rset );
		drset.first();

		while( drset.isRowPresent() == true )
		{
			String dID = ResultSetUtils.getValue( drset, "dID" );
			binder.putLocal( "dID", dID );

			// Reads each row's dRevisionID, using 1 when none is found, and writes it for that dID
			// in a single pass with no retry.
			int revisionID = RelatedCommonUtils.getIntValue( drset,
				"dRevisionID", 1 );
			binder.putLocal( "dRevisionID", "" + revisionID );

			ws.execute( "UrelatedContentRevisionIDByDID", binder );

			drset.next();
		}
	}

	/**
	 * Makes VARCHAR lengths larger for dDocName and dParentName in
	 * RelatedContent table. VARCHAR(100).
	 *
	 */
	public static void alterDocNameFields( Workspace ws ) throws DataException
	{
		// Both columns are redeclared with type code 6 and length 100, and the table's primary key
		// is passed along with them.
		FieldInfo[] updateCols = new FieldInfo[2];
		updateCols[0] = new FieldInfo();
		updateCols[0].m_name = "dDocName";
		updateCols[0].m_isFixedLen = true;
		updateCols[0].m_maxLen = 100;
		updateCols[0].m_type = 6;

		updateCols[1] = new FieldInfo();
		updateCols[1].m_name = "dParentName";
		updateCols[1].m_isFixedLen = true;
		updateCols[1].m_maxLen = 100;
		updateCols[1].m_type = 6;

		ws.alterTable( "RelatedContent", updateCols, null,
			m_relatedContentPrimaryFields );
	}

	/**
	 * Records when links are created so that we can easily find the
	 * ones created recently. Records the date separately from the docs
	 * themselves. Sets the current date on all rows after adding the column.
	 *
	 */
	public static void addLastModifiedDate( Workspace ws,
		ExecutionContext ctxt ) throws DataException
	{
		// add field
		boolean isExists = false;
		FieldInfo[] fieldInfos = ws.getColumnList( "RelatedContent" );
		int numFields = fieldInfos.length;
		for( int i = 0; i < numFields; ++i )
		{
			// Exact, case-sensitive match of the column name.
			if( fieldInfos[i].m_name.equals( "dLastModifiedDate" ) )
			{
				isExists = true;
				break;
			}
		}

		if( isExists == false )
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = "dLastModifiedDate";
			fi.m_type = 5;
			fi.m_isFixedLen = true;
			fi.m_maxLen = 8;

			fieldInfos = new FieldInfo[1];
			fieldInfos[0] = fi;
			ws.alterTable( "RelatedContent", fieldInfos, null, null );

			// set all the dates in the column to the same date (current)
			// we're only trying to get relatively recent links with this column
			Date currentDate = new Date();
			// Existing rows are stamped only when the column is newly added; the date is formatted
			// with the ODBC format and written straight into the SQL.
			String currentDateStr = LocaleResources.m_odbcFormat.format(
				currentDate, null );
			String sql = "UPDATE RelatedContent SET dLastModifiedDate = " +
				currentDateStr;
			ws.executeSQL( sql );
		}
	}

	/**
	 * Adds columns to RelatedTypes table that hold descriptive names for new
	 * checkin checkbox.
	 *
	 */
	public static void addLinkTypeCheckinDesc( Workspace ws,
		ExecutionContext ctxt )
		throws DataException
	{
		boolean isExists = false;
		// Each of the two columns is checked and added on its own, so a table that has only the
		// first still gets the second.
		FieldInfo[] fieldInfos = ws.getColumnList( "RelatedTypes" );
		int numFields = fieldInfos.length;
		for( int i = 0; i < numFields; ++i )
		{
			if( fieldInfos[i].m_name.equals( "dLinkTypesCheckinDestName" ) )
			{
				isExists = true;
				break;
			}
		}
		if( isExists == false )
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = "dLinkTypesCheckinDestName";
			fi.m_type = 6;
			fi.m_isFixedLen = true;
			fi.m_maxLen = 150;

			fieldInfos = new FieldInfo[1];
			fieldInfos[0] = fi;
			ws.alterTable( "RelatedTypes", fieldInfos, null, null );
		}
		// else, column dLinkTypesCheckinDestName already exists

		// check to see if the column already exists before creating it.
		isExists = false;
		// The column list is read again before the second check.
		fieldInfos = ws.getColumnList( "RelatedTypes" );
		numFields = fieldInfos.length;
		for( int i = 0; i < numFields; ++i )
		{
			if( fieldInfos[i].m_name.equals( "dLinkTypesCheckinDestName2" ) )
			{
				isExists = true;
				break;
			}
		}
		if( isExists == false )
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = "dLinkTypesCheckinDestName2";
			fi.m_type = 6;
			fi.m_isFixedLen = true;
			fi.m_maxLen = 150;

			fieldInfos = new FieldInfo[1];
			fieldInfos[0] = fi;
			ws.alterTable( "RelatedTypes", fieldInfos, null, null );
		}
		// else, column dLinkTypesCheckinDestName2 already exists
	}

	public static Object idcVersionInfo( Object arg )
	{
		// Returns a fixed release-description string; the argument is not used.
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
	}
}

/*
 * Builds a file-based archive of content items in steps driven by request values in m_binder.
 * startCustomArchive creates the archive root with archive.hda and a state.hda that holds
 * counters, paths and settings. addFileToCustomArchive copies each primary file, and an optional
 * alternate file, into a numbered vault sub folder and appends its DOC_INFO row to a metadata .hda
 * file kept per sub folder. customArchiveComplete marks the last metadata file, writes
 * docmetadefinition.hda and the exports list, and registers the archive in the default collection;
 * importCustomArchive then merges archive.hda into the binder for import. Every step that reads or
 * writes state.hda reserves the archive root first and releases it in a finally block, and each
 * step relies on state left by the one before, so startCustomArchive must run first.
 */
package norrano.customarchivegenerator;

import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseStringException;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.SerializeTable;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.archive.ArchiveUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Service handler whose public methods act on one archive named by aArchiveName; they share no
 * instance fields, only the state.hda file in the archive root.
 */
public class CustomArchiveGeneratorHandler extends ServiceHandler {
  /**
   * Static, so the value set by init is seen by every instance of the handler; it starts at 4 and
   * init can only change it to 2.
   */
  static protected int m_tranType = 4;

  /**
   * Runs the base initialisation first, then checks the DisableSoftTran environment flag; with no
   * such flag the default false keeps the value at 4.
   */
  @Override
  public void init(Service service) throws ServiceException,
      DataException {
    super.init(service);

    // switch to the standard transaction type when the environment
    // variable DisableSoftTran is set.
    if (SharedObjects.getEnvValueAsBoolean("DisableSoftTran", false)) {
      m_tranType = 2;
    }
  }

  /**
	* Starts a new native file archive by creating the root directory named
	* after the aArchiveName parameter passed in. 	 */
  public void startCustomArchive() 
    throws ServiceException, DataException, IOException
  {
		// Get parameters passed in 
    String archiveName = m_binder.get( "aArchiveName" );
    // The name becomes a directory under the root, so a value with a slash, a backslash, "." or
    // ".." is rejected before any path is built from it.
    checkPathSegment( archiveName, "aArchiveName" );
    // An empty or missing aArchiveRootDir:Path falls back to the default collection directory; the
    // name is lower-cased into the folder name.
    String archiveRootDirPath = getArchivePathRoot( 
      m_binder.getAllowMissing( "aArchiveRootDir:Path" ), 
      archiveName );
    File archiveRootDir = new File( archiveRootDirPath );
    // A new archive is set up only when the root folder is absent; an existing one is accepted
    // only if its saved AllowUpdates is true.
    if ( !archiveRootDir.exists() ) 
    {
      // create root directory
      FileUtils.checkOrCreateDirectoryPrepareForLocks( 
        archiveRootDirPath, 0, true );
      
			// write out archive.hda 
      DataBinder archiveData = new DataBinder();
      archiveData.putLocal( "IDC_Name", 
        SharedObjects.getEnvironmentValue( "IDC_Name" ) );

      // archive.hda is written before the lock is taken, and the try block below reads it back to
      // add aTranslateDate.
      ArchiveUtils.writeArchiveFile(archiveRootDirPath, archiveData, true);
      
      // Reserve the directory
      FileUtils.reserveDirectory( archiveRootDirPath );

      // Everything that writes to the reserved directory sits in this try, so the finally releases
      // the lock even when a step throws.
      try
      {
				// write out archive state information
        DataBinder archive = 
          ResourceUtils.readDataBinder( archiveRootDirPath, "archive.hda" );
        archive.putLocal("aTranslateDate", "1");
        ResourceUtils.serializeDataBinder( 
          archiveRootDirPath, "archive.hda", archive, true, false );
        
        DataBinder state = new DataBinder();
        
        // create the archive date sub dir
        // name is the time stamp rendered as a string
        String timeStamp = getTSDirName();
        // The leading slash is kept, because later paths are built by appending this value
        // directly to the root path.
        String archiveDateSubDirPath = "/" + timeStamp;
        state.putLocal("ArchiveDateSubDirPath", archiveDateSubDirPath);
        File tsDir = new File(archiveRootDirPath + archiveDateSubDirPath);
        // The mkdir result is not checked; a failure surfaces later when files are copied into
        // this folder.
        boolean success = tsDir.mkdir();
        
        // The sub folder and vault paths stay empty until createCustomArchiveSubFolderEx fills
        // them.
        state.putLocal("ArchiveSubFolderCounterSubDirPath", "");
        state.putLocal("ArchiveVaultSubDirPath", "");
        
        // date format supplied by the caller
        // TO DO: get LocaleBatchLoadDateFormat and set with that so that we don't
        // cause extra parsing when importing.
        String dateFormat = m_binder.get("aArchiveDateFormat");
        // m_binder.get is used here rather than getAllowMissing, so the request must supply
        // aArchiveDateFormat; addFileToCustomArchive later passes this value to
        // IdcDateFormat.init.
        state.putLocal("ArchiveDateFormat", dateFormat);
        
        String allowUpdates = m_binder.getAllowMissing("aArchiveAllowUpdates");
        // A missing or empty value is stored as "false", so a second start with the same name then
        // fails.
        if (allowUpdates == null || allowUpdates.length() == 0) allowUpdates = "false";
        state.putLocal("AllowUpdates", allowUpdates);
        
        // initialize remaining state variables
        state.putLocal("ArchiveSubFolderCounter", "0");
        // NumberOfFiles and MetaDataFileCounter start at "0"; addFileToCustomArchive parses
        // NumberOfFiles as an int on each call.
        state.putLocal("MetaDataFileCounter", "0");
        // An empty ArchiveMetaDataFilePath tells addFileToCustomArchive to create a new metadata
        // file rather than append to one.
        state.putLocal("ArchiveMetaDataFilePath", "");
        state.putLocal("ArchiveIsLastMetaDataFilePath", "");
        state.putLocal("ArchiveIsLastMetaDataFileName", "");
        state.putLocal("NumberOfFiles", "0");
        
        String isManaged = m_binder.getAllowMissing("aArchiveIsManaged");
        // Archives are managed by default, meaning addFileToCustomArchive opens sub folders by
        // itself.
        if (isManaged == null || isManaged.length() == 0)
          isManaged= "true";
        state.putLocal("IsManaged", isManaged);
        
        // Default metadata from the request is stored with the state so every later
        // addFileToCustomArchive call can fill blank DOC_INFO fields from it.
        DataResultSet defaultMetaData = (DataResultSet) 
            m_binder.getResultSet("DEFAULT_METADATA");
        if (defaultMetaData == null)
        {
          // An empty result set keeps later merges working when the caller sends no defaults.
          defaultMetaData = new DataResultSet();
        }
        state.addResultSet("DEFAULT_METADATA", defaultMetaData);
        
        // create this list to track meta data files and then add to the export file
        // when we are done
        state.addResultSet("METADATA_FILE_PATHS", 
            new DataResultSet(new String[] {"metaDataFilePath"}));
        
        String archiveItemsInSubFolder = 
            m_binder.getAllowMissing("aArchiveItemsInSubFolder");
        // Zero means that a managed archive puts all files in one sub folder.
        if (archiveItemsInSubFolder == null || archiveItemsInSubFolder.length() == 0) 
            archiveItemsInSubFolder = "0";
        state.putLocal("ArchiveItemsInSubFolder", archiveItemsInSubFolder );
        
        ResourceUtils.serializeDataBinder( 
          archiveRootDirPath, "state.hda", 
          state, true, false );
      }
      finally
      {
        // release the directory lock
        FileUtils.releaseDirectory( archiveRootDirPath );
      }
    } 
    else 
    {
      // archive folder exists - check state
      DataBinder state = ResourceUtils.readDataBinder( archiveRootDirPath, "state.hda" );
      
      // A missing AllowUpdates reads as false, so an old state.hda without the key still blocks
      // reuse.
      boolean allowUpdates = StringUtils.convertToBool(
          state.getAllowMissing("AllowUpdates"), false);
      
			if(!allowUpdates)
      	throw new ServiceException( null, LocaleUtils.encodeMessage(
      		"csArchiverDirectoryExists", null, archiveRootDirPath ) );
    }
  }

  /**
	* Creates an archive sub directory under the archive date directory.
	* The number of files in each sub directory should be as determined by the 
   * ArchiveItemsInSubFolder archive state variable.
	* This is the parent folder of the vault.
	 */
  public void createCustomArchiveSubFolder() 
    throws DataException, ServiceException 
  {
    // The archive root dir path 
    String archiveName = m_binder.get( "aArchiveName" );
    // Builds the root path the same way startCustomArchive did, so both calls address the same
    // state.hda.
    String archiveRootDirPath = 
      getArchivePathRoot(m_binder.getAllowMissing("aArchiveRootDir:Path"), archiveName);
    checkPathSegment( archiveName, "aArchiveName" );
    
    // reserve the directory
    FileUtils.reserveDirectory( archiveRootDirPath );
  	try
  	{
      // read the archive state
      DataBinder state = ResourceUtils.readDataBinder( archiveRootDirPath, "state.hda" );
      
      // don't run if we are managing the archive
      boolean isManagedArchive = 
        StringUtils.convertToBool(state.getAllowMissing("IsManaged"), true );
      
      // Managed archives create sub folders inside addFileToCustomArchive, so this explicit
      // request only acts for unmanaged ones; a missing IsManaged counts as managed.
      if ( !isManagedArchive )
      {
        // The helper only changes the in-memory state, so it is saved right after while the lock
        // is still held.
        this.createCustomArchiveSubFolderEx( archiveRootDirPath, state );
        
        // save state
        ResourceUtils.serializeDataBinder( archiveRootDirPath, "state.hda", state, true, false );
      }
  	}
  	finally
  	{
  		FileUtils.releaseDirectory( archiveRootDirPath );
  	}
  }
  
  /**
   * Opens the next numbered sub folder with a vault folder inside it and updates the state in
   * place; the caller must hold the directory lock and save the state. For example, counter "0"
   * and date path "/ts" give "/ts/1" and "/ts/1/vault".
   */
  public void createCustomArchiveSubFolderEx( String archiveRootDirPath, DataBinder state ) 
    throws DataException, ServiceException 
  {
    String archiveDateSubDirPath = state.get("ArchiveDateSubDirPath");
    // Integer.parseInt throws NumberFormatException if the stored counter is not numeric.
    String archiveSubFolderCounter = state.get("ArchiveSubFolderCounter");

    // increment archive sub folder counter by 1
    int archiveSubFolderCounterInt = Integer.parseInt( archiveSubFolderCounter );
    archiveSubFolderCounter = Integer.toString( archiveSubFolderCounterInt + 1);
    //reset counter in state
    state.putLocal("ArchiveSubFolderCounter", archiveSubFolderCounter);

    // read the incremented counter from the state
    String archiveSubFolderCounterSubDirPath = state.get("ArchiveSubFolderCounter");
    // The path is rebuilt from the counter just stored, so the name of the folder and the counter
    // always match.
    archiveSubFolderCounterSubDirPath = archiveDateSubDirPath + "/" + state.get("ArchiveSubFolderCounter");
    state.putLocal("ArchiveSubFolderCounterSubDirPath", archiveSubFolderCounterSubDirPath);

    // create the sub folder under the date parent dir
    File tsDir = new File(archiveRootDirPath + archiveSubFolderCounterSubDirPath);
    // mkdir creates only the last folder, which works because the date folder already exists from
    // startCustomArchive.
    boolean success = tsDir.mkdir();

    // create the vault folder under the ArchiveSubFolderCounterSubDirPath
    String archiveVaultSubDirPath = archiveSubFolderCounterSubDirPath + "/vault";
    state.putLocal("ArchiveVaultSubDirPath", archiveVaultSubDirPath);
    tsDir = new File(archiveRootDirPath + archiveVaultSubDirPath );
    // Clearing the metadata path after this makes the next added file start a new metadata file
    // for the new sub folder.
    success = tsDir.mkdir();

    // reset meta data path
    state.putLocal("ArchiveMetaDataFilePath", "");
  }
  
  /**
	* Moves this archive to the default archive collection directory.
	 */
    public void moveCustomArchiveToArchivesDir() throws DataException, ServiceException 
    {
        // The archive is moved from aArchiveRootDir:Path (or the default collection when none is
        // given) to the same name under the default collection.
        String archiveName = m_binder.get( "aArchiveName" );
        checkPathSegment( archiveName, "aArchiveName" );
        String sourceDirPath = getArchivePathRoot( m_binder.getAllowMissing( "aArchiveRootDir:Path" ), archiveName );
        String destinationDirPath = getArchivePathRoot( archiveName );
        File sourceDir = new File( sourceDirPath );
        File destinationDir = new File( destinationDirPath );
        boolean moved = false;
        try 
        {
            // Before deleting an existing destination, its archive.hda is copied over the
            // source's, so the moved archive keeps the destination's archive.hda.
            if ( destinationDir.exists() ) 
            {
                // copy the archive.hda so we don't lose that
                FileUtils.copyFile( destinationDirPath + "/" + "archive.hda", sourceDirPath + "/" + "archive.hda" );
                FileUtils.deleteDirectory( destinationDir, true );
            }

            // renameTo can fail, for instance across file systems, so a full directory copy is the
            // fallback.
            boolean success = sourceDir.renameTo( destinationDir );
            if ( !success ) 
            {
                FileUtils.copyDirectory( sourceDir, destinationDir, 1, true );
            }
            // Set only after a rename or copy has succeeded, so the finally below never deletes
            // the source after a failure.
            moved = true;
        } 
        catch ( Exception Ex ) 
        {
            // Any failure while moving is turned into a ServiceException built from the
            // csErmExternalParameterMissing resource.
            throw new ServiceException( LocaleResources.getString( "csErmExternalParameterMissing", null, "aArchiveName" ) );
        } 
        finally 
        {
            // After a successful rename the source no longer exists; after the copy fallback it
            // does and is removed here.
            if ( moved && sourceDir.exists() ) 
            {
                FileUtils.deleteDirectory( sourceDir, true );
            }
        }
    }

  
  /**
	* Adds a content item to a folder in the vault of the current archive sub folder.
   * Meta data is added to a metadata hda file in the archive date directory.
	 */
  public void addFileToCustomArchive() 
    throws ServiceException, DataException, IOException 
  {
    // request parameters
    String archiveName = m_binder.get("aArchiveName");
    // The name is checked before it is used to build the root path below.
    checkPathSegment( archiveName, "aArchiveName" );
    String primaryFilePath = m_binder.get("primaryFile:Path");
    String primaryFileName = m_binder.get("primaryFile");
    // The alternate file is optional; getAllowMissing lets both values be absent.
    String alternateFilePath = m_binder.getAllowMissing("alternateFile:Path");
    String alternateFileName = m_binder.getAllowMissing("alternateFile");

    // An alternate file path requires an alternate file name.
    if ( alternateFilePath != null && alternateFilePath.length() > 0 )
    {
      if ( alternateFileName == null || alternateFileName.length() <= 0 )
        throw new ServiceException( LocaleResources.getString( "csErmExternalParameterMissing", null, "alternateFile" ) );           
    }
    else
    {
      // Empty strings stand for "no alternate file", so later code can compare with "" without
      // null checks.
      alternateFilePath = "";
      alternateFileName = "";
    }
    
    // The archive root dir path 
    String archiveRootDirPath = getArchivePathRoot(
      m_binder.getAllowMissing("aArchiveRootDir:Path"), archiveName );
    
		// reserve the directory
		FileUtils.reserveDirectory( archiveRootDirPath );
		// From here to the end the archive root is reserved, so counters read from state.hda
		// cannot change between reading and saving.
		try
		{
      // read the archive state
      DataBinder state = ResourceUtils.readDataBinder(archiveRootDirPath, "state.hda");

      // ArchiveVaultSubDirPath is still empty before the first sub folder exists; the managed
      // branch below replaces it.
      String archiveDateSubDirPath = state.get("ArchiveDateSubDirPath");
      String archiveVaultSubDirPath = state.get("ArchiveVaultSubDirPath");
      String archiveMetaDataFilePath = state.get("ArchiveMetaDataFilePath");

      String archiveDateDirPath = 
        archiveRootDirPath + archiveDateSubDirPath;
      
      // The request must carry a DOC_INFO result set; its current row describes the file being
      // added.
      DataResultSet docInfo = (DataResultSet) m_binder.getResultSet("DOC_INFO");
  
      // merge default meta data. 
      DataResultSet defaultMetaData = (DataResultSet)state.getResultSet("DEFAULT_METADATA");
      // mergeFields first adds the default columns to DOC_INFO so that the loop below can find
      // each one.
      docInfo.mergeFields(defaultMetaData);
      // add any meta data that does not exist in the DOC_INFO result set with values and
      // values that are blank. i.e. do not override any use supplied values.
      for ( int i = 0; i <  defaultMetaData.getNumFields(); i++)
      {
        FieldInfo fieldInfo = new FieldInfo();
        // getFieldInfo fills fieldInfo.m_index with the column of the named field, and the next
        // lines use that column.
        if ( docInfo.getFieldInfo(defaultMetaData.getFieldName(i), fieldInfo) )
        {
        }
        String fieldValue = docInfo.getStringValue(fieldInfo.m_index);
        // Only blank values take the default, so values sent by the caller win.
        if ( fieldValue == null || fieldValue.length() == 0)
        {
          docInfo.setCurrentValue(fieldInfo.m_index, defaultMetaData.getStringValue(i));
        }
      }
      
      // add rendition file paths to Export result set
      Vector finfo = ResultSetUtils.createFieldInfo(
          new String[] { "primaryFile", "dOriginalName", "alternateFile",
          "alternateFile:name", "dRendition1:path", "dRendition2:path" }, 0);
      // Adds the file path columns to DOC_INFO so they can be set below.
      docInfo.mergeFieldsWithFlags(finfo, 0);

      // The 1-based number of this file within the whole archive; it names the copied files and
      // decides when a new sub folder opens.
      int fileNumber = Integer.parseInt( state.get("NumberOfFiles") ) + 1;

      
      // generate file names
      // e.g. file's extension - primaryFile="SomeDoc.pdf" get extension
      String primaryFileExt = 
        primaryFileName.lastIndexOf(".") >= 0 ?
        primaryFileName.substring( primaryFileName.lastIndexOf(".") ) : "";

      // For primaryFile "SomeDoc.pdf" and fileNumber 5 this gives ".pdf" and "5p.pdf"; a name
      // without a dot gets no extension.
      String primaryFileNameGenerated = 
        Integer.toString( fileNumber ) + "p" + primaryFileExt;
      
      String alternateFileExt = "";
      String alternateFileNameGenerated = "";
      
      // generate the alternate file name if an alternate file was given
      if ( !alternateFilePath.equalsIgnoreCase("") && !alternateFileName.equalsIgnoreCase("") )
      {
        alternateFileExt = 
          alternateFileName.lastIndexOf(".") >= 0 ?
          alternateFileName.substring( alternateFileName.lastIndexOf(".") ) : "";
        // The alternate copy is named the same way with "a", so file 5 with "notes.doc" gives
        // "5a.doc".
        alternateFileNameGenerated = 
          Integer.toString( fileNumber ) + "a" + alternateFileExt;
      }
      
      // if primary and alternate extensions are the same then only store 1
      if ( primaryFileExt.equalsIgnoreCase( alternateFileExt ) )
      {
        // When both extensions match, case ignored, the alternate values are cleared so only the
        // primary file is copied and recorded.
        alternateFilePath = "";
        alternateFileName = "";
      }
           
      // for managed archives create a new sub folder when the current one is full
      boolean isManagedArchive = 
        StringUtils.convertToBool(state.getAllowMissing("IsManaged"), true);
      
      if ( isManagedArchive )
      {
        // check number of items in sub folder counter
        int archiveItemsInSubFolder = 
          Integer.parseInt( state.get( "ArchiveItemsInSubFolder" ) );
        // With ArchiveItemsInSubFolder at 100, files 1, 101, 201 and so on open a new sub folder,
        // because (fileNumber - 1) % 100 is then 0.
        if ( archiveItemsInSubFolder > 0 )
        {
          if (  ( ( fileNumber - 1 ) % archiveItemsInSubFolder ) == 0 )
          {
            // The helper changes the vault path and clears the metadata path, so both locals are
            // read again from the state.
            this.createCustomArchiveSubFolderEx(archiveRootDirPath, state);
            //read state vars again
            archiveVaultSubDirPath = state.get("ArchiveVaultSubDirPath");
            archiveMetaDataFilePath = state.get("ArchiveMetaDataFilePath");
          }
        }
        else if ( ( fileNumber - 1 )  == 0 )
        {
          // if not set use 1 folder for all files
          this.createCustomArchiveSubFolderEx(archiveRootDirPath, state);
          //read state vars again
          archiveVaultSubDirPath = state.get("ArchiveVaultSubDirPath");
          archiveMetaDataFilePath = state.get("ArchiveMetaDataFilePath");
        }
      }

      // ------------------------------------------------------------
      // Create the doc type sub folder under the vault if the
      // dDocType value is set and the folder doesn't exist.
      // ------------------------------------------------------------
      String dDocType = docInfo.getStringValueByName("dDocType");
      String docTypeSubDir = "";
      if (dDocType != null && dDocType.length() != 0)
      {
        // The document type becomes a folder name, so it gets the same single-folder check as the
        // archive name.
        checkPathSegment( dDocType, "dDocType" );
        // The folder is lower-cased, so types that differ only in case share one folder.
        docTypeSubDir = "/" + dDocType.toLowerCase();

        File archiveVaultDocTypeSubDir = 
          new File( archiveRootDirPath + archiveVaultSubDirPath + docTypeSubDir);
        // mkdir works because the vault folder already exists; a folder made by an earlier file is
        // reused.
        if ( !archiveVaultDocTypeSubDir.exists() )
          archiveVaultDocTypeSubDir.mkdir();
      }
      
      // absolute destination paths of the files on the server
      String primaryFileDestinationPath = 
        archiveRootDirPath + archiveVaultSubDirPath + docTypeSubDir + "/" +
        primaryFileNameGenerated;

      // Built even when there is no alternate file; it is used only inside the alternate copy
      // branch.
      String alternateFileDestinationPath = 
        archiveRootDirPath + archiveVaultSubDirPath + docTypeSubDir + "/" + 
        alternateFileNameGenerated;
      
      // relative destinations are used in the meta data file for the DOC_INFO
      // path to the file.
      String destinationSubDirWithFrontNoSlash = archiveVaultSubDirPath.substring(
        archiveVaultSubDirPath.indexOf("/") + 1, archiveVaultSubDirPath.length() );

      // The stored path is relative to the date folder, e.g. "ts/1/vault/adacct/5p.pdf" for
      // dDocType "ADACCT".
      String primaryFileDestination = 
              destinationSubDirWithFrontNoSlash + docTypeSubDir + "/" + 
              primaryFileNameGenerated;
              
      String alternateFileDestination = 
              destinationSubDirWithFrontNoSlash + docTypeSubDir + "/" + 
              alternateFileNameGenerated;

      // update the DOC_INFO result set primaryFile record to have the path from the vault to the file.
      FieldInfo fieldInfo = new FieldInfo();
      if ( docInfo.getFieldInfo("primaryFile", fieldInfo) )
      {
      }
      // primaryFile in the metadata is replaced by the relative archive path, while dOriginalName
      // keeps the name the caller sent.
      docInfo.setCurrentValue(fieldInfo.m_index, primaryFileDestination);
      
      if ( docInfo.getFieldInfo("dOriginalName", fieldInfo) )
      {
      }
      docInfo.setCurrentValue(fieldInfo.m_index, primaryFileName);
      
      // copy the primary file to the correct sub dir and rename
      FileUtils.copyFile(FileUtils.fileSlashes(primaryFilePath),
                         FileUtils.fileSlashes(primaryFileDestinationPath));

      // update the DOC_INFO result set alternateFile record to have the path from the vault to the file.
      if (( !alternateFilePath.equalsIgnoreCase("") ) && ( !alternateFileName.equalsIgnoreCase("") ))
      {
        // Skipped when there is no alternate file or when it was cleared above because its
        // extension matched the primary one.
        FileUtils.copyFile(FileUtils.fileSlashes(alternateFilePath),
                           FileUtils.fileSlashes(alternateFileDestinationPath));

        if ( docInfo.getFieldInfo("alternateFile", fieldInfo) )
        {
        }
        docInfo.setCurrentValue(fieldInfo.m_index, alternateFileDestination);
        
        if ( docInfo.getFieldInfo("alternateFile:name", fieldInfo) )
        {
        }
        docInfo.setCurrentValue(fieldInfo.m_index, alternateFileName);
      }

      // ------------------------------------------------------------
      // create the meta data file or get the last one to append to
      // ------------------------------------------------------------

      // if this is the first file of the sub folder then we need to 
      // create a meta data file.
      // Also if we have an existing meta data file then we need to 
      // append this file's meta data.
      String archiveMetaDataFileName;
      DataBinder metaData = new DataBinder();
      // An empty path means this is the first file of the current sub folder, so a new metadata
      // binder is built instead of reading one.
      if ( archiveMetaDataFilePath == null || archiveMetaDataFilePath.length() == 0 )
      {
        // create the meta data file
        metaData.putLocal("ContentFileNumber", state.get("ArchiveSubFolderCounter"));
        // NumRows is the row count of DOC_INFO as sent; the append branch recounts after merging.
        metaData.putLocal( "NumRows", Integer.toString( docInfo.getNumRows() ) );
        // Save docInfo's date format for import
        String archiveDataFormat = state.get("ArchiveDateFormat");
        IdcDateFormat idcDateFormat = new IdcDateFormat();
        try
        {
          // A date format that IdcDateFormat cannot parse stops the add with a DataException
          // before anything is saved.
          idcDateFormat.init(archiveDataFormat);
        }
        catch(ParseStringException ps)
        {
         throw new DataException(null, ps);
        }
        // The metadata file is written with the archive's date format, so its dates are read back
        // with the same pattern.
        metaData.m_blDateFormat = idcDateFormat;

        // remove duplicate fields before saving the result set
        docInfo = removeDuplicateFieldsFromDataResultSet(docInfo);

        metaData.addResultSet("ExportResults", docInfo );
                
        // timestamp used in the meta data file name, e.g. <timestamp>~1.hda
        SimpleDateFormat frmt = new SimpleDateFormat( "yyDHHmmss" );
	      frmt.setTimeZone( TimeZone.getDefault() );
        // Pattern "yyDHHmmss" is two-digit year, day of the year, hours, minutes and seconds; the
        // sub folder counter follows the "~", as in "<stamp>~1.hda".
        String tstamp = frmt.format( new Date() );
        archiveMetaDataFileName = "" + tstamp + "~" + state.get("ArchiveSubFolderCounter") + ".hda";
        
        // Save the ArchiveMetaDataFilePath Path - used to append new meta data to.
        // i.e. <date sub dir>/<meta data file name>
        archiveMetaDataFilePath = archiveDateSubDirPath + "/" + archiveMetaDataFileName;
        state.putLocal("ArchiveMetaDataFilePath", archiveMetaDataFilePath);
        // Save the meta data path to use in the exports file.
        DataResultSet metaDataFilePaths = (DataResultSet)state.getResultSet("METADATA_FILE_PATHS");
        Vector fieldRow = new Vector();
        fieldRow.add(archiveDateSubDirPath + "/" + archiveMetaDataFileName);
        // Every new metadata file is listed once here, and customArchiveComplete writes one
        // exports row per entry.
        metaDataFilePaths.addRow(fieldRow);
      }
      else
      {
        // else if exists append to meta data file
                
        // from the archiveMetaDataFilePath 
        // extract the archiveMetaDataFileName
        archiveMetaDataFileName =
          archiveMetaDataFilePath.substring( archiveMetaDataFilePath.lastIndexOf("/") + 1 );

        // read it
        metaData = ResourceUtils.readDataBinder(archiveDateDirPath, archiveMetaDataFileName);
        // get result set
        DataResultSet existingMetaDataRS = (DataResultSet) metaData.getResultSet("ExportResults");
        // The current DOC_INFO rows are merged into the rows already saved for this sub folder,
        // and NumRows is then recounted from the merged set.
        existingMetaDataRS.merge(null, docInfo, false);
        metaData.putLocal( "NumRows", Integer.toString( existingMetaDataRS.getNumRows() ) );
        // add new RS
        metaData.addResultSet("ExportResults", existingMetaDataRS );
      }
      
      // increment file counter
      state.putLocal("NumberOfFiles", Integer.toString( fileNumber ) );

      // ------------------------------------------------------------
      // Save state vars 
      // ------------------------------------------------------------
      ResourceUtils.serializeDataBinder(archiveRootDirPath, "state.hda", state, true, false);
      
      // ------------------------------------------------------------
      // Save meta data HDA file
      // ------------------------------------------------------------
      ResourceUtils.serializeDataBinder( archiveRootDirPath + archiveDateSubDirPath, archiveMetaDataFileName, metaData, true, false );
		}
		finally
		{
			// Released in finally so that a failed add does not leave the archive root locked.
			FileUtils.releaseDirectory( archiveRootDirPath );
		}
  }

  /**
	* Completes the archive: writes the meta data definitions, marks the last
   * meta data file, registers the archive in the collection and writes the
   * exports file listing all meta data files as NEW.
	 */
  public void customArchiveComplete() 
    throws ServiceException, DataException
  {
    // archive name
    String archiveName = m_binder.get("aArchiveName");
    
    // The archive root dir path 
    checkPathSegment( archiveName, "aArchiveName" );
    // Only the default collection path is used here, so an archive built elsewhere must be moved
    // there first.
    String archiveRootDirPath = getArchivePathRoot(archiveName);
    
		// reserve the directory
		FileUtils.reserveDirectory( archiveRootDirPath );
		try
		{
      // read the archive state
      DataBinder state = 
        ResourceUtils.readDataBinder(archiveRootDirPath, "state.hda");

      String archiveDateSubDirPath = state.get("ArchiveDateSubDirPath");
     
      String archiveDateDirPath = 
        archiveRootDirPath + archiveDateSubDirPath;

      // ------------------------------------------------------------
      // save meta data definitions if provided e.g. docmetadefinition.hda
      // ------------------------------------------------------------
      DataBinder docMetaDefinitions = new DataBinder();
      // When the request sends no DocMetaDefinition table, the else branch writes the one from the
      // workspace instead.
      ResultSet docMetaDef = m_binder.getResultSet("DocMetaDefinition");
      // serialize the table from the workspace if none provided.
      if ( docMetaDef != null )
      {
        docMetaDefinitions.addResultSet("DocMetaDefinition", docMetaDef);
        
        ResourceUtils.serializeDataBinder( 
          archiveRootDirPath + archiveDateSubDirPath, 
          "docmetadefinition.hda", 
          docMetaDefinitions, true, false );
      }
      else
      {
        // Write docmetadefinition.hda
        SerializeTable serializeTable = new SerializeTable(
            m_workspace, null);
        serializeTable.initNonModifiableFields();
        serializeTable.setErrorInfo("archiver", true);
        serializeTable.serialize(archiveDateDirPath,
            "docmetadefinition.hda", "DocMetaDefinition", null, true);
      }

      // If allow updates is true
      boolean allowUpdates = StringUtils.convertToBool(
          state.getAllowMissing("AllowUpdates"), false);          
      // Only an archive that allows updates can already have a file marked IsLastFile from an
      // earlier completion, so that mark is removed first.
      if ( allowUpdates )
      {
        // These values are saved by an earlier run of this method; on the first completion they
        // are the empty strings set by startCustomArchive.
        String archiveIsLastMetaDataFilePath = 
          state.getActiveAllowMissing( "ArchiveIsLastMetaDataFilePath" );
        String archiveIsLastMetaDataFileName = 
          state.getActiveAllowMissing( "ArchiveIsLastMetaDataFileName" );
        
        // If an is last meta data file exists, then remove the IsLastFile variable from meta data. 
        if ( archiveIsLastMetaDataFilePath != null && 
             archiveIsLastMetaDataFilePath.length() > 0 &&
             archiveIsLastMetaDataFileName != null && 
             archiveIsLastMetaDataFileName.length() > 0 )
        {
          // read meta data file
          DataBinder metaData = ResourceUtils.readDataBinder(
            archiveIsLastMetaDataFilePath, archiveIsLastMetaDataFileName);
          // remove isLastFile
          metaData.removeLocal( "IsLastFile" );
          // write the meta data - serialize the databinder
          ResourceUtils.serializeDataBinder(
            archiveIsLastMetaDataFilePath, archiveIsLastMetaDataFileName, metaData, true, false);
        }
      }
      
      // Set IsLastFile=1 in the current meta data file and record it
      // in the ArchiveIsLastMetaDataFilePath and ArchiveIsLastMetaDataFileName
      // state variables.
      String archiveMetaDataFilePath = state.get("ArchiveMetaDataFilePath");
      // retrieve file name from last portion of the path
      String archiveMetaDataFileName = 
        archiveMetaDataFilePath.substring( archiveMetaDataFilePath.lastIndexOf("/") + 1);
      // read it
      DataBinder metaData = 
        ResourceUtils.readDataBinder(archiveDateDirPath, archiveMetaDataFileName);

      metaData.putLocal("IsLastFile", "1");
      
      // serialize it
      ResourceUtils.serializeDataBinder(
        archiveRootDirPath + archiveDateSubDirPath, 
        archiveMetaDataFileName, 
        metaData, true, false);
        
      // The absolute date folder path is stored, matching how the block above reads it back.
      state.putLocal("ArchiveIsLastMetaDataFilePath", archiveDateDirPath);
      state.putLocal("ArchiveIsLastMetaDataFileName", archiveMetaDataFileName);

      // export complete so save state
      ResourceUtils.serializeDataBinder(
        archiveRootDirPath, "state.hda", state, true, false);

      // add the archive to the default collection if it is not there yet
      if ( !doesArchiveExistInCollection(archiveName) )
        addArchiveToCollection( DirectoryLocator.getDefaultCollection() );

      
      // ------------------------------------------------------------
      // write the exports file listing the meta data files
      // ------------------------------------------------------------
      DataResultSet batchTable = new DataResultSet(ArchiveUtils.BATCHFILE_COLUMNS);
      // One exports row is written per metadata file recorded in METADATA_FILE_PATHS, in the order
      // the files were created.
      DataResultSet metaDataFilePaths = (DataResultSet) state.getResultSet("METADATA_FILE_PATHS");
      metaDataFilePaths.first();
      while ( metaDataFilePaths.isRowPresent() )
      {
        // columns: meta data file path without the leading date sub dir,
        // "NEW", "", number of rows in the file, "0"
        String metaDataFilePath = metaDataFilePaths.getStringValueByName("metaDataFilePath");
        
        // Each file is read to get its saved NumRows, which fills the row count column.
        metaData = ResourceUtils.readDataBinder( archiveDateDirPath, 
            metaDataFilePath.substring(metaDataFilePath.lastIndexOf("/") + 1, metaDataFilePath.length()) );
            
        Vector fieldRow = new Vector();
        // Only the leading slash is cut, so "/ts/<stamp>~1.hda" is written as "ts/<stamp>~1.hda",
        // relative to the archive root.
        fieldRow.add( 
          metaDataFilePath.substring(metaDataFilePath.indexOf("/") + 1, metaDataFilePath.length()) );
        fieldRow.add("NEW");
        fieldRow.add("");
        fieldRow.add(metaData.get("NumRows"));
        fieldRow.add("0");
        batchTable.addRow(fieldRow);
        // next() moves the cursor so that isRowPresent ends the loop after the last row.
        metaDataFilePaths.next();
      }

      DataBinder exports = new DataBinder();
      exports.addResultSet("BatchFiles", batchTable);
      // The BatchFiles table is written as the archive's exports file in the root folder.
      ArchiveUtils.writeExportsFile(archiveRootDirPath, exports);
		}
		finally
		{
			FileUtils.releaseDirectory( archiveRootDirPath );
		}
  }
  
  /**
	* Prepares the binder to import this archive's tables and documents.
	 */
	public void importCustomArchive() throws ServiceException, IOException, 
    DataException {
		// get archive dir
		String archiveName = m_binder.get("aArchiveName");
		checkPathSegment( archiveName, "aArchiveName" );
		// Reads from the default collection, the location the archive is registered in.
		String archiveRootDirPath = FileUtils.fileSlashes( getArchivePathRoot(archiveName) );
 		// verify archive exists and acquire lock
    FileUtils.reserveDirectory( archiveRootDirPath );
    try
    {
      // read the archive-specific data and merge in 
      DataBinder archive = 
        ResourceUtils.readDataBinder( archiveRootDirPath, "archive.hda" );
      // Both flags are set so the import covers tables and documents.
      archive.putLocal("aImportTables", "1");
      archive.putLocal("aImportDocuments", "1");
      
      // default IDC_Name to this server when unknown or empty
      if ( ( archive.get("IDC_Name").equalsIgnoreCase("<UNKNOWN>") ) 
        || ( archive.get("IDC_Name").length() == 0 ) )
      {
        archive.putLocal( "IDC_Name", SharedObjects.getEnvironmentValue("IDC_Name") );
      }
      
      // The archive values are merged into the request binder, and its result sets are then
      // cleared so only these values drive the import.
      m_binder.merge(archive);
      // clear the result sets from the binder before import
      m_binder.clearResultSets();
    }
    finally
    {
      // release the archive directory
      FileUtils.releaseDirectory( archiveRootDirPath );
    }
	}
  
  /**
   * gets the absolute root path of the archive in the default collection.
   * @param archiveName
   * @return
   */
  public String getArchivePathRoot( String archiveName )
  {
    // Same as the two-argument form with no directory given.
    return FileUtils.fileSlashes( buildArchivePathRoot(DirectoryLocator.getDefaultCollection(), archiveName) );
  }
  
  /**
   * gets the absolute root path of the archive under the given directory,
   * or under the default collection if none is given.
   * @param archiveDir
   * @param archiveName
   * @return
   */
  public String getArchivePathRoot( String archiveDir, String archiveName )
  {
    // A null or empty directory falls back to the default collection.
    if ( archiveDir != null && 
      archiveDir.length() > 0  )
    {
      return FileUtils.fileSlashes( buildArchivePathRoot(archiveDir, archiveName) );
    }
    else
    {
      return FileUtils.fileSlashes( buildArchivePathRoot(DirectoryLocator.getDefaultCollection(), archiveName) );
    }
  }
  
  /**
   * builds the absolute root path for the custom archive
   * @param rootDirPath
   * @param archiveName
   * @return
   */
  public String buildArchivePathRoot( String rootDirPath, String archiveName)
  {
    // The name is lower-cased, so names differing only in case share one folder.
    String archiveFolder = archiveName.toLowerCase();
    
    // Plain concatenation with no separator, so rootDirPath must end with a slash; "/data/coll/"
    // and "MyArc" give "/data/coll/myarc".
    return 
    rootDirPath + archiveFolder; 
  }
  
  /**
   * Gets the time and date when this function is called and formats to provide a 
   * unique directory timestamp for the current archiver run. 
   * @return String - formatted date.
   */
  public String getTSDirName () 
  {

    // default formatted date to use for timestamp
    String dirDateFormat = "yy-MMM-dd_HH.mm.ss_SSS";
    // optional override from the environment
    String localeDateFormat = SharedObjects.getEnvironmentValue( "LocaleArchiverDateFormat" );
    // LocaleArchiverDateFormat, when set and not empty, replaces the default pattern.
    if ( localeDateFormat != null && 
      localeDateFormat.length() > 0  )
      dirDateFormat = localeDateFormat;

    SimpleDateFormat dirFrmt = new SimpleDateFormat( dirDateFormat  );
    dirFrmt.setTimeZone( TimeZone.getDefault() );
    // The text is lower-cased, so a month abbreviation such as "Mar" becomes "mar" in the folder
    // name.
    String tsDir = dirFrmt.format( new Date() ).toLowerCase();

    // A fixed "_01" is always appended; the name is unique only if runs start at different times.
    tsDir = tsDir + "_01";
    return tsDir;
  }
  
  /**
   * Removes any duplicate columns from the DataResultSet.
   * @param drset
   * @return
   */
  public DataResultSet removeDuplicateFieldsFromDataResultSet( DataResultSet drset )
    throws DataException
  {
    DataResultSet newRS = new DataResultSet();
    // remove duplicate fields
    newRS.mergeFields(drset);
    // mergeFields adds each field name once, so fewer fields in the copy means drset had duplicate
    // names.
    if ( newRS.getNumFields() != drset.getNumFields() )
    {
      // The rows are copied into the deduplicated layout; with no duplicates the original set is
      // returned unchanged.
      newRS.merge(null, drset, false);
      drset = newRS;
    }

    return drset;
  }

  /**
   * Ensures the value names a single folder and not a path.
   */
  private void checkPathSegment( String name, String param )
    throws ServiceException
  {
    // Only separators and the two dot names are rejected; a name such as "a..b" still passes.
    if ( name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
      || name.equals("..") || name.equals(".") )
    {
      // Reports the failure with the csErmExternalParameterMissing resource and the parameter
      // name.
      throw new ServiceException( LocaleResources.getString( "csErmExternalParameterMissing", null, param ) );
    }
  }

  /**
   * Determines if the archive called aArchiveName exists in the collection.hda
   * and returns true or false.
   * @return
   */  
  public boolean doesArchiveExistInCollection( String archiveName ) 
    throws DataException, ServiceException 
  {
    // Reads collection.hda from the default collection, whatever root the archive was built under.
    DataBinder archiveCollection = ArchiveUtils.readCollectionData( DirectoryLocator.getDefaultCollection(), false );
    DataResultSet archiveCollectionSet = (DataResultSet) archiveCollection.getResultSet("Archives");
    // Check that we have a row in Archives for this archive.
    Vector archiveCollectionSetRow = archiveCollectionSet.findRow( 0, m_binder.get("aArchiveName") );
    if ( archiveCollectionSetRow != null ) 
    {
        return true;
    }
    else
    {
        return false;
    }
  }
  
  /**
   * Adds the archive to the collection in the given directory; fails if an
   * archive with the same name already exists there.
   * @param archiveDir - directory the collection exists in
   * @throws DataException
   * @throws ServiceException
   */
  public void addArchiveToCollection( String archiveDir )
    throws DataException, ServiceException 
  {
    // The row created below is filled from m_binder, so aArchiveName and aArchiveDescription must
    // be set there first.
    String archiveName = m_binder.get("aArchiveName");
    String archiveDescription = m_binder.getAllowMissing("aArchiveDescription");
    // A missing description is set to the archive name before the row is built.
    if ( archiveDescription == null || archiveDescription.length() == 0 )
      m_binder.putLocal( "aArchiveDescription", archiveName );

    if ( archiveDir != null ) 
    {
        // Read the collection data in from the archives data file.
        DataBinder archiveCollection = ArchiveUtils.readCollectionData( archiveDir, false );
        
        DataResultSet archiveCollectionSet = (DataResultSet) archiveCollection.getResultSet("Archives");

        // Check that we have a row in Archives for this archive.
        Vector archiveCollectionSetRow = archiveCollectionSet.findRow( 0, m_binder.get("aArchiveName") );
        // A duplicate name throws before anything is written, so collection.hda is left unchanged.
        if ( archiveCollectionSetRow != null ) 
        {
            // archive already exists in collection
            throw new ServiceException( null, LocaleUtils.encodeMessage( "csArchiverAlreadyExists", null,
                    m_binder.get("aArchiveName")));
        }

        // Create a row for this archive from the binder.
        archiveCollectionSetRow = archiveCollectionSet.createRow( m_binder );

        // Add the row to the Archives ResultSet.
        archiveCollectionSet.addRow( archiveCollectionSetRow );

        // Write the collection.hda.
        ArchiveUtils.writeCollectionData( archiveDir, archiveCollection );
    }
    else 
    {
        // A null directory is reported as a missing "Archive Directory" parameter.
        throw new ServiceException( LocaleResources.getString("csErmExternalParameterMissing", null, "Archive Directory") );
    }
  }
  
  /**
   * Ignores its argument and always returns the same fixed release description string.
   */
  public static Object idcVersionInfo(Object arg) 
  {    
  return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 89550 $" ;    
  } 
}

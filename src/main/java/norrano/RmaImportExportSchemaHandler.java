/*
 * Handles schema-driven XML import: it registers an XSD (or a zip of XSDs) and records its element
 * definitions, maps schema elements to record or folder metadata, validates and parses import XML,
 * and creates or edits folders from folder XML. Each action reads request values from m_binder and
 * from action parameters, then runs named workspace queries. Parsed rows go to sub-services by
 * swapping the binder's local data for the parsed values and restoring a clone afterwards.
 * loadIESArchiveInfo puts dSchemaID in the service cache, and validateAndParseXMLFileUsingXSDEx
 * reads it back later in the same service. loadIESFieldsInfo caches element-to-field maps keyed by
 * element name. Schema files live under norraNo/importExportSchemas/ in the app data directory:
 * addImportExportSchema fills it, and validateXMLUsingXSD and deleteImportExportSchema read from
 * it.
 */
package norrano;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.archive.ArchiveUtils;
import zendatra.shared.CollectionData;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;
import zendatra.util.IdcMessage;
import zendatra.zip.ZipFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Declares no fields of its own; all state comes from the inherited m_binder, m_service,
 * m_workspace and m_currentAction of the current request.
 */
public class RmaImportExportSchemaHandler extends ServiceHandler
{
    @Override
    public void init(Service service) throws ServiceException, DataException
    {
        super.init(service);
    }

    /**
     * Updates list of top level nodes that themself map to other document
     * definition.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void updateTopLevelNodesMap() throws DataException, ServiceException
    {
        // Load resultset of fields from parameter from action
        String recordRSName = m_currentAction.getParamAt(0);
        // Both set names come from action parameters: parameter 0 names the record mappings and
        // parameter 1 the folder mappings, and each row carries dDefID, dMappedTo and dIsRoot.
        DataResultSet recordTopLevelNodesRS = (DataResultSet)m_binder.getResultSet(recordRSName);

        // Load resultset of fields from parameter from action
        String folderRSName = m_currentAction.getParamAt(1);
        DataResultSet folderTopLevelNodesRS = (DataResultSet)m_binder.getResultSet(folderRSName);

        // An error is raised only when both sets are missing or empty; either one alone is enough
        // to continue.
        if ((recordTopLevelNodesRS == null || recordTopLevelNodesRS.isEmpty()) &&
                (folderTopLevelNodesRS == null || folderTopLevelNodesRS.isEmpty())
                )
        {
            IdcMessage msg = new IdcMessage("wwIesNoTopLevelNodesMapped");
            m_service.createServiceException(msg);
        }

        String dSchemaID = m_binder.getLocal("dSchemaID");
        if (dSchemaID == null || dSchemaID.length() <= 0)
        {
            IdcMessage msg = new IdcMessage("csRmaSchemaIDRequired");
            m_service.createServiceException(msg);
        }

        // props backs args, so each props.put below changes the parameters of the next query.
        // dSchemaID stays fixed while the other keys are overwritten row by row, never cleared.
        Properties props = new Properties();
        PropParameters args = new PropParameters(props);
        props.put("dSchemaID", dSchemaID);
        String dDefID, dMappedTo, dIsRoot;

        if (recordTopLevelNodesRS != null && recordTopLevelNodesRS.isRowPresent())
        {
            recordTopLevelNodesRS.first();
            while (recordTopLevelNodesRS.isRowPresent())
            {
                dDefID = ResultSetUtils.getValue(recordTopLevelNodesRS, "dDefID");
                dMappedTo = ResultSetUtils.getValue(recordTopLevelNodesRS, "dMappedTo");
                dIsRoot = ResultSetUtils.getValue(recordTopLevelNodesRS, "dIsRoot");
                // Three updates run per row, in this order: store the node's mapped-to value, run
                // the elements query with dDefMappableIn set to this node's ID, then store its
                // root-node flag. Each key is added just before the query that first needs it.
                props.put("dDefID", dDefID);
                props.put("dDefRecordMappedTo", dMappedTo);
                m_workspace.execute("UrecordTopLevelNodesMappedTo", args);
                props.put("dDefMappableIn", dDefID);
                m_workspace.execute("UrecordElementsInTopLevelMappedTo", args);
                props.put("dDefIsRecordRootNode", dIsRoot);
                m_workspace.execute("UrecordTopLevelRootNode", args);

                recordTopLevelNodesRS.next();
            }
        }

        if (folderTopLevelNodesRS != null && folderTopLevelNodesRS.isRowPresent())
        {
            // Same three-step update as the record loop, using the folder query names and folder
            // columns.
            folderTopLevelNodesRS.first();
            while (folderTopLevelNodesRS.isRowPresent())
            {
                dDefID = ResultSetUtils.getValue(folderTopLevelNodesRS, "dDefID");
                dMappedTo = ResultSetUtils.getValue(folderTopLevelNodesRS, "dMappedTo");
                dIsRoot = ResultSetUtils.getValue(folderTopLevelNodesRS, "dIsRoot");
                props.put("dDefID", dDefID);
                props.put("dDefFolderMappedTo", dMappedTo);
                m_workspace.execute("UfolderTopLevelNodesMappedTo", args);
                props.put("dDefMappableIn", dDefID);
                m_workspace.execute("UfolderElementsInTopLevelMappedTo", args);
                props.put("dDefIsFolderRootNode", dIsRoot);
                m_workspace.execute("UfolderTopLevelRootNode", args);

                folderTopLevelNodesRS.next();
            }
        }

    }

    /**
     * Returns resultset that contains only records and folder elements mapping.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void reloadCurrentTopLevelNodesMapping() throws DataException,
            ServiceException
    {
        // Load resultset of fields from parameter from action
        String rsetName = m_currentAction.getParamAt(0);
        // Parameter 0 names a set of schema definitions that holds both the folder and the record
        // mapping columns for each row.
        DataResultSet topLevelNodesRS = (DataResultSet)m_binder.getResultSet(rsetName);

        // Sets the encoding to UTF-8 only when the binder has none.
        if (m_binder.m_javaEncoding == null)
        {
            m_binder.m_javaEncoding = "UTF-8";
        }

        String[] fieldNames =
        {
                "dDefID", "dMappedTo", "dIsRootNode"
        };
        // Both output sets share one layout, so one definition row can land in both when it is
        // mapped for folders and for records.
        DataResultSet FoldersTopLevelNodes = new DataResultSet(fieldNames);
        DataResultSet RecordsTopLevelNodes = new DataResultSet(fieldNames);

        if (topLevelNodesRS != null && topLevelNodesRS.isRowPresent())
        {
            String dDefID, dDefFolderMappedTo, dDefRecordMappedTo, dDefIsFolderRootNode, dDefIsRecordRootNode;
            topLevelNodesRS.first();

            while (topLevelNodesRS.isRowPresent())
            {
                dDefID = ResultSetUtils.getValue(topLevelNodesRS, "dDefID");
                dDefFolderMappedTo = ResultSetUtils.getValue(topLevelNodesRS, "dDefFolderMappedTo");
                dDefRecordMappedTo = ResultSetUtils.getValue(topLevelNodesRS, "dDefRecordMappedTo");
                dDefIsFolderRootNode = ResultSetUtils.getValue(topLevelNodesRS, "dDefIsFolderRootNode");
                dDefIsRecordRootNode = ResultSetUtils.getValue(topLevelNodesRS, "dDefIsRecordRootNode");

                // A mapping counts only when it is non-empty and not "-1", which is treated as no
                // mapping. For example, folder "5" with record "-1" puts the row only in
                // FoldersTopLevelNodes.
                if (dDefFolderMappedTo != null && dDefFolderMappedTo.length() > 0 && !dDefFolderMappedTo.equals("-1"))
                {
                    Vector<String> allEntry = new Vector<String>();
                    allEntry.addElement(dDefID);
                    allEntry.addElement(dDefFolderMappedTo);
                    allEntry.addElement(dDefIsFolderRootNode);
                    FoldersTopLevelNodes.addRow(allEntry);
                }
                if (dDefRecordMappedTo != null && dDefRecordMappedTo.length() > 0 && !dDefRecordMappedTo.equals("-1"))
                {
                    Vector<String> allEntry = new Vector<String>();
                    allEntry.addElement(dDefID);
                    allEntry.addElement(dDefRecordMappedTo);
                    allEntry.addElement(dDefIsRecordRootNode);
                    RecordsTopLevelNodes.addRow(allEntry);
                }

                topLevelNodesRS.next();
            }
        }

        // Both sets are added even when empty, so the names are always present after this action.
        m_binder.addResultSet("RecordsTopLevelNodes", RecordsTopLevelNodes);
        m_binder.addResultSet("FoldersTopLevelNodes", FoldersTopLevelNodes);
    }

    /**
     * Validates xml file using xsd.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void validateXMLUsingXSD() throws DataException, ServiceException
    {
        // dImportFileName:path is the file to validate; dSchemaName is only used in error messages
        // below.
        String filePath = this.m_binder.getLocal("dImportFileName:path");

        if (filePath == null || filePath.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaImportFilePathRequired");
            m_service.createServiceException(msg);
        }

        String dSchemaName = this.m_binder.getLocal("dSchemaName");

        if (dSchemaName == null || dSchemaName.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaSchemaNameRequired");
            m_service.createServiceException(msg);
        }

        // Load resultset of fields from parameter from action
        String rsetName = m_currentAction.getParamAt(0);
        DataResultSet schemaInfoRS = (DataResultSet)this.m_binder.getResultSet(rsetName);

        // type parameter : Values are either "record" or "folder"
        String type = m_currentAction.getParamAt(1);
        // Any type other than "record" (ignoring case) selects the folder schema when the schema
        // file is a zip.
        boolean isRecord = false;
        if (type.equalsIgnoreCase("record"))
        {
            isRecord = true;
        }

        // Reads dSchemaFile from the current row of the schema info set.
        String dSchemaFile = ResultSetUtils.getValue(schemaInfoRS, "dSchemaFile");
        String extension = FileUtils.getExtension(dSchemaFile);
        String dataDir = DirectoryLocator.getAppDataDirectory();
        dataDir += "norraNo/importExportSchemas/";
        String fileName = dSchemaFile;
        // Schema files live under the app data directory in
        // norraNo/importExportSchemas/, where addImportExportSchema copies them.
        int outcome = FileUtils.checkFile(dataDir + fileName, true, false);

        // Any nonzero result from checkFile is reported as the schema file not being found, with
        // its full path.
        if (outcome != 0)
        {
            IdcMessage msg = new IdcMessage("csRmaIesFileNotFound", dataDir + fileName);
            m_service.createServiceException(msg);
        }

        // For a plain schema file this path is used as is; for a zip it is replaced below by a
        // file inside the extracted directory.
        String xsdFilePath = dataDir + fileName;
        dataDir = FileUtils.fileSlashes(dataDir);

        // A zipped schema is extracted into a directory named after the file without its
        // extension, so "abc.zip" goes to ".../abc/". Later calls reuse that directory until the
        // zip is newer than it, and validate against its Record.xsd or Folder.xsd.
        if (extension.equalsIgnoreCase("zip"))
        {
            int extIndex = fileName.lastIndexOf(".");
            if (extIndex >= 0)
            {
                fileName = fileName.substring(0, extIndex);
            }

            // Directory where zip is extracted
            File dir = new File(dataDir + fileName);
            // Extraction is redone when the directory is missing or the zip was modified after it.
            // The old tree is removed first, so files no longer in the new zip do not linger.
            if (!dir.isDirectory() || new File(xsdFilePath).lastModified() > dir.lastModified())
            {
                if (dir.isDirectory())
                {
                    deleteExtractedTree(dir);
                }
                ZipFunctions.extractZipFiles(xsdFilePath, dataDir + fileName);
            }

            if (isRecord)
            {
                xsdFilePath = FileUtils.fileSlashes(dataDir + fileName + "/") + "Record.xsd";
            }
            else
            {
                xsdFilePath = FileUtils.fileSlashes(dataDir + fileName + "/") + "Folder.xsd";
            }
        }

        String xmlFileExt = FileUtils.getExtension(filePath);
        // A zipped import is extracted into its own subdirectory of the temporary directory,
        // which is removed afterwards. Every top-level file there whose name ends in lowercase
        // ".xml" is validated. Subdirectories are skipped, so XML kept in folders inside the zip
        // is not checked.
        if (xmlFileExt.equalsIgnoreCase("zip"))
        {
            // The file counter suffix gives each validation its own directory, for example
            // "iesvalidate42", so separate requests do not share extracted files.
            String tempDir = FileUtils.fileSlashes(DataBinder.getTemporaryDirectory() + "/") + "iesvalidate" + DataBinder.getNextFileCounter();
            FileUtils.checkOrCreateDirectory(tempDir, 3);
            try
            {
                ZipFunctions.extractZipFiles(filePath, tempDir);
                File xmlFileDir = new File(tempDir);
                String[] dirList = xmlFileDir.list();

                for (String name : dirList)
                {
                    File tempXMLFile = new File(FileUtils.fileSlashes(tempDir + "/") + name);
                    if (tempXMLFile.isDirectory())
                    {
                        continue;
                    }

                    // Name matching is case-sensitive here, so an entry named "A.XML" is not
                    // validated.
                    if (tempXMLFile.exists() && name.endsWith(".xml"))
                    {
                        // Found one xml file.
                        String xmlFilePath = FileUtils.fileSlashes(tempDir + "/") + name;
                        try
                        {
                            // A failure in any one file is reported through
                            // createServiceException, naming that file and the schema. The finally
                            // block still removes the temporary directory.
                            RmaXMLSAXUtils.validateXMLFileUsingXSDSchema(xmlFilePath, xsdFilePath);
                        }
                        catch (Exception e)
                        {
                            IdcMessage msg = new IdcMessage("csRmaIesXMLFileIsNotWellFormedForSchema", name, dSchemaName);
                            m_service.createServiceException(e, LocaleUtils.encodeMessage(msg));
                        }
                    }
                }
            }
            finally
            {
                // Runs whether validation passed or failed, and removes the whole extracted tree
                // including the directory itself.
                deleteExtractedTree(new File(tempDir));
            }
        }
        else
        {
            // A file that is neither zip nor xml, or an xml path that does not exist, passes
            // through this method without validation.
            if (xmlFileExt.equalsIgnoreCase("xml"))
            {
                File tempXMLFile = new File(filePath);
                if (tempXMLFile.exists())
                {
                    try
                    {
                        RmaXMLSAXUtils.validateXMLFileUsingXSDSchema(filePath, xsdFilePath);
                    }
                    catch (Exception e)
                    {
                        IdcMessage msg = new IdcMessage("csRmaIesXMLFileIsNotWellFormedForSchema", FileUtils.getName(filePath), dSchemaName);
                        m_service.createServiceException(e, LocaleUtils.encodeMessage(msg));
                    }
                }
            }
        }
    }

    /**
     * Deletes depth first. Children are removed before their parent because File.delete fails on a
     * non-empty directory. listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteExtractedTree(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteExtractedTree(child);
            }
        }
        f.delete();
    }

    /**
     * Service to validate and parse xml file and return on each of the row
     * records.
     *
     * @throws DataException
     */
    public void validateAndParseXMLFileUsingXSD() throws DataException, ServiceException
    {
        // Both the stored path and the original name are required. For a plain XML file, the name
        // becomes dCurrentXMLFileName and labels error messages.
        String filePath = m_binder.getLocal("dImportFileName:path");

        if (filePath == null || filePath.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaImportFilePathRequired");
            m_service.createServiceException(msg);
        }

        String dImportFileName = m_binder.getLocal("dImportFileName");
        if (dImportFileName == null || dImportFileName.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaImportFileNameRequired");
            m_service.createServiceException(msg);
        }

        String extension = FileUtils.getExtension(filePath);
        boolean isFileFound = false;
        // Parameter 0 names the sub-service that validateAndParseXMLFileUsingXSDEx runs once for
        // each parsed file.
        String serviceName = m_currentAction.getParamAt(0);

        // For a zip, each non-directory entry whose name ends in ".xml" in any letter case is
        // parsed straight from the archive stream, with nothing written to disk. Other entries are
        // ignored.
        if (extension.equalsIgnoreCase("zip"))
        {
            ZipFile zipFile;
            try
            {
                zipFile = new ZipFile(filePath);
            }
            catch (Exception e)
            {
                IdcMessage message = new IdcMessage("csRmaIesErrorWithZipFile");
                throw new ServiceException(e, message);
            }

            Enumeration zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements())
            {
                ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();
                if (zipEntry.isDirectory())
                {
                    continue;
                }

                String name = zipEntry.getName();
                String nameL = name.toLowerCase();
                if (nameL.endsWith(".xml"))
                {
                    isFileFound = true;
                    InputSource inputSource = new InputSource();
                    try
                    {
                        InputStream inputStream = zipFile.getInputStream(zipEntry);
                        inputSource = new InputSource(inputStream);
                        inputSource.setEncoding("UTF-8");
                    }
                    catch (IOException ioe)
                    {
                        IdcMessage message = new IdcMessage("csRmaIesErrorWithXMLFile", name);
                        throw new DataException(ioe, message);
                    }

                    try
                    {
                        // Must be set before the helper runs, because the helper reads it for its
                        // log messages.
                        m_binder.putLocal("dCurrentXMLFileName", name);
                        validateAndParseXMLFileUsingXSDEx(inputSource, m_binder, m_service, serviceName);
                    }
                    catch (Exception e)
                    {
                        // Any exception from the helper stops the whole zip, so entries after a
                        // failing one are not processed.
                        IdcMessage message = new IdcMessage("csRmaIesparsingXMLFile", name);
                        throw new DataException(e, message);
                    }
                }
            }
        }
        else if (extension.equalsIgnoreCase("xml"))
        {
            isFileFound = true;
            InputStream inputStream = null;
            InputSource inputSource = new InputSource();
            String dCurrentXMLFileName = dImportFileName;

            try
            {
                inputStream = new FileInputStream(filePath);
                inputSource = new InputSource(inputStream);
                inputSource.setEncoding("UTF-8");

                m_binder.putLocal("dCurrentXMLFileName", dCurrentXMLFileName);
                validateAndParseXMLFileUsingXSDEx(inputSource, m_binder, m_service, serviceName);
            }
            catch (Exception e)
            {
                IdcMessage message = new IdcMessage("csRmaIesparsingXMLFile", dCurrentXMLFileName);
                throw new DataException(e, message);
            }
            finally
            {
                FileUtils.closeObject(inputStream);
            }
        }

        // isFileFound stays false for any other extension, and also for a zip with no XML entries;
        // both cases get the missing-path message.
        if (!isFileFound)
        {
            IdcMessage msg = new IdcMessage("csRmaImportFilePathRequired");
            m_service.createServiceException(msg);
        }

        // The helper sets hasOneSuccess to "1" after a file whose parse and sub-service both
        // succeeded. A zip of three files where one imports is therefore accepted.
        boolean hasOneSuccess = StringUtils.convertToBool(m_binder.getLocal("hasOneSuccess"), false);

        if (!hasOneSuccess)
        {
            IdcMessage msg = new IdcMessage("csRmaIesUnableToImportAnyFiles");
            m_service.createServiceException(msg);
        }
    }

    /**
     * Service to validate and parse xml file and return on each of the row
     * records.
     *
     * @param inputSource
     * @param db
     * @throws DataException
     */
    public void validateAndParseXMLFileUsingXSDEx(InputSource inputSource, DataBinder db, Service service, String serviceName) throws DataException, ServiceException, SAXException, IOException
    {

        // Turning off external general and parameter entities stops the parser from fetching
        // outside content referenced by the XML.
        XMLReader xmlr = XMLReaderFactory.createXMLReader();
        xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The handler collects the parsed values against the given binder and service;
        // generateDocInfo below returns them as a binder.
        RmaXMLSAXHandler xmlHandler = new RmaXMLSAXHandler(db, service);
        xmlr.setContentHandler(xmlHandler);
        String fileName = db.getLocal("dCurrentXMLFileName");
        boolean isSuccess = true;

        try
        {
            // A parse failure is logged and sets hasErrors but does not stop processing. Whatever
            // the handler collected is still passed on, and the file just does not count as a
            // success.
            xmlr.parse(inputSource);
        }
        catch (Exception e)
        {
            IdcMessage msg = new IdcMessage("csRmaIesparsingXMLFile", fileName);
            Report.error("rma", null, msg + e.getMessage());

            db.putLocal("hasErrors", "1");
            isSuccess = false;
        }

        DataBinder docInfo = xmlHandler.generateDocInfo();

        // Write the parsed document info to a temporary hda file for debugging
        try
        {
            // Writes docInfo to a counter-named .hda file in the temporary directory; a failure
            // here is only logged.
            ResourceUtils.serializeDataBinder(DataBinder.getTemporaryDirectory(), DataBinder.getNextFileCounter() + ".hda", docInfo, true, false);
        }
        catch (Exception e)
        {
            IdcMessage msg = new IdcMessage("csRmaIesUnableToCreateDebugFile");
            Report.error("rma", null, msg);
        }

        // Call subservice for importing documents
        String aArchiveName = m_binder.getLocal("aArchiveName");
        // Make a copy of working binder
        Properties props = (Properties)m_binder.getLocalData().clone();

        // From here until the restore below, db's local values are exactly the parsed document's
        // values plus aArchiveName.
        db.setLocalData(docInfo.getLocalData());
        db.putLocal("aArchiveName", aArchiveName);
        DataResultSet drset = (DataResultSet)docInfo.getResultSet("DOC_INFO");
        // A missing DOC_INFO is replaced by an empty set, so the transformer call and addResultSet
        // below always have a set to use.
        if (drset == null)
        {
            drset = new DataResultSet();
        }
        else
        {
            drset.first();
        }

        // Validate the current row through the schema transformer
        try
        {
            // dSchemaID comes from the service cache, where loadIESArchiveInfo stores it. Only
            // DOC_INFO's current row is checked, and any exception is logged without failing the
            // file.
            String dSchemaID = (String)m_service.getCachedObject("dSchemaID");
            RmaImportExportSchemaSAXTransformer trans = new RmaImportExportSchemaSAXTransformer(m_service, m_workspace, dSchemaID, true);
            Properties row = drset.getCurrentRowProps();

            trans.generateRecordXML(null, row);
        }
        catch (Exception e)
        {
            IdcMessage msg = new IdcMessage("csRmaIesXmlValidationFailed", fileName);
            Report.error("rma", null, msg + e.getMessage());
        }

        db.addResultSet("DOC_INFO", drset);

        try
        {
            // The sub-service named by the caller works on the swapped-in local data and DOC_INFO;
            // if it fails, the error is logged and isSuccess is cleared.
            service.executeService(serviceName);
        }
        catch (Exception e)
        {
            IdcMessage msg = new IdcMessage("csRmaIesUnableToCallSubservice", serviceName, fileName);
            Report.error("rma", null, msg + e.getMessage());
            isSuccess = false;
        }

        // Restoring the clone keeps values set by the parse or the sub-service out of the next
        // file. hasOneSuccess is put after the restore so it survives.
        db.setLocalData(props);
        if (isSuccess)
        {
            db.putLocal("hasOneSuccess", "1");
        }

        // Removing DOC_INFO means the next file starts without the previous file's rows.
        db.removeResultSet("DOC_INFO");
    }

    /**
     * Loads IES archive information into DataBinder object. Information loaded
     * includes metadata for DOC_INFO top level resultset.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void loadIESArchiveInfo() throws DataException, ServiceException
    {
        String dSchemaID = this.m_binder.getLocal("dSchemaID");

        if (dSchemaID == null || dSchemaID.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaSchemaIDRequired");
            m_service.createServiceException(msg);
        }

        String schemaName = this.m_binder.getLocal("dSchemaName");

        if (schemaName == null || schemaName.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaSchemaNameRequired");
            m_service.createServiceException(msg);
        }

        // The archive name joins the schema name and a file counter: "Invoices" with counter 57
        // gives "Invoices57", so repeated imports get different archives.
        String archiveName = schemaName + DataBinder.getNextFileCounter();
        this.m_binder.putLocal("aArchiveName", archiveName);
        this.m_binder.putLocal("aArchiveDateFormat", "yyyy-MM-dd{ }['T']HH:mm:ss{.SSS}{zzzz}");
        this.m_binder.putLocal("aArchiveItemsInSubFolder", "100");

        // DEFAULT_METADATA holds one row of fallback values: type Document, security group
        // RecordsGroup and an empty author.
        DataResultSet defaultMetadata = new DataResultSet(new String[]
        {
                "dDocType", "dSecurityGroup", "dDocAuthor"
        });
        Vector fieldRow = new Vector();
        fieldRow.add("Document");
        fieldRow.add("RecordsGroup");
        fieldRow.add("");

        defaultMetadata.addRow(fieldRow);

        this.m_binder.addResultSet("DEFAULT_METADATA", defaultMetadata);

        // Cached so validateAndParseXMLFileUsingXSDEx can read the schema ID later in the same
        // service.
        m_service.setCachedObject("dSchemaID", dSchemaID);
    }

    /**
     * Loads various maps in caching hashmap for faster run time access. The
     * loaded information includes following: (a) Records/Folders top level
     * mapping with document definition IDs. (b) Top level element - metadata
     * element relationship with document definition IDs. (c) On above
     * relationship, the attribute relationships are stored in seperate maps.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void loadIESFieldsInfo() throws DataException, ServiceException
    {
        // Load resultset of fields from parameter from action
        String rsetName = m_currentAction.getParamAt(0);
        // Parameter 0 names the full set of schema definitions; only rows whose dDefIsTopLevel is
        // "1" are treated as top-level elements.
        DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);
        DataResultSet topLevelElementsRS = new DataResultSet();
        topLevelElementsRS.copyFieldInfo(drset);
        topLevelElementsRS.copySimpleFiltered(drset, "dDefIsTopLevel", "1");
        boolean isRecord = false;

        // Check for "record" as parameter.
        if (m_currentAction.getParamAt(1).equals("record"))
        {
            isRecord = true;
        }

        DataResultSet auxRS = SharedObjects.getTable("AuxiliaryMetadataSetList");
        // All four maps are keyed by element name. Child names are keys across all top-level
        // elements, so a later element with a child of the same name replaces the earlier entry.
        HashMap<String, String> topLevelElementsMap = new HashMap<String, String>();
        HashMap<String, String> auxMetaSetNameMap = new HashMap<String, String>();
        HashMap<String, String> elementsMappedInMap = new HashMap<String, String>();
        HashMap<String, String> attributesMappedInMap = new HashMap<String, String>();

        topLevelElementsRS.first();
        while (topLevelElementsRS.isRowPresent())
        {
            String dDefID = ResultSetUtils.getValue(topLevelElementsRS, "dDefID");
            String dElementName = ResultSetUtils.getValue(topLevelElementsRS, "dDefName");

            // The top-level element is matched against auxiliary metadata sets by its record
            // mapping, whichever type was requested.
            String dTopLevelMappedTo = ResultSetUtils.getValue(topLevelElementsRS, "dDefRecordMappedTo");
            if (auxRS != null)
            {
                Vector vec = auxRS.findRow(ResultSetUtils.getIndexMustExist(auxRS, "dMetadataSet"), dTopLevelMappedTo);
                if (vec != null)
                {
                    String metadataSetName = ResultSetUtils.getValue(auxRS, "dMetadataSet");
                    // The element is recorded in auxMetaSetNameMap only when the "<set>Definition"
                    // table exists and has a current row.
                    DataResultSet tempRS = SharedObjects.getTable(metadataSetName + "Definition");

                    if (tempRS != null && tempRS.isRowPresent())
                    {
                        auxMetaSetNameMap.put(dElementName, metadataSetName);
                    }
                }
            }

            // Create a map of top level element and element id mapping
            topLevelElementsMap.put(dElementName, dDefID);

            DataResultSet childNodesRS = new DataResultSet();
            childNodesRS.copyFieldInfo(drset);
            // Children are the rows whose dDefMappableIn equals this top-level element's dDefID.
            childNodesRS.copySimpleFiltered(drset, "dDefMappableIn", dDefID);

            HashMap<String, String> childElementsMap = new HashMap<String, String>();
            HashMap<String, String> childAttributesMap = new HashMap<String, String>();

            childNodesRS.first();
            // Now load maps for apppropriate fields for each top level node.
            while (childNodesRS.isRowPresent())
            {
                String dChildElementName = ResultSetUtils.getValue(childNodesRS, "dDefName");
                String dDefFolderMappedTo = ResultSetUtils.getValue(childNodesRS, "dDefFolderMappedTo");
                String dDefRecordMappedTo = ResultSetUtils.getValue(childNodesRS, "dDefRecordMappedTo");
                String dDefTag = ResultSetUtils.getValue(childNodesRS, "dDefTag");
                String fieldName = dDefFolderMappedTo;

                if (isRecord)
                {
                    fieldName = dDefRecordMappedTo;
                }

                // Children mapped to "-1" are skipped. A child whose dDefTag is "element" (any
                // case) goes to the element maps, and every other tag goes to the attribute maps.
                if (!fieldName.equals("-1"))
                {
                    if (dDefTag.equalsIgnoreCase("element"))
                    {
                        childElementsMap.put(dChildElementName, fieldName);
                        elementsMappedInMap.put(dChildElementName, dElementName);
                    }
                    else
                    {
                        childAttributesMap.put(dChildElementName, fieldName);
                        attributesMappedInMap.put(dChildElementName, dElementName);
                    }
                }

                childNodesRS.next();
            }

            // Cached per element name: element "Record" yields keys "RecordElementMappedToFields"
            // and "RecordAttributesMappedToFields", each mapping child name to target field.
            m_service.setCachedObject(dElementName + "ElementMappedToFields", childElementsMap);
            m_service.setCachedObject(dElementName + "AttributesMappedToFields", childAttributesMap);

            topLevelElementsRS.next();
        }

        m_service.setCachedObject("TopLevelMappedNodes", topLevelElementsMap);
        m_service.setCachedObject("AuxMetaSetNameMap", auxMetaSetNameMap);
        m_service.setCachedObject("ElementsMappedInMap", elementsMappedInMap);
        m_service.setCachedObject("AttributesMappedInMap", attributesMappedInMap);
    }

    /**
     * Imports folder in UCM repository from import folders xml document.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void iesImportFolders() throws DataException, ServiceException
    {
        // Both the schema ID and the stored file path must be present before any file work starts.
        String schemaID = m_binder.getLocal("dSchemaID");
        String filePath = m_binder.getLocal("dImportFileName:path");

        if (schemaID == null || schemaID.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaSchemaIDRequired");
            m_service.createServiceException(msg);
        }

        if (filePath == null || filePath.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaImportFilePathRequired");
            m_service.createServiceException(msg);
        }

        // Get the import file path, extension and name.
        filePath = FileUtils.fileSlashes(filePath);
        String file = FileUtils.getName(filePath);
        String extension = FileUtils.getExtension(filePath);

        // Any nonzero result from checkFile means the import file is reported as not found.
        if (FileUtils.checkFile(filePath, true, false) != 0)
        {
            IdcMessage msg = new IdcMessage("csRmaIesImportFileNotFound");
            m_service.createServiceException(msg);
        }

        /*
         * Checks whether the extension is either zip or xml
         */
        if (!extension.equalsIgnoreCase("zip") && !extension.equalsIgnoreCase("xml"))
        {
            IdcMessage msg = new IdcMessage("csRmaIesImportFileNotXmlOrZip");
            m_service.createServiceException(msg);
        }

        // Entries are copied into a list so iesImportFoldersFromZip can compare the number it
        // skipped with the number it was given.
        if (extension.equalsIgnoreCase("zip"))
        {
            ZipFile zipFile;
            try
            {
                zipFile = new ZipFile(filePath);
            }
            catch (Exception e)
            {
                IdcMessage message = new IdcMessage("csRmaIesErrorWithZipFile");
                throw new ServiceException(e, message);
            }

            ArrayList<ZipEntry> entries = new ArrayList<ZipEntry>();

            Enumeration entriesEnum = zipFile.entries();
            while (entriesEnum.hasMoreElements())
            {
                entries.add((ZipEntry)entriesEnum.nextElement());
            }

            iesImportFoldersFromZip(zipFile, entries);
        }
        else
        {
            InputSource inputSource = null;
            InputStream inputStream = null;

            try
            {
                inputStream = new FileInputStream(filePath);
                inputSource = new InputSource(inputStream);
                inputSource.setEncoding("UTF-8");
                // A plain XML file is imported in a single pass, using its base name in error
                // messages.
                iesImportSingleFolder(inputSource, file);
            }
            catch (IOException ioe)
            {
                IdcMessage msg = new IdcMessage("csRmaIesErrorWithXMLFile", file);
                throw new DataException(ioe, msg);
            }
            finally
            {
                FileUtils.closeObject(inputStream);
            }
        }
    }

    /**
     * Imports folders from zip archive.
     *
     * @param zipFile
     * @throws DataException
     * @throws ServiceException
     */
    private void iesImportFoldersFromZip(ZipFile zipFile, ArrayList<ZipEntry> entries) throws DataException, ServiceException
    {
        // Collects entries that could not be imported yet because their parent folder does not
        // exist. A child listed before its parent in the zip is retried in the next pass.
        ArrayList<ZipEntry> skippedEntries = new ArrayList<ZipEntry>();

        for (ZipEntry entry : entries)
        {
            // Directories and entries not ending in ".xml" are passed over and never added to
            // skippedEntries.
            if (entry.isDirectory())
            {
                continue;
            }

            String name = entry.getName();
            InputSource inputSource = null;
            try
            {
                inputSource = new InputSource(zipFile.getInputStream(entry));
                inputSource.setEncoding("UTF-8");
            }
            catch (IOException ioe)
            {
                IdcMessage msg = new IdcMessage("csRmaIesErrorWithXMLFile", name);
                throw new ServiceException(ioe, msg);
            }

            String nameL = name.toLowerCase();
            if (nameL.endsWith(".xml"))
            {
                boolean status = iesImportSingleFolder(inputSource, name);

                if (!status)
                {
                    skippedEntries.add(entry);
                }
            }
        }

        // If a pass skips every entry it was given, no further progress is possible and the error
        // is reported. For example, [A, B] with B a child of A imports A in pass one, then B in a
        // second pass over [B].
        if (skippedEntries.size() == entries.size())
        {
            IdcMessage msg = new IdcMessage("csRmaIesParentFoldersNotFound");
            m_service.createServiceException(msg);
        }

        if (skippedEntries.size() > 0)
        {
            // Each further pass receives only the entries skipped in this one.
            iesImportFoldersFromZip(zipFile, skippedEntries);
        }
    }

    /**
     * Imports a single folder of folder import xml doc.
     *
     * @param inputSource
     * @param entryName
     * @throws DataException
     * @throws ServiceException
     */
    private boolean iesImportSingleFolder(InputSource inputSource, String entryName) throws DataException, ServiceException
    {
        RmaXMLSAXHandler xmlHandler = null;

        try
        {
            XMLReader xmlr = XMLReaderFactory.createXMLReader();
            xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlHandler = new RmaXMLSAXHandler(m_binder, m_service);
            xmlr.setContentHandler(xmlHandler);
            // Any parse failure ends the folder import with an error naming the entry, unlike the
            // document path, which only logs it.
            xmlr.parse(inputSource);
        }
        catch (Exception e)
        {
            IdcMessage msg = new IdcMessage("csRmaIesErrorWithXMLFile", entryName);
            throw new ServiceException(e, msg);
        }

        DataBinder folderInfo = xmlHandler.generateFolderInfo();

        ResultSet rset = folderInfo.getResultSet("FOLDER_INFO");
        DataResultSet drset = new DataResultSet();
        // FOLDER_INFO is copied into a DataResultSet so its columns and current-row values can be
        // changed below.
        drset.copy(rset);

        // An XML file without folder rows counts as done, so the zip loop does not retry it.
        if (drset.isEmpty())
        {
            return true;
        }

        ResultSet parentMeta = null;
        Properties props;
        // Only the current row's dParentID is checked, and only when that column exists; without
        // it, the parent check is skipped.
        int parentIndex = drset.getFieldInfoIndex("dParentID");

        if (parentIndex >= 0)
        {
            String parentID = drset.getStringValue(parentIndex);

            DataBinder db = new DataBinder();
            db.putLocal("dParentID", parentID);
            // An empty QparentMeta result returns false, so the zip loop retries this entry after
            // other folders have been created.
            parentMeta = m_workspace.createResultSet("QparentMeta", db);

            // If parent folder not present, then skip this folder.
            // And If root folder is present, then below if conditions
            // will be executed.
            if (parentMeta.isEmpty())
            {
                return false;
            }
        }

        /*
         * SecurityGroup fix:
         */
        int sgIndex = drset.getFieldInfoIndex("dSecurityGroup");
        if (sgIndex == -1)
        {
            ArrayList fields = new ArrayList();
            FieldInfo fi = new FieldInfo();
            fi.m_name = "dSecurityGroup";
            fi.m_type = 6;
            fields.add(fi);
            drset.mergeFieldsWithFlags(fields, 0);

            sgIndex = drset.getFieldInfoIndex("dSecurityGroup");
            drset.setCurrentValue(sgIndex, "RecordsGroup");
        }
        else
        {
            String sg = drset.getStringValueByName("dSecurityGroup");
            if (sg == null || sg.length() == 0)
            {
                drset.setCurrentValue(sgIndex, "RecordsGroup");
            }
        }

        /*
         * DocAuthor fix:
         */
        int authIndex = drset.getFieldInfoIndex("dDocAuthor");
        if (authIndex == -1)
        {
            ArrayList fields = new ArrayList();
            FieldInfo fi = new FieldInfo();
            fi.m_name = "dDocAuthor";
            fi.m_type = 6;
            fields.add(fi);
            drset.mergeFieldsWithFlags(fields, 0);

            authIndex = drset.getFieldInfoIndex("dDocAuthor");
            drset.setCurrentValue(authIndex, "sysadmin");
        }
        else
        {
            String auth = drset.getStringValueByName("dDocAuthor");

            if (auth == null || auth.length() == 0)
            {
                drset.setCurrentValue(authIndex, "sysadmin");
            }
        }

        /*
         * FolderName fix:
         */
        int nameIndex = drset.getFieldInfoIndex("dFolderName");
        if (nameIndex == -1)
        {
            ArrayList fields = new ArrayList();
            FieldInfo fi = new FieldInfo();
            fi.m_name = "dFolderName";
            fi.m_type = 6;
            fields.add(fi);
            drset.mergeFieldsWithFlags(fields, 0);

            nameIndex = drset.getFieldInfoIndex("dFolderName");
            drset.setCurrentValue(nameIndex, "Folder");
        }
        else
        {
            String folName = drset.getStringValueByName("dFolderName");

            if (folName == null || folName.length() == 0)
            {
                drset.setCurrentValue(nameIndex, "Folder");
            }
        }

        // The edited copy replaces the handler's FOLDER_INFO inside folderInfo.
        folderInfo.addResultSet("FOLDER_INFO", drset);

        DataBinder queryDB = new DataBinder();
        queryDB.putLocal("dFolderID", drset.getStringValueByName("dFolderID"));
        // If a folder with this dFolderID already exists, it is edited; otherwise a new folder is
        // created.
        ResultSet folderMeta = m_workspace.createResultSet("QfolderMeta", queryDB);

        String serviceName = "CREATE_FOLDER_SUB_SERVICE";
        if (!folderMeta.isEmpty())
        {
            serviceName = "EDIT_FOLDER_SUB";
        }

        // Serialize data to hda file
        ResourceUtils.serializeDataBinder(DataBinder.getTemporaryDirectory(), DataBinder.getNextFileCounter() + ".hda", folderInfo, true, false);

        // Make a copy of working binder
        props = (Properties)m_binder.getLocalData().clone();
        // The sub-service sees only the folder's local values and FOLDER_INFO positioned on its
        // first row; the clone taken just before is restored afterwards.
        m_binder.setLocalData(folderInfo.getLocalData());

        DataResultSet folInfo = (DataResultSet)folderInfo.getResultSet("FOLDER_INFO");
        folInfo.first();
        m_binder.addResultSet("FOLDER_INFO", folInfo);

        m_service.executeService(serviceName);

        m_binder.setLocalData(props);
        // Drops every result set on m_binder, not only FOLDER_INFO, so sets added earlier in the
        // request are gone after each folder.
        m_binder.clearResultSets();

        m_binder.removeResultSet("FOLDER_INFO");

        return true;
    }

    /**
     * Deletes an Import Export Schema from UCM database and repository.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void deleteImportExportSchema() throws DataException, ServiceException
    {
        String schemaID = m_binder.getLocal("dSchemaID");

        if (schemaID == null || schemaID.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaSchemaIDRequired");
            m_service.createServiceException(msg);
        }

        DataBinder binder = new DataBinder();
        binder.putLocal("dSchemaID", schemaID);
        // The schema row is read first because its dSchemaFile is needed to remove the stored file
        // after the rows are deleted.
        ResultSet rset = m_workspace.createResultSet("QimportExportSchema", binder);

        if (rset.isEmpty())
        {
            IdcMessage msg = new IdcMessage("csRmaSchemaDoesNotExist");
            m_service.createServiceException(msg);
        }

        String schemaFile = ResultSetUtils.getValue(rset, "dSchemaFile");

        // Deletes the schema row, then its definition rows, then the copy of the file under
        // norraNo/importExportSchemas/.
        m_workspace.execute("DimportExportSchema", binder);
        m_workspace.execute("DimportExportSchemaDefs", binder);

        String dataDir = DirectoryLocator.getAppDataDirectory();
        dataDir += "norraNo/importExportSchemas/";

        FileUtils.deleteFile(dataDir + schemaFile);
    }

    /**
     * Validates the add import export schema form value and if everything is
     * fine adds/updates the schema in UCM repository and database, then
     * parses the xsd.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void addImportExportSchema() throws DataException, ServiceException
    {
        // argBinder carries no values of its own; it only serves as the parameter binder for the
        // two lookups.
        DataBinder argBinder = new DataBinder();
        if (argBinder.m_javaEncoding == null)
        {
            argBinder.m_javaEncoding = "UTF-8";
        }

        // Schema name should be unique
        ResultSet iesAllRset = m_workspace.createResultSet("QimportExportSchemaAll", argBinder);
        // All existing schemas are copied once, for the duplicate-name and duplicate-file checks
        // below.
        DataResultSet iesAll = new DataResultSet();
        iesAll.copy(iesAllRset);

        String strSchemaID = m_binder.getLocal("dSchemaID");
        ResultSet rset;
        boolean isNewSchema = false;

        // Not an update as dSchemaID is empty
        if (strSchemaID == null || strSchemaID.length() == 0)
        {
            rset = m_workspace.createResultSet("QimportExportSchemasMaxID", argBinder);
            strSchemaID = rset.getStringValueByName("dSchemaID");
            isNewSchema = true;
        }

        // For a new schema the ID is the current maximum plus one: "7" gives 8, and with the
        // default of 0 from parseInteger the first schema gets 1. For an update, the given ID is
        // kept.
        int schemaID = NumberUtils.parseInteger(strSchemaID, 0);

        if (isNewSchema)
        {
            schemaID++;
        }

        String schemaName = m_binder.getLocal("dSchemaName");
        if (schemaName == null || schemaName.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaSchemaNameRequired");
            m_service.createServiceException(msg);
        }

        // Duplicate names and file names are rejected only when adding, so an update may keep its
        // own name and file.
        if (isNewSchema && ResultSetUtils.findValue(iesAll, "dSchemaName", schemaName, "dSchemaID") != null)
        {
            IdcMessage msg = new IdcMessage("csRmaDuplicateSchemaName");
            m_service.createServiceException(msg);
        }

        String schemaDescription = m_binder.getLocal("dSchemaDescription");
        if (schemaDescription == null)
        {
            schemaDescription = "";
        }

        String filePath = m_binder.getLocal("dSchemaFilePath:path");
        if (filePath == null || filePath.length() == 0)
        {
            IdcMessage msg = new IdcMessage("csRmaSchemaFilePathRequired");
            m_service.createServiceException(msg);
        }

        String fileName = m_binder.getLocal("dSchemaFile");

        // Only the base name of dSchemaFile is kept; it is the name used in the schema directory
        // and stored in the database.
        fileName = FileUtils.fileSlashes(fileName);
        fileName = FileUtils.getName(fileName);

        if (isNewSchema && ResultSetUtils.findValue(iesAll, "dSchemaFile", fileName, "dSchemaID") != null)
        {
            IdcMessage msg = new IdcMessage("csRmaDuplicateSchemaFile");
            m_service.createServiceException(msg);
        }

        String fileEncoding = m_binder.getLocal("dFileEncoding");
        if (fileEncoding == null)
        {
            fileEncoding = "";
        }

        // The extension comes from the stored upload path, not from dSchemaFile, and selects zip
        // or xsd handling below.
        String extension = FileUtils.getExtension(filePath);
        String dataDir = DirectoryLocator.getAppDataDirectory();
        dataDir += "norraNo/importExportSchemas/";
        FileUtils.checkOrCreateDirectory(dataDir, 3);
        FileUtils.copyFile(filePath, dataDir + fileName);

        ResultSet oldFieldMap = null;

        // Only a new schema gets an IimportExportSchema row. An update instead takes OLD_IES_MAP
        // from the request and hands it to the SAX handler.
        if (isNewSchema)
        {
            DataBinder db = new DataBinder();

            db.putLocal("dSchemaID", "" + schemaID);
            db.putLocal("dSchemaName", schemaName);
            db.putLocal("dSchemaDescription", schemaDescription);
            db.putLocal("dSchemaFile", fileName);
            db.putLocal("dFileEncoding", fileEncoding);

            m_workspace.execute("IimportExportSchema", db);
        }
        else
        {
            oldFieldMap = m_binder.getResultSet("OLD_IES_MAP");
        }

        // The final ID, new or existing, is written back so later actions of this service see it.
        m_binder.putLocal("dSchemaID", "" + schemaID);

        try
        {
            XMLReader xr = XMLReaderFactory.createXMLReader();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The handler serves as both content and error handler and records definitions under
            // schemaID.
            RmaImportExportSchemaSAXHandler handler = new RmaImportExportSchemaSAXHandler(m_workspace, schemaID, oldFieldMap);
            xr.setContentHandler(handler);
            xr.setErrorHandler(handler);

            // Pre-Parse step: Read schema and stored namespaces
            HashMap<String, HashMap> map = new HashMap<String, HashMap>();
            String targetNS = "";

            if (extension.equalsIgnoreCase("zip"))
            {
                ZipFile zipFile = new ZipFile(filePath);

                Enumeration zipEntries = zipFile.entries();
                while (zipEntries.hasMoreElements())
                {
                    HashMap<String, String> submap = new HashMap<String, String>();
                    ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();
                    if (zipEntry.isDirectory())
                    {
                        continue;
                    }

                    String name = zipEntry.getName();
                    String nameL = name.toLowerCase();
                    if (nameL.endsWith(".xsd"))
                    {
                        targetNS = "";
                        StringBuffer nsBuff = new StringBuffer();
                        String line;
                        String namespaces;
                        boolean inSchema = false;

                        BufferedReader br = null;
                        try
                        {
                            br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry), "UTF-8"));
                            line = br.readLine();
                            while (line != null)
                            {
                                // Collection starts at the first line containing ":schema " (a
                                // prefixed schema tag followed by a space) and continues until a
                                // trimmed line ends with ">". A start tag split over several lines
                                // is joined with spaces.
                                if (line.contains(":schema ") || inSchema)
                                {
                                    inSchema = true;

                                    String str = line.trim();
                                    nsBuff.append(str + " ");

                                    if (str.endsWith(">"))
                                    {
                                        break;
                                    }
                                }

                                line = br.readLine();
                            }
                        }
                        finally
                        {
                            FileUtils.closeObject(br);
                        }

                        // Parse namespaces
                        namespaces = nsBuff.toString();
                        // Drops the first character and the last two, the leading "<" and the
                        // trailing "> ". For example, <xs:schema xmlns:xs="u1"
                        // targetNamespace="t1"> becomes xs:schema xmlns:xs="u1"
                        // targetNamespace="t1".
                        namespaces = namespaces.substring(1, namespaces.length() - 2);

                        String[] parts = namespaces.toString().split(" ");

                        // Tokens are split on single spaces. xmlns:xs="u1" gives the prefix xs
                        // (between the colon and '=') and the URI u1 (after =" and before the
                        // closing quote), stored as u1 -> xs. targetNamespace="t1" sets targetNS
                        // to t1.
                        for (String part : parts)
                        {
                            if (part.startsWith("xmlns:"))
                            {
                                int colonIndex = part.indexOf(':');
                                int equalsIndex = part.indexOf('=');
                                String ns = part.substring(colonIndex + 1, equalsIndex);
                                String uri = part.substring(equalsIndex + 2, part.length() - 1);
                                submap.put(uri, ns);
                            }
                            else
                            {
                                if (part.startsWith("targetNamespace="))
                                {
                                    int equalsIndex = part.indexOf("=");
                                    targetNS = part.substring(equalsIndex + 2, part.length() - 1);
                                }
                            }
                        }
                        // An XSD without targetNamespace is stored under the empty key. A later
                        // file with the same target namespace replaces the earlier submap.
                        map.put(targetNS, submap);
                    }
                }

            }
            else if (extension.equalsIgnoreCase("xsd"))
            {
                // Same line scan and token parsing as the zip branch, applied to the single
                // uploaded file.
                HashMap<String, String> submap = new HashMap<String, String>();
                StringBuffer nsBuff = new StringBuffer();
                String line;
                String namespaces;
                boolean inSchema = false;

                BufferedReader br = null;
                try
                {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
                    line = br.readLine();
                    while (line != null)
                    {
                        if (line.contains(":schema ") || inSchema)
                        {
                            inSchema = true;

                            String str = line.trim();
                            nsBuff.append(str + " ");

                            if (str.endsWith(">"))
                            {
                                break;
                            }
                        }

                        line = br.readLine();
                    }
                }
                finally
                {
                    FileUtils.closeObject(br);
                }

                // Parse namespaces
                namespaces = nsBuff.toString();
                namespaces = namespaces.substring(1, namespaces.length() - 2);

                String[] parts = namespaces.toString().split(" ");

                for (String part : parts)
                {
                    if (part.startsWith("xmlns:"))
                    {
                        int colonIndex = part.indexOf(':');
                        int equalsIndex = part.indexOf('=');
                        String ns = part.substring(colonIndex + 1, equalsIndex);
                        String uri = part.substring(equalsIndex + 2, part.length() - 1);
                        submap.put(uri, ns);
                    }
                    else
                    {
                        if (part.startsWith("targetNamespace="))
                        {
                            int equalsIndex = part.indexOf("=");
                            targetNS = part.substring(equalsIndex + 2, part.length() - 1);
                        }
                    }
                }

                map.put(targetNS, submap);
            }

            // The map is set before the main parse, so the handler has it for every file.
            handler.m_nsMap = map;

            // Main parse step
            if (extension.equalsIgnoreCase("zip"))
            {
                ZipFile zipFile = new ZipFile(filePath);
                Enumeration zipEntries = zipFile.entries();
                while (zipEntries.hasMoreElements())
                {
                    ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();
                    if (zipEntry.isDirectory())
                    {
                        continue;
                    }

                    String name = zipEntry.getName();
                    String nameL = name.toLowerCase();
                    if (nameL.endsWith(".xsd"))
                    {
                        InputStream inputStream = zipFile.getInputStream(zipEntry);
                        InputSource inputSource = new InputSource(inputStream);
                        inputSource.setEncoding("UTF-8");
                        xr.parse(inputSource);
                    }
                }
            }
            else if (extension.equalsIgnoreCase("xsd"))
            {
                InputStream inputStream = new FileInputStream(filePath);
                InputSource inputSource = new InputSource(inputStream);
                inputSource.setEncoding("UTF-8");
                xr.parse(inputSource);
            }
            else
            {
                // Any other extension is reported here. The catch below wraps whatever is thrown
                // in this block as a parse error.
                IdcMessage msg = new IdcMessage("csRmaNotZipOrXsdFile");
                m_service.createServiceException(msg);
            }

        }
        catch (Exception e)
        {
            IdcMessage message = new IdcMessage("csRmaErrorParsingXsdFile");
            throw new ServiceException(e, message);
        }

        // After the schema is stored, archive metadata formats are reloaded and the
        // RmaArchiveMetaFormatList view cache is marked dirty, so later reads of that view rebuild
        // it.
        NorraNoTables.loadArchiveMetaDataFormats(m_workspace);
        SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig");

        if (views != null)
        {
            SchemaViewData svd = (SchemaViewData)views.getData("RmaArchiveMetaFormatList");
            if (svd != null)
            {
                svd.markCacheDirty(svd, null, null);
            }
        }
    }

    /**
     * Returns information about fields that can be mapped to document
     * definition.
     *
     * @throws ServiceException
     * @throws DataException
     */
    public void getIESFieldsToMap() throws ServiceException, DataException
    {
        // Does nothing without action parameters; parameter 0 names the top-level rows to process.
        if (m_currentAction.getNumParams() > 0)
        {
            String schemaID = m_binder.getLocal("dSchemaID");

            String[] metaDefFields =
            {
                "dResultSetName"
            };
            DataResultSet metaDefinitions = new DataResultSet(metaDefFields);
            DataResultSet topLevelRset = (DataResultSet)m_binder.getResultSet(m_currentAction.getParamAt(0));

            topLevelRset.first();
            while (topLevelRset.isRowPresent())
            {
                String defID = topLevelRset.getStringValueByName("dDefID");
                // Only the exact value "Record" selects record fields; any other value selects
                // folder fields.
                String schemaType = m_binder.getLocal("dSchemaType");

                boolean isFolderField = false;
                boolean isRecordField = false;

                // check for Record or Folder
                if (schemaType.equals("Record"))
                {
                    isRecordField = true;
                }
                else
                {
                    isFolderField = true;
                }

                // get the correct field
                String defMappedTo = null;
                if (isFolderField)
                {
                    defMappedTo = topLevelRset.getStringValueByName("dDefFolderMappedTo");
                }
                else if (isRecordField)
                {
                    defMappedTo = topLevelRset.getStringValueByName("dDefRecordMappedTo");
                }

                // Rows without a mapped value are skipped. For each other row, all fields mappable
                // in the node are loaded and published as "<dDefID>_FIELDS", for example
                // "12_FIELDS".
                if (defMappedTo != null)
                {
                    // get all fields in this top level node
                    DataBinder db = new DataBinder();
                    db.putLocal("dSchemaID", schemaID);
                    db.putLocal("dDefMappableIn", defID);
                    DataResultSet fieldRset = new DataResultSet();
                    fieldRset.copy(m_workspace.createResultSet("QiesFieldMappableIn", db));

                    // A value other than "Default" names a custom metadata set, whose
                    // "<name>Definition" table is published under the set name itself. "Default"
                    // uses the folder definitions for folders or DocMetaDefinition for records.
                    if (!defMappedTo.equals("Default"))
                    {
                        // get custom metadata set
                        DataResultSet customMetaDef = SharedObjects.getTable(defMappedTo + "Definition");
                        m_binder.addResultSet(defMappedTo, customMetaDef);

                        Vector v = new Vector();
                        v.add(defMappedTo);
                        metaDefinitions.addRow(v);
                    }
                    else if (isFolderField)
                    {
                        // get fields available from Folders
                        DataResultSet folderMetaDef = SharedObjects.getTable("FoldersMetaDefinition");
                        // The custom folder fields are merged by dName into the table object
                        // obtained from SharedObjects, then published as FoldersMetaDefinition.
                        DataResultSet folderCustomMetaDef = SharedObjects.getTable("FoldersCustomMetaDefinition");
                        folderMetaDef.mergeFields(folderCustomMetaDef);

                        // Combine the folder and custom folder definitions
                        folderMetaDef.merge("dName", folderCustomMetaDef, false);
                        m_binder.addResultSet("FoldersMetaDefinition", folderMetaDef);

                        Vector v = new Vector();
                        v.add("FoldersMetaDefinition");
                        metaDefinitions.addRow(v);
                    }
                    else if (isRecordField)
                    {
                        // get fields available from Document
                        Vector v = new Vector();
                        v.add("DocMetaDefinition");
                        metaDefinitions.addRow(v);
                    }

                    // get all fields chosen using 'any' tag
                    getIESAnyFieldsToMap(fieldRset, isRecordField);

                    m_binder.addResultSet(defID + "_FIELDS", fieldRset);
                }

                topLevelRset.next();
            }

            // Sorting first lets the loop below drop duplicates by comparing each name only with
            // the previous one: [A, B, A] sorts to [A, A, B] and yields [A, B].
            ResultSetUtils.sortResultSet(metaDefinitions, metaDefFields);
            m_binder.addResultSet("IesMetaDefinitions", metaDefinitions);

            // generate unique metadata sets (for optgroups)
            DataResultSet uniqueMetaDefinitions = new DataResultSet();
            uniqueMetaDefinitions.mergeFields(metaDefinitions);
            String lastDef = "";
            metaDefinitions.first();
            while (metaDefinitions.isRowPresent())
            {
                String curDef = metaDefinitions.getStringValueByName("dResultSetName");
                if (!curDef.equals(lastDef))
                {
                    Vector v = new Vector();
                    v.add(curDef);
                    uniqueMetaDefinitions.addRow(v);
                    lastDef = curDef;
                }
                metaDefinitions.next();
            }
            m_binder.addResultSet("IesUniqueMetaDefinitions", uniqueMetaDefinitions);
        }
    }

    /**
     * Gets any fields under columns whose defTag is 'any'. Doesn't return
     * anything.
     *
     * @param fieldRset
     * @param isRecord
     * @throws DataException
     * @throws ServiceException
     */
    private void getIESAnyFieldsToMap(DataResultSet fieldRset, boolean isRecord) throws DataException, ServiceException
    {
        // For each row tagged "any" or "anyAttribute", loads the record or folder children stored
        // under that row's dDefUniqueName and publishes them as "<dDefID>_ANY_FIELDS".
        fieldRset.first();
        while (fieldRset.isRowPresent())
        {
            String defTag = fieldRset.getStringValueByName("dDefTag");

            if (defTag.equals("any") || defTag.equals("anyAttribute"))
            {
                String schemaID = fieldRset.getStringValueByName("dSchemaID");
                String defID = fieldRset.getStringValueByName("dDefID");
                String uniqueName = fieldRset.getStringValueByName("dDefUniqueName");

                DataResultSet anySubSet = new DataResultSet();
                DataBinder db = new DataBinder();
                db.putLocal("dSchemaID", schemaID);
                db.putLocal("dDefAnyParentUniqueName", uniqueName);

                if (isRecord)
                {
                    anySubSet.copy(m_workspace.createResultSet("QiesAnyFieldsRecordChildren", db));
                }
                else
                {
                    anySubSet.copy(m_workspace.createResultSet("QiesAnyFieldsFolderChildren", db));
                }

                m_binder.addResultSet(defID + "_ANY_FIELDS", anySubSet);
            }

            fieldRset.next();
        }

        // must always end on the first row
        fieldRset.first();
    }

    /**
     * Updates import export fieild mapping by saving it into database.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void adUpdateIESFieldMap() throws DataException, ServiceException
    {
        // dSchemaType serves both as a flag (exact "Record") and as text inside query and column
        // names.
        String schemaID = m_binder.getLocal("dSchemaID");
        String schemaType = m_binder.getLocal("dSchemaType");
        boolean isRecord = schemaType.equals("Record");
        DataBinder db = new DataBinder();
        db.putLocal("dSchemaID", schemaID);
        // FieldMap rows carry dDefID, dMappedTo and dIsAny.
        DataResultSet fieldMapRset = (DataResultSet)m_binder.getResultSet("FieldMap");

        fieldMapRset.first();
        while (fieldMapRset.isRowPresent())
        {
            String fieldID = fieldMapRset.getStringValueByName("dDefID");
            String mappedTo = fieldMapRset.getStringValueByName("dMappedTo");

            boolean isAny = StringUtils.convertToBool(fieldMapRset.getStringValueByName("dIsAny"), false);

            // Rows go one of three ways: dIsAny true goes to updateIESAnyField, dDefID "0" carries
            // the whole advanced mapping list, and every other row updates one definition.
            if (!isAny)
            {
                if (fieldID.equals("0"))
                {
                    // A fieldID of '0' carries the list of advanced mappings
                    updateIESAdvancedFieldMappings(schemaID, schemaType, mappedTo);
                }
                else
                {
                    // update field
                    db.putLocal("dDefID", fieldID);
                    // Names are built from the type: "Record" gives column dDefRecordMappedTo and
                    // query UrecordElementsMappedTo. db is reused, so dSchemaID stays set while
                    // the ID and value are overwritten for each row.
                    db.putLocal("dDef" + schemaType + "MappedTo", mappedTo);
                    m_workspace.execute("U" + schemaType.toLowerCase() + "ElementsMappedTo", db);
                }
            }
            else
            {
                // add new entries in importExportSchemaDef table for this 'any' field
                Properties props = fieldMapRset.getCurrentRowProps();
                updateIESAnyField(schemaID, props, isRecord);
            }

            fieldMapRset.next();
        }

        // Puts the type in upper case, for example RECORD, in local data for the rest of the
        // request.
        m_binder.putLocal("upperSchemaType", schemaType.toUpperCase());
    }

    /**
     * Updates import or export xsd schema Any field.
     *
     * @param props
     * @param isRecord
     * @throws DataException
     * @throws ServiceException
     */
    private void updateIESAnyField(String schemaID, Properties props, boolean isRecord) throws DataException, ServiceException
    {
        String fieldID, fieldName, fieldMappedTo, fieldTag, fieldType;
        // Adds one new definition row beneath an "any" parent for a field named in the request,
        // mapped to a record or folder field.
        fieldID = props.getProperty("dDefID");
        fieldName = props.getProperty("dAnyField");
        fieldMappedTo = props.getProperty("dMappedTo");
        fieldTag = props.getProperty("dAnyTag");

        // it will be either string, dateTime or int
        fieldType = "string";
        // Date maps to dateTime, Int to int and anything else to string. dFieldType must be
        // present, because equals is called on it directly.
        if (props.getProperty("dFieldType").equals("Date"))
        {
            fieldType = "dateTime";
        }
        else if (props.getProperty("dFieldType").equals("Int"))
        {
            fieldType = "int";
        }

        // get new Def ID for the next entry
        DataBinder db = new DataBinder();
        db.putLocal("dSchemaID", schemaID);
        ResultSet maxIdRset = m_workspace.createResultSet("QmaxSchemaDef", db);

        // The new ID is the schema's highest dDefID plus one, so 41 gives 42. If the query returns
        // no row, nothing is inserted.
        if (maxIdRset.first())
        {
            int defID = Integer.valueOf(maxIdRset.getStringValueByName("dDefID")) + 1;

            // get parent Any field
            db.putLocal("dDefID", fieldID);
            DataResultSet anyRset = new DataResultSet();
            anyRset.copy(m_workspace.createResultSet("QiesFieldByDefID", db));

            // Nothing is inserted when the parent any field is not found by fieldID.
            if (anyRset.first())
            {
                // check if this is the first field being mapped to
                // if so, we must clean any existing mappings
                String isFolderField = (isRecord) ? "0" : "1";
                String isRecordField = (isRecord) ? "1" : "0";
                String anyParentUniqueName = anyRset.getStringValueByName("dDefUniqueName");
                // The cached string records parents already cleared in this service as ##name##
                // tokens; after "root.any" and "item.any" it reads "##root.any####item.any##". Old
                // mappings under a parent are deleted before its first new child, and later
                // children keep the earlier inserts.
                String clearedList = (String)m_service.getCachedObject("AnyFieldMappingUniqueNamesCleared");

                if (clearedList == null)
                {
                    clearedList = "";
                }

                if (clearedList.indexOf("##" + anyParentUniqueName + "##") == -1)
                {
                    db.putLocal("dDefAnyParentUniqueName", anyParentUniqueName);
                    if (isRecord)
                    {
                        m_workspace.execute("DiesAnyParentRecordMapping", db);
                    }
                    else
                    {
                        m_workspace.execute("DiesAnyParentFolderMapping", db);
                    }
                    clearedList = clearedList + "##" + anyParentUniqueName + "##";
                    m_service.setCachedObject("AnyFieldMappingUniqueNamesCleared", clearedList);
                }

                String parentID = anyRset.getStringValueByName("dDefParentID");

                // insert new entry
                db = new DataBinder();
                db.putLocal("dSchemaID", schemaID);
                db.putLocal("dDefID", "" + defID);
                db.putLocal("dDefTag", fieldTag);
                db.putLocal("dDefName", fieldName);
                db.putLocal("dDefType", fieldType);
                db.putLocal("dDefParentID", parentID);
                db.putLocal("dDefIsFolderField", isFolderField);
                db.putLocal("dDefIsRecordField", isRecordField);

                if (StringUtils.convertToBool(isFolderField, false))
                {
                    db.putLocal("dDefFolderMappedTo", fieldMappedTo);
                    db.putLocal("dDefRecordMappedTo", "");
                }
                else
                {
                    db.putLocal("dDefFolderMappedTo", "");
                    db.putLocal("dDefRecordMappedTo", fieldMappedTo);
                }

                // The unique name extends the parent's: parent "root.any" and field "extra" give
                // "root.any.extra". The remaining columns are stored empty, with dDefIsTopLevel
                // set to 0.
                db.putLocal("dDefUniqueName", anyParentUniqueName + "." + fieldName);
                db.putLocal("dDefAnyParentUniqueName", anyParentUniqueName);
                db.putLocal("dDefRef", "");
                db.putLocal("dDefMinOccurs", "");
                db.putLocal("dDefMaxOccurs", "");
                db.putLocal("dDefIsTopLevel", "0");
                db.putLocal("dDefMappableIn", "");
                db.putLocal("dDefNamespace", "");
                db.putLocal("dDefValue", "");
                db.putLocal("dDefIsFolderRootNode", "");
                db.putLocal("dDefIsRecordRootNode", "");
                m_workspace.execute("IimportExportSchemaDef", db);
            }
        }
    }

    /**
     * Replaces the advanced mappings of one schema type: mappedTo is grouped by target unique
     * name, every stored advanced mapping missing from the new list is cleared, and each listed
     * name gets its joined value.
     */
    private void updateIESAdvancedFieldMappings(String schemaID, String schemaType, String mappedTo) throws DataException
    {
        // String mappedTo containes the complete list of advanced mappings
        // with each mapping element separated with "##"
        String[] mappings = mappedTo.split("##");

        HashMap<String, String> groupedMaps = new HashMap<String, String>();

        // each entry in mappings[] array holds three values separated by ",";
        // the second is the unique name the mapping is grouped under, the
        // first and third are stored together as the mapped value
        if (mappings != null && mappings.length > 0 && mappings[0] != null && mappings[0].length() > 0)
        {
            for (String mapping : mappings)
            {
                // "a,U1,b##c,U1,d##e,U2,-1" gives U1 -> "a,b##c,d", and the third entry is dropped
                // for containing -1. Each entry needs at least three comma-separated parts.
                String[] map = mapping.split(",");

                // if field does not map then don't add it to the map for later processing
                if (!(map[0].equals("-1") || map[1].equals("-1") || map[2].equals("-1")))
                {
                    String newValue = map[0] + "," + map[2];

                    if (groupedMaps.containsKey(map[1]))
                    {
                        String oldValue = groupedMaps.get(map[1]);
                        groupedMaps.put(map[1], oldValue + "##" + newValue);
                    }
                    else
                    {
                        groupedMaps.put(map[1], newValue);
                    }
                }
            }
        }

        // check if already defined advanced mappings are still present in the new mappings,
        // if not, then clear the mapping for these elements
        DataBinder db = new DataBinder();
        db.putLocal("dSchemaID", schemaID);
        // The query name follows the type: "Record" gives QiesrecordAdvancedMappingsAll.
        ResultSet rset = m_workspace.createResultSet("Qies" + schemaType.toLowerCase() + "AdvancedMappingsAll", db);
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);

        if (drset != null)
        {
            drset.first();

            String defUniqueName;
            while (drset.isRowPresent())
            {
                defUniqueName = drset.getStringValueByName("dDefUniqueName");

                // A stored unique name absent from groupedMaps has its mapping set to empty. In
                // the example above, a stored U2 mapping would be cleared.
                boolean isDeleted = true;
                for (Map.Entry<String, String> entry : groupedMaps.entrySet())
                {
                    if (defUniqueName.equals(entry.getKey()))
                    {
                        // element should not be deleted
                        isDeleted = false;
                        break;
                    }
                }

                if (isDeleted)
                {
                    db.putLocal("dDefUniqueName", defUniqueName);
                    db.putLocal("dDef" + schemaType + "MappedTo", "");
                    m_workspace.execute("U" + schemaType.toLowerCase() + "ElementsMappedToByUniqueName", db);
                }

                drset.next();
            }
        }

        // now process created list of advanced mappings
        for (Map.Entry<String, String> entry : groupedMaps.entrySet())
        {
            // Writes each grouped value by unique name; db still carries dSchemaID, and the key
            // and value are overwritten for each entry.
            db.putLocal("dDefUniqueName", entry.getKey());
            db.putLocal("dDef" + schemaType + "MappedTo", entry.getValue());
            m_workspace.execute("U" + schemaType.toLowerCase() + "ElementsMappedToByUniqueName", db);
        }
    }

    /**
     * Loads all archives of the current collection together with their batch names.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void loadArchivesForIES() throws DataException, ServiceException
    {
        if (m_currentAction.getNumParams() > 0)
        {
            // Parameter 0 names the output: one row per archive with its name and exports.hda
            // path, plus a "<name>_<archive>" set of distinct batch names for each archive.
            String rsetName = m_currentAction.getParamAt(0);
            String[] fieldNames =
            {
                "ArchiveName", "ArchivePath"
            };
            DataResultSet outputRset = new DataResultSet(fieldNames);

            // IDC_Name from the environment is copied into the binder before getCollection is
            // called with it.
            m_binder.putLocal("IDC_Name", SharedObjects.getEnvironmentValue("IDC_Name"));
            CollectionData cd = ArchiveUtils.getCollection(m_binder);

            String cdFile = "collection.hda";
            String cdExpFile = "exports.hda";
            String cdTableName = "Archives";
            String cdBatchTableName = "BatchFiles";
            String cdLocation = cd.m_location;

            DataBinder collBinder = new DataBinder();
            // If reading collection.hda returns false, no archive rows are added, but the empty
            // output set is still published below.
            if (ResourceUtils.serializeDataBinder(cdLocation, cdFile, collBinder, false, true))
            {
                DataResultSet archives = (DataResultSet)collBinder.getResultSet(cdTableName);

                archives.first();
                while (archives.isRowPresent())
                {
                    String archName = archives.getStringValueByName("aArchiveName");
                    // Archive directories are named by the lowercase archive name, so "Invoices57"
                    // is read from its "invoices57/exports.hda".
                    String archExpFile = FileUtils.fileSlashes(cdLocation + archName.toLowerCase() + "/" + cdExpFile);
                    Vector row = new Vector();
                    row.add(archName);
                    row.add(archExpFile);
                    outputRset.addRow(row);

                    DataBinder archBinder = new DataBinder();
                    try
                    {
                        ResourceUtils.serializeDataBinder(FileUtils.fileSlashes(cdLocation + archName.toLowerCase()), cdExpFile, archBinder, false, true);
                    }
                    catch (Exception e)
                    {
                        // If exports.hda cannot be read, an empty BatchFiles set takes its place
                        // and the error is logged, so the archive still appears with no batches.
                        archBinder.addResultSet(cdBatchTableName, new DataResultSet());
                        IdcMessage msg = new IdcMessage("csRmaIesErrorOnCreateExportPage", cdBatchTableName, cdLocation, archName, cdExpFile);
                        Report.error("rma", e, msg);
                    }

                    DataResultSet batches = (DataResultSet)archBinder.getResultSet(cdBatchTableName);

                    String[] batchFields =
                    {
                        "BatchName"
                    };
                    DataResultSet tmpRset = new DataResultSet(batchFields);
                    String prevBatchNames = "";
                    batches.first();
                    while (batches.isRowPresent())
                    {
                        String batchFile = batches.getStringValueByName("aBatchFile");
                        // The batch name is the part of aBatchFile before the first "/", so every
                        // aBatchFile must contain one. "b1/x.hda" and "b1/y.hda" both give b1, and
                        // prevBatchNames holds "/"-prefixed names already added, so b1 is listed
                        // once.
                        String batchName = batchFile.substring(0, batchFile.indexOf("/"));
                        if (prevBatchNames.indexOf("/" + batchName) == -1)
                        {
                            prevBatchNames += "/" + batchName;
                            Vector v = new Vector();
                            v.add(batchName);
                            tmpRset.addRow(v);
                        }
                        batches.next();
                    }

                    m_binder.addResultSet(rsetName + "_" + archName, tmpRset);

                    archives.next();
                }
            }

            m_binder.addResultSet(rsetName, outputRset);
        }
    }

    /**
     * Returns a fixed string and ignores its argument.
     */
    public static Object idcVersionInfo(Object arg)
    {
        String idcVerInfo = "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 66318 $";
        return idcVerInfo;
    }
}

/*
 * Maps an XML document's elements and attributes onto named content fields, using mapping tables
 * read from the service's cached objects, and decodes uuencoded file content embedded in the XML
 * into temporary files. startElement picks the active mapping tables for each element, seeds empty
 * field values and opens a temp file stream when an element maps to primaryFile or alternateFile.
 * characters then either decodes text into that stream or gathers it into m_fieldValueMap, and
 * endElement closes the stream and records the file's name and path. After parsing,
 * generateDocInfo or generateFolderInfo turns the collected values into a DataBinder holding a
 * one-row DOC_INFO or FOLDER_INFO result set, with date fields converted to ODBC form. The handler
 * never clears its maps and sets, so values accumulate for the life of the instance.
 */
package norrano;

import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.conversion.DataConversion;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RmaXMLSAXHandler extends DefaultHandler
{
  public DataBinder m_binder;
  public Service m_service;
  /**
   * Names of elements that start a mapped block; only membership is tested, and a match loads the
   * tables keyed by the element's own name.
   */
  public Map<String, String> m_topLevelMappedNodesMap;
  /**
   * Top-level element name to auxiliary metadata set name; a match makes every value captured
   * under that block also go into the auxiliary maps.
   */
  public Map<String, String> m_auxMetaSetNameMap;
  /**
   * Nested element name to the top-level name whose element table it uses.
   */
  public Map<String, String> m_elementMappedInTopLevelMap;
  public Map<String, String> m_attributeMappedInMap;
  /**
   * Field name to collected value; getInfoRS builds one result-set column from each entry.
   */
  public Map<String, String> m_fieldValueMap;
  public Map<String, String> m_auxFieldValueMap;
  public Map<String, String> m_auxMetadataSetMap;
  /**
   * Active element and attribute tables, replaced at each mapped element start; characters reads
   * the element table to decide whether text is captured.
   */
  public Map<String, String> m_elementMappedToFieldsMap;
  public Map<String, String> m_attributeMappedToFieldsMap;
  public Set<String> m_processedTopLevelElementSet = new HashSet();
  /**
   * Field names already seeded with an empty value, so a later top-level block does not seed them
   * again.
   */
  public Set<String> m_processedInitElementSet = new HashSet();
  /**
   * Holds top-level element names whose fields were seeded, plus field names that got a non-empty
   * attribute value.
   */
  public Set<String> m_processedFieldsSet = new HashSet();
  public String m_primaryFile;
  public String m_secondaryFile;
  public String m_primaryFilePath;
  public String m_secondaryFilePath;
  public String m_contentType;
  public String m_auxMetaName;
  boolean m_repeatElement = false;
  boolean m_isAuxMetadataField = false;
  public String m_fileEncoding;
  public String m_fileExtension;
  public String m_fileName;
  public String m_tempFile;
  public boolean m_hasFile = false;
  public String m_currentLocalName;
  /**
   * Name and joined value of the last element that produced text, used to chain repeated sibling
   * elements into one comma-separated value.
   */
  public String m_lastElementNameWithValue;
  public String m_lastElementValue;
  public boolean m_hasRootNode = false;
  public String m_rootNode;
  /**
   * Stack of open element names; parseAdvancedMapping builds the parent path from every entry
   * below the top.
   */
  public Stack<String> m_parentNames = new Stack();
  public FileOutputStream m_outputStream;
  /**
   * Carry-over for decoding: holds the 0 to 3 characters left after the last whole group of 4,
   * with m_offSet giving how many are held.
   */
  public boolean m_hasExtraBytes = false;
  public int m_offSet = 0;
  public char[] m_extraBytesCh = new char[4];
  public IdcDateFormat m_xmlDateFormat = null;
  /**
   * True from a SupportingFilesLink start tag until its end tag; text captured meanwhile is
   * treated as related-content links.
   */
  public boolean m_hasRelatedContentInfo = false;
  /**
   * Set once any related-content value is captured and never cleared, so getInfoRS then builds the
   * link field.
   */
  public boolean m_isComputeRelatedContentInfo = false;
  public HashMap<String, String> m_relatedContentTypeToValueMap = new HashMap();
  public String m_lastRelatedContentLinkType;
  public String m_relatedContentMappedFieldName;
  /**
   * Text of the current element gathered across characters callbacks, because a SAX parser may
   * split one text node into several calls.
   */
  private StringBuilder m_elementText = new StringBuilder();
  /**
   * Prefix chosen on the first non-blank callback of the current element and reused on later
   * callbacks, so the earlier sibling's value is prepended only once.
   */
  private String m_elementPreviousValue = null;

  /**
   * Loads the four shared mapping tables once; a missing table becomes an empty map so later
   * containsKey calls need no null checks.
   */
  public RmaXMLSAXHandler(DataBinder db, Service service)
  {
    this.m_binder = db;
    this.m_service = service;
    this.m_fieldValueMap = new HashMap();
    this.m_auxFieldValueMap = new HashMap();
    this.m_auxMetadataSetMap = new HashMap();

    this.m_topLevelMappedNodesMap = ((HashMap)this.m_service.getCachedObject("TopLevelMappedNodes"));
    if (this.m_topLevelMappedNodesMap == null) {
      this.m_topLevelMappedNodesMap = new HashMap();
    }

    this.m_auxMetaSetNameMap = ((HashMap)this.m_service.getCachedObject("AuxMetaSetNameMap"));
    if (this.m_auxMetaSetNameMap == null) {
      this.m_auxMetaSetNameMap = new HashMap();
    }

    this.m_elementMappedInTopLevelMap = ((HashMap)this.m_service.getCachedObject("ElementsMappedInMap"));
    if (this.m_elementMappedInTopLevelMap == null) {
      this.m_elementMappedInTopLevelMap = new HashMap();
    }

    this.m_attributeMappedInMap = ((HashMap)this.m_service.getCachedObject("AttributesMappedInMap"));
    if (this.m_attributeMappedInMap == null)
      this.m_attributeMappedInMap = new HashMap();
  }

  /**
   * Classifies the element as a top-level block, a nested mapped element or neither, loads the
   * matching tables, then seeds fields, opens a file stream or reads attributes.
   */
  public void startElement(String nsURI, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    if ((localName != null) && (localName.length() > 0)) {
      this.m_parentNames.push(localName);
    }

    boolean isProcessElement = false;
    boolean isProcessingTopLevelNode = false;
    // The first element seen is recorded as the root.
    if (!this.m_hasRootNode) {
      this.m_rootNode = localName;
      this.m_hasRootNode = true;
    }

    if (this.m_topLevelMappedNodesMap.containsKey(localName))
    {
      this.m_elementMappedToFieldsMap = ((HashMap)this.m_service.getCachedObject(localName + "ElementMappedToFields"));
      this.m_attributeMappedToFieldsMap = ((HashMap)this.m_service.getCachedObject(localName + "AttributesMappedToFields"));

      if (this.m_auxMetaSetNameMap.containsKey(localName)) {
        this.m_isAuxMetadataField = true;
        this.m_auxMetaName = ((String)this.m_auxMetaSetNameMap.get(localName));
      } else {
        this.m_isAuxMetadataField = false;
      }

      isProcessingTopLevelNode = true;
    }
    else if (this.m_elementMappedInTopLevelMap.containsKey(localName)) {
      String topLevelName = (String)this.m_elementMappedInTopLevelMap.get(localName);

      // A RecordIdentifier inside a SupportingFilesLink takes its element table from Record
      // instead of its own mapped top-level name.
      if ((localName.equalsIgnoreCase("RecordIdentifier")) && (this.m_hasRelatedContentInfo)) {
        topLevelName = "Record";
      }

      this.m_elementMappedToFieldsMap = ((HashMap)this.m_service.getCachedObject(topLevelName + "ElementMappedToFields"));
      // The attribute table is always keyed by the element's own name, even when the element table
      // comes from its top-level name.
      this.m_attributeMappedToFieldsMap = ((HashMap)this.m_service.getCachedObject(localName + "AttributesMappedToFields"));

      if (this.m_auxMetaSetNameMap.containsKey(topLevelName)) {
        this.m_isAuxMetadataField = true;
        this.m_auxMetaName = ((String)this.m_auxMetaSetNameMap.get(topLevelName));
      } else {
        this.m_isAuxMetadataField = false;
      }

      isProcessElement = true;
    }
    else {
      // For an unmapped element only the attribute table is dropped; the element table from the
      // last mapped element stays active, so text of a child whose name is in that table is still
      // captured.
      this.m_attributeMappedToFieldsMap = null;
    }

    this.m_currentLocalName = localName;
    // Clearing the text buffer and prefix here keeps text from one element out of the next.
    this.m_elementText.setLength(0);
    this.m_elementPreviousValue = null;

    if (this.m_attributeMappedToFieldsMap == null) {
      this.m_attributeMappedToFieldsMap = new HashMap();
    }
    if (this.m_elementMappedToFieldsMap == null) {
      this.m_elementMappedToFieldsMap = new HashMap();
    }

    String value = null;

    // On the first occurrence of a top-level block, each field its element table maps to is set to
    // an empty string, so the field still appears in the result set when the XML gives no value.
    if ((isProcessingTopLevelNode) && (!this.m_processedFieldsSet.contains(localName)))
    {
      this.m_processedFieldsSet.add(localName);

      Iterator itr2 = this.m_elementMappedToFieldsMap.keySet().iterator();

      if (this.m_elementMappedToFieldsMap == null) {
        this.m_elementMappedToFieldsMap = new HashMap();
      }

      while ((itr2.hasNext()) && (!isProcessElement)) {
        String name = (String)itr2.next();

        if ((name == null) || (name.length() <= 0))
        {
          continue;
        }

        value = "";

        String mappedToFieldName = (String)this.m_elementMappedToFieldsMap.get(name);

        if ((mappedToFieldName == null) || (mappedToFieldName.length() <= 0))
        {
          continue;
        }

        // A comma marks an advanced mapping whose target depends on the parent path.
        if (mappedToFieldName.contains(",")) {
          mappedToFieldName = parseAdvancedMapping(mappedToFieldName);
        }

        if (this.m_processedInitElementSet.contains(mappedToFieldName))
        {
          continue;
        }

        this.m_processedInitElementSet.add(mappedToFieldName);

        if (this.m_isAuxMetadataField) {
          this.m_auxMetadataSetMap.put(this.m_auxMetaName, this.m_auxMetaName);
          this.m_auxFieldValueMap.put(mappedToFieldName, value);
        }

        this.m_fieldValueMap.put(mappedToFieldName, value);
      }
    }
    else if (isProcessElement) {
      String mappedToFieldName = (String)this.m_elementMappedToFieldsMap.get(localName);

      // A nested element listed in the elements-mapped-in table must also appear in its top-level
      // element table; otherwise the whole parse stops.
      if ((mappedToFieldName == null) || (mappedToFieldName.length() <= 0)) {
        String message = LocaleUtils.encodeMessage("csRmaIesUnableToProcessUnmapped", null);
        throw new SAXException(message);
      }

      if (mappedToFieldName.contains(",")) {
        mappedToFieldName = parseAdvancedMapping(mappedToFieldName);
      }

      boolean isPrimary = "primaryFile".equals(mappedToFieldName);
      boolean isAlternate = "alternateFile".equals(mappedToFieldName);
      if ((isPrimary) || (isAlternate))
      {
        String tempDir = DataBinder.getTemporaryDirectory();
        // The name is the temp directory, a counter and the extension taken earlier from a
        // dExtension attribute, e.g. counter 12 and extension pdf give "12.pdf" in that directory.
        this.m_tempFile = (tempDir + DataBinder.getNextFileCounter() + "." + this.m_fileExtension);

        try
        {
          // The canonical parent must be the temp directory itself, so an extension carrying path
          // separators makes the file land elsewhere and the element is rejected.
          if (!isDirectlyInsideDirectory(tempDir, this.m_tempFile)) {
            throw new IOException(this.m_tempFile);
          }
          // While this stream is open, characters sends all text to the decoder rather than to
          // field values.
          this.m_outputStream = new FileOutputStream(this.m_tempFile);
        }
        catch (Exception e)
        {
          IdcMessage message = new IdcMessage("csRmaIesErrorWhileCreatingTempFile", this.m_tempFile, this.m_currentLocalName);
          throw new SAXException(message.toString());
        }

        this.m_contentType = "primaryFile";

        if (isAlternate) {
          this.m_contentType = "alternateFile";
        }
      }
    }

    Iterator itr = this.m_attributeMappedToFieldsMap.keySet().iterator();

    // Attributes are read only for elements that are not nested mapped elements; every mapped
    // attribute is stored, missing ones as "", which overwrites an earlier value for the same
    // field.
    while ((itr.hasNext()) && (!isProcessElement)) {
      String name = (String)itr.next();

      if ((name == null) || (name.length() <= 0))
      {
        continue;
      }

      value = attributes.getValue(name);

      if ((value == null) || (value.length() <= 0)) {
        value = "";
      }

      String mappedToFieldName = (String)this.m_attributeMappedToFieldsMap.get(name);

      if ((mappedToFieldName == null) || (mappedToFieldName.length() <= 0)) {
        continue;
      }

      // File attributes also feed handler state: a positive dFileSize sets m_hasFile (non-numeric
      // text counts as 0), and the original name and extension are kept for the temp file and
      // primaryFile.
      if (mappedToFieldName.equals("dFileSize")) {
        int fileSizeNum = NumberUtils.parseInteger(value, 0);
        if (fileSizeNum > 0) {
          this.m_hasFile = true;
        }
      }
      else if (mappedToFieldName.equals("dOriginalName")) {
        this.m_fileName = value;
      }
      else if (mappedToFieldName.equals("dExtension")) {
        this.m_fileExtension = value;
      }
      else if (mappedToFieldName.equals("dFileEncoding")) {
        this.m_fileEncoding = value;
      }

      if ((value != null) && (value.length() > 0)) {
        this.m_processedFieldsSet.add(mappedToFieldName);
      }

      if (this.m_isAuxMetadataField) {
        this.m_auxMetadataSetMap.put(this.m_auxMetaName, this.m_auxMetaName);
        this.m_auxFieldValueMap.put(mappedToFieldName, value);
      }

      this.m_fieldValueMap.put(mappedToFieldName, value);
    }

    // A SupportingFilesLink start enters related-content mode and becomes the link type that
    // values are stored under.
    if (localName.equalsIgnoreCase("SupportingFilesLink")) {
      this.m_hasRelatedContentInfo = true;
      this.m_lastRelatedContentLinkType = localName;
    }
  }

  /**
   * Closes any open file stream, records where its decoded content went, ends related-content mode
   * when its link element closes, and pops the element stack.
   */
  public void endElement(String nsURI, String localName, String qName)
    throws SAXException
  {
    // The stream is closed at the next end tag of any element, so file content is read only as
    // text directly inside the file element.
    if (this.m_outputStream != null) {
      try {
        this.m_outputStream.close();
      }
      catch (Exception e) {
        IdcMessage message = new IdcMessage("csRmaIesErrorClosingOutputStream", FileUtils.getName(this.m_tempFile), this.m_currentLocalName);

        throw new SAXException(message.toString());
      }

      this.m_outputStream = null;
      // Resetting the carry-over means leftover characters from one file cannot leak into the
      // next.
      this.m_hasExtraBytes = false;
      this.m_offSet = 0;
      this.m_hasFile = false;
      this.m_extraBytesCh = new char[4];

      // The original name from dOriginalName is paired with the temp path, under primaryFile or
      // alternateFile by the type chosen in startElement.
      if ((this.m_contentType != null) && (this.m_contentType.equals("primaryFile"))) {
        this.m_primaryFile = this.m_fileName;
        this.m_primaryFilePath = this.m_tempFile;
      }
      else if ((this.m_contentType != null) && (this.m_contentType.equals("alternateFile"))) {
        this.m_secondaryFile = this.m_fileName;
        this.m_secondaryFilePath = this.m_tempFile;
      }

    }

    if ((this.m_hasRelatedContentInfo) && (this.m_lastRelatedContentLinkType.equalsIgnoreCase(localName))) {
      this.m_hasRelatedContentInfo = false;
      this.m_lastRelatedContentLinkType = "";
    }

    this.m_elementText.setLength(0);
    this.m_elementPreviousValue = null;
    this.m_parentNames.pop();
  }

  /**
   * Either decodes uuencoded text into the open temp file or adds the text to the value of the
   * current element's mapped field.
   */
  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    if (this.m_outputStream != null)
    {
      // Decode only whole 4-character groups; leftover characters are kept for the next call.
      int oldOffSet = this.m_offSet;
      // Example: 2 carried characters and 11 new ones give a total of 13, so 12 are decoded and 1
      // is carried to the next call.
      int totalLength = length + oldOffSet;
      int newOffSet = totalLength % 4;
      int bytesToProcess = totalLength - newOffSet;

      // Fewer than 4 characters in all are only added to the carry-over, e.g. 1 carried plus 2 new
      // leaves 3 carried.
      if (bytesToProcess == 0) {
        System.arraycopy(ch, start, this.m_extraBytesCh, oldOffSet, length);
        this.m_offSet = totalLength;
        return;
      }

      char[] newCh = new char[bytesToProcess];
      int i = 0;
      for (i = 0; i < oldOffSet; i++) {
        newCh[i] = this.m_extraBytesCh[i];
      }
      int j = start;
      for (; i < totalLength - newOffSet; i++) {
        newCh[i] = ch[(j++)];
      }
      int k = 0;
      this.m_offSet = newOffSet;
      for (; i < totalLength; i++) {
        this.m_extraBytesCh[(k++)] = ch[(j++)];
      }
      String encodedStr = new String(newCh, 0, bytesToProcess);
      int[] len = { 0 };
      // uudecode returns the bytes and puts the count of valid bytes in len[0]; only that many are
      // written.
      byte[] decodedBytes = DataConversion.uudecode(encodedStr, len);
      try {
        this.m_outputStream.write(decodedBytes, 0, len[0]);
      }
      catch (Exception e) {
        IdcMessage message = new IdcMessage("csRmaIesErrorWhileWritingFile", FileUtils.getName(this.m_tempFile), this.m_currentLocalName);

        throw new SAXException(message.toString());
      }
    }
    else if (this.m_elementMappedToFieldsMap.containsKey(this.m_currentLocalName))
    {
      // The whole accumulated text is trimmed each time, so text that is all whitespace so far
      // stores nothing.
      this.m_elementText.append(ch, start, length);
      String value = this.m_elementText.toString();
      value = value.trim();

      if ((value == null) || (value.length() <= 0)) {
        return;
      }

      String mappedToFieldName = (String)this.m_elementMappedToFieldsMap.get(this.m_currentLocalName);
      if ((mappedToFieldName != null) && (mappedToFieldName.contains(","))) {
        mappedToFieldName = parseAdvancedMapping(mappedToFieldName);
        // An advanced mapping with no matching parent drops the text.
        if (mappedToFieldName == null) {
          return;
        }
      }
      String previousValue = "";

      // On the first non-blank callback, the value of an immediately preceding element with the
      // same name becomes the prefix, e.g. two Author elements holding A and B yield "A,B".
      if (this.m_elementPreviousValue != null) {
        previousValue = this.m_elementPreviousValue;
      }
      else if ((this.m_lastElementNameWithValue != null) && (this.m_lastElementNameWithValue.length() > 0) && (this.m_lastElementNameWithValue.equalsIgnoreCase(this.m_currentLocalName)) && (this.m_lastElementValue != null) && (this.m_lastElementValue.length() > 0))
      {
        previousValue = this.m_lastElementValue;
      }
      this.m_elementPreviousValue = previousValue;

      this.m_lastElementNameWithValue = this.m_currentLocalName;

      if ((previousValue != null) && (previousValue.length() > 0)) value = previousValue + "," + value;

      if (this.m_isAuxMetadataField) {
        this.m_auxMetadataSetMap.put(this.m_auxMetaName, this.m_auxMetaName);
        this.m_auxFieldValueMap.put(mappedToFieldName, value);
      }

      // In related-content mode the mapped name has the form field:typeId; the value is stored
      // under the part before the colon and also kept per link type for getInfoRS.
      if (this.m_hasRelatedContentInfo) {
        this.m_isComputeRelatedContentInfo = true;
        this.m_relatedContentMappedFieldName = mappedToFieldName;
        mappedToFieldName = mappedToFieldName.substring(0, mappedToFieldName.indexOf(":"));
        this.m_relatedContentTypeToValueMap.put(this.m_lastRelatedContentLinkType, value);
      }

      this.m_fieldValueMap.put(mappedToFieldName, value);
      this.m_lastElementValue = value;
    }
  }

  /**
   * getInfoRS must run before getFileInfo; the binder gets DOC_INFO plus the primary and alternate
   * file locals.
   */
  public DataBinder generateDocInfo() throws DataException, ServiceException {
    DataBinder db = new DataBinder();
    Map dateFieldsMap = getDateFieldsMap("DocMetaDefinition");
    getInfoRS(db, dateFieldsMap, true);
    getFileInfo(db);
    return db;
  }

  /**
   * Date columns are gathered from three folder definition tables; no file locals are added.
   */
  public DataBinder generateFolderInfo() throws DataException {
    DataBinder db = new DataBinder();
    Map dateFieldsMap = getDateFieldsMap("FoldersMetaDefinition");
    dateFieldsMap.putAll(getDateFieldsMap("FoldersCustomMetaDefinition"));
    dateFieldsMap.putAll(getDateFieldsMap("DerivedMetaDefinition"));
    getInfoRS(db, dateFieldsMap, false);

    return db;
  }

  /**
   * dInDate, dOutDate and dCreateDate always count as dates, plus the dName of every row whose
   * dType is date in the named table and in each auxiliary set's Definition table; the named table
   * is required, the auxiliary list and set tables are optional.
   */
  public Map getDateFieldsMap(String resultSetName)
  {
    Map dateFieldsMap = new HashMap();

    dateFieldsMap.put("dInDate", "date");
    dateFieldsMap.put("dOutDate", "date");
    dateFieldsMap.put("dCreateDate", "date");

    DataResultSet drset = SharedObjects.getTable(resultSetName);
    drset.first();

    while (drset.isRowPresent()) {
      String type = ResultSetUtils.getValue(drset, "dType");

      if (type.equalsIgnoreCase("date")) {
        String key = ResultSetUtils.getValue(drset, "dName");
        dateFieldsMap.put(key, "date");
      }

      drset.next();
    }

    DataResultSet auxRS = SharedObjects.getTable("AuxiliaryMetadataSetList");

    if (auxRS != null) {
      auxRS.first();

      while (auxRS.isRowPresent()) {
        String name = ResultSetUtils.getValue(auxRS, "dMetadataSet");
        DataResultSet metasetRS = SharedObjects.getTable(name + "Definition");

        if (metasetRS != null) {
          metasetRS.first();

          while (metasetRS.isRowPresent()) {
            String type = ResultSetUtils.getValue(metasetRS, "dType");

            if (type.equalsIgnoreCase("date")) {
              String key = ResultSetUtils.getValue(metasetRS, "dName");
              dateFieldsMap.put(key, "date");
            }

            metasetRS.next();
          }
        }

        auxRS.next();
      }
    }

    return dateFieldsMap;
  }

  /**
   * Builds one row whose columns are the collected field names in map order, followed for document
   * info by two empty auxiliary columns, and adds it only when some field was collected.
   */
  public void getInfoRS(DataBinder db, Map dateFieldsMap, boolean isDocInfo) throws DataException
  {
    Iterator itr = this.m_fieldValueMap.keySet().iterator();
    int size = this.m_fieldValueMap.size();

    Vector extraFields = new Vector();

    if (isDocInfo) {
      extraFields.add("xExternalDataSet");
      extraFields.add("xExternalDataSetValue");
    }

    // A size of zero means no field was collected, and no result set is added.
    if (size > 0) {
      size += extraFields.size();
    }

    // Each link value is split on commas (^ escapes) and each document name becomes
    // CS:typeId:0:name:1, e.g. mapped name xLinks:7 with value "A,B" gives "CS:7:0:A:1,CS:7:0:B:1"
    // in xLinks.
    if (this.m_isComputeRelatedContentInfo) {
      String relatedContentLinks = "";

      String relatedTypeId = this.m_relatedContentMappedFieldName.substring(this.m_relatedContentMappedFieldName.indexOf(":") + 1);
      String relatedFieldName = this.m_relatedContentMappedFieldName.substring(0, this.m_relatedContentMappedFieldName.indexOf(":"));

      Iterator itr2 = this.m_relatedContentTypeToValueMap.keySet().iterator();

      while (itr2.hasNext()) {
        String name = (String)itr2.next();
        String value = (String)this.m_relatedContentTypeToValueMap.get(name);

        Vector valueVec = StringUtils.parseArray(value, ',', '^');

        for (int i = 0; i < valueVec.size(); i++) {
          if (i > 0) {
            relatedContentLinks = relatedContentLinks + ",";
          }

          String dDocName = (String)valueVec.elementAt(i);
          String tempStr = "CS:" + relatedTypeId + ":" + "0" + ":" + dDocName + ":" + "1";

          relatedContentLinks = relatedContentLinks + tempStr;
        }
      }

      this.m_fieldValueMap.put(relatedFieldName, relatedContentLinks);
    }

    // When both a category and a folder are given, the category is blanked.
    if ((isDocInfo) && (this.m_fieldValueMap.containsKey("xCategoryID"))) {
      String catgoryID = (String)this.m_fieldValueMap.get("xCategoryID");

      if ((catgoryID != null) && (catgoryID.length() > 0)) {
        String folderID = (String)this.m_fieldValueMap.get("xFolderID");

        if ((folderID != null) && (folderID.length() > 0)) {
          this.m_fieldValueMap.put("xCategoryID", "");
        }
      }
    }

    List valueList = new ArrayList();
    Vector fieldsInfoVec = new Vector();

    int i = 0;
    while (itr.hasNext()) {
      String name = (String)itr.next();
      String value = (String)this.m_fieldValueMap.get(name);
      FieldInfo fi = new FieldInfo();
      fi.m_name = name;
      fi.m_index = (i++);

      if (value == null) {
        value = "";
      }

      if (dateFieldsMap.containsKey(name)) {
        // Type 5 marks a date column; a non-empty value is converted, and one that fails to parse
        // becomes empty.
        fi.m_type = 5;
        if ((value != null) && (value.length() > 0)) {
          value = convertXMLDateFormatToJDBCDateFormat(value);
        }
      }

      fieldsInfoVec.add(fi);
      valueList.add(value);
    }

    // The auxiliary columns start empty; getAuxInfo fills them after the row exists.
    for (int j = 0; j < extraFields.size(); j++) {
      String name = (String)extraFields.elementAt(j);

      FieldInfo fi = new FieldInfo();
      fi.m_name = name;
      fi.m_index = (i++);

      if (dateFieldsMap.containsKey(name)) {
        fi.m_type = 5;
      }

      fieldsInfoVec.add(fi);
      valueList.add("");
    }

    DataResultSet infoRS = new DataResultSet();
    infoRS.mergeFieldsWithFlags(fieldsInfoVec, 0);

    for (int j = 0; j < infoRS.getNumFields(); j++) {
      FieldInfo fi = new FieldInfo();
      infoRS.getFieldInfoByIndex(j, fi);

      if (dateFieldsMap.containsKey(fi.m_name)) {
        fi.m_type = 5;
      }
    }

    if (size > 0)
      if (isDocInfo)
      {
        infoRS.addRowWithList(valueList);
        getAuxInfo(infoRS, dateFieldsMap);
        db.addResultSet("DOC_INFO", infoRS);
      }
      else {
        infoRS.addRowWithList(valueList);
        db.addResultSet("FOLDER_INFO", infoRS);
      } 
  }

  /**
   * Puts the primary and alternate file names and paths into the binder's locals, using an empty
   * placeholder file when no primary file was decoded.
   */
  public void getFileInfo(DataBinder db) throws ServiceException
  {
    if ((this.m_primaryFile == null) || (this.m_primaryFile.length() <= 0))
    {
      // No primary file was supplied, so an empty placeholder file is used instead.
      String tempFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter() + ".nofile";
      db.addTempFile(tempFilePath);
      File tempFile = new File(tempFilePath);
      Writer writer = null;
      try {
        writer = FileUtils.openDataWriter(tempFile);
      } catch (Exception e) {
        IdcMessage msg = new IdcMessage("csRmaIesErrorCreatingEmptyFile", new Object[0]);
        this.m_service.createServiceException(msg);
      }
      finally
      {
        try {
          if (writer != null)
            writer.close();
        }
        catch (Exception e) {
          IdcMessage msg = new IdcMessage("csRmaIesErrorClosingEmptyFile", new Object[0]);
          this.m_service.createServiceException(msg);
        }
      }
      this.m_primaryFile = FileUtils.getName(tempFilePath);
      this.m_primaryFilePath = tempFilePath;
    }

    if ((this.m_primaryFile != null) && (this.m_primaryFile.length() > 0)) {
      db.putLocal("primaryFile", this.m_primaryFile);
      db.putLocal("primaryFile:Path", this.m_primaryFilePath);
    }

    if ((this.m_secondaryFile != null) && (this.m_secondaryFile.length() > 0)) {
      db.putLocal("alternateFile", this.m_secondaryFile);
      db.putLocal("alternateFile:Path", this.m_secondaryFilePath);
    }
  }

  /**
   * Writes into the current row the comma-joined auxiliary set names and an element string of
   * every non-empty auxiliary value, e.g. x1=a gives "<IdcContent><x1>a</x1></IdcContent>".
   */
  public void getAuxInfo(DataResultSet docInfo, Map dateFieldsMap)
    throws DataException
  {
    Iterator itr = this.m_auxFieldValueMap.keySet().iterator();
    Iterator auxMetaSetitr = this.m_auxMetadataSetMap.keySet().iterator();
    String xExternalDataSetValueString = "<IdcContent>";
    String xExternalDataSetValueEnd = "</IdcContent>";
    String xExternalDataSet = "";
    String xExternalDataSetValue = "";
    boolean isAddStringEnd = false;
    boolean isFirstColumnFound = false;

    boolean hasAuxMeta = false;

    // Each set name is a key equal to its value, so duplicates were already collapsed by the map.
    while (auxMetaSetitr.hasNext()) {
      String name = (String)auxMetaSetitr.next();
      String auxName = (String)this.m_auxMetadataSetMap.get(name);
      hasAuxMeta = true;

      if ((xExternalDataSet != null) && (xExternalDataSet.length() > 0)) {
        xExternalDataSet = xExternalDataSet + "," + auxName;
        continue;
      }
      xExternalDataSet = auxName;
    }

    while (itr.hasNext()) {
      String name = (String)itr.next();
      String fieldValue = (String)this.m_auxFieldValueMap.get(name);

      if ((fieldValue == null) || (fieldValue.length() <= 0))
      {
        continue;
      }

      // Date values are converted first, and a failed parse stores an empty value inside the tags.
      if (dateFieldsMap.containsKey(name)) {
        fieldValue = convertXMLDateFormatToJDBCDateFormat(fieldValue);
      }

      if (!isFirstColumnFound) {
        xExternalDataSetValue = xExternalDataSetValueString;
        isFirstColumnFound = true;
        isAddStringEnd = true;
      }

      xExternalDataSetValue = xExternalDataSetValue + "<" + name + ">" + fieldValue + "</" + name + ">";
    }

    if (isAddStringEnd) {
      xExternalDataSetValue = xExternalDataSetValue + xExternalDataSetValueEnd;
    }

    // The values go into the row getInfoRS just added; the two columns must exist, which getInfoRS
    // guarantees for document info.
    if (hasAuxMeta) {
      docInfo.setCurrentValue(ResultSetUtils.getIndexMustExist(docInfo, "xExternalDataSet"), xExternalDataSet);

      docInfo.setCurrentValue(ResultSetUtils.getIndexMustExist(docInfo, "xExternalDataSetValue"), xExternalDataSetValue);
    }
  }

  /**
   * Parses an XML-style date string and returns it in ODBC form; the parser is built once and
   * cached, and any init or parse failure is logged and gives "".
   */
  public String convertXMLDateFormatToJDBCDateFormat(String xmlFormatDateStr)
  {
    String format = "yyyy-MM-dd{ }['T']HH:mm:ss{.SSS}{zzzz}";
    try
    {
      if (this.m_xmlDateFormat == null) {
        this.m_xmlDateFormat = new IdcDateFormat();
        this.m_xmlDateFormat.init(format);
      }
    }
    catch (Exception e) {
      IdcMessage msg = new IdcMessage("csRmaXmlErrorDuringInitializationOfDateFormat", new Object[] { format });
      Report.error("rma", null, msg);
      return "";
    }

    Date date = null;
    try {
      date = this.m_xmlDateFormat.parseDate(xmlFormatDateStr, null, null);
    }
    catch (Exception e)
    {
      IdcMessage msg = new IdcMessage("csRmaXmlErrorWhileParsingDateUsingFormat", new Object[] { xmlFormatDateStr, format });
      Report.error("rma", null, msg);
      return ""; }
    String jdbcDateStr = LocaleUtils.formatODBC(date);
    return jdbcDateStr;
  }

  /**
   * Canonical forms resolve "." and ".." segments and symbolic links, so the result is true only
   * when the path's parent is exactly the directory and not a subdirectory.
   */
  private static boolean isDirectlyInsideDirectory(String dir, String path) throws IOException
  {
    File base = new File(dir).getCanonicalFile();
    File target = new File(path).getCanonicalFile();
    return base.equals(target.getParentFile());
  }

  /**
   * The mapping is a list of "parent,field" entries separated by "##"; a parent may carry a prefix
   * before ":", which is dropped before matching.
   */
  private String parseAdvancedMapping(String advMapping)
  {
    String mappedToFieldName = null;
    StringBuffer uNameBuf = new StringBuffer();
    // The current element, at the top of the stack, is left out, so for the stack Root, Record,
    // Author the parent path is "Root.Record".
    int numParents = this.m_parentNames.size() - 1;
    for (int i = 0; i < numParents; i++) {
      if (uNameBuf.length() > 0) {
        uNameBuf.append(".");
      }

      uNameBuf.append((String)this.m_parentNames.get(i));
    }
    String parentUniqueName = uNameBuf.toString();

    String[] maps = advMapping.split("##");
    for (String map : maps) {
      int commaIndex = map.indexOf(",");
      String mapParent = map.substring(0, commaIndex);
      String mapField = map.substring(commaIndex + 1);
      int colonIndex = mapParent.indexOf(":");
      String mapParentNoPrefix = mapParent.substring(colonIndex + 1);

      // The first entry whose parent occurs anywhere in the path wins, e.g.
      // "ns:Record,xAuthor##Folder,xOwner" gives xAuthor for "Root.Record"; no match gives null.
      if (parentUniqueName.contains(mapParentNoPrefix)) {
        mappedToFieldName = mapField;
        break;
      }
    }

    return mappedToFieldName;
  }

  /**
   * Returns a fixed release-information string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }
}

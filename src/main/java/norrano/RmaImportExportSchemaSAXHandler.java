/*
 * Reads an XML Schema through SAX callbacks and stores one definition row per schema node (except
 * the schema and import tags) through the workspace query "IimportExportSchemaDef". startElement
 * assigns sequential ids from m_id and pushes each node's id and name on two parallel stacks,
 * which endElement pops, so every row records its parent id and a dotted unique name built from
 * the enclosing names. Type and ref prefixes are resolved through m_nsMap, which must be assigned
 * before parsing starts. Mapping settings from an earlier field map are carried over by matching
 * unique names. Nested anonymous complexType and simpleType nodes update their parent's row
 * through separate queries.
 */
package norrano;

import zendatra.common.LocaleUtils;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RmaImportExportSchemaSAXHandler extends DefaultHandler
{
  private Workspace m_workspace = null;

  private String m_schemaID = null;
  private String m_targetUri = null;
  private String m_targetNamespace = null;
  private String m_schemaNamespace = null;

  /**
   * Keyed by a schema's target URI; each inner map links namespace URIs to prefixes, and the entry
   * for the schema's own URI gives the prefix used for it.
   */
  public HashMap<String, HashMap> m_nsMap = null;
  /**
   * Maps the qualified type or ref of a top-level element, or a referenced attributeGroup, to the
   * id of the top-level element that uses it. A later definition with the same qualified name
   * reads this to learn which element its fields belong to.
   */
  private HashMap<String, String> m_topLevelMap = new HashMap<String,String>();
  private String m_currentTopLevel = "";
  /**
   * Next row id, starting at 1; carried-over wildcard rows also consume ids.
   */
  private int m_id = 1;
  /**
   * Both stacks grow in startElement and shrink in endElement for every tag except schema and
   * import, so they always hold the same number of entries.
   */
  private Stack<String> m_parentIDs = new Stack();
  private Stack<String> m_parentNames = new Stack();

  private DataResultSet m_oldFieldMap = new DataResultSet();
  /**
   * Column infos in the order of the field list in the constructor: index 3 is the unique name,
   * indexes 4 to 9 are the mapping flags, and index 10 is the wildcard parent name.
   */
  private FieldInfo[] m_oldFIA = null;

  public RmaImportExportSchemaSAXHandler(Workspace ws,
                                         int schemaID,
                                         ResultSet oldFieldMap)
    throws DataException 
  {
    m_workspace = ws;
    m_schemaID = Integer.toString(schemaID);
    if (oldFieldMap != null) {
      m_oldFieldMap.copy(oldFieldMap);
      String[] fields = {"dDefTag", "dDefName", "dDefType",
                         "dDefUniqueName", "dDefIsFolderField", "dDefIsRecordField", 
                         "dDefFolderMappedTo", "dDefRecordMappedTo",
                         "dDefIsFolderRootNode", "dDefIsRecordRootNode",
                         "dDefAnyParentUniqueName", };
      m_oldFIA = ResultSetUtils.createInfoList(m_oldFieldMap, fields, true);
    }
  }

  public void startElement(String uri, String localName, String qName, 
                           Attributes attributes) 
    throws SAXException
  {
    // Only the schema tag sets up prefix state, so it must come before every other node.
    // m_schemaNamespace takes the qName prefix, for example "xs" from "xs:schema".
    if (localName.equalsIgnoreCase("schema")) {
      m_targetUri = attributes.getValue("targetNamespace");
      HashMap submap = (HashMap) m_nsMap.get(m_targetUri);
      m_targetNamespace = (String) submap.get(m_targetUri);
      m_schemaNamespace =
        qName.substring(0,qName.indexOf(":"));
      return;
    }

    if (localName.equalsIgnoreCase("import")) {
      return;
    }
    
    String nameAtt = attributes.getValue("name");
    String typeAtt = attributes.getValue("type");
    String refAtt  = attributes.getValue("ref");
    String minOccursAtt  = attributes.getValue("minOccurs");
    String maxOccursAtt  = attributes.getValue("maxOccurs");
    String useAtt = attributes.getValue("use");
    String valueAtt = attributes.getValue("value");

    String name = "";
    String type = "";
    String ref = "";
    String minOccurs = "";
    String maxOccurs = "";
    String value = "";
    
    if (nameAtt != null) {
      name = nameAtt;
      if (localName.equalsIgnoreCase("complexType") || localName.equalsIgnoreCase("attributeGroup"))
      {
        name = m_targetNamespace + ":" + name;
      }
    }

    String tempTypeRef = "";
    // When both type and ref are present, type wins and ref is ignored.
    if (typeAtt != null ) {
      tempTypeRef = typeAtt;
    } else if (refAtt != null ) {
      tempTypeRef = refAtt;
    }

    String namespace = "";
    if (tempTypeRef.length() > 0) {
      // A target-prefixed value is kept qualified and tagged with the target URI. A
      // schema-prefixed built-in such as "xs:string" is stripped to "string" and gets no
      // namespace. Any other prefix is resolved through the imported schema.
      if (tempTypeRef.startsWith(m_targetNamespace + ":") || tempTypeRef.startsWith(m_schemaNamespace + ":"))
      {
        if (tempTypeRef.startsWith(m_targetNamespace + ":")) {
          namespace = m_targetUri;
        } else if ((tempTypeRef.startsWith(m_schemaNamespace + ":"))) {
          int index = tempTypeRef.indexOf(":");
          tempTypeRef = tempTypeRef.substring(index + 1);
        }
      } else {    
        // Reference to a type from an imported schema: resolve its prefix
        String foreignUri = "";
        // The prefix is looked up among this schema's URI-to-prefix entries to find its URI. It is
        // then replaced by the prefix that the imported schema uses for itself. For example,
        // "ext:Foo" with "ext" bound to uriB, where uriB maps to "ns2", becomes "ns2:Foo".
        String prefix = tempTypeRef.substring(0,tempTypeRef.indexOf(":"));
        HashMap submap = (HashMap) m_nsMap.get(m_targetUri);
        for (Iterator it = submap.keySet().iterator(); it.hasNext(); ) {
          String key = (String) it.next();
          if (submap.get(key).equals(prefix)) {
            foreignUri = key;
            break;
          }
        }
        namespace = foreignUri;
        
        HashMap foreignmap = this.m_nsMap.get(foreignUri);
        // A prefix whose URI has no entry in m_nsMap stops the parse with a localized error.
        if (foreignmap == null) {
          String message =
            LocaleUtils.encodeMessage("csRmaMissingReferencedSchema", null);
          throw new SAXException(message);
        }
        String foreignNS = (String) foreignmap.get(foreignUri);
        tempTypeRef = foreignNS.concat(tempTypeRef.substring(prefix.length()));
      }
    }

    if (typeAtt != null ) {
      type = tempTypeRef;
    } else if (refAtt != null ) {
      ref = tempTypeRef;
    }

    // use="required" means exactly one, while other use values leave both counts empty. When use
    // is absent, minOccurs is copied and an "unbounded" maxOccurs is stored as empty.
    if (useAtt != null) {
      if (useAtt.equalsIgnoreCase("required")) {
        minOccurs = "1";
        maxOccurs = "1";
      }
    } else {
      if (minOccursAtt != null ) {
        minOccurs = minOccursAtt;
      }
      if (maxOccursAtt != null && !maxOccursAtt.equalsIgnoreCase("unbounded")) {
        maxOccurs = maxOccursAtt;
      }
    }

    if (valueAtt != null ) {
      value = valueAtt;
    }

    // Children of the schema tag get an empty parent id, because the schema tag is never pushed.
    String parentID = "";
    if (!m_parentIDs.isEmpty()) {
      parentID = m_parentIDs.lastElement();
    } 

    String isTopLevel = "0";
    // If a top-level element has a qualified type or ref, its id is saved for the matching
    // definition that follows. Otherwise its content is inline and it becomes the current top
    // level at once.
    if (localName.equalsIgnoreCase("element") && parentID.length() == 0) {
      isTopLevel = "1";
      if (type.contains(":")) {
        m_topLevelMap.put(type,Integer.toString(m_id));
      } else if (ref.contains(":")) {
        m_topLevelMap.put(ref,Integer.toString(m_id));
      } else {
        m_currentTopLevel = Integer.toString(m_id);
      }
      namespace = m_targetUri;
    }
    // An attributeGroup reference inherits the current top level, so the group's own definition
    // later maps its fields to the same element.
    if ((localName.equalsIgnoreCase("attributeGroup") && ref.contains(":"))) {
      m_topLevelMap.put(ref,m_currentTopLevel);
    }
    // A named definition switches the context to the element recorded for its qualified name.
    if (((localName.equalsIgnoreCase("complexType") || localName.equalsIgnoreCase("attributeGroup")) && name.length() > 0)) {
      m_currentTopLevel = m_topLevelMap.get(name);
    }

    String mappableIn = "";
    String uniqueName = "";
    // Leaf fields (built-in type or unprefixed ref) are mappable and get a path name. For example,
    // under parents "Order" and "Item", the element "qty" gets "Order.Item.qty".
    if ((type.length() > 0 && !type.contains(":")) || (ref.length() > 0 && !ref.contains(":"))) {
      if (m_currentTopLevel != null && m_currentTopLevel.length() > 0) {
        mappableIn = m_currentTopLevel;
      }
      uniqueName = generateUniqueName(name);
    }
    // An anonymous complexType makes its enclosing element non-leaf. The parent row gets the path
    // of the enclosing names, and the complexType's own row gets no unique name.
    if (localName.equals("complexType") && parentID.length() > 0) { 
      uniqueName = generateUniqueName(null); 
      DataBinder db = new DataBinder();
      db.putLocal("dDefUniqueName", uniqueName);
      db.putLocal("dSchemaID", m_schemaID);
      db.putLocal("dDefID", parentID);
      try {
        m_workspace.execute("UiesComplexTypeParentUniqueName",db);
        uniqueName = "";
      } catch (DataException de) {
        String id = Integer.toString(m_id);    
        String msg = LocaleUtils.encodeMessage("csRmaIesErrorUpdatingComplexTypeParent",id);
        throw new SAXException(msg);
      }
    }
    // An anonymous simpleType makes its enclosing element a leaf. The parent row gets the mappable
    // id and the path name, and both values are cleared for the simpleType's own row.
    if (localName.equals("simpleType") && parentID.length() > 0) { 
      if (m_currentTopLevel != null && m_currentTopLevel.length() > 0) {
        mappableIn = m_currentTopLevel;
      }
      uniqueName = generateUniqueName(null); 
      DataBinder db = new DataBinder();
      db.putLocal("dDefMappableIn", mappableIn);
      db.putLocal("dDefUniqueName", uniqueName);
      db.putLocal("dSchemaID", m_schemaID);
      db.putLocal("dDefID", parentID);
      try {
        m_workspace.execute("UiesSimpleTypeParentMappable",db);
        mappableIn = "";
        uniqueName = "";
      } catch (DataException de) {
        String id = Integer.toString(m_id);    
        String msg = LocaleUtils.encodeMessage("csRmaIesErrorUpdatingSimpleTypeParent",id);
        throw new SAXException(msg);
      }
    }
    if ((localName.equals("any") || localName.equals("anyAttribute"))) {
      if (m_currentTopLevel != null && m_currentTopLevel.length() > 0) {
        mappableIn = m_currentTopLevel;
      }
      // Wildcards are named by path plus tag, for example "Order.any".
      uniqueName = generateUniqueName(localName);
    }
    // A named top-level element uses its bare name instead of a path.
    if (StringUtils.convertToBool(isTopLevel,false) && name.length() > 0) {
      uniqueName = name;
    }

    String isFolderField = "";
    String isRecordField = "";
    String folderMappedTo = "";
    String recordMappedTo = "";
    String isFolderRootNode = "";
    String isRecordRootNode = "";
    String anyParentUniqueName = "";

    // findRow moves the old map's current row to the match, so the following getStringValue calls
    // read that row's mapping settings.
    if (!m_oldFieldMap.isEmpty() && uniqueName.length() > 0 && m_oldFieldMap.findRow(m_oldFIA[3].m_index, uniqueName) != null) { 
      isFolderField = m_oldFieldMap.getStringValue(m_oldFIA[4].m_index);
      isRecordField = m_oldFieldMap.getStringValue(m_oldFIA[5].m_index);
      folderMappedTo = m_oldFieldMap.getStringValue(m_oldFIA[6].m_index);
      recordMappedTo = m_oldFieldMap.getStringValue(m_oldFIA[7].m_index);
      isFolderRootNode = m_oldFieldMap.getStringValue(m_oldFIA[8].m_index);
      isRecordRootNode = m_oldFieldMap.getStringValue(m_oldFIA[9].m_index);
      anyParentUniqueName = m_oldFieldMap.getStringValue(m_oldFIA[10].m_index);

      // Carry over the fields previously defined under this wildcard
      if (localName.equals("any") || localName.equals("anyAttribute")) {
        // Old rows whose wildcard parent equals this unique name are re-inserted with new ids
        // before the wildcard's own row. They get no parent id and a name such as
        // "Order.any.extra".
        List[] prevAnys = m_oldFieldMap.findRows(m_oldFIA[10].m_index, uniqueName, 0, 0);
        for (List<String> prevAny:prevAnys) {
          String prevTag = (String) prevAny.get(m_oldFIA[0].m_index);
          String prevName = (String) prevAny.get(m_oldFIA[1].m_index);
          String prevType = (String) prevAny.get(m_oldFIA[2].m_index);
          String prevUniqueName = generateUniqueName(localName + "." + prevName);
          String prevIsFolderField = (String) prevAny.get(m_oldFIA[4].m_index);
          String prevIsRecordField = (String) prevAny.get(m_oldFIA[5].m_index);
          String prevFolderMappedTo = (String) prevAny.get(m_oldFIA[6].m_index);
          String prevRecordMappedTo = (String) prevAny.get(m_oldFIA[7].m_index);
          String prevAnyParent = (String) prevAny.get(m_oldFIA[10].m_index);
          try {
            DataBinder db = new DataBinder();
            db.putLocal("dSchemaID", m_schemaID);
            db.putLocal("dDefID", Integer.toString(m_id++));
            db.putLocal("dDefTag", prevTag);
            db.putLocal("dDefName", prevName);
            db.putLocal("dDefType", prevType);
            db.putLocal("dDefRef", "");
            db.putLocal("dDefParentID", "");
            db.putLocal("dDefMinOccurs", "");
            db.putLocal("dDefMaxOccurs", "");
            db.putLocal("dDefIsTopLevel", "");
            db.putLocal("dDefMappableIn", "");
            db.putLocal("dDefUniqueName", prevUniqueName);
            db.putLocal("dDefIsFolderField", prevIsFolderField);
            db.putLocal("dDefIsRecordField", prevIsRecordField);
            db.putLocal("dDefFolderMappedTo", prevFolderMappedTo);
            db.putLocal("dDefRecordMappedTo", prevRecordMappedTo);
            db.putLocal("dDefNamespace", "");
            db.putLocal("dDefValue", "");
            db.putLocal("dDefIsFolderRootNode", "");
            db.putLocal("dDefIsRecordRootNode", "");
            db.putLocal("dDefAnyParentUniqueName", prevAnyParent);
            m_workspace.execute("IimportExportSchemaDef", db);
          } catch (DataException de) {
            throw new SAXException(de);
          }
        }
      }
    }

    try {
      DataBinder db = new DataBinder();
      // A binder without an encoding defaults to UTF-8.
      if (db.m_javaEncoding == null) {
        db.m_javaEncoding = "UTF-8";
      }
      db.putLocal("dSchemaID", m_schemaID);
      db.putLocal("dDefID", Integer.toString(m_id));
      db.putLocal("dDefTag", localName);
      db.putLocal("dDefName", name);
      db.putLocal("dDefType", type);
      db.putLocal("dDefRef", ref);
      db.putLocal("dDefParentID", parentID);
      db.putLocal("dDefMinOccurs", minOccurs);
      db.putLocal("dDefMaxOccurs", maxOccurs);
      db.putLocal("dDefIsTopLevel", isTopLevel);
      db.putLocal("dDefMappableIn", mappableIn);
      db.putLocal("dDefUniqueName", uniqueName);
      db.putLocal("dDefIsFolderField", isFolderField);
      db.putLocal("dDefIsRecordField", isRecordField);
      db.putLocal("dDefFolderMappedTo", folderMappedTo);
      db.putLocal("dDefRecordMappedTo", recordMappedTo);
      db.putLocal("dDefNamespace", namespace);
      db.putLocal("dDefValue", value);
      db.putLocal("dDefIsFolderRootNode", isFolderRootNode);
      db.putLocal("dDefIsRecordRootNode", isRecordRootNode);
      db.putLocal("dDefAnyParentUniqueName", anyParentUniqueName);
      m_workspace.execute("IimportExportSchemaDef", db);
    } catch (DataException de) {
      throw new SAXException(de);
    }

    // The id is consumed only after a successful insert, and the pushed entry becomes the parent
    // of nested tags.
    m_parentIDs.push(Integer.toString(m_id++));
    m_parentNames.push(name);
  }

  /**
   * Text content is ignored, because only tag attributes are stored.
   */
  public void characters(char[] ch, int start, int length) 
  {
  }

  public void endElement(String uri, String localName, String qName) 
  {
    // Schema and import were never pushed, so popping for them would unbalance the stacks.
    if (localName.equalsIgnoreCase("schema") || localName.equalsIgnoreCase("import")) {
      return;
    }

    m_parentIDs.pop();
    m_parentNames.pop();
    // Leaving a top-level node clears the top-level context for the next one.
    if (m_parentIDs.isEmpty()) {
      m_currentTopLevel = "";
    }
  }

  /**
   * Joins the non-empty names on the stack with dots and appends name. A null name removes the
   * trailing dot and yields the parent path, so ["Order", "", "Item"] with "qty" gives
   * "Order.Item.qty" and with null gives "Order.Item".
   */
  private String generateUniqueName(String name)
  {
    StringBuffer tempStr = new StringBuffer();
    int size = m_parentNames.size();
    for (int i = 0; i < size; i++) {
      String tempName = (String) m_parentNames.get(i);
      if (tempName != null && tempName.length() > 0) {
        tempStr.append(tempName + ".");  
      }
    }
    if (name != null) {
      tempStr.append(name);
    } else {
      tempStr.deleteCharAt(tempStr.length() - 1);
    }
    String uniqueName = tempStr.toString();
    
    return uniqueName;
  }

  /**
   * Returns a fixed string of release key=value pairs separated by commas and ignores its
   * argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 89550 $";
  }
}

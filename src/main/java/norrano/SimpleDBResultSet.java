/*
 * Adapts a persistent keyed store (SimpleDatabase) to the MutableResultSet interface, so
 * row-oriented callers can append rows and read the current row by field. A caller builds it with
 * a path and name, then calls create to define the primary key, or connect to reopen a store and
 * rebuild the field list from its stored fieldNameList property. Each row is stored as a map keyed
 * by field name, and the value of the primary key field becomes its insert key. Navigation and
 * current-row reads share the single cursor m_simpleCursor; sortByField and the primary-key jump
 * methods replace that cursor. Field definitions added through mergeFieldsWithFlags or
 * copyFieldInfo are written back to fieldNameList, so a later connect gets the same columns in the
 * same order, while many interface methods are empty or return null, false or 0.
 */
package norrano;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.common.Table;
import zendatra.data.DataDecode;
import zendatra.data.DataException;
import zendatra.data.DataFormat;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.util.IdcMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import oracle.urm.simpledatabase.SimpleDatabase;
import oracle.urm.simpledatabase.SimpleDatabaseCursor;
import oracle.urm.simpledatabase.SimpleDatabaseException;

/**
 * Holds at most one open database handle and one cursor at a time. Row values are matched to
 * fields by position, so the in-memory field list and the stored fieldNameList property must stay
 * in the same order.
 */
public class SimpleDBResultSet implements MutableResultSet
{
  // copied from ResultSet
  /** A cached copy of DataFormat's used for conversions. */
  protected IdcDateFormat[] m_dateFormat;
  /** Reflects whether or not this ResultSet is mutable. */
  protected boolean m_isMutable;
  /** Reflects whether or not this ResultSet has been aborted. */
  protected boolean m_copyAborted;

  /** Map of column information in this ResultSet. */
  protected Map m_fieldMapping;
  /** List (in index order) of column information in this ResultSet. */
  protected List m_fieldList;

  // Inherited should manage this...
  /** The actual data. */
  protected List m_values;
  /** The current row. */
  protected int m_currentRow;
  /** The number or rows in this ResultSet. */
  protected int m_numRows;

  // found in MutableResultSet
  protected DataFormat m_dataFormat;
  protected String m_dataFormatOptions;

  protected long m_supportedFeatures = -2054L;

  /**
   * Null until create, connect, delete, deleteRowsByValue or removeAll sets it. Row methods such
   * as addRow, getNumRows and mergeFieldsWithFlags use it without a null check, so one of those
   * calls must come first.
   */
  protected SimpleDatabase m_simpleDB;
  /**
   * This one cursor backs next, previous, last, setCurrentRow and every current-row read.
   * sortByField and the primary-key jump methods close it and replace it, which drops the reading
   * position.
   */
  protected SimpleDatabaseCursor m_simpleCursor;
  protected String m_databasePath;
  protected String m_databaseName;
  /**
   * Name of the field whose value becomes the insert key in every addRow variant. create sets it,
   * and connect reads it back from the store.
   */
  protected String m_primaryKey;
  /**
   * Field names in column order. It is saved as the fieldNameList property and decides the order
   * of values when a row map becomes a list or vector.
   */
  protected ArrayList<String> m_fieldNameList;

  /**
   * Only stores the location and opens nothing, so create or connect must follow. reset() runs
   * first because it clears the path and name fields.
   */
  public SimpleDBResultSet(String databasePath, String databaseName)
  {
    reset();
    m_databasePath = databasePath;
    m_databaseName = databaseName;
  }

  /**
   * Static check on path and name, so it works before any connection exists.
   */
  public boolean doesExist() throws SimpleDatabaseException {
    return SimpleDatabase.doesExist(m_databasePath, m_databaseName);
  }

  /**
   * Path and name must both be non-empty; otherwise a ServiceException with the
   * csErmDatabaseParamsNotInited key is thrown. No cursor is opened and no field list is stored
   * here, so fields must be added afterwards through mergeFieldsWithFlags, appendFields or
   * copyFieldInfo.
   */
  public void create(String primaryKey, Class dataClass)
      throws ServiceException, SimpleDatabaseException
  {
    if (m_databasePath != null && m_databasePath.length() > 0
     && m_databaseName != null && m_databaseName.length() > 0)
    {
      m_primaryKey = primaryKey;
      m_simpleDB =
          SimpleDatabase.create(m_databasePath, m_databaseName, primaryKey,
                                dataClass);

    }
    else
    {
      throw new ServiceException(LocaleUtils.encodeMessage(
          "csErmDatabaseParamsNotInited", null));
    }
  }

  /**
   * Makes the same checks as the single-key create and also hands the secondary key list to
   * SimpleDatabase.create.
   */
  public void create(String primaryKey, ArrayList secondaryKeys,
                            Class dataClass)
      throws ServiceException, SimpleDatabaseException
  {
    if (m_databasePath != null && m_databasePath.length() > 0
     && m_databaseName != null && m_databaseName.length() > 0)
    {
      m_primaryKey = primaryKey;
      m_simpleDB =
          SimpleDatabase.create(m_databasePath, m_databaseName, primaryKey,
                                secondaryKeys, dataClass);
    }
    else
    {
      throw new ServiceException(LocaleUtils.encodeMessage(
          "csErmDatabaseParamsNotInited", null));
    }
  }

  public void connect() throws ServiceException, SimpleDatabaseException
  {
    if (m_databasePath != null && m_databasePath.length() > 0
     && m_databaseName != null && m_databaseName.length() > 0)
    {
      m_simpleDB = SimpleDatabase.connect(m_databasePath, m_databaseName);
      // The field list is rebuilt from this stored property. If it is absent or not a List, the
      // result set has no fields, and row reads return empty collections.
      Object fieldNameList = m_simpleDB.getProperty("fieldNameList");
      if (fieldNameList instanceof List) {
        m_fieldNameList = (ArrayList)fieldNameList;
        // Each FieldInfo index equals its position in the stored list. getStringValue and the
        // primary-key lookup in addRow depend on that match.
        for (int i = 0; i < m_fieldNameList.size(); i++)
        {
          FieldInfo fi = new FieldInfo();
          fi.m_name = (String)m_fieldNameList.get(i);
          fi.m_index = i;
          m_fieldList.add(fi);
          m_fieldMapping.put(fi.m_name, fi);
        }
      }
      m_primaryKey = m_simpleDB.getPrimaryKey();
      // Leaves the connection on the primary cursor at its first row, so current-row reads right
      // after connect see that row.
      m_simpleCursor = m_simpleDB.getPrimaryCursor();
      m_simpleCursor.first();
    }
    else
    {
      throw new ServiceException(LocaleUtils.encodeMessage
                                 ("csErmDatabaseParamsNotInited", null));
    }
  }

  /**
   * Closes the cursor first and connects on demand, because deleteDatabase is called on an
   * instance rather than statically.
   */
  public void delete() throws SimpleDatabaseException {
    if (m_simpleCursor != null) {
      m_simpleCursor.close();
    }
    if (m_simpleDB == null) {
      m_simpleDB = SimpleDatabase.connect(m_databasePath, m_databaseName);
    }
    m_simpleDB.deleteDatabase();
  }

  /**
   * Closes the cursor before the database. Either one may be null, for example when only the
   * constructor has run.
   */
  public void close() throws SimpleDatabaseException {
    if (m_simpleCursor != null) {
      m_simpleCursor.close();
    }
    if (m_simpleDB != null) {
      m_simpleDB.close();
    }
  }

  /**
   * The map must hold a non-null value under the primary key field; that value's toString()
   * becomes the insert key. The whole map is stored as the row, including keys that are not in the
   * field list. A storage failure is printed and rethrown as an Error carrying !syFailedAppendRow.
   */
  public void addRow(Map map) {
    try {
      String primaryKey = map.get(m_primaryKey).toString();
      m_simpleDB.insertRow(primaryKey, map);
    } catch (SimpleDatabaseException sde) {
      sde.printStackTrace();
      throw new Error("!syFailedAppendRow");
    }
  }

  /**
   * Delete rows by value
   * @param field the name of the field
   * @param value value of the field
   */
  public void deleteRowsByValue(String field, String value)
      throws SimpleDatabaseException {
    // Connects on demand, so rows can be removed without a prior connect call.
    if (m_simpleDB == null) {
      m_simpleDB = SimpleDatabase.connect(m_databasePath, m_databaseName);
    }
    m_simpleDB.deleteRowBySecondaryKey(field, value);
  }

  /**
   * Sort by a field
   * @param field the sort by field name
   * @return always true
   */
  public boolean sortByField(String field) throws SimpleDatabaseException {
    // Replaces the shared cursor with one over the named secondary key, and later next, previous
    // and last calls move through that cursor. The old position is lost, and this method does not
    // move the new cursor.
    m_simpleCursor.close();
    m_simpleCursor = m_simpleDB.getSecondaryCursor(field);
    return true;
  }

  /**
   * Swaps back to a fresh primary cursor, so any sortByField ordering is discarded. Returns null
   * when the key is not found; otherwise returns the row in field order, with "" for absent
   * fields.
   */
  public List getRowAsListByPrimaryKey(String key) throws SimpleDatabaseException {
    m_simpleCursor.close();
    m_simpleCursor = m_simpleDB.getPrimaryCursor();
    if (m_simpleCursor.jumpTo(key)) {
      return getCurrentRowAsList();
    }
    return null;
  }

  /**
   * Makes the same cursor swap as getRowAsListByPrimaryKey. On success, the current-row reads
   * return the matched row.
   */
  public boolean jumpToByPrimaryKey(String key)
      throws SimpleDatabaseException {
    m_simpleCursor.close();
    m_simpleCursor = m_simpleDB.getPrimaryCursor();
    return m_simpleCursor.jumpTo(key);
  }

  // Methods inherited from ResultSet

  public void finalize() throws SimpleDatabaseException {
    // Runs close() when the object is collected. The collector ignores any exception thrown from a
    // finalizer.
    close();
  }

  /**
   * The vector must have exactly one value per field. Values pair with m_fieldList by position, and
   * the keys of the stored map are the names of the FieldInfo entries.
   */
  public void addRow(Vector vect)
  {
    // A size mismatch throws Error before anything is written.
    if (vect.size() != m_fieldList.size()) {
      throw new Error("!syFailedAppendRow");
    }
    // Both iterators advance together, so element k is stored under the name of field k. For
    // example, fields [id, title] with vector [7, "A"] give the map {id=7, title=A}.
    ListIterator
        vIter = vect.listIterator(),
        flIter = m_fieldList.listIterator();
    HashMap map = new HashMap<String, String>();
    while (vIter.hasNext()) {
      map.put(((FieldInfo)flIter.next()).m_name, vIter.next());
    }

    FieldInfo fi = new FieldInfo();
    // Finds where the primary key field sits in order to take the key from the vector. In the
    // example, with primary key id, index 0 gives the key "7".
    getFieldInfo(m_primaryKey, fi);
    String primaryKey = vect.get(fi.m_index).toString();
    try {
      m_simpleDB.insertRow(primaryKey, map);
    } catch (SimpleDatabaseException sde) {
      sde.printStackTrace();
      throw new Error("!syFailedAppendRow");
    }
  }

  /**
   * Same size check, name pairing and key lookup as addRow(Vector), but accepts any List.
   */
  public void addRowWithList(List row) {
    if (row.size() != m_fieldList.size())
    {
      throw new Error("!syFailedAppendRow");
    }
    ListIterator
        rIter = row.listIterator(),
        flIter = m_fieldList.listIterator();
    HashMap map = new HashMap<String, String>();
    while (rIter.hasNext()) {
      map.put(((FieldInfo)flIter.next()).m_name, rIter.next());
    }

    FieldInfo fi = new FieldInfo();
    getFieldInfo(m_primaryKey, fi);
    String primaryKey = row.get(fi.m_index).toString();
    try {
      m_simpleDB.insertRow(primaryKey, map);
    } catch (SimpleDatabaseException sde) {
      sde.printStackTrace();
      throw new Error("!syFailedAppendRow");
    }
  }

  public void appendFields(Vector finfo)
  {
    // Flag 1 makes mergeFieldsWithFlags append every entry, including names that are already
    // defined.
    mergeFieldsWithFlags(finfo, 1);
  }

  public List cloneList(List list)
  {
    return null;
  }

  /**
   * The copy variants do nothing. Rows enter the store only through addRow and addRowWithList.
   */
  public void copy(ResultSet rset, int maxRows) {}

  public void copy(ResultSet rset) {}

  public void copyEx(ResultSet rset, int maxRows, boolean useDbFormat) {}

  /**
   * Replaces the field definitions with those of rset and writes the new name list to
   * fieldNameList; rows already stored stay as they are. Copying from itself returns at once,
   * because reset() would otherwise empty the lists while they are being read.
   */
  public void copyFieldInfo(ResultSet rset)
  {
    if(rset == this)
    {
      return;
    }
    // reset() also drops the connection; keep it for storing the field list
    SimpleDatabase simpleDB = m_simpleDB;
    SimpleDatabaseCursor simpleCursor = m_simpleCursor;
    String databasePath = m_databasePath;
    String databaseName = m_databaseName;
    String primaryKey = m_primaryKey;
    // reset() supplies new empty field list, map and name list, so the fields from rset replace
    // the old ones instead of being appended to them.
    reset();
    m_simpleDB = simpleDB;
    m_simpleCursor = simpleCursor;
    m_databasePath = databasePath;
    m_databaseName = databaseName;
    m_primaryKey = primaryKey;
    // Each FieldInfo is kept exactly as rset reports it, including its index, so indexes follow
    // rset's numbering.
    int  numFields = rset.getNumFields();
    for(int i = 0; i < numFields; i++)
    {
      FieldInfo info = new FieldInfo();
      rset.getIndexFieldInfo(i,info);
      m_fieldMapping.put(info.m_name,info);
      m_fieldList.add(info);
      m_fieldNameList.add(info.m_name);
    }
    try {
      // Needs an open database. If storing fails, an Error is thrown after the in-memory lists
      // have already changed.
      m_simpleDB.putProperty("fieldNameList", m_fieldNameList);
    } catch (Exception e) {
      throw new Error(e.toString());
    }
    //this appears fragile...weakened synchronization of date format
    //from input to output, filtering should not be affected by changing first
    //format.  Locale setting is more important
    m_dateFormat[0] = rset.getDateFormat();
  }

  public void copyFiltered(ResultSet rset, String key, ResultSetFilter filter) {}

  public void copyFilteredEx(ResultSet rset, String key,
                             ResultSetFilter filter, boolean startAtFirst) {}

  public void copySimpleFiltered(ResultSet rset, String key, String val) {}

  /**
   * The row-creation and filter factory methods below return null.
   */
  public Vector createEmptyRow()
  {
    return null;
  }

  public List createEmptyRowAsList()
  {
    return null;
  }

  public ResultSetFilter createMaxNumResultSetFilter(int maxnum)
  {
    return null;
  }

  public List createNewResultSetList(int capacity)
  {
    return null;
  }

  public List createNewRowList(int capacity)
  {
    return null;
  }

  public Vector createRow(Parameters params) throws DataException
  {
    return null;
  }

  public ResultSetFilter createSimpleResultSetFilter(String lookupVal)
  {
    return null;
  }

  /**
   * Reports false and removes nothing; rows are removed through deleteRowsByValue or delete.
   */
  public boolean deleteCurrentRow()
  {
    return false;
  }

  public void deleteRow(int index) {}

  /**
   * findRow and findRows return null; key lookups go through getRowAsListByPrimaryKey or
   * jumpToByPrimaryKey.
   */
  public Vector findRow(int colIndex, String val)
  {
    return null;
  }

  public List findRow(int colIndex, String val, int startRow, int flags)
  {
    return null;
  }

  public List[] findRows(int colIndex, String val, int startRow, int flags)
  {
    return null;
  }

  /**
   * Returns 0 whatever the cursor position, including after setCurrentRow.
   */
  public int getCurrentRow()
  {
    return 0;
  }

  /**
   * Reads the current row map from the cursor and returns its values in m_fieldNameList order,
   * with "" where the map lacks a field or holds null. For example, fields [id, title] with row
   * {id=7} give [7, ""]. Map entries not named in the field list are left out, and storage errors
   * become Error.
   */
  public List getCurrentRowAsList()
  {
    List row = new ArrayList();
    Map map = null;
    try {
      map = m_simpleCursor.getCurrentData();
    } catch (SimpleDatabaseException sde) {
      throw new Error(sde.toString());
    }
    for (String field : m_fieldNameList) {
      Object value = map.get(field);
      if (value != null) {
        row.add(value);
      } else {
        row.add("");
      }
    }
    return row;
  }

  /**
   * Returns null on an empty store. Otherwise each value comes from getStringValue by field index;
   * the fetched vector serves only to detect the empty case.
   */
  public Properties getCurrentRowProps()
  {
    Vector values = getCurrentRowValues();
    if (values == null) {
      return null;
    }

    Properties props = new Properties();
    int nfields = m_fieldList.size();
    for (int i = 0; i < nfields; ++i) {
      FieldInfo info = (FieldInfo) m_fieldList.get(i);
      String val = getStringValue(info.m_index);
      props.put(info.m_name, val);
    }
    return props;
  }

  /**
   * Unlike getCurrentRowAsList, returns null instead of reading the cursor when the store has no
   * rows.
   */
  public Vector getCurrentRowValues()
  {
    Vector row = new Vector();
    Map map = null;
    try {
      if (getNumRows() == 0) {
        return null;
      }
      map = m_simpleCursor.getCurrentData();
    } catch (SimpleDatabaseException sde) {
      throw new Error(sde.toString());
    }
    for (String field : m_fieldNameList) {
      Object value = map.get(field);
      if (value != null) {
        row.add(value);
      } else {
        row.add("");
      }
    }
    return row;
  }

  public int getNumRows()
  {
    try {
      // The store reports a long, and the cast narrows it to int, so counts above
      // Integer.MAX_VALUE wrap.
      return (int)m_simpleDB.getNumRows();
    } catch (SimpleDatabaseException sde) {
      throw new Error(sde.toString());
    }
  }

  public List getRowAsList(int index)
  {
    // Indexed row access is not supported. With assertions enabled this throws AssertionError;
    // otherwise it returns null.
    assert false : "getRowAsList is not supported";
    return null;
  }

  public Vector getRowValues(int index)
  {
    assert false : "getRowValues is not supported";
    return null;
  }

  public long getSupportedFeatures()
  {
    return 0L;
  }

  /**
   * Table and stream initialisation do nothing. Fields come only from connect, copyFieldInfo,
   * appendFields or the merge methods.
   */
  public boolean init(Table tble)
  {
    return false;
  }

  public void init(Reader reader, DataDecode decoder)
    throws IOException
  {
  }

  public void initEx(Reader reader, DataDecode decoder, boolean isHeaderOnly)
      throws IOException
  {
  }

  public void initShallow(DataResultSet rset)
  {
  }

  public void insertRowAt(Vector vect, int i)
  {
    // Positional inserts follow the same assertion pattern as indexed reads.
    assert false : "insertRowAt is not supported";
  }

  public void insertRowWithListAt(List rowValues, int i)
  {
    assert false : "insertRowWithListAt is not supported";
  }

  public boolean isCopyAborted()
  {
    return false;
  }

  /**
   * Moves the shared cursor, which may be a secondary cursor after sortByField, and returns the
   * cursor's own result.
   */
  public boolean last()
  {
    try {
      boolean ret = m_simpleCursor.last();
      return ret;
    } catch (SimpleDatabaseException sde) {
      throw new Error(sde.toString());
    }
  }

  public void merge(String colKey, ResultSet rset, boolean replaceOnly)
    throws DataException
  {
  }

  public void mergeDelete(String colKey, ResultSet rset, boolean isCaseSensitive)
    throws DataException
  {
  }

  public void mergeEx(String colKey, ResultSet rset, boolean replaceOnly, int maxRows)
    throws DataException
  {
  }

  /**
   * Collects only the fields of rset whose names are not yet known, then appends them with flag 0.
   * A new source object is created after each add, because newFields keeps the added object and
   * the next getIndexFieldInfo would otherwise overwrite it.
   */
  public void mergeFields(DataResultSet rset)
  {
    Vector newFields = new Vector();
    int     numFields = rset.getNumFields();
    FieldInfo source = new FieldInfo();
    FieldInfo target = new FieldInfo();

    for(int fieldIndex = 0; fieldIndex < numFields; fieldIndex++)
    {
      rset.getIndexFieldInfo(fieldIndex,source);
      if(!getFieldInfo(source.m_name,target))
      {
        newFields.add(source);
        source = new FieldInfo();
      }
    }
    mergeFieldsWithFlags(newFields,0);
  }

  /**
   * Entries may be FieldInfo objects, or any object whose toString() is the field name. A new name
   * gets the index oldlen plus the count added so far; for example, three existing fields plus new
   * [a, b] give indexes 3 and 4. Caller-supplied FieldInfo objects receive their final index in
   * place.
   */
  public void mergeFieldsWithFlags(List finfo, int flags)
  {
    int     addlen =  finfo.size();
    int     oldlen = m_fieldList.size();

    // Checks for duplicates...
    // ...if not dup, copies into vect.
    int     numAdded = 0;
    for(int i = 0; i < addlen; i++)
    {
      FieldInfo f = new FieldInfo();
      Object o = finfo.get(i);
      FieldInfo nf = null;
      String name = null;
      if (o instanceof FieldInfo)
      {
        nf = (FieldInfo) o;
        name = nf.m_name;
        // f is a separate copy, so the stored definition does not share the caller's object.
        f.copy(nf);
      }
      else
      {
        name = o.toString();
        f.m_name = name;
      }

      // When the name exists, getFieldInfo overwrites f with the stored definition, so f.m_index
      // then holds the existing index. Without bit 1 of flags, the entry is skipped.
      if(getFieldInfo(f.m_name,f))
      {
        if(nf != null)
        {
          nf.m_index = f.m_index;
        }
        if(0 == (flags & 1))
        {
          continue;
        }
      }
      // With bit 1 of flags, a known name also reaches this point. It is appended again under a
      // new index, and its map entry is replaced.
      f.m_index = oldlen + numAdded++;
      if(nf != null)
      {
        nf.m_index = f.m_index;
      }
      m_fieldList.add(f);
      m_fieldMapping.put(f.m_name,f);
      m_fieldNameList.add(f.m_name);
    }
    try {
      // Written even when nothing was added, and needs m_simpleDB to be open.
      m_simpleDB.putProperty("fieldNameList", m_fieldNameList);
    } catch (Exception e) {
      throw new Error(e.toString());
    }
  }

  public boolean previous()
  {
    try {
      boolean ret = m_simpleCursor.previous();
      return ret;
    } catch (SimpleDatabaseException sde) {
      throw new Error(sde.toString());
    }
  }

  public int readHeader(BufferedReader reader, DataDecode decoder)
    throws IOException
  {
    return 0;
  }

  public void readSimple(BufferedReader reader, DataDecode decoder, boolean isHeaderOnly)
    throws IOException
  {
  }

  public void removeAll()
  {
    // Ends with a new primary cursor, so any secondary ordering from sortByField is dropped.
    // Failures are reported through Report.error with csRmaUnableToRemoveAllRows instead of being
    // thrown.
    try {
      if (m_simpleCursor != null) {
        m_simpleCursor.close();
      }
      if (m_simpleDB == null) {
        m_simpleDB = SimpleDatabase.connect(m_databasePath, m_databaseName);
      }
      // rows are kept; only the connection is reopened
      m_simpleDB = SimpleDatabase.connect(m_databasePath, m_databaseName);
      m_simpleCursor = m_simpleDB.getPrimaryCursor();
    } catch (Exception e) {
      IdcMessage im = new IdcMessage("csRmaUnableToRemoveAllRows");
      Report.error("rma", e, im);
    }
  }

  public void removeFields(String[] fieldNames)
  {

  }

  public boolean renameField(String from, String to)
  {
    return false;
  }

  /**
   * Clears the connection state along with the fields, so a caller that needs the connection must
   * save and restore it, as copyFieldInfo does. m_values ends up null because
   * createNewResultSetList returns null.
   */
  public void reset()
  {
    m_dateFormat = new IdcDateFormat[1];
    m_dateFormat[0] = null;
    m_isMutable = true;
    m_fieldMapping = new HashMap();
    m_fieldList = new ArrayList();
    m_values = createNewResultSetList(32);
    m_currentRow = 0;
    m_numRows = 0;
    m_copyAborted = false;
    m_simpleDB = null;
    m_simpleCursor = null;
    m_databasePath = null;
    m_databaseName = null;
    m_primaryKey = null;
    m_fieldNameList = new ArrayList();
  }

  /**
   * Walks from the first row with currentRow calls to next, so the cost grows with the index. For
   * example, 3 means first and then three next calls, which lands on the fourth row.
   */
  public void setCurrentRow(int currentRow)
  {
    try {
      m_simpleCursor.first();
      for (int i = 0; i < currentRow; i++) {
        m_simpleCursor.next();
      }
    } catch (SimpleDatabaseException sde) {
      throw new Error(sde.toString());
    }
  }

  public void setCurrentValue(int index, String val)
    throws DataException
  {
  }

  public void setRowValues(Vector vect, int i)
  {
  }

  public void setRowWithList(List values, int i)
  {
  }

  public DataResultSet shallowClone()
  {
    return null;
  }

  // Compatability

  public void createIndex(Map options, int... colIndices)
  {
  }

  public void closeInternals()
  {
  }

  /**
   * Returns false and leaves the cursor where it is; connect and setCurrentRow(0) are what move it
   * to the first row.
   */
  public boolean first()
  {
    return false;
  }

  /**
   * The date accessors return null.
   */
  public IdcDateFormat getDateFormat()
  {
    return null;
  }

  public Date getDateValue(int index)
  {
    return null;
  }

  public Date getDateValueByName(String name)
  {
    return null;
  }

  /**
   * Copies the stored definition into the caller's object through FieldInfo.copy. For an unknown
   * name it returns false and leaves fieldInfo unchanged.
   */
  public boolean getFieldInfo(String fieldName, FieldInfo fieldInfo)
  {
    FieldInfo info = (FieldInfo) m_fieldMapping.get(fieldName);
    if(info == null)
    {
      return false;
    }
    fieldInfo.copy(info);
    return true;
  }

  public String getFieldName(int i)
  {
    // An index outside the field list makes the list throw IndexOutOfBoundsException before the
    // null check is reached.
    FieldInfo info = (FieldInfo) m_fieldList.get(i);
    if (info != null)
    {
      return info.m_name;
    }
    return null;
  }

  public void getIndexFieldInfo(int index, FieldInfo fieldInfo)
  {
    FieldInfo info = (FieldInfo) m_fieldList.get(index);
    fieldInfo.copy(info);
  }

  public int getNumFields()
  {
    return m_fieldList.size();
  }

  /**
   * Maps the column index to a name through m_fieldNameList and reads that field from the current
   * cursor row with getNonNullValue.
   */
  public String getStringValue(int i)
  {
    String field = (String)m_fieldNameList.get(i);
    Object value = null;
    try {
      value = m_simpleCursor.getNonNullValue(field).toString();
    } catch (SimpleDatabaseException sde) {
      throw new Error(sde.toString());
    }
    if (value == null)
    {
      Report.trace(null, "Invalid NULL value retieved in ResultSet", null);
      if(SystemUtils.m_verbose)
      {
        Throwable t = new Throwable();
        Report.debug(null, null, t);
      }
      return "";
    }
    return value.toString();
  }

  /**
   * Returns null for a null, empty or unknown name. Returns "" when the current row lacks the
   * field; for example, name title with row {id=7} gives "".
   */
  public String getStringValueByName(String name)
  {
    String result = null;
    if (name != null && name.length() > 0 &&
    m_fieldNameList.contains(name)) {
      try {
        Map data = m_simpleCursor.getCurrentData();
        if (data.containsKey(name)) {
          result = data.get(name).toString();
        } else {
          result = "";
        }
      } catch (SimpleDatabaseException sde) {
        throw new Error(sde.toString());
      }
    }
    return result;
  }

  public boolean hasRawObjects()
  {
    return false;
  }

  /**
   * Asks the store for its row count, whatever the cursor position.
   */
  public boolean isEmpty()
  {
    Long numRows;
    try {
      numRows = m_simpleDB.getNumRows();
    } catch (SimpleDatabaseException sde) {
      throw new Error(sde.toString());
    }
    if (numRows == 0) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isMutable()
  {
    return m_isMutable;
  }

  /**
   * Opens a primary cursor on demand, so this works before any navigation, but the database must
   * already be open.
   */
  public boolean isRowPresent() {
    try {
      if (m_simpleCursor == null) {
        m_simpleCursor = m_simpleDB.getPrimaryCursor();
      }
      boolean result = m_simpleCursor.isRowPresent();
      return result;
    } catch (SimpleDatabaseException sde) {
      throw new Error(sde.toString());
    }
  }

  /**
   * Advances the shared cursor. As in the other navigation methods, storage errors are rethrown as
   * Error.
   */
  public boolean next() {
    try {
      return m_simpleCursor.next();
    } catch (SimpleDatabaseException sde) {
      throw new Error(sde.toString());
    }
  }

  public void setDateFormat(IdcDateFormat fmt)
  {
  }

  public int skip(int numRows)
  {
    return 0;
  }

  // Real goofiness to make sure rename is not called.
  public boolean canRenameFields()
  {
    // Returns false to match renameField, which also returns false without renaming.
    return false;
  }

  /**
   * Returns -1 for an unknown name; otherwise returns the stored index, which matches the position
   * getStringValue uses while the lists stay in step.
   */
  public int getFieldInfoIndex(String fieldName)
  {
    FieldInfo info = (FieldInfo) m_fieldMapping.get(fieldName);
    if(info == null)
    {
      return -1;
    }
    return info.m_index;
  }

  /**
   * Returns a fixed string of comma-separated key=value release fields.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

}

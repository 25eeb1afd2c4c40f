/*
 * Stores the rows of a result set in fixed-size segments, keeping the segment under the cursor in
 * memory and writing the others to temporary files through FileResultSetSegment's load and unload.
 * Every row index is split into a segment number (index divided by m_maxRowsPerSegment) and a
 * local offset (index minus the segment's start index). Cursor moves (first, next, previous, last,
 * skip, setCurrentRow) all go through loadCurrentSegment, which swaps segments and creates a new
 * one when the cursor reaches the row just past the last segment. Schema changes are applied to
 * the parent first and then replayed on every segment by loading it, changing it and unloading it
 * again.
 */
package zendatra.data.fileresultset;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.common.Table;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * An extended DataResultSet implementation which partitions up the data of a
 * DataResultSet into segments of at most m_maxRowsPerSegment rows. Segments
 * that are not in use are written out to temporary files, so that the whole
 * result set does not have to be held in memory at once.
 */
public class FileResultSet extends DataResultSet
{
  /**
   * Segment size given to new instances by reset(); each constructor overwrites this shared static
   * from the FileResultSetMaxRowsPerSegment environment setting, falling back to 5000.
   */
  public static int m_defaultMaxRowsPerSegment = 5000;

  /**
   * Index of the segment holding m_currentRow, kept equal to m_currentRow / m_maxRowsPerSegment by
   * loadCurrentSegment.
   */
  protected int m_currentRsetSegment;
  protected int m_maxRowsPerSegment;
  /**
   * Mirrors m_vectRsetSegments.size() and is used as the bound for deciding when
   * loadCurrentSegment must append a segment.
   */
  protected int m_numRsetSegments;
  protected Vector m_vectRsetSegments;
  protected long m_supportedFeatures = -2054L;

  public FileResultSet()
  {
    m_defaultMaxRowsPerSegment = SharedObjects.getEnvironmentInt("FileResultSetMaxRowsPerSegment", 5000);
  }

  public FileResultSet(String[] fieldNames)
  {
    super(fieldNames);
    m_defaultMaxRowsPerSegment = SharedObjects.getEnvironmentInt("FileResultSetMaxRowsPerSegment", 5000);
  }

  public long getSupportedFeatures()
  {
    return this.m_supportedFeatures;
  }

  /**
   * The new segment copies this set's field info and starts at the current row count. Segments are
   * only added once the previous one is full, so segment k always starts at k *
   * m_maxRowsPerSegment.
   */
  protected boolean addNewSegment()
  {
    FileResultSetSegment seg = new FileResultSetSegment(this);
    seg.setStartIndex(this.m_numRows);

    this.m_vectRsetSegments.add(seg);
    this.m_numRsetSegments = this.m_vectRsetSegments.size();
    return true;
  }

  public void addRow(Vector vect)
  {
    // The width check uses the parent's field count, so a row that does not match the schema is
    // rejected before any segment is touched.
    if (vect.size() != getNumFields()) {
      throw new Error("!syFailedAppendRow");
    }
    // Moving to the last row first loads the final segment. Then, with the cursor one past the
    // end, loadCurrentSegment either reuses that segment or, when it already holds
    // m_maxRowsPerSegment rows, appends a fresh one. For example, with 5000 rows and a segment
    // size of 5000, row 5000 maps to segment 1, which is created here.
    last();
    this.m_currentRow = this.m_numRows;

    loadCurrentSegment();

    DataResultSet rset = getCurrentRsetObject();
    rset.addRow(vect);
    this.m_numRows += 1;
  }

  public void addRowWithList(List list)
  {
    Vector v = new Vector(list);
    addRow(v);
  }

  /**
   * Field indexes follow the table's column order, and each row is then appended through addRow so
   * that segments are created as the data grows.
   */
  public boolean init(Table table)
  {
    String[] cols = table.m_colNames;
    for (int i = 0; i < cols.length; ++i) {
      FieldInfo info = new FieldInfo();
      info.m_name = cols[i];
      info.m_index = i;
      this.m_fieldMapping.put(info.m_name, info);
      this.m_fieldList.add(info);
    }

    List rows = table.m_rows;
    int numRows = rows.size();
    for (int i = 0; i < numRows; ++i) { int j;
      String[] row = (String[])rows.get(i);
      List vec = createNewRowList(row.length);
      for (j = 0; j < row.length; ++j) {
        vec.add(row[j]);
      }
      addRow((Vector)vec);
    }
    return true;
  }

  public DataResultSet shallowClone()
  {
    // With assertions disabled this returns an empty DataResultSet rather than a copy; the same
    // applies to the other unsupported operations below.
    assert(false) : "shallowClone is not supported.";
    return new DataResultSet();
  }

  public void initShallow(DataResultSet other)
  {
    assert(false) : "initShallow is not supported.";
  }

  public void copyFilteredEx(ResultSet other, String colName, ResultSetFilter filter, boolean startAtFirst)
  {
    // Field info is copied only from a different source, so copying a set into itself keeps its
    // schema.
    if (other != this) {
      copyFieldInfo(other);
    }
    if (startAtFirst) {
      other.first();
    }

    int numFields = this.m_fieldList.size();

    int errCnt = 0;
    FieldInfo fi = null;
    if (colName != null)
    {
      fi = (FieldInfo)this.m_fieldMapping.get(colName);
      // When a filter column is named but missing from the schema, no rows are copied at all.
      if (fi == null) {
        return;
      }
    }
    while (other.isRowPresent())
    {
      List vec = getResultSetValues(other, numFields);
      vec = cloneList(vec);

      String val = null;
      if (fi != null) {
        val = (String)vec.get(fi.m_index);
      }
      // The filter decides each row: -1 stops the copy and marks it aborted, 1 appends the row,
      // and any other value skips it.
      int retVal = filter.checkRow(val, errCnt, (Vector)vec);
      if (retVal == -1) {
        this.m_copyAborted = true;
        break;
      }

      if (retVal == 1) {
        addRow((Vector)vec);
      }
      other.next();
    }
  }

  @Deprecated
  public void appendFields(Vector finfo)
  {
    // Delegates with the same flag value that mergeFields uses.
    int flags = 3;
    mergeFieldsWithFlags(finfo, flags);
  }

  public void mergeFields(DataResultSet other)
  {
    int numFields = other.getNumFields();
    Vector fields = new Vector();
    for (int i = 0; i < numFields; ++i) {
      FieldInfo newInfo = new FieldInfo();
      other.getIndexFieldInfo(i, newInfo);

      FieldInfo info = new FieldInfo();
      // Fields already present here are left out, so only new names are merged and duplicates are
      // ignored.
      if (getFieldInfo(newInfo.m_name, info))
        continue;
      FieldInfo f = new FieldInfo();
      f.copy(newInfo);

      this.m_fieldMapping.put(f.m_name, f);
      fields.addElement(f);
    }

    int flags = 3;
    mergeFieldsWithFlags(fields, flags);
  }

  public void mergeEx(String colKey, ResultSet rset, boolean onlyMatched, int maxRows)
    throws DataException
  {
    int thisKeyIndex = -1; int otherKeyIndex = -1;
    FieldInfo thisKeyInfo = new FieldInfo(); FieldInfo otherKeyInfo = new FieldInfo();
    int[] columnMap = new int[rset.getNumFields()];

    DataResultSet otherDrset = null;
    if (rset instanceof DataResultSet) {
      otherDrset = (DataResultSet)rset;
    }
    boolean useDirectCopy = otherDrset != null;

    boolean isFastMerge = true;
    boolean mergeParms = false;
    // A null, empty, "null" or dash-prefixed key selects a keyless merge, in which no row lookup
    // is done and every source row counts as unmatched. Combined with onlyMatched this copies
    // nothing.
    if (colKey == null) {
      mergeParms = true;
    }
    else if ((colKey.length() == 0) || (colKey.equalsIgnoreCase("null"))) {
      mergeParms = true;
    }
    else if (colKey.charAt(0) == '-') {
      mergeParms = true;
    }
    else {
      boolean isSet = getFieldInfo(colKey, thisKeyInfo);
      boolean isFound = rset.getFieldInfo(colKey, otherKeyInfo);
      if ((!isSet) || (!isFound)) {
        String str = LocaleUtils.encodeMessage("syMergeKeyMissing", null, colKey);
        throw new DataException(str);
      }
      thisKeyIndex = thisKeyInfo.m_index;
      otherKeyIndex = otherKeyInfo.m_index;
    }

    // columnMap[i] holds this set's index for source column i, or -1 when the column is absent.
    // The fast merge survives only if every source column sits at the same index here and both
    // sets have the same width.
    for (int i = 0; i < columnMap.length; ++i)
    {
      rset.getIndexFieldInfo(i, otherKeyInfo);
      boolean isFound = getFieldInfo(otherKeyInfo.m_name, thisKeyInfo);
      if (!isFound) {
        columnMap[i] = -1;
        isFastMerge = false;
      }
      else {
        int other = thisKeyInfo.m_index;
        columnMap[i] = other;
        if (otherKeyInfo.m_index != other) {
          isFastMerge = false;
        }
      }

    }

    int otherFields = columnMap.length;
    if (otherFields != getNumFields()) {
      isFastMerge = false;
    }

    // addRow and the row lookups move the cursor, so the caller's position is saved and restored
    // at the end.
    int savePos = this.m_currentRow;

    int rowCount = 0;
    rset.first();
    while (rset.isRowPresent()) {
      // A positive maxRows caps the number of source rows visited; reaching it marks the merge as
      // aborted. Zero or a negative value means no limit.
      if ((maxRows > 0) && (rowCount == maxRows)) {
        this.m_copyAborted = true;
        break;
      }

      boolean insertRow = false;
      Vector currentRow = null; Vector fillRow = null;
      if (!mergeParms) {
        String key = rset.getStringValue(otherKeyIndex);
        currentRow = findRow(thisKeyIndex, key);
      }

      // rows without a match are skipped when only matched rows are merged
      if ((currentRow != null) || (!onlyMatched)) {
        if (currentRow == null) {
          insertRow = true;
        }

        // When the layouts match and the source is a DataResultSet, the whole source row is cloned
        // and written in one step instead of column by column.
        if ((isFastMerge) && (useDirectCopy)) {
          fillRow = (Vector)otherDrset.getRowValues(otherDrset.getCurrentRow()).clone();
        }
        else if (insertRow)
          fillRow = createEmptyRow();
        else {
          fillRow = currentRow;
        }

        if (insertRow)
          addRow(fillRow);
        else if ((isFastMerge) && (useDirectCopy)) {
          setRowValues(fillRow, this.m_currentRow);
        }
        if ((!isFastMerge) || (!useDirectCopy)) {
          // Column-by-column copy: with matching layouts the source index is used directly,
          // otherwise it is remapped through columnMap and unmapped columns are skipped.
          for (int i = 0; i < columnMap.length; ++i) {
            int index = i;
            if (!isFastMerge) {
              index = columnMap[i];
            }
            if (index < 0)
            {
              continue;
            }

            String val = rset.getStringValue(i);
            fillRow.setElementAt(val, index);
          }
        }
      }

      rset.next();
      ++rowCount;
    }

    this.m_currentRow = savePos;
  }

  public void copyFieldInfo(ResultSet rset)
  {
    super.copyFieldInfo(rset);

    // Each segment is loaded, given the new field info and unloaded again; unload failures are
    // ignored so the remaining segments are still updated.
    int oldSize = this.m_vectRsetSegments.size();
    for (int i = 0; i < oldSize; ++i) {
      if (!(this.m_vectRsetSegments.elementAt(i) instanceof FileResultSetSegment))
        continue;
      FileResultSetSegment rsetSegment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(i);
      rsetSegment.load();
      rsetSegment.m_resultSet.copyFieldInfo(rset);
      try
      {
        rsetSegment.unload();
      }
      catch (Exception e)
      {
      }
    }
    // Brings the current segment back into memory after the loop has unloaded it.
    loadCurrentSegment();
  }

  public boolean first()
  {
    this.m_currentRow = 0;
    // On an empty set this still creates segment 0, so a later addRow finds a segment to write
    // into.
    loadCurrentSegment();

    if (this.m_numRows == 0) {
      return false;
    }
    return true;
  }

  public Properties getCurrentRowProps()
  {
    loadCurrentSegment();

    DataResultSet rset = getCurrentRsetObject();
    return rset.getCurrentRowProps();
  }

  public Vector getRowValues(int rowIndex)
  {
    // For example, with a segment size of 5000, row 7300 falls in segment 1 at local offset 2300.
    int tempSegNum = rowIndex / this.m_maxRowsPerSegment;
    FileResultSetSegment segment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(this.m_currentRsetSegment);
    // Reading a row outside the loaded segment moves the cursor to that row, because setCurrentRow
    // is what loads the segment.
    if ((tempSegNum != this.m_currentRsetSegment) || (!segment.m_isLoaded))
    {
      setCurrentRow(rowIndex);
      segment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(tempSegNum);
    }
    rowIndex -= segment.m_startIndex;
    DataResultSet rset = segment.m_resultSet;

    Vector resultVect = rset.getRowValues(rowIndex);

    return resultVect;
  }

  public List getRowAsList(int rowIndex)
  {
    int tempSegNum = rowIndex / this.m_maxRowsPerSegment;
    FileResultSetSegment segment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(tempSegNum);
    // The segment is loaded only for this read and unloaded afterwards, leaving the cursor where
    // it was. If it was the current segment, getCurrentRsetObject and loadCurrentSegment reload it
    // on the next cursor access.
    segment.load();
    rowIndex -= segment.m_startIndex;
    DataResultSet rset = segment.m_resultSet;

    List result = rset.getRowAsList(rowIndex);
    try
    {
      segment.unload();
    }
    catch (ServiceException localServiceException)
    {
    }
    // A new ArrayList is returned, so changes to the result do not alter the list obtained from
    // the segment.
    return new ArrayList(result);
  }

  public Vector getCurrentRowValues()
  {
    loadCurrentSegment();

    DataResultSet rset = getCurrentRsetObject();
    return rset.getCurrentRowValues();
  }

  public List getCurrentRowAsList()
  {
    loadCurrentSegment();

    DataResultSet rset = getCurrentRsetObject();
    return rset.getCurrentRowAsList();
  }

  public DataResultSet getCurrentRsetObject()
  {
    FileResultSetSegment segment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(this.m_currentRsetSegment);
    // Loads the segment on demand, since per-row reads and writes may have unloaded it.
    if (!segment.m_isLoaded) {
      segment.load();
    }
    return segment.m_resultSet;
  }

  public Date getDateValue(int index)
  {
    loadCurrentSegment();

    Vector v = getCurrentRsetObject().getCurrentRowValues();
    Object obj = v.elementAt(index);
    Date dte = null;
    IdcDateFormat format = getDateFormat();
    try
    {
      String str = (String)obj;
      // Values of length 0 or 1 yield null. Parsing uses the set's date format when one is set and
      // LocaleResources otherwise.
      if (str.length() > 1) {
        if (format != null)
        {
          dte = format.parseDate(str, null, null);
        }
        else
        {
          dte = LocaleResources.parseDate(str, null); } 
      }
    } catch (Exception ignore) {
      if (format != null) {
        Report.trace(null, "Date '" + obj + "' cannot be parsed with '" + format, null);

        SystemUtils.dumpException(null, ignore);
      }
    }
    return dte;
  }

  public Date getDateValueByName(String name)
  {
    Date result = null;
    if (name != null) {
      FieldInfo fi = new FieldInfo();
      boolean found = getFieldInfo(name, fi);
      if (found) {
        result = getDateValue(fi.m_index);
      }
    }
    return result;
  }

  public String getStringValue(int index)
  {
    loadCurrentSegment();

    Vector v = getCurrentRsetObject().getCurrentRowValues();
    Object value = v.elementAt(index);
    if (value == null) {
      return null;
    }

    return value.toString();
  }

  public boolean isEmpty()
  {
    if (this.m_numRows == 0) {
      return true;
    }
    return false;
  }

  public boolean isRowPresent()
  {
    // Only the upper bound is checked, since previous() and skip() never move the cursor below 0.
    if (this.m_currentRow >= this.m_numRows) {
      return false;
    }
    return true;
  }

  public boolean last()
  {
    if (this.m_numRows == 0) {
      return false;
    }
    this.m_currentRow = (this.m_numRows - 1);
    loadCurrentSegment();

    return true;
  }

  protected boolean loadCurrentSegment()
  {
    // The old segment index is captured before recomputing, so that segment can be unloaded when
    // the cursor has crossed a segment boundary.
    int oldSegment = this.m_currentRsetSegment;
    this.m_currentRsetSegment = (this.m_currentRow / this.m_maxRowsPerSegment);
    // A cursor exactly one segment past the end appends a segment, which is how addRow and next()
    // grow the set. A cursor further out returns false.
    if (this.m_currentRsetSegment >= this.m_numRsetSegments)
    {
      if (this.m_currentRsetSegment != this.m_numRsetSegments)
        return false;
      addNewSegment();
    }

    if (this.m_currentRsetSegment != oldSegment)
    {
      // The old segment is written out before the new one is read, so at most one segment is held
      // in memory by this switch. A failed unload reports false without loading the new segment.
      try
      {
        ((FileResultSetSegment)this.m_vectRsetSegments.elementAt(oldSegment)).unload();
        ((FileResultSetSegment)this.m_vectRsetSegments.elementAt(this.m_currentRsetSegment)).load();
      } catch (ServiceException e) {
        return false;
      }
    }
    FileResultSetSegment segment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(this.m_currentRsetSegment);

    // Covers a current segment that was unloaded by a row-level read or write while the cursor
    // stayed inside it.
    if (segment.m_resultSet == null)
    {
      segment.load();
    }

    // The inner result set's cursor is kept in step by converting the global row to a local
    // offset.
    segment.m_resultSet.setCurrentRow(this.m_currentRow - segment.m_startIndex);

    return true;
  }

  public boolean next()
  {
    ++this.m_currentRow;
    // Stepping to the position just past the last row may create an empty segment when the row
    // count is a multiple of the segment size.
    loadCurrentSegment();

    if (this.m_currentRow >= this.m_numRows) {
      return false;
    }
    return true;
  }

  public boolean previous()
  {
    if (this.m_currentRow <= 0) {
      return false;
    }
    --this.m_currentRow;
    loadCurrentSegment();

    return true;
  }

  public void removeAll()
  {
    // Unlike reset, this keeps the segment size and the aborted flag. Dropped segments' files are
    // deleted only when their finalizers run.
    this.m_vectRsetSegments = new Vector();
    this.m_currentRow = 0;
    this.m_numRows = 0;
    this.m_currentRsetSegment = 0;
    this.m_numRsetSegments = 0;
  }

  public void removeFields(String[] fields)
  {
    // Same replay pattern as copyFieldInfo, but the current segment is left unloaded and reloaded
    // lazily on the next access.
    super.removeFields(fields);

    int oldSize = this.m_vectRsetSegments.size();
    for (int i = 0; i < oldSize; ++i) {
      if (!(this.m_vectRsetSegments.elementAt(i) instanceof FileResultSetSegment))
        continue;
      FileResultSetSegment rsetSegment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(i);
      rsetSegment.load();
      rsetSegment.m_resultSet.removeFields(fields);
      try
      {
        rsetSegment.unload();
      }
      catch (Exception e)
      {
      }
    }
  }

  public boolean renameField(String oldName, String newName)
  {
    // Segments are renamed only when the parent rename succeeds, which keeps the parent and
    // segment schemas consistent.
    if (!super.renameField(oldName, newName))
    {
      return false;
    }

    int oldSize = this.m_vectRsetSegments.size();
    for (int i = 0; i < oldSize; ++i) {
      if (!(this.m_vectRsetSegments.elementAt(i) instanceof FileResultSetSegment))
        continue;
      FileResultSetSegment rsetSegment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(i);
      rsetSegment.load();
      rsetSegment.m_resultSet.renameField(oldName, newName);
      try
      {
        rsetSegment.unload();
      }
      catch (Exception e)
      {
      }
    }
    return true;
  }

  public void reset()
  {
    super.reset();
    // The segment size goes back to the static default, which the last constructed instance read
    // from the environment.
    reset(m_defaultMaxRowsPerSegment);
  }

  public void reset(int maxRowsPerSegment)
  {
    this.m_maxRowsPerSegment = maxRowsPerSegment;
    this.m_vectRsetSegments = new Vector();
    this.m_currentRow = 0;
    this.m_numRows = 0;
    this.m_currentRsetSegment = 0;
    this.m_numRsetSegments = 0;
    this.m_copyAborted = false;
  }

  public void setCurrentRow(int rowIndex)
  {
    this.m_currentRow = rowIndex;
    loadCurrentSegment();
  }

  public void setDateFormat(IdcDateFormat format)
  {
    super.setDateFormat(format);

    int oldSize = this.m_vectRsetSegments.size();
    for (int i = 0; i < oldSize; ++i) {
      if (!(this.m_vectRsetSegments.elementAt(i) instanceof FileResultSetSegment))
        continue;
      FileResultSetSegment rsetSegment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(i);
      rsetSegment.load();
      rsetSegment.m_resultSet.setDateFormat(format);
      try
      {
        rsetSegment.unload();
      }
      catch (ServiceException localServiceException)
      {
      }
    }
    // Reloads the current segment, which the loop left unloaded.
    loadCurrentSegment();
  }

  public void setRowValues(Vector vect, int rowIndex)
  {
    // Writes go directly to the target segment, which is loaded and unloaded around the write, and
    // the cursor is not moved.
    int tempSegNum = rowIndex / this.m_maxRowsPerSegment;
    FileResultSetSegment segment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(tempSegNum);
    segment.load();
    rowIndex -= segment.m_startIndex;

    DataResultSet rset = segment.m_resultSet;
    rset.setRowValues(vect, rowIndex);
    try
    {
      segment.unload();
    }
    catch (ServiceException localServiceException)
    {
    }
  }

  public void setRowWithList(List vect, int index)
  {
    Vector v = new Vector(vect);
    setRowValues(v, index);
  }

  public void deleteRow(int index)
  {
    assert(false) : "deleteRow is not supported.";
  }

  public boolean deleteCurrentRow()
  {
    assert(false) : "deleteCurrentRow is not supported.";
    return true;
  }

  public void insertRowAt(Vector vect, int index)
  {
    assert(false) : "insertRowAt is not supported.";
  }

  public void insertRowWithListAt(List vect, int index)
  {
    assert(false) : "insertRowWithListAt is not supported.";
  }

  public int skip(int amount)
  {
    int numRows = this.m_numRows;
    // Nothing moves, and 0 is returned, on an empty set, a zero step, or a step further out from a
    // cursor already outside the rows.
    if ((numRows == 0) || (amount == 0) || ((this.m_currentRow < 0) && (amount < 0)) || ((this.m_currentRow >= numRows) && (amount > 0)))
    {
      return 0;
    }

    // The target is clamped to the range 0 to numRows - 1. With 10 rows and the cursor at 8,
    // skip(5) lands on 9 and returns 1; from 3, skip(-20) lands on 0 and returns -3.
    int dst = this.m_currentRow + amount;
    if (dst < 0)
    {
      dst = 0;
    }
    else if (dst >= numRows)
    {
      dst = numRows - 1;
    }

    int chg = dst - this.m_currentRow;
    this.m_currentRow = dst;

    loadCurrentSegment();

    return chg;
  }

  public void mergeFieldsWithFlags(List newFields, int fieldTypeFlags)
  {
    // New fields are added to the parent schema and then to each segment, so that rows read from
    // any segment have the widened layout.
    super.mergeFieldsWithFlags(newFields, fieldTypeFlags);

    int oldSize = this.m_vectRsetSegments.size();
    for (int i = 0; i < oldSize; ++i) {
      if (!(this.m_vectRsetSegments.elementAt(i) instanceof FileResultSetSegment))
        continue;
      FileResultSetSegment rsetSegment = (FileResultSetSegment)this.m_vectRsetSegments.elementAt(i);
      rsetSegment.load();
      rsetSegment.m_resultSet.mergeFieldsWithFlags(newFields, fieldTypeFlags);
      try
      {
        rsetSegment.unload();
      } catch (Exception e) {
      }
    }
    loadCurrentSegment();
  }

  /**
   * Returns a fixed build description string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }
}

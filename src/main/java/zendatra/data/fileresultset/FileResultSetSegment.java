package zendatra.data.fileresultset;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;

import java.io.File;

/**
 * This represents an isolated block of data from a FileResultSet. It is
 * responsible for loading itself from and unloading itself to the filesystem.
 */
public class FileResultSetSegment
{
    /* Member variables */
    public DataResultSet m_resultSet = null;
    public File m_file = null;
    /**
     * A new segment holds its rows in memory, so it starts out loaded.
     */
    public boolean m_isLoaded = true;
    public static final String m_resultSetName = "ResultSet";
    public static final String m_extension = "hda";
    public int m_startIndex = -1;
    private int m_unloadedRowCount = 0;

    /**
     * Constructs an empty FileResultSetSegment with the specified field names.
     *
     * @param fieldNames the field names for this resultset
     */
    public FileResultSetSegment(String[] fieldNames)
    {
        reset();
        m_resultSet = new DataResultSet(fieldNames);
        m_file = generateTempFile();
    }

    /**
     * Constructs a new FileResultSetSegment based off the given DataResultSet.
     * Note that this constructor only copies the field info. The new instance
     * will still have 0 rows.
     *
     * @param rset the other general result set
     */
    public FileResultSetSegment(DataResultSet rset)
    {
        // Only the field info of rset is copied, so the segment starts with 0 rows. The temp file
        // is only named here, not created.
        reset();
        m_resultSet = new DataResultSet();
        m_resultSet.copyFieldInfo(rset);
        m_file = generateTempFile();
    }

    /**
     * Constructs a new FileResultSetSegment based off the field information
     * specified and backed by a specific file.
     *
     * @param fieldNames the field names
     * @param file the file backing this resultset
     */
    public FileResultSetSegment(String[] fieldNames, File file)
    {
        reset();
        m_resultSet = new DataResultSet(fieldNames);
        m_file = file;
    }

    /**
     * Constructs a FileResultSetSegment backed by a specific
     * DataResultSet and file location.
     *
     * @param rset the other general result set
     * @param file the file backing this resultset
     */
    public FileResultSetSegment(DataResultSet rset, File file)
    {
        reset();
        m_resultSet = rset;
        m_file = file;
    }

    /**
     * Sets the start index of this FileResultSetSegment.
     *
     * @param count the new start index value
     */
    public int setStartIndex(int count)
    {
        return (m_startIndex = count);
    }

    /**
     * Gets the start index of this FileResultSetSegment.
     *
     * @return the current start index value
     */
    public int getStartIndex()
    {
        return m_startIndex;
    }

    /**
     * Gets the end index of this FileResultSetSegment.
     *
     * @return the current end index value
     */
    public int getEndIndex()
    {
        if (m_startIndex >= 0 && m_resultSet == null && !m_isLoaded)
            return m_startIndex + m_unloadedRowCount;
        if (m_startIndex < 0 || m_resultSet == null)
            return m_startIndex;
        return m_startIndex + m_resultSet.getNumRows();
    }

    /**
     * Gets the temp file backing up this FileResultSetSegment.
     *
     * @return the temp file
     */
    public File getTempFile()
    {
        return m_file;
    }

    /**
     * Generates a temp file for the FileResultSetSegment using the next file
     * counter value and the temp directory.
     *
     * @return a temp file with a unique name
     */
    public static File generateTempFile()
    {
        // The counter value is appended directly to the temp directory string, so that string must
        // end with a separator. Counter 42 gives "<tempDir>42.hda".
        long count = DataBinder.getNextFileCounter();
        String fileName = DataBinder.m_tempDir;
        fileName += Long.toString(count) + "." + m_extension;
        return new File(fileName);
    }

    /**
     * Loads the current instance of a FileResultSetSegment by pulling in the
     * segment data into our memory.
     */
    public void load()
    {
        if (m_isLoaded)
            return;
        try
        {
            if (m_file == null || !m_file.exists())
                throw new ServiceException("!csNoFile");
            DataBinder binder = ResourceUtils.readDataBinderFromPath(m_file.getPath());
            m_resultSet = (DataResultSet)binder.getResultSet(m_resultSetName);
            if (m_resultSet == null)
                throw new ServiceException("!csNoResultSet");
            m_isLoaded = true;
            m_file.delete();
        }
        catch (Exception e)
        {
            SystemUtils.err(e, "!csResultSetSegmentLoadError");
            throw new IllegalStateException("!csResultSetSegmentLoadError", e);
        }
    }

    /**
     * Unloads the current instance of a FileResultSetSegment by serializing the
     * currently loaded data to a temp file. Once serialization is complete, the
     * data is flushed from memory.
     */
    public void unload()
        throws ServiceException
    {
        if (!m_isLoaded)
        {
            return;
        }

        DataBinder binder = new DataBinder();
        binder.addResultSet(m_resultSetName, m_resultSet);

        String path = m_file.getAbsolutePath();
        String dir = FileUtils.getDirectory(path);
        String name = FileUtils.getName(path);

        try
        {
            ResourceUtils.serializeDataBinder(dir, name, binder, true, false);
            m_isLoaded = false;
            m_unloadedRowCount = m_resultSet.getNumRows();
            m_resultSet = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resets the instance to its initial state.
     */
    public void reset()
    {
        // Only drops the file reference; an existing file is left on disk.
        m_resultSet = null;
        m_file = null;
        m_isLoaded = true;
    }

    /**
     * Finalize deletes the backing file if it still exists.
     */
    protected void finalize()
        throws Throwable
    {
        if (m_file == null || !m_file.exists())
            return;

        try
        {
            m_file.delete();
        }
        finally
        {
            super.finalize();
        }
    }

    public static Object idcVersionInfo(Object o)
    {
        return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
    }
}

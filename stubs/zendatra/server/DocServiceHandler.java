// Stand-in for the host's API (zendatra.server.DocServiceHandler): the host's handler of content
// services; the stand-in has the part that deletes the files of revisions: files are queued in
// m_filesToDelete (by path) and deleted from the vault unless m_lockedIDsList holds their key.
package zendatra.server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.filestore.IdcFileDescriptor;

public class DocServiceHandler extends ServiceHandler
{
	public Map m_filesToDelete = new HashMap();
	public Map m_lockedIDsList = new HashMap();

	/**
	 * Queues the files of each revision of the binder's result set rsetName: the renditions named
	 * (primaryFile, alternateFile), or both when renditions is null.
	 */
	public void deleteQueryFiles(String rsetName, String[] renditions) throws DataException
	{
		ResultSet rset = m_binder.getResultSet(rsetName);
		if (rset == null)
		{
			return;
		}
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		m_service.initDelegatedObjects();
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			for (String rendition : renditions == null ? new String[] { "primaryFile", "alternateFile" } : renditions)
			{
				Properties props = drset.getCurrentRowProps();
				props.setProperty("RenditionId", rendition);
				IdcFileDescriptor d = m_service.m_fileStore.createDescriptor(new PropParameters(props), null, m_service);
				m_filesToDelete.put(m_service.m_fileStore.getFilesystemPath(d, m_service), d);
			}
		}
	}

	/** Deletes the queued files whose key is not locked, then empties the queue. */
	public void deleteFilesInDeleteList()
	{
		m_service.initDelegatedObjects();
		for (Object o : m_filesToDelete.entrySet())
		{
			Map.Entry e = (Map.Entry)o;
			if (m_lockedIDsList.get(e.getKey()) == null)
			{
				new File(m_service.m_fileStore.getFilesystemPath((IdcFileDescriptor)e.getValue(), m_service)).delete();
			}
		}
		m_filesToDelete.clear();
	}
}

// Stand-in for the outside component folios: the actions of its services (folios/folios.hda). A
// folio is a content item whose primary file is a binder in the .hda form; its result sets' rows
// with dID and dDocName are the items it gathers. The actions work on the service's current
// binder (a caller may switch it with setBinder).
package folios;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;

public class StandInFolioHandler extends ServiceHandler
{
	/**
	 * Loads the folio of the item dID: its item's row (with the primary file's dExtension) as
	 * ORIGINAL_DOC_INFO, its binder as the cached object FolioObject, and a FolioManager.
	 */
	public void loadFolio() throws DataException, ServiceException
	{
		DataBinder binder = m_service.getBinder();
		DataResultSet info = new DataResultSet();
		info.copy(m_workspace.createResultSet("QfolioDocInfo", binder));
		if (!info.first())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csCpdFolioMissing", null, binder.getLocal("dID")));
		}
		File file = new File(getPath(info.getCurrentRowProps()));
		if (!file.isFile())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csCpdFolioFileMissing", null, ResultSetUtils.getValue(info, "dDocName"), file.getPath()));
		}
		DataBinder folio = ResourceUtils.readDataBinder(file.getParent() + "/", file.getName());
		binder.addResultSet("ORIGINAL_DOC_INFO", info);
		m_service.setCachedObject("FolioObject", folio);
		FolioManager manager = new FolioManager();
		manager.init(m_workspace, m_service);
		m_service.setCachedObject("FolioManager", manager);
	}

	/**
	 * Checks in the loaded folio (FolioObject) as the next revision of its item
	 * (ORIGINAL_DOC_INFO); leaves the new revision's dID in local data.
	 */
	public void createNewFolioRevision() throws DataException, ServiceException
	{
		DataBinder binder = m_service.getBinder();
		DataBinder folio = (DataBinder)m_service.getCachedObject("FolioObject");
		ResultSet info = binder.getResultSet("ORIGINAL_DOC_INFO");
		if (folio == null || info == null || !info.first())
		{
			throw new ServiceException("!csCpdFolioMissing");
		}
		Properties props = new Properties();
		props.put("dID", ResultSetUtils.getValue(info, "dID"));
		PropParameters args = new PropParameters(props);
		m_workspace.execute("IfolioRevision", args);
		ResultSet rset = m_workspace.createResultSet("QfolioNextRevisionID", args);
		String newID = ResultSetUtils.getValue(rset, "dID");
		props.put("dNewID", newID);
		m_workspace.execute("IfolioDocMeta", args);
		m_workspace.execute("IfolioDocument", args);

		DataResultSet row = new DataResultSet();
		row.copy(info);
		Properties newInfo = row.getCurrentRowProps();
		newInfo.put("dID", newID);
		File file = new File(getPath(newInfo));
		file.getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
		{
			ResourceUtils.writeHda(folio, w);
		}
		catch (IOException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csCpdFolioFileMissing", null, newInfo.getProperty("dDocName"), file.getPath()));
		}
		binder.putLocal("dID", newID);
	}

	/**
	 * Renders the loaded folio in the rendition named by the action's parameter into the stream
	 * cached as CpdRenditionOutputStream.
	 */
	public void renderFolio() throws DataException, ServiceException
	{
		DataBinder folio = (DataBinder)m_service.getCachedObject("FolioObject");
		OutputStream os = (OutputStream)m_service.getCachedObject("CpdRenditionOutputStream");
		if (folio == null || os == null)
		{
			throw new ServiceException("!csCpdUnableToCreateRendition");
		}
		FolioManager manager = (FolioManager)m_service.getCachedObject("FolioManager");
		FolioRenderer renderer = manager.createRenderer(m_currentAction.getParamAt(0));
		renderer.init(folio, manager, os);
		try
		{
			renderer.render();
		}
		catch (IOException e)
		{
			throw new ServiceException(e, "!csCpdUnableToCreateRendition");
		}
	}

	/** The path in the file store of the primary file of the item whose values are props. */
	protected String getPath(Properties props) throws DataException
	{
		Properties p = new Properties();
		p.putAll(props);
		p.put("RenditionId", "primaryFile");
		m_service.initDelegatedObjects();
		IdcFileDescriptor d = m_service.m_fileStore.createDescriptor(new PropParameters(p), null, m_service);
		return m_service.m_fileStore.getFilesystemPath(d, m_service);
	}
}

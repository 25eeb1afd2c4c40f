// Stand-in for the outside component folios: renders a folio to a stream. The zip rendition holds
// the files of the content items the folio gathers: the rows of the folio binder's result sets
// that have dID and dDocName, each stored once as <dDocName>.<dExtension>, read from the host's
// file store. With the service's condition validateFolioDocumentAccess set, an item the user may
// not read is an error.
package folios;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.Service;

public class FolioRenderer
{
	/** The read privilege, as the host's access checks take it. */
	protected static final int READ_PRIVILEGE = 1;

	protected String m_renditionID;
	protected DataBinder m_folio;
	protected FolioManager m_manager;
	protected OutputStream m_output;

	FolioRenderer(String renditionID)
	{
		m_renditionID = renditionID;
	}

	public void init(DataBinder folio, FolioManager manager, OutputStream os)
	{
		m_folio = folio;
		m_manager = manager;
		m_output = os;
	}

	/** Writes the rendition to the stream; the stream stays open. */
	public void render() throws ServiceException, IOException
	{
		Service service = m_manager.m_service;
		service.initDelegatedObjects();
		boolean checkAccess = service.isConditionVarTrue("validateFolioDocumentAccess");
		ZipOutputStream zip = null;
		Set<String> names = new HashSet<String>();
		FieldInfo fi = new FieldInfo();
		for (Map.Entry<String, ResultSet> e : m_folio.getResultSets().entrySet())
		{
			ResultSet rset = e.getValue();
			if (!rset.getFieldInfo("dID", fi) || !rset.getFieldInfo("dDocName", fi))
			{
				continue;
			}
			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				String docName = rset.getStringValueByName("dDocName");
				if (checkAccess && !service.checkAccess(m_folio, rset, READ_PRIVILEGE))
				{
					throw new ServiceException(LocaleUtils.encodeMessage("csCpdFolioDocumentAccessDenied", null, docName));
				}
				String ext = rset.getStringValueByName("dExtension");
				String name = docName + (ext == null || ext.length() == 0 ? "" : "." + ext);
				if (!names.add(name))
				{
					continue;
				}
				File file = new File(getPath(service, rset));
				if (!file.isFile())
				{
					throw new ServiceException(LocaleUtils.encodeMessage("csCpdFolioFileMissing", null, docName, file.getPath()));
				}
				if (zip == null)
				{
					zip = new ZipOutputStream(m_output);
				}
				zip.putNextEntry(new ZipEntry(name));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
		if (zip != null)
		{
			zip.finish();
		}
		else
		{
			// an archive without entries: its end record alone
			m_output.write(new byte[] { 0x50, 0x4b, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		}
		m_output.flush();
	}

	/** The path in the file store of the primary file of the item in rset's current row. */
	protected String getPath(Service service, ResultSet rset) throws ServiceException
	{
		Properties props = new Properties();
		for (int i = 0; i < rset.getNumFields(); i++)
		{
			String v = rset.getStringValue(i);
			props.put(rset.getFieldName(i), v == null ? "" : v);
		}
		props.put("RenditionId", "primaryFile");
		try
		{
			IdcFileDescriptor d = service.m_fileStore.createDescriptor(new PropParameters(props), null, service);
			return service.m_fileStore.getFilesystemPath(d, service);
		}
		catch (DataException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("csCpdFolioFileMissing", null, props.getProperty("dDocName"), ""));
		}
	}
}

// Stand-in for the host's API (zendatra.filestore.FileStoreProvider): the host's vault of content
// files, kept under the data directory as vault/<dDocName>/<dID>[_alt].<dExtension>.
package zendatra.filestore;

import zendatra.common.ExecutionContext;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.shared.SharedObjects;

public class FileStoreProvider
{
	public IdcFileDescriptor createDescriptor(Parameters args, Object flags, ExecutionContext cxt) throws DataException
	{
		IdcFileDescriptor d = new IdcFileDescriptor();
		for (String key : new String[] { "dDocName", "dID", "dExtension", "RenditionId" })
		{
			String v = args.get(key);
			d.m_properties.setProperty(key, v == null ? "" : v);
		}
		return d;
	}

	public String getFilesystemPath(IdcFileDescriptor d, ExecutionContext cxt)
	{
		String ext = d.m_properties.getProperty("dExtension");
		boolean alternate = "alternateFile".equals(d.m_properties.getProperty("RenditionId"));
		return SharedObjects.getEnvironmentValue("DataDir") + "vault/" + d.m_properties.getProperty("dDocName").toLowerCase() + "/"
			+ d.m_properties.getProperty("dID") + (alternate ? "_alt" : "") + (ext.length() > 0 ? "." + ext : "");
	}
}

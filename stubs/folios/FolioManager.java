// Stand-in for the outside component folios: the manager of folios (content items that gather
// other content items). It makes the renderers of a folio's renditions; the stand-in knows the
// rendition "zip" alone.
package folios;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.Workspace;
import zendatra.server.Service;

public class FolioManager
{
	protected Workspace m_workspace;
	protected Service m_service;

	public void init(Workspace ws, Service service)
	{
		m_workspace = ws;
		m_service = service;
	}

	public FolioRenderer createRenderer(String renditionID) throws ServiceException
	{
		if (!"zip".equalsIgnoreCase(renditionID))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csCpdRenditionNotSupported", null, renditionID));
		}
		return new FolioRenderer(renditionID);
	}
}

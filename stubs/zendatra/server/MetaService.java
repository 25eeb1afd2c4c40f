// Stand-in for the host's API (zendatra.server.MetaService): the service class of metadata
// administration. updateOptionList saves the option list dKey from the text OptionListString
// (one option a line) as the server's shared option list.
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.shared.SharedObjects;

public class MetaService extends Service
{
	public void updateOptionList() throws DataException, ServiceException
	{
		SharedObjects.putOptionList(m_binder.get("dKey"), DataUtils.parseOptionList(m_binder.getLocal("OptionListString")));
	}
}

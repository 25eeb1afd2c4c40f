/*
 * A request whose method name is DELETE; all other behaviour comes from the shared base class.
 */
package norrano.simplestorage.webdav;

/*
 * The WebDAV DELETE method.
 */
public class DeleteMethod extends SimpleWebDavMethodBase
{

	private static final String DELETE_METHOD = "DELETE";

	public DeleteMethod(String uri)
	{
		super(uri);
	}

	@Override
	public String getName()
	{
		return DELETE_METHOD;
	}

}

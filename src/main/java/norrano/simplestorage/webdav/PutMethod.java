/*
 * A request whose method name is PUT; callers attach the body as a request entity.
 */
package norrano.simplestorage.webdav;

/*
 * The WebDAV PUT method.
 */
public class PutMethod extends SimpleWebDavMethodBase
{

	private static final String PUT_METHOD = "PUT";

	public PutMethod(String uri)
	{
		super(uri);
	}

	@Override
	public String getName()
	{
		return PUT_METHOD;
	}

}

/*
 * A request whose method name is GET; everything else is inherited from the base class.
 */
package norrano.simplestorage.webdav;

/*
 * The WebDAV GET method.
 */
public class GetMethod extends SimpleWebDavMethodBase
{

	private static final String GET_METHOD = "GET";

	public GetMethod(String uri)
	{
		super(uri);
	}

	@Override
	public String getName()
	{
		return GET_METHOD;
	}

}

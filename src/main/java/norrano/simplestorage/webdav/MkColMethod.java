/*
 * A request whose method name is MKCOL, which asks the server to create a collection.
 */
package norrano.simplestorage.webdav;

/*
 * The WebDAV Makecollection method.
 */
public class MkColMethod extends SimpleWebDavMethodBase
{

	private static final String MKCOL_METHOD = "MKCOL";

	public MkColMethod(String uri)
	{
		super(uri);
	}

	@Override
	public String getName()
	{
		return MKCOL_METHOD;
	}

}

package norrano.simplestorage.webdav;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;

/**
 * Base class for the simple WebDAV methods.
 */
public abstract class SimpleWebDavMethodBase extends EntityEnclosingMethod implements HttpMethod
{

	/**
	 * The constructor is package-private, so only classes in this package can extend it. The
	 * entity-enclosing parent lets every verb carry a request body.
	 */
	SimpleWebDavMethodBase(String uri)
	{
		super(uri);
	}
}

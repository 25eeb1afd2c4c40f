package norrano.simplestorage.webdav;

import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpState;

/*
 * The WebDav OPTIONS method.
 */
public class OptionsMethod extends SimpleWebDavMethodBase
{

	private static final String OPTIONS_METHOD = "OPTIONS";
	/**
	 * Holds the upper-cased method names from the Allow header; it stays empty until a response
	 * has been processed.
	 */
	private final Vector m_validMethods = new Vector();

	public OptionsMethod(String uri)
	{
		super(uri);
	}

	@Override
	public String getName()
	{
		return OPTIONS_METHOD;
	}

/**
 * Returns <tt>true</tt> if the given method name is allowed for the
 * resource identified by the request URI, <tt>false</tt> otherwise.
 * @param method The HTTP method
 * @see #processResponseHeaders
 * @return boolean
 */
    public boolean isAllowedMethod(String method) {
        // Valid only after execution, because checkUsed throws IllegalStateException before the
        // request has run. A null method throws NullPointerException.
        checkUsed();
        return m_validMethods.contains(method.toUpperCase());
    }

/**
 * Create the list of allowed methods from the response header(s).
 * @param state {@inheritDoc}
 * @param conn {@inheritDoc}
 */
    protected void processResponseHeaders(HttpState state,
    HttpConnection conn) {
        // A missing or empty Allow header leaves the list empty, so every isAllowedMethod call
        // answers false.
        Header allowHeader = getResponseHeader("Allow");
        if (allowHeader == null) {
        	return;
        }
        String values = allowHeader.getValue();
        if (null == values) {
          return;
        }

        if (values.length() != 0) {
            // "get, Put,PROPFIND" becomes GET, PUT and PROPFIND; stray commas add empty entries.
            String[] valueArray = values.split(",");
            for (int ct = 0; ct < valueArray.length; ct++) {
                String method = valueArray[ct].trim();
                m_validMethods.add(method.toUpperCase());
            }
        }
    }

}

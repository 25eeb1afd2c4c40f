/*
 * Wraps one commons-httpclient HttpClient bound to a single host and sends WebDAV requests through
 * it. Each operation escapes the URI with fixUriForMethod, builds the matching method object and
 * executes it. It then records that object as the current method, so that getStatusMessage,
 * checkStatus and releaseMethodConnection act on the last request. options must run before
 * isAllowed, because m_options stays null until then.
 */
package norrano.simplestorage.webdav;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;

/*
 * This class implements most of the WebDAV operations needed by the client.
 */
public class SimpleWebDavClient
{

	/**
	 * Set only by options; the Allow list parsed from that response answers isAllowed.
	 */
	private OptionsMethod m_options = null;
	/**
	 * The last request sent by delete, options, mkCol, put, get or propPatch; pathExists leaves it
	 * unchanged.
	 */
	private SimpleWebDavMethodBase m_currentMethod = null;
	private HttpClient m_client = null;
	private HostConfiguration m_host = null;

	/**
	 * Authentication is preemptive and the credentials match any scope, so they go out with each
	 * request without waiting for a challenge.
	 */
	public SimpleWebDavClient(String hostname, String fullPath, Credentials creds)
	{
		m_host = new HostConfiguration();
		m_host.setHost(hostname);
		HttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
		m_client = new HttpClient(connectionManager);
		HttpClientParams params = m_client.getParams();
		params.setAuthenticationPreemptive(true);
		m_client.getState().setCredentials(AuthScope.ANY, creds);
		m_client.setHostConfiguration(m_host);
	}

	// releaseConnection is inherited from HttpMethodBase
	public void releaseMethodConnection()
	{
        if (m_currentMethod != null)
        {
			// Frees the connection used by the last method; clearing the field makes a second call
			// do nothing.
			m_currentMethod.releaseConnection();
			m_currentMethod = null;
		}
	}

    /**
     * Each early return still clears m_currentMethod, so later status calls report nothing
     * whichever path is taken.
     */
    public void releaseAllConnections()
    {
		HttpConnection connection = null;
		HostConfiguration hostConfig = null;
		if (m_client == null)
		{
			m_currentMethod = null;
			return;
		}
		hostConfig = m_client.getHostConfiguration();
		if (hostConfig == null)
		{
			m_currentMethod = null;
			return;
		}
		// Asks the connection manager for the connection to the configured host and releases it
		// directly, not through a method object.
		connection =  m_client.getHttpConnectionManager().getConnection(hostConfig);
		if (connection == null)
		{
			m_currentMethod = null;
			return;
		}
		connection.releaseConnection();
		m_currentMethod = null;
	}

	public String getHost()
	{
		return m_client.getHostConfiguration().getHost();
	}

	public boolean isAllowed(String methodName)
	{
		return m_options.isAllowedMethod(methodName);
	}

	/**
	 * For example, status 404 with text "Not Found" becomes "(404) Not Found"; returns an empty
	 * string when no request is recorded.
	 */
	public String getStatusMessage()
	{
		if (m_currentMethod==null)
			return "";
		return "(" + m_currentMethod.getStatusCode() + ") " +
				m_currentMethod.getStatusText().trim();
	}

	public void delete(String uri) throws HttpException, IOException
	{
    	DeleteMethod delete = new DeleteMethod(fixUriForMethod(uri));
		m_client.executeMethod(delete);
		m_currentMethod = delete;
	}

	public void options(String uri) throws HttpException, IOException
	{
		m_options = new OptionsMethod(fixUriForMethod(uri));
		m_client.executeMethod(m_options);
		m_currentMethod = m_options;
	}

	public void mkCol(String uri) throws HttpException, IOException
	{
		MkColMethod mkcol = new MkColMethod(fixUriForMethod(uri));
		m_client.executeMethod(mkcol);
		m_currentMethod = mkcol;
	}

	public void put(String uri, InputStream is) throws HttpException, IOException
	{
		PutMethod put = new PutMethod(fixUriForMethod(uri));
		put.setRequestEntity(new InputStreamRequestEntity(is));
		m_client.executeMethod(put);
		m_currentMethod = put;
	}

	public void get(String uri, File oFile) throws HttpException, IOException
	{
        GetMethod get = new GetMethod(fixUriForMethod(uri));
		m_client.executeMethod(get);
		m_currentMethod = get;
		// For any status above 299 no file is created, and the caller sees the failure through
		// checkStatus.
		if (get.getStatusCode() > 299)
			return;
		InputStream is = get.getResponseBodyAsStream();
        FileOutputStream os = new FileOutputStream(oFile);
        // Copies the body in 16 KB chunks until read returns -1.
        byte buf [] = new byte [16384];
        int num = 0;
        while ((num = is.read(buf)) > 0)
        		os.write(buf, 0, num);
        FileUtils.closeObject(os);
        FileUtils.closeObject(is);
	}

	public void propPatch(String uri, Properties setProps, Properties removeProps) throws HttpException, IOException
	{
		PropPatchMethod patch = new PropPatchMethod(fixUriForMethod(uri), setProps, removeProps);
		m_client.executeMethod(patch);
		m_currentMethod = patch;
	}

	/**
	 * Any status other than 404, including errors such as 500, counts as existing. The request is
	 * not recorded in m_currentMethod.
	 */
	public boolean pathExists(String uri) throws HttpException, IOException
	{
		GetMethod get = new GetMethod(fixUriForMethod(uri));
		m_client.executeMethod(get);
		return get.getStatusCode() != HttpStatus.SC_NOT_FOUND;
	}

	/**
	 * Throws for statuses above 299, for example "PUT: (409) Conflict". It returns quietly when no
	 * method is recorded, as after a release.
	 */
	public void checkStatus() throws ServiceException
	{
		if (m_currentMethod == null)
			return;
		int statusCode = m_currentMethod.getStatusCode();
        String statusText = m_currentMethod.getStatusText();
        String currentMethod = m_currentMethod.getName();
        // Anything outside the 2xx range is an error
        if (statusCode > 299)
            throw new ServiceException(currentMethod + ": (" +
				  statusCode + ") " + statusText);
	}

	/*
	 * The URI is utf-8 encoded, with the slashes and the first colon restored.
	 */
	protected String fixUriForMethod(String uri) throws UnsupportedEncodingException
	{
		String encoded = URLEncoder.encode(uri, "UTF-8");
		encoded = encoded.replaceAll("%2F", "/");
		encoded = encoded.replaceFirst("%3A", ":");
		encoded = encoded.replace("+", "%20");
		return encoded;
	}

}

/*
 * Fetches one URL over HTTP or HTTPS with the HTTPClient library and returns the response body as
 * a one-value metric. getMetric calls the Properties overload of getURLContent, which turns the
 * parameters into locals and instance fields: cookie saving, proxy exclusions, proxy choice, root
 * certificates, basic auth and extra headers. It then calls the four-argument overload, which
 * reads those fields to set up the connection, send a GET or POST, and map a 401 or 403 status to
 * a FetchletException. The two overloads share state through the fields, so one call must finish
 * before the next starts on the same instance. escape and wash wrap text in a CDATA section, and
 * the inner trust manager checks server chains against only the loaded root certificates.
 */
package oracle.sysman.emd.fetchlets;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ParseException;
import HTTPClient.ProtocolNotSuppException;
import HTTPClient.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.sysman.emSDK.emd.fetchlet.MissingParameterException;
import oracle.sysman.emd.upload.FxferSend;
import oracle.sysman.util.jdk.URLUtil;

import org.apache.log4j.Category;

/**
 * The URLFetchlet Class provides the base class from which all URL Fetchlet extend.
 */
public class URLFetchlet implements Fetchlet
{

	/**
	 * <p>This method returns a <tt>MetricResult</tt> containing everything the URL returns.</p>
	 *
	 * @param metricParams a {@link java.util.Properties}
	 * @return the requested MetricResult
	 * @throws FetchletException if any.
	 * @see oracle.sysman.emSDK.emd.dtd.MetricResult
	 */
	public MetricResult getMetric(Properties metricParams)
	throws FetchletException
	{
		String content;
		content = getURLContent(metricParams);

		// The whole body becomes column 0 of a single row, so the result has one row and one
		// column whatever the content is.
		MetricResult ret = new MetricResult();
		ValueRow row = ret.addValueRow();
		row.setValue(0, content);
		return ret;
	}

	/**
	 * Reads the fetch settings from the metric parameters into instance fields, then fetches.
	 * Each call sets them from its own parameters: an absent one leaves its field unset.
	 */
	protected String getURLContent(Properties metricParams)
	throws FetchletException
	{
		String urlString = null,
			   postBody = null,
			   proxyHost = null,
			   proxyPort = null,
			   proxyHostO = null,
			   proxyPortO = null,
			   useProxy = null,
			   certString = null,
			   saveck = null,
			   dontProxyFor = null;

		// This is reset on every call so that savecookies=true from an earlier call does not carry
		// over; only "true", in any case, turns it on.
		m_saveCookies = false;
		if((saveck = metricParams.getProperty("savecookies")) != null && saveck.equalsIgnoreCase("true"))
		{
			m_saveCookies = true;
		}

		if((dontProxyFor = metricParams.getProperty("dontProxyFor")) != null)
		{
                        try
                        {
                            // A list such as "a.com,b.com" becomes {"a.com","b.com"}; empty
                            // entries such as in "a,,b" are skipped by the tokenizer. The call is
                            // static, so the exclusions apply to every HTTPConnection in the
                            // process.
                            if(dontProxyFor.indexOf(",") >= 0)
                            {
                                StringTokenizer st = new StringTokenizer(dontProxyFor, ",", false);
                                String[] stmp = new String[st.countTokens()];
                                for(int i = 0; i < stmp.length; i++)
                                {
                                        stmp[i] = st.nextToken();
                                }
                                HTTPConnection.dontProxyFor(stmp);
                            }
                            else
                            {
                                HTTPConnection.dontProxyFor(dontProxyFor);
                            }
                        }
                        catch(ParseException e)
                        {
                            throw  new FetchletException(e);
                        }
		}

		int    pxyPortO  = -1;
		int    pxyPort   = -1;

        proxyHost = metricParams.getProperty("proxyHost");

		if((proxyPort = metricParams.getProperty("proxyPort")) != null)
		{
		     // A port that is not a number throws NumberFormatException, which is unchecked and is
		     // not wrapped in FetchletException.
		     pxyPort = Integer.valueOf(proxyPort).intValue();
		}
		else
		{
			pxyPort = -1;
		}

		// A missing useProxy, or any value but "false", keeps proxyHost/proxyPort. With "false"
		// and an override host, the override host is used, with port -1 if no override port is
		// given. With "false" and no override, host is null and port is 0. Both -1 and 0 later
		// mean a direct connection.
		if((useProxy = metricParams.getProperty("useProxy")) != null)
        {
			if(useProxy.equalsIgnoreCase("false"))
			{
                                if((proxyHostO = metricParams.getProperty("proxyHostOverride")) != null)
                                {
                                        if((proxyPortO = metricParams.getProperty("proxyPortOverride")) != null)
                                        {
                                           pxyPortO = Integer.valueOf(proxyPortO).intValue();
                                        }
                                        else
                                        {
                                            pxyPortO = -1;
                                        }
                                        proxyHost = proxyHostO;
                                        pxyPort = pxyPortO;
                                }
				else
				{
                                        proxyHost = null;
                                        pxyPort = 0;
				}
		}
        }

		// Certificates are only loaded when the parameter is present.
		m_rootCertList = null;
		// If reading the file throws IOException, m_rootCertList stays null from the reset above,
		// and the connection keeps its default SSL socket factory.
		if((certString = metricParams.getProperty("internetCertLoc")) != null)
        {
                try
                {
                    setCertificateList(certString);
                }
                catch(IOException ie) { }
        }

        // Realm and password default to "", but the user stays null when absent, and a null user
        // is what skips basic auth later.
        if((m_realm = metricParams.getProperty("authrealm")) == null)
        {
                m_realm = "";
        }
        m_user  = metricParams.getProperty("authuser");
        if((m_pwd   = (metricParams.getProperty("authpwd"))) == null )
        {
                m_pwd = "";
        }

        // The url is checked only after the proxy, certificate and auth parameters have been
        // applied.
        if((urlString = (metricParams.getProperty("url"))) == null )
        {
                throw new MissingParameterException("missing url");
        }

        postBody = metricParams.getProperty("postBody");

		String content = null, headers = null;
		// This is reset so that headers from an earlier call are not sent again.
		m_headers = null;

		// The format is name:value entries joined by "#". For example, "Accept:text/xml#X-Id:7"
		// gives two pairs. An entry with no ":" value is dropped. Only the second token is kept,
		// so "Host:a:80" yields value "a".
		if((headers =(metricParams.getProperty("headers"))) != null)
		{
			StringTokenizer headersTokenizer = null;
			Vector NVPairs = null;
			NVPairs = new Vector();

			headers = headers.trim();

			headersTokenizer = new StringTokenizer( headers, this.HEADER_LINE_SEPARATOR );

			while (headersTokenizer.hasMoreTokens())
			{
				String name = null, value = null;
				NVPair oneNVPair = null;
				StringTokenizer oneHeaderTokenizer = null;

				oneHeaderTokenizer = new StringTokenizer
					(headersTokenizer.nextToken(), HEADER_NV_SEPARATOR);

				name = oneHeaderTokenizer.nextToken();
				value = oneHeaderTokenizer.hasMoreTokens() ? oneHeaderTokenizer.nextToken() : null;

				if ((name != null) && (value != null))
				{
					oneNVPair = new NVPair(name, value);
					NVPairs.add(oneNVPair);
				}
			}

			m_headers = (NVPair[]) NVPairs.toArray(new NVPair[NVPairs.size()]);
		}

        try
        {
            // The checked exceptions from the network layer are wrapped, so callers of this
            // overload see only FetchletException or unchecked exceptions.
            content = getURLContent(urlString, proxyHost, pxyPort, postBody);
        }
        catch(MalformedURLException mfe)
        {
			throw new FetchletException(mfe);
        }
        catch(ModuleException me)
        {
			throw new FetchletException(me);
        }
        catch(IOException ioe)
        {
			throw new FetchletException(ioe);
		}

		return content;
	}

	public static String escape(String text)
	{
		// wash out any "]]>" strings already present, because
		// they'll bollix up our attempt to escape
		text = wash(text);
		// For example, escape("x]]>y") returns "<![CDATA[x&#x5d;&#x5d;&#x3e;y]]>".
		return ("<![CDATA["+text+"]]>");
	}

	/**
	 * Replaces each "]]>" with three character references so it cannot end a CDATA section early,
	 * e.g. "a]]>b" becomes "a&#x5d;&#x5d;&#x3e;b".
	 */
	public static String wash(String text)
	{
		int i;
		String newText = "";
		// Each pass appends the text before the match plus the replacement, then resumes after the
		// three matched characters. For example, "]]]>" gives "]&#x5d;&#x5d;&#x3e;".
		while ((i = text.indexOf("]]>")) != -1) { // we're going to wash out every occurrence of "]]>"
			newText += (text.substring(0, i)+"&#x5d;&#x5d;&#x3e;");
			text = text.substring(i+3);
		}
		newText += text;
		return newText;
	}

	/**
	 * This performs one request using the realm, user, password, headers, certificates and cookie
	 * flag left in the fields by the Properties overload.
	 */
	protected String getURLContent(String urlString, String proxyHost, int proxyPort, String postBody)
	throws MalformedURLException, IOException, ModuleException, FetchletException
	{
		String content;
		HTTPConnection con = null;
		String ctxt = null;

		try
		{
		    final URL url = URLUtil.getURL(urlString);
			con = new HTTPConnection(new URI(urlString));
			// The context is the host followed by the port, e.g. "example.com8080". A URL with no
			// explicit port gives -1 from getPort, so "example.com-1". The finally block uses the
			// same string to discard cookies.
			ctxt = url.getHost() + url.getPort();
			con.setContext(ctxt);
			// no cookie policy handler: cookies are accepted without asking
			CookieModule.setCookiePolicyHandler(null);

			con.setAllowUserInteraction(false);

			// use the proxy if one has been given

			if((proxyHost != null) && (proxyPort > 0))
			{
				// The port must be positive. The -1 and 0 values set during parameter parsing fall
				// through to the direct-connection branch.
				con.setCurrentProxy(proxyHost, proxyPort);
			}
			else
			{
				con.setCurrentProxy(null, 0);
			}

			// Start the SSL and cert stuff!

			if((m_rootCertList != null) && (m_rootCertList.length >0))
			{
				X509Certificate[] certList = new X509Certificate[m_rootCertList.length];
				for(int i=0; i<m_rootCertList.length; i++)
				{
					// An entry in the loaded list that is not an X509Certificate throws
					// ClassCastException here.
					certList[i] = (X509Certificate) m_rootCertList[i];
				}
				try
				{
					SSLContext ctx= SSLContext.getInstance("SSL");

					// No key managers are passed, so no client certificate is offered. The
					// resulting socket factory replaces the default on this connection only.
					ctx.init(null,new TrustManager[] {new TempURLTrustManager(certList, m_rootCertList.length)}, null);
					con.setSSLSocketFactory(ctx.getSocketFactory());
				}
				catch(NoSuchAlgorithmException  nsae)
				{
					s_log.error("caught java.security.NoSuchAlgorithmException  " + nsae.toString() );
					// Security setup failures are rethrown as MalformedURLException to fit this
					// method's throws list; the Properties overload then wraps them in
					// FetchletException.
					throw new MalformedURLException(nsae.toString());
				}
				catch(KeyManagementException kme)
				{
					s_log.error("caught java.security.KeyManagementException  " + kme.toString() );
					throw new MalformedURLException(kme.toString());
				}
			}
			// do we need to authenticate?
			if(m_user != null)
			{
				con.addBasicAuthorization(m_realm, m_user, m_pwd);
			}

			HTTPResponse resp;
			// An empty post body is treated like a missing one. url.getFile() supplies the path
			// together with any query string.
			if(postBody == null || postBody.equals(""))
			{
				resp = con.Get(url.getFile(),"",m_headers);
			}
			else
			{
				resp = con.Post(url.getFile(), postBody, m_headers);
			}

		    int statusCode = resp.getStatusCode();
		    // Only 401 and 403 raise an exception. Any other status, such as 404 or 500, returns
		    // its body as normal content.
		    if (statusCode == 401 || statusCode == 403)
                    {
                            String reason = resp.getReasonLine();
	                    s_log.error("Error on call to HTTPConnection.get for url "+ urlString + ": " + reason );
	                    throw new FetchletException(reason + ": " + urlString);
		    }

			byte[] ba = resp.getData();

			content = "";
			// A response with no data gives "". The bytes are decoded with the platform's default
			// charset.
			if(ba != null)
				content = new String(ba);
		}
		catch(ParseException e)
		{
			s_log.error("URLFetchlet Exception:" + e);
			throw new FetchletException(e);
		}
		catch(ProtocolNotSuppException e)
		{
			s_log.error("URLFetchlet Exception:" + e);
			// A scheme that HTTPClient does not support is reported as MalformedURLException.
			throw new MalformedURLException(e.toString());
		}
		finally
		{
			// Unless savecookies was set, cookies for this host and port are dropped, so the next
			// call starts without them; failed calls too.
			if(con != null)
			{
				if(!m_saveCookies)
					CookieModule.discardAllCookies(ctxt);

				con.stop();
			}
		}
		return content;
	}

	private void setCertificateList(String fileName)
			throws IOException
	{
		m_rootCertList = FxferSend.getCertificateList(fileName);
	}


/**
 * This trust manager accepts a server chain only if a fresh trust store that holds just the
 * configured root certificates validates it.
 */
class TempURLTrustManager implements X509TrustManager
{
	private X509Certificate[] m_certList = null;

	TempURLTrustManager(X509Certificate[] certList, int l)
	{
		m_certList = new X509Certificate[l];
		m_certList = certList;
	}

	public void checkClientTrusted(X509Certificate[] chain,
								String authType)
		throws CertificateException
	{
	}

	public void checkServerTrusted(X509Certificate[] chain,
								String authType)
		throws CertificateException
	{
		// validate the server chain against the configured root certificates
		try
		{
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) creates an empty store, which must happen before entries can be
			// added. The aliases are "root0", "root1" and so on.
			trustStore.load(null, null);
			for(int i = 0; i < m_certList.length; i++)
			{
				trustStore.setCertificateEntry("root" + i, m_certList[i]);
			}
			// The default factory, given this store, trusts only the configured roots and not the
			// JVM's built-in trust store. Any CertificateException raised by the first X509 trust
			// manager it returns passes straight to the caller.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			TrustManager[] managers = tmf.getTrustManagers();
			for(int i = 0; i < managers.length; i++)
			{
				if(managers[i] instanceof X509TrustManager)
				{
					((X509TrustManager) managers[i]).checkServerTrusted(chain, authType);
					return;
				}
			}
			throw new CertificateException("no X509 trust manager available");
		}
		catch(CertificateException ce)
		{
			// CertificateException is a GeneralSecurityException, so catching it first lets it
			// pass through unchanged instead of being rewrapped below.
			throw ce;
		}
		catch(GeneralSecurityException gse)
		{
			throw new CertificateException(gse.toString());
		}
		catch(IOException ioe)
		{
			throw new CertificateException(ioe.toString());
		}
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return m_certList;
	}
}

	/**
	 * These fields are per instance; each getMetric call sets them from its own parameters.
	 */
	private Certificate[]   m_rootCertList = null;
	private String      m_realm     = null;
	private String      m_user      = null;
   	private String      m_pwd   	= null;
	private boolean            m_saveCookies = false;
	private NVPair[] 		   m_headers 	= null;

	/**
	 * "#" separates header entries and ":" separates a header's name from its value in the headers
	 * parameter.
	 */
	public static final String HEADER_LINE_SEPARATOR = "#" ;
	public static final String HEADER_NV_SEPARATOR = ":" ;
	private static final Category s_log = Category.getInstance("emd.fetchlets.URLFetchlet");
}

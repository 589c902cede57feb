package oracle.sysman.emd.fetchlets;

import HTTPClient.AuthorizationInfo;
import HTTPClient.Cookie2;
import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ProtocolNotSuppException;
import HTTPClient.URI;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Category;

/**
 * This class is a single package level class that wraps HTTPClient
 * such that the package members never see the API for the HTTPClient, which is outside
 * the fetchlet area so that the fetchlet code becomes more portable.
 */

public class HTTPClientGateway
{
    private static final boolean DEBUG = false;

    // static hashtables for all the connection and responses
    static Hashtable m_connections = new Hashtable();

    static Hashtable m_responses = new Hashtable();

    static Hashtable m_streams = new Hashtable();

    static NVPair[] default_hdrs = new NVPair[2];

    static int override_conn_to = -1;

    static int override_read_to = -1;

    private static final String jsseProperty = "UrlTiming.UseJSSE";

    private static final Category m_log = Category.getInstance(
            "fetchlets.URLTiming");

    private static SSLSocketFactory sslSocketFactory;

    private static SSLSocketFactory sslSocketFactory_nonValidating;

    private static int maxDownloadLength = 10000000;

    private static int defaultChunkSize = 10000;
    
    private static int printCount;

    /*
     * Now initialize the statics.
     */
    static
    {
        String user_agent;

        CookieModule.setCookiePolicyHandler(null);

        user_agent = System.getProperty("URLTiming.User-Agent");
        if (user_agent == null)
            user_agent = new String(
                    "Mozilla/4.0 (compatible; Windows NT 5.1) "
                    + "OracleEMAgentURLTiming/3.0");

        default_hdrs[0] = new NVPair("Accept", "*/*");
        default_hdrs[1] = new NVPair("User-Agent-Noversion", user_agent);

        String strTo = System.getProperty("URLTiming.OverrideReadTimeout");
        String strConnTo = System
                .getProperty("URLTiming.OverrideConnTimeout");
        if (strTo != null)
        {
            try
            {
                HTTPClientGateway.override_read_to = Integer
                        .parseInt(strTo);
            }
            catch (NumberFormatException rt)
            {
            }
        }
        if (strConnTo != null)
        {
            try
            {
                HTTPClientGateway.override_conn_to = Integer
                        .parseInt(strConnTo);
            }
            catch (NumberFormatException ct)
            {
            }
        }

        
        
        if (null != System.getProperty(jsseProperty))
        {
            initJSSE();
        }
        printCount = 0;
    }

    private static void initJSSE()
    {
        String walletLocation = null;
        try
        {
            sslSocketFactory = null;

            KeyStore ks;

            walletLocation = System
                    .getProperty("javax.net.ssl.KeyStore");

            try
            {
                // an unset property takes the default cacerts below
                if (walletLocation == null)
                    throw new IOException("javax.net.ssl.KeyStore not defined");
                FileInputStream fis = new FileInputStream(walletLocation);
                BufferedInputStream bis = new BufferedInputStream(fis);
                CertificateFactory cf = CertificateFactory
                        .getInstance("X.509");

                ks = KeyStore.getInstance("JKS");
                ks.load(null, null);
                int i = 0;
                while (bis.available() > 0)
                {
                    Certificate cert = cf.generateCertificate(bis);
                    ks.setCertificateEntry("KeyStore" + i, cert);
                    i++;
                }
                bis.close();
                fis.close();
            }
            catch (IOException ioe)
            {
                if (walletLocation == null)
                {
                    m_log.warn("javax.net.ssl.KeyStore not defined",
                            ioe);
                }
                else
                {
                    m_log
                            .warn("Unable to read javax.net.ssl.KeyStore="
                                    + walletLocation, ioe);
                }
                ks = null;
            }

            if (ks == null)
            {
                m_log.warn("UrlTiming."
                        + "WARNING: Using JSSE default cacerts");
                sslSocketFactory = (SSLSocketFactory) SSLSocketFactory
                        .getDefault();
            }
            else
            {                
                TrustManagerFactory tmf = getTMF();
                
                if(tmf != null)
                {
                    tmf.init(ks);
                    TrustManager[] tmA = tmf.getTrustManagers();

                    SSLContext ctx = SSLContext.getInstance("SSL");
                    ctx.init(null, tmA, null);
                    sslSocketFactory = ctx.getSocketFactory();
                }
                else
                {
                    sslSocketFactory = null;
                }
            }
        }
        catch (Exception e)
        {
            m_log.error("JSSE Error", e);
            sslSocketFactory = null;
        }
        if (sslSocketFactory == null)
        {
            m_log.error("Unable to use JSSE - reverting to Oracle SSL.");
        }

        // Create the socket factory used when certificate validation
        // is disabled for a connection.
        try
        {
            TrustManager[] tmA = { new NonValidatingTrustManager() };
            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(null, tmA, null);
            sslSocketFactory_nonValidating = ctx.getSocketFactory();
        }
        catch (Exception e)
        {
            m_log.error("Unable to create NonValidatingTrustManager", e);
            sslSocketFactory_nonValidating = null;
        }
    }

    /*
     * Get Trust Manager Factory using standard methods.
     */
    private static TrustManagerFactory getTMF()
    {
        TrustManagerFactory tmf = null;

        String X509 = System.getProperty("UrlTiming.X509");
        if(X509 != null)
        {
            tmf = getTMF(X509);
        }
        if(tmf == null)
        {
            tmf = getTMF("IbmX509");
        }
        if(tmf == null)
        {
            tmf = getTMF("SunX509");
        }
        if(tmf == null)
        {
            m_log.error("Unable to find an X509 package.");
        }
        return tmf;
    }

    /*
     * Get the trust manager factory for a particular X509. If this fails,
     * a null is returned.
     */
    private static TrustManagerFactory getTMF(String name)
    {
        TrustManagerFactory tmf = null;
        try
        {
            tmf = TrustManagerFactory.getInstance(name);
        }
        catch (Exception e)
        {
            m_log.debug(e.getMessage() + ": Unable to find " + name);
        }
        if(tmf != null)
        {
            m_log.debug("Using " + name);

            System.out.println("URLTiming: Using " + name);
        }

        return tmf;
    }

    public static HTTPConnection getConnection(String prot, String host,
            int port) throws ProtocolNotSuppException
    {
        HTTPConnection tmpConn = null;

        tmpConn = new HTTPConnection(prot, host, port);
        if (sslSocketFactory != null)
        {
            tmpConn.setSSLSocketFactory(sslSocketFactory);
        }

        return tmpConn;

    }

    public static HTTPConnection getConnection(URI uri)
            throws ProtocolNotSuppException
    {
        HTTPConnection tmpConn = null;
        tmpConn = new HTTPConnection(uri);
        if (sslSocketFactory != null)
        {
            tmpConn.setSSLSocketFactory(sslSocketFactory);
        }

        return tmpConn;
    }

    /*
     * This is an overload that selects the socket factory by number.
     * 
     * @param id id for this connection.
     * 
     * @param prot protocol - HTTP or HTTPS.
     * 
     * @param host Host to connect to.
     * 
     * @param port Port to connect to.
     * 
     * @param socketFactory Use 0 for the plain one. Use 1 for the
     * non-validating one. Unknown values fall back to the plain one.
     * 
     * @throws ClassNotFoundException Thrown when a required HTTPClient
     * module class cannot be found.
     * 
     * @throws ProtocolNotSuppException Thrown when the protocol is not
     * supported.
     */
    public static void initConnection(String id, String prot, String host,
            int port, int socketFactory) throws ClassNotFoundException,
            ProtocolNotSuppException
    {
        if (socketFactory == 0)
        {
            initConnection(id, prot, host, port, sslSocketFactory);
        }
        else if (socketFactory == 1)
        {
            if (sslSocketFactory_nonValidating != null)
            {
                initConnection(id, prot, host, port,
                        sslSocketFactory_nonValidating);
            }
            else
            {
                initConnection(id, prot, host, port, sslSocketFactory);
            }
        }
        else
        {
            m_log.warn("Unknown socket factory id: " + socketFactory);
            initConnection(id, prot, host, port, sslSocketFactory);
        }
    }

    /*
     * Create the connection and register it under the given id.
     * 
     * This adds the default headers and disables automatic redirection
     * and user interaction.
     * 
     * @param id id for this connection.
     * 
     * @param prot protocol - HTTP or HTTPS.
     * 
     * @param host Host to connect to.
     * 
     * @param port Port to connect to.
     * 
     * @param socketFactory Use a specific socket factory.
     * 
     * @throws ClassNotFoundException Thrown when a required HTTPClient
     * module class cannot be found.
     * 
     * @throws ProtocolNotSuppException Thrown when the protocol is not
     * supported.
     */
    public static void initConnection(String id, String prot, String host,
            int port, SSLSocketFactory socketFactory)
            throws ClassNotFoundException, ProtocolNotSuppException
    {
        HTTPConnection tmpConn = null;

        // An unsupported protocol makes this throw ProtocolNotSuppException.
        tmpConn = new HTTPConnection(prot, host, port);
        if (socketFactory != null)
        {
            tmpConn.setSSLSocketFactory(socketFactory);
        }

        tmpConn.setAllowUserInteraction(false);
        // Redirects are not followed automatically.
        tmpConn.removeModule(Class.forName("HTTPClient.RedirectionModule"));
        tmpConn.setDefaultHeaders(default_hdrs);
        m_connections.put(id, tmpConn);

    }

    /**
     * Reset the connection to an initial state. This should be used only when
     * the connection status is unknown or in trouble. A new connection with
     * the same protocol, host, port, context, timeouts, proxy and socket
     * factory replaces the old one, which is then stopped.
     */
    public static void resetConnection(String connID)
    {
        HTTPConnection trash = getConnection(connID);
        String protocol = trash.getProtocol();
        String host = trash.getHost();
        int port = trash.getPort();
        String context = (String) trash.getContext();
        int to = trash.getTimeout();
        int conn_to = trash.getConnectionTimeout();
        String proxy_host = trash.getProxyHost();
        int proxy_port = trash.getProxyPort();

        SSLSocketFactory factory = trash.getSSLSocketFactory();

        try
        {
            initConnection(connID, protocol, host, port, factory);
        }
        catch (ClassNotFoundException cnf)
        {
            cnf.printStackTrace();
        }
        catch (ProtocolNotSuppException pns)
        {
            pns.printStackTrace();
        }
        setContext(connID, context);
        setTimeout(connID, to, conn_to);
        setProxy(connID, proxy_host, proxy_port);

        // Now stop the old connection.
        trash.stop();
    }

    /**
     * Send a request on the connection and return the id of its response.
     */
    public static String sendRequest(String connID, String urlfile,
            String method, String postdata, String[] headerNames,
            String[] headerValues) throws IOException, ModuleException
    {
        HTTPConnection tmpConn = getConnection(connID);
        HTTPResponse tmpResp;
        // Combine the parallel name and value arrays into NVPairs.
        NVPair[] hdrs = null;
        if (headerNames != null && headerNames.length > 0 && headerValues != null)
        {
            hdrs = new NVPair[headerNames.length];

            for (int i = 0; i < headerNames.length; i++)
            {
                String tmphdr = headerNames[i];
                String tmphdrval = headerValues[i];
                if (tmphdr != null)
                {
                    tmphdr = tmphdr.trim();
                }
                if (tmphdrval != null)
                {
                    tmphdrval = tmphdrval.trim();
                }
                // The User-Agent is set in the default headers, so a
                // caller supplied one replaces it under that name.
                if ("User-Agent".equals(tmphdr))
                {
                    tmphdr = "User-Agent-Noversion";
                }
                if (tmphdr != null && tmphdr.length() > 0)
                {
                    hdrs[i] = new NVPair(tmphdr, tmphdrval);
                }
            }
        }
        if (method.equals("POST"))
        {
            if (hdrs != null && hdrs.length > 0)
            {
                tmpResp = tmpConn.Post(urlfile, postdata, hdrs);
            }
            else
            {
                tmpResp = tmpConn.Post(urlfile, postdata);
            }
        }
        else if (method.equals("HEAD"))
        {
            if (hdrs != null && hdrs.length > 0)
            {
                tmpResp = tmpConn.Head(urlfile, (String) null, hdrs);
            }
            else
            {
                tmpResp = tmpConn.Head(urlfile);
            }
        }
        else
        {
            if (hdrs != null && hdrs.length > 0)
            {
                tmpResp = tmpConn.Get(urlfile, (String) null, hdrs);
            }
            else
            {
                tmpResp = tmpConn.Get(urlfile);
            }
        }
        String id = connID + ":" + (new SecureRandom()).nextDouble();
        m_responses.put(id, tmpResp);
        return id;
    }

    /**
     * A response ID is the connection ID followed by ':' and a random
     * suffix, so the connection ID is everything before the last ':'.
     */
    private static String inferConnID(String respID)
    {
        int marker = respID.lastIndexOf(":");
        return respID.substring(0, marker);
    }

    /**
     * Read Bytes because an array of bytes must be returned.
     */
    public static ByteBlock readBytes(String respID, int numbytes)
            throws IOException, ModuleException
    {
        getResponse(respID);
        ByteBlock block = new ByteBlock();

        try
        {
            if (numbytes <= 0)
            {
                throw new IOException("Cannot read " + numbytes
                        + " bytes.");
            }

            InputStream in = getResponseStream(respID);

            byte[] buffer = new byte[numbytes];
            int bytesRead = in.read(buffer);
            block.size = bytesRead;
            if (bytesRead > 0)
            {
                block.bytes = buffer;
            }
            else
            {
                // IMPORTANT: Don't set bytes to an empty array or you can't
                // tell the difference between no bytes read and no bytes
                // to read.
                block.bytes = null;
            }
            return block;
        }
        catch (IOException t)
        {
            String connID = inferConnID(respID);
            resetConnection(connID);
            throw t;
        }
    }

    /**
     * 
     * Reads the whole response body, discarding the data.
     * 
     * @param respID the name of the response where we wish to read data.
     * @param chunkSize the number of bytes to read per call; the default
     * is used when not positive.
     * @return Total number of bytes read.
     * @exception IOException Thrown when an I/O error occurs; the
     * connection is reset first.
     */
    public static int readElement(String respID, int chunkSize)
            throws IOException, ModuleException
    {
        int totalBytes = 0;
        int bytes = 0;

        if (chunkSize <= 0)
        {
            chunkSize = defaultChunkSize;
        }

        byte[] tmpBytes = new byte[chunkSize];

        try
        {
            InputStream in = getResponseStream(respID);

            // Read until end of stream.
            while (true)
            {
                bytes = in.read(tmpBytes);

                if (bytes >= 0)
                {
                    totalBytes += bytes;
                }
                else
                {
                    break;
                }
            }
            return totalBytes;

        }
        catch (IOException t)
        {
            String connID = inferConnID(respID);
            resetConnection(connID);
            throw t;
        }
    }

    /**
     * Simple routine to add the proxy.
     */
    public static void setProxy(String connID, String phost, int pport)
    {
        HTTPConnection tmpConn = getConnection(connID);

        if (phost != null && phost.length() > 0)
        {
            if (pport != 0)
            {
                tmpConn.setCurrentProxy(phost, pport);
            }
        }
    }

    /**
     * Add a certificate to the connection.
     * 
     * @param cert The certificate data.
     * @param format The certificate type; X.509 when not given.
     */
    public static void addCertificate(String connID, String cert,
    		String format) throws CertificateException
    {
        HTTPConnection tmpConn = getConnection(connID);
        
        if (format == null || format.length() <= 0)
        {
            format = "X.509";
        }
        
        CertificateFactory cf = null;
        ByteArrayInputStream bais = null;
        Certificate certif = null;
        
        try{
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(null, null);
        
            cf = CertificateFactory.getInstance(format);
        
            bais = new ByteArrayInputStream(cert.getBytes());

            int i = 0;
        
            while (bais.available() > 0)
            {
                certif = cf.generateCertificate(bais);
                ks.setCertificateEntry("KeyStore" + i, certif);
                i++;
            }   

            if (ks == null)
            {
                throw new CertificateException("caught CertificateException: certificate is null");
            }
            else
            {                
                TrustManagerFactory tmf = getTMF();
                
                if(tmf != null)
                {
                    tmf.init(ks);
                    TrustManager[] tmA = tmf.getTrustManagers();

                    SSLContext ctx = SSLContext.getInstance("SSL");
                    ctx.init(null, tmA, null);
                    tmpConn.setSSLSocketFactory(ctx.getSocketFactory());
                }
                else
                {
                    throw new CertificateException("caught CertificateException: TrustManagerFactory is null");
                }
            }
        }
        catch (CertificateException ce)        
        {
            throw new CertificateException("caught CertificateException "+ce.toString());
        }
        catch (java.security.NoSuchAlgorithmException nsae)
        {
            m_log.error("caught java.security.NoSuchAlgorithmException  "+ nsae.toString());
        }
        catch (java.security.KeyManagementException kme)
        {
            m_log.error("caught java.security.KeyManagementException  "+ kme.toString());
        }
        catch (java.security.KeyStoreException kse)
        {
            m_log.error("caught KeyStoreException "+ kse.toString());
        }
        catch (java.io.IOException ie)
        {
            m_log.error("caught IOException "+ie.toString());
        }
    }

    /**
     * Add Basic authorization.
     */
    public static void addBasicAuthorization(String context, String host,
            int port, String realm, String user, String pwd)
    {
        if (realm != null && realm.length() > 0)
        {
            AuthorizationInfo.addBasicAuthorization(host, port, realm,
                    user, pwd, context);
        }
        else
        {
            // No realm supplied, so no credentials are added.
            debug("addBasicAuthorization", "$$$ REALM is null");
        }
    }

    /**
     * 
     * Set the timeout. The values given here are replaced by the
     * URLTiming.OverrideReadTimeout and URLTiming.OverrideConnTimeout
     * system properties when those are set.
     * 
     * @param connID id for the connection.
     * @param to timeout.
     * @param conn_to connect timeout.
     */
    public static void setTimeout(String connID, int to, int conn_to)
    {
        debug("setTimeout", "Starting: " + connID + to + ":" + conn_to);
        if (HTTPClientGateway.override_read_to > -1)
        {
            to = HTTPClientGateway.override_read_to;
        }
        if (HTTPClientGateway.override_conn_to > -1)
        {
            conn_to = HTTPClientGateway.override_conn_to;
        }
        debug("setTimeout", "Final values: " + connID + to + ":"
                + conn_to);

        HTTPConnection tmpConn = getConnection(connID);
        // Negative values leave the current setting unchanged.
        if (to >= 0)
        {
            tmpConn.setTimeout(to);
        }
        if (conn_to >= 0)
        {
            tmpConn.setConnectionTimeout(conn_to);
        }
        debug("setTimeout", "Successful");
    }

    /**
     * Simple routine to add the context to the connection. Typically used to
     * correlate all the URL's in a single execution so they work together.
     */
    public static void setContext(String connID, String context)
    {
        HTTPConnection tmpConn = getConnection(connID);
        tmpConn.setContext(context);
    }

    public static void removeAuthorization(String context, String host,
            int port, String realm)
    {
        if (realm != null && realm.length() > 0)
        {
            AuthorizationInfo.removeAuthorization(host, port, "Basic",
                    realm, context);
        }
    }

    /**
     * Discard the cookies and authorization info cached for this context.
     */
    public static void releaseContext(String context)
    {
        CookieModule.discardAllCookies(context);
        AuthorizationInfo.removeAuthorization(context);
    }

    /**
     * Add a cookie for the host to the given context.
     */
    public static void addCookie(String context, String host, String cname,
            String cvalue)
    {
        Cookie2 ck = new Cookie2(cname.trim(), cvalue, host, null, "/",
                null, false, false, null, null);
        CookieModule.addCookie(ck, context);
    }

    public static String getHeader(String respID, String headername)
            throws IOException, ModuleException
    {
        try
        {
            HTTPResponse tmpResp = getResponse(respID);

            return tmpResp.getHeader(headername);
        }
        catch (IOException t)
        {
            String connID = inferConnID(respID);
            resetConnection(connID);
            throw t;
        }
    }

    public static int getResponseCode(String respID) throws IOException,
            ModuleException
    {
        try
        {
            HTTPResponse tmpResp = getResponse(respID);

            return tmpResp.getStatusCode();
        }
        catch (IOException t)
        {
            String connID = inferConnID(respID);
            resetConnection(connID);
            throw t;
        }
    }

    public static String getResponseCodeDescription(String respID)
            throws IOException, ModuleException
    {
        try
        {
            HTTPResponse tmpResp = getResponse(respID);

            return tmpResp.getReasonLine();
        }
        catch (IOException t)
        {
            String connID = inferConnID(respID);
            resetConnection(connID);
            throw t;
        }
    }

    private static HTTPConnection getConnection(String connID)
    {
        return (HTTPConnection) m_connections.get(connID);
    }

    private static HTTPResponse getResponse(String respID)
    {
        return (HTTPResponse) m_responses.get(respID);
    }

    private static InputStream getResponseStream(String respID)
            throws java.io.IOException, ModuleException
    {
        InputStream in = ((InputStream) m_streams.get(respID));

        if (in == null)
        {
            HTTPResponse resp = ((HTTPResponse) m_responses.get(respID));
            in = resp.getInputStream();

            if (in == null)
            {
                // No stream available yet; nothing is cached.
            }
            else
            {
                m_streams.put(respID, in);
            }
        }
        return in;
    }

    /**
     * Return the number of physical connections made there.
     */
    public static int getNumConnections(String respID)
    {
        HTTPResponse resp = getResponse(respID);
        return resp.getNumberOfPhysicalConnections();
    }

    /**
     * Close and remove the afore named connection.
     * 
     */
    public static void removeConnection(String connID)
    {
        HTTPConnection conn = getConnection(connID);
        if (conn != null)
        {
            conn.stop();
            m_connections.remove(connID);
        }
    }

    /**
     * Remove the afore named response and close its stream.
     * 
     */
    public static void removeResponse(String respID)
    {
        InputStream in = null;

        m_responses.remove(respID);

        in = (InputStream) m_streams.get(respID);
        // Now close the stream if not null.
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException ex)
            {
            }
            m_streams.remove(respID);
        }
    }

    // ==============================================================
    // Debugging helpers.
    // =============================================================

    public static void debug(String method, String msg)
    {
        if (!DEBUG)
        {
            return;
        }

        System.out.println("Method:" + method + " [message]: " + msg);
    }

    /*
     * Manual test driver: repeatedly fetches a fixed set of pages and
     * prints the memory in use on each iteration.
     */
    public static void main(String[] args) throws Exception
    {
        String connID = "OurConnection";
        String contextID = "OurContext";
        String defaultHostname = "exchange.example";
        String protocol = "https";
        int port = 443;
        
        String[] files = 
            { 
                "/"
                , "/home.jsp"
                , "/brands/ox/media/t.gif"
                , "/brands/ox/marketing/US/logo.gif"
                , "/brands/defaults/media/transparent.gif"
                , "/brands/ox/media/cache/gb-logon.gif"
                , "/brands/ox/media/cache/gb-my_exchange.gif"
                , "/brands/ox/media/cache/gb-shoppingcarticon.gif"
                , "/brands/ox/media/cache/c-ghss.gif"
                , "/brands/ox/media/cache/c-ghsc.gif"
                , "/brands/ox/media/cache/c-ghse.gif"
                , "/brands/ox/media/cache/c-ghc.gif"
                , "/brands/ox/media/cache/c-ghe.gif"
                , "/brands/defaults/media/requiredfieldicon.gif"
                , "/brands/ox/media/cache/en/b-Go.gif"
                , "/brands/defaults/media/lang_US_active.gif"
                , "/brands/defaults/media/lang_bullet.gif"
                , "/brands/defaults/media/lang_D_inactive.gif"
                , "/brands/defaults/media/lang_F_inactive.gif"
                , "/brands/defaults/media/lang_NL_inactive.gif"
                , "/brands/defaults/media/lang_JA_inactive.gif"
                , "/brands/defaults/media/lang_ESA_inactive.gif"
                , "/brands/defaults/media/lang_ZHT_inactive.gif"
                , "/brands/defaults/media/lang_PTB_inactive.gif"
                , "/brands/ox/marketing/US/dot.gif"
                , "/brands/ox/marketing/US/bullet.gif"
                , "/brands/ox/marketing/US/circle_sm.gif"
            };
        String method = "GET";
        long sleepMillis = 40000;
        String hostname;
        if(args.length > 0)
        {
            hostname = args[0];
        }
        else
        {
            hostname = defaultHostname;
        }

        for(int i = 0; true; i++)
        {
            Runtime runtime = Runtime.getRuntime();
            System.out.println("" + i + " th iteration " 
                    + (runtime.totalMemory() - runtime.freeMemory()) 
                    + " bytes used "
                    + runtime.totalMemory() + " bytes in system");
            
            try
            {
                initConnection(connID, protocol, hostname, port, 0);
                setContext(connID, contextID);
    
                for(int j = 0; j < files.length; j++)
                {
                    String resp = sendRequest(connID, files[j], method, null, null, null);
                    readElement(resp, 512);
                    removeResponse(resp);
                }
    
                releaseContext(contextID);
                removeConnection(connID);
    
                java.lang.Thread.sleep(sleepMillis);
    
            }
            catch (Throwable e)
            {
                System.out.println("Exception Thrown");
                e.printStackTrace();
                return;
            }
        }
    }
}

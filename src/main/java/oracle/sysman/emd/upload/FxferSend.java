/*
 * Uploads a file by HTTP POST to an upload servlet and checks the reply headers to decide success.
 * sendDataFile first gets a connection from a one-entry static cache (getUploadConnection, which
 * calls getConnection). It then copies the EMD_URL value from the file's UPLOAD line into a system
 * property, which getHandshakeHeaders reads afterwards, so that step must come before the headers
 * are built. When root certificates are given, the connection uses an SSL socket factory whose
 * trust manager checks server chains only against those certificates. Certificate files are parsed
 * once and cached by file name, and main repeats a timed upload from the command line.
 */
package oracle.sysman.emd.upload;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ProtocolNotSuppException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import oracle.sysman.emSDK.util.jdk.FileUtil;
import oracle.sysman.util.jdk.URLUtil;

/**
 * Class that uploads a file to the upload servlet.
 *
 */
public class FxferSend
{
  /**
   * m_uploadURL and m_uploadConn together form the connection cache used by getUploadConnection; a
   * failed send clears m_uploadConn so the next call reconnects.
   */
  private static URL           m_uploadURL     = null;
  private static HTTPConnection m_uploadConn = null;
  private static URL           m_jobStatusURL  = null;
  private static HTTPConnection m_jobStatusConn = null;
  public static final String EMD_URL_PROP = "EMD_URL";
  /**
   * Maps a certificate file name to its parsed array; created on first use by getCertificateList
   * and never evicted.
   */
  private static HashMap m_certListMap = null;

  /**
   * These values index the array in getTypeAddendum, so they must stay 0, 1 and 2 in this order.
   */
  public static final int MDATA_UPLOAD_TYPE = 0;
  public static final int SEV_UPLOAD_TYPE = 1;
  public static final int DATA_UPLOAD_TYPE = 2;

  /**
   * Maps a type to a query suffix, e.g. 2 gives "&type=data"; any value outside 0..2 throws
   * ArrayIndexOutOfBoundsException; the leading '&' relies on the URL parameters already begun
   * with '?'.
   */
  private static String getTypeAddendum(int uploadType)
  {
    String [] uploadTypes = new String[] {"metadata", "severity", "data"};

    return "&type=" + uploadTypes[uploadType];
    
      
  }

/**
 *This method is used to set the system property EMD_URL
 *from the UPLOAD line of the given file.
 */
  private static void setSystemProps(File file)
    throws IOException, FileNotFoundException
  {
    BufferedReader br = null;
    FileReader     fr = null;
    
    try
    {
      fr = new FileReader(file);
      br = new BufferedReader(fr);
      
      String s = null;
      
      // The first UPLOAD line that holds EMD_URL=" wins; UPLOAD lines without it are skipped, and
      // if none matches the property keeps whatever value it already had.
      while((s = br.readLine()) != null)
      {
        if(s.indexOf("<UPLOAD") >= 0)
        {
          //Found the line we are looking for.
          String emdUrlPattern = EMD_URL_PROP+"=\"";
          
          int i = s.indexOf(emdUrlPattern);
          
          if(i < 0)
          {
            //No EMD_URL to parse.
            continue;
          }
          
          i = i + emdUrlPattern.length();
          
          // j is the closing quote, so EMD_URL="abc" yields abc; a missing closing quote makes j
          // -1 and substring throws StringIndexOutOfBoundsException.
          int j = s.indexOf("\"",i);
          
          String emdUrl = s.substring(i,j);
          
          System.setProperty(EMD_URL_PROP, emdUrl);
          
          return;  
        }
      }
    }
    finally
    {
      // Close failures are swallowed so they cannot replace an exception thrown while reading.
      try
      {
        if (br != null)
          br.close();
      }
      catch(Exception e)
      {
        //Ignore.
      }
      
      try
      {
        if (fr != null)
          fr.close();
      }
      catch(Exception e)
      {
        //Ignore.
      }
      
    }
  }
  
  /**
   * Defaults the upload type to DATA_UPLOAD_TYPE.
   */
  public static void sendDataFile(File file, URL url, Certificate[] rootCertList)
    throws IOException
  {
    sendDataFile(file, url, DATA_UPLOAD_TYPE, rootCertList);
  }

  public static void sendDataFile(File file, URL url, int uploadType, Certificate[] rootCertList)
    throws IOException
  {
    HttpOutputStream os = null;
    HTTPConnection connection = null;
    boolean bSuccess = false;  
    
    try
    {
      connection = getUploadConnection( url, rootCertList );
      long filesize = file.length();
      
      // The connection is already open at this point, but no data has been sent; for example a
      // 3,000,000,000 byte file is over 2,147,483,647 and is refused here.
      if (filesize > Integer.MAX_VALUE)
      {
        //HttpOutputStream only takes an int length.
        throw new IOException("File too big, file = " + file.getAbsolutePath() + ", size = " + filesize);  
      }
      
      // Must run before getHandshakeHeaders below, which sends the EMD_URL property set here.
      setSystemProps(file);
      
      os = new HttpOutputStream((int) filesize);
      
      String urlFile = url.getFile() + getHandshakeURLParams(uploadType);
      // Post is issued with the sized stream, then the file bytes are written into it, and the
      // stream is closed before any response header is read.
      HTTPResponse response = connection.Post(urlFile, os, getHandshakeHeaders());
      
      FileUtil.appendFile(os, file);
      
      os.close();

      // An absent X-ORCL-EMRS header passes; only a present value other than SUCCESS (any case)
      // fails.
      String handshakeResponse = response.getHeader( "X-ORCL-EMRS" );

      if (handshakeResponse != null && !handshakeResponse.equalsIgnoreCase("SUCCESS")) {
        System.out.println("Handshake failed : " + handshakeResponse);
        throw new IOException("Handshake failed" + handshakeResponse);
      }

      final String HEADER_NAME = "EM_UPLOAD_NOTIF_RESPONSE";

      // This header must be present and start with SUCCESS exactly, so "SUCCESS:1" passes while a
      // missing header or "success" fails.
      String reply = response.getHeader(HEADER_NAME);
      if (reply == null || !reply.startsWith("SUCCESS"))
      {
        throw new IOException("Got non-success value for HEADER - " + reply + "-");
      }
      
      bSuccess = true; 
    } 
    catch (ModuleException e) 
    {
      System.out.println("Got moduleException.. " + e.getMessage());
      
      throw new IOException(e.toString());	
    }
    catch (UnknownHostException e) 
    {
      System.out.println("Got UnknownHostException.. " + e.getMessage());
      
      throw new IOException("Host Unknown: "+url.getHost());
    }
    catch (CertificateEncodingException e) 
    {
      System.out.println("Got CertificateEncodingException.. " + e.getMessage());
      e.printStackTrace();
      throw new IOException(e.toString());
    }
    catch (IOException e) 
    {
      e.printStackTrace();
      
      System.out.println("Got IOException.. " + e.getMessage());
      
      throw new IOException(e.getClass().getName() + ":" + e.getMessage());
    }
    finally
    {
      if (os != null)
      {
        try
        {
          os.close();
        }
        catch (IOException exc)
        {
          //ignore
        }
        catch (IllegalAccessError exc)
        {
          //ignore
        }
      }
      
      // On any failure the cached connection is stopped and dropped, so a later call builds a
      // fresh one instead of reusing a broken one.
      if (bSuccess == false)
      {
        // callers can't recover, so cleanup:
        if (connection != null)
        {
          connection.stop();
        }
        //forces a new connection the next time.
        m_uploadConn = null;
      }
    }
  }

  /**
   * A null rootCert still gives a one-element array; getConnection then logs the null trust point
   * and the trust manager skips it.
   */
  public static void sendDataFile( File file, URL url, Certificate rootCert )
    throws IOException
  {
    Certificate[] certs = new Certificate[1];
    certs[0] = rootCert;
    
    sendDataFile(file, url, certs);
  }

  /**
   * The result always starts with '?' because every value passed below is non-null, e.g.
   * "?X-ORCL-EMOV=4.0.0.0.0&X-ORCL-EMCV=4.0.0.0.0&...&type=data".
   */
  private static String getHandshakeURLParams(int uploadType) {
    String agentVer = null;
    String clientVer = null;
    String operVer = null;
    // clientVer always equals agentVer, while OPER_VER can override operVer on its own.
    agentVer = System.getProperty( "EMD_VER", "4.0.0.0.0" );
    System.out.println("agentVer = " + agentVer);
    StringBuffer urlBuf = new StringBuffer( );

    //in this release these are all the same
    operVer = agentVer;
    clientVer = agentVer;
   
	operVer = System.getProperty( "OPER_VER", agentVer );
    System.out.println("operVer = " + operVer);
    //HEADERS FOR HANDSHAKE
    appendToURLBuf( urlBuf, "X-ORCL-EMOV", operVer );
    appendToURLBuf( urlBuf, "X-ORCL-EMCV", clientVer );
    appendToURLBuf( urlBuf, "X-ORCL-EMSV", agentVer );
    urlBuf.append(getTypeAddendum(uploadType));


    if (urlBuf.length() > 0)
      return urlBuf.toString();
    else
      return "";
  }

  /**
   * The first parameter gets '?' and later ones '&'; a null value drops the whole parameter, and
   * values are appended without URL encoding.
   */
  private static void appendToURLBuf(StringBuffer urlBuf, String paramName, String paramValue)
  {
    if (paramValue != null)
    {
      urlBuf.append( (urlBuf.length() > 0)?"&":"?" );
      urlBuf.append(paramName);
      urlBuf.append("=");
      urlBuf.append(paramValue);
    }
  }

  /**
   * Sends the EMD_SECURE_KEY property and the EMD_URL property set by setSystemProps; if EMD_URL
   * was never set, the header value is null.
   */
  private static NVPair[] getHandshakeHeaders()
  {
    String agentKey = System.getProperty("EMD_SECURE_KEY", "foobarxy");
    String agentUrl = System.getProperty(EMD_URL_PROP, null);
    Vector hdrsVect = new Vector();

    System.out.println("url = : " + agentUrl );

    hdrsVect.addElement( new NVPair( "X-ORCL-EMAK", agentKey ));
    hdrsVect.addElement( new NVPair( "X-ORCL-EMUR", agentUrl ));

    NVPair hdrArray[] = new NVPair[hdrsVect.size()];
    hdrsVect.copyInto( hdrArray );
    return hdrArray;
  }

  /**
   * Get an HTTPConnection. This wraps some of the generic goo
   * that is neccessary to get an HTTPClient.HTTPCOnnection. 
   */
  private static HTTPConnection getConnection(URL url, Certificate[] rootCertList) throws CertificateEncodingException, ProtocolNotSuppException
  {
    boolean cert_debug = false;
    HTTPConnection conn = new HTTPConnection(url);
    conn.setAllowUserInteraction(false);
    // This is a static HTTPClient setting, so it applies to all connections in the process, not
    // just this one.
    CookieModule.setCookiePolicyHandler(null);

    // With a null or empty list, no socket factory is set and the connection keeps the library's
    // default.
    if (rootCertList != null && rootCertList.length > 0)
    {
      X509Certificate[] certList = new X509Certificate[rootCertList.length];

      for(int i =0;i<rootCertList.length;i++)
      {
        // A non-X509 certificate throws ClassCastException here.
        certList[i] = (X509Certificate)rootCertList[i];

        if (certList[i] != null)
        {
          if(cert_debug)
          {
            System.out.println("getConnection: Set Trustpoint:");
            System.out.println(certList[i].toString());
          }
        }
        else
          System.out.println("getConnection: null certificate for trustpoint!");
      }
      SSLContext ctx;
      try {
          // If the context cannot be created or initialised, the failure is only logged and the
          // connection is returned without the custom factory.
          ctx = SSLContext.getInstance("SSL");
          
          // The trust manager is an inner class, so it needs an enclosing FxferSend instance.
          FxferSend fx = new FxferSend();
          ctx.init(null, new TrustManager[]{fx.new TempFxferTrustManager(certList, rootCertList.length)}, null);

          conn.setSSLSocketFactory(ctx.getSocketFactory());
          } catch (NoSuchAlgorithmException nsae) {            
          System.out.println("caught java.security.NoSuchAlgorithmException " + " " + nsae.toString());
        } catch (KeyManagementException kme) {         
          System.out.println("caught java.security.KeyManagementException " + " " + kme.toString());
        }
    }
    
    return conn;
  }
  
  /**
   * Get the upload connection, reusing the cached one
   * as long as the URL has not changed.
   */
  private static HTTPConnection getUploadConnection(URL url, Certificate[] rootCertList)
  throws CertificateEncodingException, ProtocolNotSuppException
  {
    // Reuse depends only on the URL, so a different rootCertList given for the same URL keeps the
    // old connection's trust settings; URL.equals compares hosts by resolved address.
    if ( m_uploadURL == null || !m_uploadURL.equals(url) || m_uploadConn == null)
    {
      if (m_uploadConn != null)
      {
        m_uploadConn.stop();
        m_uploadConn = null;
      }
      m_uploadConn = getConnection(url, rootCertList);
      m_uploadURL = url;
    }
    return m_uploadConn;    
  }
  

  /**
   * Returns null when the name is null or the file yields no certificates, including a missing
   * file.
   */
  public static Certificate getCertificate(String fileName) throws IOException
  {
    Certificate ret = null;
    Certificate[] certs = getCertificateList(fileName);
    
    if (certs != null &&  certs.length > 0 )
        ret = certs[0];

    return ret;
  }

  public static Certificate[] getCertificateList(String fileName) throws IOException
  {
    boolean cert_debug = false;
    Certificate[] ret = null;

    if (fileName == null)
      return null;
    if (m_certListMap == null)
        m_certListMap = new HashMap();
    // A cache hit returns the same array instance each time, so callers share it.
    if (m_certListMap.containsKey(fileName))
        return (Certificate[]) m_certListMap.get(fileName);

    Certificate oneCert = null;
    Vector certCollection = null;

    FileInputStream fis = null;
    DataInputStream dis = null;

    try
    {
      certCollection = new Vector();
      fis = new FileInputStream(fileName);
      dis = new DataInputStream(fis);

      CertificateFactory cf
              = CertificateFactory.getInstance("X.509");

      // The buffer is sized by available(), which for a local file stream is the bytes left to
      // read.
      byte[] bytes = new byte[dis.available()];
      dis.readFully(bytes);
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

      // generateCertificate consumes one certificate per call; trailing bytes that do not parse
      // throw CertificateException, which becomes an IOException and leaves nothing cached.
      while (bais.available() > 0)
      {
        //The factory can handle multiple certs in a single file.
        oneCert = cf.generateCertificate(bais);
        if (oneCert != null)
          certCollection.addElement(oneCert);
      }
    }
    catch (FileNotFoundException fnfe)
    {
      // A missing file is not an error to callers: the still-empty collection becomes an empty
      // array below and is cached.
      System.err.println("File not found -" + fileName);
      if (dis != null) dis.close();
      if (fis !=null ) fis.close();
    }
    catch(CertificateException ce)
    {
      System.err.println("CertificateException caught");
      System.err.println(ce);
      throw new IOException(ce.toString());
    }
    finally
    {

      if (dis != null) dis.close();
      if (fis !=null ) fis.close();
    }

    if (certCollection != null)
    {
      int len = certCollection.size();
      ret = new Certificate[len];
      certCollection.copyInto(ret);
      if(cert_debug)
      {
        System.out.println("Cert Collection count :" + len);
        for(int i=0;i<len;i++)
        {
          System.out.println(ret[i].toString());
        }
      }
    }

    m_certListMap.put(fileName, ret);
    
    return ret;
  }

  public static void main(String[] args)
  throws IOException
  {
    if (args.length < 4)
    {
      System.out.println("Usage: FxferSend <FileName> <url> <certLoc> <count>");
      return;
    }

    // Makes URL objects use HTTPClient's protocol handlers.
    System.getProperties().put("java.protocol.handler.pkgs","HTTPClient");
    long before = 0, after = 0; double rate = 0.0;
    try
    {
      File file = new File(args[0]);
      URL url = URLUtil.getURL(args[1]);
      Certificate cert = getCertificate(args[2]);
      // A non-numeric count throws NumberFormatException, which the catch below prints.
      int cnt = new Integer(args[3]).intValue();

      long fsize = file.length();
      for (int i = 0; i < cnt; i++)
      {
        rate = 0;
        before = System.currentTimeMillis();
        sendDataFile(file, url, cert);
        after = System.currentTimeMillis();
        if (after != before)
          rate = ((double) fsize/(after-before));
        System.out.println("Success send file, "+i+" size="+fsize+",Time = "+ (after-before)+"(ms)"+",transfer rate(kb/s)="+rate);
      }
    }
    catch(Exception e)
    {
      System.err.println(e);
      e.printStackTrace();
    }
  }


  /**
   * Trust manager that checks server chains against the given root certificates.
   */
  class TempFxferTrustManager implements X509TrustManager
  {
    private X509Certificate[] m_certList = null;

    TempFxferTrustManager (X509Certificate[] certList, int len)
    {
      m_certList = new X509Certificate[len];
      m_certList = certList;
    }
    
    /**
     * Each check builds a new key store and trust manager from m_certList, so a server passes only
     * if its chain leads to one of those certificates.
     */
    public void checkServerTrusted(X509Certificate[] cert, String authType)
            throws CertificateException {
      // Validate the server chain against the configured trust points.
      getTrustPointManager().checkServerTrusted(cert, authType);
    }
    
    public void checkClientTrusted(X509Certificate[] cert, String authType)
            throws CertificateException {}

    /**
     * May contain null entries if the caller passed nulls.
     */
    public X509Certificate[] getAcceptedIssuers() {
      return m_certList;
    }    

    /**
     * Loads an empty in-memory key store of the default type, adds each non-null certificate under
     * the alias trustpoint plus its index, and returns the first X509TrustManager from the default
     * factory. Security or I/O errors become CertificateException, which fails the handshake.
     */
    private X509TrustManager getTrustPointManager() throws CertificateException
    {
      try
      {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        for (int i = 0; i < m_certList.length; i++)
        {
          if (m_certList[i] != null)
            ks.setCertificateEntry("trustpoint" + i, m_certList[i]);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers())
        {
          if (tm instanceof X509TrustManager)
            return (X509TrustManager) tm;
        }
      }
      catch (GeneralSecurityException | IOException e)
      {
        throw new CertificateException(e);
      }
      throw new CertificateException("No X509TrustManager available");
    }
  }
  
}

/*
 * Serializes a MetricDataResp to XML and POSTs it to one agent URL, adding version and key headers
 * when a static HandshakeHost is set. postMetricData builds the body once, takes the agent key
 * from the host and calls post. post adds childId and reqId to the URL, may swap in a socket
 * factory built from the static PEM path, sends the body, drains the reply and saves any agent
 * version the reply carries. Both static settings are shared by every client, so they belong
 * before the first post.
 */
package oracle.sysman.emSDK.emd.comm;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.sysman.emSDK.xml.XmlPrintWriter;

import org.apache.log4j.Category;

/**
 * Posts metric responses to the agent at one URL, with the handshake headers of the HandshakeHost.
 */
public class EMDClient
{
  private static final Category s_log = Category.getInstance("emd.comm");

  /**
   * Null leaves https posts on the connection's default socket factory.
   */
  private static String s_trustCertLoc = null;

  /**
   * Null turns off all handshake headers and makes post return null, so postMetricData never
   * retries.
   */
  private static HandshakeHost s_handshakeHost = null;

  private String m_emdUrl;

  private EMDClient(String emdUrl)
  {
    m_emdUrl = emdUrl;
  }

  /**
   * The PEM file whose certificates an https post trusts.
   */
  public static void setStaticTrustCertificate(String path)
  {
    s_trustCertLoc = path;
  }

  public static void setHandshakeHost(HandshakeHost host)
  {
    s_handshakeHost = host;
  }

  public static EMDClient createRemoteEMDClient(String emdUrl)
  {
    return new EMDClient(emdUrl);
  }

  /**
   * POSTs the response XML to the agent URL with childId and reqId as query parameters. When the
   * agent's X-ORCL-EMRS header says the key does not match, the host resolves the key and the post
   * is made once more.
   */
  public void postMetricData(int childId, int reqId, MetricDataResp response) throws IOException
  {
    // The body is kept as bytes so the retry can resend it without writing the XML again.
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    response.writeResponseXml(new XmlPrintWriter(body, true));
    String key = (s_handshakeHost == null) ? null : s_handshakeHost.getServerKey(m_emdUrl);
    String status = post(childId, reqId, body.toByteArray(), key);
    // A null status (no host, or no X-ORCL-EMRS header) counts as success, and the comparison
    // ignores case.
    if (status != null && !status.equalsIgnoreCase("SUCCESS"))
    {
      s_log.warn("Handshake with " + m_emdUrl + " failed: " + status);
      // A non-null status needs a host, so s_handshakeHost is set here; a second failure is final.
      status = post(childId, reqId, body.toByteArray(), s_handshakeHost.resolveKeyMismatch(m_emdUrl));
      if (status != null && !status.equalsIgnoreCase("SUCCESS"))
        throw new IOException("Handshake failed: " + status);
    }
  }

  /**
   * Returns the X-ORCL-EMRS reply header, or null when a HandshakeHost is not set.
   */
  private String post(int childId, int reqId, byte[] body, String key) throws IOException
  {
    URL url = new URL(m_emdUrl + (m_emdUrl.indexOf('?') < 0 ? "?" : "&") + "childId=" + childId
        + "&reqId=" + reqId);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // trustingContext rereads the PEM file on every https post, so a changed file takes effect at
    // the next post.
    if (conn instanceof HttpsURLConnection && s_trustCertLoc != null)
      ((HttpsURLConnection) conn).setSSLSocketFactory(trustingContext().getSocketFactory());
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
    if (s_handshakeHost != null)
    {
      setHeader(conn, "X-ORCL-EMCV", s_handshakeHost.getClientVersion());
      setHeader(conn, "X-ORCL-EMSV", s_handshakeHost.getServerVersion(m_emdUrl));
      // setHeader skips null values, so with no key for this URL no X-ORCL-EMAK is sent.
      setHeader(conn, "X-ORCL-EMAK", key);
    }
    OutputStream os = conn.getOutputStream();
    os.write(body);
    os.close();
    int code = conn.getResponseCode();
    // Codes of 400 and up carry their body on the error stream, which can be null; the body is
    // read and closed before the status check.
    InputStream in = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
    if (in != null)
    {
      in.readAllBytes();
      in.close();
    }
    if (code != HttpURLConnection.HTTP_OK)
      throw new IOException("Agent " + m_emdUrl + " answered " + code);
    if (s_handshakeHost == null)
      return null;
    // The version is saved for this URL so that the next post's X-ORCL-EMSV header carries it.
    String agentVer = conn.getHeaderField("X-ORCL-EMSV");
    if (agentVer != null)
      s_handshakeHost.setServerVersion(m_emdUrl, agentVer);
    return conn.getHeaderField("X-ORCL-EMRS");
  }

  private static void setHeader(HttpURLConnection conn, String name, String value)
  {
    if (value != null)
      conn.setRequestProperty(name, value);
  }

  private static SSLContext trustingContext() throws IOException
  {
    // The key store starts empty, so only the PEM file's certificates are trusted, each stored as
    // "trust0", "trust1" and so on.
    try (InputStream in = new FileInputStream(s_trustCertLoc))
    {
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, null);
      int i = 0;
      for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in))
        ks.setCertificateEntry("trust" + i++, cert);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
          .getDefaultAlgorithm());
      tmf.init(ks);
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, tmf.getTrustManagers(), null);
      return ctx;
    } catch (GeneralSecurityException e)
    {
      // Key store, trust and TLS errors surface as IOException, the one type callers already
      // handle.
      throw new IOException(e.toString(), e);
    }
  }
}

/*
 * Stand-in for the HTTPClient library's HTTPConnection, written from its callers: HTTP/1.1 over
 * the JDK's sockets with keep-alive, cookies, basic authorization, redirects, a proxy, timeouts
 * and https through a given SSLSocketFactory.
 */
package HTTPClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HTTPConnection
{
  private static final String DEFAULT_CONTEXT = "default";

  private static final Set<String> s_noProxy = new HashSet<String>();

  private final String m_protocol;

  private final String m_host;

  private final int m_port;

  private Object m_context = DEFAULT_CONTEXT;

  private String m_proxyHost = null;

  private int m_proxyPort = 0;

  private SSLSocketFactory m_factory = null;

  private int m_timeout = 0;

  private int m_connTimeout = 0;

  private boolean m_redirect = true;

  private NVPair[] m_defaultHeaders = new NVPair[0];

  private Socket m_socket = null;

  private InputStream m_in;

  private OutputStream m_out;

  private int m_physical = 0;

  public HTTPConnection(String protocol, String host, int port) throws ProtocolNotSuppException
  {
    m_protocol = protocol.toLowerCase();
    if (!m_protocol.equals("http") && !m_protocol.equals("https"))
      throw new ProtocolNotSuppException("Unsupported protocol '" + protocol + "'");
    m_host = host;
    m_port = (port > 0) ? port : (m_protocol.equals("https") ? 443 : 80);
  }

  public HTTPConnection(URI uri) throws ProtocolNotSuppException
  {
    this(uri.m_uri.getScheme(), uri.m_uri.getHost(), uri.m_uri.getPort());
  }

  public HTTPConnection(URL url) throws ProtocolNotSuppException
  {
    this(url.getProtocol(), url.getHost(), url.getPort());
  }

  /**
   * Requests to this host, or to hosts under it when it starts with '.', go direct.
   */
  public static void dontProxyFor(String host) throws ParseException
  {
    if (host == null || host.trim().length() == 0)
      throw new ParseException("empty host in the no-proxy list");
    synchronized (s_noProxy)
    {
      // Entries are stored as lower-case text and matched in useProxy only as an exact host or as
      // a '.'-prefixed domain suffix. HTTPClient also accepts IP addresses and address/mask
      // subnets here, but this stub compares those as plain strings.
      s_noProxy.add(host.trim().toLowerCase());
    }
  }

  public static void dontProxyFor(String[] hosts) throws ParseException
  {
    for (int i = 0; i < hosts.length; i++)
      dontProxyFor(hosts[i]);
  }

  private boolean useProxy()
  {
    if (m_proxyHost == null)
      return false;
    String host = m_host.toLowerCase();
    synchronized (s_noProxy)
    {
      for (String h : s_noProxy)
        if (host.equals(h) || (h.startsWith(".") && host.endsWith(h)))
          return false;
    }
    return true;
  }

  /**
   * The flag is ignored in this stub, so nothing is ever prompted; in HTTPClient it decides
   * whether the library may ask the user interactively for missing credentials.
   */
  public void setAllowUserInteraction(boolean allow)
  {
  }

  public void setContext(Object context)
  {
    m_context = (context == null) ? DEFAULT_CONTEXT : context;
  }

  public Object getContext()
  {
    return m_context;
  }

  /**
   * A null host turns the proxy off.
   */
  public synchronized void setCurrentProxy(String host, int port)
  {
    closeSocket();
    m_proxyHost = host;
    m_proxyPort = port;
  }

  public String getProxyHost()
  {
    return m_proxyHost;
  }

  public int getProxyPort()
  {
    return m_proxyPort;
  }

  public void setSSLSocketFactory(SSLSocketFactory factory)
  {
    m_factory = factory;
  }

  public SSLSocketFactory getSSLSocketFactory()
  {
    return m_factory;
  }

  /** Read timeout in milliseconds; 0 waits for ever. */
  public synchronized void setTimeout(int millis) 
  {
    m_timeout = millis;
  }

  public int getTimeout()
  {
    return m_timeout;
  }

  public void setConnectionTimeout(int millis)
  {
    m_connTimeout = millis;
  }

  public int getConnectionTimeout()
  {
    return m_connTimeout;
  }

  /**
   * Removing RedirectionModule stops redirects being followed.
   */
  public void removeModule(Class module)
  {
    // Only RedirectionModule is recognised; any other module class passed here is ignored in this
    // stub, unlike HTTPClient, which takes the given module out of the connection's module list.
    if (module == RedirectionModule.class)
      m_redirect = false;
  }

  public void setDefaultHeaders(NVPair[] headers)
  {
    m_defaultHeaders = (headers == null) ? new NVPair[0] : headers;
  }

  public void addBasicAuthorization(String realm, String user, String pwd)
  {
    AuthorizationInfo.addBasicAuthorization(m_host, m_port, realm, user, pwd, m_context);
  }

  public String getProtocol()
  {
    return m_protocol;
  }

  public String getHost()
  {
    return m_host;
  }

  public int getPort()
  {
    return m_port;
  }

  public HTTPResponse Get(String file) throws IOException, ModuleException
  {
    return Get(file, null, null);
  }

  public HTTPResponse Get(String file, String query, NVPair[] headers)
    throws IOException, ModuleException
  {
    return request("GET", withQuery(file, query), headers, null);
  }

  public HTTPResponse Head(String file) throws IOException, ModuleException
  {
    return Head(file, null, null);
  }

  public HTTPResponse Head(String file, String query, NVPair[] headers)
    throws IOException, ModuleException
  {
    return request("HEAD", withQuery(file, query), headers, null);
  }

  public HTTPResponse Post(String file, String data) throws IOException, ModuleException
  {
    return Post(file, data, null);
  }

  public HTTPResponse Post(String file, String data, NVPair[] headers)
    throws IOException, ModuleException
  {
    return request("POST", file, headers, (data == null ? "" : data).getBytes());
  }

  /**
   * The request is sent when the stream is closed; the response can be read after that.
   */
  public HTTPResponse Post(String file, HttpOutputStream body, NVPair[] headers)
    throws IOException, ModuleException
  {
    HTTPResponse response = new HTTPResponse(this, "POST", file, headers);
    body.setResponse(response);
    return response;
  }

  private static String withQuery(String file, String query)
  {
    return (query == null || query.length() == 0) ? file : file + "?" + query;
  }

  private HTTPResponse request(String method, String file, NVPair[] headers, byte[] body)
    throws IOException
  {
    HTTPResponse response = new HTTPResponse(this, method, file, headers);
    response.send(body);
    return response;
  }

  /**
   * Sends the request and reads the response into r, answering a 401 once with the credentials
   * of its realm and following up to five redirects unless RedirectionModule was removed.
   */
  void exchange(HTTPResponse r, String method, String file, NVPair[] headers, byte[] body)
    throws IOException
  {
    HTTPConnection conn = this;
    String authorization = null;
    try
    {
      for (int hops = 0;; hops++)
      {
        conn.roundTrip(r, method, file, headers, body, authorization);
        if (r.m_status == 401 && authorization == null)
        {
          authorization = AuthorizationInfo.answer(conn.m_host, conn.m_port,
              r.field("WWW-Authenticate"), conn.m_context);
          if (authorization != null)
            continue;
        }
        String location = r.field("Location");
        if (!m_redirect || location == null || hops >= 5 || r.m_status < 301
            || r.m_status > 308 || (r.m_status > 303 && r.m_status < 307))
          return;
        java.net.URI target = new java.net.URI(conn.m_protocol, null, conn.m_host, conn.m_port,
            "/", null, null).resolve(file).resolve(location);
        if (!target.getScheme().equalsIgnoreCase(conn.m_protocol)
            || !target.getHost().equalsIgnoreCase(conn.m_host) || portOf(target) != conn.m_port)
        {
          HTTPConnection next = new HTTPConnection(target.getScheme(), target.getHost(),
              target.getPort());
          next.m_context = m_context;
          next.m_factory = m_factory;
          next.m_proxyHost = m_proxyHost;
          next.m_proxyPort = m_proxyPort;
          next.m_timeout = m_timeout;
          next.m_connTimeout = m_connTimeout;
          next.m_defaultHeaders = m_defaultHeaders;
          if (conn != this)
            conn.stop();
          conn = next;
        }
        file = target.getRawPath() + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery());
        if (r.m_status == 303 || (r.m_status <= 302 && method.equals("POST")))
        {
          method = "GET";
          body = null;
        }
        authorization = null;
      }
    } catch (java.net.URISyntaxException e)
    {
      throw new IOException("Bad redirect location: " + e.getMessage());
    } finally
    {
      if (conn != this)
        conn.stop();
    }
  }

  /** The request target without its query. */
  private static String pathOf(String file)
  {
    return file.indexOf('?') < 0 ? file : file.substring(0, file.indexOf('?'));
  }

  private static int portOf(java.net.URI uri)
  {
    return uri.getPort() > 0 ? uri.getPort() : (uri.getScheme().equalsIgnoreCase("https") ? 443 : 80);
  }

  /**
   * One request and its response on the kept-alive socket; a kept socket that the server has
   * closed is replaced once.
   */
  private synchronized void roundTrip(HTTPResponse r, String method, String file,
      NVPair[] headers, byte[] body, String authorization) throws IOException
  {
    boolean reused = (m_socket != null);
    try
    {
      if (m_socket == null)
        open();
      write(method, file, headers, body, authorization);
      read(r, method, file);
    } catch (IOException e)
    {
      closeSocket();
      if (!reused || e instanceof java.net.SocketTimeoutException)
        throw e;
      open();
      write(method, file, headers, body, authorization);
      read(r, method, file);
    }
    r.m_physical = m_physical;
  }

  private void open() throws IOException
  {
    boolean proxy = useProxy();
    Socket s = new Socket();
    s.connect(new InetSocketAddress(proxy ? m_proxyHost : m_host, proxy ? m_proxyPort : m_port),
        m_connTimeout);
    s.setSoTimeout(m_timeout);
    if (m_protocol.equals("https"))
    {
      if (proxy)
      {
        OutputStream out = s.getOutputStream();
        String hostPort = m_host + ":" + m_port;
        out.write(("CONNECT " + hostPort + " HTTP/1.1\r\nHost: " + hostPort + "\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = s.getInputStream();
        String status = readLine(in);
        while (readLine(in).length() > 0)
          ;
        if (status == null || status.split(" ").length < 2 || !status.split(" ")[1].startsWith("2"))
        {
          s.close();
          throw new IOException("Proxy refused the tunnel: " + status);
        }
      }
      SSLSocketFactory f = (m_factory != null) ? m_factory : (SSLSocketFactory) SSLSocketFactory
          .getDefault();
      SSLSocket ssl = (SSLSocket) f.createSocket(s, m_host, m_port, true);
      ssl.startHandshake();
      s = ssl;
    }
    m_socket = s;
    m_in = new BufferedInputStream(s.getInputStream());
    m_out = s.getOutputStream();
    m_physical++;
  }

  private void write(String method, String file, NVPair[] headers, byte[] body,
      String authorization) throws IOException
  {
    boolean https = m_protocol.equals("https");
    String target = (useProxy() && !https) ? m_protocol + "://" + m_host + ":" + m_port + file : file;
    Map<String, String> fields = new LinkedHashMap<String, String>();
    fields.put("host", "Host: " + m_host + ((m_port == (https ? 443 : 80)) ? "" : ":" + m_port));
    NVPair[][] lists = { m_defaultHeaders, headers };
    for (NVPair[] list : lists)
      for (int i = 0; list != null && i < list.length; i++)
        if (list[i] != null && list[i].m_value != null)
        {
          String name = list[i].m_name.equals("User-Agent-Noversion") ? "User-Agent" : list[i].m_name;
          fields.put(name.toLowerCase(), name + ": " + list[i].m_value);
        }
    String path = pathOf(file);
    String cookies = CookieModule.header(m_host, path, https, m_context);
    if (cookies != null)
      fields.put("cookie", "Cookie: " + cookies);
    if (authorization != null)
      fields.put("authorization", "Authorization: " + authorization);
    if (body != null)
      fields.put("content-length", "Content-Length: " + body.length);
    StringBuilder sb = new StringBuilder(method + " " + target + " HTTP/1.1\r\n");
    for (String line : fields.values())
      sb.append(line).append("\r\n");
    sb.append("\r\n");
    ByteArrayOutputStream req = new ByteArrayOutputStream();
    req.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    if (body != null)
      req.write(body);
    m_out.write(req.toByteArray());
    m_out.flush();
  }

  private void read(HTTPResponse r, String method, String file) throws IOException
  {
    String status;
    do
    {
      status = readLine(m_in);
      if (status == null)
        throw new IOException("Connection closed by " + m_host + " before a response");
      String[] parts = status.split(" ", 3);
      r.m_status = Integer.parseInt(parts[1]);
      r.m_reason = (parts.length > 2) ? parts[2] : "";
      r.m_fields.clear();
      for (String line = readLine(m_in); line != null && line.length() > 0; line = readLine(m_in))
      {
        int colon = line.indexOf(':');
        if (colon > 0)
          r.m_fields.add(new String[] { line.substring(0, colon).trim(),
              line.substring(colon + 1).trim() });
      }
    } while (r.m_status >= 100 && r.m_status < 200);
    String path = pathOf(file);
    for (String[] f : r.m_fields)
      if (f[0].equalsIgnoreCase("Set-Cookie"))
        CookieModule.received(f[1], m_host, path, m_context);
    boolean keep = !"close".equalsIgnoreCase(r.field("Connection"))
        && !(status.startsWith("HTTP/1.0") && !"keep-alive".equalsIgnoreCase(r.field("Connection")));
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    String length = r.field("Content-Length");
    if (method.equals("HEAD") || r.m_status == 204 || r.m_status == 304)
      ;
    else if ("chunked".equalsIgnoreCase(r.field("Transfer-Encoding")))
    {
      for (int size; (size = Integer.parseInt(readLine(m_in).split(";")[0].trim(), 16)) > 0;)
      {
        data.write(m_in.readNBytes(size));
        readLine(m_in);
      }
      while (readLine(m_in).length() > 0)
        ;
    } else if (length != null)
    {
      byte[] bytes = m_in.readNBytes(Integer.parseInt(length));
      if (bytes.length < Integer.parseInt(length))
        throw new IOException("Connection closed before the end of the body");
      data.write(bytes);
    } else
    {
      m_in.transferTo(data);
      keep = false;
    }
    r.m_data = data.toByteArray();
    if (!keep)
      closeSocket();
  }

  private static String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n')
      if (c != '\r')
        line.write(c);
    return (c == -1 && line.size() == 0) ? null : line.toString(StandardCharsets.ISO_8859_1);
  }

  private void closeSocket()
  {
    if (m_socket != null)
    {
      try
      {
        m_socket.close();
      } catch (IOException e)
      {
        // the socket is dropped either way
      }
      m_socket = null;
    }
  }

  /**
   * Closes the kept-alive socket.
   */
  public synchronized void stop()
  {
    closeSocket();
  }
}

/*
 * Stand-in for the HTTPClient library's HTTPResponse: the status, headers and body of one request,
 * read in full when the request is sent.
 */
package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HTTPResponse
{
  private final HTTPConnection m_conn;

  private final String m_method;

  private final String m_file;

  private final NVPair[] m_headers;

  private boolean m_done = false;

  int m_status;

  String m_reason;

  List<String[]> m_fields = new ArrayList<String[]>();

  byte[] m_data;

  int m_physical;

  HTTPResponse(HTTPConnection conn, String method, String file, NVPair[] headers)
  {
    m_conn = conn;
    m_method = method;
    m_file = file;
    m_headers = headers;
  }

  void send(byte[] body) throws IOException
  {
    m_conn.exchange(this, m_method, m_file, m_headers, body);
    m_done = true;
  }

  private void check() throws IOException
  {
    if (!m_done)
      throw new IOException("The request has not been sent: its body stream is still open");
  }

  public int getStatusCode() throws IOException, ModuleException
  {
    check();
    return m_status;
  }

  public String getReasonLine() throws IOException, ModuleException
  {
    check();
    return m_reason;
  }

  /**
   * The first value of the header, any case of its name, or null.
   */
  public String getHeader(String name) throws IOException, ModuleException
  {
    check();
    return field(name);
  }

  String field(String name)
  {
    for (String[] f : m_fields)
      if (f[0].equalsIgnoreCase(name))
        return f[1];
    return null;
  }

  public byte[] getData() throws IOException, ModuleException
  {
    check();
    return m_data;
  }

  public InputStream getInputStream() throws IOException, ModuleException
  {
    check();
    return new ByteArrayInputStream(m_data == null ? new byte[0] : m_data);
  }

  /**
   * How many sockets the connection had opened when this response was read.
   */
  public int getNumberOfPhysicalConnections()
  {
    return m_physical;
  }
}

/*
 * Stand-in for the HTTPClient library's HttpOutputStream: the body of a POST, written after the
 * request was made; closing it sends the request.
 */
package HTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HttpOutputStream extends ByteArrayOutputStream
{
  private final int m_length;

  private HTTPResponse m_response;

  public HttpOutputStream(int length)
  {
    super(length);
    m_length = length;
  }

  void setResponse(HTTPResponse response)
  {
    m_response = response;
  }

  /**
   * Sends the request once; the body must have the length given at construction.
   */
  public void close() throws IOException
  {
    if (m_response == null)
      return;
    HTTPResponse response = m_response;
    m_response = null;
    if (size() != m_length)
      throw new IOException("Body has " + size() + " bytes, " + m_length + " were announced");
    response.send(toByteArray());
  }
}

/* Stand-in for the HTTPClient library's URI: an absolute http or https address. */
package HTTPClient;

public class URI
{
  final java.net.URI m_uri;

  public URI(String spec) throws ParseException
  {
    try
    {
      m_uri = new java.net.URI(spec);
    } catch (java.net.URISyntaxException e)
    {
      throw new ParseException(e.getMessage());
    }
    if (m_uri.getScheme() == null || m_uri.getHost() == null)
      throw new ParseException("not an absolute URI: " + spec);
  }
}

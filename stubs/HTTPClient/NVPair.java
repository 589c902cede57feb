/* Stand-in for the HTTPClient library's NVPair: a header name and value. */
package HTTPClient;

public class NVPair
{
  final String m_name;

  final String m_value;

  public NVPair(String name, String value)
  {
    m_name = name;
    m_value = value;
  }
}

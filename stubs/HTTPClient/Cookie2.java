/* Stand-in for the HTTPClient library's Cookie2: one cookie with the host and path it is sent to. */
package HTTPClient;

import java.util.Date;

public class Cookie2
{
  final String m_name;

  final String m_value;

  final String m_domain;

  final String m_path;

  final Date m_expires;

  final boolean m_secure;

  public Cookie2(String name, String value, String domain, int[] ports, String path, Date expires,
      boolean discard, boolean secure, String comment, String commentUrl)
  {
    m_name = name;
    m_value = value;
    m_domain = domain.toLowerCase();
    m_path = (path == null) ? "/" : path;
    m_expires = expires;
    m_secure = secure;
  }

  /**
   * Parses one Set-Cookie header received from host for path; attributes other than Domain, Path,
   * Max-Age, Expires and Secure are ignored.
   */
  static Cookie2 parse(String header, String host, String path)
  {
    String[] parts = header.split(";");
    int eq = parts[0].indexOf('=');
    if (eq <= 0)
      return null;
    String domain = host;
    String cookiePath = path.substring(0, Math.max(path.lastIndexOf('/'), 0) + 1);
    Date expires = null;
    boolean secure = false;
    for (int i = 1; i < parts.length; i++)
    {
      String attr = parts[i].trim();
      int aeq = attr.indexOf('=');
      String name = (aeq < 0 ? attr : attr.substring(0, aeq)).trim().toLowerCase();
      String value = (aeq < 0) ? "" : attr.substring(aeq + 1).trim();
      if (name.equals("domain") && value.length() > 0)
        domain = value.startsWith(".") ? value.substring(1) : value;
      else if (name.equals("path") && value.startsWith("/"))
        cookiePath = value;
      else if (name.equals("max-age") || (name.equals("expires") && expires == null))
        try
        {
          // Expires in RFC 1123 form or with dashes (21-Oct-2026); a value that can't be read
          // leaves the cookie for the session
          expires = name.equals("max-age") ? new Date(System.currentTimeMillis() + 1000L
              * Long.parseLong(value)) : new Date(java.time.ZonedDateTime.parse(value.replaceFirst(
              "(\\d+)-(\\w+)-", "$1 $2 "), java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
              .toInstant().toEpochMilli());
        } catch (NumberFormatException | java.time.format.DateTimeParseException e)
        {
        }
      else if (name.equals("secure"))
        secure = true;
    }
    return new Cookie2(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim(), domain,
        null, cookiePath, expires, false, secure, null, null);
  }

  boolean hasExpired()
  {
    return m_expires != null && m_expires.getTime() <= System.currentTimeMillis();
  }

  /**
   * Sent to the host when it is the domain or lies under it, for paths under the cookie's path.
   */
  boolean matches(String host, String path, boolean secure)
  {
    host = host.toLowerCase();
    return (host.equals(m_domain) || host.endsWith("." + m_domain)) && path.startsWith(m_path)
        && (secure || !m_secure) && !hasExpired();
  }

  /** The same cookie: same name, domain and path. */
  boolean sameAs(Cookie2 other)
  {
    return m_name.equals(other.m_name) && m_domain.equals(other.m_domain)
        && m_path.equals(other.m_path);
  }
}

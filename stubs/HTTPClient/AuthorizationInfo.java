/*
 * Stand-in for the HTTPClient library's AuthorizationInfo: the basic credentials of each context,
 * by host, port and realm, answered when a server asks for that realm.
 */
package HTTPClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class AuthorizationInfo
{
  private static final Map<Object, Map<String, String>> s_auth = new HashMap<Object, Map<String, String>>();

  private static String key(String host, int port, String scheme, String realm)
  {
    return host.toLowerCase() + ":" + port + ":" + scheme.toLowerCase() + ":" + realm;
  }

  public static synchronized void addBasicAuthorization(String host, int port, String realm,
      String user, String pwd, Object context)
  {
    String cookie = Base64.getEncoder().encodeToString((user + ":" + pwd)
        .getBytes(StandardCharsets.ISO_8859_1));
    s_auth.computeIfAbsent(context, k -> new HashMap<String, String>()).put(
        key(host, port, "Basic", realm), "Basic " + cookie);
  }

  public static synchronized void removeAuthorization(String host, int port, String scheme,
      String realm, Object context)
  {
    Map<String, String> m = s_auth.get(context);
    if (m != null)
      m.remove(key(host, port, scheme, realm));
  }

  /**
   * Drops every credential of the context.
   */
  public static synchronized void removeAuthorization(Object context)
  {
    s_auth.remove(context);
  }

  /**
   * The Authorization header for a 401 whose WWW-Authenticate names a realm we hold, or null.
   */
  static synchronized String answer(String host, int port, String challenge, Object context)
  {
    Map<String, String> m = s_auth.get(context);
    if (m == null || challenge == null)
      return null;
    java.util.regex.Matcher r = java.util.regex.Pattern.compile(
        "^\\s*(\\w+)\\s+realm\\s*=\\s*\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE)
        .matcher(challenge);
    return r.find() ? m.get(key(host, port, r.group(1), r.group(2))) : null;
  }
}

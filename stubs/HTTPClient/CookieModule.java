/*
 * Stand-in for the HTTPClient library's CookieModule: keeps the cookies of each context, adds the
 * matching ones to requests and stores those that responses set.
 */
package HTTPClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CookieModule
{
  private static final Map<Object, List<Cookie2>> s_cookies = new HashMap<Object, List<Cookie2>>();

  private static CookiePolicyHandler s_policy = null;

  /**
   * With null, every cookie received is kept.
   */
  public static synchronized void setCookiePolicyHandler(CookiePolicyHandler handler)
  {
    s_policy = handler;
  }

  public static synchronized void discardAllCookies(Object context)
  {
    s_cookies.remove(context);
  }

  /**
   * Stores the cookie in the context, replacing one of the same name, domain and path; an expired
   * cookie removes that one.
   */
  public static synchronized void addCookie(Cookie2 cookie, Object context)
  {
    List<Cookie2> list = s_cookies.computeIfAbsent(context, k -> new ArrayList<Cookie2>());
    list.removeIf(c -> c.sameAs(cookie));
    if (!cookie.hasExpired())
      list.add(cookie);
  }

  static synchronized void received(String setCookie, String host, String path, Object context)
  {
    Cookie2 cookie = Cookie2.parse(setCookie, host, path);
    if (cookie != null && (s_policy == null || s_policy.acceptCookie(cookie)))
      addCookie(cookie, context);
  }

  /**
   * The Cookie header value for a request, or null when no cookie matches.
   */
  static synchronized String header(String host, String path, boolean secure, Object context)
  {
    List<Cookie2> list = s_cookies.get(context);
    if (list == null)
      return null;
    StringBuilder sb = new StringBuilder();
    for (Iterator<Cookie2> it = list.iterator(); it.hasNext();)
    {
      Cookie2 c = it.next();
      if (c.matches(host, path, secure))
        sb.append(sb.length() == 0 ? "" : "; ").append(c.m_name).append('=').append(c.m_value);
    }
    return (sb.length() == 0) ? null : sb.toString();
  }
}

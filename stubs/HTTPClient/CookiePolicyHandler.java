/* Stand-in for the HTTPClient library's cookie policy handler: decides which received cookies are kept. */
package HTTPClient;

public interface CookiePolicyHandler
{
  boolean acceptCookie(Cookie2 cookie);
}

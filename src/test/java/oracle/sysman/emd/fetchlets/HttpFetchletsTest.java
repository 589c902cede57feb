/*
 * Tests URLFetchlet, URLXMLFetchlet and HTTPClientGateway against one local HTTP server started
 * once for the class. Each context answers a fixed case: an echo of method and body, basic auth in
 * a named realm, cookies with and without dates, a 403, an echoed header, a redirect and an XML
 * page. s_base holds the server's address once it is bound and is used to build every request URL.
 * The cookie tests depend on a call without savecookies dropping the cookies kept for this server.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpFetchletsTest
{
  private static HttpServer s_server;

  private static String s_base;

  private static void answer(HttpExchange ex, int code, String body) throws java.io.IOException
  {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    // A length of -1 tells HttpExchange there is no body, so an empty reply is sent without one.
    ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  @BeforeClass
  public static void start() throws Exception
  {
    // Port 0 lets the system choose a free port; s_base is built afterwards from the port actually
    // bound.
    s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s_server.createContext("/page", ex -> answer(ex, 200, "hello " + ex.getRequestMethod() + " "
        + new String(ex.getRequestBody().readAllBytes())));
    // Only Basic credentials for u and p pass; any other request gets 401 with the realm inner.
    s_server.createContext("/auth", ex -> {
      String expected = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes());
      if (expected.equals(ex.getRequestHeaders().getFirst("Authorization")))
        answer(ex, 200, "secret");
      else
      {
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"inner\"");
        answer(ex, 401, "");
      }
    });
    s_server.createContext("/setcookie", ex -> {
      ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
      answer(ex, 200, "set");
    });
    // The first cookie has expired, the second expires in the future and the third has a Max-Age
    // that is not a number.
    s_server.createContext("/datedcookie", ex -> {
      ex.getResponseHeaders().add("Set-Cookie", "old=1; expires=Wed, 21-Oct-2015 07:28:00 GMT; path=/");
      ex.getResponseHeaders().add("Set-Cookie", "new=2; expires=Wed, 21-Oct-2099 07:28:00 GMT; path=/");
      ex.getResponseHeaders().add("Set-Cookie", "bad=3; Max-Age=abc; path=/");
      answer(ex, 200, "dated");
    });
    s_server.createContext("/showcookie", ex -> answer(ex, 200, "cookie="
        + ex.getRequestHeaders().getFirst("Cookie")));
    // The 403 also sets a cookie, and the error test checks that it is not sent back afterwards.
    s_server.createContext("/forbidden", ex -> {
      ex.getResponseHeaders().add("Set-Cookie", "denied=1; Path=/");
      answer(ex, 403, "no");
    });
    s_server.createContext("/showheader", ex -> answer(ex, 200, "x=" + ex.getRequestHeaders()
        .getFirst("X-Id")));
    // The redirect is only reported back; the gateway test checks that it is not followed.
    s_server.createContext("/moved", ex -> {
      ex.getResponseHeaders().add("Location", "/page");
      answer(ex, 302, "");
    });
    // Item c has no v child and other is not an item, so neither matches the pattern used in the
    // XML test.
    s_server.createContext("/xml", ex -> answer(ex, 200, "<list>\n  <item id=\"a\">\n"
        + "    <v>1</v>\n  </item>\n  <item id=\"b\"><v>2</v></item>\n  <item id=\"c\"/>\n  <other/>\n</list>"));
    s_server.start();
    s_base = "http://127.0.0.1:" + s_server.getAddress().getPort();
  }

  @AfterClass
  public static void stop()
  {
    s_server.stop(0);
  }

  private static String fetch(Properties p) throws FetchletException
  {
    // A fresh fetchlet is made on each call, and the page body is read from column 0 of the first
    // row.
    return ((ValueRow) new URLFetchlet().getMetric(p).getValueRows().get(0)).getValue(0);
  }

  private static Properties url(String path)
  {
    Properties p = new Properties();
    p.setProperty("url", s_base + path);
    return p;
  }

  @Test
  public void urlFetchletReturnsThePageAndSendsThePostBody() throws Exception
  {
    assertEquals("hello GET ", fetch(url("/page")));
    Properties p = url("/page");
    p.setProperty("postBody", "a=b");
    // Giving a postBody turns the request into a POST carrying that body.
    assertEquals("hello POST a=b", fetch(p));
  }

  @Test
  public void basicAuthAnswersOnlyItsRealm() throws Exception
  {
    Properties p = url("/auth");
    p.setProperty("authuser", "u");
    p.setProperty("authpwd", "p");
    p.setProperty("authrealm", "inner");
    assertEquals("secret", fetch(p));
    // The realm outer does not match the server's inner, and the host name changes to localhost;
    // the 401 then surfaces as an exception whose message starts with Unauthorized.
    p.setProperty("authrealm", "outer");
    p.setProperty("url", p.getProperty("url").replace("127.0.0.1", "localhost"));
    try
    {
      fetch(p);
      fail();
    } catch (FetchletException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Unauthorized: "));
    }
  }

  @Test
  public void cookiesAreKeptOnlyWithSaveCookies() throws Exception
  {
    // The same fetchlet is reused, so any cookie it kept from the first call would show in the
    // second.
    URLFetchlet f = new URLFetchlet();
    f.getMetric(url("/setcookie"));
    assertEquals("cookie=null", ((ValueRow) f.getMetric(url("/showcookie")).getValueRows().get(0))
        .getValue(0));
    Properties keep = url("/setcookie");
    keep.setProperty("savecookies", "true");
    f.getMetric(keep);
    keep.setProperty("url", s_base + "/showcookie");
    assertEquals("cookie=sid=42", ((ValueRow) f.getMetric(keep).getValueRows().get(0)).getValue(0));
  }

  @Test
  public void aDashedCookieDateIsReadAndAnUnreadableMaxAgeKeepsTheCookie() throws Exception
  {
    fetch(url("/page")); // without savecookies the cookies kept for this server are dropped
    Properties keep = url("/datedcookie");
    keep.setProperty("savecookies", "true");
    assertEquals("dated", fetch(keep));
    keep.setProperty("url", s_base + "/showcookie");
    // Worked example: old expired in 2015 and is dropped, new is kept, and bad is kept although
    // its Max-Age cannot be read.
    assertEquals("cookie=new=2; bad=3", fetch(keep));
  }

  @Test
  public void missingUrlAndForbiddenPageAreErrors() throws Exception
  {
    try
    {
      fetch(new Properties());
      fail();
    } catch (FetchletException e)
    {
      assertEquals("missing url", e.getMessage());
    }
    try
    {
      fetch(url("/forbidden"));
      fail();
    } catch (FetchletException e)
    {
      assertEquals("Forbidden: " + s_base + "/forbidden", e.getMessage());
    }
    // After the forbidden page no cookie reaches the server.
    assertEquals("cookie=null", fetch(url("/showcookie")));
  }

  @Test
  public void headersAreSentOnlyWithTheCallThatGivesThem() throws Exception
  {
    URLFetchlet f = new URLFetchlet();
    Properties p = url("/showheader");
    p.setProperty("headers", "X-Id:7");
    assertEquals("x=7", ((ValueRow) f.getMetric(p).getValueRows().get(0)).getValue(0));
    // The header given to the first call is not sent again on a call that does not give it.
    assertEquals("x=null", ((ValueRow) f.getMetric(url("/showheader")).getValueRows().get(0))
        .getValue(0));
  }

  @Test
  public void urlXmlFetchletGrabsStarsOfMatchingElements() throws Exception
  {
    Properties p = url("/xml");
    // Each star captures a value; the response indents its lines differently from the pattern and
    // item b has none, yet items a and b both match.
    p.setProperty("pattern", "<item id=\"*\">\n  <v>*</v>\n</item>");
    // generateKey puts a running row number in front, so items a and b give rows 0 and 1.
    p.setProperty("generateKey", "true");
    MetricResult r = new URLXMLFetchlet().getMetric(p);
    assertEquals(2, r.getValueRows().size());
    assertEquals("[0, a, 1]", ((ValueRow) r.getValueRows().get(0)).getValues().toString());
    assertEquals("[1, b, 2]", ((ValueRow) r.getValueRows().get(1)).getValues().toString());
    p.remove("pattern");
    try
    {
      new URLXMLFetchlet().getMetric(p);
      fail();
    } catch (FetchletException e)
    {
      assertEquals("missing pattern", e.getMessage());
    }
  }

  @Test
  public void gatewayFetchesAPageItsHeadersAndLeavesRedirectsToTheCaller() throws Exception
  {
    HTTPClientGateway.initConnection("c1", "http", "127.0.0.1", s_server.getAddress().getPort(), 0);
    HTTPClientGateway.setContext("c1", "ctx1");
    HTTPClientGateway.setTimeout("c1", 5000, 5000);
    // sendRequest returns a handle that the later calls use to read this response.
    String resp = HTTPClientGateway.sendRequest("c1", "/page", "GET", null, null, null);
    assertEquals(200, HTTPClientGateway.getResponseCode(resp));
    // "hello GET " is ten bytes long.
    assertEquals("10", HTTPClientGateway.getHeader(resp, "Content-Length"));
    ByteBlock block = HTTPClientGateway.readBytes(resp, 100);
    assertEquals("hello GET ", new String(block.bytes, 0, block.size));
    // Once the body has been read, the next read returns no bytes.
    assertNull(HTTPClientGateway.readBytes(resp, 100).bytes);
    String moved = HTTPClientGateway.sendRequest("c1", "/moved", "GET", null, null, null);
    assertEquals(302, HTTPClientGateway.getResponseCode(moved));
    assertEquals("/page", HTTPClientGateway.getHeader(moved, "Location"));
    // Both requests went through connection c1, and the count read through the second response is
    // 1.
    assertEquals(1, HTTPClientGateway.getNumConnections(moved));
    // The response and the connection are removed so no gateway state is left behind for other
    // tests.
    HTTPClientGateway.removeResponse(resp);
    HTTPClientGateway.removeConnection("c1");
  }
}

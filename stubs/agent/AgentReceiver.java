/*
 * Stands in for the agent's receiving end of EMDClient posts: listens on 127.0.0.1:<port>, prints
 * the child id, request id and body of each POST and answers 200. Given a key, it checks the
 * X-ORCL-EMAK header and answers X-ORCL-EMRS: KEY_MISMATCH to another key, SUCCESS to that one.
 * Usage: java agent.AgentReceiver <port> [key]
 */
package agent;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AgentReceiver
{
  public static HttpServer start(int port, final String key, final PrintStream out) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", (HttpExchange ex) -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String given = ex.getRequestHeaders().getFirst("X-ORCL-EMAK");
      boolean ok = (key == null) || key.equals(given);
      synchronized (out)
      {
        out.println("POST " + ex.getRequestURI().getQuery() + " key=" + given
            + (ok ? "" : " (mismatch)"));
        out.println(body);
      }
      if (key != null)
        ex.getResponseHeaders().add("X-ORCL-EMRS", ok ? "SUCCESS" : "KEY_MISMATCH");
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException
  {
    HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, System.out);
    System.out.println("Agent receiver listening on 127.0.0.1:" + server.getAddress().getPort());
  }
}

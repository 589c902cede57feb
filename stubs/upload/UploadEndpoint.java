/*
 * Stands in for the upload endpoint of the management server: listens on 127.0.0.1:<port>, stores
 * each POSTed body as upload-<n> in <dir>, prints the type, key (X-ORCL-EMAK) and agent URL
 * (X-ORCL-EMUR) it received, and answers EM_UPLOAD_NOTIF_RESPONSE: SUCCESS. Given a key, another
 * key gets X-ORCL-EMRS: FAILURE and nothing is stored. Given a PKCS12 key store and its password,
 * it serves https.
 * Usage: java upload.UploadEndpoint <port> <dir> [key|-] [keystore.p12 password]
 */
package upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class UploadEndpoint
{
  public static HttpServer start(int port, final File dir, final String key, String keyStore,
      String password, final PrintStream out) throws Exception
  {
    InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
    HttpServer server;
    if (keyStore == null)
      server = HttpServer.create(addr, 0);
    else
    {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keyStore))
      {
        ks.load(in, password.toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, password.toCharArray());
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(kmf.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(addr, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(ctx));
      server = https;
    }
    final AtomicInteger count = new AtomicInteger();
    server.createContext("/", ex -> {
      byte[] body = ex.getRequestBody().readAllBytes();
      String query = ex.getRequestURI().getQuery();
      String type = query.substring(query.indexOf("type=") + 5);
      String given = ex.getRequestHeaders().getFirst("X-ORCL-EMAK");
      out.println("upload type=" + type + " key=" + given + " agent="
          + ex.getRequestHeaders().getFirst("X-ORCL-EMUR") + " bytes=" + body.length);
      if (key != null && !key.equals(given))
        ex.getResponseHeaders().add("X-ORCL-EMRS", "FAILURE");
      else
      {
        Files.write(new File(dir, "upload-" + count.incrementAndGet()).toPath(), body);
        ex.getResponseHeaders().add("X-ORCL-EMRS", "SUCCESS");
        ex.getResponseHeaders().add("EM_UPLOAD_NOTIF_RESPONSE", "SUCCESS");
      }
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    String key = (args.length > 2 && !args[2].equals("-")) ? args[2] : null;
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), key,
        args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null, System.out);
    System.out.println("Upload endpoint listening on 127.0.0.1:" + server.getAddress().getPort());
  }
}

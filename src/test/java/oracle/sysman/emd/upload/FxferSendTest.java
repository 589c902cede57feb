package oracle.sysman.emd.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.Certificate;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class FxferSendTest
{
  private final File m_dir = Files.createTempDirectory("upload").toFile();

  private final ByteArrayOutputStream m_seen = new ByteArrayOutputStream();

  private HttpServer m_server;

  public FxferSendTest() throws IOException
  {
  }

  @After
  public void stop()
  {
    m_server.stop(0);
    System.clearProperty("EMD_SECURE_KEY");
  }

  private File upload(String key) throws Exception
  {
    m_server = upload.UploadEndpoint.start(0, m_dir, key, null, null, new PrintStream(m_seen, true));
    File file = new File(m_dir, "in.xml");
    Files.write(file.toPath(), "<UPLOAD X=\"1\" EMD_URL=\"https://agent:3872/emd/main\">\n<a/>\n"
        .getBytes());
    FxferSend.sendDataFile(file, new URL("http://127.0.0.1:" + m_server.getAddress().getPort()
        + "/em/upload"), (Certificate[]) null);
    return file;
  }

  @Test
  public void uploadStoresTheFileAndSendsKeyTypeAndAgentUrl() throws Exception
  {
    File file = upload(null);
    assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(m_dir,
        "upload-1").toPath()));
    assertEquals("upload type=data key=foobarxy agent=https://agent:3872/emd/main bytes="
        + file.length() + "\n", m_seen.toString());
  }

  @Test
  public void aWrongKeyFailsTheHandshake() throws Exception
  {
    try
    {
      upload("expected");
      fail();
    } catch (IOException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Handshake failedFAILURE"));
    }
    System.setProperty("EMD_SECURE_KEY", "expected");
    m_server.stop(0);
    upload("expected");
  }

  @Test
  public void aPemFileWithTwoCertificatesGivesBoth() throws Exception
  {
    m_server = HttpServer.create();
    ByteArrayOutputStream pem = new ByteArrayOutputStream();
    for (String alias : new String[] { "one", "two" })
    {
      String keytool = System.getProperty("java.home") + "/bin/keytool";
      String ks = new File(m_dir, alias + ".p12").getPath();
      new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname",
          "CN=" + alias, "-storetype", "PKCS12", "-keystore", ks, "-storepass", "changeit")
          .start().waitFor();
      Process p = new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", alias,
          "-keystore", ks, "-storepass", "changeit").start();
      pem.write(p.getInputStream().readAllBytes());
    }
    File file = new File(m_dir, "two.pem");
    Files.write(file.toPath(), pem.toByteArray());
    Certificate[] certs = FxferSend.getCertificateList(file.getPath());
    assertEquals(2, certs.length);
    assertTrue(certs[1].toString().contains("CN=two"));
  }
}

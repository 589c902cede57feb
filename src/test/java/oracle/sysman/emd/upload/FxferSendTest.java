/*
 * Tests FxferSend against an UploadEndpoint started on a free port, which stores each received
 * file in the test's temp directory as upload-N and logs one line per upload. Each test starts the
 * endpoint through endpoint or upload, and stop closes it and clears EMD_SECURE_KEY so no later
 * test inherits the key.
 */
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

import oracle.sysman.emd.fetchlets.Run;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class FxferSendTest
{
  /**
   * JUnit builds a new instance per test, so each test gets its own directory.
   */
  private final File m_dir = Files.createTempDirectory("upload").toFile();

  private final ByteArrayOutputStream m_seen = new ByteArrayOutputStream();

  private HttpServer m_server;

  /**
   * Declared only because the field initializer above can throw IOException, which every
   * constructor must then declare.
   */
  public FxferSendTest() throws IOException
  {
  }

  @After
  public void stop()
  {
    m_server.stop(0);
    System.clearProperty("EMD_SECURE_KEY");
  }

  /** Starts the endpoint and writes the file to send. */
  private File endpoint(String key) throws Exception
  {
    m_server = upload.UploadEndpoint.start(0, m_dir, key, null, null, new PrintStream(m_seen, true));
    File file = new File(m_dir, "in.xml");
    Files.write(file.toPath(), "<UPLOAD X=\"1\" EMD_URL=\"https://agent:3872/emd/main\">\n<a/>\n"
        .getBytes());
    return file;
  }

  private String url()
  {
    return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/em/upload";
  }

  private File upload(String key) throws Exception
  {
    File file = endpoint(key);
    FxferSend.sendDataFile(file, new URL(url()), (Certificate[]) null);
    return file;
  }

  @Test
  public void uploadStoresTheFileAndSendsKeyTypeAndAgentUrl() throws Exception
  {
    File file = upload(null);
    assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(m_dir,
        "upload-1").toPath()));
    // agent repeats the EMD_URL attribute of the file's UPLOAD element, and bytes the file's
    // length.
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
    // The sender takes its key from EMD_SECURE_KEY, so once it matches, a fresh endpoint accepts;
    // the old one is stopped first because stop only closes the latest m_server.
    System.setProperty("EMD_SECURE_KEY", "expected");
    m_server.stop(0);
    upload("expected");
  }

  @Test
  public void mainSendsTheFileCountTimesAndWantsFourArguments() throws Exception
  {
    File file = endpoint(null);
    String cert = new File(m_dir, "none.pem").getPath(); // an http upload needs no certificate
    // Count 2 sends the file twice, stored as upload-1 and upload-2.
    String out = Run.main("", FxferSend.class.getName(), file.getPath(), url(), cert, "2");
    assertTrue(out, out.contains("Success send file, 1 size=" + file.length()));
    for (String copy : new String[] { "upload-1", "upload-2" })
      assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(m_dir,
          copy).toPath()));
    // With three arguments main prints only the usage line.
    assertEquals("Usage: FxferSend <FileName> <url> <certLoc> <count>\n", Run.main("",
        FxferSend.class.getName(), file.getPath(), url(), cert));
  }
}

/*
 * Runs OneJavaProc in its own JVM with a temp directory, the URL of an AgentReceiver on a free
 * port and child id 7, feeds it request blocks on stdin, and compares what the receiver logged.
 * Each block opens with REQ_<id>=<fetchlet class> and ends at a blank line.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OneJavaProcTest
{
  private String run(String requests) throws Exception
  {
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    HttpServer server = agent.AgentReceiver.start(0, null, new PrintStream(seen, true));
    try
    {
      Run.main(requests, "oracle.sysman.emd.fetchlets.OneJavaProc",
          java.nio.file.Files.createTempDirectory("emd").toString(), "http://127.0.0.1:"
              + server.getAddress().getPort() + "/emd/main", "7");
    } finally
    {
      // Stopped in finally, so a failing run still frees the port.
      server.stop(0);
    }
    return seen.toString();
  }

  @Test
  public void postsTheAcknowledgementThenEachResultOrError() throws Exception
  {
    String seen = run("REQ_5=oracle.sysman.emd.fetchlets.JavaWrapperFetchlet\n"
        + "class=example.ExampleRows\nmethod=rows\nnames=a,bb\n\nREQ_6=no.Such\nx=1\n\n");
    // Request 0 is the process's own restart notice, posted before any block is handled.
    assertEquals("POST childId=7&reqId=0 key=null\n<GetMDRes>\n"
        + "<Error code=\"3\">Java Process restarted</Error>\n</GetMDRes>\n\n"
        + "POST childId=7&reqId=5 key=null\n<GetMDRes>\n<Result>\n"
        + "<Row><V>a</V><V>1</V></Row>\n<Row><V>bb</V><V>2</V></Row>\n</Result>\n</GetMDRes>\n\n"
        + "POST childId=7&reqId=6 key=null\n<GetMDRes>\n<Error code=\"3\">fetchlet class not "
        + "found:no.Such, please check -classpath and jar files</Error>\n</GetMDRes>\n\n", seen);
  }

  @Test
  public void skipsBadRequestLinesAndPropertyLinesAndKeepsMultiLineValues() throws Exception
  {
    String seen = run("nonsense\nREQ_x=a.B\nREQ_9\nREQ_3=oracle.sysman.emd.fetchlets."
        + "JavaWrapperFetchlet\nclass=example.ExampleRows\nno equals\nmethod=rows\n"
        + "names=__BeginProp__\np,q\n__EndProp__\n\n");
    // Two posts, the restart notice and request 3: nonsense, REQ_x and REQ_9 are dropped as
    // request lines and "no equals" as a property line.
    assertEquals(2, seen.split("POST ").length - 1);
    // The value between the markers keeps its newline, so the second name is q followed by a
    // newline.
    assertEquals(true, seen.contains("reqId=3 key=null\n<GetMDRes>\n<Result>\n<Row><V>p</V><V>1</V>"
        + "</Row>\n<Row><V>q\n</V><V>2</V></Row>"));
  }
}

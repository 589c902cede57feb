package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class MQFetchletTest
{
  @Test
  public void responseAgainstAClosedPortIsZeroInColumnZero() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    String out = Run.main("JARPath=\nmetric=Response\nMachineName=127.0.0.1\nPort=" + port + "\n",
        "oracle.sysman.emd.fetchlets.FetchletWrapper", "oracle.sysman.emd.fetchlets.MQFetchlet",
        java.nio.file.Files.createTempDirectory("mq").toString());
    assertEquals("<GetMDRes>\n<Result>\n<Row><V>0</V></Row>\n</Result>\n</GetMDRes>\n", out);
  }
}

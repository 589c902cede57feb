/*
 * Runs MQFetchlet once in its own JVM through FetchletWrapper, with the request as properties text
 * on stdin, and once directly, where PCFMessageAgent's static fields supply the replies and keep
 * the last request. The direct test changes one property set between calls, so each assertion
 * shows one option acting on the same three replies.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;

import java.util.Properties;


import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import org.junit.Test;

public class MQFetchletTest
{
  @Test
  public void responseAgainstAClosedPortIsZeroInColumnZero() throws Exception
  {
    int port;
    port = Run.freePort();
    String out = Run.main("JARPath=\nmetric=Response\nMachineName=127.0.0.1\nPort=" + port + "\n",
        "oracle.sysman.emd.fetchlets.FetchletWrapper", "oracle.sysman.emd.fetchlets.MQFetchlet",
        java.nio.file.Files.createTempDirectory("mq").toString());
    assertEquals("<GetMDRes>\n<Result>\n<Row><V>0</V></Row>\n</Result>\n</GetMDRes>\n", out);
  }

  /**
   * Builds one reply under the command id that COMMAND gives, with the parameter ids that
   * ATTRIBUTES labels name, depth and type.
   */
  private static PCFMessage reply(String queue, int depth, int type)
  {
    PCFMessage m = new PCFMessage(13);
    m.addParameter(2016, queue);
    m.addParameter(3, depth);
    m.addParameter(20, type);
    return m;
  }

  private static String rows(Properties p) throws Exception
  {
    return Run.rows(new MQFetchlet().getMetric(p));
  }

  @Test
  public void pcfRepliesBecomeRowsOfTheAttributesWithLabelsFiltersAndKeys() throws Exception
  {
    PCFMessageAgent.s_port = 1414;
    PCFMessageAgent.s_replies = new PCFMessage[] { reply("Q1", 5, 1), reply("Q2", 0, 3),
        reply("Q1", 7, 1) };
    Properties p = new Properties();
    p.setProperty("JARPath", "");
    p.setProperty("metric", "QueueStatus");
    p.setProperty("MachineName", "127.0.0.1");
    p.setProperty("Port", "1414");
    p.setProperty("COMMAND", "13");
    p.setProperty("parameters", "string,2016,*;int,20,1001");
    p.setProperty("ATTRIBUTES", "name,2016;depth,3;type,20");
    p.setProperty("ValueMap", "20,1,Local,3,Alias");
    assertEquals("[Q1, 5, Local][Q2, 0, Alias][Q1, 7, Local]", rows(p));
    assertEquals("*", PCFMessageAgent.s_lastRequest.getParameterValue(2016));
    p.setProperty("Filter", "20,1");
    assertEquals("[Q1, 5, Local][Q1, 7, Local]", rows(p));
    // Key 2016 keeps the first Q1 (depth 5) and drops the later one; the blank key below keeps
    // both, and with 1 gone from ValueMap the type shows raw as 1.
    p.setProperty("key", "2016");
    assertEquals("[Q1, 5, Local]", rows(p));
    p.setProperty("key", " ");
    p.setProperty("ValueMap", "20,3,Alias");
    assertEquals("[Q1, 5, 1][Q1, 7, 1]", rows(p));
  }
}

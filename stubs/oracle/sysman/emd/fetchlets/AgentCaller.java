/*
 * Stands in for the agent, which calls FetchletWrapper.getMetric in-process: reads the properties
 * text from stdin, calls getMetric(class, stateDir, text) and prints the XML it returns.
 * Usage: AgentCaller <fetchlet class> <agent state dir>
 */
package oracle.sysman.emd.fetchlets;

import java.nio.charset.StandardCharsets;

public class AgentCaller
{
  public static void main(String[] args) throws Exception
  {
    String text = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
    System.out.print(FetchletWrapper.getMetric(args[0], args[1], text));
  }
}

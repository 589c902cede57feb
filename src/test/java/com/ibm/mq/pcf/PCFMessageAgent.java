package com.ibm.mq.pcf;

/**
 * Test double of the MQ client's PCFMessageAgent (no queue manager runs here): on the tests'
 * class path it shadows the client's class and answers every command with the replies a test
 * sets; a port other than s_port is refused.
 */
public class PCFMessageAgent
{
  public static int s_port;

  public static PCFMessage[] s_replies;

  public static PCFMessage s_lastRequest;

  public PCFMessageAgent(String host, int port, String channel) throws java.io.IOException
  {
    if (port != s_port)
      throw new java.net.ConnectException("Connection refused: " + host + ":" + port);
  }

  public PCFMessage[] send(PCFMessage request)
  {
    s_lastRequest = request;
    return s_replies;
  }

  public void disconnect()
  {
  }
}

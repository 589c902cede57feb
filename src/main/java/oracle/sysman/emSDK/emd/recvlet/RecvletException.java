package oracle.sysman.emSDK.emd.recvlet;

import java.io.PrintWriter;

/**
 * A recvlet's failure, with the error code that crosses to and from native code.
 */
public class RecvletException extends Exception
{
  private int m_errCode = -1;

  public RecvletException(String message)
  {
    super(message);
  }

  public void setErrCode(int errCode)
  {
    m_errCode = errCode;
  }

  /**
   * Writes "&lt;code&gt;message", the form RecvletCallbacksImpl reads back.
   */
  public void printEx(PrintWriter pw)
  {
    pw.print("<" + m_errCode + ">" + getMessage());
    pw.flush();
  }
}

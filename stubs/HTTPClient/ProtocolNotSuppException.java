/* Stand-in for the HTTPClient library's ProtocolNotSuppException: a scheme other than http or https. */
package HTTPClient;

import java.io.IOException;

public class ProtocolNotSuppException extends IOException
{
  public ProtocolNotSuppException(String message)
  {
    super(message);
  }
}

/* Stand-in for the HTTPClient library's ParseException, written from its callers in this project. */
package HTTPClient;

public class ParseException extends Exception
{
  public ParseException(String message)
  {
    super(message);
  }
}

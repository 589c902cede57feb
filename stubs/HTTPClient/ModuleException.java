/* Stand-in for the HTTPClient library's ModuleException, written from its callers in this project. */
package HTTPClient;

public class ModuleException extends Exception
{
  public ModuleException(String message)
  {
    super(message);
  }
}

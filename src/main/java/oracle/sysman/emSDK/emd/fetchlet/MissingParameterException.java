package oracle.sysman.emSDK.emd.fetchlet;

/**
 * A required fetchlet property is absent.
 */
public class MissingParameterException extends FetchletException
{
  public MissingParameterException(String message)
  {
    super(message);
  }
}

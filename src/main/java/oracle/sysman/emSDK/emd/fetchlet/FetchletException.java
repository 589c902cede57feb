package oracle.sysman.emSDK.emd.fetchlet;

import oracle.sysman.emSDK.emd.dtd.MetricResult;

/**
 * A fetchlet's failure, with the exception that caused it. The rows collected so far are accepted
 * and not kept: nothing reads them back.
 */
public class FetchletException extends Exception
{
  private Throwable m_nested;

  public FetchletException(String message)
  {
    this(message, null, null);
  }

  public FetchletException(Throwable nested)
  {
    this(nested, null);
  }

  public FetchletException(Throwable nested, MetricResult result)
  {
    this(nested == null ? null : nested.toString(), nested, result);
  }

  public FetchletException(String message, MetricResult result)
  {
    this(message, null, result);
  }

  public FetchletException(String message, Throwable nested, MetricResult result)
  {
    super(message, nested);
    m_nested = nested;
  }

  public Throwable getNestedException()
  {
    return m_nested;
  }
}

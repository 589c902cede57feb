/* Stand-in for the application server's ConnectorException: the admin connection failed. */
package com.ibm.websphere.management.exception;

public class ConnectorException extends Exception
{
  public ConnectorException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

/* Stand-in for the identity manager's tcCryptoException: a value that can't be (de)ciphered. */
package com.thortech.xl.crypto;

public class tcCryptoException extends Exception
{
  public tcCryptoException(Throwable cause)
  {
    super(cause.toString(), cause);
  }
}

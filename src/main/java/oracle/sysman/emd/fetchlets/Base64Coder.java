package oracle.sysman.emd.fetchlets;

import java.util.Base64;

/**
 * Base64 decoding of recorded sessions; line breaks in the text are ignored.
 */
public class Base64Coder
{
  public static byte[] decode(String text)
  {
    return Base64.getMimeDecoder().decode(text);
  }
}

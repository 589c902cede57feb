package oracle.sysman.util.jdk;

/**
 * String helpers.
 */
public class StringUtil
{
  /**
   * Turns hex digits into bytes, two digits a byte: "0aff" gives {10, -1}.
   */
  public static byte[] asciiStringToByteArray(String hex)
  {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return bytes;
  }
}

package oracle.sysman.util.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deciphers the agent key kept in repoconn.ora: AES-128 in ECB mode with PKCS5 padding, under the
 * key KEY_HEX. A commKey value is made with
 * <code>printf %s KEY | openssl enc -aes-128-ecb -K 656d642d6167656e742d6b65792d3031 | xxd -p -c 256</code>.
 */
public class Verifier
{
  private static final String KEY_HEX = "656d642d6167656e742d6b65792d3031";

  public static String decypherBytes(byte[] encrypted) throws GeneralSecurityException
  {
    byte[] key = oracle.sysman.util.jdk.StringUtil.asciiStringToByteArray(KEY_HEX);
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
    return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
  }
}

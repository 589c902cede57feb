/*
 * Stand-in for the identity manager's tcCryptoUtil: AES in ECB mode with PKCS5 padding, under the
 * first 16 bytes of the SHA-256 of the key name, Base64 text. Its main enciphers its argument for
 * filling the remote-manager table: java com.thortech.xl.crypto.tcCryptoUtil <text>.
 */
package com.thortech.xl.crypto;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class tcCryptoUtil
{
  private static byte[] run(int mode, byte[] in, String keyName) throws tcCryptoException
  {
    try
    {
      byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyName.getBytes("UTF-8")), 16);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(mode, new SecretKeySpec(key, "AES"));
      return cipher.doFinal(in);
    } catch (Exception e)
    {
      throw new tcCryptoException(e);
    }
  }

  public static String decrypt(String text, String keyName, String encoding) throws tcCryptoException
  {
    try
    {
      return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text), keyName), encoding);
    } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e)
    {
      throw new tcCryptoException(e);
    }
  }

  public static String encrypt(String text, String keyName, String encoding) throws tcCryptoException
  {
    try
    {
      return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(encoding), keyName));
    } catch (java.io.UnsupportedEncodingException e)
    {
      throw new tcCryptoException(e);
    }
  }

  public static void main(String[] args) throws tcCryptoException
  {
    System.out.println(encrypt(args[0], "DBSecretKey", "UTF-8"));
  }
}

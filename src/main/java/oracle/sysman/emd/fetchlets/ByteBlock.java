/*
 * Pairs a public byte array with a separate public int size, both set directly by callers.
 */
package oracle.sysman.emd.fetchlets;

public class ByteBlock
{
  public byte[] bytes = null;
  public int    size = 0;
}

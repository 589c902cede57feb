package oracle.sysman.emSDK.util.jdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtil
{
  /**
   * Writes exactly the file's bytes to the stream, which stays open.
   */
  public static void appendFile(OutputStream out, File file) throws IOException
  {
    try (InputStream in = new FileInputStream(file))
    {
      in.transferTo(out);
    }
  }
}

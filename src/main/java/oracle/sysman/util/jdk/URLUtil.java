/*
 * Builds a java.net.URL from the given string and lets a MalformedURLException for a bad spec
 * reach the caller.
 */
package oracle.sysman.util.jdk;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers.
 */
public class URLUtil
{
  public static URL getURL(String spec) throws MalformedURLException
  {
    return new URL(spec);
  }
}

package oracle.sysman.emSDK.util.jdk;

/**
 * The platform id of this machine, as the agent numbers platforms.
 */
public class Platform
{
  /** Windows, whose native libraries carry the "ora" prefix. */
  public static final int WINDOWS = 912;

  /** Any platform without the prefix. */
  private static final int OTHER = 46;

  public static int getCurPlatform()
  {
    return System.getProperty("os.name", "").startsWith("Windows") ? WINDOWS : OTHER;
  }
}

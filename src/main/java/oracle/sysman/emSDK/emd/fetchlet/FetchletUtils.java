package oracle.sysman.emSDK.emd.fetchlet;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

/**
 * Logging set-up for the Java side of the agent.
 */
public class FetchletUtils
{
  private static final String LOG_FILE = "sysman" + File.separator + "log" + File.separator
      + "emagent_java.log";

  /**
   * Logs at INFO to sysman/log/emagent_java.log under the agent state directory, or to stderr when
   * that file can't be written. Nothing goes to the real stdout.
   */
  public static void initLogging(String agentStateDir)
  {
    Category root = Category.getRoot();
    root.setLevel(Level.INFO);
    PatternLayout layout = new PatternLayout("%d %-5p %c - %m%n");
    try
    {
      File log = new File(agentStateDir, LOG_FILE);
      log.getParentFile().mkdirs();
      root.addAppender(new FileAppender(layout, log.getPath(), true));
    } catch (IOException e)
    {
      org.apache.log4j.ConsoleAppender err = new org.apache.log4j.ConsoleAppender(layout,
          org.apache.log4j.ConsoleAppender.SYSTEM_ERR);
      BasicConfigurator.configure(err);
    }
  }
}

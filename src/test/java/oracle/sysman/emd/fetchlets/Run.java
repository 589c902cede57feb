package oracle.sysman.emd.fetchlets;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Runs a main class of the build in a JVM of its own, as the agent starts it, and returns its
 * stdout.
 */
public class Run
{
  public static String main(String stdin, String... args) throws Exception
  {
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    // without the tests' own classes, so that test doubles stay out of the program's run
    cmd[2] = System.getProperty("java.class.path").replaceAll("[^" + File.pathSeparator
        + "]*test-classes" + File.pathSeparator + "?", "");
    cmd[3] = "-Djava.library.path=" + System.getProperty("java.library.path");
    System.arraycopy(args, 0, cmd, 4, args.length);
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    return out;
  }

  /** A loopback port that nothing listens on at the moment of the call. */
  public static int freePort() throws java.io.IOException
  {
    try (java.net.ServerSocket s = new java.net.ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  /** The rows of a result, each as the list of its values. */
  public static String rows(oracle.sysman.emSDK.emd.dtd.MetricResult result)
  {
    StringBuilder sb = new StringBuilder();
    for (Object row : result.getValueRows())
      sb.append(((oracle.sysman.emSDK.emd.dtd.ValueRow) row).getValues());
    return sb.toString();
  }
}

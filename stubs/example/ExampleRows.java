/*
 * Stands in for a user's own class that JavaWrapperFetchlet calls: its method returns one row per
 * name in the property "names" (comma-separated), with the name and its length.
 */
package example;

import java.util.Properties;

public class ExampleRows
{
  public static String[][] rows(Properties props)
  {
    String[] names = props.getProperty("names", "").split(",");
    String[][] rows = new String[names.length][];
    for (int i = 0; i < names.length; i++)
      rows[i] = new String[] { names[i], String.valueOf(names[i].length()) };
    return rows;
  }
}

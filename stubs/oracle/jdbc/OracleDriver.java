/*
 * Stand-in JDBC driver under the name oracle.jdbc.OracleDriver (the real driver is the maker's).
 * It accepts jdbc:oracle:thin:@host:port:db and hands the connection on to the database whose URL
 * the system property oracle.jdbc.delegate gives, with {host}, {port} and {db} filled in, e.g.
 * -Doracle.jdbc.delegate=jdbc:postgresql://{host}:{port}/{db}.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  private static final String PREFIX = "jdbc:oracle:thin:@";

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX) && url.substring(PREFIX.length()).split(":").length == 3;
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String target = System.getProperty("oracle.jdbc.delegate");
    if (target == null)
      throw new SQLException("Set -Doracle.jdbc.delegate to the database that serves " + url);
    String[] parts = url.substring(PREFIX.length()).split(":");
    return DriverManager.getConnection(target.replace("{host}", parts[0])
        .replace("{port}", parts[1]).replace("{db}", parts[2]), info);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}

/*
 * Tests JDBCFetchlet and JDBCSQLFetchlet against a named in-memory H2 database. tables creates two
 * tables and a function alias once for the class, and s_keep stays open until drop so the database
 * lives on while the fetchlets open and close their own connections. timing builds properties for
 * the timing fetchlet and sql for the statement fetchlet. A proxy driver stands in for a database
 * with result-set out parameters, and its last test checks that connection properties reach the
 * driver.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JDBCFetchletsTest
{
  private static final String URL = "jdbc:h2:mem:jdbcfetchlets";

  private static Connection s_keep;

  @BeforeClass
  public static void tables() throws Exception
  {
    // An H2 in-memory database is dropped when its last connection closes, so this connection
    // keeps the tables alive for all tests.
    s_keep = DriverManager.getConnection(URL, "sa", "pw");
    // The alias lets SQL call the static rowsFrom method below by the name rows_from.
    s_keep.createStatement().execute("create table t(id int, name varchar(10));"
        + "insert into t values (1, 'one'), (2, 'two');"
        + "create table e(id int);"
        + "create alias rows_from for '" + JDBCFetchletsTest.class.getName() + ".rowsFrom'");
  }

  @AfterClass
  public static void drop() throws Exception
  {
    s_keep.close();
  }

  /** A function that returns the rows of t with an id of at least min, as a result set. */
  public static ResultSet rowsFrom(Connection conn, int min) throws Exception
  {
    // H2 passes the current connection as the first argument to an alias method whose first
    // parameter is a Connection, so callers give only min.
    java.sql.PreparedStatement ps = conn.prepareStatement("select name from t where id >= ?");
    ps.setInt(1, min);
    return ps.executeQuery();
  }

  private static List<String> row(Vector rows, int i)
  {
    return ((ValueRow) rows.get(i)).getValues();
  }

  private Properties timing(String statement)
  {
    Properties p = new Properties();
    p.setProperty("connstring", URL);
    p.setProperty("classstring", "org.h2.Driver");
    p.setProperty("statement", statement);
    p.setProperty("username", "sa");
    p.setProperty("password", "pw");
    // TxnName comes back in column 0 of the timing row.
    p.setProperty("TxnName", "txn");
    p.setProperty("BeaconName", "bcn");
    return p;
  }

  @Test
  public void timesAQueryInOneRowOfThirteenColumns() throws Exception
  {
    List<String> r = row(new JDBCFetchlet().getMetric(timing("select * from t")).getValueRows(), 0);
    assertEquals(13, r.size());
    assertEquals("txn", r.get(0));
    assertEquals("1", r.get(2));
    // Worked example: column 2 is 1 when the query succeeds and column 9 holds 2, the number of
    // rows in t.
    assertEquals("2", r.get(9));
  }

  @Test
  public void noRowsLeaveTheAveragesEmptyAndAFailureGivesStatus0WithTheMessage() throws Exception
  {
    List<String> r = row(new JDBCFetchlet().getMetric(timing("select * from e")).getValueRows(), 0);
    // The empty table e gives 0 rows and leaves column 10 null instead of a value.
    assertEquals("0", r.get(9));
    assertNull(r.get(10));
    // A missing table sets column 2 to 0, leaves column 3 null and puts the database error naming
    // the table in column 12.
    r = row(new JDBCFetchlet().getMetric(timing("select * from missing")).getValueRows(), 0);
    assertEquals("0", r.get(2));
    assertNull(r.get(3));
    assertTrue(r.get(12), r.get(12).toUpperCase().contains("MISSING"));
  }

  private Properties sql(String statement)
  {
    Properties p = new Properties();
    p.setProperty("Class", "org.h2.Driver");
    p.setProperty("ConnInfo", URL);
    // Properties starting with CONNECT_PROP_ are meant to be passed on to the driver as connection
    // properties, which the last test checks.
    p.setProperty("CONNECT_PROP_user", "sa");
    p.setProperty("CONNECT_PROP_password", "pw");
    // A null statement leaves STATEMENT unset, for the missing-statement test.
    if (statement != null)
      p.setProperty("STATEMENT", statement);
    return p;
  }

  @Test
  public void returnsTheRowsOfAStatement() throws Exception
  {
    Vector rows = new JDBCSQLFetchlet().getMetric(sql("select id, name from t order by id"))
        .getValueRows();
    assertEquals(2, rows.size());
    assertEquals("[2, two]", row(rows, 1).toString());
  }

  /**
   * H2 has no result-set out parameters, so this driver ("jdbc:outparam:") stands in: the out
   * parameter registered at the position and type the fetchlet gives returns rowsFrom(2).
   */
  private static void registerOutParamDriver() throws Exception
  {
    final ClassLoader cl = JDBCFetchletsTest.class.getClassLoader();
    // Holds the position and the SQL type last given to registerOutParameter.
    final int[] registered = new int[2];
    final java.lang.reflect.InvocationHandler stmt = (proxy, m, a) -> {
      if (m.getName().equals("registerOutParameter"))
      {
        registered[0] = (Integer) a[0];
        registered[1] = (Integer) a[1];
      }
      // Only a getObject at the registered position with REF_CURSOR type returns rows, namely
      // those of t with id 2 or more.
      if (m.getName().equals("getObject") && a[0].equals(registered[0])
          && registered[1] == Types.REF_CURSOR)
        return rowsFrom(s_keep, 2);
      // Other statement calls answer false when they return a boolean and null otherwise.
      return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
    };
    // The connection answers prepareCall with the statement proxy and null to every other call.
    final Object conn = java.lang.reflect.Proxy.newProxyInstance(cl,
        new Class[] { Connection.class }, (proxy, m, a) -> m.getName().equals("prepareCall")
            ? java.lang.reflect.Proxy.newProxyInstance(cl,
                new Class[] { java.sql.CallableStatement.class }, stmt) : null);
    DriverManager.registerDriver((java.sql.Driver) java.lang.reflect.Proxy.newProxyInstance(cl,
        new Class[] { java.sql.Driver.class }, (proxy, m, a) -> {
          // The driver claims only URLs starting with jdbc:outparam:, so H2 URLs still go to the
          // H2 driver.
          boolean ours = a != null && a.length > 0 && String.valueOf(a[0]).startsWith("jdbc:outparam:");
          if (m.getName().equals("acceptsURL"))
            return ours;
          return m.getName().equals("connect") && ours ? conn : null;
        }));
  }

  @Test
  public void takesTheRowsOfTheOutParameter() throws Exception
  {
    registerOutParamDriver();
    Properties p = sql("{? = call rows_from(2)}");
    p.setProperty("ConnInfo", "jdbc:outparam:x");
    // The out parameter is at position 1, matching the question mark in front of the call.
    p.setProperty("SQLOUTPARAMPOS", "1");
    p.setProperty("SQLOUTPARAMTYPE", String.valueOf(Types.REF_CURSOR));
    Vector rows = new JDBCSQLFetchlet().getMetric(p).getValueRows();
    assertEquals("[two]", row(rows, 0).toString());
    // Only the row with id 2 passes the min of 2, so there is one row, two.
    assertEquals(1, rows.size());
  }

  @Test
  public void aMissingStatementAndABadConnectionPropertyAreReported() throws Exception
  {
    try
    {
      new JDBCSQLFetchlet().getMetric(sql(null));
      throw new AssertionError("no statement was accepted");
    } catch (FetchletException e)
    {
      // Without STATEMENT the fetchlet fails with this message before it connects.
      assertEquals("Invalid statement Parameter", e.getMessage());
    }
    Properties p = sql("select 1");
    p.setProperty("CONNECT_PROP_password", "wrong");
    try
    {
      // A wrong password must fail while connecting, which only happens if the CONNECT_PROP_
      // password reached the driver.
      new JDBCSQLFetchlet().getMetric(p);
    } catch (FetchletException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Error while obtaining connection."));
      return;
    }
    throw new AssertionError("connection property was not passed on");
  }
}

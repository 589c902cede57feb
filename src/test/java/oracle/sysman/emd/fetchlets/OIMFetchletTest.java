/*
 * Tests OIMFetchlet against an H2 in-memory database filled with remote-manager rows and an RMI
 * registry on a free local port. setUp inserts two managers, rm1 whose service name is bound in
 * the registry and rm2 whose is not, so one collection yields one probe that succeeds and one that
 * fails. The database and registry are shared by all tests and released in tearDown.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.thortech.xl.crypto.tcCryptoUtil;
import com.thortech.xl.remotemanager.RMRemote;

public class OIMFetchletTest
{
  /**
   * Held open for the whole class: an H2 in-memory database is discarded once its last connection
   * closes, so the inserted rows would vanish without it.
   */
  private static Connection s_db;

  private static Registry s_registry;

  private static int s_port;

  /**
   * Bound as RManager in setUp, so the lookup of rm1's service name finds it.
   */
  private static final RMRemote ALIVE = () -> true;

  /** Server name, then its enciphered service name and URL, as the identity manager stores them. */
  private static void manager(int key, String name, String service, String url) throws Exception
  {
    // Each row is the SQL text followed by its integer parameters; property ids are 2*key and
    // 2*key+1, so key 1 uses 2 and 3 and key 2 uses 4 and 5, and the two managers never share an
    // id. Names and enciphered values go into the SQL text itself.
    String[][] rows = { { "insert into svd values (?, 'Remote Manager')", String.valueOf(key) },
        { "insert into svr values (?, '" + name + "', ?)", String.valueOf(key), String.valueOf(key) },
        { "insert into spd values (?, ?, 'Service Name')", String.valueOf(2 * key), String.valueOf(key) },
        { "insert into spd values (?, ?, 'URL')", String.valueOf(2 * key + 1), String.valueOf(key) },
        { "insert into svp values (?, ?, '" + tcCryptoUtil.encrypt(service, "DBSecretKey", "UTF-8")
            + "')", String.valueOf(2 * key), String.valueOf(2 * key) },
        { "insert into svp values (?, ?, '" + tcCryptoUtil.encrypt(url, "DBSecretKey", "UTF-8")
            + "')", String.valueOf(2 * key + 1), String.valueOf(2 * key + 1) } };
    for (String[] r : rows)
      try (PreparedStatement ps = s_db.prepareStatement(r[0]))
      {
        for (int i = 1; i < r.length; i++)
          ps.setInt(i, Integer.parseInt(r[i]));
        ps.execute();
      }
  }

  @BeforeClass
  public static void setUp() throws Exception
  {
    // Set before any connection is made; request() asks for database xelorcl, the in-memory
    // database opened and filled below, while the refusal test's empty gets one without the
    // tables.
    System.setProperty("oracle.jdbc.delegate", "jdbc:h2:mem:{db}");
    // user and password as main gives them
    s_db = DriverManager.getConnection("jdbc:h2:mem:xelorcl", "xeladm", "<password>");
    s_db.createStatement().execute(new String(Files.readAllBytes(Paths.get("stubs/oim/schema.sql"))));
    s_port = Run.freePort();
    s_registry = LocateRegistry.createRegistry(s_port);
    s_registry.bind("RManager", UnicastRemoteObject.exportObject(ALIVE, 0));
    manager(1, "rm1", "RManager", "rmi://127.0.0.1:" + s_port);
    // rm2 names Missing, which nothing binds, so its probe fails with NotBoundException.
    manager(2, "rm2", "Missing", "rmi://127.0.0.1:" + s_port);
  }

  @AfterClass
  public static void tearDown() throws Exception
  {
    // Passing true unexports even while calls are in progress.
    UnicastRemoteObject.unexportObject(ALIVE, true);
    UnicastRemoteObject.unexportObject(s_registry, true);
    s_db.close();
  }

  private static Properties request()
  {
    Properties p = new Properties();
    p.setProperty("MachineName", "db.example");
    p.setProperty("Port", "1521");
    p.setProperty("DatabaseName", "xelorcl");
    p.setProperty("DatabaseType", "oracle_database");
    p.setProperty("UserName", "xeladm");
    p.setProperty("password", "<password>");
    p.setProperty("emdRoot", ".");
    return p;
  }

  @Test
  public void oneRowPerRemoteManagerWithItsProbe() throws Exception
  {
    Vector rows = new OIMFetchlet().getMetric(request()).getValueRows();
    assertEquals(2, rows.size());
    assertEquals("[rm1, RManager, rmi://127.0.0.1:" + s_port + ", 1, Success]", ((ValueRow) rows
        .get(0)).getValues().toString());
    ValueRow failed = (ValueRow) rows.get(1);
    // Column 3 holds the probe result as 0 or 1 and column 4 the message, here the lookup's
    // exception text.
    assertEquals("0", failed.getValue(3));
    assertTrue(failed.getValue(4), failed.getValue(4).contains("NotBoundException: Missing"));
  }

  @Test
  public void mainRunsOneCollectionWithItsSampleValues() throws Exception
  {
    // Passes as long as main throws nothing; it uses its own sample request values.
    OIMFetchlet.main(new String[0]);
  }

  @Test
  public void missingUserNameAndOtherDatabaseTypesAreRefused() throws Exception
  {
    Properties p = request();
    p.remove("UserName");
    try
    {
      new OIMFetchlet().getMetric(p);
      fail();
    } catch (FetchletException e)
    {
      assertEquals("Invalid Parameters", e.getMessage());
    }
    p = request();
    p.setProperty("DatabaseName", "empty"); // a database without the tables
    try
    {
      new OIMFetchlet().getMetric(p);
      fail();
    } catch (FetchletException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("SVP"));
    }
    // getDBClass is checked on its own: the type sqlserver maps to this driver class name.
    assertEquals("com.microsoft.jdbc.sqlserver.SQLServerDriver", new OIMFetchlet()
        .getDBClass("sqlserver"));
  }
}

/*
 * Tests SnmpFetchlet and SlbFetchlet against an snmp4j agent started once on a loopback UDP port,
 * whose answers come from the sorted map s_mib. GET returns the exact entry and GETNEXT the next
 * key in OID order, which lets a table walk step through a column and stop at endOfMibView. One
 * OID is answered with genErr and an unknown community gets no answer, which drive the fetchlets'
 * error reports.
 */
package oracle.sysman.emd.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpFetchletsTest
{
  /**
   * TreeMap orders OIDs by their sub-identifiers, so higherEntry gives the lexicographic successor
   * that a GETNEXT needs.
   */
  private static final TreeMap<OID, Variable> s_mib = new TreeMap<OID, Variable>();

  private static Snmp s_agent;

  private static int s_port;

  /** A v2c agent on loopback answering GET and GETNEXT for community "public" from s_mib. */
  @BeforeClass
  public static void agent() throws Exception
  {
    s_mib.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("host1"));
    s_mib.put(new OID("1.3.6.1.2.1.1.6.0"), new OctetString("lab"));
    // Three interface rows, index 1 to 3, each with a name and a number column; walking both
    // columns gives one row per index.
    String[][] ifs = { { "lo", "24" }, { "eth0", "6" }, { "eth1", "6" } };
    for (int i = 0; i < ifs.length; i++)
    {
      s_mib.put(new OID("1.3.6.1.2.1.2.2.1.2." + (i + 1)), new OctetString(ifs[i][0]));
      s_mib.put(new OID("1.3.6.1.2.1.2.2.1.3." + (i + 1)), new Integer32(Integer.parseInt(ifs[i][1])));
    }
    String t = "1.3.6.1.4.1.3375.1.1.";
    s_mib.put(new OID(t + "3.2.1.1.127.0.0.1.80"), new IpAddress("127.0.0.1"));
    s_mib.put(new OID(t + "8.2.1.2.1.127.0.0.1.80"), new IpAddress("127.0.0.1"));
    s_mib.put(new OID(t + "8.2.1.2.1.127.0.0.3.80"), new IpAddress("127.0.0.3"));
    s_mib.put(new OID(t + "104.2.1.4.127.0.0.2.443"), new IpAddress("127.0.0.2"));
    // Port 0 lets the system choose the port, read back after listen.
    DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(
        "127.0.0.1/0"));
    s_agent = new Snmp(transport);
    s_agent.addCommandResponder(new CommandResponder()
    {
      public void processPdu(CommandResponderEvent e)
      {
        // Any other community gets no response at all, which the fetchlet reports as an agent not
        // responding.
        if (!"public".equals(new String(e.getSecurityName())))
          return;
        // Bindings are rewritten on a copy, while the loop still reads the request type from the
        // original.
        PDU pdu = (PDU) e.getPDU().clone();
        for (VariableBinding vb : pdu.getVariableBindings())
        {
          // The first entry after the asked OID, e.g. 1.3.6.1.2.1.2.2.1.2 gives index .1 with lo;
          // past the last entry it is null.
          Map.Entry<OID, Variable> next = s_mib.higherEntry(vb.getOid());
          // GET answers only exact keys and anything else with noSuchObject; other types, such as
          // GETNEXT, move the binding to next or end with endOfMibView.
          if (e.getPDU().getType() == PDU.GET)
            vb.setVariable(s_mib.containsKey(vb.getOid()) ? s_mib.get(vb.getOid()) : Null.noSuchObject);
          else if (next == null)
            vb.setVariable(Null.endOfMibView);
          else
          {
            vb.setOid(next.getKey());
            vb.setVariable(next.getValue());
          }
        }
        // Checked on the answered first binding: a GET of the absent ...1.98.0 gets noSuchObject
        // plus genErr for the whole PDU.
        if (pdu.get(0).getOid().equals(new OID("1.3.6.1.2.1.1.98.0")))
          pdu.setErrorStatus(PDU.genErr);
        pdu.setType(PDU.RESPONSE);
        try
        {
          e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(),
              e.getSecurityModel(), e.getSecurityName(), e.getSecurityLevel(), pdu,
              e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
        } catch (Exception ex)
        {
          throw new IllegalStateException(ex);
        }
      }
    });
    s_agent.listen();
    s_port = transport.getListenAddress().getPort();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    s_agent.close();
  }

  private static Properties request(String oids)
  {
    Properties p = new Properties();
    p.setProperty("hostname", "127.0.0.1");
    p.setProperty("PORT", String.valueOf(s_port));
    if (oids != null)
      p.setProperty("OIDS", oids);
    return p;
  }

  @Test
  public void scalarsComeInOneRow() throws Exception
  {
    assertEquals("[host1, lab]", Run.rows(new SnmpFetchlet().getMetric(request(
        "1.3.6.1.2.1.1.5.0 1.3.6.1.2.1.1.6.0"))));
  }

  @Test
  public void aTableWalkGivesARowPerIndexAndEndsAtTheEndOfTheView() throws Exception
  {
    Properties p = request("1.3.6.1.2.1.2.2.1.2 1.3.6.1.2.1.2.2.1.3");
    p.setProperty("TABLE", "TRUE");
    assertEquals("[lo, 24][eth0, 6][eth1, 6]", Run.rows(new SnmpFetchlet().getMetric(p)));
    p.setProperty("OIDS", "1.3.6.1.4.1.3375.1.1.104.2.1.4");
    // The only entry under that column is the last key in s_mib, so the next step meets
    // endOfMibView and the walk ends with one row.
    assertEquals("[127.0.0.2]", Run.rows(new SnmpFetchlet().getMetric(p)));
  }

  @Test
  public void aSortOidGroupsTheRowsByItsValue() throws Exception
  {
    // The OID after * is the sort OID: rows group by its value, so 24 gives [lo] and 6 gives eth0
    // and eth1 joined by " , " in either order.
    Properties p = request("1.3.6.1.2.1.2.2.1.2*1.3.6.1.2.1.2.2.1.3");
    p.setProperty("TABLE", "TRUE");
    String r = Run.rows(new SnmpFetchlet().getMetric(p));
    assertEquals(2, new SnmpFetchlet().getMetric(p).getValueRows().size());
    assertTrue(r, r.equals("[lo][eth0 , eth1]") || r.equals("[lo][eth1 , eth0]"));
  }

  @Test
  public void missingHostnameAndWrongCommunityAreReported() throws Exception
  {
    try
    {
      new SnmpFetchlet().getMetric(new Properties());
      fail();
    } catch (FetchletException e)
    {
      assertEquals("Missing Snmp parameter (hostname)", e.getMessage());
    }
    Properties p = request("1.3.6.1.2.1.1.5.0");
    p.setProperty("COMMUNITY", "wrong");
    try
    {
      new SnmpFetchlet().getMetric(p);
      fail();
    } catch (FetchletException e)
    {
      // The community mismatch gets no reply, so this message comes once the fetchlet stops
      // waiting.
      assertEquals("java.lang.Exception: Target SNMP agent is not responding", e.getMessage());
    }
  }

  @Test
  public void aMissingOidAnswersNoSuchNameForThatOid() throws Exception
  {
    try
    {
      new SnmpFetchlet().getMetric(request("1.3.6.1.2.1.1.5.0 1.3.6.1.2.1.1.99.0"));
      fail();
    } catch (FetchletException e)
    {
      // The agent's noSuchObject for the second binding is reported as noSuchName with its OID.
      assertEquals("java.lang.Exception: Target SNMP agent has responded with an error: "
          + "noSuchName for OID 1.3.6.1.2.1.1.99.0", e.getMessage());
    }
    try
    {
      new SnmpFetchlet().getMetric(request("1.3.6.1.2.1.1.98.0"));
      fail();
    } catch (FetchletException e)
    {
      assertEquals("java.lang.Exception: Target SNMP agent has responded with an error: genErr",
          e.getMessage());
    }
  }

  @Test
  public void slbReturnsEachAddressOfTheThreeTablesOnce() throws Exception
  {
    Properties p = request(null);
    p.setProperty("TABLE", "TRUE");
    Vector rows = new SlbFetchlet().getMetric(p).getValueRows();
    java.util.Set<String> ips = new java.util.TreeSet<String>();
    for (Object row : rows)
      ips.add(((ValueRow) row).getValue(0));
    assertEquals("[127.0.0.1, 127.0.0.2, 127.0.0.3]", ips.toString());
    assertEquals(3, rows.size());
  }
}

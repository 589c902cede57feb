package oracle.sysman.snmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMPv2c session with one agent over UDP. A failed request returns null and leaves its error
 * status (-1 when the agent did not answer) and 1-based error index. The session listens from its
 * first request, so that the sizes set before it hold for every request.
 */
public class SnmpSession
{
  private static final int DEFAULT_PORT = 161;

  private DefaultUdpTransportMapping m_transport;

  private Snmp m_snmp;

  private CommunityTarget m_target;

  private int m_errorStatus = 0;

  private int m_errorIndex = 0;

  /**
   * @param port the agent's port; 0 means 161
   * @param localPort the local UDP port; 0 means any
   */
  public SnmpSession(InetAddress host, int port, int localPort, int timeoutMs, int retries,
      String community) throws IOException
  {
    m_transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("0.0.0.0"),
        localPort));
    m_snmp = new Snmp(m_transport);
    m_target = new CommunityTarget(new UdpAddress(host, port == 0 ? DEFAULT_PORT : port),
        new OctetString(community));
    m_target.setVersion(SnmpConstants.version2c);
    m_target.setTimeout(timeoutMs);
    m_target.setRetries(retries);
  }

  public void setMaxInSize(int size)
  {
    m_transport.setMaxInboundMessageSize(size);
  }

  public void setMaxOutSize(int size)
  {
    m_target.setMaxSizeRequestPDU(size);
  }

  /**
   * One value per OID, in order, or null. An SNMPv2c exception value (noSuchObject, ...) fails
   * the request as an SNMPv1 agent does: noSuchName at that OID's index.
   */
  public SnmpVar[] get(SnmpOid[] oids, int unused) throws IOException
  {
    VariableBinding[] vbs = send(PDU.GET, oids);
    if (vbs == null)
      return null;
    SnmpVar[] vars = new SnmpVar[vbs.length];
    for (int i = 0; i < vbs.length; i++)
    {
      if (vbs[i].getVariable().isException())
      {
        m_errorStatus = PDU.noSuchName;
        m_errorIndex = i + 1;
        return null;
      }
      vars[i] = new SnmpVar(vbs[i].getVariable());
    }
    return vars;
  }

  /**
   * The next OID and value after each OID, in order, or null. Past the end of the agent's view
   * the OID is empty, so that it lies in no subtree and ends a walk.
   */
  public SnmpVarBind[] getNext(SnmpOid[] oids, int unused) throws IOException
  {
    VariableBinding[] vbs = send(PDU.GETNEXT, oids);
    if (vbs == null)
      return null;
    SnmpVarBind[] binds = new SnmpVarBind[vbs.length];
    for (int i = 0; i < vbs.length; i++)
    {
      boolean end = vbs[i].getVariable().isException();
      binds[i] = new SnmpVarBind(new SnmpOid(end ? new int[0] : vbs[i].getOid().getValue()),
          new SnmpVar(vbs[i].getVariable()));
    }
    return binds;
  }

  private VariableBinding[] send(int type, SnmpOid[] oids) throws IOException
  {
    PDU pdu = new PDU();
    pdu.setType(type);
    for (int i = 0; i < oids.length; i++)
      pdu.add(new VariableBinding(new OID(oids[i].getSubIds())));
    if (!m_transport.isListening())
      m_snmp.listen();
    ResponseEvent event = m_snmp.send(pdu, m_target);
    PDU response = (event == null) ? null : event.getResponse();
    if (response == null)
    {
      m_errorStatus = -1;
      m_errorIndex = 0;
      return null;
    }
    m_errorStatus = response.getErrorStatus();
    m_errorIndex = response.getErrorIndex();
    if (m_errorStatus != 0)
      return null;
    return response.getVariableBindings().toArray(new VariableBinding[0]);
  }

  public int getErrorStatus()
  {
    return m_errorStatus;
  }

  public int getErrorIndex()
  {
    return m_errorIndex;
  }

  public void close() throws IOException
  {
    m_snmp.close();
  }
}

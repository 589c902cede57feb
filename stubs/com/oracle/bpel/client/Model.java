/*
 * The stand-in process manager's model, read from the properties file that the JNDI provider URL
 * names (file:path or a plain path). Keys:
 *   server.id, server.cxHome, server.version, server.password, any other server property;
 *   domains=d1,d2; domain.<d>.state; domain.<d>.processes=<process>:<revision>,...
 *   process.<d>.<process>.<revision>.state|lifecycle|deployTime|open|closed|model (XML file,
 *     relative to the data file)|partnerLinks=name=wsdl;...
 *   instances=i1,i2; instance.<i>=domain|process|revision|state|status|createdMillis|modifiedMillis
 *     (a modified time of 0 means the time the model is read)
 */
package com.oracle.bpel.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;

import com.collaxa.cube.rm.suitcase.PartnerLinkBindingDescriptor;
import com.oracle.bpel.client.config.ServerDescriptor;
import com.oracle.bpel.client.util.WhereCondition;

public class Model
{
  private final Properties m_p = new Properties();

  private final File m_dir;

  private final long m_loaded = System.currentTimeMillis();

  private Model(File file) throws Exception
  {
    try (InputStream in = new FileInputStream(file))
    {
      m_p.load(in);
    }
    m_dir = file.getAbsoluteFile().getParentFile();
  }

  public static Model load(Properties context) throws Exception
  {
    String url = context.getProperty(Context.PROVIDER_URL);
    return new Model(new File(url.startsWith("file:") ? url.substring(5) : url));
  }

  public void checkPassword(String password) throws Exception
  {
    if (!m_p.getProperty("server.password", "").equals(password))
      throw new SecurityException("Authentication failed for the admin user");
  }

  public ServerDescriptor descriptor()
  {
    return new ServerDescriptor(m_p);
  }

  private List<String> list(String key)
  {
    List<String> l = new ArrayList<String>();
    for (String s : m_p.getProperty(key, "").split(","))
      if (s.trim().length() > 0)
        l.add(s.trim());
    return l;
  }

  private int num(String key)
  {
    return Integer.parseInt(m_p.getProperty(key, "0"));
  }

  public BPELDomainStatus[] domains()
  {
    List<BPELDomainStatus> l = new ArrayList<BPELDomainStatus>();
    for (String d : list("domains"))
      l.add(new BPELDomainStatus(d, num("domain." + d + ".state")));
    return l.toArray(new BPELDomainStatus[0]);
  }

  public IBPELDomainHandle domain(final String d) throws Exception
  {
    if (!list("domains").contains(d))
      throw new IllegalArgumentException("No domain " + d);
    final IBPELProcessHandle[] procs = processes(d);
    return new IBPELDomainHandle()
    {
      public int getOpenInstanceCount() throws Exception
      {
        int n = 0;
        for (IBPELProcessHandle p : procs)
          n += p.getOpenInstanceCount();
        return n;
      }

      public int getClosedInstanceCount() throws Exception
      {
        int n = 0;
        for (IBPELProcessHandle p : procs)
          n += p.getClosedInstanceCount();
        return n;
      }

      public int getActiveProcessCount() throws Exception
      {
        int n = 0;
        for (IBPELProcessHandle p : procs)
          n += (p.getMetaData().getLifecycle() == 0) ? 1 : 0;
        return n;
      }

      public int getRetiredProcessCount() throws Exception
      {
        return procs.length - getActiveProcessCount();
      }
    };
  }

  public IBPELProcessHandle[] processes(String d)
  {
    List<IBPELProcessHandle> l = new ArrayList<IBPELProcessHandle>();
    for (String pr : list("domain." + d + ".processes"))
    {
      String[] idRev = pr.split(":");
      l.add(new ProcessHandle(d, idRev[0], idRev[1]));
    }
    return l.toArray(new IBPELProcessHandle[0]);
  }

  /** A process handle whose class declares getLatestRevision, as the 904plus clients have. */
  public class ProcessHandle implements IBPELProcessHandle
  {
    private final String m_key;

    private final BPELProcessRevisionInfo m_info;

    ProcessHandle(String d, String id, String rev)
    {
      m_key = "process." + d + "." + id + "." + rev + ".";
      m_info = new BPELProcessRevisionInfo(d, id, rev, num(m_key + "state"), num(m_key + "lifecycle"),
          Long.parseLong(m_p.getProperty(m_key + "deployTime", "0")));
    }

    public BPELProcessId getProcessId()
    {
      return m_info;
    }

    public BPELProcessRevisionInfo getMetaData()
    {
      return m_info;
    }

    public BPELProcessRevisionInfo getLatestRevision()
    {
      return m_info;
    }

    public int getOpenInstanceCount()
    {
      return num(m_key + "open");
    }

    public int getClosedInstanceCount()
    {
      return num(m_key + "closed");
    }

    public String getProcessModel() throws Exception
    {
      return new String(Files.readAllBytes(new File(m_dir, m_p.getProperty(m_key + "model"))
          .toPath()), "UTF-8");
    }

    public Descriptor getDescriptor()
    {
      final List<PartnerLinkBindingDescriptor> links = new ArrayList<PartnerLinkBindingDescriptor>();
      for (String link : m_p.getProperty(m_key + "partnerLinks", "").split(";"))
        if (link.indexOf('=') > 0)
          links.add(new PartnerLinkBindingDescriptor(link.substring(0, link.indexOf('=')),
              link.substring(link.indexOf('=') + 1)));
      return () -> () -> links;
    }
  }

  /**
   * The instances of the domain that the clause selects: its ci_state list, PROCESS_ID,
   * REVISION_TAG and CI_MODIFY_DATE >= (sysdate - minutes / 1440); newest first when it orders by
   * ci_modify_date desc.
   */
  public IInstanceHandle[] instances(String d, WhereCondition cond, int offset, int limit)
  {
    // Unlike the real server, which runs the clause as SQL, this stub picks out only these terms
    // by regular expression and ignores any other condition.
    String clause = cond.getClause();
    List<String> states = new ArrayList<String>();
    for (Matcher m = Pattern.compile("ci_state\\s*=\\s*(\\d+)").matcher(clause); m.find();)
      states.add(m.group(1));
    String proc = group(clause, "PROCESS_ID\\s*=\\s*'([^']*)'");
    String rev = group(clause, "REVISION_TAG\\s*=\\s*'([^']*)'");
    String window = group(clause, "sysdate\\s*-\\s*(\\d+)\\s*/\\s*1440");
    // The window counts back from this JVM's clock, not from the database's sysdate. With no
    // window, since is Long.MIN_VALUE, so every modified time passes.
    long since = (window == null) ? Long.MIN_VALUE : System.currentTimeMillis() - 60000L
        * Long.parseLong(window);
    List<String[]> rows = new ArrayList<String[]>();
    for (String i : list("instances"))
    {
      String[] f = m_p.getProperty("instance." + i).split("\\|");
      if (f[6].equals("0"))
        f[6] = String.valueOf(m_loaded);
      if (f[0].equals(d) && (states.isEmpty() || states.contains(f[3]))
          && (proc == null || proc.equals(f[1])) && (rev == null || rev.equals(f[2]))
          && Long.parseLong(f[6]) >= since)
        rows.add(new String[] { i, f[3], f[4], f[5], f[6] });
    }
    // Only this descending order is applied. Any other ORDER BY leaves the rows in the order of
    // the instances key.
    if (clause.contains("ci_modify_date desc"))
      rows.sort((a, b) -> Long.compare(Long.parseLong(b[4]), Long.parseLong(a[4])));
    List<IInstanceHandle> l = new ArrayList<IInstanceHandle>();
    // Offset and limit apply in memory after filtering, so an offset past the end gives an empty
    // array.
    for (int k = offset; k < rows.size() && l.size() < limit; k++)
    {
      final String[] r = rows.get(k);
      l.add(new IInstanceHandle()
      {
        public ReferenceId getReferenceId()
        {
          return () -> r[0];
        }

        public Date getCreationDate()
        {
          return new Date(Long.parseLong(r[3]));
        }

        public Date getModifyDate()
        {
          return new Date(Long.parseLong(r[4]));
        }

        public int getState()
        {
          return Integer.parseInt(r[1]);
        }

        public String getStatus()
        {
          return r[2];
        }
      });
    }
    return l.toArray(new IInstanceHandle[0]);
  }

  private static String group(String s, String regex)
  {
    Matcher m = Pattern.compile(regex).matcher(s);
    return m.find() ? m.group(1) : null;
  }
}

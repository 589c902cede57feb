/*
 * Stands in for the application servers (their admin servers can't run here): a JMX server on
 * 127.0.0.1 whose MBeans and attributes come from a data file, reached at
 * service:jmx:rmi:///jndi/rmi://127.0.0.1:<port>/jmxrmi.
 * Usage: java appserver.AppServer <port> <data file>
 * Data file, one item a line ('#' starts a comment):
 *   credentials <user> <password>          require these (else any client is let in)
 *   mbean <ObjectName>                     the MBean the following lines describe; it answers
 *                                          the operation getMBeanInfo with its MBeanInfo
 *   class <name>                           the class name in its MBeanInfo (without this line
 *                                          appserver.AppServer$Bean)
 *   attr <name> string|int|long|boolean <value...>
 *   stat <name> count|time|range|boundary|boundedrange <Field>=<number> ...
 *                                          a JSR-77 statistic in the MBean's "stats" attribute
 *                                          (Stats; for j2eeType=JCAResource also JCAStats whose
 *                                          connection pool is the same statistics)
 *   pmi <name> count|time|range <value>    a PMI statistic of the MBean, for getStatsObject
 *   op <name> configs <type>,<type>...     an operation answering PmiModuleConfig[]
 *   op <name> stats                        an operation answering the PMI Stats of the MBean
 *                                          named by its first parameter
 *   op <name> list <item>,<item>...        an operation answering a Vector of strings
 *   op <name> configquery|configattr|configresolve
 *                                          the configuration service: config objects are MBeans
 *                                          named WebSphere:_Websphere_Config_Data_Type=<type>,
 *                                          _Websphere_Config_Data_Display_Name=<name>; queries
 *                                          take (scope, pattern), attributes (object, name),
 *                                          resolve "Type=name"; an attribute "_scope" (ref) is
 *                                          the object a scoped query finds it under
 *   op <name> attrof <attribute>           an operation answering that attribute of the MBean
 *                                          named by its first parameter
 *   attr <name> ref <ObjectName>           an ObjectName value
 *   attr <name> refs <ObjectName>|...      an ObjectName[] value
 *   attr <name> obj <ObjectName>           the attributes of that config object (AttributeList)
 *   attr <name> objs <ObjectName>|...      a List of such AttributeLists
 */
package appserver;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.j2ee.statistics.BoundaryStatistic;
import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JCAConnectionPoolStats;
import javax.management.j2ee.statistics.JCAStats;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.security.auth.Subject;

public class AppServer
{
  /** An MBean whose attributes are fixed values. */
  static class Bean implements DynamicMBean
  {
    final Map<String, Object> m_attrs = new LinkedHashMap<String, Object>();

    final Map<String, String[]> m_ops = new HashMap<String, String[]>();

    final List<Object> m_pmi = new ArrayList<Object>();

    String m_className = Bean.class.getName();


    public Object getAttribute(String name) throws AttributeNotFoundException
    {
      if (!m_attrs.containsKey(name))
        throw new AttributeNotFoundException(name);
      return m_attrs.get(name);
    }

    public AttributeList getAttributes(String[] names)
    {
      AttributeList l = new AttributeList();
      for (String n : names)
        if (m_attrs.containsKey(n))
          l.add(new Attribute(n, m_attrs.get(n)));
      return l;
    }

    public void setAttribute(Attribute a)
    {
      m_attrs.put(a.getName(), a.getValue());
    }

    public AttributeList setAttributes(AttributeList l)
    {
      for (Object a : l)
        setAttribute((Attribute) a);
      return l;
    }

    public Object invoke(String op, Object[] params, String[] sig) throws javax.management.MBeanException
    {
      if (op.equals("getMBeanInfo"))
        return getMBeanInfo();
      String[] def = m_ops.get(op);
      if (def == null)
        throw new javax.management.MBeanException(new UnsupportedOperationException(op), op);
      String[] items = (def.length > 1) ? def[1].split(",") : new String[0];
      if (def[0].equals("configs"))
      {
        com.ibm.websphere.pmi.PmiModuleConfig[] configs = new com.ibm.websphere.pmi.PmiModuleConfig[items.length];
        for (int i = 0; i < items.length; i++)
          configs[i] = new com.ibm.websphere.pmi.PmiModuleConfig(items[i]);
        return configs;
      }
      if (def[0].startsWith("config"))
        try
        {
          return config(def[0], params);
        } catch (Exception e)
        {
          throw new javax.management.MBeanException(e, e.toString());
        }
      if (def[0].equals("list"))
        return new java.util.Vector<String>(java.util.Arrays.asList(items));
      Bean target = s_beans.get(params[0]);
      if (def[0].equals("attrof"))
        return (target == null) ? null : target.m_attrs.get(def[1]);
      return (target == null || target.m_pmi.isEmpty()) ? null : new com.ibm.websphere.pmi.stat.Stats(
          target.m_pmi.toArray(new com.ibm.websphere.management.statistics.Statistic[0]));
    }

    public MBeanInfo getMBeanInfo()
    {
      List<MBeanAttributeInfo> infos = new ArrayList<MBeanAttributeInfo>();
      for (Map.Entry<String, Object> e : m_attrs.entrySet())
        infos.add(new MBeanAttributeInfo(e.getKey(), e.getValue().getClass().getName(), e.getKey(),
            true, true, false));
      return new MBeanInfo(m_className, "data-file MBean",
          infos.toArray(new MBeanAttributeInfo[0]), null, null, null);
    }
  }

  /** Answers each getter of a JSR-77 statistic or Stats from named values; serializable. */
  static class Values implements InvocationHandler, java.io.Serializable
  {
    final Map<String, Object> m_values = new LinkedHashMap<String, Object>();

    public Object invoke(Object proxy, Method m, Object[] args)
    {
      String name = m.getName();
      if (name.equals("getStatistic"))
        return m_values.get(args[0]);
      if (name.equals("getStatisticNames"))
        return m_values.keySet().toArray(new String[0]);
      if (name.equals("getStatistics"))
        return m_values.values().toArray(new javax.management.j2ee.statistics.Statistic[0]);
      if (name.equals("getConnectionPools"))
        return new JCAConnectionPoolStats[] { (JCAConnectionPoolStats) proxy };
      if (name.equals("getConnections"))
        return new javax.management.j2ee.statistics.JCAConnectionStats[0];
      if (name.equals("hashCode"))
        return System.identityHashCode(proxy);
      if (name.equals("equals"))
        return proxy == args[0];
      if (name.equals("toString"))
        return m_values.toString();
      Object v = m_values.get(name.substring(3));
      if (v == null && m.getReturnType() == long.class)
        return 0L;
      return v;
    }
  }

  private static final Map<ObjectName, Bean> s_beans = new HashMap<ObjectName, Bean>();

  private static final String TYPE = "_Websphere_Config_Data_Type";

  /** A reference to config objects, resolved to their attributes when read. */
  static class Link
  {
    final ObjectName[] m_names;

    final boolean m_many;

    Link(String names, boolean many) throws Exception
    {
      String[] n = names.split("\\|");
      m_names = new ObjectName[n.length];
      for (int i = 0; i < n.length; i++)
        m_names[i] = new ObjectName(n[i]);
      m_many = many;
    }
  }

  static Object resolve(Object value)
  {
    if (!(value instanceof Link))
      return value;
    Link link = (Link) value;
    if (!link.m_many)
      return attributes(link.m_names[0]);
    List<AttributeList> list = new ArrayList<AttributeList>();
    for (ObjectName n : link.m_names)
      list.add(attributes(n));
    return list;
  }

  static AttributeList attributes(ObjectName name)
  {
    AttributeList l = new AttributeList();
    l.add(new Attribute(TYPE, name.getKeyProperty(TYPE)));
    for (Map.Entry<String, Object> e : s_beans.get(name).m_attrs.entrySet())
      if (!e.getKey().startsWith("_"))
        l.add(new Attribute(e.getKey(), resolve(e.getValue())));
    return l;
  }

  static Object config(String kind, Object[] params) throws Exception
  {
    List<ObjectName> found = new ArrayList<ObjectName>();
    if (kind.equals("configattr"))
      return resolve(s_beans.get(new ObjectName((String) params[0])).m_attrs.get(params[1]));
    String[] typeName = kind.equals("configresolve") ? ((String) params[0]).split("=") : null;
    ObjectName pattern = kind.equals("configquery") ? new ObjectName((String) params[1]) : null;
    ObjectName scope = (pattern != null && params[0] != null) ? new ObjectName((String) params[0]) : null;
    for (Map.Entry<ObjectName, Bean> e : s_beans.entrySet())
      if (typeName != null ? typeName[0].equals(e.getKey().getKeyProperty(TYPE))
          && typeName[1].equals(e.getKey().getKeyProperty("_Websphere_Config_Data_Display_Name"))
          : pattern.apply(e.getKey()) && (scope == null || scope.equals(e.getValue().m_attrs.get("_scope"))))
        found.add(e.getKey());
    java.util.Collections.sort(found);
    return found.toArray(new ObjectName[0]);
  }

  private static final Map<String, Class<?>> PMI_KINDS = new HashMap<String, Class<?>>();
  static
  {
    PMI_KINDS.put("count", com.ibm.websphere.management.statistics.CountStatistic.class);
    PMI_KINDS.put("time", com.ibm.websphere.management.statistics.TimeStatistic.class);
    PMI_KINDS.put("range", com.ibm.websphere.management.statistics.RangeStatistic.class);
  }

  private static final Map<String, Class<?>> KINDS = new HashMap<String, Class<?>>();
  static
  {
    KINDS.put("count", CountStatistic.class);
    KINDS.put("time", TimeStatistic.class);
    KINDS.put("range", RangeStatistic.class);
    KINDS.put("boundary", BoundaryStatistic.class);
    KINDS.put("boundedrange", BoundedRangeStatistic.class);
  }

  private static Object proxy(Values v, Class<?>... interfaces)
  {
    return Proxy.newProxyInstance(AppServer.class.getClassLoader(), interfaces, v);
  }

  /** Registers the MBeans of the data file; returns the credentials it requires, or null. */
  static String[] load(MBeanServer server, List<String> lines) throws Exception
  {
    String[] credentials = null;
    Bean bean = null;
    ObjectName name = null;
    Values stats = null;
    for (String raw : lines)
    {
      String line = raw.trim();
      if (line.length() == 0 || line.startsWith("#"))
        continue;
      String[] f = line.split("\\s+", 4);
      if (f[0].equals("credentials"))
        credentials = new String[] { f[1], f[2] };
      else if (f[0].equals("mbean"))
      {
        name = new ObjectName(line.substring(6).trim());
        bean = new Bean();
        stats = null;
        server.registerMBean(bean, name);
        s_beans.put(name, bean);
      } else if (f[0].equals("class"))
        bean.m_className = f[1];
      else if (f[0].equals("attr"))
      {
        String value = f.length > 3 ? f[3] : "";
        bean.m_attrs.put(f[1], f[2].equals("ref") ? (Object) new ObjectName(value) : f[2].equals("refs")
            ? (Object) new Link(value, true).m_names : f[2].equals("obj")
            || f[2].equals("objs") ? (Object) new Link(value, f[2].equals("objs")) : f[2].equals("int") ? (Object) Integer.valueOf(value) : f[2]
            .equals("long") ? (Object) Long.valueOf(value) : f[2].equals("boolean") ? (Object) Boolean
            .valueOf(value) : value);
      } else if (f[0].equals("op"))
        bean.m_ops.put(f[1], f.length > 3 ? new String[] { f[2], f[3] } : new String[] { f[2] });
      else if (f[0].equals("pmi"))
      {
        Values stat = new Values();
        stat.m_values.put("Name", f[1]);
        String field = f[2].equals("count") ? "Count" : f[2].equals("time") ? "TotalTime" : "Current";
        stat.m_values.put(field, Long.valueOf(f[3]));
        bean.m_pmi.add(proxy(stat, PMI_KINDS.get(f[2])));
      } else if (f[0].equals("stat"))
      {
        if (stats == null)
        {
          stats = new Values();
          bean.m_attrs.put("stats", "JCAResource".equals(name.getKeyProperty("j2eeType")) ? proxy(
              stats, JCAStats.class, JCAConnectionPoolStats.class) : proxy(stats, Stats.class));
        }
        Values stat = new Values();
        stat.m_values.put("Name", f[1]);
        for (String field : (f.length > 3 ? f[3] : "").split("\\s+"))
          if (field.indexOf('=') > 0)
            stat.m_values.put(field.substring(0, field.indexOf('=')), Long.valueOf(field
                .substring(field.indexOf('=') + 1)));
        stats.m_values.put(f[1], proxy(stat, KINDS.get(f[2])));
      }
    }
    return credentials;
  }

  /**
   * For the clients of this server: an interface whose methods are answered by the method of the
   * same name and parameters of the JMX connection (MBeanServer, Management, AdminClient).
   */
  public static <T> T forward(Class<T> iface, final javax.management.MBeanServerConnection conn)
  {
    return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface },
        (p, m, a) -> {
          try
          {
            return javax.management.MBeanServerConnection.class.getMethod(m.getName(),
                m.getParameterTypes()).invoke(conn, a);
          } catch (java.lang.reflect.InvocationTargetException e)
          {
            throw e.getTargetException();
          }
        }));
  }

  public static JMXConnectorServer start(int port, String dataFile) throws Exception
  {
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    MBeanServer server = MBeanServerFactory.newMBeanServer();
    final String[] credentials = load(server, Files.readAllLines(Paths.get(dataFile)));
    LocateRegistry.createRegistry(port);
    Map<String, Object> env = new HashMap<String, Object>();
    env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) c -> {
      String[] given = (c instanceof String[]) ? (String[]) c : null;
      if (credentials != null && (given == null || !credentials[0].equals(given[0])
          || !credentials[1].equals(given[1])))
        throw new SecurityException("Invalid user or password");
      return new Subject(true, Collections.singleton(new JMXPrincipal(given == null ? "guest"
          : given[0])), Collections.emptySet(), Collections.emptySet());
    });
    JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
        "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), env, server);
    cs.start();
    return cs;
  }

  public static void main(String[] args) throws Exception
  {
    start(Integer.parseInt(args[0]), args[1]);
    System.out.println("Application server stand-in on 127.0.0.1:" + args[0]);
  }
}

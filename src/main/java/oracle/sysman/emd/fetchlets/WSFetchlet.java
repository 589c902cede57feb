/*
 * Reads WebSphere performance data over a SOAP admin connection and returns it as metric rows.
 * getMetric builds connection properties from the request and answers the UpDown metric from
 * whether the client could be created. For other metrics it finds the target's Perf MBean, fetches
 * the PMI module configs from it once, and queries the MBeans that match the requested metric. For
 * each match it reads PMI statistics into the columns named by columnOrder, or lists applications
 * for AppManagement. When isPMI is false it instead copies the key properties of the first match.
 * StringToStringArray splits the semicolon-separated key and column lists.
 */
package oracle.sysman.emd.fetchlets;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.statistics.CountStatistic;
import com.ibm.websphere.management.statistics.RangeStatistic;
import com.ibm.websphere.management.statistics.Statistic;
import com.ibm.websphere.management.statistics.TimeStatistic;
import com.ibm.websphere.pmi.PerfModules;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.Stats;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.apache.log4j.Category;

public class WSFetchlet implements Fetchlet {
    private static final org.apache.log4j.Category m_log = org.apache.log4j.Category.getInstance("emd.fetchlets.WSFetchlet");

    public WSFetchlet() {
    }

    public MetricResult getMetric(Properties request) throws FetchletException {
        String metric = request.getProperty("metric");

        String targetName = request.getProperty("targetName");
        // Set as a JVM-wide system property on every call, before the admin client is created.
        System.setProperty("websphereV5Statistics", "true");
        String MachineName = request.getProperty("MachineName");

        String Port = request.getProperty("Port");

        String UserName = request.getProperty("UserName");

        String password = request.getProperty("password");
        String keys = request.getProperty("keys");

        Properties props = new Properties();
        props.setProperty("type", "SOAP");

        // MachineName, Port, UserName and password must be present, because Properties.setProperty
        // throws NullPointerException on a null value, and that happens outside the try block.
        props.setProperty("host", MachineName);

        props.setProperty("port", Port);

        props.setProperty("username", UserName);

        props.setProperty("password", password);
        String keyStoreFile = request.getProperty("KeyStoreFile");

        // A non-blank KeyStoreFile turns security on and uses the file as the SSL trust store; a
        // blank or missing value leaves both unset.
        if (keyStoreFile != null && !keyStoreFile.trim().equals("")) {

            props.setProperty("securityEnabled", "true");

            props.setProperty("javax.net.ssl.trustStore", keyStoreFile);
        }

        AdminClient adminClient = null;
        PmiModuleConfig[] configs = null;
        MetricResult response = new MetricResult();
        try
        {
            adminClient = AdminClientFactory.createAdminClient(props);
            // UpDown depends only on client creation: success gives '1' in column 2, with the
            // target name in column 1, and no MBean is queried.
            if (metric != null && metric.equals("UpDown"))
              {
                ValueRow row = response.addValueRow();
                row.setValue(1, targetName);
                row.setValue(2, "1");
                return response;
              }
        }
        catch (com.ibm.websphere.management.exception.ConnectorException e)
          {
            // A ConnectorException during creation means down ('0') for UpDown; for any other
            // metric it becomes a FetchletException.
            if (metric != null && metric.equals("UpDown"))
              {
                ValueRow row = response.addValueRow();
                row.setValue(1, targetName);
                row.setValue(2, "0");

                return response;
              }
            throw new FetchletException(e);
          }
        catch (Throwable e)
          {
            m_log.error("Error", e);
            throw new FetchletException(e);
          }

        // columnOrder names the statistics in output order, e.g. 'A;B' gives cols {'A','B'}, which
        // are placed after any key columns.
        String columnOrder = request.getProperty("columnOrder");

        String[] cols = StringToStringArray(columnOrder, ";");

        ObjectName perfnode = null;

        try {
            // The pattern matches Perf MBeans in any domain whose process key equals the target
            // name.
            Set perfnodes = adminClient.queryNames(new ObjectName("*:type=Perf,process=" + targetName + ",*"), null);

            Iterator perfiter = perfnodes.iterator();
            if (!perfiter.hasNext()) {
                // Without a Perf MBean only JVM still gets an answer: a row of 'JVM' and four zero
                // values when Server MBeans are found (or the query returns null), otherwise a
                // single empty row.
                if (!metric.equals("JVM"))
                    throw new Exception("Cannot find Perf MBean for " + targetName + ".Make sure the PMI Service is enabled.");

                Set servers = adminClient.queryNames(new ObjectName("*:type=Server,process=" + targetName + ",*"), null);

                if (servers == null || servers.size() != 0) {
                    ValueRow row = response.addValueRow();
                    row.setValue(0, "JVM");

                    row.setValue(1, 0.0f);

                    row.setValue(2, 0.0f);

                    row.setValue(3, 0.0f);

                    row.setValue(4, 0.0f);

                    return response;
                } else {
                    response.addValueRow();
                    return response;
                }
            }

            // Only the first Perf MBean returned is used for all later PMI calls.
            perfnode = (ObjectName) perfiter.next();
        } catch (Exception ex) {
            ex.printStackTrace();

            m_log.error("Error", ex);

            throw new FetchletException(ex);
        }

        try {
            // Fetched once per request; the same array is later stripped of nulls for each node
            // before PerfModules.findConfig matches a config to it.
            configs = (PmiModuleConfig[]) adminClient.invoke(perfnode, "getConfigs", (Object[]) null, null);
        }
        catch (Exception ex) {
            ex.printStackTrace();

            m_log.error("Error", ex);

            throw new FetchletException(ex);
        }

        StringBuffer sbQuery = new StringBuffer();

        // E.g. metric 'JVM' and target 'server1' give '*:type=JVM,process=server1,*', and target
        // '*' leaves out the process key. With appMBean=true the metric string alone becomes the
        // whole ObjectName pattern.
        sbQuery.append("*:type=" + metric);
        String appMbeansProp = request.getProperty("appMBean");

        if (!targetName.equals("*"))
            sbQuery.append(",process=" + targetName);
        sbQuery.append(",*");
        boolean appMBeans = false;
        if (appMbeansProp != null && appMbeansProp.equals("true")) {
            sbQuery = new StringBuffer();
            sbQuery.append(metric);
            appMBeans = true;
        }
        String query = sbQuery.toString();

        Set nodes = null;
        try {
            ObjectName queryName = new ObjectName(query);
            
            nodes = adminClient.queryNames(queryName, null);
        } catch (Exception e) {
            m_log.error("Error", e);
            System.out.println("Exception getting nodes: " + e);
            throw new FetchletException(e);
        }

        Iterator iter = nodes.iterator();

        while (iter.hasNext()) {
            try {
                ObjectName node = (ObjectName) iter.next();
                // PMI reading is the default; only the exact string 'false' selects reading key
                // properties.
                String isPMI = request.getProperty("isPMI");
                if (isPMI == null || !isPMI.equals("false"))
                {
                    // Application MBeans that have disappeared, or whose class name differs from
                    // appMBeanClassName, are skipped without adding a row.
                    if (appMBeans) {
                        String appMBeanClassName = request.getProperty("appMBeanClassName");

                        MBeanInfo info = null;

                        try {
                            info = adminClient.getMBeanInfo(node);
                        }
                        catch (InstanceNotFoundException iEx) {
                            continue;
                        }
                        if (!info.getClassName().equals(appMBeanClassName)) {
                            continue;
                        }
                    }
                    // The arguments must line up with the signature array: the node as the
                    // ObjectName and false as the Boolean.
                    Object[] params = { node, new Boolean(false) };

                    String[] signature = { "javax.management.ObjectName", "java.lang.Boolean" };

                    if (!metric.equals("AppManagement")) {
                        Stats pmiStats = (Stats) adminClient.invoke(perfnode, "getStatsObject", params, signature);

                        // A null Stats only logs an error, and no row is added for that node.
                        if (pmiStats == null) {
                            m_log.error("Doesnt have PMI Stats for metric " + metric);
                        } else {
                            PmiModuleConfig[] configsWithoutNulls = getConfigsWithoutNulls(configs);
                            pmiStats.setConfig(PerfModules.findConfig(configsWithoutNulls, node));

                            Statistic[] dataMembers = pmiStats.getStatistics();

                            ValueRow row = response.addValueRow();
                            // Key values fill the first columns: with keys 'cell;node', columns 0
                            // and 1 get those key properties and the statistics start at column 2.
                            int keyLength = 0;
                            if (keys != null) {
                                String[] keycols = StringToStringArray(keys, ";");

                                keyLength = keycols.length;

                                for (int k = 0; k < keyLength; k++) {

                                    String keyvalue = node.getKeyProperty(keycols[k]);

                                    row.setValue(k, keyvalue);

                                }
                            }
                            // For application MBeans, column 0 is overwritten with the full
                            // ObjectName and the statistics start at column 1, whatever the number
                            // of keys.
                            if (appMBeans) {
                                String nodeName = node.toString();
                                row.setValue(0, nodeName);
                            }

                            for (int i = 0; i < cols.length; i++)
                            {
                                long colvalue = 0L;

                                int index = 0;

                                boolean matched = false;

                                // the last statistic whose name ends with the column name wins
                                for (int j = 0; j < dataMembers.length; j++) {
                                    String statsname = dataMembers[j].getName();
                                    m_log.debug("statsname *******************************=" + statsname + "***" + cols[i]);
                                    // A statistic with a null name ends the scan at once and is
                                    // taken as the match, even if an earlier name matched.
                                    if (statsname == null)
                                    {
                                        index = j;

                                        matched = true;

                                        break;
                                    }
                                    // The dot is part of the match, so 'Count' matches
                                    // 'pool.Count' but not 'pool.MaxCount'.
                                    if (statsname.endsWith("." + cols[i])) {
                                        index = j;

                                        matched = true;
                                    }

                                }

                                if (matched) {
                                    // Count statistics give their count, time statistics their
                                    // total time and range statistics their current value; a
                                    // matched statistic of any other type leaves 0.
                                    if ((dataMembers[index] instanceof CountStatistic)) {
                                        colvalue = ((CountStatistic)dataMembers[index]).getCount();

                                    } else if ((dataMembers[index] instanceof TimeStatistic)) {
                                        colvalue = ((TimeStatistic)dataMembers[index]).getTotalTime();

                                    } else if ((dataMembers[index] instanceof RangeStatistic)) {
                                        colvalue = ((RangeStatistic)dataMembers[index]).getCurrent();
                                    }

                                }

                                // Unmatched columns get an empty string, so every column keeps its
                                // position.
                                if (appMBeans) {
                                    if (matched)
                                        row.setValue(i + 1, String.valueOf(colvalue));

                                    else
                                        row.setValue(i + 1, "");
                                }
                                else if (matched)
                                    row.setValue(i + keyLength, String.valueOf(colvalue));
                                else
                                    row.setValue(i + keyLength, "");

                            }

                        }

                    }
                    else
                    {
                        String[] paramNames = { "java.util.Hashtable", "java.lang.String" };

                        Object[] paramValues = { new Hashtable(), null };

                        // Each application name returned for the node gets its own row, in column
                        // 1; the empty Hashtable and null string are the two arguments typed by
                        // paramNames.
                        Vector apps = (Vector) adminClient.invoke(node, "listApplications", paramValues, paramNames);

                        if (apps != null)
                            for (int i = 0; i < apps.size(); i++) {
                                ValueRow row = response.addValueRow();
                                row.setValue(1, (String) apps.get(i));
                            }
                    }
                }
                else {
                    // non-PMI values are read from the MBean's key properties
                    ValueRow row = response.addValueRow();
                    // Only the first matching node is reported, because the method returns after
                    // filling its row.
                    String[] keycols = StringToStringArray(keys, ";");

                    int keyLength = keycols.length;

                    for (int k = 0; k < keyLength; k++) {

                        String keyvalue = node.getKeyProperty(keycols[k]);

                        row.setValue(k, keyvalue);

                    }

                    for (int i = 0; i < cols.length; i++)
                    {
                        String colVal = node.getKeyProperty(cols[i]);

                        row.setValue(i + keyLength, colVal);

                    }

                    return response;
                }
            }
            catch (Exception e)
              {
                System.out.println("Exception getting Attribute value: " + e);
                m_log.error("Exception", e);
                throw new FetchletException(e);
              }
            catch (Throwable thr)
              {
                m_log.error("Exception", thr);
                throw new FetchletException(thr);
              }
        }

        // When no MBean matches, the response has no rows.
        m_log.debug("Response=" + response);

        return response;
    }

    /**
     * StringTokenizer skips empty tokens, so 'a;;b' gives {'a','b'}, and a string made only of
     * separators gives an empty array.
     */
    public String[] StringToStringArray(String str, String separator) {
       StringTokenizer st = new StringTokenizer(str, separator);
       int length = st.countTokens();
       String[] strarr = new String[length];
       for (int i = 0; i < strarr.length; i++) {
         strarr[i] = st.nextToken();
       }
       return strarr;
    }

    /**
     * Returns the attribute as text and joins array elements with commas, e.g. {x, y} gives 'x,y'.
     * Any exception, including the NullPointerException from a null attribute, is logged and
     * yields null.
     */
    public String getAttribute(AdminClient ac, ObjectName mbean, String attribute) {
        String value = null;
        try {
            Object obj = ac.getAttribute(mbean, attribute);

            boolean b = obj.getClass().isArray();
            if (b) {
                Object[] objArray = (Object[]) obj;
                 String str = "";
                 for (int i = 0; i < objArray.length; i++) {
                    // An element whose text is empty leaves str empty, so the next element gets no
                    // leading comma.
                    str = str + (str.equals("") ? objArray[i].toString() : "," + objArray[i].toString());
                 }
                 value = str;
            }
            else {
                 value = obj.toString();
            }

        }
        catch (Exception e) {
            m_log.error("Error", e);
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Copies the non-null configs in order into a new array of exactly their count, e.g. {a, null,
     * b} gives {a, b}.
     */
    private PmiModuleConfig[] getConfigsWithoutNulls(PmiModuleConfig[] configs) {
        Vector tempVec = new Vector();
        for (int i = 0; i < configs.length; i++) {
            if (configs[i] != null) {
                tempVec.add(configs[i]);
            }
        }
        PmiModuleConfig[] configsWithoutNull = new PmiModuleConfig[tempVec.size()];

        configsWithoutNull = (PmiModuleConfig[]) tempVec.toArray(configsWithoutNull);

        return configsWithoutNull;
    }
}

/*
 * Reads WebLogic management MBeans to answer a monitoring agent's metric requests for one named
 * server target, and turns the attribute values into result rows. getMetric takes the connection
 * details from request properties and parses the major version. For 9 or later it hands off to
 * getWL9Metric, which opens a JMX domain-runtime connection for the call and closes it afterwards.
 * For earlier versions it looks up the admin MBean home over JNDI, keeps that home's MBean server
 * in the shared field, queries MBeans by Type and sends them to a per-metric method. Both paths
 * expand each MBean's Targets, replacing clusters with their member servers, and keep only MBeans
 * aimed at the requested target; cells follow the semicolon-separated columnOrder property, with
 * array attributes joined by commas.
 */
package oracle.sysman.emd.fetchlets;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.apache.log4j.Category;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;


public class WLECMFetchlet implements Fetchlet {
    private final static Category m_log = Category.
            getInstance("emd.fetchlets.WLECMFetchlet");

    /**
     * Shared state for the pre-9 path only: getMetric sets it from the admin home before any pre-9
     * helper runs, and getAttribute(ObjectName,String), getServerTargets(ObjectName[]),
     * setValuesInRow and the get...Info methods all read it. Each pre-9 call on the same instance
     * replaces it; the 9+ path passes its own connection instead.
     */
    MBeanServer mBeanServer = null; 

    /**
     * Reads metric, targetName, KeyStoreFile, MachineName, Port, version, UserName, password and
     * columnOrder from the request; failures in lookup, query or row building reach the caller as
     * FetchletException.
     */
    public MetricResult getMetric(Properties request) throws FetchletException {
        String metric = request.getProperty("metric");
        String targetName = request.getProperty("targetName");
        String keyStoreFile = request.getProperty("KeyStoreFile");
        // A non-blank keystore is set as a JVM-wide system property, so it stays in force for
        // every later connection in the process, not just this request.
        if (keyStoreFile != null && !keyStoreFile.trim().equals("")) {
            // set the trusted CA keystore for SSL
            System.setProperty("weblogic.security.SSL.trustedCAKeyStore",
                               keyStoreFile);
        }
        m_log.debug("targetName=" + targetName,null);
        MBeanHome home = null;
        String MachineName = request.getProperty("MachineName");
        String Port = request.getProperty("Port");
        String protocol = null;
        // The same non-blank keystore test picks the secure t3s protocol; with no keystore the
        // plain t3 protocol is used.
        if (keyStoreFile != null && !keyStoreFile.trim().equals("")) {
            protocol = "t3s";
        } else {
            protocol = "t3";
        }
        // Defaults to 8 when version is missing, blank or unparseable. Only the text before the
        // first dot counts: "9.2" gives 9, "9" gives 9, and "abc" throws inside the try, which is
        // ignored, so 8 stays.
        int intVersion = 8;
        String versionProp = request.getProperty("version");
        m_log.debug("version ="+versionProp);
         
        if(versionProp != null && (! versionProp.trim().equals(""))) {
            versionProp  = versionProp.trim();
            try {
               int indexOfDot = versionProp.indexOf(".");
               if(indexOfDot != -1) {
                 intVersion =  Integer.parseInt(versionProp.substring(0,indexOfDot));
               }
               else {
                intVersion =  Integer.parseInt(versionProp);
               }
            } catch (Exception e) {
            }
            
       }
       // Majors of 9 and above take the JMX path and return from here; everything below serves
       // older servers.
       if(intVersion >= 9) {
           String savedKeyStore = null;
           try {

                // This test checks only for null, so an empty KeyStoreFile still replaces the
                // trust store property for the duration of the call.
                if(keyStoreFile != null) {
                     savedKeyStore = System.getProperty("javax.net.ssl.trustStore");
                    System.setProperty("javax.net.ssl.trustStore",
                                       keyStoreFile);
                }
                
                // Runs getWL9Metric while the trust store property points at the keystore, so the
                // JMX connection it opens uses that keystore.
                return getWL9Metric(request,keyStoreFile);
           }
           catch (Exception ex) {
               // Every exception from the 9+ path, including a FetchletException already thrown
               // inside, is logged and wrapped in a new FetchletException.
               m_log.error(ex);
               throw new FetchletException(ex);
           }
           finally {
               // The earlier trust store value is restored only if one existed; when none was set,
               // the keystore value stays in the system properties after the call.
               if(savedKeyStore != null) 
                  System.setProperty("javax.net.ssl.trustStore", savedKeyStore);
           }
       }
       String url =
            protocol + "://" + MachineName + ":" + Port;
        String UserName = request.getProperty("UserName");
        String password = request.getProperty("password");
        MetricResult response = new MetricResult();
        try {
            // Builds a JNDI context with the request's credentials and looks up the admin MBean
            // home; any failure here aborts the metric before any query runs.
            Environment env = new Environment();
            env.setProviderUrl(url);
            env.setSecurityPrincipal(UserName);
            env.setSecurityCredentials(password);
            Context ctx = env.getInitialContext();
            home =
                    (MBeanHome)ctx.lookup("weblogic.management.adminhome");
            // Later queries and attribute reads in this request go through this shared server.
            mBeanServer = home.getMBeanServer();
        } catch (Exception e) {
            throw new FetchletException(e);
        }
        
        String columnOrder = request.getProperty("columnOrder");
        // Column i of every row takes the value for cols[i], so the order of columnOrder fixes the
        // cell order.
        String cols[] = StringToStringArray(columnOrder,";");

        // Pre-9 resource configuration lives on ServerStart MBeans, so both the query and the
        // dispatch below use that type name.
        if(metric.equals("ResourceConfig")) {
            metric = "ServerStart";
        }
        
        Set nodes = null;
        // A failed query fails the metric.
        try { nodes =  mBeanServer.queryNames(new ObjectName("*:Type="+metric + ",*" ), null);
        } catch (Exception e) { throw new FetchletException(e); } 
	// The pattern "*:Type=X,*" matches MBeans in any domain whose Type key equals the metric,
	// whatever their other keys are.
	m_log.debug("WLECMFetchlet Matching NODES=" + nodes + " metric=" + metric);
        // A metric name with no branch here yields an empty result with no rows rather than an
        // error.
        if (metric.equals("Application"))
            getApplicationInfo(nodes, targetName, response, cols);
        else if (metric.equals("WebAppComponent"))
            getWebAppComponentInfo(nodes, targetName, response, cols);
        else if (metric.equals("EJBComponent"))
            getEJBComponentInfo(nodes, targetName, response, cols);
        else if (metric.equals("Server"))
            getServerInfo(nodes, targetName, response, cols);
        else if (metric.equals("JDBCConnectionPool"))
            getJDBCConnectionPoolInfo(nodes, targetName, response, cols);
        else if (metric.equals("JDBCDataSource"))
        {
            // get JDBCTxDataSource Nodes
            Set txDataSources = null;
            // Data source rows also cover transactional data sources: their names are merged into
            // the main set, but only when the main query returned a set.
            try { txDataSources =  mBeanServer.queryNames(new ObjectName("*:Type=JDBCTxDataSource,*" ), null);
            } catch (Exception e) { throw new FetchletException(e); }
	   m_log.debug("WLECMFetchlet SIZE OF TX DATASOURCE" + (txDataSources != null ? txDataSources.size() : 0));
            if(txDataSources != null && txDataSources.size() > 0 && nodes != null)
                nodes.addAll(txDataSources);
	   m_log.debug("WLECMFetchlet SIZE OF TX DATASOURCE PLUS Data Source" + (nodes != null ? nodes.size() : 0));
           // Both kinds of data source are filtered by target and turned into rows in one pass.
           getJDBCDataSourcesInfo(nodes, targetName, response, cols);
        }
        else if(metric.equals("ServerStart")) 
            getResourceConfigInfo(nodes, targetName, response, cols);
		return response;
    }

    /**
     * Each character of separator acts as a delimiter and empty tokens are dropped:
     * "Name;;Targets" with ";" gives {"Name","Targets"}.
     */
    public String[] StringToStringArray(String str,String separator) {
        StringTokenizer st = new StringTokenizer(str,separator);
        String strarr[] = null;
        int length = st.countTokens();
        strarr = new String[length];
        for (int i = 0; i < strarr.length; i++) {
            strarr[i] = st.nextToken();
        }
        return strarr;
    }

    /**
     * Pre-9 attribute read through the shared mBeanServer. Any exception is logged and yields
     * null, so one unreadable column leaves its cell empty without failing the row. Object arrays
     * are joined with commas: {a,b,c} becomes "a,b,c"; other values use toString.
     */
    private String getAttribute(ObjectName mbean,
                                String attribute) {
        String value = null;
        Object obj = null;
        try {
            obj = mBeanServer.getAttribute(mbean,
                                            attribute);
        } catch (Exception e) {
            m_log.error("WLECMFetchlet error", e);
        }
        if (obj != null) {
            boolean isArray = obj.getClass().isArray();
            if (isArray) {
                Object[] objArray = (Object[])obj;
                String str = "";
                for (int i = 0; i < objArray.length; i++)
                    str =
str + (str.equals("") ? objArray[i].toString() : "," + objArray[i].toString());
                value = str;
            } else
                value = obj.toString();
        }
        return value;
    }

    /**
     * An application gets one row if any of its components targets the server. The break after the
     * first matching component keeps it from being added twice. Any exception, including a null or
     * missing Components attribute, aborts the whole metric.
     */
    private void getApplicationInfo(Set nodes, String targetName,
                                    MetricResult response, String [] cols) throws FetchletException{
        m_log.debug("WLECMFetchlet getApplicationInfo");
        try {
        if (nodes != null) {
            Iterator iter = nodes.iterator();
            ValueRow row = null;
            while (iter.hasNext()) {
                Object obj = iter.next();
                m_log.debug("WLECMFetchlet getApplicationInfo:obj.getClass=" +obj.getClass());
                ObjectName appMBean =
                    (ObjectName)obj;
                ObjectName[] components =
                    (ObjectName[])mBeanServer.getAttribute(appMBean, "Components");
                for (int i = 0; i < components.length; i++) {
                    ObjectName[] targets =
                        (ObjectName[])mBeanServer.getAttribute(components[i],
                                                               "Targets");
                    // A component with no targets yields null here and is skipped.
                    ArrayList serverTargets = getServerTargets(targets);
                    if (serverTargets != null &&
                        serverTargets.contains(targetName)) {
                        row = response.addValueRow();
                        setValuesInRow(row, appMBean, cols);
                        break;
                    }
                }
            }
        }
        } catch (Exception e) {
            throw new FetchletException(e);
        }
    }

    /**
     * Adds a row for each web application component whose targets include the server. The
     * Application column comes from the Name key of the component's Application MBean, not from an
     * attribute read.
     */
    private void getWebAppComponentInfo(Set nodes, String targetName,
                                        MetricResult response,
                                        String [] cols) throws FetchletException {
        m_log.debug("WLECMFetchlet getWebAppComponentInfo");
        if (nodes != null) {
            Iterator iter = nodes.iterator();
            ValueRow row = null;
            while (iter.hasNext()) {
                try {
                    ObjectName obj = (ObjectName)iter.next();
                    ArrayList serverTargets =
                        getServerTargets((ObjectName[])mBeanServer.getAttribute(obj,
                                                                                "Targets"));
                    if (serverTargets != null &&
                        serverTargets.contains(targetName)) {
                        row = response.addValueRow();
                        ObjectName app =
                            (ObjectName)mBeanServer.getAttribute(obj, "Application");
                        String appName = app.getKeyProperty("Name");
                        // The five-argument overload substitutes the application name and resolves
                        // ContextPath from runtime MBeans.
                        setValuesInRow(row, obj, cols, appName, targetName);
                    }
                } catch (Exception e) {
                    m_log.error("WLECMFetchlet error", e);
                    throw new FetchletException(e);
                }
            }
        }
    }

    /**
     * Same filter and row building as for web application components, applied to EJB components;
     * the first failure on any component ends the metric.
     */
    private void getEJBComponentInfo(Set nodes, String targetName,
                                     MetricResult response,
                                     String[] cols) throws FetchletException {
        m_log.debug("WLECMFetchlet getEJBComponentInfo");
        if (nodes != null) {
            Iterator iter = nodes.iterator();
            ValueRow row = null;
            while (iter.hasNext()) {
                try {
                    ObjectName obj = (ObjectName)iter.next();
                    ArrayList serverTargets =
                        getServerTargets((ObjectName[])mBeanServer.getAttribute(obj,
                                                                                "Targets"));
                    if (serverTargets != null &&
                        serverTargets.contains(targetName)) {
                        row = response.addValueRow();
                        ObjectName app =
                            (ObjectName)mBeanServer.getAttribute(obj, "Application");
                        String appName = app.getKeyProperty("Name");
                        setValuesInRow(row, obj, cols, appName, targetName);
                    }
                } catch (Exception e) {
                    m_log.error("WLECMFetchlet error", e);
                    throw new FetchletException(e);
                }
            }
        }
    }

    /**
     * Picks the first Server MBean whose Name key equals the target. obj is reset to null after
     * each mismatch, so it is non-null after the loop only when a match stopped it, and at most
     * one row is added.
     */
    private void getServerInfo(Set nodes, String targetName,
                               MetricResult response, String [] cols) throws FetchletException {
        if (nodes != null) {
            Iterator iter = nodes.iterator();
            ValueRow row = null;
            ObjectName serverMBean = null;
            Object obj = null;
            while (iter.hasNext()) {
                obj = iter.next();
                serverMBean = (ObjectName)obj;
                if (targetName.equals(serverMBean.getKeyProperty("Name")))
                    break;
                obj = null;
            }
            // no row unless a server of the target's name is found
            if (obj == null)
                return;
            row = response.addValueRow();
            setValuesInRow(row, obj, cols);
        }
    }

    /**
     * One row per connection pool whose targets, with clusters expanded, include the target
     * server.
     */
    private void getJDBCConnectionPoolInfo(Set nodes, String targetName,
                                           MetricResult response,
                                           String [] cols) throws FetchletException {
        if (nodes != null) {
            Iterator iter = nodes.iterator();
            ValueRow row = null;
            ObjectName jdbcConnPoolMBean = null;
            Object obj = null;
            while (iter.hasNext()) {
                try {
                    obj = iter.next();
                    jdbcConnPoolMBean = (ObjectName)obj;
                    ObjectName[] targets =
                        (ObjectName[])mBeanServer.getAttribute(jdbcConnPoolMBean,
                                                               "Targets");
                    ArrayList serverTargets = getServerTargets(targets);
                    if (serverTargets != null &&
                        serverTargets.contains(targetName)) {
                        row = response.addValueRow();
                        setValuesInRow(row, obj, cols);
                    }
                } catch (Exception e) {
                    m_log.error("WLECMFetchlet error", e);
                    throw new FetchletException(e);
                }
            }
        }
    }

    /**
     * One row per data source in the merged set, including transactional ones, whose expanded
     * targets include the target server.
     */
    private void getJDBCDataSourcesInfo(Set nodes, String targetName,
                                        MetricResult response,
                                        String [] cols) throws FetchletException {
        if (nodes != null) {
            Iterator iter = nodes.iterator();
            ValueRow row = null;
            ObjectName jdbcDataSourceMBean = null;
            Object obj = null;
            while (iter.hasNext()) {
                try {
                    obj = iter.next();
                    ArrayList serverTargets = null;
                    jdbcDataSourceMBean = (ObjectName)obj;
                    ObjectName[] targets =
                        (ObjectName[])mBeanServer.getAttribute(jdbcDataSourceMBean,
                                                               "Targets");
                    serverTargets = getServerTargets(targets);
                    if (serverTargets != null &&
                        serverTargets.contains(targetName)) {
                        row = response.addValueRow();
                        setValuesInRow(row, obj, cols);
                    }
                } catch (Exception e) {
                    m_log.error("WLECMFetchlet error", e);
                    throw new FetchletException(e);
                }
            }
        }
    }

    /**
     * Finds the first ServerStart MBean whose Parent has a Name key equal to the target; a
     * mismatch resets serverStartMBean so that null after the loop means none was found. Its start
     * heap and max heap are written to cells 0 and 1 whatever columnOrder says.
     */
    private void getResourceConfigInfo(Set nodes, String targetName,
                                       MetricResult response,
                                       String [] cols) throws FetchletException {
        try {
            if (nodes != null) {
                Iterator iter = nodes.iterator();
                ValueRow row = null;
                ObjectName serverStartMBean= null;
                Object obj = null;
                while (iter.hasNext()) {
                    obj = iter.next();
                    serverStartMBean = (ObjectName)obj;
                    ObjectName parentServer =  (ObjectName)mBeanServer.getAttribute(serverStartMBean, "Parent");
                    if (targetName.equals(parentServer.getKeyProperty("Name")))
                    break;
                    serverStartMBean = null;
                }
                // no row unless the target server has a ServerStart MBean
                if (serverStartMBean == null)
                    return;
                // The row is added before Arguments is read, so blank arguments still give a row
                // with unset cells.
                row = response.addValueRow();
                String serverStartArgs = (String) mBeanServer.getAttribute(serverStartMBean, "Arguments");
                 m_log.debug("WLECMFetchlet getResourceConfigInfo Arguments" + serverStartArgs);
                // Arguments are split on whitespace. A token containing "Xms" loses its first four
                // characters and its last one: "-Xms512m" gives substring(4,7), which is "512". A
                // later matching token overwrites an earlier one.
                if(serverStartArgs != null && !serverStartArgs.trim().equals("")) {
                    StringTokenizer tokenzr = new StringTokenizer(serverStartArgs);
                    String startHeap = null ;
                    String maxHeap = null;
                    while( tokenzr.hasMoreTokens()) {
                        String token  = tokenzr.nextToken();
                        if(token.indexOf("Xms") != -1) {
                            startHeap = token.substring(4,token.length()-1);
                            row.setValue(0,startHeap);
                            // continue keeps an Xms token from also being tested for Xmx.
                            continue;
                        }
                        // Same extraction for the max heap: "-Xmx1024m" gives "1024" in cell 1.
                        if(token.indexOf("Xmx") != -1) {
                            maxHeap = token.substring(4,token.length()-1);
                            row.setValue(1,maxHeap);
                        }
                    }
                }
            }
        } catch(Exception ae) {
            m_log.error("getResourceConfig:Error" + ae);
            throw new FetchletException(ae);
        }
    }

    /**
     * Pre-9 form of the target expansion. A failure is logged and thrown.
     */
    private ArrayList getServerTargets(ObjectName[]targets) throws Exception {
        // Stays null when targets is null or empty; callers treat that as not targeted at the
        // server.
        ArrayList servers = null;
        try {
            if (targets != null && targets.length > 0) {
                servers = new ArrayList();
                for (int i = 0; i < targets.length; i++) {
                    String type =
                        (String)mBeanServer.getAttribute(targets[i], "Type");
                    // A Cluster target expands to the Name keys of its member servers; any other
                    // target counts as a server under its own Name key. A server reached both
                    // directly and through a cluster appears twice, which the contains checks
                    // tolerate.
                    if (type.equals("Cluster")) {
                        ObjectName cluster = targets[i];
                        ObjectName[] serversInCluster =
                            (ObjectName[])mBeanServer.getAttribute(cluster,
                                                                   "Servers");
                        for (int j = 0; j < serversInCluster.length; j++) {
                            ObjectName server = serversInCluster[j];
                            servers.add(server.getKeyProperty("Name"));
                        }
                    } else {
                        ObjectName server = targets[i];
                        servers.add(server.getKeyProperty("Name"));
                    }
                }
            }
        } catch (Exception e) {
            m_log.error("getServerTargets"+e);
            throw e;
        }
        return servers;
    }

    /**
     * Each entry of cols is read as an attribute name on the MBean, so columnOrder entries must
     * match attribute names exactly; failed reads give null cells.
     */
    private void setValuesInRow(ValueRow row, Object obj, String[] cols) {
        ObjectName objName = (ObjectName)obj;
        for (int i = 0; i < cols.length; i++) {
            String colvalue = getAttribute(objName, cols[i]);
            row.setValue(i, colvalue);
        }
    }

    /**
     * The Application column takes appName instead of an attribute. ContextPath searches every
     * WebAppComponentRuntime MBean for one whose ComponentName equals this component's Name key
     * and takes its ContextRoot. That query runs again for every row that has the column, and a
     * failed query leaves the cell null.
     */
    private void setValuesInRow(ValueRow row, Object obj, String[] cols,
                                String appName, String targetName) {
        ObjectName objName = (ObjectName)obj;
        String compName = objName.getKeyProperty("Name");
        for (int i = 0; i < cols.length; i++) {
            String colValue = null;
            if (cols[i].equals("Application")) {
                colValue = appName;
            } else if (cols[i].equals("ContextPath")) {
                Set nodes = null;
                try {nodes =  mBeanServer.queryNames(new ObjectName("*:Type=WebAppComponentRuntime,*" ), null);
                } catch (Exception e) { } 
                if (nodes != null && nodes.size() > 0) {
                    Iterator itr = nodes.iterator();
                    while(itr.hasNext()) {
                        ObjectName compRuntime = (ObjectName)itr.next();
                        String name = getAttribute(compRuntime, "ComponentName");
                        if (name != null && name.equals(compName)) {
                            colValue = getAttribute(compRuntime, "ContextRoot");
                            break;
                        }
                    }
                }
            } else {
                colValue = getAttribute(objName, cols[i]);
            }
            row.setValue(i, colValue);
        }
    }
    //**********************************************************************************************
    // Metric Queries for Weblogic Server 9.x+
    //**********************************************************************************************
    private MetricResult getWL9Metric(Properties request, String keyStoreFile) throws Exception {
        MBeanServerConnection connection = null;
        JMXConnector connector = null;
        MetricResult response = null;
        String metric = request.getProperty("metric");
        String targetName = request.getProperty("targetName");
        String username = request.getProperty("UserName");
        String password = request.getProperty("password");
	String hostname = request.getProperty("MachineName");
	String portString = request.getProperty("Port");
        // A new connector is opened for every request; both return paths below close it in a
        // finally block.
        connector = initConnection(hostname,portString,username,password,keyStoreFile,metric);
        connection = connector.getMBeanServerConnection();
        String columnOrder = request.getProperty("columnOrder");
        String cols[] = StringToStringArray(columnOrder,";");
        // Addresses the domain runtime service whose findRuntime operation addRowsForAppComponents
        // calls to reach a component's runtime MBean.
        ObjectName domainRuntimeService =
            new ObjectName("com.bea:Name=DomainRuntimeService," +
                           "Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
        // ResourceConfig maps to ServerStart MBeans. Application and both component metrics start
        // from AppDeployment MBeans, whose components are reached later through AppMBean. Other
        // metrics query their own type.
        String queryType = metric;
        if (metric.equals("ResourceConfig")) 
            queryType = "ServerStart";
	 else if (metric.equals("Application") || metric.equals("WebAppComponent") || metric.equals("EJBComponent")) 
            queryType = "AppDeployment";

        // Both JDBC metrics are built from JDBCSystemResource MBeans by their own method, which
        // creates its own result.
        if (metric.equals("JDBCConnectionPool") || metric.equals("JDBCDataSource")) {
	            
            try {
            response = getJDBCConfigMetric(metric,cols,connection,targetName);
            } finally {
            if (connector != null)
                        connector.close();
            }
		return response;	
        }

        response = new MetricResult();
        try {
            String objName = "*:Type=" + queryType + ",*";
            // Same Type pattern as the pre-9 query, but run over the remote connection.
            Set nodes = connection.queryNames(new ObjectName(objName), null);
            m_log.debug("getWL9Metric:Number of matching MBeans=" +nodes.size());
            m_log.debug("getWL9Metric:Name of metric=" +metric);
            Iterator itr = nodes.iterator();
            int counter = 0;
            while (itr.hasNext()) {
                ObjectName node = (ObjectName)itr.next();
                // Only MBeans whose Location key equals the target are considered; the others are
                // skipped without reading any attribute.
                String location = node.getKeyProperty("Location");

                if (location != null && location.equals(targetName)) {
                    // For Server, the row goes to the first MBean whose Name attribute equals the
                    // target; counter then stops the loop on the next matching location.
                    if (metric.equals("Server")) {
                        if (counter > 0)
                            break;
                        String serverName = getAttribute(connection, node, "Name");
                        if (serverName.equals(targetName)) {
                            counter++;
                        } else
                            continue;
                    } else if (metric.equals("Application") || metric.equals("WebAppComponent") ||
                                   metric.equals("EJBComponent")) {
                        // A deployment without a Targets attribute gets null here, which
                        // getServerTargets returns as null, so the deployment is skipped.
                        ObjectName targets[] = null;
                        try { 
                           targets = (ObjectName[])connection.getAttribute(node, "Targets");
                        } catch(AttributeNotFoundException aex) { 
                        }
                        ArrayList serverTargets = getServerTargets(targets, connection);
                        if (serverTargets != null &&
                            serverTargets.contains(targetName)) {
                            // Component metrics add their own rows, one per matching component,
                            // and continue past the generic row. Application falls through and
                            // gets one row per deployment.
                            if (metric.equals("WebAppComponent") ||
                                    metric.equals("EJBComponent")) {
                                addRowsForAppComponents(metric, node, response,
                                                        connection, cols,
                                                        domainRuntimeService,
                                                        targetName);
                                continue;
                            }
                        } else
                            continue;

                    } //for Application, WebLogic Components 
                    else if (metric.equals("ResourceConfig")) {
                        // ResourceConfig keeps only the first ServerStart MBean whose Parent's
                        // Name attribute equals the target, giving at most one row.
                        if (counter > 0)
                            break;
                        ObjectName parentServer =
                            (ObjectName)connection.getAttribute(node, "Parent");
                        String parentServerName =
                            getAttribute(connection, parentServer, "Name");
                        if (parentServerName.equals(targetName))
                            counter++;
                        else
                            continue;
                    }
                               
                    // Row for all metrics except app components and JDBC
                    ValueRow row = response.addValueRow();
                    // Metrics without a branch above also reach here, so every MBean of that type
                    // whose Location equals the target gets a row.
                    for (int i = 0; i < cols.length; i++) {

                        String colvalue = null;
                        String attrName = cols[i];
                        // Pre-9 column names are mapped to their AppDeployment names, so the same
                        // columnOrder works for both versions: Path reads AbsoluteSourcePath and
                        // LoadOrder reads DeploymentOrder.
                        if (metric.equals("Application")) {
                            if (attrName.equals("Path"))
                                attrName = "AbsoluteSourcePath";
                            else if (attrName.equals("LoadOrder"))
                                attrName = "DeploymentOrder";
                       
                         }
                       	// TwoPhase is not read from AppDeployment; always reported as true
                        if(metric.equals("Application") && attrName.equals("TwoPhase")) 
                               colvalue = "true"; 
                        else
                   	        colvalue = getAttribute(connection, node, attrName);
                        row.setValue(i, colvalue);
                    }
                }
            }
            // Returning inside the try still runs the finally block, so the connector is closed
            // before the caller sees the result.
            return response;
        } catch (Exception e) {
            m_log.error("getWL9Metric=" + e);
            throw new FetchletException(e);
        } finally {
            if (connector != null)
                connector.close();
        }
    }
   
  
    /**
     * Builds a JMX service URL over t3 or t3s, depending on whether a non-blank keystore was
     * given. A non-numeric or null Port throws NumberFormatException from Integer.valueOf, which
     * neither catch block handles.
     */
    private JMXConnector initConnection(String hostname, String portString, String username, String password, String keyStoreFile, String metric)
            throws IOException, MalformedURLException {
        try {
           
		m_log.debug("initConnection metric=" + metric);
            String protocol = "t3";
            if (keyStoreFile != null && !keyStoreFile.trim().equals("")) {
                protocol = "t3s";
                
            }
            Integer portInteger = Integer.valueOf(portString);
            int port = portInteger.intValue();
            String jndiroot = "/jndi/";
            String mserver = "weblogic.management.mbeanservers.domainruntime";
          
            JMXServiceURL serviceURL =
                new JMXServiceURL(protocol, hostname, port, jndiroot + mserver);
            	m_log.debug("serviceURL" + serviceURL);
            // The credentials go in the connector environment. The provider package entry lets
            // JMXConnectorFactory find a connector for the t3 and t3s protocols in
            // weblogic.management.remote.
            Hashtable h = new Hashtable();
            h.put(Context.SECURITY_PRINCIPAL, username);
            h.put(Context.SECURITY_CREDENTIALS, password);
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
                  "weblogic.management.remote");
            return JMXConnectorFactory.connect(serviceURL, h);
        } catch(MalformedURLException e) {
            m_log.error("initConnection=" + e);
		e.printStackTrace();
            throw e;
            
        }catch (IOException io) {
            throw io; 
              
        } 
      
            
    }

    /**
     * Looks at JDBCSystemResource MBeans whose Location key equals the target and whose expanded
     * targets include it. For each, it follows JDBCResource to the pool, driver and data source
     * parameter beans and fills one row per resource. Any failure is logged and wrapped in a
     * FetchletException.
     */
    private MetricResult getJDBCConfigMetric(String metric, String [] cols, 
					   MBeanServerConnection connection, String targetName) throws Exception {
        MetricResult response = new MetricResult();
        String objName = null;
        try
        {
            objName = "*:Type=JDBCSystemResource,*";
            Set nodes = connection.queryNames(new ObjectName(objName), null);
            if(nodes != null) {
                m_log.debug("getJDBCConfigMetric:nodes="+nodes.size());
                Iterator itr = nodes.iterator();
                while (itr.hasNext()) {
                    ObjectName node = (ObjectName)itr.next();
                    String location = node.getKeyProperty("Location");
                    
                  
                    if(location != null && location.equals(targetName)) {
                        ObjectName targets[] = null;
                        try {
                           targets = (ObjectName[])connection.getAttribute(node, "Targets");
                        } catch(AttributeNotFoundException aex) {
                        }
                        ArrayList serverTargets = getServerTargets(targets, connection);
                        if(serverTargets != null && serverTargets.contains(targetName)) {
                            ObjectName jdbcResName = (ObjectName)connection.getAttribute(node,"JDBCResource");
                            // The resource's Name key serves as the Name column for pools, and as
                            // both Name and PoolName for data sources.
                            String name = node.getKeyProperty("Name");  
                            ObjectName jdbcConnPoolParamsName =  (ObjectName)connection.getAttribute(jdbcResName,"JDBCConnectionPoolParams");
                            ObjectName jdbcDriverParamsName =   (ObjectName)connection.getAttribute(jdbcResName,"JDBCDriverParams");
                            ObjectName jdbcDatasourceParamsName =   (ObjectName)connection.getAttribute(jdbcResName,"JDBCDataSourceParams");
                            
                            ValueRow row = response.addValueRow();
                            for (int i = 0; i < cols.length; i++) {
                                String colvalue = null;                        
                                // For pools, DriverName and URL are read from the driver
                                // parameters, with URL read as Url. Name is the resource name, and
                                // every other column is read from the pool parameters.
                                if(metric.equals("JDBCConnectionPool")) {
                                    if(cols[i].equals("DriverName") || cols[i].equals("URL")) {                               
                                        String attrName= cols[i];
                                        if(cols[i].equals("URL")) 
                                            attrName = "Url";
                                        colvalue = getAttribute(connection, jdbcDriverParamsName, attrName);
                                    } 
                                    else if(cols[i].equals("Name")) {
                                        colvalue = name;
                                    }
                                    else 
                                        colvalue = getAttribute(connection, jdbcConnPoolParamsName, cols[i]);
                                
                                } // end if connection pool
                                else { // Data Source
                                    // For data sources, the old column names map to their current
                                    // names: RowPrefetchEnabled reads RowPrefetch, and JNDIName
                                    // reads JNDINames, which is comma-joined when it is an array.
                                    if(cols[i].equals("RowPrefetchEnabled")) {
                                        colvalue = getAttribute(connection,jdbcDatasourceParamsName, "RowPrefetch");
                                    }
                                    else if(cols[i].equals("JNDIName")) 
                                        colvalue = getAttribute(connection,jdbcDatasourceParamsName, "JNDINames");
                                    else if(!cols[i].equals("PoolName") && !cols[i].equals("Name")) {
                                        // Gives "true" only when GlobalTransactionsProtocol equals
                                        // EmulateTwoPhaseCommit; any other protocol, or a missing
                                        // one, gives "false".
                                        if(cols[i].equals("EnableTwoPhaseCommit"))  {
                                            boolean emulateTwoPhaseCommit = false ;
                                            String txnProtocol = getAttribute(connection, jdbcDatasourceParamsName, "GlobalTransactionsProtocol");
                                            if(txnProtocol != null && txnProtocol.equals("EmulateTwoPhaseCommit"))
                                                emulateTwoPhaseCommit = true;
                                            colvalue = emulateTwoPhaseCommit +"";
                                        }
                                        else
                                            colvalue = getAttribute(connection, jdbcDatasourceParamsName, cols[i]);
                                    }
                                    else
                                        colvalue = name;
                                } // end data source
                                row.setValue(i,colvalue);   
                            }
                        }    
                    }
                }
            }
            return response;
        }
        catch (Exception e) {
            m_log.error("getJDBCConfigMetric" + e);
            throw new FetchletException(e);
        }    
    }   
		
    /**
     * Attribute read over the remote connection. Only AttributeNotFoundException is caught, giving
     * null; every other failure propagates to the caller. Object arrays are joined with commas,
     * and other values use toString.
     */
    private String getAttribute(MBeanServerConnection connection,
                                ObjectName mbean, String attribute) throws Exception {
        String value = null;
        Object attrVal = null;
        try {
            attrVal = connection.getAttribute(mbean, attribute);
        }
	catch (AttributeNotFoundException attrEx) {
            m_log.error("getAttribute:Could not find attribute *************************" +attribute);
        }
        if (attrVal != null) {
            boolean isArray = attrVal.getClass().isArray();
            if (isArray) {
                Object[] objArray = (Object[])attrVal;
                String str = "";
                for (int i = 0; i < objArray.length; i++)
                    str =
	str + (str.equals("") ? objArray[i].toString() : "," + objArray[i].toString());
                value = str;
            } else
                value = attrVal.toString();
        }
        return value;
    }
    /**
     * Expands targets the same way as the pre-9 variant, with clusters giving their members' Name
     * keys. It returns null for absent or empty targets, and errors propagate without being logged
     * here.
     */
    private ArrayList getServerTargets(ObjectName targets[],
                                       MBeanServerConnection connection) throws Exception {
        ArrayList servers = null;
        if (targets != null && targets.length > 0) {
            servers = new ArrayList();
            for (int i = 0; i < targets.length; i++) {
                ObjectName target = targets[i];
                String type =
                    (String)connection.getAttribute(target, "Type");
                if (type.equals("Cluster")) {
                    ObjectName serversInCluster[] =
                        (ObjectName[])connection.getAttribute(target,"Servers");
                    for (int j = 0; j < serversInCluster.length; j++) {
                        String serverName =
                            serversInCluster[j].getKeyProperty("Name");
                        servers.add(serverName);
                    }
                } else {
                    String serverName = targets[i].getKeyProperty("Name");
                    servers.add(serverName);
                }
            }
        }
        return servers;
    }
    /**
     * Follows the deployment's AppMBean to its components and adds a row for each component whose
     * Type matches the metric. If Components is missing or cannot be read, no rows are added. The
     * Application column is the Name attribute of the component's Application MBean.
     */
    private void addRowsForAppComponents(String metric, ObjectName appDepNode,
                                         MetricResult response,
                                         MBeanServerConnection connection,
                                         String cols[],
                                         ObjectName domainRuntimeService,
                                         String targetName) throws Exception {
        
        m_log.debug("addRowsForAppComponents----------" +appDepNode);
        ObjectName appMBean =
            (ObjectName)connection.getAttribute(appDepNode, "AppMBean");
        ObjectName[] comps = null; 
        try { 
            comps=(ObjectName[])connection.getAttribute(appMBean,"Components");
        } catch(Exception e) { 
        }
        if(comps != null && comps.length > 0) {
          for (int i = 0; i < comps.length; i++) {
            ObjectName compObj = comps[i];
            String type =
                (String)connection.getAttribute(compObj, "Type");
            ValueRow row = null;
            //Add a row for each of the EJB/Web let based on passed type
            if (type.equals("WebAppComponent") &&
                metric.equals("WebAppComponent"))
                row = response.addValueRow();
            else if (type.equals("EJBComponent") &&
                     metric.equals("EJBComponent"))
                row = response.addValueRow();
            else 
                continue;
            for (int j = 0; j < cols.length; j++) {
                String colvalue = null;
                String attrName = cols[j];
                if (attrName.equals("Application")) {
                    ObjectName appObj =
                        (ObjectName)connection.getAttribute(compObj, attrName);
                    colvalue = getAttribute(connection, appObj, "Name");
                } else 
	          colvalue = getAttribute(connection, compObj, attrName);
                 
                // When a web application component's configuration MBean lacks the value,
                // findRuntime is asked for that component's runtime MBean on the target server,
                // and the attribute is read there. ContextPath is read as ContextRoot. A null
                // runtime leaves the cell null.
                if(metric.equals("WebAppComponent") && (colvalue == null)) {
                    if(attrName.equals("ContextPath"))
                        attrName = "ContextRoot";
                    Object params[] = {compObj,targetName};
                    String sign[] = {"javax.management.ObjectName", "java.lang.String" };
                    ObjectName runtime = (ObjectName)connection.invoke(domainRuntimeService,"findRuntime", params,
                                                      sign);

                    if (runtime != null)
                        colvalue = getAttribute(connection, runtime, attrName);
                } //if webapp and value not found on the component
	        row.setValue(j, colvalue);
            }
          }
        } 
        m_log.debug("addRowsForAppComponents----------END" +appDepNode);   
    }
}

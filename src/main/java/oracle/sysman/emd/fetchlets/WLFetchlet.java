/*
 * Gathers WebLogic management data into a MetricResult, driven entirely by request properties.
 * getMetric reads connection settings and parses the major version. Version 9 and above go to
 * getWL9Metric, which opens a JMX connector through initConnection and may hand JDBC and JMS
 * configuration metrics to dedicated helpers. Lower versions look up the admin MBeanHome over JNDI
 * instead. In both paths each row holds one or two key columns, then one value per name in the
 * semicolon-separated columnOrder property. Attribute values become strings, with arrays joined by
 * commas.
 */
package oracle.sysman.emd.fetchlets;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.CommunicationException;
import javax.naming.Context;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.apache.log4j.Category;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;

public class WLFetchlet implements Fetchlet 
{
	/**
	 * One static logger is shared by every instance and by the static getAttribute helper.
	 */
	private static final Category m_log = Category.getInstance("emd.fetchlets.WLFetchlet");

   /**
    * Reads these request properties: metric, targetName, KeyStoreFile, MachineName, Port, version,
    * UserName, password, columnOrder and appMBean. It returns rows for the named metric or wraps
    * any failure in a FetchletException.
    */
   public MetricResult getMetric(Properties request) throws FetchletException 
   {
	   
	  String metric = request.getProperty("metric");
	  String targetName = request.getProperty("targetName");

	  String keyStoreFile = request.getProperty("KeyStoreFile");
	  // A non-blank KeyStoreFile sets a JVM-wide system property before either connection path
	  // runs. The same test later selects the secure t3s protocol instead of t3.
	  if(keyStoreFile != null && !keyStoreFile.trim().equals(""))
	     System.setProperty("weblogic.security.SSL.trustedCAKeyStore", keyStoreFile); 

	  m_log.debug("targetName=" + targetName, null);
	  MBeanHome home = null;  
		
	  String MachineName= request.getProperty("MachineName");
	  String Port = request.getProperty("Port");
	  String protocol =null;
	  
	  if(keyStoreFile != null && !keyStoreFile.trim().equals(""))
	     protocol = "t3s";
	  else
	     protocol ="t3";
	    
	  
	  // Only the text before the first dot is parsed, so "10.3" gives 10 and "9" gives 9. A null
	  // or blank value keeps 8. An unparsable value such as "x.1" also keeps 8, because the
	  // exception is swallowed.
	  int intVersion = 8; // Assume 8 by default
	  String versionProp = request.getProperty("version");
	  m_log.debug("version =" + versionProp);	  
	  if(versionProp != null && !versionProp.trim().equals(""))
	  {
	    versionProp = versionProp.trim();
	    try
		 {
		   int indexOfDot = versionProp.indexOf(".");
		   if(indexOfDot != -1)
		     intVersion = Integer.parseInt(versionProp.substring(0, indexOfDot));
		   else
		     intVersion = Integer.parseInt(versionProp);
		 }
		 catch(Exception ex)
		 {
		 }      	    
	  }
	  m_log.debug("int version =" + intVersion);
	  // Versions 9 and up always return or throw inside this block and never reach the JNDI code
	  // below.
	  if(intVersion >= 9)
	  {
	      // This stays null when no key store is given or no trustStore property was set before.
	      // In that case the finally block leaves the new value in place.
	      String savedKeyStore = null;
          try
          {           
            // if the K.S. is specified, set it as the default trust store
            if(keyStoreFile != null && !keyStoreFile.trim().equals(""))
            {              
			  // The previous trust store is remembered so that it can be put back once the version
			  // 9 call ends, whether it succeeds or fails.
			  savedKeyStore = System.getProperty("javax.net.ssl.trustStore");
              System.setProperty("javax.net.ssl.trustStore", keyStoreFile);
            }
            return getWL9Metric(request, keyStoreFile);
          }
          catch(Exception ex)
		  {
			// Any exception here, even a FetchletException already thrown by getWL9Metric, is
			// logged and wrapped once more.
			m_log.error(ex);
			throw new FetchletException(ex);
	 	  }
 		  finally
		  {
			if(savedKeyStore != null)
				System.setProperty("javax.net.ssl.trustStore", savedKeyStore);	
     	  }
	  }
		
	String url=protocol + "://" +  MachineName + ":" + Port;
	String UserName= request.getProperty("UserName");
	String password= request.getProperty("password");
	
	MetricResult response = new MetricResult();
		
	try 
	{
	   // The WebLogic Environment carries the provider URL and credentials. Its initial context is
	   // then used to look up the admin MBeanHome.
	   Environment env = new Environment();
	   env.setProviderUrl(url);
	   env.setSecurityPrincipal(UserName);
	   env.setSecurityCredentials(password);
	  
	   // Get the naming context
	   Context ctx = env.getInitialContext();
 	  
	   // Get an object from the Context
	   home = (MBeanHome) ctx.lookup("weblogic.management.adminhome"); 
	 }
	 catch (Exception e) 
  	 {
		 // Only a CommunicationException for the ServerRuntime metric becomes a result. Every
		 // other failure is printed and rethrown wrapped, including a communication failure for
		 // another metric.
		 if(e instanceof CommunicationException && metric.equals("ServerRuntime"))
		 {
		    // When the server is down,
		    // just send a metric row containing the server name and
		    // 0 as the status/health value.
		    ValueRow row = response.addValueRow();
		    row.setValue(0, targetName);
		    row.setValue(1, "0");
		    return response;
		 }	
		 else
		 {
  		   System.out.println("Exception getting MBeanHome: " + e);
  		   throw new FetchletException(e);
		 }
	 }
     // A columnOrder of "State;OpenSocketsCurrentCount" yields two value columns, placed after the
     // key columns.
     String columnOrder= request.getProperty("columnOrder");
     String []cols = StringToStringArray(columnOrder, ";" );
   
     // A "*" target needs both location and name so that rows from different servers stay apart. A
     // single target uses one key, and column 1 then carries the parent name.
     int keys = 2;
	 if(!targetName.equals("*"))
		 keys = 1;  
		 
     Set nodes = null;  
     String appMbeans= request.getProperty("appMBean");
     boolean appMBean = false;
     MBeanServer server = null;
      // With appMBean exactly "true", metric is taken as an ObjectName pattern on the admin
      // MBeanServer, and the set holds ObjectInstance entries. Otherwise metric is a WebLogic
      // MBean type name passed to getMBeansByType.
      if(appMbeans!=null&&appMbeans.equals("true"))
      {
      	  try
      	  {  
              server = home.getMBeanServer();
            nodes = server.queryMBeans(new ObjectName(metric), null);
            appMBean = true;
           }
           catch(Exception e)
           {
              throw new FetchletException(e);
           }
     	}

      else
      	nodes = home.getMBeansByType(metric);
      Iterator iter = nodes.iterator();
      while(iter.hasNext()) 
      {
         try
         {
            Object obj = iter.next();
            // getObjectName is called reflectively so that both kinds of set element go through
            // one path. getDeclaredMethod needs the element's runtime class itself to declare that
            // method.
            ObjectName node = ((ObjectName)obj.getClass().getDeclaredMethod("getObjectName", null).invoke(obj,null));
            // The Location key property is preferred and Server is the fallback. Either one is
            // compared with targetName below.
            String location = node.getKeyProperty("Location");
			if(location == null)
				location = node.getKeyProperty("Server");
			String name = node.getKeyProperty("Name"); 
			
            String keyProp = node.getKeyPropertyListString();
            m_log.debug("location=" + keyProp, null);
			
			// Application MBean rows are never filtered by target. Other MBeans are kept only for
			// a "*" target or when their location equals targetName.
			if(appMBean||targetName.equals("*") || targetName.equals(location)) 
            {   
            	  ValueRow row =null;
            	  if(!appMBean)
            	  {
            		 row = response.addValueRow(); 
            		
	                 if(keys == 2)
				     {
				       row.setValue(0, location);
  				       row.setValue(1, name);
					 }
			         else
				     {
				       row.setValue(0, name);
				       // This branch casts the element to WebLogicMBean. Column 1 gets the
				       // parent's name, or the MBean's own name again when there is no parent.
				       WebLogicMBean parent = ((WebLogicMBean)obj).getParent();
				       if(parent != null)
				         row.setValue(1, parent.getName());
					   else
					     row.setValue(1, name);
				      }
		              // Value column i lands at index i+1+keys. With keys 2 the first value goes
		              // to index 3; with keys 1 it goes to index 2.
		              for(int i=0;i< cols.length; i++)
		              {
		                // The static getAttribute returns null on any failure, so an unreadable
		                // attribute leaves a null cell instead of aborting the row.
		                String colvalue = getAttribute(obj, cols[i]);
		                row.setValue(i+1+keys, colvalue);
		              }
	              }
	              
	              else
	              {
	              	 // For application MBeans, column 0 holds the full object name string and
	              	 // attribute i goes to index i+1. A null attribute value becomes an empty
	              	 // string.
	              	 ObjectName ob = ((ObjectInstance)obj).getObjectName(); 
	              	 MBeanInfo info = (MBeanInfo)server.invoke(ob,"getMBeanInfo",null,null);                	
	            	   row = response.addValueRow();
		 	       row.setValue(0,ob.toString());
		 	       for (int i=0;i<cols.length;i++){
                            	Object o = server.getAttribute(ob,cols[i]);
                            	String colvalue = "";
                            	if( o!= null)
                            		colvalue = o.toString();
                      	row.setValue(i+1,colvalue);
                    }	     	            	      
	              }
		    }
        }
        catch(Exception e) 
        { 
        	// One failure while building any row aborts the whole metric, and rows already added
        	// are dropped with the response.
        	e.printStackTrace();
            System.out.println("Exception getting Attribute value: " + e); 
            m_log.error("WLFetchlet error", e);
	
            throw new FetchletException(e);
        }
     }
     return response;
  }
	
	/**
	 * StringTokenizer treats each character of separator as a delimiter and skips empty tokens. So
	 * "a;;b" gives two entries and an empty string gives a zero-length array.
	 */
	public String[] StringToStringArray(String str, String separator){
		StringTokenizer st = new StringTokenizer(str, separator);
    	int length = st.countTokens();
    	String[] strarr = new String[length];                      

	    for(int i=0; i<strarr.length; i++)
    	{
        	strarr[i] = st.nextToken();
    	}                                          
    	return strarr;
	}

   /**
    * Calls getAttribute(String) through reflection on the MBean's own class, then stringifies the
    * result. For example, an array {"a","b"} becomes "a,b". Any exception is logged and yields
    * null, including the NullPointerException raised when the attribute value itself is null.
    */
   public static String getAttribute(Object mbean, String attribute)
   {
      String value = null;
      try 
      {
         //Invoke getAttribute on target mbean to retrieve the value  
         Class cls [] = new Class[1];
         cls[0]=Class.forName("java.lang.String");
         Object[] args = new String[1];
         args[0]=attribute;
         Object obj = mbean.getClass().getDeclaredMethod("getAttribute", cls).invoke(mbean, args);
			
         boolean b  = obj.getClass().isArray();
			
         if(b)
         {
         	Object [] objArray = (Object [])obj;
         	String str = "";
         	for(int i = 0; i < objArray.length; i++)
         	{
         	       str += (str.equals("") ? objArray[i].toString() : ( "," + objArray[i].toString()));
         	}
         	value = str;
         }
         else
         	value = obj.toString();
      }
      catch (Exception e) 
      { 
         m_log.error("WLFetchlet error", e);
      }
		
      return value;
    }
	  
  // Code for Weblogic 9 server
   private MetricResult getWL9Metric(Properties request, String keyStoreFile ) throws Exception
   { 
   	// Handles version 9 and above over JMX against the domain runtime MBean server. The connector
   	// opened below is closed in a finally block on every return path, including the JDBC and JMS
   	// delegations.
   	MBeanServerConnection connection = null; 
	JMXConnector connector = null;	
	
	MetricResult response = null;
	
	// This DomainRuntimeService name is used only by the WebAppComponentConfig fallback, which
	// asks it for the matching runtime MBean.
	ObjectName domainRuntimeService 
			= new ObjectName("com.bea:" + 
           		"Name=DomainRuntimeService,Type="+
           		"weblogic.management.mbeanservers.domainruntime." +
		   		"DomainRuntimeServiceMBean");  	
  	String metric = request.getProperty("metric");
  	
  	String targetName = request.getProperty("targetName");
  	
  	String username = request.getProperty("UserName");
  	String password= request.getProperty("password");
  		
	String hostname = request.getProperty("MachineName");
  	String portString = request.getProperty("Port");
  	String appMBean = request.getProperty("appMBean");
  	
  	// initConnection throws on a bad port, a malformed URL or a failed connect. Since no connector
  	// exists yet at that point, nothing needs closing.
  	connector = initConnection(hostname, portString, username, password,keyStoreFile, metric);
   	connection = connector.getMBeanServerConnection();
   	
   	String columnOrder = request.getProperty("columnOrder");
    String []cols = StringToStringArray(columnOrder, ";");
   
  	int keys = 2;
	 if(!targetName.equals("*"))
		 keys = 1;
  	
   
    String queryType = metric;
    
    // These two JDBC metrics come from JDBCSystemResource trees rather than a direct type query,
    // so they are built by getJDBCConfigMetric.
    if(metric.equals("JDBCConnectionPoolConfig") ||  
    				metric.equals("JDBCTxDataSourceConfig"))
   {
   	 	try
   	 	{
   	 	response = getJDBCConfigMetric(metric, cols, keys, connection, targetName);
   	 	}
   	 	finally
   	 	{
   		if(connector != null)
   			connector.close();	
   	 	}
   	 	return response;
   		
   }
   else if(metric.equals("JMSConnectionFactoryConfig") || 
   			metric.equals("JMSTopicConfig") ||
   			metric.equals("JMSQueueConfig"))
   {
   		try
   		{
   		response = getJMSConfigMetric(metric, cols, keys, connection, targetName);
   		}
   		finally
   		{
   		if(connector != null)
   			connector.close();
   		}
   		return response;
    }	
      
    // The Config suffix is stripped to get the MBean type, so "WebServerConfig" queries
    // "*:Type=WebServer,*". Other metrics keep their name, so "ServerRuntime" queries
    // "*:Type=ServerRuntime,*".
    if(metric.equals("WebServerConfig") ||
				   metric.equals("SSLConfig") ||
				   metric.equals("WebAppComponentConfig") ||
				   metric.equals("EJBComponentConfig"))
    		queryType = queryType.substring(0, queryType.indexOf("Config"));
  	
   response = new MetricResult();
   try 
   {
	    String objName = "*:Type=" + queryType + ",*";
	    // Here any non-null appMBean value, not only "true", makes metric the complete ObjectName
	    // pattern.
	    if(appMBean != null)
	    	objName = metric;
	    
	    Set nodes = connection.queryNames(new ObjectName(objName), null);

      m_log.debug("Number of matching MBeans=" + nodes.size());	  	   
              
      Iterator itr = nodes.iterator(); 
      while (itr.hasNext()) 
      {   
         ObjectName node = (ObjectName)itr.next();
         // For application MBean patterns that contain "Server", only nodes whose Name key equals
         // targetName are kept.
         if(appMBean != null  && metric.indexOf("Server") != -1)
         {
		 	String name = node.getKeyProperty("Name");
		 	if(!name.equals(targetName))
		 		continue;
		 }
			
         String location = node.getKeyProperty("Location");
         String name = node.getKeyProperty("Name");

         // DomainRuntime rows are accepted whatever their Location. Every other row needs a
         // Location that matches targetName, or a "*" target.
         if(metric.equals("DomainRuntime") || (location != null &&(targetName.equals("*")||location.equals(targetName))))	
         {
			ValueRow row = response.addValueRow();
			if(keys == 2)
			{
		      row.setValue(0, location);
  			  row.setValue(1, name);
			}
			else
			{
			  row.setValue(0, name);
			  // A failed Parent read is ignored, so column 1 falls back to the node's own name.
			  Object parent = null;
              try
              {
                parent = connection.getAttribute(node, "Parent");
              }
              catch(Exception exx)
              {
              } 
			  if(parent != null)
			  {
		        String parentName = (String)connection.getAttribute((ObjectName)parent,"Name");
		        row.setValue(1, parentName);
			  }
			  else
			    row.setValue(1, name);
			}
	
			// Application MBean rows replace column 0 with the full object name, and attribute i
			// is written to index i+1. With one or more columns, this overwrites column 1 as well.
			if(appMBean != null)
			{
				row.setValue(0,node.toString());
                for(int i=0;i< cols.length; i++)
           		{
						String colvalue = getAttribute(connection, node, cols[i]);
                        row.setValue(i+1, colvalue);
           		}				
					
			}
			else
			{
                for(int i=0;i< cols.length; i++)
                {	
		    	        String colvalue = getAttribute(connection, node, cols[i]);
	                	
                		// Querying for WebAppComponentConfig 
                	    // does not return us back some of the attributes.
                	    // Hence, for WebAppComponent, if getAttribute returns
                	    // null, then query the weblogic domain services
                	    // to locate the corresponding WebAppComponentRuntime MBean and
                	    // fetch the attribute from it.
                	 
                	    if(metric.equals("WebAppComponentConfig"))
                	    {
                	    	// When the configuration MBean lacks the attribute, findRuntime is
                	    	// called with the config node and target name. It returns the runtime
                	    	// MBean, and the same attribute is read from there.
                	    	if(colvalue == null)
                	    	{
                	    		Object[] params = new Object[] { node, targetName };
                	    		String[] sig = new String[] { "javax.management.ObjectName",
                	    				"java.lang.String"};
                	    		ObjectName runtime = (ObjectName)connection.invoke(
                	    				domainRuntimeService, "findRuntime", params, sig);

                	    		colvalue = getAttribute(connection, runtime, cols[i]);
                	    	}
                	    }	
                	    row.setValue(i+1+keys, colvalue);
 			  }
			}
         }
      }

     }
     catch(Exception e) 
     {
   		// Query, attribute and invoke failures are all wrapped, and the finally block still closes
   		// the connector.
   		throw new FetchletException(e);
     }
     finally
     {
      if(connector != null)
      	connector.close();
     }

     return response;
  } 


  private JMXConnector initConnection(String hostname, String portString, 
  			String username, String password, String keyStoreFile, String metric )
  							throws IOException, MalformedURLException
  {
  	JMXServiceURL serviceURL = null;
	  JMXConnector connector = null;

	  Hashtable h = new Hashtable();

	  String protocol = "t3";
	
  	try
  	{
  		m_log.debug("initConnection metric=" + metric);
  		m_log.debug("initConnection keyStoreFile=" + keyStoreFile);
       if(keyStoreFile != null && !keyStoreFile.trim().equals(""))
         protocol = "t3s";
      
  	   Integer portInteger = Integer.valueOf(portString);
       int port = portInteger.intValue();
       String jndiroot="/jndi/";
       String mserver="weblogic.management.mbeanservers.domainruntime";

		   serviceURL = new JMXServiceURL(protocol, hostname, port, jndiroot + mserver);
 
	     m_log.debug("serviceURL" + serviceURL);

	     // The JNDI principal and credential keys carry the user name and password to the
	     // connector factory.
	     h.put(Context.SECURITY_PRINCIPAL, username);
	     h.put(Context.SECURITY_CREDENTIALS, password);
	     h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
	        "weblogic.management.remote");

	    try
        {
		   connector = JMXConnectorFactory.connect(serviceURL, h);
	    }
        catch(IOException e)
        {
        	throw e;
        }
        
        return connector;
  	}
   	catch(MalformedURLException e)
    {
      e.printStackTrace();
      throw e;
    } 
	  catch(IOException e)
    {
     throw e;
	 }
  } 

  // Function to fetch JDBC Connnection Pool Config and Tx DataSource Config Metrics

  private MetricResult getJDBCConfigMetric(String metric, String [] cols, int keys,
  			MBeanServerConnection connection, String targetName) throws Exception
  {
  	// Walks every JDBCSystemResource whose Location matches the target. It follows JDBCResource to
  	// its pool, driver and data source parameter beans and maps each requested column to one of
  	// them.
  	MetricResult response = new MetricResult();
  	String objName = null;
  	try
  	{
  		objName =  "*:Type=JDBCSystemResource,*";

	    Set nodes = connection.queryNames(new ObjectName(objName), null);
	 
 	    m_log.debug("Number of matching MBeans getJDBCConfigMetric=" + nodes.size());
         
      	Iterator itr = nodes.iterator(); 
      	while (itr.hasNext()) 
      	{   
         	ObjectName node = (ObjectName)itr.next();   
		 
		 	String location = node.getKeyProperty("Location");
		 	// Resources without a Location key are skipped before the target comparison, so
		 	// location is never null when compared.
		 	if(location == null)
		 		continue;
         	String name = node.getKeyProperty("Name"); 
         
         	if(!targetName.equals("*")&&!location.equals(targetName))
         		continue;
         
         	ObjectName jdbcResName = (ObjectName)connection.getAttribute(
         								node, "JDBCResource");
         	// Column 0 for a "*" target takes the Location of the JDBCResource bean, not of the
         	// system resource.
         	location = jdbcResName.getKeyProperty("Location");
         	name = node.getKeyProperty("Name");
          
         	ObjectName jdbcConnPoolParamsName = (ObjectName)connection.getAttribute(
         										jdbcResName, "JDBCConnectionPoolParams");
         	ObjectName jdbcDriverParamsName = (ObjectName)connection.getAttribute(
         								jdbcResName, "JDBCDriverParams");

        	ObjectName jdbcDatasourceParamsName = (ObjectName)connection.getAttribute(
         								jdbcResName, "JDBCDataSourceParams");
         // ShrinkFrequencySeconds is read once per resource and yields two derived columns.
         // ShrinkingEnabled is "true" when it is above 0. ShrinkPeriodMinutes uses integer
         // division, so 900 gives "15" and 90 gives "1". A missing value counts as 0.
         int shFreq = 0;
         Object shFreqObj = connection.getAttribute(jdbcConnPoolParamsName, "ShrinkFrequencySeconds");
         if(shFreqObj != null)
        	 shFreq = ((Integer)shFreqObj).intValue();
        


         ValueRow row = response.addValueRow();
		 if(keys == 2)
		 {
               row.setValue(0, location);
               row.setValue(1, name);
		 }
		 else
		 {
		 	   row.setValue(0, name);
		       Object parent = null;
			   try
			   {
			     parent = connection.getAttribute(node, "Parent");
               }
			   catch(Exception exx)
			   {
			   }
		       if(parent != null)
		       {
		         String parentName = (String)connection.getAttribute((ObjectName)parent,"Name");
		         row.setValue(1, parentName);
		       }
		       else
		         row.setValue(1, name);
		 }


         for(int i=0;i< cols.length; i++)
         {
         	String colvalue = null;
         	// For JDBCConnectionPoolConfig, DriverName comes from the driver parameters, the two
         	// shrink columns are derived, and everything else comes from the pool parameters.
         	if(metric.equals("JDBCConnectionPoolConfig"))
         	{        	
	         	if(cols[i].equals("DriverName"))
         		    colvalue = getAttribute(connection, jdbcDriverParamsName, "DriverName");
         		else if(cols[i].equals("ShrinkingEnabled"))
         		{
         			boolean shEnabled = false;
	         		if(shFreq > 0)
	         			shEnabled = true;
	         		colvalue =  shEnabled + "";
         		}	
         			else if(cols[i].equals("ShrinkPeriodMinutes"))
         			{
         				colvalue = (shFreq /60)+ "";
         		}	
         		else
         	    	colvalue = getAttribute(connection, jdbcConnPoolParamsName, cols[i]);
         	}
         	else
         	{
         		// For JDBCTxDataSourceConfig, columns are renamed to data source attributes:
         		// RowPrefetchEnabled reads RowPrefetch and JNDIName reads JNDINames. PoolName is
         		// the resource name itself.
         		if(cols[i].equals("RowPrefetchEnabled"))
         			colvalue = getAttribute(connection, jdbcDatasourceParamsName, "RowPrefetch");
         		else if(cols[i].equals("JNDIName"))
         			colvalue = getAttribute(connection, jdbcDatasourceParamsName, "JNDINames");
         		else if(cols[i].equals("PoolName"))
         			colvalue = name;
         		else if(cols[i].equals("EnableTwoPhaseCommit"))
         		{
         			boolean emulateTwoPhaseCommit	 = false;
	         		String txnProtocol = getAttribute(connection, jdbcDatasourceParamsName,"GlobalTransactionsProtocol");
	         		// EnableTwoPhaseCommit is "true" only when GlobalTransactionsProtocol equals
	         		// "EmulateTwoPhaseCommit" and "false" otherwise, including when it is null.
	         		if(txnProtocol != null && txnProtocol.equals("EmulateTwoPhaseCommit"))
	         			emulateTwoPhaseCommit = true;
	         		colvalue = emulateTwoPhaseCommit + "";
         		}
         		else
         			colvalue = getAttribute(connection, jdbcDatasourceParamsName, cols[i]);
         	}
         	row.setValue(i+1+keys, colvalue);
         }
      }
   	  return response;
   	}
  	catch(Exception e) 
    { 
    	throw new FetchletException(e);
    }  	
  } 

    // Function to fetch JMS Connnection Factories, Topics and Queues Config Metrics

  private MetricResult getJMSConfigMetric(String metric, String [] cols, int keys, 
  			MBeanServerConnection connection, String targetName) throws Exception
  {
  	// For each JMSSystemResource that matches the target, reads the factory, queue and topic
  	// ObjectName arrays from its JMSResource. It passes one array to a helper that appends rows to
  	// the shared response. The keys argument is not used, because each helper always writes one
  	// key column plus a parent column.
  	MetricResult response = new MetricResult();
 	 String objName = null;
  	try
  	{
  		objName =  "*:Type=JMSSystemResource,*";

  		Set nodes = connection.queryNames(new ObjectName(objName), null);
 
  		m_log.debug("Number of matching MBeans getJMSConfigMetric=" + nodes.size());
        
      	Iterator itr = nodes.iterator(); 
      	while (itr.hasNext()) 
      	{   
         	ObjectName node = (ObjectName)itr.next();   
		 
		 	 String location = node.getKeyProperty("Location");
		 	 if(location == null)
		 		continue;
         
         	if(!targetName.equals("*")&&!location.equals(targetName))
         		continue;
         
         	ObjectName jmsResName = (ObjectName)connection.getAttribute(
         								node, "JMSResource");

      		ObjectName [] jmsConnFacts = (ObjectName [])connection.getAttribute(
         										jmsResName, "ConnectionFactories");

         		ObjectName [] jmsQueues = (ObjectName [])connection.getAttribute(
         												jmsResName, "Queues");										

        		ObjectName [] jmsTopics = (ObjectName [])connection.getAttribute(
         												jmsResName, "Topics");		
         	 // Only three metrics are routed here, so the final else handles JMSQueueConfig.
         	 if(metric.equals("JMSConnectionFactoryConfig"))
         	 	setValuesForConnFactoryConfig(jmsConnFacts, response, connection, cols);
         else if(metric.equals("JMSTopicConfig"))
         	 	setValuesForTopicConfig(jmsTopics, response, connection, cols);
         else 
         	 	setValuesForQueueConfig(jmsQueues, response, connection, cols);
         	
      }
   	  return response;
   	}
  	catch(Exception e) 
    { 
    	throw new FetchletException(e);
    }  	
 }
  
    /**
     * Unlike the static reflective overload, a missing attribute is only logged and gives null.
     * Every other exception propagates to the caller. Array values are joined with commas, and a
     * null value stays null.
     */
    private String getAttribute(MBeanServerConnection connection, ObjectName mbean, String attribute)
    														throws Exception
    {
 		 String value = null;
 		  Object attrVal = null;
 		 try
 		 {
			attrVal = connection.getAttribute(mbean, attribute);
 		 }
 		 catch(AttributeNotFoundException attrEx)
 		 {
			m_log.error("Coudl not find attribute *************************" + attribute);
 		 }
		      
		 if(attrVal != null)
		 {
		     boolean b  = attrVal.getClass().isArray();
			
		     if(b)
		     {
			    Object [] objArray = (Object [])attrVal;
			    String str = "";
			    for(int i = 0; i < objArray.length; i++)
			    {
			       str += (str.equals("") ? objArray[i].toString() : ( "," + objArray[i].toString()));
			    }
			    value = str;
			 }
			 else
			    value = attrVal.toString();
		  }

          return value;
    }

   
   /**
    * Adds one row per connection factory: name, then parent name or the name again, then values
    * from index 2. A null or empty array adds no rows.
    */
   private void setValuesForConnFactoryConfig(ObjectName[] connFacts, MetricResult response,
   			MBeanServerConnection connection, String [] cols) throws Exception
    {
 		 int keys = 1;
		 if(connFacts != null && connFacts.length > 0)
		 {
		 	for(int i = 0; i < connFacts.length; i++)
		 	{
		 		ObjectName connFactory = connFacts[i];
				String name = connFactory.getKeyProperty("Name");
				ValueRow row = response.addValueRow();
				  
				row.setValue(0, name);
				  
				Object parent = null;
			    try
			    {
			     parent = connection.getAttribute(connFactory, "Parent");
                }
			    catch(Exception exx)
			    {
			    } 
			    // The nested parameter beans are fetched once per factory and reused for every
			    // column.
			    ObjectName clientParams = (ObjectName)connection.getAttribute(connFactory, "ClientParams");
				ObjectName defaultDeliveryParams = (ObjectName)connection.getAttribute(connFactory, "DefaultDeliveryParams");
				ObjectName txnParams = (ObjectName)connection.getAttribute(connFactory, "TransactionParams");
			    if(parent != null)
			    {
			        String parentName = (String)connection.getAttribute((ObjectName)parent,"Name");
			        row.setValue(1, parentName);
			    }
			    else
			        row.setValue(1, name);	
		 		for(int j = 0;j < cols.length; j++)
		 		{
		 			String colvalue = null;
		 			// AcknowledgePolicy and MessagesMaximum come from ClientParams, SendTimeout
		 			// from DefaultDeliveryParams, TransactionTimeout from TransactionParams, and
		 			// any other column from the factory itself. A missing sub-bean leaves the cell
		 			// null.
		 			if(cols[j].equals("AcknowledgePolicy") || cols[j].equals("MessagesMaximum"))
		 			{
		 				if(clientParams != null)
		 					colvalue = getAttribute(connection, clientParams, cols[j]);
		 			}
		 			else if(cols[j].equals("SendTimeout"))
		 			{
		 				if(defaultDeliveryParams != null)
		 					colvalue = getAttribute(connection, defaultDeliveryParams, cols[j]);
		 			}
		 			else if(cols[j].equals("TransactionTimeout"))
		 			{
		 				if(txnParams != null)
		 					colvalue = getAttribute(connection, txnParams, cols[j]);
		 			}
		 			else
		 				colvalue = getAttribute(connection, connFactory, cols[j]);
		 			row.setValue(j+1+keys, colvalue);
		 		}
		 	}
		}
   }
  

   /**
    * Adds one row per topic with the same layout as the factory rows. Quota and Multicast
    * sub-beans supply some columns.
    */
   private void setValuesForTopicConfig(ObjectName[] jmsTopics, MetricResult response,
   			MBeanServerConnection connection, String [] cols) throws Exception
    {
 		 int keys = 1;
		 if(jmsTopics != null && jmsTopics.length > 0)
		 {
		 	for(int i = 0; i < jmsTopics.length; i++)
		 	{
		 		ObjectName jmsTopic = jmsTopics[i];
				String name = jmsTopic.getKeyProperty("Name");
				ValueRow row = response.addValueRow();
				  
				row.setValue(0, name);
				  
				Object parent = null;
			    try
			    {
			     parent = connection.getAttribute(jmsTopic, "Parent");
                }
			    catch(Exception exx)
			    {
			    } 
			    ObjectName multicastParams = (ObjectName)connection.getAttribute(jmsTopic, "Multicast");
				ObjectName quotaParams = (ObjectName)connection.getAttribute(jmsTopic, "Quota");
			    if(parent != null)
			    {
			        String parentName = (String)connection.getAttribute((ObjectName)parent,"Name");
			        row.setValue(1, parentName);
			    }
			    else
			        row.setValue(1, name);	
		 		for(int j = 0;j < cols.length; j++)
		 		{
		 			String colvalue = null;
		 			// Without a Quota bean, BytesMaximum and MessagesMaximum report "-1" instead
		 			// of null.
		 			if(cols[j].equals("BytesMaximum") || cols[j].equals("MessagesMaximum"))
		 			{
		 				int defaultVal = -1;
		 				if(quotaParams != null)
		 					colvalue = getAttribute(connection, quotaParams, cols[j]);
		 				else
		 					colvalue = defaultVal +"";
		 			}
		 			else if(cols[j].equals("MulticastPort"))
		 			{
		 				// MulticastPort is read from the Multicast bean and stays null when that
		 				// bean is absent.
		 				if(multicastParams != null)
		 					colvalue = getAttribute(connection, multicastParams, cols[j]);
		 			}
		 			else
		 				colvalue = getAttribute(connection, jmsTopic, cols[j]);
		 			row.setValue(j+1+keys, colvalue);
		 		}
		 	}
		}
   }
  

   /**
    * Adds one row per queue with the same layout as the topic rows, using the same Quota rule for
    * the two maximum columns.
    */
   private void setValuesForQueueConfig(ObjectName[] jmsQueues, MetricResult response,
   			MBeanServerConnection connection, String [] cols) throws Exception
    {
 		 int keys = 1;
		 if(jmsQueues != null && jmsQueues.length > 0)
		 {
		 	m_log.debug("setValuesForQueueConfig No of queues=" + jmsQueues.length);
		 	for(int i = 0; i < jmsQueues.length; i++)
		 	{
		 		ObjectName jmsQueue = jmsQueues[i];
				String name = jmsQueue.getKeyProperty("Name");
				ValueRow row = response.addValueRow();
				  
				row.setValue(0, name);
				  
				Object parent = null;
			    try
			    {
			     parent = connection.getAttribute(jmsQueue, "Parent");
                }
			    catch(Exception exx)
			    {
			    } 
				ObjectName quotaParams = (ObjectName)connection.getAttribute(jmsQueue, "Quota");
				m_log.debug("setValuesForQueueConfig quotaParams of queues=" + quotaParams);
			    if(parent != null)
			    {
			        String parentName = (String)connection.getAttribute((ObjectName)parent,"Name");
			        row.setValue(1, parentName);
			    }
			    else
			        row.setValue(1, name);	
		 		for(int j = 0;j < cols.length; j++)
		 		{
		 			String colvalue = null;
		 			if(cols[j].equals("BytesMaximum") || cols[j].equals("MessagesMaximum"))
		 			{
		 				int defaultVal = -1;
		 				if(quotaParams != null)
		 					colvalue = getAttribute(connection, quotaParams, cols[j]);
		 				else
		 					colvalue = defaultVal + "";
		 			}
		 			else if(cols[j].equals("BytesPagingEnabled") || 
		 							cols[j].equals("MessagesPagingEnabled"))
		 				colvalue = "true";
		 			else
		 				colvalue = getAttribute(connection, jmsQueue, cols[j]);
		 			row.setValue(j+1+keys, colvalue);
		 		}
		 	}
		}
 	}
  
}

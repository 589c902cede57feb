/*
 * Collects WebSphere configuration data for one target server over a SOAP admin connection and
 * returns it as rows of a MetricResult. getMetric builds connection properties from the request,
 * splits columnOrder into column names, and dispatches on the metric name to one collector method.
 * Each collector opens its own ConfigService session and reads config objects, either under the
 * server resolved as "Server=" + targetName or across all Deployment objects. It fills a map keyed
 * by column name, which setValuesInRow places in columnOrder's order, and then discards the
 * session. The deployment-based collectors share isDeployedToTarget, which decides whether an
 * application reaches the target directly or through cluster membership.
 */
package oracle.sysman.emd.fetchlets;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.management.exception.ConnectorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.AttributeList;
import javax.management.ObjectName;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.apache.log4j.Category;

/**
 * Implements the Fetchlet entry point and keeps no per-request state apart from the shared logger,
 * so each getMetric call builds its own AdminClient and config sessions.
 */
public class WSECMFetchlet implements Fetchlet
{

	/**
	 * Logger shared by all methods: metric names, resolved object names and the full response go
	 * out at debug level, and failures are logged at error level before being wrapped.
	 */
	private static final Category m_log = 
				Category.getInstance ("emd.fetchlets.WSECMFetchlet");

	/**
	 * Reads the connection and metric parameters from the request, connects, and fills one
	 * MetricResult. A metric name that matches no branch returns an empty result without error.
	 */
	public MetricResult getMetric (Properties request) 
		throws FetchletException
	{
		String metric = request.getProperty ("metric");
		String targetName = request.getProperty("targetName");
		// This is a JVM-wide system property, set again on every call, so it affects the whole
		// process and not just this request.
		System.setProperty ("websphereV5Statistics", "true");
		String MachineName = request.getProperty ("MachineName");
		String Port = request.getProperty ("Port");
		String UserName = request.getProperty ("UserName");
		String password = request.getProperty ("password");
		
		// The admin client connects through the SOAP connector to MachineName:Port with the given
		// user name and password.
		Properties connectProps = new Properties ();
		connectProps.setProperty ("type", "SOAP");
		connectProps.setProperty ("host", MachineName);
		connectProps.setProperty ("port", Port);
		connectProps.setProperty ("username", UserName);
		connectProps.setProperty ("password", password);
		
        String keyStoreFile = request.getProperty("KeyStoreFile");
        
        // A missing, empty or whitespace-only KeyStoreFile leaves security off; otherwise the file
        // becomes the SSL trust store and security is switched on.
        if(keyStoreFile != null && !keyStoreFile.trim().equals(""))
        {
            connectProps.setProperty("securityEnabled", "true");
            connectProps.setProperty("javax.net.ssl.trustStore", keyStoreFile);
        }
        
		AdminClient adminClient = null;
		MetricResult response = new MetricResult ();
		m_log.debug	("Metric Name ***********************="+metric);
		// Connector failures and any other Throwable, including JVM errors, are logged and
		// rethrown as FetchletException, so callers see a single exception type.
		try
        {
            adminClient = AdminClientFactory.createAdminClient(connectProps);
            m_log.debug("Admin Client created");
        }
        catch (ConnectorException e)
        {
        	m_log.error("ConnectorException occured", e);
			throw new FetchletException(e);
        }
        catch (Throwable e)
        {
            m_log.error("Error", e);
            throw new FetchletException(e);
        }
		
        // columnOrder lists the result column names separated by semicolons, and its order fixes
        // the index each value takes in every row. It must be present, because the tokenizer is
        // built from it directly.
        String columnOrder = request.getProperty("columnOrder");
        String [] cols = StringToStringArray(columnOrder, ";");        

        // Any exception from a collector is logged and wrapped in FetchletException, including a
        // NullPointerException when metric is absent. Rows added before the failure are lost along
        // with the result.
        try
		{
			if (metric.equals("ResourceConfig"))
			{
				getResourceConfig (adminClient, targetName, response,cols);			
			}
			else if(metric.equals("DataSource"))
			{
				getDataSourcesConfig(adminClient, targetName, response,cols);
			} else if (metric.equals("JDBCProviderConfig")) {
				getJDBCProvidersConfig(adminClient, targetName, response,cols);
			} else if (metric.equals("ApplicationConfig")) {
				getApplicationConfig(adminClient, targetName, response,cols);
			} else if (metric.equals("WebModuleDeployment") || metric.equals("EJBModuleDeployment")) {
				getModuleConfig(adminClient, targetName, response,cols, metric);
			} else if (metric.equals("PortsConfig")) {
				getPortsConfig(adminClient, targetName, response,cols);
			} 
		}
		catch(Exception e)
		{
			m_log.error("Error",e);
			throw new FetchletException(e);
		}
		m_log.debug("WSECMFetchlet RESPONESE START");
		m_log.debug(response);
		m_log.debug("WSECMFetchlet RESPONESE END");
		return response;
	}

	/**
	 * Splits text on any character of separator and skips empty tokens, so "Name;;Path;" gives
	 * ["Name","Path"] and an empty string gives a zero-length array. Counting the tokens first
	 * sizes the array exactly.
	 */
	private String [] StringToStringArray (String text, String separator)
	{
        StringTokenizer st = new StringTokenizer (text, separator);
        int length = st.countTokens ();
        String [] strarr = new String [length];
        for (int i = 0; i < strarr.length; i++)
		{
            strarr [i] = st.nextToken ();
        }
        return strarr;
    }

	/**
	 * Emits one row per application whose deployment reaches targetName, with Name, Path and
	 * ReloadOption. Applications come from a null-scoped query over every Deployment object and
	 * are then filtered with isDeployedToTarget.
	 */
	private void getApplicationConfig (AdminClient adminClient, String targetName, MetricResult response,String[] cols) throws Exception 
	{		
		ConfigService configService = new ConfigServiceProxy(adminClient);
		Session session = new Session();
		ObjectName appDepObjName = ConfigServiceHelper.createObjectName(null ,"Deployment");
		ObjectName[] appDepObjNames = configService.queryConfigObjects(session,null ,appDepObjName ,null);
		if(appDepObjNames != null && appDepObjNames.length > 0)
		{
			AttributeList depObjAttrList = null;
			String appName = null;
			m_log.debug(appDepObjNames+"*******"+appDepObjNames.length);
			for(int i=0; i < appDepObjNames.length; i++)
			{
				// The application name comes from the display-name key of the config ObjectName,
				// without a separate attribute read.
				appName = appDepObjNames[i].getKeyProperty("_Websphere_Config_Data_Display_Name");
				List depTargetList = (java.util.List)
					configService.getAttribute(session, appDepObjNames[i], "deploymentTargets");

				if(isDeployedToTarget (depTargetList, configService, session,targetName))
				{
					//Get the deployed object and read its binaries path and reload option
					depObjAttrList = (AttributeList)configService.getAttribute(session,appDepObjNames[i] ,"deployedObject");		
					Object binariesURL = ConfigServiceHelper.getAttributeValue(depObjAttrList,"binariesURL");
					// A missing binariesURL or reloadEnabled becomes an empty string rather than a
					// null cell.
					String binariesURLstr = binariesURL != null ? binariesURL.toString() : "";				

					Object reloadEnabled = ConfigServiceHelper.getAttributeValue(depObjAttrList,"reloadEnabled");
					String reloadEnabledStr = reloadEnabled != null ? reloadEnabled.toString() : "";				

					ValueRow row = response.addValueRow();
					Map mapValues = new HashMap();
					mapValues.put("Name", appName);
					mapValues.put("Path", binariesURLstr);
					mapValues.put("ReloadOption", reloadEnabledStr);
					setValuesInRow(row, mapValues, cols);
				}
			}
		}
		// Releases the config session opened for this call; each collector opens and discards its
		// own session.
		configService.discard(session);
		
	}

	
	/**
	 * Returns true as soon as one entry of depTargetList covers targetName, and false for a null
	 * or empty list. A ServerTarget matches on an exact, case-sensitive name; a ClusteredTarget
	 * matches when targetName is one of the cluster's member names. Entries of any other type are
	 * ignored.
	 */
	private boolean isDeployedToTarget (List depTargetList, ConfigService configService, Session session,String targetName) throws Exception {
		AttributeList depTargetAttr = null;
		String nameOfTarget = null;
		String typeOfTarget = null;
		boolean isDeployed = false;
		if(depTargetList != null && depTargetList.size() > 0)
		{
			for(int j=0; j < depTargetList.size(); j++)
			{
				depTargetAttr = (AttributeList) depTargetList.get(j);
				nameOfTarget = (String) ConfigServiceHelper.getAttributeValue(depTargetAttr, "name");
				typeOfTarget = (String)ConfigServiceHelper.getAttributeValue(depTargetAttr, "_Websphere_Config_Data_Type");
				// Each entry must carry the config type key, because equals is called on it
				// directly.
				if(typeOfTarget.equals("ClusteredTarget"))
				{
					// The cluster named by the target is resolved through a "ServerCluster="
					// containment path and the first match is used. Its members attribute holds
					// one AttributeList per member, each with a memberName.
					ObjectName cluster = configService.resolve(session, "ServerCluster=" + nameOfTarget)[0];
					List memberList = (List)configService.getAttribute(session, cluster,"members");
					ArrayList serverNames = new ArrayList();
					AttributeList memberAttrList = null;
					for(int x=0; x<memberList.size(); x++)
					{
						memberAttrList = (AttributeList)memberList.get(x);
						Object nameOfMember = ConfigServiceHelper.getAttributeValue(memberAttrList,"memberName");
						serverNames.add(nameOfMember.toString());
					}
					// Example: members app1 and app2 with targetName app2 give true and end the
					// scan.
					if(serverNames.contains(targetName))
					{
						isDeployed = true;
						break;
					}
				} else if(typeOfTarget.equals("ServerTarget"))
				{		
					if(nameOfTarget.equals(targetName))
					{
						isDeployed = true;
						break;
					}
				}
			}
		}
		return isDeployed;
	}

	/**
	 * Emits one row per module of moduleType in each application deployed to targetName.
	 * moduleType is compared with the config type key of each target mapping's DeployedObject, so
	 * "WebModuleDeployment" keeps web modules and "EJBModuleDeployment" keeps EJB modules.
	 */
	private void getModuleConfig (AdminClient adminClient, String targetName, MetricResult response,String[] cols, String moduleType) throws Exception 
	{		
		ConfigService configService = new ConfigServiceProxy(adminClient);
		Session session = new Session();
		ObjectName appDepObjName = ConfigServiceHelper.createObjectName(null ,"Deployment");
		ObjectName[] appDepObjNames = configService.queryConfigObjects(session,null ,appDepObjName ,null);
		if(appDepObjNames != null && appDepObjNames.length > 0)
		{
			AttributeList depObjAttrList = null;
			String appName = null;
			m_log.debug("getModuleConfig*******"+appDepObjNames.length);
			for(int i=0; i < appDepObjNames.length; i++)
			{
				appName = appDepObjNames[i].getKeyProperty("_Websphere_Config_Data_Display_Name");
				List depTargetList = (java.util.List)
					configService.getAttribute(session, appDepObjNames[i], "deploymentTargets");

				// The application-level check filters first. The per-mapping check below then
				// confirms that this particular module maps to the target, since a module can map
				// to only some of the application's targets.
				if(isDeployedToTarget (depTargetList, configService, session,targetName))
				{
					//Get the deployed object and walk its modules and their target mappings
					depObjAttrList = (AttributeList)configService.getAttribute(session,appDepObjNames[i] ,"deployedObject");		
					List moduleList = (List) ConfigServiceHelper.getAttributeValue(depObjAttrList,"modules");
					AttributeList modAttributeList = null;
					AttributeList attr;
					List targetMappings;
					String uri;
					// For each module, every target mapping is scanned; a mapping names a deployed
					// object and a target as ObjectNames.
					for (int modCount = 0; modCount < moduleList.size(); modCount++)
					{
						modAttributeList = (AttributeList) moduleList.get(modCount);
						targetMappings = (List) ConfigServiceHelper.getAttributeValue(modAttributeList, "targetMappings");
						uri = (String) ConfigServiceHelper.getAttributeValue(modAttributeList, "uri");
						
						for (int tgtMappingsCount = 0; tgtMappingsCount < targetMappings.size(); tgtMappingsCount++)
						{
							attr = (AttributeList) targetMappings.get(tgtMappingsCount);
							ObjectName deployedObj = (ObjectName)ConfigServiceHelper.getAttributeValue(attr, "DeployedObject");
							String deployedObjType = deployedObj.getKeyProperty("_Websphere_Config_Data_Type");
							if (deployedObjType.equals(moduleType))
							{
							ObjectName targetObjName = (ObjectName)ConfigServiceHelper.getAttributeValue(attr, "target");
							String targetType = targetObjName.getKeyProperty("_Websphere_Config_Data_Type");
			                // Unlike isDeployedToTarget, this takes the target name from the
			                // display-name key of the mapping's target ObjectName.
			                String nameOfTarget = targetObjName.getKeyProperty("_Websphere_Config_Data_Display_Name");
			                boolean deployedToTarget = false;
	
			                // Applies the same cluster-membership and server-name test as
			                // isDeployedToTarget, but to this single mapping.
			                if(targetType.equals("ClusteredTarget"))
							{
								ObjectName cluster = configService.resolve(session, "ServerCluster=" + nameOfTarget)[0];
								List memberList = (List)configService.getAttribute(session, cluster,"members");
								ArrayList serverNames = new ArrayList();
								AttributeList memberAttrList = null;
								for(int x=0; x<memberList.size(); x++)
								{
									memberAttrList = (AttributeList)memberList.get(x);
									Object nameOfMember = ConfigServiceHelper.getAttributeValue(memberAttrList,"memberName");
									serverNames.add(nameOfMember.toString());
								}
								if(serverNames.contains(targetName))
								{
									deployedToTarget = true;							
								}
							} else if(targetType.equals("ServerTarget"))
							{		
								if(nameOfTarget.equals(targetName))
								{
									deployedToTarget = true;
								}
							}
							if (deployedToTarget)
								{
									ValueRow row = response.addValueRow();
									Map mapValues = new HashMap();
									mapValues.put("Name", uri);
									mapValues.put("Application", appName);
									mapValues.put("Type", moduleType);
									// Web modules also get ContextPath, set to the module uri,
									// plus SessionTimeout and MaxSessionCount from the target
									// server's session manager. EJB rows leave those three columns
									// null.
									if (moduleType.equals("WebModuleDeployment"))
				  					{
				  						mapValues.put("ContextPath", uri);
				  						getSessionInfo(adminClient, configService, targetName, session, mapValues);
				  					}
									setValuesInRow(row, mapValues, cols);
									// Stops at the first matching mapping, so a module mapped to
									// the target more than once still yields a single row.
									break;
								}
							}
						}
					}
				}
			}
		}
		configService.discard(session);
	}
	
	/**
	 * Emits a single row with the initial and maximum heap sizes, read from the first JVM entry of
	 * the first JavaProcessDef under the server. That server is the first match for "Server=" +
	 * targetName.
	 */
	private void getResourceConfig (AdminClient adminClient, String targetName, MetricResult response,String[] cols) throws Exception 
	{		
			ConfigService configService = new ConfigServiceProxy(adminClient);
			Session session = new Session();
			ObjectName targetObjectName = configService.resolve (session, "Server=" + targetName)[0];
			m_log.debug("Object Resolved"+targetObjectName);
			ObjectName javaProcessDefObjName = ConfigServiceHelper.createObjectName(null ,"JavaProcessDef");
			// The query is scoped to the server object, so only process definitions belonging to
			// that server are returned.
			ObjectName[] processDefs = configService.queryConfigObjects(session,targetObjectName ,javaProcessDefObjName ,null);
			m_log.debug("The Java Process Defs ="+processDefs.length);
			if(processDefs != null && processDefs.length > 0 )
			{
				List jvmEntries = (List)configService.getAttribute (session, processDefs[0],"jvmEntries");
				AttributeList jvmEntry =(AttributeList) jvmEntries.get(0);
				m_log.debug("jvmEntries length ="+jvmEntries.size());
				Object minHeap = ConfigServiceHelper.getAttributeValue(jvmEntry,"initialHeapSize");
				Object maxHeap = ConfigServiceHelper.getAttributeValue(jvmEntry,"maximumHeapSize");
				ValueRow row = response.addValueRow();
				String[] valueArray = {minHeap.toString(),maxHeap.toString()};
				// Values are placed by position rather than by column name. Column 0 gets the
				// initial heap and column 1 the maximum, whatever names columnOrder uses, so
				// columnOrder is expected to list exactly these two columns in that order.
				for (int i =0;i< cols.length;i++)
				{
					row.setValue(i, valueArray[i]);
				}
			}
			configService.discard(session);		
		}
	
	/**
	 * Emits one row per JDBCProvider configured under the target server, with Name and
	 * ImplClassname taken from its name and implementationClassName attributes.
	 */
	private void getJDBCProvidersConfig (AdminClient adminClient, String targetName, MetricResult response,String[] cols) throws Exception 
	{		
			ConfigService configService = new ConfigServiceProxy(adminClient);
			Session session = new Session();
			ObjectName targetObjectName = configService.resolve (session, "Server=" + targetName)[0];
			m_log.debug("Object Resolved"+targetObjectName);
			ObjectName jdbcProviderObjName = ConfigServiceHelper.createObjectName(null ,"JDBCProvider");
			ObjectName[] jdbcProviderObjectNames = configService.queryConfigObjects(session,targetObjectName ,jdbcProviderObjName ,null);
			m_log.debug("The JDBC Provider Object names Length ="+jdbcProviderObjectNames.length);
			if(jdbcProviderObjectNames != null && jdbcProviderObjectNames.length > 0 )
			{
				HashMap mapValues = null;
				ValueRow row ;
				Object implClassname;
				Object name;
				for (int i =0;i< jdbcProviderObjectNames.length;i++)
				{
					mapValues = new HashMap();
					row = response.addValueRow();
					name = configService.getAttribute (session, jdbcProviderObjectNames[i],"name");
					mapValues.put("Name", name.toString());
					implClassname = configService.getAttribute (session, jdbcProviderObjectNames[i],"implementationClassName");
					mapValues.put("ImplClassname", implClassname.toString());
					setValuesInRow (row, mapValues, cols);
				}
			}
			configService.discard(session);		
		}
	
	/**
	 * Emits one row per DataSource under the target server. Each row gets Name, JNDIName and
	 * JDBCProvider, then the four pool settings and four custom properties filled by the helpers,
	 * so every data-source column key exists before setValuesInRow runs.
	 */
	private void getDataSourcesConfig 
		(AdminClient adminClient, String targetName, MetricResult response,
						String[] cols) 
		throws Exception 
	{		
		ConfigService configService = new ConfigServiceProxy(adminClient);
		Session session = new Session();
		ObjectName targetObjectName = configService.resolve (session, "Server=" + targetName)[0];
		m_log.debug("Object Resolved"+targetObjectName);
		ObjectName dataSourceObjName = ConfigServiceHelper.createObjectName(null ,"DataSource");
		ObjectName[] dataSourceObjectNames = configService.queryConfigObjects(session,targetObjectName ,dataSourceObjName ,null);
		if(dataSourceObjectNames != null && dataSourceObjectNames.length > 0 )
		{
			HashMap colValueMap = null;
			ValueRow row;
			AttributeList connPool = null;
			AttributeList propertySetObj = null;
			Object name;
			Object jndiName;
			ObjectName providerObjName;
			String providerName;
			m_log.debug("The Data Source Object names Length ="+dataSourceObjectNames.length);
			for (int i =0;i< dataSourceObjectNames.length;i++)
			{
				 row = response.addValueRow();
				 colValueMap = new HashMap();
				 name = configService.getAttribute (session, dataSourceObjectNames[i],"name");
	 		 	 colValueMap.put ("Name", name.toString());
	 		 	 jndiName = configService.getAttribute(session, dataSourceObjectNames[i],"jndiName");
	 		 	 colValueMap.put ("JNDIName", jndiName.toString());
	 		 	 // The provider attribute is a reference ObjectName, and its display-name key
	 		 	 // gives the provider's name without another lookup.
	 		 	 providerObjName = (ObjectName)configService.getAttribute (session, dataSourceObjectNames[i],"provider");
	 		 	 providerName = providerObjName.getKeyProperty("_Websphere_Config_Data_Display_Name");
	 		 	 colValueMap.put ("JDBCProvider", providerName);
	 		 	 
				 connPool = (AttributeList)configService.getAttribute (session, dataSourceObjectNames[i],"connectionPool");
				 getConnectionPoolProperties (connPool, colValueMap);
				 propertySetObj =(AttributeList) configService.getAttribute (session, dataSourceObjectNames[i],"propertySet");
				 getCustomProperties (propertySetObj, colValueMap);
				 setValuesInRow (row, colValueMap, cols);
			}
		}
		configService.discard(session);			
	}	
	
	/**
	 * Writes colValueMap[cols[i]] into column i. Example: cols ["Name","JNDIName"] with Name "ds1"
	 * and JNDIName "jdbc/ds1" set column 0 to "ds1" and column 1 to "jdbc/ds1". A column name
	 * missing from the map gives a null cell, and map keys not in cols are ignored.
	 */
	private void setValuesInRow(ValueRow row, Map colValueMap, String[] cols){
		
		String value = null;
		for (int i =0;i< cols.length;i++)
		{
			// Every map value must be a String, because each one is cast here.
			value = (String)colValueMap.get(cols[i]);
			row.setValue(i, value);
		}
		
	}

	/**
	 * Fills MaxConnection, MinConnection, ConnectionTimeout and UnusedTimeout from the pool's
	 * maxConnections, minConnections, connectionTimeout and unusedTimeout attributes.
	 */
	private void getConnectionPoolProperties (AttributeList connPool, Map colValueMap) throws Exception 	{
		Object maxConn = null;
		Object minConn = null;
		Object connectionTimeout = null;
		Object unusedTimeout = null;
		
		// Defaults are written first, so a missing or empty pool, or a missing attribute, leaves
		// an empty string instead of a null cell.
		colValueMap.put ("MaxConnection", "");
		colValueMap.put ("MinConnection","");
		colValueMap.put ("ConnectionTimeout","");
		colValueMap.put ("UnusedTimeout","");
		 if(connPool != null && connPool.size() > 0 )
		 {
			m_log.debug("connPool length ="+connPool.size());
			maxConn = ConfigServiceHelper.getAttributeValue(connPool,"maxConnections");
			if (maxConn != null){
				colValueMap.put ("MaxConnection", maxConn.toString());
			}
			minConn = ConfigServiceHelper.getAttributeValue(connPool,"minConnections");
			if (minConn != null){
				colValueMap.put ("MinConnection", minConn.toString());
			}
			connectionTimeout = ConfigServiceHelper.getAttributeValue(connPool,"connectionTimeout");
			if (connectionTimeout != null){
				colValueMap.put ("ConnectionTimeout", connectionTimeout.toString());
			}
			unusedTimeout = ConfigServiceHelper.getAttributeValue(connPool,"unusedTimeout");
			if (unusedTimeout != null){
				colValueMap.put ("UnusedTimeout", unusedTimeout.toString());
			}
		 }	
	}
	
	 
	
	 /**
	  * Fills URL, DatabaseName, ServerName and PortNumber from the data source's
	  * resourceProperties, matching each property name exactly and case-sensitively.
	  */
	 private void getCustomProperties (AttributeList propertySetObj, Map colValueMap) throws Exception 
	 {
		 Object nameAttr;
		 String portNumber;
		 String databaseName;
		 String serverName;
		 String urlValue;
		 // The empty defaults keep all four keys present when the property set contains none of
		 // these properties.
		 colValueMap.put ("URL", "");
		 colValueMap.put ("DatabaseName", "");
		 colValueMap.put ("ServerName", "");
		 colValueMap.put ("PortNumber", "");
		 AttributeList resProp;
		 List resProps = (List)ConfigServiceHelper.getAttributeValue(propertySetObj,"resourceProperties");
		 if( resProps != null && resProps.size() >0)
		 {
			// When a name appears more than once, the later entry overwrites the earlier one.
			for(int j=0;j<resProps.size();j++)
			{
				resProp = (AttributeList)resProps.get(j);
				nameAttr = (String)ConfigServiceHelper.getAttributeValue(resProp,"name");
				 if ("URL".equals(nameAttr))
				 {
					// A URL property with no value stores null over the empty default, and
					// databaseName and serverName behave the same way; only portNumber keeps the
					// empty string.
					urlValue = (String)ConfigServiceHelper.getAttributeValue(resProp,"value");
					colValueMap.put ("URL", urlValue);
		        }
				 else if ("databaseName".equals(nameAttr))
				 {
					databaseName = (String)ConfigServiceHelper.getAttributeValue(resProp,"value");
					m_log.debug("Attribute Name is databaseName ="+databaseName);
					colValueMap.put ("DatabaseName",databaseName);
				 }
				 else if ("serverName".equals(nameAttr))
				 {
					serverName = (String)ConfigServiceHelper.getAttributeValue(resProp,"value");
					colValueMap.put ("ServerName",serverName);
				 }
				 else if ("portNumber".equals(nameAttr))
				 {
					portNumber = (String)ConfigServiceHelper.getAttributeValue(resProp,"value");
					// A null value is left empty.
					colValueMap.put ("PortNumber",portNumber != null ? portNumber : "");
				 }
			}
		 }
	 }
	/**
	 * Adds SessionTimeout and MaxSessionCount from the invalidationTimeout and
	 * maxInMemorySessionCount tuning parameters of the first SessionManager under the target
	 * server. Missing values become empty strings. The lookup is server-wide, so every web module
	 * on the same target gets the same values.
	 */
	private void getSessionInfo(AdminClient adminClient, ConfigService configService, String targetName,Session session, Map colValuesMap)
	throws Exception 
	{
	ObjectName targetObjectName = configService.resolve(session, "Server=" + targetName)[0];
	ObjectName pattern = ConfigServiceHelper.createObjectName(null, "SessionManager");
	ObjectName[] sessionManager = configService.queryConfigObjects(session, targetObjectName, pattern, null);
	AttributeList attrList = (AttributeList)configService.getAttribute(session, sessionManager[0], "tuningParams");
	Object sessionTimeout = ConfigServiceHelper.getAttributeValue(attrList, "invalidationTimeout");
	String sessionTimeoutStr = sessionTimeout != null ? sessionTimeout.toString() : "";
	Object maxInMemSessionCount = ConfigServiceHelper.getAttributeValue(attrList, "maxInMemorySessionCount");
	String maxInMemSessionCountStr = maxInMemSessionCount != null ? maxInMemSessionCount.toString() : "";
	colValuesMap.put("SessionTimeout", sessionTimeoutStr);
	colValuesMap.put("MaxSessionCount", maxInMemSessionCountStr);
	}

	/**
	 * Emits exactly one row with HttpPort, HttpsPort, SOAPConnectorPort and BootstrapPort for the
	 * target server. The row is added before any lookup, and ports that are not found stay as
	 * empty strings.
	 */
	private void getPortsConfig(AdminClient adminClient, String targetName, MetricResult response, String[] cols)
	throws Exception 
	{
	Map colValuesMap = new HashMap();
	String httpPort = "";
	String httpsPort = "";
	String bootstrapPort = "";
	String soapConnectorPort = "";
	ValueRow row = response.addValueRow();
	ConfigService configService = new ConfigServiceProxy(adminClient);
	Session session = new Session();
	ObjectName targetObjectName = configService.resolve(session, "Server=" + targetName)[0];
	ObjectName pattern = ConfigServiceHelper.createObjectName(null, "HTTPTransport");
	// If the server has any HTTPTransport objects, they decide the HTTP ports; otherwise the ports
	// come from the server's named endpoints in the ServerEntry objects.
	ObjectName[] transports = configService.queryConfigObjects(session, targetObjectName, pattern, null);
	if(transports == null || transports.length <= 0)
	{
	ObjectName serverEntryPattern = ConfigServiceHelper.createObjectName(null, "ServerEntry");
	// ServerEntry objects are queried across the whole configuration rather than under the server,
	// and are matched to the target by serverName.
	ObjectName[] serverEntryObjNames = configService.queryConfigObjects(session, null, serverEntryPattern, null);
	for(int i=0; i<serverEntryObjNames.length; i++)
	{
	String serverName = (String) configService.getAttribute(session, serverEntryObjNames[i], "serverName");
	String serverType = (String) configService.getAttribute(session, serverEntryObjNames[i], "serverType");
	if(serverName.equals(targetName))
	{
	List specialEndPoints = (List) configService.getAttribute(session, serverEntryObjNames[i], "specialEndpoints");
	if(specialEndPoints != null && specialEndPoints.size() > 0)
	{
	for(int j=0; j<specialEndPoints.size();j++)
	{
	AttributeList specialEndPoint = (AttributeList) specialEndPoints.get(j);
	String endPointName = (String) ConfigServiceHelper.getAttributeValue(specialEndPoint, "endPointName");
	// A deployment manager's HTTP ports come from the WC_adminhost and WC_adminhost_secure
	// endpoints, and any other server type uses WC_defaulthost and WC_defaulthost_secure. The
	// plain names set httpPort and the secure names set httpsPort.
	if(serverType.equals("DEPLOYMENT_MANAGER"))
	{
	if(endPointName.equals("WC_adminhost") || endPointName.equals("WC_adminhost_secure"))
	{
	AttributeList endPoint = (AttributeList)ConfigServiceHelper.getAttributeValue(specialEndPoint, "endPoint");
	Object port = ConfigServiceHelper.getAttributeValue(endPoint, "port");
	if(endPointName.equals("WC_adminhost"))
	{
	if(port != null)
	{
	httpPort = port.toString();
	}
	} else if(endPointName.equals("WC_adminhost_secure"))
	{
	if(port != null)
	{
	httpsPort = port.toString();
	}
	}
	}
	} else
	{
	if(endPointName.equals("WC_defaulthost") || endPointName.equals("WC_defaulthost_secure"))
	{
	AttributeList endPoint = (AttributeList)ConfigServiceHelper.getAttributeValue(specialEndPoint, "endPoint");
	Object port = ConfigServiceHelper.getAttributeValue(endPoint, "port");
	if(endPointName.equals("WC_defaulthost"))
	{
	if(port != null)
	{
	httpPort = port.toString();
	}
	} else if(endPointName.equals("WC_defaulthost_secure"))
	{
	if(port != null)
	{
	httpsPort = port.toString();
	}
	}
	}
	}
	}
	}
	// Stops after the first ServerEntry whose serverName equals targetName.
	break;
	}
	}
	} else
	{
	// Each transport's port goes to httpsPort when sslEnabled is Boolean TRUE and to httpPort
	// otherwise. With several transports of one kind, the last one read wins.
	for(int i=0; i<transports.length;i++)
	{
	AttributeList address = (AttributeList) configService.getAttribute(session, transports[i], "address");
	Object portNum = ConfigServiceHelper.getAttributeValue(address, "port");
	Object isSSLEnabled = configService.getAttribute(session, transports[i], "sslEnabled");
	if(Boolean.TRUE.equals(isSSLEnabled))
	{
	if(portNum != null)
	{
	httpsPort = portNum.toString();
	}
	} else
	{
	if(portNum != null)
	{
	httpPort = portNum.toString();
	}
	}
	}
	}
	// The SOAP and bootstrap ports come from the first SOAPConnector and the first NameServer
	// under the server, whichever branch set the HTTP ports.
	pattern = ConfigServiceHelper.createObjectName(null, "SOAPConnector");
	ObjectName soap = configService.queryConfigObjects(session, targetObjectName, pattern, null)[0];
	// The connector's SOAP_CONNECTOR_ADDRESS attribute is an AttributeList whose port entry holds
	// the number, and the name server's BOOTSTRAP_ADDRESS is read the same way below.
	AttributeList address = (AttributeList) configService.getAttribute(session, soap, "SOAP_CONNECTOR_ADDRESS");
	Object soapPortNum = ConfigServiceHelper.getAttributeValue(address, "port");
	m_log.debug("Soap port number=" + soapPortNum);
	if(soapPortNum != null)
	{
	soapConnectorPort = soapPortNum.toString();
	}
	pattern = ConfigServiceHelper.createObjectName(null, "NameServer");
	ObjectName nameServer = configService.queryConfigObjects(session, targetObjectName, pattern, null)[0];
	address = (AttributeList) configService.getAttribute(session, nameServer, "BOOTSTRAP_ADDRESS");
	Object bootstrapPortNum = ConfigServiceHelper.getAttributeValue(address, "port");
	if(bootstrapPortNum != null)
	{
	bootstrapPort = bootstrapPortNum.toString();
	}
	// These keys must match the column names in columnOrder, because setValuesInRow looks them up
	// to place each port at its position.
	colValuesMap.put("SOAPConnectorPort", soapConnectorPort);
	colValuesMap.put("BootstrapPort", bootstrapPort);
	colValuesMap.put("HttpPort", httpPort);
	colValuesMap.put("HttpsPort", httpsPort);
	setValuesInRow(row, colValuesMap, cols);
	configService.discard(session);
	}  
}

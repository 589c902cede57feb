package oracle.sysman.emd.fetchlets;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.apache.log4j.Category;

/**
 * Fetchlet for MQ. Metric "Response" only tests that a connection opens; any other metric sends a
 * PCF command and turns each reply message into a result row.
 */
public class MQFetchlet implements Fetchlet {

	private static final Category m_log = Category.getInstance("emd.fetchlets.MQFetchlet");
	/**
	 * Static, so the jars are added once for all instances. It stays false if any jar fails, and
	 * the next call starts again from the first jar.
	 */
	private static boolean jars_loaded = false;


	/**
	 * Loads the MQ jars on first use, then collects either the response
	 * metric or the result of a PCF command.
	 */
	public MetricResult getMetric(Properties request) throws FetchletException {
		m_log.debug("getMetric Property JarPath=" + request.getProperty("JARPath"));

		if (!jars_loaded) {
			m_log.debug("Inside if block if jars not loaded " + request.getProperty("JARPath"));
			String jarPath = request.getProperty("JARPath");
			File f = null; 
			
			try {
				String pathSep = File.pathSeparator;
				// JARPath is split on the platform path separator. A missing JARPath makes the
				// tokenizer throw, which reaches the caller as FetchletException.
				StringTokenizer jarTokens = new StringTokenizer(jarPath,pathSep);
				while(jarTokens.hasMoreTokens()) {
					String jarFile = jarTokens.nextToken();
					f = new File(jarFile);
					addURL(f.toURL());
				}

				jars_loaded = true;	
			}
			catch(Exception e){
				m_log.error(e);
				throw new FetchletException(e);

			}			
		} // End of jars_loaded

		String metric = request.getProperty("metric");
		String machineName = request.getProperty("MachineName");
		String portString = request.getProperty("Port");
		String password = request.getProperty("password");
		String userName = request.getProperty("UserName");

		m_log.debug("getMetric called .........................." + metric);
		m_log.debug("Machine = " + machineName +", Port = " + portString);

		// These fields are static, so the credentials apply to every later connection in the JVM,
		// including the per-queue-manager connections made for QMCluster.
		MQEnvironment.userID = userName;
		MQEnvironment.password = password;

		MetricResult response = null;

		if ("Response".equals(metric)) {
			response = getResponse(request);		
		} 
		else {

			response = getChannelStatus(request);
		}


		return response;
	}

	private MetricResult getResponse(Properties request) {

		String machineName = request.getProperty("MachineName");
		String portString = request.getProperty("Port");

		MetricResult response = new MetricResult();
		PCFMessageAgent agent = null;
		// Exactly one row is returned: "1" in column 0 when the connection opens, "0" in column 0
		// when it fails.
		ValueRow row = response.addValueRow();

		try {
			int port = Integer.parseInt(portString);
			agent = new PCFMessageAgent(machineName, port, "SYSTEM.DEF.SVRCONN");
			row.setValue(0, "1");
			agent.disconnect();
		}
		catch(Exception e) {
			m_log.error(e);

			row.setValue(0, "0");
			try{
				if (agent != null)
					agent.disconnect();
			}
			catch (Exception disconnectExecption) {
				m_log.error("Exception occured while disconnecting" + disconnectExecption.getMessage());
			}
		}

		return response;
	}


	private MetricResult getChannelStatus(Properties request) throws FetchletException {

		String machineName = request.getProperty("MachineName");
		String portString = request.getProperty("Port");
		String metricName = request.getProperty("metric");
		String qmName = null;
		boolean isQMCluster = false;

		if ("QMCluster".equals(metricName)) {
			isQMCluster = true;
		}

		MetricResult response = new MetricResult();
		PCFMessageAgent agent = null;
		try {
			int port = Integer.parseInt(portString);

			m_log.debug("Connecting to agent");
			agent = new PCFMessageAgent(machineName, port, "SYSTEM.DEF.SVRCONN");

			// Process COMMAND

			String cmd = request.getProperty("COMMAND");
			if (cmd != null) {

				// COMMAND is a decimal PCF command code. Without it no command is sent and the
				// response has no rows.
				PCFMessage mqRequest = new PCFMessage(Integer.parseInt(cmd));


				// Now loop through all parameters .
				// Parameters are separated by ';', each one stored as
				// type,parameterId,value[,value...]
				// 
				// the first field (string, int, int[], string[] or byte[]) chooses
				// the right method to add the parameter to the request.

				if (request.getProperty("parameters") != null) {
					String[] parameters = request.getProperty("parameters").split(";");

					m_log.debug("Params len = " + parameters.length);
					// Example: "int,1001,5;string[],2002,A,B" adds int 5 under id 1001 and the
					// array {A,B} under id 2002. An entry with fewer than three fields throws and
					// ends the metric. Unknown types are skipped.
					for (int i=0; i < parameters.length && parameters[i] != null; i++) {

						String paramName = parameters[i].split(",")[1];
						String paramValue = parameters[i].split(",")[2];

						if ("string".equals(parameters[i].split(",")[0])){
							mqRequest.addParameter( Integer.parseInt(paramName), paramValue);
						}
						else if ("int".equals(parameters[i].split(",")[0])) {
							mqRequest.addParameter( Integer.parseInt(paramName), Integer.parseInt(paramValue) );
						}
						else if ("int[]".equals(parameters[i].split(",")[0])) {
							String [] sValues = parameters[i].split(",");
							int [] iValues = new int [ sValues.length - 2];

							for (int j=2; j < sValues.length; j++) {
								iValues[j-2] = Integer.parseInt(sValues[j]);
							}
							mqRequest.addParameter(Integer.parseInt(paramName), iValues);

						}

						else if ("string[]".equals(parameters[i].split(",")[0])) {
							String [] sParts = parameters[i].split(",");
							String [] sValues =  new String [sParts.length - 2];
							for (int j=2; j < sParts.length; j++) {
								sValues[j-2] = sParts[j];
							}
							mqRequest.addParameter(Integer.parseInt(paramName), sValues);

						}
						else if ("byte[]".equals(parameters[i].split(",")[0])) {
							String [] sValues = parameters[i].split(",");
							byte [] iValues = new byte [ sValues.length - 2];

							for (int j=2; j < sValues.length; j++) {
								iValues[j-2] = Byte.parseByte(sValues[j]);
							}
							mqRequest.addParameter(Integer.parseInt(paramName), iValues);

						}
					}

				}

				PCFMessage[] properties = agent.send(mqRequest);
				m_log.debug("Command succesfully execed.");


				ArrayList[] objectKeys = null; 
				boolean[] isDuplicate = null;
				String sKeys	= request.getProperty("key");
				String[] keys = null;
				// key lists comma-separated attribute ids used to drop duplicate rows.
				// objectKeys[k] collects the values seen for keys[k]. A blank key leaves keys
				// null.
				if (sKeys != null && sKeys.trim().length() > 0 ) {
					keys = sKeys.split(",");
					objectKeys = new ArrayList[keys.length];				
					isDuplicate = new boolean[keys.length];
					for (int i=0; i < keys.length; i++) {
						objectKeys[i] = new ArrayList();
					}
				}

				// extract attribute values map string and parse it here.
				String[] valueMaps;
				String[] valueMap;
				HashMap attribValueMap = new HashMap();
				HashMap valueLabelMap = null;


				// get value map list
				// e.g. value_group13,1,Not Indoubt,0,Indoubt,2,Not Resolved,3,Not Confirmed;

				if ( request.getProperty("ValueMap") != null ) {
					// After the attribute id, fields must come in value,label pairs. An odd count
					// makes valueMap[j+1] throw.
					valueMaps = request.getProperty("ValueMap").trim().split(";");

					m_log.debug ("ValueMaps len = " + valueMaps.length);
					if (valueMaps != null && valueMaps.length > 0 ) {
						// for each value map, put all the values to the valueLabelMap
						// then, put valueLabelMap against attribute in attribValueMap

						for (int i =0; i < valueMaps.length; i++) {

							valueMap = valueMaps[i].split(","); 
							m_log.debug("ValueMap = " + valueMaps[i]);
							if (valueMap != null && valueMap.length > 0) {

								// create valuelabelMap..
								valueLabelMap = new HashMap();
								// value and label pairs follow the attribute
								for (int j=1; j < valueMap.length; j++, j++) {
									valueLabelMap.put(valueMap[j], valueMap[j+1]); 
								}

								// Now, attach this value map to the attribute in the attribValueMap
								if (valueLabelMap.size() > 0 )
									attribValueMap.put(valueMap[0], valueLabelMap);

							}
						}

					}
				}

				// Do we get properties...do the filtering etc..
				if (properties != null && properties.length > 0) {


					String str;

					boolean doFilterout = false;

					HashMap filtersMap = null;

					// 
					// extract filters from the request; filters are separated by ';',
					// each one stored as attribute,allowedValue[,allowedValue...]


					str = request.getProperty("Filter"); 

					if ( str != null )  {	    					    
						// Example: "A,x,y" keeps only rows whose attribute A is x or y. The check
						// applies only to attributes listed in ATTRIBUTES whose value is
						// non-empty.
						String[] filters = str.split(";");
						if ( filters != null && filters.length > 0 ) 
							filtersMap = new HashMap();

						for (int i=0; i < filters.length; i++) {
							String[] filterAttrs = filters[i].split(",");
							if (filterAttrs != null && filterAttrs.length > 0) {
								ArrayList filterValues = new ArrayList();
								for(int j=1; j<filterAttrs.length; j++) {
									filterValues.add(filterAttrs[j]);
								} 
								if (filterValues.size() > 0) {
									filtersMap.put(filterAttrs[0], filterValues);	    				
								} // if
							} // if
						} // for

					} // if filters != null


					str = request.getProperty("ATTRIBUTES");
					// ATTRIBUTES is required once replies exist. In each entry the second comma
					// field is the parameter id, and entry order is column order.
					String[] attributes = str.split(";");


					int[] duplicateRowNumbers = new int[properties.length];

					// Loop thru each pcf message
					for( int j = 0; j < properties.length; j++ ) {


						m_log.debug("row number = " + j);

						doFilterout = false;	    				
						PCFMessage pcfMsg = properties[j];
						ArrayList rowValues = new ArrayList();

						if (isDuplicate != null) {
							for (int k=0; k < isDuplicate.length; k++) {
								isDuplicate[k] = false;
							}
						}

						// Fill it with -1 so that we wont treat row number 0 as a duplicate.
						for (int p=0; p < properties.length; p++) 
							duplicateRowNumbers[p] = -1;

						int duplicateRowIndex = 0;

						// Loop thru all the attributes

						for (int i=0; i<attributes.length;i++) {
							String attrName = attributes[i].split(",")[1].trim();

							m_log.debug("^^^  attr name = "+attrName);

							Object value = null;

							// 2015 is the queue manager name attribute
							if (isQMCluster && "2015".equals(attrName)) {    						
								// qmName holds the name found at the last attribute 3506
								// processed, in this row or an earlier one. Column order in
								// ATTRIBUTES decides which one is used.
								value = qmName;  
							}
							else {
								value = pcfMsg.getParameterValue(Integer.parseInt(attrName));
							}

							// if QM Cluster, need to connect to each queue manager and get the QM name
							if (isQMCluster && "3506".equals(attrName) && (value != null)) {

								int connPort = 1414;
								String connectionName = value.toString();
								String connHost = connectionName;
								PCFMessageAgent agent1 = null;

								try {
									// The connection name is read as host(port); "mqhost(1415)"
									// gives host mqhost, port 1415. Without parentheses this
									// throws, and qmName keeps its previous value.
									connPort	= Integer.parseInt(connectionName.substring(connectionName.indexOf("(")+1, connectionName.indexOf(")")));
									connHost 	= connectionName.substring(0, connectionName.indexOf("("));

									m_log.debug("ConnHost: " + connHost + ", connPort: " + connPort);
									agent1 = new PCFMessageAgent(connHost, connPort, "SYSTEM.DEF.SVRCONN");

									// inquire queue manager command
									PCFMessage inqQM = new PCFMessage(2);
									PCFMessage[] qmResponse = agent1.send(inqQM);
									if ((qmResponse != null) && (qmResponse.length > 0)) {
										qmName = (String) qmResponse[0].getParameterValue(2015);
										m_log.debug("qmName = " + qmName);
									}

									agent1.disconnect();

								}

								catch (Exception e) {

									m_log.error("Exception caught while inquiring QM: " + e);
									try{
										if (agent1 != null)
											agent1.disconnect();
									}
									catch (Exception disconnectExecption) {
										m_log.error("Exception occured while disconnecting" + disconnectExecption.getMessage());
									}
								}

							}

							// A null or blank value becomes an empty column and skips filtering,
							// key tracking and label mapping.
							if (value != null && value.toString().trim().length() > 0) {
								value = value.toString().trim();

								if (filtersMap != null) {
									if (filtersMap.keySet() != null && filtersMap.keySet().size() > 0) {
										if (filtersMap.keySet().contains(attrName)) {
											if (!(((ArrayList)filtersMap.get(attrName)).contains(value))) {
												doFilterout = true;
											}
										}
									}
								}

								// if it is one of the key values then
								// add it to the object key values.

								if (keys != null) {
									for(int k=0; k < keys.length; k++) {																								

										// this should match...
										if (attrName.equals(keys[k])) {
											// Searches earlier values for this key and records the
											// first equal index. A value is appended only when no
											// match breaks the loop, so list positions need not
											// equal row numbers. Rows dropped by the filter still
											// record their values.
											for (int p=0; p <=j; p++) {
												if (j==p)
													objectKeys[k].add(value);
												else if (p <= objectKeys[k].size()-1 && value.equals(objectKeys[k].get(p).toString())) {
													m_log.debug("objectKeys[" + k+"] size = " + objectKeys[k].size() + ", p = " + p);
													duplicateRowNumbers[duplicateRowIndex] = p;
													duplicateRowIndex ++;
													break;
												}														
											}	// for 											    		
										}
									}
								}

								// in this case, get the value map from the attribute value map.


								if ( attribValueMap.containsKey( attrName) ) {

									valueLabelMap = (HashMap) attribValueMap.get(attrName);

									// A value the map does not list is shown as it is.
									if (valueLabelMap != null && valueLabelMap.get(value.toString()) != null)
										rowValues.add((valueLabelMap.get(value.toString())).toString().trim());
									else
										rowValues.add(value.toString().trim());
								}

								else {
									rowValues.add(value.toString().trim());
								}
								value = null;
							}
							else {
								rowValues.add("");
								// Handle null values
							}
						}	// end of for (int i=0; i<attributes.length;i++)


						// check to see if this row is already inserted by checking the items in objectKeys.

						boolean duplicateRow;

						// With key values, a row is dropped only if every key matched an earlier
						// value and all matches point to the same index. Example: keys A,B
						// matching indexes 1 and 1 drop the row; 1 and 2 keep it.
						if (keys==null)
							duplicateRow = false;
						else {
							duplicateRow = true;
							if (keys != null && duplicateRowIndex < keys.length)
								duplicateRow = false;
							else {
								for (int k=0; k < duplicateRowIndex - 1; k++) {
									if ( duplicateRowNumbers[k] == -1 || duplicateRowNumbers[k] != duplicateRowNumbers[k+1] ) 
										duplicateRow = false;
								}
							}
						}

						if ( rowValues.size() > 0 && !duplicateRow &&  !doFilterout ) {

							// Note that we should not include values which are filtered out.

							ValueRow row = response.addValueRow();

							for (int i=0; i < rowValues.size(); i++) {
								row.setValue(i, ((String)rowValues.get(i)).trim());
							} // end of for

						} // end of if

					} // end of  for( int j = 0; j < properties.length; j++ )

				} //  properties != null && properties.length > 0

			}    


			// Any exception skips this line and is handled below.
			if (agent != null)
				agent.disconnect();

		} // end of try

		catch (Exception e) {
			m_log.error("Exception caught: Metric="+metricName+"Error message="+e.getMessage());

			try{
				if (agent != null) {
					agent.disconnect();
				}
			}
			catch (Exception disconnectExecption) {
				m_log.error("Exception occured while disconnecting" + disconnectExecption.getMessage());
			}
			throw new FetchletException(e);
		}

		return response;
	}

	/**
	 * Adds the specified url to the classpath.
	 *
	 * @param u the url of the jar file to be added
	 * @throws IOException if it could not add the url
	 */
	public static void addURL(URL u) throws IOException {


		// Reflection reaches the protected URLClassLoader.addURL on the system loader. The cast
		// fails with ClassCastException, outside the try, when the system loader is not a
		// URLClassLoader.
		Class []parameters = { URL.class };
		URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
		Class sysclass = URLClassLoader.class;

		try {
			Method method = sysclass.getDeclaredMethod("addURL",parameters);
			method.setAccessible(true);
			method.invoke(sysloader,new Object[]{ u });
		} catch (Throwable t) { 
			t.printStackTrace();
			throw new IOException("Error, could not add URL to system classloader");
		}
	}
}

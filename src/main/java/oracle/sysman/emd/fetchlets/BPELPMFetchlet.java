/*
 * Gathers monitoring rows from a BPEL process manager for the agent's fetchlet interface.
 * getMetric checks that the JNDI connection properties are present, then uses the metric property
 * to route the request to one of five collectors, each of which appends ValueRows to the
 * MetricResult. Each collector builds a JNDI context from the request and authenticates, with
 * ServerAuthFactory and a password when VersionCategory is 904plus and with a plain ServerAuth
 * otherwise. Except for the server metric, each then walks the domains from getAllDomainStatus and
 * the processes from a per-domain Locator. The partner-link collector also parses every process
 * model with the instance's reused DOM parser, and resolves relative WSDL names through suitcase
 * folders under the Oracle home using a SAX handler that is reset after each file. Failures inside
 * a collector are logged and rethrown as FetchletException, except WSDL file parsing, whose errors
 * only lead to a built fallback URL.
 */
package oracle.sysman.emd.fetchlets;

import com.collaxa.cube.rm.suitcase.PartnerLinkBindingDescriptor;
import com.oracle.bpel.client.BPELDomainStatus;
import com.oracle.bpel.client.BPELProcessId;
import com.oracle.bpel.client.BPELProcessRevisionInfo;
import com.oracle.bpel.client.IBPELDomainHandle;
import com.oracle.bpel.client.IBPELProcessHandle;
import com.oracle.bpel.client.IInstanceHandle;
import com.oracle.bpel.client.Locator;
import com.oracle.bpel.client.Server;
import com.oracle.bpel.client.auth.ServerAuth;
import com.oracle.bpel.client.auth.ServerAuthFactory;
import com.oracle.bpel.client.config.ServerDescriptor;
import com.oracle.bpel.client.util.WhereCondition;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.apache.log4j.Category;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The only instance state that changes between calls is the DOM parser's current document; the
 * string fields are never reassigned in this class.
 */
public class BPELPMFetchlet implements Fetchlet {

	private static final Category m_log = Category
			.getInstance("emd.fetchlets.BPELPMFetchlet");
	/**
	 * Reused by parsePartLinkData for every process model; each parse replaces the document the
	 * parser holds, so the document must be fully read before the next parse.
	 */
	private DOMParser domParser = new DOMParser();
	/**
	 * Attribute names read from partnerLink, invoke and receive elements of a process model; the
	 * same strings serve as keys in the per-link maps built by parsePartLinkData.
	 */
	private String PLINK_NAME = "name";
	private String PLINK_TYPE = "partnerLinkType";
	private String PLINK_ROLE = "myRole";
	private String PLINK_PART_ROLE = "partnerRole";
	private String PLINK_PART_LINK = "partnerLink";
	private String PLINK_PORT_TYPE = "portType";
	private String PLINK_OPERATION = "operation";
	/**
	 * Written to the port-operation column when a matched partner link has no collected
	 * operations.
	 */
	private String PLINK_NA = "n/a";
	private String PLINK_INVOKE = "invoke";
	/**
	 * Descriptor key whose value prefixes the WSDL URLs built for links whose WSDL location is not
	 * already absolute.
	 */
	private String SOAP_SERVER_URL = "soapServerUrl";
	/**
	 * Extra map key under which parsePartLinkData accumulates text such as
	 * invoke[LoanService,initiate];.
	 */
	private String PORT_OPERATION = "PortOperation";

	/**
	 * Request property whose value chooses between the two server APIs; only an exact,
	 * case-sensitive match with 904plus takes the password-authentication and getProcessId path.
	 */
	private static final String BPEL_VERSION_PROPERTY_VALUE = "VersionCategory";
	private static final String BPEL_1012_VERSION_PROPERTY_VALUE = "904plus";
	/**
	 * Name of the request property holding the domain password; the Locator-building helpers turn
	 * a missing value into the empty string.
	 */
	private static final String BPEL_1012_PASSWORD = "admin_pwd_1012";
	/**
	 * Request property naming the install directory under which populateSuitcaseMap looks for
	 * deployed suitcase folders.
	 */
	private static final String ORACLE_HOME_PROPERTY = "oraclehome";

	/**
	 * Entry point for one collection: validates the connection properties, then routes by the
	 * metric property, compared case-insensitively, to one collector that fills the response in
	 * place. A missing Version or VersionCategory is only logged, and later version checks then
	 * take the non-904plus path. An unmatched metric name returns the empty result, as does a
	 * request missing connection details.
	 */
	public MetricResult getMetric(Properties request) throws FetchletException {

		MetricResult response = new MetricResult();

		String ver = request.getProperty("Version");
		String verCat = request.getProperty(BPEL_VERSION_PROPERTY_VALUE);
		m_log.debug("Version=======>" + ver);
		m_log.debug("Version Category=======>" + verCat);

		if (ver == null) {
			m_log.warn("BPEL Version is found NULL");
		}

		if (verCat == null) {
			m_log.warn("BPEL Category Version is found NULL");
		}

		if (!isMonitored(request)) {
			m_log.debug("ALL REQUIRED PARAMETERS NOT SUPPLIED FOR MONITORING BPEL PM: ");
			return response;
		}

		String metric = request.getProperty("metric");

		// Detect the metrics requested
		if (metric.equalsIgnoreCase("BPELPMDomainMetrics")) {
			getDomainMetrics(request, response);
		} else if (metric.equalsIgnoreCase("BPELPMProcessMetrics")) {
			getProcessMetrics(request, response);
		} else if (metric.equalsIgnoreCase("BPELPMPartnerLinks")) {
			getPartnerLinkMetrics(request, response);
		} else if (metric.equalsIgnoreCase("BPELPMServerMetrics")) {
			getServerMetrics(request, response);
		} else if (metric.equalsIgnoreCase("BPELPMErrorInstanceMetrics")) {
			getInstanceMetrics(request, response);
		}

		return response;
	}

	/**
	 * Checks that all connection properties needed to reach the server are
	 * supplied and not blank.
	 */

	private boolean isMonitored(Properties request) {
		// Blank values count as missing: a credential of three spaces trims to length zero and
		// fails the check. getInitialContext depends on this check having passed, because
		// Properties rejects null values.
		final String contextFactory = request.getProperty("contextFactory");
		final String providerURL = request.getProperty("providerURL");
		final String principal = request.getProperty("principal");
		final String credential = request.getProperty("credential");

		m_log.debug(" ALL DETAILS  " + contextFactory + " , " + providerURL
				+ " , " + principal);

		if (contextFactory != null && providerURL != null && principal != null
				&& credential != null && (contextFactory.trim().length() != 0)
				&& (providerURL.trim().length() != 0)
				&& (principal.trim().length() != 0)
				&& (credential.trim().length() != 0)) {
			m_log.debug("THE TARGET IS  MONITORED ..");
			return true;
		} else {
			m_log.debug("THE TARGET IS NOT MONITORED ");
			return false;
		}

	}

	/**
	 * Counts the instances of one process revision whose ci_state is 9, 6 or 8 and whose modify
	 * date lies within the last 75/1440 of a day, which is 75 minutes under Oracle date
	 * arithmetic. A new Locator is built on each call, so each process in getProcessMetrics costs
	 * one extra lookup and query. Any failure is logged and rethrown as FetchletException.
	 */
	private long getFaultedCount(String domainID, Properties request,
			String processID, String revisionTag) throws FetchletException {
		try {

			String password = request.getProperty(BPEL_1012_PASSWORD);
			if (password == null) {
				password = "";
			}

			Locator locator4Fault = new Locator(domainID, password,
					getInitialContext(request));

			// The process id and revision tag are placed between single quotes as literal text, so
			// the clause matches one exact revision; getInstanceMetrics builds the same clause.
			WhereCondition cond = new WhereCondition(
					"(ci_state=9 or ci_state=6 or ci_state=8) and "
							+ "(PROCESS_ID='" + processID + "') and "
							+ "(REVISION_TAG='" + revisionTag + "') and "
							+ "(CI_MODIFY_DATE >= "
							+ "(sysdate - 75 / 1440))");

			m_log.debug("Executing Where Condition :: " + cond.getClause());
			if (locator4Fault == null) {
				System.out.println("GOOOOOT NULLLLLLL VALUES ");
			}

			// Only the array length is used, and no offset or limit is passed, so the count covers
			// every instance the locator returns for the condition.
			IInstanceHandle[] handle = locator4Fault.listInstances(cond);

			return handle.length;

		} catch (Exception e) {
			m_log.error("Domain Handle Exception", e);
			throw new FetchletException(e);
		}
	}

	/**
	 * Builds a fresh Locator for the domain from the request's JNDI settings and password and asks
	 * it for the domain handle; getDomainMetrics calls this once per domain.
	 */
	private IBPELDomainHandle getDomainHandle(Properties request,
			String domainID) throws FetchletException {
		IBPELDomainHandle domainHandle = null;
		try {

			String password = request.getProperty(BPEL_1012_PASSWORD);
			if (password == null) {
				password = "";
			}
			// Locator
			Locator locator = new Locator(domainID, password,
					getInitialContext(request));
			domainHandle = locator.lookupDomain();
			return domainHandle;
		} catch (Exception e) {
			m_log.error("Domain Handle Exception", e);
			throw new FetchletException(e);
		}
	}

	/**
	 * Lists every process of the domain through a newly built Locator, the same way as the
	 * two-argument overload; getProcessMetrics calls this version.
	 */
	private IBPELProcessHandle[] getProcessHandles(Properties request,
			String domainID, Locator locator4Fault) throws FetchletException {
		IBPELProcessHandle[] handles = null;
		String password = request.getProperty(BPEL_1012_PASSWORD);
		if (password == null) {
			password = "";
		}
		try {
			Locator locator = new Locator(domainID, password,
					getInitialContext(request));

			locator4Fault = locator;

			handles = locator.listProcesses();
			return handles;
		} catch (Exception e) {
			m_log.error("Domain Handle Exception", e);
			throw new FetchletException(e);
		}
	}

	/**
	 * Lists the processes of one domain through a new Locator; getPartnerLinkMetrics uses it
	 * because it needs only the handles.
	 */
	private IBPELProcessHandle[] getProcessHandles(Properties request,
			String domainID) throws FetchletException {
		IBPELProcessHandle[] handles = null;

		String password = request.getProperty(BPEL_1012_PASSWORD);
		if (password == null) {
			password = "";
		}
		try {
			Locator locator = new Locator(domainID, password,
					getInitialContext(request));

			handles = locator.listProcesses();
			return handles;
		} catch (Exception e) {
			m_log.error("Domain Handle Exception", e);
			throw new FetchletException(e);
		}
	}

	/**
	 * On success adds exactly one row: column 0 is the server home from getCXHome and column 1 is
	 * the server version. Authentication follows the same two-way version split as the other
	 * collectors.
	 */
	private void getServerMetrics(Properties request, MetricResult response)
			throws FetchletException {

		try {
			ServerAuth serverAuth = null;
			
			final String bpelVersion = request.getProperty(BPEL_VERSION_PROPERTY_VALUE);
			
	        // Under 904plus the password property is passed as it stands, so unlike the
	        // Locator-based helpers a missing password is not replaced by an empty string here.
	        if(bpelVersion != null && bpelVersion.equals(BPEL_1012_VERSION_PROPERTY_VALUE )){
	            final String password = request.getProperty(BPEL_1012_PASSWORD);
	            serverAuth = ServerAuthFactory.authenticate(password, null, getInitialContext(request));
	        } else {
	            serverAuth = new ServerAuth(getInitialContext(request));
	        }
	        
	        Server server = new Server(serverAuth);

			// Fetch the Server Descriptor
			ServerDescriptor descriptor = server.getDescriptor();
			String serverID = descriptor.getId();
			String cxHome = descriptor.getCXHome();
			String version = descriptor.getVersion();
			m_log.debug("SERVER INFO , ID: " + serverID + " , cxHome :"
					+ cxHome + " , version : " + version);

			ValueRow row = response.addValueRow();

			row.setValue(0, cxHome);
			row.setValue(1, version);

			m_log.debug("RETURNING SERVER  METRICS======:-)");
			return;

		} catch (Exception e) {m_log.error("Exception at getServerMetrics"									+ e);
			throw new FetchletException(e);
		}

	}

	/**
	 * Adds one row per domain reported by getAllDomainStatus, in that order: domain id, state,
	 * open and closed instance counts, and active process count. Each domain costs a separate
	 * Locator lookup through getDomainHandle, and a failure on any domain ends the whole
	 * collection with FetchletException.
	 */
	private void getDomainMetrics(Properties request, MetricResult response)
			throws FetchletException {

		try {
			ServerAuth serverAuth = null;

			String bpelversion = request.getProperty(BPEL_VERSION_PROPERTY_VALUE);
			if(bpelversion != null && bpelversion.equals( BPEL_1012_VERSION_PROPERTY_VALUE )){
	            final String password = request.getProperty( BPEL_1012_PASSWORD );
	            serverAuth = ServerAuthFactory.authenticate(password, null, getInitialContext(request));
			} else {
	            serverAuth = new ServerAuth(getInitialContext(request));
			}

			Server server = new Server(serverAuth);

			ServerDescriptor descriptor = server.getDescriptor();
			String serverID = descriptor.getId();
			String cxHome = descriptor.getCXHome();
			String version = descriptor.getVersion();
			m_log.debug("SERVER INFO , ID: " + serverID + " , cxHome :"
					+ cxHome + " , version : " + version);

			BPELDomainStatus[] status = server.getAllDomainStatus();
			for (int i = 0; i < status.length; i++) {
				// Domain ids come from the server's status list, and each one is then looked up
				// again through its own Locator.
				String domainID = status[i].getDomainId();
				int dominState = status[i].getState();

				m_log.debug("DOMIAN INFO , ID: " + domainID + " , dominState :"
						+ dominState);

				IBPELDomainHandle domainHandle = getDomainHandle(request,
						domainID);
				int nOpenInsCount = domainHandle.getOpenInstanceCount();
				int nClosedInsCount = domainHandle.getClosedInstanceCount();
				int nActiveProcessCount = domainHandle.getActiveProcessCount();
				int nRetiredProcessCount = domainHandle.getRetiredProcessCount();

				// set the domain details
				ValueRow row = response.addValueRow();

				row.setValue(0, domainID);
				row.setValue(1, dominState);
				row.setValue(2, nOpenInsCount);
				row.setValue(3, nClosedInsCount);
				row.setValue(4, nActiveProcessCount);

			}
		} catch (Exception e) {
			m_log.error("Exception at DomainMetrics" + e);

			throw new FetchletException(e);
		}

	}

	/**
	 * Parses the process model XML and returns one HashMap per partnerLink element, in document
	 * order, keyed by whichever of name, partnerLinkType, myRole and partnerRole are present.
	 * Passes over the invoke and then the receive elements append to the PortOperation key of
	 * every map whose name equals the activity's partnerLink attribute. Any failure is rethrown as
	 * FetchletException, including an activity without a partnerLink attribute, whose null
	 * attribute throws on getNodeValue.
	 */
	public Object[] parsePartLinkData(IBPELProcessHandle procesHandle)
			throws Exception {
		ByteArrayInputStream bis = null;

		try {
			// getBytes uses the platform default charset, so the model string is re-encoded before
			// the parser reads it.
			bis = new ByteArrayInputStream(procesHandle.getProcessModel()
					.getBytes());
			domParser.parse(bis);
			XMLDocument doc = domParser.getDocument();

			NodeList nodeList = doc.getElementsByTagName("partnerLink");
			int listLength = nodeList.getLength();

			Object[] listPLink = new Object[listLength];

			for (int x = 0; x < listLength; x++) {
				Node node = nodeList.item(x);
				NamedNodeMap nnm = node.getAttributes();

				// Keys come from getNodeName, which here equals the constant used for the lookup,
				// so later gets by PLINK_NAME and the other constants find these entries.
				HashMap mapPlinkData = new HashMap(6);

				if (nnm.getNamedItem(PLINK_NAME) != null) {
					mapPlinkData.put(nnm.getNamedItem(PLINK_NAME).getNodeName(),
							nnm.getNamedItem(PLINK_NAME).getNodeValue());
				}
				if (nnm.getNamedItem(PLINK_TYPE) != null) {
					mapPlinkData.put(nnm.getNamedItem(PLINK_TYPE).getNodeName(),
							nnm.getNamedItem(PLINK_TYPE).getNodeValue());
				}
				if (nnm.getNamedItem(PLINK_ROLE) != null) {
					mapPlinkData.put(nnm.getNamedItem(PLINK_ROLE).getNodeName(),
							nnm.getNamedItem(PLINK_ROLE).getNodeValue());
				}
				if (nnm.getNamedItem(PLINK_PART_ROLE) != null) {
					mapPlinkData.put(
							nnm.getNamedItem(PLINK_PART_ROLE).getNodeName(),
							nnm.getNamedItem(PLINK_PART_ROLE).getNodeValue());
				}

				listPLink[x] = mapPlinkData;
			}

			// for invoke data
			nodeList = doc.getElementsByTagName("invoke");
			for (int x = 0; x < nodeList.getLength(); x++) {
				Node node = nodeList.item(x);
				NamedNodeMap nnm = node.getAttributes();

				// Every partnerLink map is checked, so an activity whose partnerLink matches two
				// elements with the same name updates both maps.
				for (int y = 0; y < listLength; y++) {
					HashMap mapLinkData = (HashMap) listPLink[y];
					String sName = (String) mapLinkData.get(PLINK_NAME);
					String sPortOperation = (String) mapLinkData
							.get(PORT_OPERATION);

					if (nnm.getNamedItem(PLINK_PART_LINK).getNodeValue()
							.equals(sName)) {
						if (nnm.getNamedItem(PLINK_PORT_TYPE) != null
								&& nnm.getNamedItem(PLINK_OPERATION) != null) {
							if (sPortOperation == null)
								sPortOperation = "";
							String sPortType = nnm
									.getNamedItem(PLINK_PORT_TYPE)
									.getNodeValue();
							// Only the text after the first colon is kept: ns1:LoanService becomes
							// LoanService, and a:b:C becomes b:C.
							if (sPortType.indexOf(":") != -1)
								sPortType = sPortType.substring(sPortType
										.indexOf(":") + 1, sPortType.length());
							// Entries accumulate in document order; an invoke of
							// LoanService.initiate followed by one of LoanService.check yields
							// invoke[LoanService,initiate];invoke[LoanService,check];.
							sPortOperation = sPortOperation
									+ PLINK_INVOKE
									+ "["
									+ sPortType
									+ ","
									+ nnm.getNamedItem(PLINK_OPERATION)
											.getNodeValue() + "];";
						}
						// This put runs for every matched invoke, including one lacking portType
						// or operation, in which case it stores the previous text, possibly null.
						mapLinkData.put(PORT_OPERATION, sPortOperation);
					}
				}
			}

			// for receive data
			nodeList = doc.getElementsByTagName("receive");
			for (int x = 0; x < nodeList.getLength(); x++) {
				Node node = nodeList.item(x);
				NamedNodeMap nnm = node.getAttributes();

				for (int y = 0; y < listLength; y++) {
					HashMap mapLinkData = (HashMap) listPLink[y];
					String sName = (String) mapLinkData.get(PLINK_NAME);
					String sPortOperation = (String) mapLinkData
							.get(PORT_OPERATION);

					if (nnm.getNamedItem(PLINK_PART_LINK).getNodeValue()
							.equals(sName)) {
						if (nnm.getNamedItem(PLINK_PORT_TYPE) != null
								&& nnm.getNamedItem(PLINK_OPERATION) != null) {
							if (sPortOperation == null)
								sPortOperation = "";
							String sPortType = nnm
									.getNamedItem(PLINK_PORT_TYPE)
									.getNodeValue();
							if (sPortType.indexOf(":") != -1)
								sPortType = sPortType.substring(sPortType
										.indexOf(":") + 1, sPortType.length());
							sPortOperation = sPortOperation
									+ "receive"
									+ "["
									+ sPortType
									+ ","
									+ nnm.getNamedItem(PLINK_OPERATION)
											.getNodeValue() + "];";
							// Unlike the invoke pass, the receive pass stores a value only when
							// both portType and operation are present, and it appends receive[...]
							// after any invoke entries.
							mapLinkData.put(PORT_OPERATION, sPortOperation);
						}
					}
				}
			}
			return (listPLink);
		} catch (Exception e) {
			m_log
					.error("Exception at Parsing for Partner Link Data"
							+ e);
			throw new FetchletException(e);
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
	}

	/**
	 * Adds one row per partner link binding of every process in every domain: domain id, process
	 * id with revision such as LoanFlow(v.1.0), link name, resolved WSDL URL and the collected
	 * port operations. The elapsed time is logged only when collection succeeds, because a failure
	 * throws before the end time is taken.
	 */
	private void getPartnerLinkMetrics(Properties request,
			MetricResult response) throws FetchletException {

		long startTime = System.currentTimeMillis();
		try {
			ServerAuth serverAuth = null;
			
			String bpelversion = request.getProperty( BPEL_VERSION_PROPERTY_VALUE );
			
			if(bpelversion != null && bpelversion.equals( BPEL_1012_VERSION_PROPERTY_VALUE ) ){
                final String password = request.getProperty(BPEL_1012_PASSWORD);
                serverAuth = ServerAuthFactory.authenticate( password, null, getInitialContext(request) );
            } else {
                serverAuth = new ServerAuth( getInitialContext( request ) );
            }
            Server server = new Server( serverAuth );

			// Fetch the Server Descriptor
			ServerDescriptor descriptor = server.getDescriptor();
			String serverID = descriptor.getId();
			String cxHome = descriptor.getCXHome();
			String version = descriptor.getVersion();
			m_log.debug("SERVER INFO , ID: " + serverID + " , cxHome :"
					+ cxHome + " , version : " + version);

			// One SAX parser and one handler serve every WSDL file in this call;
			// parseWSDLWrapperFile resets the handler after each file.
			SAXParser saxParser = SAXParserFactory.newInstance()
					.newSAXParser();

			WSDLHandler wsdlHandler = new WSDLHandler();

			BPELDomainStatus[] status = server.getAllDomainStatus();
			for (int i = 0; i < status.length; i++) {
				String domainID = status[i].getDomainId();
				int dominState = status[i].getState();

				m_log.debug("DOMIAN INFO , ID: " + domainID + " , dominState :"
						+ dominState);

				// Find the entries in tmp folder from ORACLE_HOME

				Map suitcaseLocationMap = populateSuitcaseMap(request, domainID);

				IBPELProcessHandle[] processHandle = getProcessHandles(request,
						domainID);

				for (int j = 0; j < processHandle.length; j++) {
					String domainIDMD = null;
					String processID = null;
					String revisionTag = null;
					// 904plus handles expose identifiers through getProcessId and others through
					// getMetaData; both paths yield the domain, process and revision strings.
					if(bpelversion != null && bpelversion.equals( BPEL_1012_VERSION_PROPERTY_VALUE ))
                    {
                        BPELProcessId proc = processHandle[j].getProcessId();
                        domainIDMD = (String)proc.getDomainId();
                        processID = (String)proc.getProcessId();
                        revisionTag = (String)proc.getRevisionTag();
                    }
                    else
                    {
                        domainIDMD = (String)processHandle[j].getMetaData().getDomainId();
                        processID = (String)processHandle[j].getMetaData().getProcessId();
                        revisionTag = (String)processHandle[j].getMetaData().getRevisionTag();
                    }

					// Parsed once per process and reused for every binding of that process.
					Object[] listPLink = parsePartLinkData(processHandle[j]);

					List setAttribNames = processHandle[j].getDescriptor()
							.getPartnerLinkBindings().getPartnerLinkBindings();

					Iterator iter = setAttribNames.iterator();

					while (iter.hasNext()) {
						PartnerLinkBindingDescriptor link = (PartnerLinkBindingDescriptor) iter
								.next();

						String partnerLinkName = link.getName();

						String wsdlLocation = link.getWSDLRuntimeLocation();

						// set the partner link details
						ValueRow row = response.addValueRow();

						row.setValue(0, domainIDMD);
						row.setValue(1, processID + "(v." + revisionTag + ")");
						row.setValue(2, partnerLinkName);

						// Absolute http or https locations are reported unchanged; anything else
						// is treated as a file name relative to the deployed suitcase.
						if (wsdlLocation.startsWith("http")
								|| wsdlLocation.startsWith("https")) {
							row.setValue(3, wsdlLocation);
						} else {
							String suitcaseLocation = (String) suitcaseLocationMap
									.get(processID + "_" + revisionTag);

							// When a suitcase folder is known, the local WSDL wrapper is read for
							// an import location; a null or non-http result falls back to the
							// server URL form.
							if (suitcaseLocation != null) {
								String wsdlPath = parseWSDLWrapperFile(
										request, wsdlLocation,
										suitcaseLocation, saxParser,
										wsdlHandler);

								if (wsdlPath != null
										&& (wsdlPath.startsWith("http") || wsdlPath
												.startsWith("https"))) {
									wsdlLocation = wsdlPath;
								} else {
									// Fallback URL in which every dot in the file name becomes a
									// question mark: domain default, process LoanFlow, revision
									// 1.0 and LoanService.wsdl give
									// soapServerUrl/orabpel/default/LoanFlow/1.0/LoanService?wsdl,
									// and a.b.wsdl becomes a?b?wsdl.
									wsdlLocation = descriptor
											.get(SOAP_SERVER_URL)
											+ "/orabpel/"
											+ domainIDMD
											+ "/"
											+ processID
											+ "/"
											+ revisionTag
											+ "/"
											+ wsdlLocation.replace('.', '?');
								}

							} else {
								wsdlLocation = descriptor.get(SOAP_SERVER_URL)
										+ "/orabpel/" + domainIDMD + "/"
										+ processID + "/" + revisionTag + "/"
										+ wsdlLocation.replace('.', '?');
							}

							row.setValue(3, wsdlLocation);
						}					

						// The first case-insensitive name match sets column 4 and stops the loop;
						// if no partnerLink element matches, column 4 stays unset. A partnerLink
						// element without a name attribute makes toString throw, which ends the
						// metric.
						for (int k = 0; k < listPLink.length; k++) {
							HashMap mapPLinkData = (HashMap) listPLink[k];
							if (mapPLinkData.get(PLINK_NAME).toString().equalsIgnoreCase(
									partnerLinkName)) {
								m_log.debug("NAME: " + mapPLinkData.get(PLINK_NAME)
										+ "PLINK TYPE:  "
										+ mapPLinkData.get(PLINK_TYPE)
										+ "PROLE:  "
										+ mapPLinkData.get(PLINK_PART_ROLE)
										+ "MYROLE:  "
										+ mapPLinkData.get(PLINK_ROLE));
								if (mapPLinkData.get(PORT_OPERATION) != null) {
									row.setValue(4, mapPLinkData
											.get(PORT_OPERATION).toString());
									break;
								} else {
									row.setValue(4, PLINK_NA);
									break;
								}
							}
						}
					}

				}

			}

		} catch (Exception e) {
			m_log.error("Exception at getPartnerLinkMetrics", e);
			throw new FetchletException(e);
		}

		long endTime = System.currentTimeMillis();
		long totalTime = endTime - startTime;
		m_log.debug("PARTNER LINK PROCESSING TIME:" + totalTime);
	}

	/**
	 * Opens suitcaseLocation/wsdlName and returns the last import location found by the SAX
	 * handler. It returns null when the file doesn't exist, has no matching import or fails to
	 * parse. Errors are logged and not rethrown, so one bad file only sends the caller to its
	 * fallback URL.
	 */
	private String parseWSDLWrapperFile(Properties request, String wsdlName,
			String suitcaseLocation, SAXParser parser, WSDLHandler handler) {

		String wsdlLocation = null;
		InputStream is = null;

		File wsdlFile = new File(suitcaseLocation + File.separator + wsdlName);

		try {
			if (wsdlFile.exists()) {
				is = new FileInputStream(wsdlFile);

				parser.parse(is, handler);

				wsdlLocation = handler.getWSDLPath();
			}
		} catch (Exception e) {
			m_log.error("Error parsing the local WSDL file", e);
		} finally {
			// Clearing after each parse, failed ones too, keeps the next file from inheriting
			// this file's path.
			handler.reset();
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
				m_log.error("Error closing the input stream");
			}
		}

		return wsdlLocation;
	}

	/**
	 * Lists the domain's tmp folder under the oraclehome property and maps each entry name that
	 * parseProcessName accepts to its full path. The folder is
	 * integration/orabpel/domains/<domain>/tmp under 904plus and bpel/domains/<domain>/tmp
	 * otherwise. A missing folder yields an empty map; when two entries reduce to the same key the
	 * later one in the listing wins, and File.list gives no fixed order.
	 */
	private Map populateSuitcaseMap(Properties request, String domainID) {
		Map suitcasePathMap = new HashMap();

		final String version = request.getProperty(BPEL_VERSION_PROPERTY_VALUE);

		String oracleHome = null;

		StringBuffer suitcaseFolderName = new StringBuffer();

		String[] bpelSuitcaseArray = null;
		String processId = null;

		oracleHome = request.getProperty(ORACLE_HOME_PROPERTY);

		if (version != null && version.equals(BPEL_1012_VERSION_PROPERTY_VALUE)) {
			suitcaseFolderName.append(oracleHome).append(File.separator);
			suitcaseFolderName.append("integration").append(File.separator);
			suitcaseFolderName.append("orabpel").append(File.separator);
			suitcaseFolderName.append("domains").append(File.separator);
			suitcaseFolderName.append(domainID).append(File.separator);
			suitcaseFolderName.append("tmp").append(File.separator);
		} else {
			suitcaseFolderName.append(oracleHome).append(File.separator);
			suitcaseFolderName.append("bpel").append(File.separator);
			suitcaseFolderName.append("domains").append(File.separator);
			suitcaseFolderName.append(domainID).append(File.separator);
			suitcaseFolderName.append("tmp").append(File.separator);
		}

		File suitcaseTmpFolder = new File(suitcaseFolderName.toString());

		// list() is called only on an existing directory; otherwise bpelSuitcaseArray stays null
		// and the loop below is skipped.
		if (suitcaseTmpFolder.exists() && suitcaseTmpFolder.isDirectory()) {
			bpelSuitcaseArray = suitcaseTmpFolder.list();
		}

		if (bpelSuitcaseArray != null && bpelSuitcaseArray.length > 0) {
			for (int i = 0; i < bpelSuitcaseArray.length; i++) {
				processId = parseProcessName(bpelSuitcaseArray[i]);

				if (processId != null) {
					suitcasePathMap.put(processId, suitcaseFolderName.toString()
							+ bpelSuitcaseArray[i]);
				}
			}
		}

		return suitcasePathMap;
	}

	/**
	 * Builds a processName_version key from an entry name containing .bpel: it takes the second
	 * and third underscore-separated tokens and cuts the third at .jar, so x.bpel_LoanFlow_1.0.jar
	 * gives LoanFlow_1.0. A process name containing an underscore splits differently, so
	 * x.bpel_My_Flow_1.0.jar gives My_Flow. With fewer than three tokens, nextToken throws; the
	 * error is logged and the result is null.
	 */
	private String parseProcessName(String suitcasePath) {
		String processName = null;
		String processVersion = null;
		int jarIndex = -1;

		try {
			if (suitcasePath.indexOf(".bpel") < 0) {
				return null;
			}

			StringTokenizer tokenizer = new StringTokenizer(suitcasePath, "_");
			tokenizer.nextToken();
			processName = tokenizer.nextToken();
			processVersion = tokenizer.nextToken();

			jarIndex = processVersion.indexOf(".jar");

			// A .jar found at index 0 is not stripped, so a third token that is exactly .jar is
			// kept whole.
			if (jarIndex > 0) {
				processVersion = processVersion.substring(0, jarIndex);
			}

			return processName + "_" + processVersion;
		} catch (Throwable t) {
			m_log.error("Error parsing for the process details", t);
		}

		return null;
	}

	/**
	 * For each process revision in each domain, adds rows for at most 10 instances matching the
	 * same state, revision and 75-minute condition as getFaultedCount, newest modification first.
	 * Each row holds domain, process(v.revision), instance id, creation and modify dates, state
	 * and status; the last five are turned into text by concatenating with an empty string.
	 */
	private void getInstanceMetrics(Properties request, MetricResult response)
			throws FetchletException {
		Locator loc = null;
		try {
			ServerAuth serverAuth = null;
            
			String bpelversion = request.getProperty( BPEL_VERSION_PROPERTY_VALUE );
			
			if(bpelversion != null && bpelversion.equals( BPEL_1012_VERSION_PROPERTY_VALUE ) )
            {
                final String password = request.getProperty(BPEL_1012_PASSWORD);
                serverAuth = ServerAuthFactory.authenticate( password, null, getInitialContext(request) );
            }else{
            	serverAuth = new ServerAuth( getInitialContext( request ) );
            }
            Server server = new Server( serverAuth );

			// Fetch the Server Descriptor
			ServerDescriptor descriptor = server.getDescriptor();
			String serverID = descriptor.getId();
			String cxHome = descriptor.getCXHome();
			String version = descriptor.getVersion();
			m_log.debug("SERVER INFO , ID: " + serverID + " , cxHome :"
					+ cxHome + " , version : " + version);

			BPELDomainStatus[] status = server.getAllDomainStatus();
			for (int i = 0; i < status.length; i++) {
				String domainID = status[i].getDomainId();
				int dominState = status[i].getState();

				m_log.debug("DOMIAN INFO , ID: " + domainID + " , dominState :"
						+ dominState);

				String password = request.getProperty(BPEL_1012_PASSWORD);
				if (password == null) {
					password = "";
				}
				
				// A new Locator is built for each domain and replaces the previous one; it serves
				// both the process listing and the instance queries of that domain.
				loc = new Locator(domainID, password,getInitialContext(request));
				IBPELProcessHandle[] processHandle = loc.listProcesses();

				for (int j = 0; j < processHandle.length; j++) {
					String domainIDMD=null;
					String processID=null;	
					String revisionTag=null;
					if(bpelversion != null && bpelversion.equals( BPEL_1012_VERSION_PROPERTY_VALUE ) )
					{
						BPELProcessId proc = processHandle[j].getProcessId();
	                    domainIDMD = (String)proc.getDomainId();
	                    processID = (String)proc.getProcessId();
	                    revisionTag = (String)proc.getRevisionTag();
					}else{
						domainIDMD = (String)processHandle[j].getMetaData().getDomainId();
						processID = (String)processHandle[j].getMetaData().getProcessId();
						revisionTag = (String)processHandle[j].getMetaData().getRevisionTag();
					}

					WhereCondition cond = new WhereCondition(
							"(ci_state=9 or ci_state=6 or ci_state=8) and "
									+ "(PROCESS_ID='" + processID + "') and "
									+ "(REVISION_TAG='" + revisionTag + "') and "
									+ "(CI_MODIFY_DATE >= "
									+ "(sysdate - 75 / 1440))");

					// The ordering is added before the query, so the window of offset 0 and limit
					// 10 takes the most recently modified instances.
					cond.appendOrderBy("ci_modify_date desc");
					// the other 2 params are offset and limit
					IInstanceHandle[] instanceHandle = loc.listInstances(cond,
							0, 10);

					for (int k = 0; k < instanceHandle.length; k++) {
						// set the instance details
						ValueRow row = response.addValueRow();

						row.setValue(0, domainIDMD);
						row.setValue(1, processID + "(v." + revisionTag + ")");
						row.setValue(2, instanceHandle[k].getReferenceId()
								.getInstanceId()
								+ "");
						row.setValue(3, instanceHandle[k].getCreationDate()
								+ "");
						row.setValue(4, instanceHandle[k].getModifyDate() + "");
						row.setValue(5, instanceHandle[k].getState() + "");
						row.setValue(6, instanceHandle[k].getStatus() + "");

					}

				}
			}

		} catch (Exception e) {
			m_log.error("Exception at getInstanceMetrics" + e);
			loc = null;
			throw new FetchletException(e);
		}
		loc = null;
	}

	/**
	 * Adds one row per process revision: domain, process(v.revision), state, lifecycle, revision
	 * tag, deploy time as Date.toString text, open and closed counts, and the count from
	 * getFaultedCount. That last count issues its own Locator and query for every process, so the
	 * cost grows with the number of processes.
	 */
	private void getProcessMetrics(Properties request, MetricResult response)
			throws FetchletException {

		try {
			ServerAuth serverAuth = null;
			String bpelversion = request.getProperty( BPEL_VERSION_PROPERTY_VALUE );
			if(bpelversion != null && bpelversion.equals( BPEL_1012_VERSION_PROPERTY_VALUE ) )
			{
				final String password = request.getProperty( BPEL_1012_PASSWORD );
				serverAuth = ServerAuthFactory.authenticate(password, null, getInitialContext(request));
			}else{
				serverAuth = new ServerAuth( getInitialContext( request ) );
			}
			
			Server server = new Server(serverAuth);

			// Fetch the Server Descriptor
			ServerDescriptor descriptor = server.getDescriptor();
			String serverID = descriptor.getId();
			String cxHome = descriptor.getCXHome();
			String version = descriptor.getVersion();
			m_log.debug("SERVER INFO , ID: " + serverID + " , cxHome :"
					+ cxHome + " , version : " + version);

			BPELDomainStatus[] status = server.getAllDomainStatus();
			for (int i = 0; i < status.length; i++) {
				String domainID = status[i].getDomainId();
				int dominState = status[i].getState();

				m_log.debug("DOMIAN INFO===> , ID: " + domainID
						+ " , dominState :" + dominState);

				Locator locator4Fault = null;
				IBPELProcessHandle[] processHandle = getProcessHandles(request,
						domainID, locator4Fault);

				if (locator4Fault == null) {
					m_log.debug("NULL Value for Locator..");
				}

				for (int j = 0; j < processHandle.length; j++) {
					String domainIDMD=null;
					String processID = null;
					int nState,nLifeCycle;
					long nDeployTime;
					String revisionTag=null;
					if(bpelversion != null && bpelversion.equals( BPEL_1012_VERSION_PROPERTY_VALUE ) )
                    {
						
						IBPELProcessHandle  procHandle = processHandle[j];
						BPELProcessRevisionInfo info = null;
						// Under 904plus the latest revision info is fetched reflectively.
						// getDeclaredMethod finds only a no-argument method declared on the
						// handle's own runtime class and otherwise throws NoSuchMethodException,
						// which ends the metric as FetchletException.
						Method getLatestRevision = procHandle.getClass().getDeclaredMethod("getLatestRevision", null);

						BPELProcessId proc = processHandle[j].getProcessId();
						
						if( getLatestRevision != null ) {
							// invoke with null arguments calls the no-argument method; its result
							// supplies state, lifecycle and deploy timestamp, while the ids still
							// come from getProcessId.
							info = (BPELProcessRevisionInfo) getLatestRevision.invoke( procHandle, null );
						}
						
	                    domainIDMD = (String)proc.getDomainId();
	                    processID = (String)proc.getProcessId();						
						nState = (int)info.getState();
						nLifeCycle= (int)info.getLifecycle();
						nDeployTime = (long)info.getDeployTimestamp();
						revisionTag = (String)proc.getRevisionTag();
                    }else{
                    	domainIDMD = (String)processHandle[j].getMetaData().getDomainId();
                    	processID = (String)processHandle[j].getMetaData().getProcessId();
                    	nState = (int)processHandle[j].getMetaData().getState();
                    	nLifeCycle = (int)processHandle[j].getMetaData().getLifecycle();
                    	revisionTag = (String)processHandle[j].getMetaData().getRevisionTag();
                    	nDeployTime= (long)processHandle[j].getMetaData().getDeployTimestamp();
                    }
					// The deploy timestamp is taken as epoch milliseconds and rendered with
					// Date.toString, which uses the JVM's default time zone.
					Date dt = new Date(nDeployTime);
					String deployTimeStamp = dt.toString();
					
					int nOpenInstanceCount = processHandle[j]
							.getOpenInstanceCount();

					int nClosedInstanceCount = processHandle[j]
							.getClosedInstanceCount();

					// The Locator for the count is built from the status domain id, not from
					// domainIDMD.
					long nFaultedInstanceCount = getFaultedCount(domainID,
							request, processID,revisionTag);
					
					// set the process details
					ValueRow row = response.addValueRow();

					row.setValue(0, domainIDMD);
					row.setValue(1, processID + "(v." + revisionTag + ")");
					row.setValue(2, nState);
					row.setValue(3, nLifeCycle);
					row.setValue(4, revisionTag);
					row.setValue(5, deployTimeStamp);
					row.setValue(6, nOpenInstanceCount);
					row.setValue(7, nClosedInstanceCount);
					row.setValue(8, nFaultedInstanceCount);

				}
			}

		} catch (Exception e) {
			m_log.error("Exception at DomainMetrics" + e);

			throw new FetchletException(e);
		}

	}

	/**
	 * Copies the four connection properties into a new Properties object under the standard JNDI
	 * keys for initial factory, provider URL, principal and credentials. Properties rejects null
	 * values, so callers rely on isMonitored having confirmed that all four are present.
	 */
	private Properties getInitialContext(Properties request)
			throws FetchletException {
		final String contextFactory = request.getProperty("contextFactory");
		final String principal = request.getProperty("principal");
		final String credential = request.getProperty("credential");
		final String providerURL = request.getProperty("providerURL");

		m_log.debug(" ALL DETAILS: " + contextFactory + " , " + providerURL
				+ " , " + principal);

		Properties initialContext = new Properties();
		initialContext.setProperty("java.naming.factory.initial",
				contextFactory);
		initialContext.setProperty("java.naming.provider.url", providerURL);
		initialContext.setProperty("java.naming.security.principal", principal);
		initialContext.setProperty("java.naming.security.credentials",
				credential);

		return initialContext;
	}

	/**
	 * A class to handle parsing of the WSDL file and need the WSDL path name.
	 * 
	 */
	private class WSDLHandler extends DefaultHandler {
		/**
		 * Location attribute of the last import element seen; null until one is seen and again
		 * after reset.
		 */
		private String wsdlPath;

		/**
		 * The qualified name must equal import exactly, so prefixed elements such as wsdl:import
		 * are not matched; with several imports the last location wins, because each one
		 * overwrites the earlier value.
		 */
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (qName.equals("import")) {
				for (int i = 0; i < attributes.getLength(); i++) {
					if (attributes.getQName(i).equals("location")) {
						this.wsdlPath = attributes.getValue(i);
					}
				}
			}
		}

		public String getWSDLPath() {
			return wsdlPath;
		}

		/**
		 * Returns the handler to its initial null state, so getWSDLPath reports nothing until
		 * another import is parsed.
		 */
		public void reset() {
			this.wsdlPath = null;
		}
	}
}

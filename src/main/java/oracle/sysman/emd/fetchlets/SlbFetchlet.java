/*
 * Lists the servers an F5 load balancer knows about, as rows of IP address and host name.
 * getMetric sends the caller's request to the SNMP fetchlet three times, once per OID, and changes
 * only the OIDS property between calls. _fetchIpAddresses merges each answer into one Hashtable
 * keyed by IP address, so an address seen in an earlier walk is not added twice. _fetchHostNames
 * then replaces each value with a reverse-lookup name. _prepareResponse turns the table into
 * metric rows.
 */
package oracle.sysman.emd.fetchlets;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.sysman.emSDK.emd.fetchlet.MissingParameterException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class SlbFetchlet implements Fetchlet
{
    /*
     * F5 SNMP OIDs used to collect server IP addresses
     */

    public static final String F5_VIRTUAL_SERVERS_OID = "1.3.6.1.4.1.3375.1.1.3.2.1.1";
    public static final String F5_REAL_SERVERS_OID = "1.3.6.1.4.1.3375.1.1.104.2.1.4";
    public static final String F5_SERVER_GROUP_MEMBERS_REAL_SERVERS_OID = "1.3.6.1.4.1.3375.1.1.8.2.1.2";

    /**
     * Description of fetchMetric
     *
     * @param request GET REQUEST
     * @return rows of IP address and host name pairs
     * @exception FetchletException
     */
    public MetricResult getMetric(java.util.Properties request)
	throws FetchletException
    {
        if (s_log.isDebugEnabled()) {
        	s_log.debug("hostname: " + request.getProperty("hostname"));
        	s_log.debug("TIMEOUT: "  + request.getProperty("TIMEOUT"));
        	s_log.debug("PORT: "     + request.getProperty("PORT"));
        	s_log.debug("MAX_IN_SIZE: "   + request.getProperty("MAX_IN_SIZE"));
        	s_log.debug("MAX_OUT_SIZE: "  + request.getProperty("MAX_OUT_SIZE"));
        }

        // Only hostname is checked here; COMMUNITY, TIMEOUT and the other SNMP settings go to the
        // SNMP fetchlet unchecked.
        if (request.getProperty("hostname") == null)
        {
	    throw new FetchletException(new MissingParameterException("Missing Snmp parameter (hostname)"), new MetricResult());
        }

        MetricResult result = null;

	// maps IP address to host name
	Hashtable ipAddressMap = new Hashtable ();

        // Create instance of snmpfetchlet.
        Fetchlet snmpFetchlet = FetchletWrapper.getFetchletInstance("oracle.sysman.emd.fetchlets.SnmpFetchlet");

        if (s_log.isDebugEnabled())
        	s_log.debug("Fetching Unique Virtual Server IP Addresses with OID: " + F5_VIRTUAL_SERVERS_OID);

        // The caller's Properties object is changed in place, so after getMetric returns it still
        // holds the last OID. The order virtual, real, group members decides which walk is logged
        // as first finding a shared address.
        request.setProperty("OIDS", F5_VIRTUAL_SERVERS_OID);

	_fetchIpAddresses (request, ipAddressMap, snmpFetchlet);

        if (s_log.isDebugEnabled())
        	s_log.debug("Fetching Unique Real Server IP Addresses [excludes addresses already fetched as Virtual Servers] with OID: " + F5_REAL_SERVERS_OID + "\n");

        request.setProperty("OIDS", F5_REAL_SERVERS_OID);

	_fetchIpAddresses (request, ipAddressMap, snmpFetchlet);

	if (s_log.isDebugEnabled())
		s_log.debug("Fetching Server Group Members's Unique Real Server IP Addresses [excludes addresses already fetched as Virtual Servers and Real Servers] with OID: " + F5_SERVER_GROUP_MEMBERS_REAL_SERVERS_OID + "\n");

        request.setProperty("OIDS", F5_SERVER_GROUP_MEMBERS_REAL_SERVERS_OID);

	_fetchIpAddresses (request, ipAddressMap, snmpFetchlet);

	_fetchHostNames (ipAddressMap);

	result = _prepareResponse (ipAddressMap);

	return result;
    }

    private void _fetchIpAddresses (Properties request, Hashtable result, Fetchlet snmpFetchlet)
	    			        throws FetchletException {

	MetricResult metricResult = snmpFetchlet.getMetric(request);
	Vector rows = metricResult.getValueRows();
	Enumeration e = rows.elements ();

	while (e.hasMoreElements ()) {
		// each row is expected to hold exactly one value: the IP address

		ValueRow row = (ValueRow) e.nextElement();

		// A row without exactly one value aborts the whole metric, and addresses already gathered
		// are discarded.
		if (row.getValues().size() != 1) {
			s_log.error("Unexpected number of elements: " + row.getValues().size() + "\n");
			System.err.println("Unexpected number of elements: " + row.getValues().size() + "\n");
			throw new FetchletException("Unexpected number of elements", new MetricResult());
		}

		// Empty values are skipped so that a blank address never becomes a key.
		if (row.getValue(0).length() == 0)
			continue;

		if (!result.containsKey(row.getValue(0))) {
			if (s_log.isDebugEnabled())
				s_log.debug(row.getValue(0));

			// The IP address is stored as its own host name until _fetchHostNames replaces it, so
			// an address that cannot be resolved still has a value.
			result.put (row.getValue(0), row.getValue(0));
		}
	}

    }

    /**
     * Only values of keys that already exist are replaced, so the set of keys being enumerated
     * does not change during the loop.
     */
    private void _fetchHostNames (Hashtable result) {
	Enumeration e = result.keys ();

	while (e.hasMoreElements ()) {

		String ipAddress = (String) e.nextElement();

		try {
			// A name that cannot be looked up throws, the exception is caught, and the IP
			// placeholder stays in the table.
			String hostName = InetAddress.getByName(ipAddress).getHostName();
			result.put (ipAddress, hostName);
		} catch (Exception hostNotFound) {
			// keep the IP address as the host name
		}
	}
    }

    private MetricResult _prepareResponse (Hashtable ipAddressMap) {
  	// one row per IP address: IP address, host name
  	MetricResult response = new MetricResult();
        // setSize below grows the vector only when it has fewer than rowCount + 1 elements, so any
        // row already present at index rowCount is overwritten rather than appended. For example,
        // with two addresses, rows 0 and 1 are set in turn.
        response.addValueRow();
	Vector responseRows = response.getValueRows();
	int rowCount = 0;
	Enumeration e = ipAddressMap.keys ();

	// Rows follow Hashtable key order, not the order in which the addresses were fetched.
	while (e.hasMoreElements ()) {
		String ipAddress = (String) e.nextElement();
		String hostName = (String) ipAddressMap.get(ipAddress);

		if (s_log.isDebugEnabled())
	        	s_log.debug("em_result=" + ipAddress + "|" + hostName);

		if (responseRows.size() < rowCount + 1)
			responseRows.setSize(rowCount + 1);

		ValueRow valRow = new ValueRow();
       		valRow.setValue(0, ipAddress);
       		valRow.setValue(1, hostName);

		responseRows.setElementAt(valRow, rowCount);

		rowCount++;
	}

	return response;
    }

    /**
     * Runs one collection from the command line with host, community and timeout. It enables debug
     * output for this class and errors only for the SNMP fetchlet, and asks for table output with
     * comma delimiters.
     */
    public static void main(String[] args) throws Exception {

        BasicConfigurator.configure();

	Category s_log = Category.getInstance("emd.fetchlets.SnmpFetchlet");
	s_log.setPriority(Priority.ERROR);
					
	s_log = Category.getInstance("emd.fetchlets.SlbFetchlet");
	s_log.setPriority(Priority.DEBUG);

	Properties request = new Properties();

        if (args.length != 3) {
		System.err.println("Usage: java -classpath <classpath> SlbFetchlet host_name_or_ip_address snmp_community_string timeout\n");
		return;
        }

	request.setProperty("hostname", args[0]);
    	request.setProperty("COMMUNITY", args[1]);
    	request.setProperty("TIMEOUT", args[2]);
    	request.setProperty("TABLE", "TRUE");
    	request.setProperty("DELIM", ",");
    	request.setProperty("MAX_IN_SIZE", "2048");
    	request.setProperty("MAX_OUT_SIZE", "2048");

	SlbFetchlet slbfetchlet = new SlbFetchlet();
	slbfetchlet.getMetric(request);
    }

    /**
     * The static logger is initialised when the class loads, so it is ready before getMetric first
     * runs.
     */
    private static final Category s_log = Category.getInstance("emd.fetchlets.SlbFetchlet");
}

package oracle.sysman.emd.fetchlets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import oracle.sysman.emSDK.emd.comm.EMDClient;
import oracle.sysman.emSDK.emd.comm.MetricDataResp;
import oracle.sysman.emSDK.emd.comm.MetricGetException;
import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.apache.log4j.Category;

/**
 * One Java Process to run multiple target fetchlets.
 */
public class OneJavaProc
{	
	/*** constants ***/
	private static final String START_PROP = "__BeginProp__";
	private static final String END_PROP = "__EndProp__";
	private static final String PROP_DEL = "=";
	private static final String REQ_ID = "REQ_";
	/**
	 * Appended after every line of a multi-line value, so such values always end with a newline.
	 */
	private static final char CR = '\n';
		
	private static final Category m_log = 
		Category.getInstance("emd.fetchlets.OneJaveProc");		
	private static BufferedReader s_in = null;
	private static String s_emdURL = null;
	private static boolean s_isDebug = true;
	private static int s_child_id;
	
	/*
	 * Read one line from System.in (no newline at end)
	 */
	private static String readline() throws IOException
	{
		// Returns null at end of input.
		return s_in.readLine();
	} 

	/*
	 * Read request properties from System.in until empty line.
	 * Format: Property_name=Property_value
	 * Supports long value properties spanning multiple lines:
	 *  XX=__BeginProp__
	 *  Long_Property_multiple_lines
	 *  __EndProp__
	 * 	   
	 */	
	private static Properties readRequestProperties() throws IOException
	{
		Properties props = new Properties();	
		String line = null;

		while (true)
		{
			line = readline();			
			// An empty line, or the end of input, ends the property block of one request.
			if (line == null || line.length() == 0)
			{
				if (s_isDebug)
					m_log.debug("");
				break;			
			}

			// Splits at the first '=' only, so values may contain '='; e.g. "A=b=c" gives key "A"
			// and value "b=c".
			int seperator = line.indexOf(PROP_DEL);
			if (seperator == -1)
			{
				if (s_isDebug)
				{
					m_log.error("Invalid property line= " + line);
				}
				// Lines without '=' are logged and skipped.
				continue;
			}	

			String key = line.substring(0, seperator);
			String value = line.substring(seperator + 1, line.length());
			if (value.equals(START_PROP))
			{
				// Long string. terminate with END_PROP on a single line	
				StringBuffer sb = new StringBuffer();
				// If input ends before END_PROP, the text collected so far becomes the value.
				while ((line = readline()) != null)
				{
					if (line.equals(END_PROP))	
						break;
					sb.append(line);
					sb.append(CR);
				}
				value = sb.toString();	
			}			
			// For a duplicate key, the later line wins.
			props.put(key, value);
			if (s_isDebug)
			{
				m_log.debug( "key=" + key + ", value=" + value);
			}
		}

		return props;
	}

	/*
	 * Process one collection request for the given class
	 */
	private static void processReq(int req_id, String classname) throws IOException
	{	
		m_log.debug("REQ_ID=" + Integer.toString(req_id) + ", class=" + classname);
		
		Properties props = readRequestProperties(); 
		
		CollectionThread t = new CollectionThread(req_id, classname, props);
		
		// run inline without a separate thread
		t.run();
	}

	/*
	 * Runnable to run fetchlets for each collection task and send
	 * the response back via EMDClient 
	 */
	private static class CollectionThread implements Runnable
	{
		// request ID assigned by EM	
		private int m_reqid;

		// Class name of the fetchlet we're going to run
		private String m_classname;

		// Request properties for the collection
		private Properties m_props;

		public CollectionThread(int req_id, String classname, Properties props)
		{
			m_reqid = req_id;
			m_classname = classname;
			m_props = props;
		}

		/*
		 * EMD code to run the fetchlet carried out here
		 */
		public void run()
		{
			m_log.debug("Running collection for Req="
				    + Integer.toString(m_reqid) + ", classname=" + m_classname);
			
			MetricDataResp response = new MetricDataResp();
			
			String errMsg = null;
			try
			{
				Class fclass = Class.forName(m_classname);
				Fetchlet fetchlet = (Fetchlet) fclass.newInstance();
				MetricResult result = fetchlet.getMetric(m_props);

				if (result != null)
				{
					response.setResult(result);
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				errMsg = "fetchlet class not found:" + m_classname
					+ ", please check -classpath and jar files";
			}
			catch (FetchletException fe)
			{
				errMsg = "fetchlet runtime exception: " + fe.toString();
			}
			catch (Throwable e)
			{
				errMsg = "General error: " + e.getMessage();
			}
			finally
			{
				if (errMsg != null)
				{
					m_log.error(errMsg);
					// Code 3 is sent in place of a result, so the agent still gets a reply for
					// this request id.
					response.setMGError(new MetricGetException(3, errMsg));
				}
				else
					m_log.debug("Finish collection for Req=" + Integer.toString (m_reqid));
			}

			// Send the result or the error back to the agent
			EMDClient client = EMDClient.createRemoteEMDClient(s_emdURL);
			try
			{
				client.postMetricData(s_child_id, m_reqid, response);
			}
			catch (Exception e)
			{
				m_log.error("can't send data: " + e.getMessage());
			}
		}
	}

	/*
	 * Send back Connect ACK message to EM
	 */
	private static void sendConnectACK() throws Exception
	{
		// Send a metric error message back as ACK to notify EM that this process has started.
		EMDClient client = EMDClient.createRemoteEMDClient(s_emdURL);
		MetricDataResp response = new MetricDataResp();
		// Request id 0 with an error response serves as the startup acknowledgement.
		response.setMGError(new MetricGetException(3, "Java Process restarted"));
		client.postMetricData(s_child_id, 0, response);			
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 3)
		{
			System.err.println("Usage: java -classpath <classpath> OneJaveProc <emdroot> <emd_url> <child_id>");
			return;
		}
		
		String emdRootDir = args[0];
		s_emdURL = args[1];
		// A non-numeric child id throws NumberFormatException and ends the process.
		s_child_id = Integer.parseInt(args[2]);

		s_in = new BufferedReader(new InputStreamReader(System.in));			
		// prevent fetchlet from blocking on System.in
		System.setIn(new ByteArrayInputStream(new byte[]{}));				
	
		// setup log4j for java process.
		FetchletWrapper.initLoggingSystem(emdRootDir);
		
		m_log.info("JavaOneProc started...");
		
		// Sent before any request is read.
		sendConnectACK(); 
		
		// main loop reading requests from System.in
		String line = null;					
						
		// The loop ends only at end of stdin.
		while ((line = readline()) != null)
		{
			if (!line.startsWith(REQ_ID))
			{
				m_log.error("Invalid request, REQ header not found:" 
					+ (s_isDebug?line:""));
				continue;
			}

			int index = line.indexOf(PROP_DEL);
			if (index < 0)
			{
				m_log.error("Invalid request, '=' not found: "
					+ (s_isDebug?line:""));
				continue;
			}

			// E.g. "REQ_42=pkg.SomeFetchlet" gives id 42 and class name "pkg.SomeFetchlet".
			String idStr = line.substring(REQ_ID.length(), index);
			String classname = line.substring(index + 1);
			try
			{
				int req_id = Integer.parseInt(idStr);				
				processReq(req_id, classname);
			}
			catch (NumberFormatException e)
			{
				m_log.error("Invalid request, id can't be parsed" + e.getMessage());	
			}
		}
		
		m_log.info("JavaOneProc exit...");
	}	
}

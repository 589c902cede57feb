package oracle.sysman.emd.fetchlets;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.sysman.emSDK.emd.fetchlet.MissingParameterException;
import oracle.sysman.snmp.SnmpOid;
import oracle.sysman.snmp.SnmpPdu;
import oracle.sysman.snmp.SnmpSession;
import oracle.sysman.snmp.SnmpVar;
import oracle.sysman.snmp.SnmpVarBind;

import org.apache.log4j.Category;

/**
 *	Fetchlet executor for SNMP.
 */

public class SnmpFetchlet implements Fetchlet 
{
    // The following keys are unique
    // within the context of the calling agent implementation, they are matched by the 
    // caller and configured accordingly.

    // Type:  String
    public final static String HOSTNAME_NAME     = "hostname";

    // Type:  String 
    public final static String OIDS_NAME    = "OIDS";

    // Type:  String
    public final static String DELIM_NAME    = "DELIM";

    // Type:  Boolean 
    public final static String TABLE_NAME = "TABLE";

    // Type:  String 
    public final static String COMMUNITY_NAME = "COMMUNITY";

    // Type: Integer
    public final static String PORT_NAME = "PORT";

    // Type: Integer
    public final static String TIMEOUT = "TIMEOUT";

    // Type: Integer
    public final static String MAX_IN_SIZE_NAME = "MAX_IN_SIZE";

    // Type: Integer
    public final static String MAX_OUT_SIZE_NAME = "MAX_OUT_SIZE";

    // Type: String
    public final static String SORTBY = "*";

    // Type: Flag 
    public final static String EMDEBUG_KEY = "EMDEBUG";

    // Type: String 
    private final static String DEFAULT_SNMP_COMMUNITY = "public";

    // Type: int 
    private final static int DEFAULT_TIMEOUT = 5000;

    // Type: String 
    private static final String SNMP_NO_RESPONSE = "Target SNMP agent is not responding";

    // Type: String 
    private static final String SNMP_ERROR = "Target SNMP agent has responded with an error: ";

    // log4j logging object for issuing trace records and warnings
    private static Category s_log = null;

    static {
      // One shared log category serves all instances; debug output is built only when debug is
      // enabled.
      s_log = Category.getInstance("emd.fetchlets.SnmpFetchlet");
    }
    
    /**
	 * get a Metric Result; throws a FetchletException on failure
	 */
    public MetricResult getMetric(Properties request)
        throws FetchletException 
    {

      MetricResult response = null;
      SnmpSession sess = null;

      try {
        SnmpOid[] oids = null;
        Hashtable oid2Index = new Hashtable();
        Hashtable transOid2Index = new Hashtable();

        // Open the Snmp session
        String targetHostName = request.getProperty(HOSTNAME_NAME); 
        if (targetHostName == null) {
          throw new MissingParameterException("Missing Snmp parameter (" + HOSTNAME_NAME + ")");
        }
        if (s_log.isDebugEnabled()) {
          s_log.debug( "Target agent host " + targetHostName);
        }

        String objectIDs = request.getProperty(OIDS_NAME);
        if (objectIDs == null) { 
          throw new MissingParameterException("Missing Snmp parameter (" + OIDS_NAME + ")");
        }

        String oidDelim = request.getProperty(DELIM_NAME);

	String table = request.getProperty(TABLE_NAME);
	boolean isTable = false;

	// TABLE_NAME is OPTIONAL: 1) if not defined default to FALSE; 2) if is defined but neither "FALSE" nor "TRUE"
	// then throw an exception
	if (table != null) {
		// The match is exact and case-sensitive, so "true" or "True" are rejected.
		if (table.equals("TRUE")) {
			isTable = true;
		}
		else {
			if (!table.equals("FALSE")) {
				throw new FetchletException("Parameter " + TABLE_NAME + " is neither FALSE, nor" + "TRUE");
			}
		}
	}
	String maxInSizeStr = request.getProperty(MAX_IN_SIZE_NAME);
	String maxOutSizeStr = request.getProperty(MAX_OUT_SIZE_NAME);

	// initOids must run before getColumns, because it fills oid2Index and transOid2Index, and
	// getColumns reads both to lay out the request.
	oids = initOids(oid2Index, transOid2Index, objectIDs, oidDelim, isTable);

        // Build Internet address from target host
   
	InetAddress targetHostIP = InetAddress.getByName(targetHostName);

        // Connect to SNMP on target host
	String community = request.getProperty(COMMUNITY_NAME);
	if (community == null) {
		community = DEFAULT_SNMP_COMMUNITY;
	}
	String portStr = request.getProperty(PORT_NAME);
	int port = 0;
	if (portStr != null) {
		// A non-numeric PORT, TIMEOUT, MAX_IN_SIZE or MAX_OUT_SIZE raises NumberFormatException,
		// which the catch below wraps in a FetchletException.
		port = Integer.parseInt(portStr);
	}

	String timeoutStr = request.getProperty(TIMEOUT);
	int timeout = 0;
	//TIMEOUT is in seconds and it needs to be converted to milliseconds
	if (timeoutStr != null) {
		timeout = 1000*Integer.parseInt(timeoutStr);
	}
	// TIMEOUT is in seconds, and anything under five seconds is raised to DEFAULT_TIMEOUT. For
	// example "3" becomes 3000 ms and then 5000 ms, while "10" stays 10000 ms. A missing value
	// starts at 0 and also ends up at 5000 ms.
	if (timeout < DEFAULT_TIMEOUT) {
		timeout = DEFAULT_TIMEOUT;
	}

	if (s_log.isDebugEnabled()) {
      		s_log.debug( 
			"Open SNMP session with " 
			+ targetHostIP 
			+ ", port=" 
			+ port 
			+ ", community=" 
			+ community
			+ ", timeout="
			+ timeout);
	}

	// Do we go with default Retries value ?
	sess = new SnmpSession (
			targetHostIP, 
			port,
			0,
			timeout, 
			0,
			community);

	if (maxInSizeStr != null)
	{
		sess.setMaxInSize(Integer.parseInt(maxInSizeStr));
	}

	if (maxOutSizeStr != null)
	{
		sess.setMaxOutSize(Integer.parseInt(maxOutSizeStr));
	}

	if (isTable) {
		response = getColumns(sess, oids, oid2Index, transOid2Index);
	} 
	else {
		response = getValues(sess, oids);
	}

	// getValues returns null when the agent gave no values. The session's error status then
	// becomes the exception message.
	if (response == null) {
		throw returnSnmpError(sess, oids);
	}

      } 
      catch (Throwable t) {
	// FetchletExceptions, such as a missing parameter or a bad TABLE value, are rethrown with
	// their own message. Anything else is wrapped together with the partial result, or with an
	// empty one.
	if (t instanceof FetchletException) {
		throw (FetchletException) t;
	}
   	// Wrap up the throws exception in FetcheletException
	if (response == null) {
		response = new MetricResult();
	}
	throw new FetchletException(t, response);
      }
      finally {

	// The session is closed whether the fetch succeeded or failed. Close errors are swallowed so
	// they cannot replace the result or the exception being thrown.
	try
	{
      		sess.close();
	}
	catch (Throwable t)
	{
		// Catch the SnmpException in SnmpSession.close().
		// We can't do anything for the SnmpException, so just ignore it.
		// We still need to return MetricResut to agent.
	}

      }
      return response;
    }

    protected static SnmpOid[] initOids(
		Hashtable oid2Index,
		Hashtable transOid2Index,
		String objectIDs, 
		String oidDelim, 
		boolean isTable) {

	StringTokenizer oidTok = null;
	/* Seed tokenizer with deliminator if it was passed in...
		this is to allow for OIDs with embeded spaces */
	if ( oidDelim == null ) {
		// Without DELIM, OIDs are split on whitespace (space, tab, newline, carriage return, form
		// feed).
		oidTok = new StringTokenizer(objectIDs);
	}
	else {
		oidTok = new StringTokenizer(objectIDs, oidDelim);
		if (s_log.isDebugEnabled()) {
      			s_log.debug("oidDelim -->" + oidDelim + "<--");
		}
	}

	// The array is sized by the token count, so each token fills exactly one slot in order.
	SnmpOid[] oids = new SnmpOid[oidTok.countTokens()];
        int transOidIndex = 0;
	for (int i = 0; (i < oids.length) && oidTok.hasMoreTokens() ; i++)  {
		String tok = oidTok.nextToken();
      		if (s_log.isDebugEnabled()) {
			s_log.debug("Next token = " + tok);
		}
		if (!isTable) {
			oids[i] = new SnmpOid(tok);
		}
		else {
			// The tricky part .... We expect only one (or two, in case table is sorted) 
			// sub identifiers.

			// TODO: If there is more than one OID, we should be able to handle non-matched sub rows:
			// assume the subrow that the first OID produces, then look for all appropriate OID in the 
			// subrow
			// The '*' character defines the OID to sort by
			StringTokenizer doubleTok = new StringTokenizer(tok, "*");
			int tokNum = doubleTok.countTokens();
			if (tokNum > 0) {
				tok = doubleTok.nextToken();
				oids[i] = new SnmpOid(tok);
			}
			// This is an ugly hack. If we know that we ask for only 1 column
			// or that the column we ask for is the sorting oid,
			// we don't need to ask the sorting oid twice. Thus do this only when necessary
			if (tokNum == 2) {
				tok = doubleTok.nextToken();
				// Will use the hashtable below for fast lookup of distinct "sortby" OIDs
				SnmpOid nextOid = new SnmpOid(tok);
				// Sort OIDs are deduplicated, so columns naming the same sort OID share one index.
				// The indices run densely from 0 upward in order of first appearance. For
				// "1.2.3*1.2.9 1.2.4*1.2.9" both column strings map to index 0, and transOid2Index
				// ends with one entry.
				Integer nextIndex = (Integer) transOid2Index.get(nextOid);
				if (nextIndex != null) {
					oid2Index.put(oids[i].toString(), nextIndex);
				}
				else {
					nextIndex = new Integer(transOidIndex);
					transOid2Index.put(nextOid, nextIndex);
					oid2Index.put(oids[i].toString(), nextIndex);
					transOidIndex++;
				}
			}
		}
	}

      	if (s_log.isDebugEnabled()) {
		s_log.debug("# of distinct translation OIDs = " + transOid2Index.size());
	}

	return oids;
	
    }

    protected static MetricResult getValues(SnmpSession sess, SnmpOid[] oids)
        throws IOException 
    {
    	int i = 0;
  	
	// Get response
        if (s_log.isDebugEnabled()) {
      		s_log.debug( "Getting simple MIB variables for oids = " + oids);
	}

	SnmpVar[] vars = sess.get(oids, 0);

	if (vars == null) {
		return null;
	}
		
	MetricResult oidResult = new MetricResult();

	// There should be only one row for the entire result
	ValueRow row = oidResult.addValueRow();

	for ( i=0; i<vars.length; i++ ) {
		if (s_log.isDebugEnabled()) {
      			s_log.debug( "Type: " + vars[i].getType());
      			s_log.debug( "Value: " + vars[i].toString());
		}
		// Values go into a single row, one column per requested OID, in request order.
		row.setValue(i, vars[i].toString());
	}

	return oidResult;

    }
        
    protected static MetricResult getTable(SnmpSession sess, SnmpOid[] oids) 
		throws FetchletException, IOException
    {
        MetricResult  oidResult = new MetricResult();
	// Add a row to build the table
	oidResult.addValueRow();
	Vector oidResRows = oidResult.getValueRows();

	SnmpOid[] curOids = new SnmpOid[oids.length];

	System.arraycopy(oids, 0, curOids, 0, oids.length);

        if (s_log.isDebugEnabled()) {
      		s_log.debug( "Getting MIB table ....");
	}

	boolean loop=true;

	/* Non-table OID table increments row number for every row
	 * in a table OID, and it increments the column number for every column in a 
	 * table OID
	 */
	int rowNum=0;

	String rowKey = null;

	while (loop) {

		SnmpVarBind[] varBinds = sess.getNext(curOids, 0);

		if (varBinds == null)  {
			Exception e = returnSnmpError(sess, curOids);
			throw new FetchletException(e, new MetricResult());
		}

		// Each pass starts with no progress and no row key. Any column still inside its subtree
		// sets loop again.
		loop=false;
		rowKey = null;
		for (int i=0; (i<varBinds.length) && (i<oids.length); i++) {

		 	SnmpOid nextOid = varBinds[i].getOid();
			int oidLen = oids[i].getSubIdNum();
			String curRowKey;

			/* Print the info received from this get-next */
        		if (s_log.isDebugEnabled()) {
				s_log.debug("VarBind=" + varBinds[i].toString());
				s_log.debug("Check region: oids[i]=" + oids[i].toString() + ", nextOid=" + nextOid.toString());
			}

			if (nextOid.regionMatches(0, oids[i], 0, oidLen)  == false) {
				if (s_log.isDebugEnabled()) {
					s_log.debug("rowNum="+rowNum+", oidLen="+oidLen+"; stop getting requests for oid"+ i);
				}
				continue;
			}
			else 
			{
        		        if (s_log.isDebugEnabled()) {
					// Print debugging info
					// Get the subIdentifier of the row
					String nextOidStr = nextOid.toString();
					String oidStr = oids[i].toString();
					if (nextOidStr.startsWith(oidStr)) {
						int off = oidStr.length();
						if (nextOidStr.charAt(off) == '.') {
							off += 1;
						}
						curRowKey = nextOidStr.substring(off);
						/* Check that the 1st row subID is the same as the row subID
						 * in the current column. curRowKey is the original string, 
						 * rowKey is used only for the first column and the first row
						 */
						if (i == 0 && rowKey == null) {
							rowKey = curRowKey;
						}
						else {
							if (!rowKey.equals(curRowKey)) {
								s_log.debug("ERROR: MIB table is misaligned: " 
										+ "nextOidStr = " + nextOidStr 
										+ ", oidStr = " + oidStr 
										+ ", first row subID(rowKey) = " + rowKey 
										+ ", column " + i 
										+ " subID (curRowKey) = " + curRowKey);
							}
						}
					}	
					else {
						s_log.debug("ERROR: cannot get key from key OID");
					}
					s_log.debug("rowNum = " + rowNum);
				}
				// Insert the result into the table
				String result = varBinds[i].getVar().toString();
				insertValue(oidResRows, result, rowNum, i);
				curOids[i] = nextOid;
				loop=true;
        			if (s_log.isDebugEnabled()) {
					s_log.debug("curOids[" + i + "]=" + curOids[i].toString() + ", loop = TRUE");
				}
				} 
		}
		// Go on to the next row
		rowNum++;
	}
	// Reset rowNum to the last row that gave entries. 
	rowNum--;
	oidResRows.setSize(rowNum);

        return oidResult;
    }

    protected static MetricResult getColumns(SnmpSession sess, SnmpOid[] oids, Hashtable oid2Index, Hashtable transOid2Index)
        throws FetchletException, IOException
    {

        MetricResult  oidResult = new MetricResult();
        MetricResult  transOidResult = new MetricResult();

	// Add a row to build the table/transtable
	oidResult.addValueRow();
	transOidResult.addValueRow();


	Vector oidResRows = oidResult.getValueRows();
	Vector transOidResRows = transOidResult.getValueRows();

	// The term "translation OIDs" refers to OIDs used in performing a table GET/SORT,
	// such as the "GROUP" side of indexOID/INDEXBY/NAMEBY
	int oidsLength = oids.length;
	SnmpOid[] transOids = new SnmpOid[transOid2Index.size()];
	// Column OIDs take slots 0..oidsLength-1, and translation OIDs follow at oidsLength + index.
	// With two columns and one sort OID the array has length 3 and the sort OID sits at slot 2.
	SnmpOid[] curOids = new SnmpOid[oidsLength + transOids.length];

	// oids is the array of OIDs being gotten, so must be first
	System.arraycopy(oids, 0, curOids, 0, oidsLength);
	// Use all the translation oids to 
	// 1. speed up the MIB table get and 2. ask for the oids we will sort by
	// We won't add this many translation oids twice to curOids, so didn't add oids.length
	if (transOid2Index.isEmpty() == false) {
		Enumeration oidKeys = transOid2Index.keys();
		while (oidKeys.hasMoreElements()) {
			SnmpOid nextOid = (SnmpOid) oidKeys.nextElement();
			Integer nextIndex = (Integer) transOid2Index.get(nextOid);
			curOids[oidsLength + nextIndex.intValue()] = nextOid;
			transOids[nextIndex.intValue()] = nextOid;
		}
	}
        if (s_log.isDebugEnabled()) {
      		s_log.debug( "Getting MIB table column variables ....");
	}

	boolean loop=true;

	/* Non-table OID table increments row number for every row
	 * in a table OID, and it increments the column number for every column in a 
	 * table OID
	 */
	int rowNum=0;
	while (loop) {

		SnmpVarBind[] varBinds = sess.getNext(curOids, 0);

		if (varBinds == null)  {
			Exception e = returnSnmpError(sess, curOids);
			throw new FetchletException(e, new MetricResult());
		}


		loop=false;
		int realIndex = rowNum;

		// Only the column slots are checked for leaving their subtree. The translation slots ride
		// along in the same get-next and are read through realIndex.
		for (int i=0; (i<varBinds.length) && (i < oidsLength) ; i++) {

		 	SnmpOid nextOid = varBinds[i].getOid();
			// Number of sub-identifiers of the requested column OID
			int oidLen = oids[i].getSubIdNum();

			/* Print the info received from this get-next */
        		if (s_log.isDebugEnabled()) {
				s_log.debug("VarBind: " + varBinds[i].toString());
				s_log.debug("Check region: oids[i]=" + oids[i].toString() + ", nextOid=" + nextOid.toString());
			}
			// A column keeps advancing only while get-next stays under its requested prefix.
			// Otherwise curOids[i] is left as it was, and the outer loop ends once no column
			// advanced in a pass.
			if (nextOid.regionMatches(0, oids[i], 0, oidLen)) {
				String transOidVal = null;
				Integer transOidIndex = (Integer) oid2Index.get(oids[i].toString());
				if (s_log.isDebugEnabled()) {
					s_log.debug("Index of the translation OID for "+ oids[i].toString() 
						+ " = " + transOidIndex);
				}
				if (transOidIndex != null)  {
					/* Get translation OID.
					 * Its value will be obtained by a separate MIB get
					 * */
					realIndex = oidsLength +  transOidIndex.intValue();
					SnmpOid transOid = varBinds[realIndex].getOid();
					// The translation slot is moved to whatever the agent returned, so the next
					// get-next walks the sort column in step with the data columns.
					curOids[realIndex] = transOid;
					try {
						transOidVal = getTransOidValue(sess, transOids, varBinds, nextOid, transOid, oidsLength, oidLen, realIndex);
					}
					catch (Exception e) {
						if (e instanceof FetchletException) {
							throw (FetchletException) e;
						}
						else {
							throw new FetchletException(e, oidResult);
						}
					}
				} 
				else  {
					// Runs when the translation OID is the same as the column OID
					// Translation OID value is obtained as a sub-identifier of this OID
					String nextOidStr = nextOid.toString();
					String oidStr = oids[i].toString();
					if (nextOidStr.startsWith(oidStr)) {
						int off = oidStr.length();
						if (nextOidStr.charAt(off) == '.') {
							off += 1;
						}
						// Row key is the suffix after the column OID. For column
						// "1.3.6.1.2.1.2.2.1.2" and returned "1.3.6.1.2.1.2.2.1.2.5" the key is
						// "5".
						transOidVal = nextOidStr.substring(off);
					}	
					else {
						if (s_log.isDebugEnabled()) {
							s_log.debug("ERROR: cannot get key from key OID");
						}
					}
					if (s_log.isDebugEnabled()) {
						s_log.debug("Full translation OID = " + nextOidStr + ", for = " + oidStr 
							+ " and the actual translation OID =" + transOidVal);
					}
				}
				if (s_log.isDebugEnabled()) {
					s_log.debug("rowNum = " + rowNum);
				}
				// Insert translated oid into the table, at the correct (rowNum, colNum)
				insertValue(transOidResRows, transOidVal, rowNum, i);

				// Insert the result into the table
				String result = varBinds[i].getVar().toString();
				insertValue(oidResRows, result, rowNum, i);

				// We successfully got the entry for i-th column, so will request to get
				// the next one at the next iteration
				curOids[i] = nextOid;

				loop=true;
				if (s_log.isDebugEnabled()) {
					s_log.debug("curOids[i]" + curOids[i].toString() + ", loop = TRUE");
				}
			} 
			else {
				if (s_log.isDebugEnabled()) {
					s_log.debug("Row #: "+rowNum+", OID length: "+oidLen+"; stop getting requests for oid"+ i);
				}
			}
		}
		// Go on to the next row
		rowNum++;
	}

	// Reset rowNum to the last row that gave entries. 
	rowNum--;
	// The final pass found no column still in range, so after the decrement rowNum is the count of
	// filled rows. Three rows give passes 0 to 3, leaving rowNum at 4 and then 3.
	alignColumns(oidResRows, transOidResRows, rowNum, oidsLength);

        return oidResult;
    }

	private final static String getTransOidValue(
		SnmpSession sess, 
		SnmpOid[] transOids,
		SnmpVarBind[] varBinds, 
		SnmpOid nextOid,
		SnmpOid compareOid,
		int oidsLength,
		int oidLen,
		int compareIndex)
		throws NumberFormatException, Exception
	{
		// By default the value comes from the translation varbind returned by the same get-next.
		SnmpVar compareVar = varBinds[compareIndex].getVar();

		/* oidSuffixLen is the number of subidentifiers remaining in nextOid after the
		 * end of the table OIDs, i.e. the actual row key of the table
		 * Thus the translation OID has oidSuffixLen fewer subidentifiers compared
		 * with rows in the table
		 */
		int oidSuffixLen = nextOid.getSubIdNum() - oidLen;
        	if (s_log.isDebugEnabled()) {
               		s_log.debug("compareIndex = " + compareIndex + ", nextOid = " + nextOid + ", compareOid = " + compareOid);
		}
		/* If the MIB table does not contain the index/name OID, then oids, curOids and 
		 * varBinds will be misaligned for 3 indexBy/nameBy OIDs.  The solution is to 
		 * recognize that we have missed the OID, then create a new one that is a
		 * "potential" sibling of nextOid.  If it is what we need, then the MIB table will 
 		 * contain its value.
		 */
		if (compareOid.regionMatches(
				compareOid.getSubIdNum() - oidSuffixLen, 
				nextOid, 
				oidLen, 
				oidSuffixLen) 
				== false) {
 
        	 	if (s_log.isDebugEnabled()) {
                 		s_log.debug("Performing specific SNMP get ...");
          		}
          		int[] transOidArr = transOids[compareIndex - oidsLength].getSubIds();
          		int[] nextOidArr = nextOid.getSubIds();
          		int[] newOidArr = new int[transOidArr.length + oidSuffixLen];
          		System.arraycopy(transOidArr, 0, newOidArr, 0, transOidArr.length);
          		System.arraycopy(nextOidArr, oidLen, newOidArr, transOidArr.length, oidSuffixLen);
          		SnmpOid[] specificSortReq = new SnmpOid[1];
	  		specificSortReq[0] = new SnmpOid(newOidArr);

         		if (s_log.isDebugEnabled()) {
         			s_log.debug("Specific SNMP get: requesting " + specificSortReq[0].toString());
	  		}
	  		SnmpVar[] vars = sess.get(specificSortReq, 0);
                        // A null result from get is treated as an agent error or a lack of
                        // response and is reported through returnSnmpError.
                        if (vars == null) {
                                throw returnSnmpError(sess, specificSortReq);
                        }
			compareVar = vars[0];

         		if (s_log.isDebugEnabled()) {
				s_log.debug("Performing specific SNMP get returned" + compareVar.toString());
			}
		} 
        	if (s_log.isDebugEnabled()) {
			s_log.debug("compareVar = " + compareVar.toString());
		}
		return compareVar.toString();
	}
	
	/*
	 * Align columns with respect to the translation column
	 */
	private final static void alignColumns(Vector oidTable, Vector transOidTable, int rowNum, int colNum)
		throws FetchletException
	{

        	if (s_log.isDebugEnabled()) {
			s_log.debug("Begin alignment rowNum = " + rowNum);
		}
		// Key is a string translation OID, data is an integer that corresponds to a
		// row number in the new (aligned) table
		Hashtable key2RowIndex = new Hashtable();
		// Temporary hash table that is used to store these values in aligned columns
		Hashtable transVal2Val = new Hashtable();
		int rowIndex = 0;



		// Each column is read in full before any of its cells are rewritten, and writes touch only
		// column col. Later columns therefore still read their unaligned values.
		for (int col = 0; col < colNum; col++) {
			// Clear the previous matches of <translation OID, OID>
			transVal2Val.clear();
			for (int row = 0; row < rowNum; row++) {

				// columnOid[col][] contains 2 columns: <translation OID, OID>
				// In this first implementation, we assume that the TRANS OID column is one long string
				ValueRow valRow = (ValueRow) oidTable.elementAt(row);
				ValueRow tValRow = (ValueRow) transOidTable.elementAt(row);
				String val = valRow.getValue(col);
				Object tVal = tValRow.getValue(col);

				// val will be part of the final result, tVal will be used to sort
				if (val != null && tVal != null) {

        				if (s_log.isDebugEnabled()) {
						s_log.debug("val = " + val + ", tVal = " + tVal);
					}

					Object index = key2RowIndex.get(tVal);
					// If this translation OID has not been encountered before
					if (index == null) {
						key2RowIndex.put(tVal, new Integer(rowIndex++));
					}
					// If this translation OID was already seen in this column, append the earlier value
					String oldVal = (String) transVal2Val.get(tVal);
					if (oldVal != null) {
						val += (" , " + oldVal);	
					}
					// insert the new value of the column for aligning
					transVal2Val.put(tVal, val);
				}
			}
			// Place the aligned values into the rows of the table
			Enumeration keys = key2RowIndex.keys();
			while (keys.hasMoreElements()) {
				Object nextKey = keys.nextElement();
				Integer nextRowIndex = (Integer) key2RowIndex.get(nextKey);
				String nextValue = (String) transVal2Val.get(nextKey);
				insertValue(oidTable, nextValue, nextRowIndex.intValue(), col);
	     			if (s_log.isDebugEnabled()) {
					s_log.debug("Inserting " + nextValue + "  into (col,row) = (" + col + "," + nextRowIndex + ")");
				}
			}
	     		if (s_log.isDebugEnabled()) {
				if (key2RowIndex.size() < transVal2Val.size()) {
					s_log.debug("ERROR: Number of elements in column " + col 
							+ " is greater than the number of row subidentifiers !!!");
				}
			}

		}

		// Total number of entries in new table
		oidTable.setSize(key2RowIndex.size());

	}

	private final static void insertValue(Vector vec, String res, int rown, int coln)
	{
		
		// The vector grows on demand, and a row is created only when a cell in it is first
		// written. This lets cells be filled in any order.
		if (vec.size() < rown + 1) {
			vec.setSize(rown+1);
		}
		ValueRow valRow = (ValueRow) vec.elementAt(rown);
		if (valRow == null) {
			valRow = new ValueRow();
			vec.setElementAt(valRow, rown);
		}
		valRow.setValue( coln, res );
		return;
	}

	private final static boolean compareOids(SnmpOid[] oids) {

		SnmpOid firstOid = oids[0];
		for (int i=1; i< oids.length; i++) {
			int oidLen = oids[i].getSubIdNum();
			if (firstOid.regionMatches(0, oids[i], 0, oidLen - 1) == false){
				return false;
			}
		}
		return true;
	}

	private final static Exception returnSnmpError( SnmpSession sess, SnmpOid[] oidArr )
	{
		int errStat = sess.getErrorStatus();
		int errIndex = sess.getErrorIndex();
		String retStr = null;
		/* If errorStatus==-1, it means SNMP agent is not responding, 
		   there will be no errorIndex
		   and errorStatus is displayed only when agent returns an error
		*/
		if (errStat == -1) {
			retStr = SNMP_NO_RESPONSE;
		}
		else {
			// The error index is 1-based, hence the -1 when picking the OID; 0 names no OID. The
			// error status is used directly as an index into SnmpPdu.errorStatus.
			retStr = SNMP_ERROR 
				+ SnmpPdu.errorStatus[errStat]
				+ (errIndex == 0 ? "" : " for OID " 
				+ oidArr[errIndex - 1].toString());
		}
		return new Exception(retStr);
	}
}

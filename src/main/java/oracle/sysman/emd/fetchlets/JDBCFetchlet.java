/*
 * Times one SQL query against a JDBC database and reports the timings as a single metric row.
 * getMetric checks the required properties, loads the driver class, then measures the connect,
 * prepare, execute, fetch and close phases with System.currentTimeMillis into a JDBCResult. A
 * SQLException marks the result as failed and keeps its message instead of being thrown. The row
 * then carries the transaction and beacon names, the status, and either the timings and row
 * figures or nulls.
 */
package oracle.sysman.emd.fetchlets;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

/**
 * JDBCFetchlet
 * 
 * Generic Fetchlet, accepts properties passed and executes the statement
 * and returns timing results.
 * 
 */

public class JDBCFetchlet implements Fetchlet
{
    /**
     * Input properties expected to contain
     * 
     */
    public static final String       CONN_STRING = "connstring";
    public static final String       CLASS_STRING = "classstring";
    public static final String       STATEMENT  = "statement";
    public static final String       USERNAME   = "username";
    public static final String       PASSWORD   = "password";
    public static final String       TXN_NAME   = "TxnName";
    public static final String       BCN_NAME   = "BeaconName";
    public static final String       ROLE       = "role";

    public static final String       STMT_PLSQL = "PLSQL";
    public static final String       STMT_SQL   = "SQL";

    // Inner class for carrying out intermediate results
    class JDBCResult
    {
        /**
         * All times are wall-clock milliseconds measured in getMetric.
         */
        public long    totalTime;
        public long    connectTime;
        public long    prepTime;
        public long    execTime;
        public long    fetchTime;
        public long    closeTime;
        public int     numRows;
        public String  statusDesc;
        /**
         * -1 means no failure has been recorded; the SQLException handler sets 0, and the result
         * step turns any non-zero value into 1.
         */
        public int     status = -1;

    }

    /**
     * Default Constructor
     */
    public JDBCFetchlet()
    {
    }

    /**
     * getMetric()
     * 
     * @param afetchletParameters,
     *            Properties passed as key-value pairs, containing all the info
     *            required for Fetchlet execution
     * @return MetricResult
     * @throws FetchletException
     */
    public MetricResult getMetric(Properties afetchletParameters)
            throws FetchletException
    {
        // Final Result
        MetricResult response = null;

        // Input Parameters
        String connStr  = afetchletParameters.getProperty(CONN_STRING);
        String classStr = afetchletParameters.getProperty(CLASS_STRING);
        String stmt     = afetchletParameters.getProperty(STATEMENT);
        String role     = afetchletParameters.getProperty(ROLE);
        String user     = afetchletParameters.getProperty(USERNAME);
        String pwd      = afetchletParameters.getProperty(PASSWORD);
        String bcn      = afetchletParameters.getProperty(BCN_NAME);
        String txn      = afetchletParameters.getProperty(TXN_NAME);

        // Input Parameter Validation
        if ((connStr == null) || (classStr == null) || (stmt == null) || 
            (user == null)    || (pwd      == null)   )
        {
            // Role, beacon name and transaction name are optional; a null beacon or transaction
            // name is written into the row as is.
            throw new FetchletException("Invalid Parameters");
        }

        // Explicit loading of the Driver
        try
        {
            // Loading the class lets a driver that registers itself on load become available to
            // DriverManager.
            Class.forName(classStr);
        }
        catch (ClassNotFoundException e)
        {
            throw new FetchletException(e);
        }        

        // Connection Object
        Connection conn = null;
        PreparedStatement pstmt = null;
        CallableStatement cstmt = null;
        ResultSet rs = null;
        long start = 0;

        JDBCResult res = new JDBCResult();

        try
        {
            // Properties for connection to JDBC driver
            Properties connProps = new Properties();
            connProps.setProperty("user", user);
            connProps.setProperty("password", pwd);
            
            // The role is handed to the driver under the connection property "roleName".
            if (role != null) connProps.setProperty("roleName", role);            
            
            start = System.currentTimeMillis();
            conn = DriverManager.getConnection(connStr, connProps);
            // start is reset before each phase, so each duration covers only its own call.
            res.connectTime = (System.currentTimeMillis() - start);

            start = System.currentTimeMillis();
            pstmt = conn.prepareStatement(stmt);
            res.prepTime = (System.currentTimeMillis() - start);

            // Execute the Query
            start = System.currentTimeMillis();
            // A statement that produces no result set makes executeQuery throw SQLException, which
            // is reported as a failed row.
            rs = pstmt.executeQuery();
            res.execTime = (System.currentTimeMillis() - start);

            if (rs == null)
            {
                throw new SQLException("SQL Execution Failed");
            }
            // Check for row(s)
            int count = 0;
                
            start = System.currentTimeMillis();
    
            // Reading column 1 of every row puts the data transfer into fetchTime, and count
            // becomes numRows.
            while (rs.next())
            {
                count++;
                rs.getObject(1);
            }

            res.fetchTime = (System.currentTimeMillis() - start);
            res.numRows = count;

        }
        catch (SQLException e)
        {
            // Phases after the failing one keep a time of 0.
            res.status = 0;
            res.statusDesc = e.getMessage();
        }
        finally
        {
            try
            {
            	// Close time is measured on both paths, but only the success row reports it.
            	start = System.currentTimeMillis();
            	
                if (rs != null) rs.close();
            	if (cstmt != null) cstmt.close();
            	if (pstmt != null) pstmt.close();                
                if (conn != null) conn.close();                
                
                res.closeTime = (System.currentTimeMillis() - start);
            }
            catch (Throwable e)
            {
                // the connection is closed even when an earlier close failed
                try
                {
                    if (conn != null) conn.close();
                }
                catch (Throwable t)
                {
                }
                // A failure while closing replaces the whole result with an exception, even after
                // a successful query.
                throw new FetchletException(e);
            }
        }

        // Populate Results
        {
            // Example: connect 50, prepare 5, execute 40, fetch 20 and close 5 give a total of 120
            // ms.
            res.totalTime = (res.connectTime + res.prepTime + res.execTime
                    + res.fetchTime + res.closeTime);

            response = new MetricResult();
            ValueRow vr = response.addValueRow();

            // Both rows have 13 columns: names, status, nine value columns and the message, so
            // consumers can read by position.
            int idx = 0;
            vr.setValue(idx++, txn);
            vr.setValue(idx++, bcn);

            if (res.status != 0)
            {
                res.status = 1;
                vr.setValue(idx++, res.status);
                vr.setValue(idx++, res.totalTime);
                vr.setValue(idx++, res.connectTime);
                vr.setValue(idx++, res.prepTime);
                vr.setValue(idx++, res.execTime);
                vr.setValue(idx++, res.fetchTime);
                vr.setValue(idx++, res.closeTime);
                vr.setValue(idx++, res.numRows);
                if (res.numRows > 0)
                {
                    // Averages per row: a total of 120 ms over 4 rows gives 30.0, and a fetch of
                    // 20 ms gives 5.0. With zero rows both columns are null, which avoids a
                    // division by zero.
                    vr.setValue(idx++, res.totalTime / (float) res.numRows);
                    vr.setValue(idx++, res.fetchTime / (float) res.numRows);
                }
                else
                {
                    vr.setValue(idx++, (String) null);
                    vr.setValue(idx++, (String) null);
                }
                // On success statusDesc was never set, so the message column holds null.
                vr.setValue(idx++, res.statusDesc);
            }
            else
            {
                // The failure row keeps status 0, fills the nine value columns with nulls and ends
                // with the exception message.
                vr.setValue(idx++, res.status);
                vr.setValue(idx++, (String) null);
                vr.setValue(idx++, (String) null);
                vr.setValue(idx++, (String) null);
                vr.setValue(idx++, (String) null);
                vr.setValue(idx++, (String) null);
                vr.setValue(idx++, (String) null);
                vr.setValue(idx++, (String) null);
                vr.setValue(idx++, (String) null);
                vr.setValue(idx++, (String) null);
                vr.setValue(idx++, res.statusDesc);
            }
        }  
        return response;
    }
}

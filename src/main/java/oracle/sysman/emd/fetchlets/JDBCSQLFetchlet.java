package oracle.sysman.emd.fetchlets;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

/**
 * JDBCSQLFetchlet
 * 
 * Generic Fetchlet, accepts properties passed and executes the sql statement
 * and returns result.
 * No JDBC driver will be loaded by default, the jdbc driver class must be 
 * part of the input string.
 *
 * The statement is executed through a CallableStatement.
 *  
 */

public class JDBCSQLFetchlet implements Fetchlet
{
    // Input properties prefix-expected to contain
    public static final String       CONN_URL     = "ConnInfo";
    public static final String       JDBC_CLASS   = "Class";
    public static final String       STATEMENT    = "STATEMENT";
    public static final String       USERNAME     = "CONNECT_PROP_user";
    public static final String       PASSWORD     = "CONNECT_PROP_password";
    public static final String       ROLE         = "CONNECT_PROP_role";
    public static final String       CONNECT_PROP_PREFIX     = "CONNECT_PROP_";    
    public static final String       SQLINPARAM_PREFIX  = "SQLINPARAM";
    public static final String       SQLOUTPARAMPOS = "SQLOUTPARAMPOS";
    public static final String       SQLOUTPARAMTYPE = "SQLOUTPARAMTYPE";
    
    
    /**
     * Default Constructor
     */
    public JDBCSQLFetchlet()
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
        String jdbcClass  = afetchletParameters.getProperty(JDBC_CLASS);
        
        // Only the driver class is checked here. The URL, user and password are checked in
        // getConnection, and the statement in executeQuery.
        if (jdbcClass  == null)
        {
            throw new FetchletException("Invalid jdbc driver Parameter");
        }
    
        
        // Explicit loading of the Driver
        try
        {
            Class.forName(jdbcClass);
        }
        catch (ClassNotFoundException e)
        {
            throw new FetchletException(e);
        }        

        // Connection Object
        Connection conn = null;
        
        // The connection is closed whether the query succeeds or throws. A failure while closing
        // replaces any earlier exception.
        try
        {        
        	// get connection to jdbc
        	conn = getConnection(afetchletParameters);
        	
        	response = executeQuery(conn, afetchletParameters);
        }
        finally
        {
            try
            {
                if (conn != null) conn.close();
            }
            catch (Throwable e)
            {
                throw new FetchletException("Error closing connection. " + e.getMessage());
            }
        }	
        
        return response;
    }
    
    /**
     * Throws FetchletException when the URL, user or password is missing, or when the driver
     * refuses the connection.
     */
    private Connection getConnection(Properties afetchletParameters)
    	throws FetchletException
    {
        // jdbc connection parameters
        String connUrl  = afetchletParameters.getProperty(CONN_URL);
        String role     = afetchletParameters.getProperty(ROLE);
        String user     = afetchletParameters.getProperty(USERNAME);
        String pwd      = afetchletParameters.getProperty(PASSWORD);
        
        Connection conn = null;

        if (connUrl  == null)
        {
            throw new FetchletException("Invalid URL Parameter");
        }
        if (user  == null)
        {
            throw new FetchletException("Invalid user");
        }
        if (pwd  == null)
        {
            throw new FetchletException("Invalid password");
        }
             
    
        // Properties for connection to JDBC driver
        Properties connProps = new Properties();
        
        // Default Properties
        connProps.setProperty("user", user);
        connProps.setProperty("password", pwd);            
        if (role != null) connProps.setProperty("roleName", role);
        
        // User Defined Properties
		Enumeration enumerator = afetchletParameters.propertyNames();
		while (enumerator.hasMoreElements()) {
		    String propName = (String) enumerator.nextElement();
		    
		    if (propName != null )
		    {
		        // Every CONNECT_PROP_ key is copied with its prefix stripped. For example,
		        // CONNECT_PROP_defaultRowPrefetch=20 becomes defaultRowPrefetch=20. The user,
		        // password and role keys are copied this way too, so the role also appears as
		        // "role" alongside "roleName".
		        if(propName.startsWith(CONNECT_PROP_PREFIX))
		        {		               
		            String propValue = afetchletParameters.getProperty(propName);   
		            String connPropName = propName.substring(CONNECT_PROP_PREFIX.length());
		            connProps.setProperty(connPropName, propValue);
		        }

		    }
		}     
        
		try{
		    conn = DriverManager.getConnection(connUrl, connProps);
		}catch (SQLException se)
		{
		    throw new FetchletException("Error while obtaining connection." + se.getMessage()); 
		}
		return conn;
    }

    private MetricResult executeQuery (Connection conn, Properties afetchletParameters)
    	throws FetchletException
    {
        String stmt = afetchletParameters.getProperty(STATEMENT);
    	String sqloutparampos = afetchletParameters.getProperty(SQLOUTPARAMPOS);
		String sqloutparamtype = afetchletParameters.getProperty(SQLOUTPARAMTYPE);
		    
        CallableStatement cstmt = null;
        ResultSet rs = null;
        
        MetricResult response = null;        
        
        int nCols=0;
        
        if (stmt  == null)
        {
            throw new FetchletException("Invalid statement Parameter");
        }                
        
        try
        {
            // prepare the statement to execute
		    cstmt = conn.prepareCall(stmt);  
		    if (cstmt != null)
		    {
				// Set Input Parameters to the statement object to execute
				Enumeration enumerator = afetchletParameters.propertyNames();
				while (enumerator.hasMoreElements()) {
				    String propName = (String) enumerator.nextElement();
				    
				    if (propName != null )
				    {
		                if(propName.startsWith(SQLINPARAM_PREFIX))
		                {		               
		                    String inParamValue = afetchletParameters.getProperty(propName);   
		                    String inParamName = propName.substring(SQLINPARAM_PREFIX.length());
		                    // SQLINPARAMfoo binds the named parameter "foo" as a string. Binding
		                    // by name keeps the result independent of the enumeration order.
		                    cstmt.setString(inParamName, inParamValue);
		                }			        

				    }
				}      						
		        // Execute the Query; with an out parameter position the rows come from the result
		        // set that the out parameter of SQLOUTPARAMTYPE (a java.sql.Types code) returns
				if (sqloutparampos == null )
				{
				    rs = cstmt.executeQuery();
				}
				else
				{
				    // A returned cursor lives only within its transaction
				    conn.setAutoCommit(false);
				    int outPos = Integer.parseInt(sqloutparampos);
				    cstmt.registerOutParameter(outPos, Integer.parseInt(sqloutparamtype));
				    cstmt.execute();
				    rs = (ResultSet) cstmt.getObject(outPos);
				}
		    }
		    else
		    {
		        throw new SQLException("SQL statement prepare Failed");
		    }

            // A statement or out parameter that gives no result set ends here as a
            // FetchletException.
            if (rs == null)
            {
                throw new SQLException("SQL Execution Failed with NULL ResultSet");
            }
            // Check for results
            ResultSetMetaData rsmd = rs.getMetaData();
            nCols = rsmd.getColumnCount();            
 
            // One row per result row, with JDBC's 1-based columns stored from index 0. An empty
            // result set gives a MetricResult with no rows, not null.
            response = new MetricResult();
            while (rs.next())
			{
            	ValueRow vr = response.addValueRow();
            	
                for (int iter=1; iter <= nCols; iter++)
                {
                    vr.setValue(iter-1, rs.getString(iter));
                }
            }
        }
        catch (SQLException e)
        {
            // Only the message is kept; the SQLException itself is not attached.
            throw new FetchletException("Error while executing query. " + e.getMessage());
        }
        finally
        {
            try
            {
                // close resources
                if (rs != null) rs.close();
            	if (cstmt != null) cstmt.close();    
            }
            catch (Throwable e)
            {
                // A close failure thrown here replaces any exception already on its way out.
                throw new FetchletException("Error closing statement or resultset. " + e.getMessage());
            }
        }           
        
        return response;
    }

}// class JDBCSQLFetchlet

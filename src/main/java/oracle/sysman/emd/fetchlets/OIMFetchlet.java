package oracle.sysman.emd.fetchlets;

import com.thortech.xl.crypto.tcCryptoException;
import com.thortech.xl.crypto.tcCryptoUtil;
import com.thortech.xl.remotemanager.RMRemote;
import com.thortech.xl.remotemanager.RMRemoteException;
import com.thortech.xl.remotemanager.RemoteManagerSupport;

import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

import org.apache.log4j.Category;

/**
 * Reads each remote manager's configuration from the OIM database, probes the manager, and reports
 * one row per manager with its reachability.
 */
public class OIMFetchlet implements Fetchlet
{  
    //Fetchlets Logger
    private static final Category log = 
        Category.getInstance("emd.fetchlets.OIMFetchlet");
    
    /*
     *  Predefined SQL statements
     */
    // SQL to fetch remote manager server name and its configuration field values
    public static final String RMSQL  = "select svr.svr_name, spd.spd_field_name, svp.svp_field_value from svp, spd, svd, svr where svp.spd_key = spd.spd_key and svd.svd_key = svr.svd_key and svd.svd_svr_type = 'Remote Manager' and spd.svd_key = svr.svd_key order by svr.svr_name, spd.spd_field_name";
    
    // Parameters needed for connecting to OIM database
    public static final String HOST = "MachineName";
    public static final String PORT = "Port";    
    public static final String DBNAME = "DatabaseName";
    public static final String DBTYPE = "DatabaseType";
    public static final String USERNAME = "UserName";
    public static final String PASSWORD = "password";
    
    // Name of the remote manager server currently being checked.
    public String rmServerName=null;  
    
    // Name of the service for the RM.    
    public String rmServiceName=null; 
    
    // 1 if the remote manager is alive, 0 if it could not be reached
    public int status=-1;

    // url String
    public String rmUrl=null;     
    
    public String statusMsg=null;  

    
    public MetricResult getMetric(final Properties request)
    				throws FetchletException 
    {
    	
        final MetricResult response = new MetricResult();
        
		// get the parameters from the request properties  
		String host = request.getProperty(HOST);
		String port = request.getProperty(PORT);
		String dbType = request.getProperty(DBTYPE);
	   	String dbName = request.getProperty(DBNAME);
        String userName = request.getProperty(USERNAME);
        String password = request.getProperty(PASSWORD); 
	   	String emdRoot = request.getProperty("emdRoot");		   	
		// Built before the checks below and used for every dbType; e.g. host "db1", port "1521",
		// name "orcl" gives jdbc:oracle:thin:@db1:1521:orcl.
		String connectString =  "jdbc:oracle:thin:@"+ host  + ":" + port + ":" +  dbName;
		
    	// Points log4j at the agent's logging file under emdRoot; this runs before the parameter
    	// checks.
    	System.setProperty("log4j.configuration", "file:" + emdRoot + "/sysman/config/emagentlogging.properties");

        /* Validate parameters before issuing SQLs */
        if ((host == null) || (port == null) || (dbType == null)
        		|| (dbName == null) || 
        		(userName == null) || (emdRoot == null) || (password == null))
        {
            throw new FetchletException("Invalid Parameters");
        }
        
		/*
		 * Register the JDBC driver
		 */
		try
		{
			// Loading the driver class registers it with DriverManager so getConnection can find
			// it.
			Class.forName(getDBClass(dbType));
		}
		catch (ClassNotFoundException se)
		{
			throw new FetchletException(se);
		}

		Connection conn = null;				
        
   
        try
        {
        	/* make a connection to the remote database */
			conn = DriverManager.getConnection(connectString, userName, password);     
			
			// Each element is a String[3]: server name, encrypted service name, encrypted URL.
			ArrayList data = getRMServerInfo(conn,RMSQL);
			
			String[] rmData = null;
			
			RMRemote remoteManger = null;
			
			ValueRow vr = null;
			
			// status, statusMsg and the rm* fields are instance state overwritten for every
			// manager, so each row must be written before the next iteration.
			for(int i=0; i < data.size() ; i++){
        		rmData = (String[]) data.get(i);
        		rmServerName = rmData[0];        
        		// Both values are stored encrypted; a decrypt failure fails the whole metric.
        		rmServiceName = tcCryptoUtil.decrypt(rmData[1], "DBSecretKey", "UTF-8");
        		rmUrl = tcCryptoUtil.decrypt(rmData[2], "DBSecretKey", "UTF-8");
       		
        		log.debug("ServerName::"+rmServerName);
        		log.debug("ServiceName::"+rmServiceName);
        		log.debug("Url::"+rmUrl);
        		
        		try {
					remoteManger = RemoteManagerSupport.getRemoteManager(rmUrl,rmServiceName );
					// The return value is not checked: reaching this call without an exception
					// counts as alive (status 1).
					remoteManger.isAlive();
					status = 1;
					statusMsg = "Success";
					log.debug(rmServerName);
					log.debug(rmServiceName);
					log.debug(rmUrl);
					log.debug("True");					
				} catch (ConnectIOException e) {
					status = 0;
					statusMsg = e.getMessage();
					e.printStackTrace();
				} catch (RMRemoteException e) {
					status = 0;
					statusMsg = e.getMessage();
					e.printStackTrace();
				} catch (RemoteException e) {
					status = 0;
					statusMsg = e.getMessage();
					e.printStackTrace();
				}
				
				// Columns are positional: server name, service name, URL, status ("1" or "0") and
				// message.
				vr = response.addValueRow();
				int idx=0;
				vr.setValue(idx++, rmServerName);
				vr.setValue(idx++, rmServiceName);
				vr.setValue(idx++, rmUrl);
				vr.setValue(idx++, status+"");
				vr.setValue(idx++, statusMsg);
								        				
        	}        	            	
        }
    	catch (tcCryptoException e) {
    	e.printStackTrace();
    	throw new FetchletException(e);
        }
        catch (SQLException ex)
		{        	            
            ex.printStackTrace();
            throw new FetchletException(ex);
		}finally
        {
			try
			{
				if( conn != null ){ conn.close(); }
			}
			catch (Throwable t)
			{
				// A close failure becomes a FetchletException and replaces the normal return.
				throw new FetchletException(t);
			}
        }
    	    	
 
        return response;
    }
    
    /**
     * Standalone harness that runs one collection with fixed connection properties.
     */
    public static void main (String[] args) throws FetchletException {
        Properties prop = new Properties();
        
        // Set properties used for testing
        prop.put(HOST, "oim-db.example");
        prop.put(PORT, "1521");
        prop.put(DBNAME, "xelorcl");
        prop.put(DBTYPE, "oracle_database");
        prop.put(USERNAME, "xeladm");
        prop.put("emdRoot", System.getProperty("emdRoot", "."));
        prop.put(PASSWORD, "<password>");
        OIMFetchlet fetch = new OIMFetchlet();
    	fetch.getMetric(prop);
    }    
    
    
	/**
	 * get the output base on the sql statement.
	 * 
	 * @param conn Connection to the database
	 * @param sql SQL statement to be executed
	 * @throws SQLException  
	 */
    public ArrayList getRMServerInfo(final Connection conn, final String sql)
        throws  SQLException, FetchletException
    {
    	ArrayList rmData = new ArrayList();
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            /* get database metadata and execute query */
        	stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            String[] rmProps = null;
            while (rs.next())
            {
            	rmProps = new String[3];
            	
            	//Get rm server name
            	rmProps[0] = (rs.getString(1));
            	
            	//Get encrypted rm service name
            	rmProps[1] = (rs.getString(3));
            	
            	// Rows are consumed in pairs. The query orders by server name and then field name,
            	// so a server's two field rows are adjacent: the first value is taken as the
            	// service name and the second as the URL. A server with an odd number of rows ends
            	// the read with SQLException.
            	if(rs.next()){
            		//Get encrypted rm url
            		rmProps[2] = (rs.getString(3));
            	}else{
            		throw new SQLException("Missing Remote Manager Configuration data for "+rmProps[0]);
            	}
            	
            	rmData.add(rmProps);
            	
            }
        }
        finally
        {
            try
            {
            	// Any close failure is rethrown as FetchletException.
            	if (stmt != null)  { stmt.close(); }
            	if (rs != null) { rs.close(); }
            }
            catch (Throwable t)
            {
                throw new FetchletException(t);
            }
        }
        return rmData;
    } 
    
    /**
     * Get jdbc driver based on dbType
     * @param dbType database type name
     * @return JDBC driver class name
     */
    public String getDBClass(String dbType){
    	// Any dbType other than "oracle_database" gets the SQL Server driver.
    	if(dbType.equals("oracle_database")){
    		return "oracle.jdbc.OracleDriver";
    	}else{
    		return "com.microsoft.jdbc.sqlserver.SQLServerDriver";
    	}
    }    
    
                  
}

/*
 * Reads JMX attributes and J2EE statistics from a JBoss server through the J2EE management EJB and
 * turns them into metric rows. getMetric builds JNDI properties from the request and creates a
 * Management session. It then reads either the single ObjectName given in "metric" or every name
 * that the "query" pattern matches. For each name, setAttributes adds one row. The row holds the
 * comma-separated "attributes" values in order, followed by the getter results that setStatistics
 * takes from the statistics listed in "statsAttributes". Three small parsers split those request
 * strings, and no state is kept between calls.
 */
package oracle.sysman.emd.fetchlets;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.ObjectName;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.management.j2ee.statistics.BoundaryStatistic;
import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JCAStats;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;

/**
 * 
 * Fetchlet to fetch metrics from java server components that are JMX wired
 * 
 */
public class JBossFetchlet implements Fetchlet {

	public JBossFetchlet() {

	}

	/**
	 * Builds a JNDI context for the host and port, looks up the management EJB and adds one row
	 * per bean. Any exception is printed and thrown as a FetchletException.
	 */
	public MetricResult getMetric(Properties request) throws FetchletException {

		MetricResult response = new MetricResult();

		try {
			String hostName = request.getProperty("Hostname");
			String port = request.getProperty("Port");
			String username = request.getProperty("UserName");
			String password = request.getProperty("password");

			String url = "jnp://" + hostName + ":" + port;

			Properties prop;
			prop = new Properties();
			prop.put("java.naming.factory.initial",
					"org.jnp.interfaces.NamingContextFactory");
			prop.put("java.naming.factory.url.pkgs",
					"org.jboss.naming:org.jnp.interfaces");
			prop.put("java.naming.provider.url", url);

			// Credentials are used only when both user name and password are non-null and neither
			// is "" or a single space; otherwise the anonymous factory set above stays in place.
			if (username != null && !username.equals("") && !username.equals(" ")
					&& password != null && !password.equals("")	&& !password.equals(" ")) {
				// Replaces the factory set earlier so the lookup logs in with the given principal.
				prop.put("java.naming.factory.initial","org.jboss.security.jndi.LoginInitialContextFactory");
				prop.put("java.naming.security.principal", username);
				prop.put("java.naming.security.credentials", password);
				prop.put("java.naming.security.protocol", "jmx-console");
			}

			InitialContext ic = new InitialContext(prop);
			Object obj = ic.lookup("ejb/mgmt/MEJB");

			ManagementHome home = (ManagementHome) PortableRemoteObject.narrow(obj,
					ManagementHome.class);

			// The session created here serves every attribute and statistics read for this
			// request.
			Management mejb = home.create();
			
			String metric = request.getProperty("metric");
			String attributes = request.getProperty("attributes");			
			
			// A non-empty metric name wins; the query property is consulted only when metric is
			// null or empty.
			if(metric != null && !metric.equals(""))
			{
				setAttributes(mejb,response,request,new ObjectName(metric),attributes);
			}
			else
			{
				String query = request.getProperty("query");
				// A null query expression applies no extra filter, so every name that matches the
				// pattern gets its own row.
				Set beanNames = mejb.queryNames(new ObjectName(query), null);				
				Iterator iter = beanNames.iterator();			
				while(iter.hasNext())
				{
					setAttributes(mejb,response,request,(ObjectName)iter.next(),attributes);						
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new FetchletException(e);
		}

		return response;
	}

	/**
	 * Adds exactly one row for the given name, even when every read in it fails, so the rows match
	 * the names one to one.
	 */
	private void setAttributes(Management mejb, MetricResult response, Properties request, ObjectName name, String attributes) {
		try{				
			String attrs[] = getAttributes(attributes);			
			ValueRow row = response.addValueRow();
			
			String query = request.getProperty("query");
			// Under a query in the jboss.management.local namespace, the "Name" column comes from
			// the name's "name" key property instead of a bean read.
			boolean nameSpaceLocal = false;
			if(query!=null && query.indexOf("jboss.management.local")!=-1)			
				nameSpaceLocal = true;				
			
			for (int i=0;attrs!=null && i<attrs.length;i++)
			{
				String attrName = attrs[i];
				// A failed or missing attribute leaves "" in its column, so later columns keep
				// their positions.
				String attrValue = "";
				try{
					if(attrName.equals("Name") && nameSpaceLocal)
						attrValue = name.getKeyProperty("name");
					else	
						attrValue = 
							mejb.getAttribute(name, attrName).toString();						
				}catch(Exception e){}
				row.setValue(i,attrValue);						
			}			
			
			// Statistics columns are appended after the attribute columns of the same row.
			String statsAttributes = request.getProperty("statsAttributes");	
			if(statsAttributes!=null && !statsAttributes.equals("")){
				setStatistics(mejb,name,row,statsAttributes);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Each '|'-separated entry has the form "StatName:Getter1,Getter2", and each getter adds one
	 * column, read by reflection from the statistic in the bean's "stats" attribute.
	 */
	private void setStatistics(Management mejb, ObjectName name, ValueRow row, String statsAttributes)
	{		
		try{
			String statsProv = name.getKeyProperty("j2eeType");			
			Stats stats = (Stats)mejb.getAttribute(name, "stats");
			// For a JCAResource only the first connection pool's statistics are read.
			if(statsProv!=null && statsProv.equals("JCAResource")){								
				JCAStats jstats = (JCAStats)stats;
				stats = jstats.getConnectionPools()[0];
			}
			
			String statsAtts[] = getStatsAttributes(statsAttributes);
		
			if(statsAtts!= null && statsAtts.length>0)
			{			
				for (int i = 0, length = statsAtts.length; i < length; i++)
				{
					// The current value count is the next free column. With three attributes,
					// "CreateCount:Count,LastSampleTime" writes columns 3 and 4.
					int count = row.getValues().size();
					String statName = getStatisticName(statsAtts[i]);			
					String[] attrs = getStatisticAttributes(statsAtts[i]);
					
					// Each branch calls the getter named "get" plus the listed word, for example
					// "Count" calls getCount, and stores its toString.
					if(stats.getStatistic(statName) instanceof TimeStatistic){						
						TimeStatistic tStat = (TimeStatistic) stats.getStatistic(statName);	
						for(int j=0,size=attrs.length;j<size;j++)
							row.setValue(count+j,tStat.getClass().getMethod("get"+attrs[j],null).invoke(tStat, null).toString());						
						
					}else if(stats.getStatistic(statName) instanceof CountStatistic){						
						CountStatistic tStat = (CountStatistic) stats.getStatistic(statName);
						for(int j=0,size=attrs.length;j<size;j++)
							row.setValue(count+j,tStat.getClass().getMethod("get"+attrs[j],null).invoke(tStat, null).toString());						
						
					}else if(stats.getStatistic(statName) instanceof RangeStatistic){						
						RangeStatistic tStat = (RangeStatistic) stats.getStatistic(statName);
						for(int j=0,size=attrs.length;j<size;j++)
							row.setValue(count+j,tStat.getClass().getMethod("get"+attrs[j],null).invoke(tStat, null).toString());					
						
					}else if(stats.getStatistic(statName) instanceof BoundaryStatistic){						
						BoundaryStatistic tStat = (BoundaryStatistic) stats.getStatistic(statName);
						for(int j=0,size=attrs.length;j<size;j++)
							row.setValue(count+j,tStat.getClass().getMethod("get"+attrs[j],null).invoke(tStat, null).toString());
						
					}else if(stats.getStatistic(statName) instanceof BoundedRangeStatistic){						
						BoundedRangeStatistic tStat = (BoundedRangeStatistic) stats.getStatistic(statName);						
						for(int j=0,size=attrs.length;j<size;j++)
							row.setValue(count+j,tStat.getClass().getMethod("get"+attrs[j],null).invoke(tStat, null).toString());						
					}else{					
						// A statistic of any other type, or one that is absent, only prints its
						// name and adds no columns.
						System.out.println("Stats Name : " + statName);
					}					
				}
			}
		}catch(UndeclaredThrowableException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits on commas and returns null for a null or blank string, which setAttributes treats as
	 * no attributes. StringTokenizer drops empty tokens, so "a,,b" gives two names, and tokens are
	 * not trimmed.
	 */
	private String[] getAttributes(String attributes)
	{
		String[] attributeList = null;
		if(attributes != null && !attributes.trim().equals("")){			
			StringTokenizer st = new StringTokenizer(attributes,",");				
			attributeList = new String[st.countTokens()];
			int i=0;
			while(st.hasMoreTokens())
			{
				attributeList[i++] = st.nextToken();
			}			
		}
		return attributeList;
	}
	
	/**
	 * Splits the statistics list on '|'. For example, "A:Count|B:Min,Max" gives two entries.
	 */
	private String[] getStatsAttributes(String stats)
	{
		String[] statList = null;
		if(stats != null && !stats.trim().equals("")){			
			StringTokenizer st = new StringTokenizer(stats,"|");				
			statList = new String[st.countTokens()];
			int i=0;
			while(st.hasMoreTokens())
			{
				statList[i++] = st.nextToken();
			}			
		}
		return statList;
	}
	
	/**
	 * Returns the trimmed text before the first colon, so " CreateCount :Count" gives
	 * "CreateCount".
	 */
	private String getStatisticName(String stat)
	{
		if(stat != null && !stat.equals(""))
		{			
			int colonIndex = stat.indexOf(':');			
			return stat.substring(0, colonIndex).trim();
		}		
		return null;
	}
	
	private String[] getStatisticAttributes(String statAttrs)
	{
		if(statAttrs != null && !statAttrs.trim().equals(""))
		{			
			// The attributes follow the first colon. For example, "Count:Min,Max" gives 5, and the
			// substring from 6 is "Min,Max".
			int colonIndex = statAttrs.indexOf(':');			
			return getAttributes(statAttrs.substring(colonIndex+1).trim());		
		}
		return null;
	}	
	
	/**
	 * Runs one fetch against a fixed host on port 1099 for a fixed bean name and attribute list,
	 * and discards the result.
	 */
	public static void main(String[] args) throws FetchletException {		
		Properties prop = new Properties();
		prop.put("Hostname", "jboss-host.example");
		prop.put("Port", "1099");
		
		prop.put("metric", "Catalina:type=StringCache");
		prop.put("attributes", "modelerType,trainThreshold,byteEnabled,hitCount,accessCount,charEnabled,cacheSize");
		JBossFetchlet fetch = new JBossFetchlet();
		fetch.getMetric(prop);
	}
}

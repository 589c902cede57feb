package oracle.sysman.emd.fetchlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import oracle.sysman.emSDK.emd.comm.HandshakeHost;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdk.StringUtil;

import org.apache.log4j.Category;

/**
 * Supplies the client and agent versions and the agent key for the handshake. One version and one
 * key are kept for every emdUrl; the URL argument is never read.
 */
public class LocalEMDHandshakeHost implements HandshakeHost
{
	private String m_emdRoot     = null;
	private String m_clientVer   = null;
	private String m_agentVer    = null;
	private String m_agentKey  = null;

	private static final Category m_log = Category.getInstance("emd.fetchlets");

	private static final String KEY_DIR_PROP = "emdWalletDest";
	private static final String CONN_PROPS_FILENAME = "repoconn.ora";
	private static final String AGENT_KEY_PROP = "commKey";


	// The agent version starts out equal to the client version
	public LocalEMDHandshakeHost(String emdRoot, String clientVer)
	{
		m_emdRoot = emdRoot;
		m_clientVer = clientVer;
		m_agentVer = clientVer;
	}


	// Return client version of EMD for this combination of client and agent
	public String getClientVersion()
	{
		return m_clientVer;
	}


	// Return version of agent for client of EMD for this combination of client and agent
	public String getServerVersion(String emdUrl)
	{
		return m_agentVer;
	}

	// Set version of agent for given EMD
	public void setServerVersion(String emdUrl, String version)
	{
		m_agentVer = version;
	}

	// Returns key for communicating with agent, reading it on first use
	public String getServerKey(String emdUrl)
	{
		// A null result is not cached as a hit, so the file is read again on each call until a key
		// is found.
		if (m_agentKey == null)
			m_agentKey = readAgentKey();
		return m_agentKey;
	}

	// Re-reads the agent key, caches it and returns it
	public String resolveKeyMismatch(String emdUrl)
	{
		// Always rereads, so a key changed on disk replaces the cached one. If the file or entry
		// is now missing, the cache is reset to null.
		m_agentKey = readAgentKey();
		return m_agentKey;
	}

	//-------------------------------
	// Private methods
	//-------------------------------

	// Reads and decyphers the agent key if it exists, otherwise returns null
	private String readAgentKey()
	{
		String agentKey = null;
		String walletDir = null;
		File walletDirFile = null;
		File connPropsFile = null;

		// Get location of repository connect properties
		walletDir = System.getProperty(KEY_DIR_PROP);
		// An unset property, a missing directory, a missing file or an absent commKey entry all
		// give null, not an error.
		if (walletDir == null)
			return null;

		// Check that we can open auth file
		walletDirFile = new File(walletDir);
		if (!walletDirFile.exists())
			return null;
		connPropsFile = new File(walletDirFile, CONN_PROPS_FILENAME);
		if (!connPropsFile.exists())
			return null;

		// Get and decypher agent key value
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(connPropsFile);
			Properties props = new Properties();
			props.load(fis);
			String encAgentKey = (String) props.get(AGENT_KEY_PROP);
			if (encAgentKey != null)
			{
				byte []encBytes = StringUtil.asciiStringToByteArray(encAgentKey);
				agentKey = Verifier.decypherBytes(encBytes);
			}
		}
		catch(IOException ioe)
		{
			// Read and decipher failures are only logged; the caller sees null.
			m_log.error("Unable to decypher agent key" + ioe.toString(), ioe);
		}
		catch(Exception ex)
		{
			m_log.error("Unable to decypher agent key" + ex.toString(), ex);
		}
		finally
		{
			// Runs whether or not load succeeded, so the stream is closed on every path once
			// opened.
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException closeException)
				{
					// nothing more to do if the file cannot be closed
				}
			}
		}

		return agentKey;
	}
}

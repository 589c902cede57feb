package oracle.sysman.emSDK.emd.comm;

/**
 * Supplies the versions and the agent key that EMDClient sends in its handshake headers.
 */
public interface HandshakeHost
{
  String getClientVersion();

  String getServerVersion(String emdUrl);

  void setServerVersion(String emdUrl, String version);

  String getServerKey(String emdUrl);

  String resolveKeyMismatch(String emdUrl);
}

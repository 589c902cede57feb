package oracle.sysman.emSDK.emd.dtd;

import java.util.LinkedHashMap;

/**
 * An alert a recvlet reports: its attributes by name, written by XmlPrintWriter.getXmlStr.
 */
public class Alert extends LinkedHashMap<String, String>
{
}

package oracle.sysman.emSDK.emd.dtd;

import java.util.LinkedHashMap;

/**
 * A threshold condition: its attributes by name, in the order they were read. DelegatingHandler
 * fills it from XML and XmlPrintWriter.getXmlStr writes it back.
 */
public class Condition extends LinkedHashMap<String, String>
{
  public Condition()
  {
  }
}

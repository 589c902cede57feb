/*
 * Parses XML text with a SAX parser into a Condition map, the reverse of XmlPrintWriter.getXmlStr
 * for a Condition.
 */
package oracle.sysman.emSDK.xml;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import oracle.sysman.emSDK.emd.dtd.Condition;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills objects of the agent's XML from their text.
 */
public class DelegatingHandler
{
  /**
   * Fills the condition with the attributes of the &lt;Condition&gt; element, as
   * XmlPrintWriter.getXmlStr writes it.
   */
  public static void parseObj(InputSource source, final Condition condition)
    throws SAXException, IOException
  {
    DefaultHandler handler = new DefaultHandler()
    {
      public void startElement(String uri, String local, String qName, Attributes attrs)
        throws SAXException
      {
        // Every start tag must be Condition; any other element, nested ones included, stops the
        // parse with a SAXException.
        if (!qName.equals("Condition"))
          throw new SAXException("Unexpected element " + qName + ", Condition expected");
        // Attributes are stored under their qualified names in document order, which the map
        // keeps.
        for (int i = 0; i < attrs.getLength(); i++)
          condition.put(attrs.getQName(i), attrs.getValue(i));
      }
    };
    try
    {
      SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
    } catch (ParserConfigurationException e)
    {
      // A parser configuration error is rethrown as SAXException, so callers see only SAX and I/O
      // errors.
      throw new SAXException(e);
    }
  }
}

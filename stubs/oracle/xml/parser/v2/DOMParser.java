/*
 * Stand-in for the XML parser's DOMParser, on the JDK's DOM parser. Text that is only whitespace
 * is dropped, so a document written over several lines has the same nodes as one written on one.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser
{
  private EntityResolver m_resolver = null;

  private boolean m_ignoreDtd = false;

  private XMLDocument m_document = null;

  public void setEntityResolver(EntityResolver resolver)
  {
    m_resolver = resolver;
  }

  public void setDoctype(DTD dtd)
  {
    // Only whether a DTD is given counts here: its declarations are never used, and a non-null one
    // just stops the external DTD being loaded, whereas the library's parser uses the given DTD
    // for the document.
    m_ignoreDtd = (dtd != null);
  }

  public void parse(Reader in) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(InputStream in) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(in));
  }

  private void parse(InputSource source) throws SAXException, IOException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      if (m_ignoreDtd)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(null);
      if (m_resolver != null)
        builder.setEntityResolver(m_resolver);
      Document doc = builder.parse(source);
      dropWhitespace(doc);
      m_document = new XMLDocument(doc);
    } catch (SAXParseException e)
    {
      throw new XMLParseException(e);
    } catch (ParserConfigurationException e)
    {
      throw new SAXException(e);
    }
  }

  private static void dropWhitespace(Node node)
  {
    for (Node child = node.getFirstChild(); child != null;)
    {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
        node.removeChild(child);
      else
        dropWhitespace(child);
      child = next;
    }
  }

  public XMLDocument getDocument()
  {
    return m_document;
  }
}

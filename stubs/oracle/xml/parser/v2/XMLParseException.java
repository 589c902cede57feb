/* Stand-in for the XML parser's XMLParseException: a document that is not well-formed. */
package oracle.xml.parser.v2;

import org.xml.sax.SAXException;

public class XMLParseException extends SAXException
{
  public XMLParseException(Exception cause)
  {
    super(cause.getMessage(), cause);
  }
}

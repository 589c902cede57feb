/*
 * Stand-in for the XML parser's DTD (the real parser is not served). An empty DTD given to
 * DOMParser.setDoctype makes the parser leave the document's own DTD unread.
 */
package oracle.xml.parser.v2;

public class DTD
{
}

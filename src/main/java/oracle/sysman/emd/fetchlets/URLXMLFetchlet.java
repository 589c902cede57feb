package oracle.sysman.emd.fetchlets;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.dtd.ValueRow;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.sysman.emSDK.emd.fetchlet.MissingParameterException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.DTD;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A URLXMLFetchlet acts like the "URL" fetchlet but parses the XML returned from the URL
 * and matches it against the XML given in the "pattern" parameter.  Values marked
 * with "*" in the pattern are grabbed into the result columns.
 */
public class URLXMLFetchlet extends URLFetchlet
{

	/** {@inheritDoc} */
	@Override
	public MetricResult getMetric(Properties metricParams)
	throws FetchletException
	{
		// A refused connection yields an empty result instead of an error only when the nested
		// exception is exactly java.net.ConnectException, not a subclass, and throwConnException
		// is present and not "true" in any case. Otherwise the exception is rethrown.
		String content = null;
		try {
			content = getURLContent(metricParams);
		} catch(FetchletException e) {
			Throwable nested = e.getNestedException();
			String throwConnException;
			if(nested != null && nested.getClass().getName().equals("java.net.ConnectException"))
			{
				if((throwConnException = metricParams.getProperty("throwConnException")) != null)
				{
					if(!(Boolean.valueOf(throwConnException).booleanValue()))
						return new MetricResult(2);
				}
			}
			throw e;
		}

		String pattern;

		// The pattern is checked only after the URL has been fetched.
		if ((pattern = metricParams.getProperty("pattern")) == null)
			throw new MissingParameterException("missing pattern");

		String generateUniqueKey;

		// generateKey adds a leading column holding a running key, counted from 0 within each
		// call.
		if((generateUniqueKey = metricParams.getProperty("generateKey")) == null)
			m_generateUniqueKey = false;
		else
			m_generateUniqueKey = Boolean.valueOf(generateUniqueKey).booleanValue();

		return parseXMLContent(content, pattern, metricParams);
	}

	protected MetricResult parseXMLContent(String content, String pattern, Properties metricParams)
	throws FetchletException
	{
		MetricResult result = new MetricResult();

		// Parse the content and the pattern into documents.

		DOMParser parser = new DOMParser();
		// Every external entity, including an external DTD, resolves to empty text, so nothing
		// outside the document is read while parsing.
		parser.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		String ignoreDtd = metricParams.getProperty("ignoreDtd");
		// With ignoreDtd set to true, in any case, the parser gets an empty DTD.
		if(ignoreDtd != null && ignoreDtd.equalsIgnoreCase("TRUE"))
				parser.setDoctype(new DTD());
		try
		{
			parser.parse (new StringReader (content));
		}
		catch(XMLParseException e)
		{
			throw new FetchletException(e);
		}
		catch (SAXException e)
		{
			throw new FetchletException(e);
		}
		catch (IOException e)
		{
			throw new FetchletException(e);
		}

		// The document must be taken before the same parser parses the pattern.
		XMLDocument contentDocument = parser.getDocument();

		try
		{
			parser.parse (new StringReader (pattern));
		}
		catch(XMLParseException e)
		{
			throw new FetchletException(e);
		}
		catch (SAXException e)
		{
			throw new FetchletException(e);
		}
		catch (IOException e)
		{
			throw new FetchletException(e);
		}

		XMLDocument patternDocument = parser.getDocument();
		Element patternRoot = patternDocument.getDocumentElement();

		// Counters are reset per call, so the key restarts at 0 and row filling at column 0.
		m_keyValue = 0;
		m_valueCount = 0;

		setColumnIndex(0);
		// Columns per row: one for each "*" in the pattern, as text or attribute value, plus one
		// for the key. E.g. <a id="*"><b>*</b></a> gives 2, or 3 with generateKey.
		setTotalGrabbers(countGrabbers(patternRoot));

		if(m_generateUniqueKey)
			setTotalGrabbers(getTotalGrabbers()+1);

		// only elements named like the pattern root can match, so
		// pattern matching starts at each of those

		NodeList potentialChunks = contentDocument.getElementsByTagName(patternRoot.getNodeName());
		int npotentialChunks = potentialChunks.getLength();
		int row = 0;

		for(int p = 0; p < npotentialChunks; p++)
		{
			Node potentialChunkN = potentialChunks.item(p);

			String[] grabs;
			if((grabs = matchChunks(patternRoot, potentialChunkN, 0)) != null)
			{
				addToResults(result, grabs, row);
				row++;
			}
		}
		/*
		 * Sanity check to flag situation where you expected to get X data items and
		 * actually got Y. Do this here because the MetricResult construct assumes
		 * column count to be equal for all rows. Therefore we won't know if things
		 * match up ok until we've parsed everything and ValueRow is complete.
		 */
		if(result != null && result.getValueRows() != null)
		{
			int numRows = result.getValueRows().size();
			// Every row must be full: e.g. 3 rows with 2 grabbers each need 6 values, key values
			// included.
			int allGrabberCount = numRows * getTotalGrabbers();
			if(m_valueCount != allGrabberCount)
				throw new FetchletException("Missing data items: number requested = " + allGrabberCount + ", number found = " + m_valueCount + ", url = " + metricParams.getProperty("url"));
		}
		return result;
	}

	/**
	 * Returns the grabbed values of a matching subtree, attribute grabs first and then child grabs
	 * in pattern order, or null if it does not match. An empty array means a match with nothing
	 * grabbed.
	 */
	private String[] matchChunks(Node patternChunk, Node chunk, int level)
	{
		level++;
		// if the parameter is a single wildcard (*), return the flattened text of the parent
		if(patternChunk.getNodeType() == Node.TEXT_NODE &&
		   patternChunk.getNodeValue().equals("*"))
		{
			// A "*" text grabs the whole text of the content element enclosing the compared node,
			// not only that node; an element without text gives no match.
			String flat = flatten(chunk.getParentNode());
			if(flat == null)
				return null;
			String[] grabs = { flat };
			return grabs;
		}

		// are names identical?
		if(!(patternChunk.getNodeName().equals(chunk.getNodeName())))
		{
			return null;
		}

		// are node types identical?
		if(patternChunk.getNodeType() != chunk.getNodeType())
		{
			return null;
		}

		// do attributes match?
		if(!attributesMatch(patternChunk, chunk))
		{
			return null;
		}

		// do node values match?
		if(patternChunk.getNodeValue() == null ?
			chunk.getNodeValue() != null :
			!(patternChunk.getNodeValue().equals(chunk.getNodeValue())))
		{
			return null;
		}

		// they match...now iterate over child nodes

		String[] grabs;
		Vector grabsV = new Vector();
		boolean found = getAttributes(patternChunk, chunk, grabsV);

		NodeList patternNodesN = patternChunk.getChildNodes();
		int npatternNodes = patternNodesN.getLength();

		for(int p = 0; p < npatternNodes; p++)
		{
			// each child of the pattern must match a child of the content
			found = false;
			Node patternNodeN = patternNodesN.item(p);
			NodeList nodesN = chunk.getChildNodes();
			int nnodes = nodesN.getLength();
			for(int n = 0; n < nnodes; n++)
			{
				Node nodeN = nodesN.item(n);
				String[] gs;
				if((gs = matchChunks(patternNodeN, nodeN, level)) != null)
				{
					grabsV.addAll(Arrays.asList(gs));
					found = true;
				}
			}
			if(!found)
				return null;
		}
		grabs = new String[grabsV.size()];
		grabsV.toArray(grabs);
		return grabs;
	}

	/**
	 * Concatenates a node's value with all descendant text in document order, e.g.
	 * <b>x<c>y</c></b> gives "xy"; no text at all gives null.
	 */
	private String flatten(Node node)
	{
		String string = node.getNodeValue();
		if(string == null)
			string = "";

		NodeList nodesN = node.getChildNodes();
		int nnodes = nodesN.getLength();

		for(int n = 0; n < nnodes; n++)
		{
			Node nodeN = nodesN.item(n);
			String flat = flatten(nodeN);
			if(flat != null)
				string += flat;
		}
		if(string.equals(""))
			return null;
		return string;
	}

	/**
	 * Must count exactly where getAttributes and matchChunks grab, or the row completeness check
	 * in parseXMLContent fails.
	 */
	private int countGrabbers(Node chunk)
	{
		if(chunk.getNodeType() == Node.TEXT_NODE)
		{
			if(chunk.getNodeValue().equals("*"))
				return 1;
			return 0;
		}

		int count = 0;

		if(chunk.getNodeType() == Node.ELEMENT_NODE)
		{
			// check for special "*" nodevalues in attribute values

			NamedNodeMap patternAttrNodes = chunk.getAttributes();
			int npatternAttrs = patternAttrNodes.getLength();

			for(int p = 0; p < npatternAttrs; p++)
			{
				Node patternAttrNode = patternAttrNodes.item(p);
				if(patternAttrNode.getNodeValue().equals("*"))
				{
					count++;
				}
			}
		}

		NodeList nodesN = chunk.getChildNodes();
		int nnodes = nodesN.getLength();

		for(int n = 0; n < nnodes; n++)
		{
			Node nodeN = nodesN.item(n);
			count+=countGrabbers(nodeN);
		}
		return count;
	}

	/**
	 * Collects content values of attributes the pattern marks "*", matching names ignoring case. A
	 * content element lacking such an attribute adds nothing. Stops at the first non-"*" attribute
	 * whose value differs. Returns whether any value was grabbed.
	 */
	private boolean getAttributes(Node patternChunk, Node chunk, Vector grabs)
	{
		// non-element nodes don't have attributes
		if(chunk.getNodeType() != Node.ELEMENT_NODE)
			return false;

		// get the list of attribute nodes for the pattern chunk and cycle through them
		boolean found = false;
		NamedNodeMap patternAttrNodes = patternChunk.getAttributes();
		int npatternAttrs = patternAttrNodes.getLength();
		for(int p = 0; p < npatternAttrs; p++)
		{
			Node patternAttrNode = patternAttrNodes.item(p);
			String patternNodeName = patternAttrNode.getNodeName();

			// get the list of attribute nodes for the document chunk
			// and look for one with a matching name
			NamedNodeMap attrNodes = chunk.getAttributes();
			int nnodes = attrNodes.getLength();
			for(int n = 0; n < nnodes; n++)
			{
				Node attrNode = attrNodes.item(n);

				String patternValue = patternAttrNode.getNodeValue();
				String attrValue = attrNode.getNodeValue();

				// if we found a matching node, AND it is a grabber ("*"), then make
				// note of the new grabber as the value of the attribute;
				// otherwise if it is NOT a grabber, and if the match is
				// unsuccessful, cut off this iteration by returning
				if(patternNodeName.equalsIgnoreCase(attrNode.getNodeName()))
				{
					if(patternValue.equals("*"))
					{
						grabs.add(attrValue);
						found = true;
						break;
					}
					else if(!(patternValue.equalsIgnoreCase(attrValue)))
					{
						return found;
					}
				}
			}
		}

		return found;
	}

	/**
	 * Fills rows across calls: a new row starts whenever the column index reaches a multiple of
	 * the grabber count, and the index is kept between calls. E.g. with generateKey and 2
	 * grabbers, grabs {a,b} give the row ["0", a, b].
	 */
	private void addToResults(MetricResult result, String[] grabs, int row)
	{
		int colIndex = getColumnIndex();

		if(grabs == null)
			return;

		for(int g = 0; g < grabs.length; g++)
		{
			if((colIndex % getTotalGrabbers()) == 0)
			{
				m_valueRow = result.addValueRow(getTotalGrabbers());
				if(colIndex > 0)
					colIndex = 0;
			}

			if(m_generateUniqueKey == true && colIndex == 0)
			{
				// Key values count toward m_valueCount too, so the completeness check includes
				// them.
				m_valueRow.setValue(colIndex++, Integer.toString(m_keyValue++));
				m_valueCount++;
			}

			// the value we get from the return determines the
			// column position
			String value = grabs[g];
			m_valueRow.setValue(colIndex++, value);
			m_valueCount++;
		}

		setColumnIndex(colIndex);
	}

	/**
	 * A pattern attribute only fails the match when the content has an attribute of the same name,
	 * ignoring case, with a different value, also compared ignoring case; a missing attribute does
	 * not fail it. Non-element nodes always fail, so pattern text other than "*" never matches.
	 */
	private boolean attributesMatch(Node patternChunk, Node chunk)
	{
		// non-element nodes don't have attributes
		if(chunk.getNodeType() != Node.ELEMENT_NODE)
			return false;

		// get the list of attribute nodes for the pattern chunk and cycle through them
		NamedNodeMap patternAttrNodes = patternChunk.getAttributes();
		int npatternAttrs = patternAttrNodes.getLength();
		for(int p = 0; p < npatternAttrs; p++)
		{
			Node patternAttrNode = patternAttrNodes.item(p);
			String patternNodeName = patternAttrNode.getNodeName();

			// get the list of attribute nodes for the document chunk
			// and look for one with a matching name
			NamedNodeMap attrNodes = chunk.getAttributes();
			int nnodes = attrNodes.getLength();
			for(int n = 0; n < nnodes; n++)
			{
				Node attrNode = attrNodes.item(n);

				String patternValue = patternAttrNode.getNodeValue();
				String attrValue = attrNode.getNodeValue();

				// if we found a matching node, AND its value doesn't match
				// the pattern and it isn't a grabber ("*"), then return false
				if(patternNodeName.equalsIgnoreCase(attrNode.getNodeName()) &&
				   !patternValue.equals("*") &&
				   !(patternValue.equalsIgnoreCase(attrValue)))
				{
					return false;
				}
			}
		}

		return true;
	}
	protected void setColumnIndex(int index)
	{
		m_columnIndex = index;
	}
	protected int getColumnIndex()
	{
		return m_columnIndex;
	}
	protected void setTotalGrabbers(int total)
	{
		m_totalGrabbers = total;
	}
	protected int getTotalGrabbers()
	{
		return m_totalGrabbers;
	}
	/**
	 * Per-instance parse state; parseXMLContent resets it at the start of each call.
	 */
	int m_columnIndex;
	int m_totalGrabbers;
	private static final Category s_log = Category.getInstance("emd.fetchlets.URLXMLFetchlet");

	ValueRow m_valueRow = null;
	int m_valueCount;
	boolean m_generateUniqueKey;
	int m_keyValue;
}

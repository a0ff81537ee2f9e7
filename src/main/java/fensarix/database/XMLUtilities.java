package fensarix.database;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class contains a static method to parse and TRAVERSE
 * through a XML Document.  The XML document in this case acts
 * like the .INI file.
 */
public final class XMLUtilities
{
	public static String XMLFile = "dataconnections.xml";

	// Constructor not public since all methods are static.
	protected XMLUtilities()
	{
	}

	public static ArrayList getAvailableProfileNames()
	{
		ArrayList names = new ArrayList();		
		
		try
		{	
			Document doc = parseXMLDocument();
			// Profile names are the element children of the first "dataConnections" element; text
			// and comment nodes between them are skipped. If that element is missing, item(0) is
			// null and the resulting exception surfaces as a RuntimeException.
			NodeList nodes = doc.getElementsByTagName("dataConnections").item(0).getChildNodes();


			for (int i = 0; i < nodes.getLength(); i++)
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
					names.add(nodes.item(i).getNodeName());

			return names;


		}
		catch (Exception e)
		{
			// Only the exception's string form is kept, so callers see a RuntimeException without
			// the original cause attached.
			throw new RuntimeException(e.toString());
		}

		
	}

	protected static Document parseXMLDocument() throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		OutputStreamWriter errorWriter = new OutputStreamWriter(System.err, "UTF-8");
		
		// Warnings are only printed, while recoverable errors and fatal errors both abort the
		// parse by throwing.
		db.setErrorHandler(new MyErrorHandler(new PrintWriter(errorWriter, true)));

		// The path is relative, so the file is resolved against the process working directory
		// unless XMLFile is reassigned first.
		return db.parse(new File(XMLFile));
	}


	private static class MyErrorHandler implements ErrorHandler
	{
		/** Error handler output goes here */
		private PrintWriter out;

		MyErrorHandler(PrintWriter out)
		{
			this.out = out;
		}

		/**
		 * Returns a string describing parse exception details
		 */
		private String getParseExceptionInfo(SAXParseException spe)
		{
			String systemId = spe.getSystemId();
			if (systemId == null)
			{
				systemId = "null";
			}

			return new StringBuffer("URI=").append(systemId).append(" Line=").append(spe.getLineNumber()).append(": ").append(spe.getMessage())
					.toString();
		}

		public void warning(SAXParseException spe) throws SAXException
		{
			out.println(new StringBuffer("Warning: ").append(getParseExceptionInfo(spe)).toString());
		}

		public void error(SAXParseException spe) throws SAXException
		{
			String message = new StringBuffer("Error: ").append(getParseExceptionInfo(spe)).toString();
			throw new SAXException(message);
		}

		public void fatalError(SAXParseException spe) throws SAXException
		{
			String message = new StringBuffer("Fatal Error: ").append(getParseExceptionInfo(spe)).toString();
			throw new SAXException(message);
		}
	}


	// Return boolean value of the specified XML element.
	protected static boolean getBooleanElement(String key, Element n)
	{
		String val = lookupElementText(key, n);
		// A missing, empty or text-less element reads as false. Any text other than "true",
		// ignoring case, also gives false.
		if (val.equals(""))
		{
			return false;
		}
		else
		{
			return Boolean.parseBoolean(val);
		}
	}
	
	// Return value of specified XML element as an int.
	protected static int getLongElement(String key, Element n)
	{
		// Despite the name this parses an int, so a value beyond the int range throws
		// NumberFormatException.
		return getIntegerElement(key, n);
	}	

	// Return integer value of specified XML element.
	protected static int getIntegerElement(String key, Element n)
	{
		String val = lookupElementText(key, n);
		if (val.equals(""))
		{
			return 0;
		}
		else
		{
			// Non-numeric text such as "10 " or "ten" throws NumberFormatException; only an absent
			// or empty element yields 0.
			return Integer.parseInt(val);
		}
	}

	// Generic  : Returns text value of the first XML element named 'key'.
	protected static String lookupElementText(String key, Element n)
	{
		if (n != null)
		{
			if (key != null)
			{
				if (n.getElementsByTagName(key) != null)
				{
					if (n.getElementsByTagName(key).item(0) != null)
					{
						if (n.getElementsByTagName(key).item(0).getFirstChild() != null)
						{
							// Searches all descendants, not just direct children, and returns only
							// the first child node's value. A comment before the text therefore
							// gives the comment's value, and a child element gives null.
							return n.getElementsByTagName(key).item(0).getFirstChild().getNodeValue();
						}
					}
				}
			}
		}
		return "";
	}
}

/*
 * Holds one set of database connection values: driver, URL, credentials, debug flag, pooling flag,
 * pool size, load limit and factory class name. The values come either from constructor arguments
 * or from a named profile element in the file parsed by XMLUtilities, where each setting is the
 * text of a child element. The string getters turn a null field into an empty string.
 */
package fensarix.database;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * prtConnectionSettings is providing getters/setters for accessing various
 * connection information.
 */
public final class prtConnectionSettings
{
	protected boolean m_isPooling = true;
	protected String m_strDBDriver = "";
	protected String m_strDBURL = "";
	protected String m_strUsername = "";
	protected String m_factoryClass = "";
	protected String m_strPassword = "";
	protected boolean m_bShowDebugInfo = false;
	protected int m_poolSize = 0;
	protected int m_loadLimit = 0;

	prtConnectionSettings()
	{
	}

	/**
	 * Pool size and load limit keep their default of 0 with this constructor.
	 */
	public prtConnectionSettings(String strDriver, String strURL, String strUserName, String strPassword, boolean bDebugging, 
	    boolean isPooling, String factory)
	{
	    m_strDBDriver = strDriver;
	    m_strDBURL = strURL;
	    m_isPooling = isPooling;
	    m_strUsername = strUserName;
	    m_strPassword = strPassword;
	    m_bShowDebugInfo = bDebugging;
	    m_factoryClass = factory;
	}

	public prtConnectionSettings(String strDriver, String strURL, String strUserName, String strPassword, boolean bDebugging, 
	    boolean pooling, int poolSize, int loadLimit, JDBCConnectionFactory factory)
	{
		this.m_poolSize = poolSize;
		this.m_loadLimit = loadLimit;		
		this.m_strDBDriver = strDriver;
		this.m_strDBURL = strURL;
		this.m_strUsername = strUserName;
		this.m_strPassword = strPassword;
		this.m_bShowDebugInfo = bDebugging;
		this.m_isPooling = pooling;
		
		// Class.toString() puts "class " before the name, so the default is stored as "class
		// fensarix.database.JDBCConnectionFactoryImpl". The profile constructor stores the bare
		// element text instead.
		if(factory != null)
		    this.m_factoryClass = factory.getClass().toString();
		else
		    this.m_factoryClass = JDBCConnectionFactoryImpl.class.toString();
	}

	public prtConnectionSettings(String profileName)
	{
		Document doc = null;
		
		try
		{
			doc = XMLUtilities.parseXMLDocument();
		}
		catch(Exception ex)
		{
			throw new RuntimeException("Could not load settings for profile:" + profileName + " " + ex);	
		}
		
		// The root element, even when a comment or processing instruction comes before it.
		Element preRoot = doc.getDocumentElement();
		// getElementsByTagName searches every descendant, so the profile element may sit at any
		// depth, and the first match in document order is used.
		NodeList nodes = preRoot.getElementsByTagName(profileName);
		Element root = (Element)nodes.item(0);
		
		if(root == null) throw new IllegalArgumentException("Profile : " + profileName + " not found.");

		m_strDBDriver = XMLUtilities.lookupElementText("driver", root);
		m_strDBURL = XMLUtilities.lookupElementText("url", root);
		m_strUsername = XMLUtilities.lookupElementText("username", root);
		m_strPassword = XMLUtilities.lookupElementText("password", root);
		m_bShowDebugInfo = XMLUtilities.getBooleanElement("showDebugInfo", root);
		// A missing element gives 0, while non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		m_poolSize = XMLUtilities.getIntegerElement("poolSize", root);
		m_loadLimit = XMLUtilities.getIntegerElement("loadLimit", root);
		m_factoryClass = XMLUtilities.lookupElementText("connectionFactory", root);
		// Only the text "true", in any letter case, turns pooling on. A missing element yields ""
		// and so false, which replaces the field's default of true.
		m_isPooling = XMLUtilities.lookupElementText("usePooling", root).toLowerCase().equals("true");
	}
	
	public String getFactoryClass() {
	    return m_factoryClass == null ? "" : m_factoryClass;
	}

	boolean isPooling()
	{
		return m_isPooling;
	}

	
	public String getDBDriver()
	{
		if (m_strDBDriver == null)
			return "";
		else
			return m_strDBDriver;
	}
	
	public String getDBURL()
	{
		if (m_strDBURL == null)
			return "";
		else
			return m_strDBURL;
	}
	public String getUsername()
	{
		if (m_strUsername == null)
			return "";
		else
			return m_strUsername;
	}
	void setDebugging(boolean val)
	{
		m_bShowDebugInfo = val;
	}

	// Get the Load Limit
	public int getLoadLimit()
	{
		return m_loadLimit;
	}

	// Get Connection Pool Size
	public int getPoolSize()
	{
		return m_poolSize;
	}

	public String getPassword()
	{
		if (m_strPassword == null)
			return "";
		else
			return m_strPassword;
	}
	
	
	boolean isDebugging()
	{
		return m_bShowDebugInfo;
	}

}

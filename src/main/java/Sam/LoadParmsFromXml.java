/*
 * Reads the connection parameters web_socket_port, maxthread and locktimeout from sam_parms.xml in
 * the working directory, and stores them as integers in static Parms fields. The constructor does
 * all the parsing and logs failures instead of throwing them. When a step fails, the fields
 * already set keep their new values and the rest stay unchanged.
 */
package Sam;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/***
 * Loads the read only connection parameters of this application from
 * sam_parms.xml. All parameters in here will be placed on the Parms class
 */
public class LoadParmsFromXml  
{
    public LoadParmsFromXml(boolean isServer)
    {
	try
	{
	    
	    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    // no external entities are resolved
	    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    // Entity references stay as reference nodes instead of being replaced by their text.
	    docBuilderFactory.setExpandEntityReferences(false);
	    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	    Document doc = docBuilder.parse(new File("sam_parms.xml"));
	    SamMain.logger.info("Loading sam_parms.xml");
	    doc.getDocumentElement().normalize();
	    
	    NodeList listOfConnectionParms = doc.getElementsByTagName("connection");
	    // Only the first connection element is read; if there is none, the lookups below fail and
	    // land in the generic catch.
	    Node connectionNode = listOfConnectionParms.item(0);
	    Element connectionElement = (Element) connectionNode;
	    String tmp = getTagValue("web_socket_port", connectionElement);
	    // A non-numeric value makes Integer.parseInt throw NumberFormatException, caught below,
	    // which stops the remaining parameters from loading.
	    Parms.web_socket_port = Integer.parseInt(tmp);
	    SamMain.logger.info("web_socket_port" + " is : " + Parms.web_socket_port);
	    tmp = getTagValue("maxthread", connectionElement);
	    Parms.max_thread = Integer.parseInt(tmp);
	    SamMain.logger.info("maxthread" + " are :" + Parms.max_thread);
	    tmp = getTagValue("locktimeout", connectionElement);
	    Parms.lockTimeout = Integer.parseInt(tmp);
	    SamMain.logger.info("lock timeout is :" + Parms.lockTimeout);
	}
	catch (SAXParseException err)
	{
	    SamMain.logger.warning("** Parsing error" + ", line " + err.getLineNumber() + ", uri " + err.getSystemId());
	    SamMain.logger.warning(" " + err.getMessage());
	}
	catch (SAXException e)
	{
	    // When the SAXException wraps another exception, the wrapped one is logged in its place.
	    Exception x = e.getException();
	    SamMain.logger.logException(((x == null) ? e : x));
	}
	catch (Exception t)
	{
	    SamMain.logger.logException(t);
	}
    }
    
    /*
     * Get Tag Values from XML
     */
    private static String getTagValue(String sTag, Element eElement)
    {
	// Takes the first matching tag's first child, its text node, so <maxthread>10</maxthread>
	// gives "10"; a missing or empty tag raises NullPointerException.
	NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
	Node nValue = nlList.item(0);
	return nValue.getNodeValue();
    }
}

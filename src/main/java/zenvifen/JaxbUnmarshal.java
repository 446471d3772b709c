/*
 * Reads an XML file into objects with JAXB. The constructor builds the JAXBContext once from the
 * given context path. Each getUnmarshalledObject call creates a fresh Unmarshaller and parses the
 * file from disk again.
 */
package zenvifen;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class JaxbUnmarshal {
	String filePath, context;
	JAXBContext jaxbContext;
	InputStream InpStr;
	ElvisLogger log;
	public JaxbUnmarshal(String filePath, String context, ElvisLogger log) {
		this.filePath = filePath;
		this.context = context;
		this.log = log;
		try {
			jaxbContext = JAXBContext.newInstance(context);
		} catch (JAXBException e) {
			log.logException(e);
		}
	}

	/**
	 * Returns null instead of throwing when parsing fails or the file is missing; the exception
	 * goes to the ElvisLogger.
	 */
	public Object getUnmarshalledObject() {
		Unmarshaller unmarshaller = null;
		Object objectJAXB = null;
		try {
			unmarshaller = jaxbContext.createUnmarshaller();
			objectJAXB = unmarshaller.unmarshal(new FileInputStream(this.filePath));
		} catch (JAXBException e) {
			log.logException(e);
		} catch (FileNotFoundException e) {
			log.logException(e);
		}	        	        
		return objectJAXB;
		
	}
	

}

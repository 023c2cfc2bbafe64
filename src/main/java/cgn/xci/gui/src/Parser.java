package cgn.xci.gui.src;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class unmarshalls xml-strings to java-objects and the other way round. 
 * This class realize the JAXB-interface.
 */

public class Parser {
	
	private static Logger logger = Logger.getLogger(Parser.class);

    /** JAXB-Context für die Mitelung zwischen UC und CSTA */	
	private static JAXBContext jc_uc = null;
	
	public Parser() {
	}
	
	/**
	 * Returns the JAXBContext for unmarshalling and marshalling functionality.
	 * @return JAXBContext for UC
	 */
	public static JAXBContext getJAXBContextForUc () {
		// If context creation failed earlier, jc_uc is still null, so creation is tried again on
		// the next call and null may be returned.
		if (jc_uc == null) {
			createJAXBContextForUc();
		}
		return jc_uc;
	}
	
	/**
	 * Creates the JAXB-Contexts for the notification service (between CSTA and UC).
	 * It generates the JAXBContext for the package cgn.msg.xml.xci.
	 */
	private synchronized static void createJAXBContextForUc () {
		try {
			// The context covers the classes of package cgn.msg.xml.xci. A JAXBException is only
			// logged and leaves jc_uc null.
			jc_uc = JAXBContext.newInstance ("cgn.msg.xml.xci");
		} catch (JAXBException e) {
			logger.fatal("createJAXBContextForUc(): JAXBContext could not created! ",e);
		}
	}
	
	/**
	 * Marshalls objects to xml Strings.
	 * It generates the JAXBContext if it was not created before.
	 * @param o Object should be marshalled to xml String.
	 * @return xml String of the object.
	 */
	public static String marshallObjectForUc (Object o) {

		// Stays null when marshalling fails, so callers must handle a null result.
		String xml = null;
		try {
			if (jc_uc == null)
				createJAXBContextForUc();
			
			Marshaller marshaller = jc_uc.createMarshaller();
			StringWriter strWriter = new StringWriter();
			marshaller.marshal(o, strWriter);		
			xml = strWriter.toString();
		    
		} catch (JAXBException e) {
			logger.error("marshallObjectForUc(): Marshalling object failed. Object: " + o.toString(), e);
		}
		
		return xml;
	}
	
	/**
	 * Unmarshalls xml String to objects.
	 * It generates the JAXBContext if it was not created before.
	 * @param obj Xml String or xml InputStream should be unmarshalled to object.
	 * @return Object.
	 */	
	public static Object unmarshallXmlForUc (Object obj) {
		Object o = null;
		
		try {
			if (jc_uc == null)
				createJAXBContextForUc();

			Unmarshaller unmarshaller = jc_uc.createUnmarshaller();
			
			// disables xml external entity (XXE) processing
			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This is an Apache Xerces feature name. A reader that does not recognise it throws,
			// the catch below logs it, and the method returns null.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			// Only a String or an InputStream is parsed. Any other type, including null, returns
			// null without a log entry.
			if (obj instanceof String) {
			    InputSource is = new InputSource(new StringReader((String) obj));
			    SAXSource source = new SAXSource(reader, is);		    
			    o = unmarshaller.unmarshal(source); 
			    
			} else if (obj instanceof InputStream) {	
				o = unmarshaller.unmarshal(new SAXSource(reader, new InputSource((InputStream)obj)));
			}
			
		} catch (Exception e) {
			// Every failure, including a rejected reader feature, ends here and yields null.
			logger.error("unmarshallXmlForUc(): Unmarshalling xml message failed. Xml: " + obj, e);
		}
				
		return o;	
	}		
	
}

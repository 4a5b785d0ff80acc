package org.ow2.odis.admin;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.xml.sax.SAXException;

/** validate content of XML files against all XML fragment rules.
*/
public interface IValidateXML {
    /**
     * validate the content 
     * @param document  document to validate
     * @throws SAXException inconsistency is detected
     * @throws JDOMException problem during creation of XMLReader
     */
    void validateDocument(Document document) throws SAXException, JDOMException;
}

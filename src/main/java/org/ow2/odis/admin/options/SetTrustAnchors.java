package org.ow2.odis.admin.options;

import java.net.URL;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.IAction;
import org.ow2.odis.admin.Launch;

/**
 * Command-line option that switches on trust anchors: actions() sets the flag when "-trustAnchors"
 * is seen, and postDeclare() then copies the TRUSTANCHORS entries of the configuration file into
 * the JSSE system properties.
 */
public class SetTrustAnchors implements IAction {

	/** id for TrustAnchor info into odis.xml file */
	private static final String CST_TRUSTANCHORS    = "TRUSTANCHORS";
	/** id of the KeyStore info TrustAnchor info into odis.xml file */
	private static final String CST_SSL_KEYSTORE    = "KEYSTORE";
	/** id of the TrustStore info TrustAnchor info into odis.xml file */
	private static final String CST_SSL_TRUSTSTORE    = "TRUSTSTORE";
	/** id of the debug info TrustAnchor info into odis.xml file */
	private static final String CST_DEBUG    = "DEBUG";
	/** id of the value info TrustAnchor info into odis.xml file */
	private static final String CST_VALUE = "value";
	/** id of the password info TrustAnchor info into odis.xml file */
	private static final String CST_PASSWORD = "password";

	/** active or desactive the use of the trust anchor */
	private boolean useTrustAnchor = false;
	
	private static final Logger LOGGER = Monolog.initialize().getLogger(SetTrustAnchors.class.getName());

	/**
	 * initialize all the property for the trust anchors.
	 * The function parse the file \"odis.xml\".
	 * for more information of the file formalism look \"odis/odis.xml\" file.
	 * All the information must be present and 
	 * correctly formated into the \"odis.xml\" file 
	 * to initialize the ssl trust anchors.
	 */
	public void postDeclare() {
		// Without the option nothing is read, and the existing SSL system properties stay as they
		// are.
		if (useTrustAnchor) {
			LOGGER.log(BasicLevel.WARN, "trust anchor have been requested");
			Properties prop = System.getProperties();
			try {
				// The classpath is tried first; only if that fails is the name parsed as a URL. A
				// name that is not a valid URL throws MalformedURLException, which ends in the
				// generic warning below.
				URL url = SetTrustAnchors.class.getResource("/"+Launch.ODIS_CFG);
				if (url == null) {
					url = new URL(Launch.ODIS_CFG); 
				}
				//prend un fichier fourni en entree
				SAXBuilder builder = new SAXBuilder();
				// do not resolve external entities
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				//creer un document jdom
				Document doc = builder.build(url.openStream());
				//recupere la racine du document
				Element root = doc.getRootElement();
				Element trustAnchor = root.getChild(CST_TRUSTANCHORS);
				// A file with no TRUSTANCHORS element sets nothing and logs no error.
				if (trustAnchor != null) {
					// Becomes true only when a KEYSTORE or DEBUG element is present, and decides
					// whether the error below is logged.
					boolean setting = false;
					Element sslKeystore = trustAnchor.getChild(CST_SSL_KEYSTORE);
					if (sslKeystore != null) {
						setting = true;
						// Properties is a Hashtable and rejects null values, so a missing value or
						// password attribute throws NullPointerException, which is reported as a
						// bad file. These properties must be set before the default SSL context is
						// first created, because it reads them only once.
						prop.put("javax.net.ssl.keyStore", sslKeystore.getAttributeValue(CST_VALUE));
						prop.put("javax.net.ssl.keyStorePassword", sslKeystore.getAttributeValue(CST_PASSWORD));
					} else {
						LOGGER.log(BasicLevel.WARN, "no ssl keystore set");
					}
					Element sslTrustStore = trustAnchor.getChild(CST_SSL_TRUSTSTORE);
					if (sslTrustStore != null) {
						prop.put("javax.net.ssl.trustStore", sslTrustStore.getAttributeValue(CST_VALUE));
						prop.put("javax.net.ssl.trustStorePassword", sslTrustStore.getAttributeValue(CST_PASSWORD));
					} else {
						LOGGER.log(BasicLevel.WARN, "no ssl truststore set");
					}
					Element debug = trustAnchor.getChild(CST_DEBUG);
					if (debug != null) {
						setting = true;
						prop.put("javax.net.debug", debug.getAttributeValue(CST_VALUE));
					} else {
						LOGGER.log(BasicLevel.WARN, "no debug set");
					}
					if (!setting) {
						StringBuffer err = new StringBuffer(CST_TRUSTANCHORS_DEF);
						err.append(" option is request but no trust anchors information found into \"");
						err.append(Launch.ODIS_CFG);
						err.append("\" file.");
						LOGGER.log(BasicLevel.ERROR, err.toString());
					}
				}
			} catch (JDOMException e) {
				// Only a malformed XML document reaches this branch. Missing files, I/O errors,
				// bad URLs and missing attributes fall into the next one.
				LOGGER.log(BasicLevel.ERROR, "Init of trus anchors failed", e);
			} catch (Exception e) {
				StringBuffer warn = new StringBuffer("No or bad file \"");
				warn.append(Launch.ODIS_CFG);
				warn.append("\" present into classpath.");
				LOGGER.log(BasicLevel.WARN, warn.toString());
			}
		}
	}
	
	/** TrustAnchors-option */
	private static final String CST_TRUSTANCHORS_DEF    = "-trustAnchors";

	/**
	 * When args[index] is the option, it is consumed and the next index is returned; otherwise
	 * index is returned unchanged. index must be within args.
	 */
	public int actions(int index, String args[]) {
		if (CST_TRUSTANCHORS_DEF.equals(args[index])) {
			index++;
			useTrustAnchor = true;
        }
		return(index);
	}

	public String getDescriptions(){
		return "-trustAnchors        : enable the trust anchor informations contain into odis.xml.";
	}
	
}

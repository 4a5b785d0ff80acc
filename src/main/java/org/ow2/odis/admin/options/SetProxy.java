/*
 * Copies proxy settings from the Launch.ODIS_CFG file into the JVM system properties when "-proxy"
 * is given. actions only sets a flag. postDeclare parses that file again by itself, finds PROXY
 * under its root, and copies the host and port attributes of each HTTP, HTTPS or SOCKS child it
 * finds into the matching properties.
 */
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
 * Management of the change of the proxy default values.
 */
public class SetProxy implements IAction {

	// ##################################################
	// Constants
	// ##################################################
	private static final String CST_PROXY = "-proxy";
	/**
	 * Names looked up in the file: PROXY under the root, HTTP, HTTPS and SOCKS under PROXY, each
	 * with host and port attributes.
	 */
	private static final String CST_PROXY_DEF = "PROXY";
	private static final String CST_PROXY_HOST = "host";
	private static final String CST_PROXY_PORT = "port";
	private static final String CST_PROXY_HTTP = "HTTP";
	private static final String CST_PROXY_HTTPS = "HTTPS";
	private static final String CST_PROXY_SOCKS = "SOCKS";
	
	/**
	 * Set by "-proxy", which takes no value, so actions advances the index by one only.
	 */
	private boolean useProxy = false;
	
	private static final Logger LOGGER = Monolog.initialize().getLogger(SetProxy.class.getName());
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#actions(int, java.lang.String[])
	 */
	public int actions(int index, String[] arg) {
		// use proxy
		if (CST_PROXY.equals(arg[index])) {
			index++;
			useProxy = true;
		}
		return index;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#getDescriptions()
	 */
	public String getDescriptions() {
		return "-proxy        : enable the proxy informations contain into odis.xml.";
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#postDeclare()
	 */
	public void postDeclare() {
		if (useProxy) {
			LOGGER.log(BasicLevel.WARN, "proxy have been requested");
			Properties prop = System.getProperties();
			try {
				// The name is first looked up from the classpath root, so "odis.xml" becomes
				// "/odis.xml"; only when that fails is it parsed as a URL string.
				URL url = SetProxy.class.getResource(new StringBuffer().append("/").append(Launch.ODIS_CFG).toString());
				if (url == null) {
					// Not found in the classloader => then try it as a url
					url = new URL(Launch.ODIS_CFG);
			    }
				
				SAXBuilder builder = new SAXBuilder();
				// external entities are not resolved
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	Document doc = null;

				// Reads the configuration from the url
				doc = builder.build(url.openStream());

		    	Element root = doc.getRootElement();
		    	Element proxy = root.getChild(CST_PROXY_DEF);
		    	// With no PROXY element nothing is set and nothing is logged; the warnings and the
		    	// error below apply only when PROXY exists.
		    	if (proxy != null) {
		    		boolean setting = false;
		    		Element http = proxy.getChild(CST_PROXY_HTTP);
		    		if (http != null) {
		    			setting = true;
		    			prop.put("http.proxySet", "true");
		    			// Properties.put rejects a null value, so a missing host or port attribute
		    			// throws, and the general handler below catches it.
		    			prop.put("http.proxyHost", http.getAttributeValue(CST_PROXY_HOST));
		    			prop.put("http.proxyPort", http.getAttributeValue(CST_PROXY_PORT));
		    		} else {
						LOGGER.log(BasicLevel.WARN, "no http proxy set");
		    		}
		    		Element https = proxy.getChild(CST_PROXY_HTTPS);
		    		if (https != null) {
		    			setting = true;
		    			prop.put("https.proxySet", "true");
		    			prop.put("https.proxyHost", https.getAttributeValue(CST_PROXY_HOST));
		    			prop.put("https.proxyPort", https.getAttributeValue(CST_PROXY_PORT));
		    		} else {
						LOGGER.log(BasicLevel.WARN, "no https proxy set");
		    		}
		    		Element socks = proxy.getChild(CST_PROXY_SOCKS);
		    		if (socks != null) {
		    			setting = true;
		    			prop.put("socksProxyHost", socks.getAttributeValue(CST_PROXY_HOST));
		    			prop.put("socksProxyPort", socks.getAttributeValue(CST_PROXY_PORT));
		    		} else {
						LOGGER.log(BasicLevel.WARN, "no SOCK proxy set");
		    		}
		    		
		    		// setting stays false only when PROXY has none of the three children, as with
		    		// an empty <PROXY/>.
		    		if (! setting) {
		    			StringBuffer err = new StringBuffer("-proxy option ");
		    			err.append("is request but ");
		    			err.append("no proxy information found into \"");
		    			err.append(Launch.ODIS_CFG).append("\" file.");
		
						LOGGER.log(BasicLevel.ERROR, err.toString());
		    		}
		    	}
			} catch (JDOMException e) {
				LOGGER.log(BasicLevel.ERROR, "Init of proxy failed", e);
			} catch (Exception e) {
				StringBuffer warn = new StringBuffer("No or bad file \"");
				warn.append(Launch.ODIS_CFG).append("\" present into classpath.");
				LOGGER.log(BasicLevel.WARN, warn.toString());
			}
		}
	}

}

package org.ow2.odis.admin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.engine.FWEvent;
import org.ow2.odis.engine.IProceed;

/**
 * implementation of IProceed for the "Administration interaction". The
 * commands <b>GET XML</b>, <b>GET FULL XML</b> and <b>ADD XML</b> are
 * provided. <b>GET XML</b> and <b>GET FULL XML</b> return the XML
 * representation of the current configuration of ODIS components;
 * <b>ADD XML</b> adds the XML following the command to the configuration.
 */
public class Admin implements IProceed {

    /** it's the "GET XML" string command */
    final static String GET_XML_INFO = "GET XML";
    /** it's the "ADD XML" string command */
    final static String ADD_XML = "ADD XML";
    /** it's the "GET FULL XML" string command */
    final static String GET_FULL_XML_INFO = "GET FULL XML";

    /**
     * default constructor
     */
    public Admin() {
    }

    /**
     * this method is invoked during proceeding of this Admin Interaction.
     * 
     * @param obj
     *            the String containing the command of the administrator
     * @return List which have as only 1 element which is a String containing
     *         the XML representation of the current configuration of ODIS for
     *         <b>GET XML</b> and <b>GET FULL XML</b>, or "OK" for
     *         <b>ADD XML</b>; empty for an unknown command.
     */
    public List proceed(Object obj) {
	List result = new ArrayList();
	String toProceed = (String) obj;
	if (toProceed != null) {
	    try {

		if (GET_XML_INFO.equals(toProceed)) {
		    Domain domainMgr = Domain.getInstance();
		    result.add(domainMgr.exportXML());
		}
		if (GET_FULL_XML_INFO.equals(toProceed)) {
		    Domain domainMgr = Domain.getInstance();
		    result.add(domainMgr.exportFullXML());
		}
		if (toProceed.startsWith(ADD_XML)) {
		    String domain = toProceed.substring(ADD_XML.length());
		    Domain domainMgr = Domain.getInstance();
		    domainMgr.initByString(domain);
		    StringBuffer message = new StringBuffer("OK");
		    result.add(message.toString());
		}

	    } catch (IOException e) {
		LOGGER.log(BasicLevel.ERROR, "IOException", e);
		throw new RuntimeException(e);
	    }
	}

	return result;
    }

    /**
     * dummy method to respect interface IProceed
     */
    public void close() {
    }

    /**
     * dummy method to respect interface IProceed
     */
    public boolean init(String stringConfig) {
	return true;
    }

    /**
     * dummy method to respect interface IProceed
     */
    public void notifyFWEvent(FWEvent event) {
    }

    // ---------------------------------------
    // - private field
    // ---------------------------------------

    /** monolog logger. */
    private static final Logger LOGGER = Monolog.initialize().getLogger(Admin.class.getName());
}

package org.ow2.odis.domain;

import java.io.IOException;

/**
 * This interface specify the methods to manage a Odis domain from an JMX
 * client. The requests of this interface are applied on a Domain instance.
 */
public interface DomainMBean {

    /**
     * Method used to initialize this domain with xml string
     *
     * @param xmlDomain A String which represent a domain in xml
     */
    void initByString(String xmlDomain);

    /**
     * Retrieve the version information of the domain
     * @return the version information
     */
    String getInfoVersion();

    /**
     * Export this domain in an XML stream
     *
     * @return the export string
     * @throws IOException Export Exceptiion
     */
    String exportXML() throws IOException;

    /**
     * Export this domain in an XML stream
     *
     * @return the export string
     * @throws IOException Export Exceptiion
     */
    String exportFullXML() throws IOException;

    /**
     * Retrieve the name of the domain
     *
     * @return the name of the domain
     */
    String getName();

    /**
     * Retrieve the path of the domain
     *
     * @return the path of the domain
     */
    String getPath();
}

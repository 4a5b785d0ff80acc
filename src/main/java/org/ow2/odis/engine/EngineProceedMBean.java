package org.ow2.odis.engine;

/**
 * Management view of the proceed engine with a single writable property.
 */
public interface EngineProceedMBean {

    /**
     * Changes the value of node attribute
     */
    void setProceedProperty(String value);

}

package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import org.jdom.Element;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.port.PortOut;
import org.ow2.odis.util.CheckUtilities;

/**
 * This classe is generaly used to store a message type(to or hold in a workflow
 * or a portIn.
 */
public class ToAttribute extends AbstractAttribute {

    /**
     * Constructor.
     * @param parent Object to keep from which this object has a link
     */
    public ToAttribute(final AbstractAttribute parent) {
        super(parent);
    }

    /**
     * {@link IType}.
     */
    private String strType = null;

    /**
     * Routing characteristic for this To.
     */
    private String routing = null;

    /**
     * Name of link used for this To.
     */
    private String link = null;

    /**
     * Outport object which make a link with this To.
     */
    private PortOut portOut = null;

    /**
     * {@inheritDoc}
     * @see org.ow2.odis.model.AbstractAttribute#setter(org.jdom.Element)
     */
    public void setter(final Element declaration) {
        Element element;
        if (declaration != null) {
            // JDOM returns the live child list, so removing an entry also detaches it from
            // declaration. Whatever remains after TYPE and ROUTING are taken out is reported as
            // unused.
            final List lsUnusedProperties = declaration.getChildren();

            // Unlike TYPE and ROUTING, link is replaced on every call and becomes null when the
            // attribute is absent.
            link = declaration.getAttributeValue("link");

            // TYPE part
            element = declaration.getChild("TYPE");
            if (element != null) {
                // The current value is the default, so a TYPE element without a value attribute
                // keeps what an earlier call set.
                strType = element.getAttributeValue("value", strType);
                lsUnusedProperties.remove(element);
            }

            // ROUTING part
            element = declaration.getChild("ROUTING");
            if (element != null) {
                routing = element.getAttributeValue("value", routing);
                lsUnusedProperties.remove(element);
            }

            // warning for extra xml key
            CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
        }
    }

    /**
     * Return the identifier of this To.
     * @return Returns the routing when set, else the strType.
     */
    public String getId() {
        String result;
        // A null or empty routing falls back to strType. For example, routing "" with type "T"
        // gives "T", while routing "R" gives "R".
        if ("".equals(getRouting()) || getRouting() == null) {
            result = strType;
        } else {
            result = getRouting();
        }
        return result;
    }

    /**
     * Return the link.
     * @return Returns the link.
     */
    public String getLink() {
        return link;
    }

    /**
     * Return the routing.
     * @return Returns the routing.
     */
    public String getRouting() {
        return routing;
    }

    /**
     * Return the strType.
     * @return Returns the strType.
     */
    public String getStrType() {
        return strType;
    }

    /**
     * {@inheritDoc}
     * @see java.io.IOException
     * @see org.ow2.odis.model.AbstractAttribute#writeXML(java.io.OutputStream,
     *      boolean)
     */
    public void writeXML(final OutputStream out, final boolean full) throws IOException {
        // link and strType are appended as they are, so a null field is written as the text null.
        out.write(new StringBuffer().append(
                "      <TO link=\"").append(link).append("\">").append(Const.EOL) .toString() .getBytes());

        out.write(new StringBuffer().append("         <TYPE value=\"").append(strType).append("\"/>")
                .append(Const.EOL).toString().getBytes());

        writeXMLUtilities(out, 3, "ROUTING", routing, "", false);

        out.write(new StringBuffer().append("      </TO>").append(Const.EOL).toString().getBytes());
    }

    /**
     * Check properties for this attribute. No thing to do here. {@link IType}.
     * @see org.ow2.odis.model.AbstractAttribute#checkProperties()
     */
    public void checkProperties() throws OdisAttributeException {
    }

    /**
     * Return the portOut.
     * @return Returns the portOut.
     */
    public PortOut getPortOut() {
        return portOut;
    }

    /**
     * Set the portOut.
     * @param portOut The portOut to set.
     */
    public void setPortOut(final PortOut portOut) {
        this.portOut = portOut;
    }

    /**
     * {@inheritDoc}
     * @see org.ow2.odis.model.AbstractAttribute#getPName()
     */
    public String getPName() {
        // For example, parent name "wf" and id "T" give "wf.portOut_T". Because the name depends
        // on getId, setting a routing changes it.
        final StringBuffer buffer = new StringBuffer(getParent().getPName());
        buffer.append(".");
        buffer.append("portOut_");
        buffer.append(getId());

        return buffer.toString();
    }

    /**
     * {@inheritDoc} 
     */
    public boolean equals(final Object obj) {
        boolean result = false;
        ToAttribute copy = null;
        try {
            copy = (ToAttribute) obj;
        } catch (final ClassCastException e) {
            return false;
        }
        if (copy == null) {
            return false;
        }

        // Only strType, routing and link take part. portOut and the parent are ignored.
        result = Objects.equals(copy.strType, this.strType);
        result &= Objects.equals(copy.routing, this.routing);
        result &= Objects.equals(copy.link, this.link);

        return result;
    }

}

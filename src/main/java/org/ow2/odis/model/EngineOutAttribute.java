/*
 * Holds the output side of a node's configuration: a policy class name and version, BUFFER_OUT
 * declarations keyed by id, and TO declarations grouped into lists by id. setter reads POLICY and
 * the BUFFER_OUT children, and addTo adds the TO sections one by one. checkProperties needs
 * setEngineOut to have been called first, because it uses the engine to build buffers and ports.
 * It creates the policy, checks every buffer and TO, and wires each linked TO to a buffer, a
 * connection and the routing. writeXML writes the model back out, including any buffers that
 * checkProperties created.
 */
package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.bufferOut.BufferOut;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.engine.EngineOut;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.policy.AbstractPolicy;
import org.ow2.odis.policy.RoundRobinPolicy;
import org.ow2.odis.port.PortOut;
import org.ow2.odis.util.CheckUtilities;
import org.ow2.odis.util.TraceException;

/**
 * Both maps are public and are filled only by addBufferOut, addTo and checkProperties; a
 * BufferOutAttribute and its TO lists share the same id key.
 */
public class EngineOutAttribute extends AbstractAttribute {
    /**
     * Policy pour la gestion des objects en sortie. Par defaut, une information
     * circulaire
     */
    private String policy = RoundRobinPolicy.class.getName();

    /**
     * instance de la policy
     */
    private AbstractPolicy policyInstance;

    /**
     * Liste des attributs BufferOutAttribute. Cle, id du bufferOutAttribute
     * Element, BufferOutAttribute
     */
    public final Map mapIdBufferOutAttribute = new HashMap();

    /**
     * Liste des attributs ToAttribute. Cle, id du bufferOutAttribute Element,
     * liste de ToAttribute
     */
    public final Map mapIdToLsAttribute = new HashMap();

    /**
     * Permet l'accès aux services du model.
     */
    private EngineOut engineOut;

    public EngineOutAttribute(AbstractAttribute parent) {
        super(parent);
    }

    /**
     * Lit la propriété POLICY et les sections BUFFER_OUT de la déclaration.
     * 
     * @param declaration Element
     */
    public void setter(final Element declaration) {
        // Each child that the code below does not remove from this list is reported as unused at
        // the end, so an unknown tag such as a misspelled POLICY only produces a report and no
        // exception.
        List lsUnusedProperties = declaration.getChildren();
        if (declaration != null) {
            Element element = declaration.getChild("POLICY");
            if (element != null) {
                policy = element.getAttributeValue("value", policy);
                classVersion = element.getAttributeValue("version", classVersion);
            }
            lsUnusedProperties.remove(element);
            // Each BUFFER_OUT child is parsed into its own BufferOutAttribute, and any number of
            // them is accepted.
            List lsElements = declaration.getChildren("BUFFER_OUT");
            for (Iterator itElement = lsElements.iterator(); itElement.hasNext();) {
                element = (Element) itElement.next();
                addBufferOut(element);
            }
            // The BUFFER_OUT elements are copied into an array first, so the removals below do not
            // run while iterating over lsElements.
            Object[] tbElements = lsElements.toArray();
            for (int i = 0; i < tbElements.length; i++) {
                element = (Element) tbElements[i];
                lsUnusedProperties.remove(element);
            }
        }
        CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
    }

    /**
     * Ajoute une section TO, regroupée avec les autres TO de même id.
     */
    public void addTo(final Element declaration) {
        // The TO section is parsed before grouping, because its id is the grouping key.
        ToAttribute toAttribut = new ToAttribute(this);
        toAttribut.setter(declaration);
        // The first TO with a given id creates its list and later ones append to it; two TOs with
        // id "a" end up in one list of two entries.
        List lsAttribut = (List) mapIdToLsAttribute.get(toAttribut.getId());
        if (lsAttribut == null) {
            // The lookup is repeated under the lock so that two callers racing on a new id do not
            // each put a separate list.
            synchronized (this) {
                lsAttribut = (List) mapIdToLsAttribute.get(toAttribut.getId());
                if (lsAttribut == null) {
                    lsAttribut = new ArrayList();
                    mapIdToLsAttribute.put(toAttribut.getId(), lsAttribut);
                }
            }
        }
        lsAttribut.add(toAttribut);
    }

    /**
     * Ajoute une section BUFFER_OUT à partir de sa déclaration.
     */
    public void addBufferOut(final Element declaration) {
        BufferOutAttribute bufferOutAttribut = new BufferOutAttribute(this);
        bufferOutAttribut.setter(declaration);
        // A later BUFFER_OUT with the same id replaces the earlier one in the map.
        mapIdBufferOutAttribute.put(bufferOutAttribut.getId(), bufferOutAttribut);
    }

    /**
     * ENGINE_OUT is written only when full is true, the policy is not the default or at least one
     * BUFFER_OUT exists; POLICY as in ENGINE_IN. TO sections follow outside it, grouped by id in
     * HashMap order. BUFFER_OUTs created by checkProperties are written too.
     */
    public void writeXML(OutputStream out, boolean full) throws IOException {
        // With full false, the default round-robin policy and no buffers, nothing is written for
        // ENGINE_OUT, but the TO sections below are still written.
        if (full || mapIdBufferOutAttribute.size() > 0 || !RoundRobinPolicy.class.getName().equals(policy)) {
            out.write(new StringBuffer().append("      <ENGINE_OUT>").append(Const.EOL).toString().getBytes());
            if (full || !RoundRobinPolicy.class.getName().equals(policy)) {
                out.write(new StringBuffer().append("         <POLICY value=\"").append(policy).append("\" ")
                        .toString().getBytes());
                writeXMLVersion(out, classVersion, full);
                out.write(new StringBuffer().append("/>").append(Const.EOL).toString().getBytes());
            }
            // Buffers are written in HashMap order, not in declaration order.
            for (Iterator itBufferOuts = mapIdBufferOutAttribute.values().iterator(); itBufferOuts.hasNext();) {
                BufferOutAttribute bufferOutAttribut = (BufferOutAttribute) itBufferOuts.next();
                bufferOutAttribut.writeXML(out, full);
            }
            out.write(new StringBuffer().append("      </ENGINE_OUT>").append(Const.EOL).toString().getBytes());
        }
        for (Iterator itLsTos = mapIdToLsAttribute.values().iterator(); itLsTos.hasNext();) {
            for (Iterator itTos = ((List) itLsTos.next()).iterator(); itTos.hasNext();)
                ((ToAttribute) itTos.next()).writeXML(out, full);
        }
    }

    public void createPolicyInstance() throws OdisAttributeException {
        // The instance is created at most once; after a successful call, further calls do nothing.
        if (this.policyInstance == null) {
            AbstractPolicy result = null;
            try {
                result = (AbstractPolicy) CheckUtilities.createInstance(policy, classVersion, "policy", LOGGER);
            } catch (ClassCastException e) {
                StringBuffer buff = new StringBuffer("policy class \"");
                buff.append(policy);
                buff.append("\" at version \"");
                buff.append(classVersion);
                buff.append("\" is invalid");
                LOGGER.log(BasicLevel.ERROR, buff.toString());
                throw new OdisAttributeException(buff.toString(), e);
            }
            this.policyInstance = result;
        }
    }

    public AbstractPolicy getPolicyInstance() {
        // Valid only after createPolicyInstance has succeeded, which happens through
        // checkProperties.
        if (policyInstance == null) {
            throw new RuntimeException("Bad use! policy is not already created");
        }
        return policyInstance;
    }

    /**
     * Retourne les toAttributes définis pour cette sortie.
     */
    public List getLsTo() {
        // Builds a new flat list on every call: ids follow HashMap order, and within an id the TOs
        // keep the order in which addTo was called.
        List lsTo = new ArrayList();
        Iterator itLsTos = mapIdToLsAttribute.values().iterator();
        while (itLsTos.hasNext()) {
            List lsTos = (List) itLsTos.next();
            Iterator itTos = lsTos.iterator();
            while (itTos.hasNext())
                lsTo.add(itTos.next());
        }
        return lsTo;
    }

    /**
     * Check les éléments de init. policy est forcement non null.
     * 
     * @throws OdisAttributeException
     */
    public void checkProperties() throws OdisAttributeException {
        // Errors are collected rather than thrown, so one bad section does not hide the others;
        // they are all thrown together at the end.
        List lsExceptions = new ArrayList();
        try {
            createPolicyInstance();
        } catch (OdisAttributeException e1) {
            lsExceptions.add(e1.getMessage());
        }
        for (Iterator itBufferOutAttribut = mapIdBufferOutAttribute.values().iterator(); itBufferOutAttribut
                .hasNext();) {
            BufferOutAttribute bufferOutAttribute = (BufferOutAttribute) itBufferOutAttribut.next();
            // The node's persistence flag is pushed into each declared buffer before that buffer
            // is checked.
            bufferOutAttribute.setPersistant(engineOut.getNode().attribute.isPersistant());
            try {
                bufferOutAttribute.checkProperties();
            } catch (OdisAttributeException e1) {
                lsExceptions.add(e1.getMessage());
            }
        }
        Iterator itLsTos = mapIdToLsAttribute.values().iterator();
        while (itLsTos.hasNext()) {
            List lsTos = (List) itLsTos.next();
            Iterator itTos = lsTos.iterator();
            while (itTos.hasNext()) {
                ToAttribute toAttribut = (ToAttribute) itTos.next();
                try {
                    toAttribut.checkProperties();
                } catch (OdisAttributeException e) {
                    lsExceptions.add(e.getMessage());
                }
                String link = toAttribut.getLink();
                // A null result means the TO names a link that no connection section declares.
                AbstractConnectionAttribute cnxAttribute = ConnectionManager.getCnxAttribute(link);
                if (cnxAttribute != null) {
                    String id = toAttribut.getId();
                    BufferOutAttribute bufferOutAttribute = (BufferOutAttribute) mapIdBufferOutAttribute.get(id);
                    // A TO whose id has no declared BUFFER_OUT gets a default buffer, taking its
                    // type and routing from that TO; other TOs with the same id then reuse it.
                    if (bufferOutAttribute == null) {
                        bufferOutAttribute = new BufferOutAttribute(this);
                        bufferOutAttribute.setTypeObject(toAttribut.getStrType());
                        bufferOutAttribute.setRouting(toAttribut.getRouting());
                        bufferOutAttribute.setPersistant(engineOut.getNode().attribute.isPersistant());
                        mapIdBufferOutAttribute.put(id, bufferOutAttribute);
                        LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append(" create a bufferOutAttribut with ").append(
                                "default value for ").append(toAttribut.getId()).toString());
                    }
                    // This runs once for every linked TO, so an id shared by several TOs reaches
                    // the buffer manager several times.
                    engineOut.getBufferOutManager().createBufferOut(bufferOutAttribute);
                    BufferOut bufferOut = engineOut.getBufferOutManager().getBufferOut(bufferOutAttribute.getId());
                    PortOut portOut = engineOut.getPortFactory().getPortOut(toAttribut);
                    // A contextual buffer gets a contextual connection and never becomes a policy
                    // element; only non-contextual buffers are offered to the policy.
                    if (bufferOutAttribute.isContextual()) {
                        portOut.setConnectionOut(ConnectionManager.getInstance().getContextualConnectionOut(
                                engineOut.getNodeName(), cnxAttribute));
                    } else {
                        portOut.setConnectionOut(ConnectionManager.getInstance().getConnectionOut(engineOut.getNodeName(),
                                cnxAttribute));
                        // This is skipped if the policy could not be created, because that error
                        // is already in the list.
                        if (policyInstance != null) {
                            policyInstance.addPolicyElement(bufferOut);
                        }
                    }
                    // The port is registered with the routing under the TO's id, the same key that
                    // the buffer uses.
                    engineOut.getRouting().addPortOut(id, portOut);
                } else {
                    // For a missing link no buffer or port is created for this TO; the error is
                    // logged and also collected.
                    StringBuffer buff = new StringBuffer("");
                    buff.append("Link \"");
                    buff.append(link);
                    buff.append("\" declared into to section To of node \"");
                    buff.append(engineOut.getNode().getName());
                    buff.append("\" is lacking in connection section");
                    LOGGER.log(BasicLevel.ERROR, buff.toString());
                    lsExceptions.add(buff.toString());
                }
            }
        }
        if (!lsExceptions.isEmpty()) {
            String errors = TraceException.formatListException(lsExceptions);
            throw new OdisAttributeException(errors);
        }
    }

    /**
     * @param engineOut L'engineOut à cet EngineOutAttribute.
     */
    public void setEngineOut(final EngineOut engineOut) {
        this.engineOut = engineOut;
    }

    /**
     * A parent name of "node1" gives "node1.engineOut".
     */
    public String getPName() {
        StringBuffer buffer = new StringBuffer(this.getParent().getPName());
        buffer.append(".");
        buffer.append("engineOut");
        return buffer.toString();
    }

    /**
     * Two attributes are equal when their policy, version, buffer map and TO lists all match; the
     * engine reference is not compared.
     */
    public boolean equals(Object obj) {
        boolean result = false;
        EngineOutAttribute copy = null;
        if (obj == null) {
            return false;
        }
        try {
            copy = (EngineOutAttribute) obj;
        } catch (ClassCastException e) {
            return false;
        }
        result = copy.policy.equals(this.policy);
        result &= copy.classVersion.equals(this.classVersion);
        result &= copy.mapIdBufferOutAttribute.equals(this.mapIdBufferOutAttribute);
        result &= copy.mapIdToLsAttribute.equals(this.mapIdToLsAttribute);
        return result;
    }
}

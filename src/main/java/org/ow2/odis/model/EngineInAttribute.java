package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.engine.EngineIn;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.policy.AbstractPolicy;
import org.ow2.odis.policy.RoundRobinPolicy;
import org.ow2.odis.port.PortIn;
import org.ow2.odis.util.CheckUtilities;
import org.ow2.odis.util.TraceException;

/**
 * Configuration of an ENGINE_IN section: the input policy, the mailbox limits and the FROM
 * sections. The limits stay as the declared strings until checkProperties parses them, so writeXML
 * can write back exactly what was read.
 */
public class EngineInAttribute extends AbstractAttribute {
    /**
     * Policy pour la gestion des objects en entrée. Par defaut, une information
     * circulaire
     */
    private String policy = RoundRobinPolicy.class.getName();

    /**
     * instance de la policy
     */
    private AbstractPolicy policyInstance;

    /**
     * Liste des sections From sous formes d'attributs
     */
    private final List lsFromAttributs;

    /** engineIn permettant l'accès au model. */
    private EngineIn engineIn = null;

    /**
     * Seuil maximal de message toléré dans les mailbox (sous cette forme de
     * String !!!). Par defaut, nous etablissons le seuil à 5000
     */
    private String strNumberOfObjectMax = "5000";

    /**
     * seuil maximal de message de message toléré dans les mailbox (sous cette
     * forme d'int !!!)
     */
    private int numberOfObjectMax;

    /**
     * Seuil maximal de byte toléré dans les mailbox (sous cette forme de String
     * !!!). Par defaut, nous etablissons le seuil à 1000000
     */
    private String strSizeByteMax = "1000000";

    /** seuil maximal de byte toléré dans les mailbox (sous cette forme long!!!) */
    private long sizeByteMax;

    /**
     * The FROM list is created once here and only grows, through addFrom.
     */
    public EngineInAttribute(final AbstractAttribute parent) {
        super(parent);
        lsFromAttributs = new ArrayList();
    }

    /**
     * Lit les propriétés POLICY, NUMBER_OBJECT_MAX et SIZE_BYTE_MAX de la
     * déclaration.
     */
    public void setter(final Element declaration) {
        // JDOM returns a live list. Removing each recognised child leaves only the unknown
        // properties, which are reported at the end.
        List lsUnusedProperties = declaration.getChildren();
        if (declaration != null) {
            Element element = declaration.getChild("POLICY");
            if (element != null) {
                // A missing attribute keeps the current value, so the defaults survive a partial
                // declaration.
                policy = element.getAttributeValue("value", policy);
                classVersion = element.getAttributeValue("version", classVersion);
                lsUnusedProperties.remove(element);
            }
            element = declaration.getChild("NUMBER_OBJECT_MAX");
            if (element != null) {
                strNumberOfObjectMax = element.getAttributeValue("value", strNumberOfObjectMax);
                lsUnusedProperties.remove(element);
            }
            element = declaration.getChild("SIZE_BYTE_MAX");
            if (element != null) {
                strSizeByteMax = element.getAttributeValue("value", strSizeByteMax);
                lsUnusedProperties.remove(element);
            }
        }
        CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
    }

    /**
     * The policy is built only on the first call. Later calls keep that instance even if policy or
     * classVersion changed since. A class that loads but is not an AbstractPolicy fails the cast.
     * It is logged and rethrown as OdisAttributeException.
     */
    public void createPolicyInstance() throws OdisAttributeException {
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

    /**
     * Ajoute une section FROM à partir de sa déclaration.
     */
    public void addFrom(final Element declaration) {
        // Each FROM is parsed at once and appended. Identical declarations are not merged.
        FromAttribute fromAttribut = new FromAttribute(this);
        fromAttribut.setter(declaration);
        lsFromAttributs.add(fromAttribut);
    }

    /**
     * Retourne le nom du parametre policy utilisé.
     * 
     * @return Returns the policy.
     */
    public String getPolicy() {
        return policy;
    }

    /**
     * FROM sections are written before ENGINE_IN, as siblings rather than children. When full is
     * false, a value equal to its default is left out. The test compares strings, so "05000" is
     * still written.
     */
    public void writeXML(OutputStream out, boolean full) throws IOException {
        Iterator itFroms = lsFromAttributs.iterator();
        while (itFroms.hasNext()) {
            FromAttribute fromAttribut = (FromAttribute) itFroms.next();
            fromAttribut.writeXML(out, full);
        }
        out.write(new StringBuffer().append("      <ENGINE_IN>").append(Const.EOL).toString().getBytes());
        if (full || !RoundRobinPolicy.class.getName().equals(policy)) {
            out.write(new StringBuffer().append("         <POLICY value=\"").append(policy).append("\" ")
                    .toString().getBytes());
            writeXMLVersion(out, classVersion, full);
            out.write(new StringBuffer().append("/>").append(Const.EOL).toString().getBytes());
        }
        if (full || !strNumberOfObjectMax.equals("5000")) {
            out.write(new StringBuffer().append("         <NUMBER_OBJECT_MAX value=\"").append(strNumberOfObjectMax)
                    .append("\"/>").append(Const.EOL).toString().getBytes());
        }
        if (full || !strSizeByteMax.equals("1000000")) {
            out.write(new StringBuffer().append("         <SIZE_BYTE_MAX value=\"").append(strSizeByteMax).append(
                    "\"/>").append(Const.EOL).toString().getBytes());
        }
        out.write(new StringBuffer().append("      </ENGINE_IN>").append(Const.EOL).toString().getBytes());
    }

    /**
     * Check les éléments de init. policy est forcement non null.
     * 
     * @throws OdisAttributeException
     */
    public void checkProperties() throws OdisAttributeException {
        // Errors are collected instead of thrown one by one, so a single exception lists every
        // problem of the section.
        List lsExceptions = new ArrayList();
        StringBuffer buff = null;
        try {
            createPolicyInstance();
        } catch (OdisAttributeException e1) {
            lsExceptions.add(e1.getMessage());
        }
        try {
            // Parsing happens here, not in setter. Until it succeeds the getters return 0.
            numberOfObjectMax = Integer.parseInt(strNumberOfObjectMax);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "NUMBER_OBJECT_MAX", strNumberOfObjectMax, e);
        }
        try {
            // Accepted values are limited to the int range. 3000000000, for example, is reported
            // as an error.
            sizeByteMax = Integer.parseInt(strSizeByteMax);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "SIZE_BYTE_MAX", strSizeByteMax, e);
        }
        // Both number errors go into one message. buff is reset so each link error below starts a
        // fresh buffer.
        if (buff != null) {
            lsExceptions.add(buff.toString());
            buff = null;
        }
        // Requires setEngineIn first. Each FROM whose link names a declared connection gets a
        // port, even if its own checks failed.
        Iterator itFrom = lsFromAttributs.iterator();
        while (itFrom.hasNext()) {
            FromAttribute fromAttribut = (FromAttribute) itFrom.next();
            try {
                fromAttribut.checkProperties();
            } catch (OdisAttributeException e) {
                lsExceptions.add(e.getMessage());
            }
            String link = fromAttribut.getLink();
            AbstractConnectionAttribute cnxAttribut = ConnectionManager.getCnxAttribute(link);
            if (cnxAttribut != null) {
                PortIn portIn = this.engineIn.portFactory.getPortIn(fromAttribut);
                IConnectionIn cnxIn = ConnectionManager.getInstance().getConnectionIn(engineIn.getNodeName(),
                        cnxAttribut);
                // The link is set in both directions: the connection knows its port and the port
                // knows its connection.
                cnxIn.setPortIn(portIn);
                portIn.setConnectionIn(cnxIn);
                // Ports become policy elements in FROM declaration order. A policy that could not
                // be created is already reported.
                if (policyInstance != null) {
                    policyInstance.addPolicyElement(portIn);
                }
            } else {
                // An unknown link is recorded as an error, and no port is created for it.
                if (buff == null) {
                    buff = new StringBuffer("");
                }
                buff.append("Link \"");
                buff.append(link);
                buff.append("\" declared into to section FROM of node \"");
                buff.append(engineIn.getNode().getName());
                buff.append("\" is lacking in connection section");
                lsExceptions.add(buff.toString());
                buff = null;
            }
        }
        if (!lsExceptions.isEmpty()) {
            String errors = TraceException.formatListException(lsExceptions);
            throw new OdisAttributeException(errors);
        }
    }

    /**
     * Ajoute le Engine auquel est attaché la mailbox
     * 
     * @param engineIn Engine auquel est attache la mailbox
     */
    public void setEngineIn(final EngineIn engineIn) {
        this.engineIn = engineIn;
    }

    /**
     * @return l'instance de la policy si celle ci existe déja à l'issu de la
     *         lecture du fichier
     */
    public AbstractPolicy getPolicyInstance() {
        // Only usable once createPolicyInstance has succeeded, either directly or through
        // checkProperties.
        if (policyInstance == null) {
            throw new RuntimeException("Bad use! policy is not already created");
        }
        return policyInstance;
    }

    /**
     * @return La taille du byte maximum des messages que le mailbox peut
     *         contenir
     */
    public long getSizeByteMax() {
        return sizeByteMax;
    }

    /**
     * @return Le nombre d'objets maximum que le mailbox peut contenir
     */
    public int getNumberOfObjectMax() {
        return this.numberOfObjectMax;
    }

    /**
     * Dotted path: a parent named "node1" gives "node1.engineIn".
     */
    public String getPName() {
        StringBuffer buffer = new StringBuffer(this.getParent().getPName());
        buffer.append(".");
        buffer.append("engineIn");
        return buffer.toString();
    }

    /**
     * Compares the declared strings, not the parsed values, so "5000" and "05000" differ. The FROM
     * lists must match in order. Any object that is not an EngineInAttribute gives false.
     */
    public boolean equals(Object obj) {
        boolean result = false;
        EngineInAttribute copy = null;
        if (obj == null) {
            return false;
        }
        try {
            copy = (EngineInAttribute) obj;
        } catch (ClassCastException e) {
            return false;
        }
        result = copy.policy.equals(this.policy);
        result &= copy.classVersion.equals(this.classVersion);
        result &= copy.strNumberOfObjectMax.equals(this.strNumberOfObjectMax);
        result &= copy.strSizeByteMax.equals(this.strSizeByteMax);
        result &= copy.lsFromAttributs.equals(this.lsFromAttributs);
        return result;
    }
}

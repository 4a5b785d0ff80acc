/*
 * Holds the member connection names of a COMPOSITE connection. subSetter reads them from the
 * CONNECTION children of the declaration. checkProperties then requires at least one member and
 * that every member is known to ConnectionManager. writeXML writes the members back in the same
 * element form, and equals adds the member list to the parent's comparison. Each subSetter call
 * replaces the list rather than clearing it, so a list obtained earlier from getLsConnection keeps
 * the old names.
 */
package org.ow2.odis.connection.composite;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.connection.ConnectionFactory;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.model.Const;
import org.ow2.odis.util.CheckUtilities;

/**
 * Attribute of a COMPOSITE connection: the names of its member connections, in declaration
 * order, read from <code>&lt;CONNECTION name=".."/&gt;</code> children.
 */
public class CompositeConnectionAttribute extends AbstractConnectionAttribute {

  /** names of the member connections */
  private List lsConnection = new ArrayList();

  /**
   * Create a composite connection attribute under the given parent
   */
  public CompositeConnectionAttribute (AbstractAttribute parent) {
    super(parent);
    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
      LOGGER.log(BasicLevel.DEBUG, "create " + CompositeConnectionAttribute.class.getName());
    }
  }

  /**
   * @return the names of the member connections
   */
  public List getLsConnection () {
    return lsConnection;
  }

  public void subSetter (Element cnxDeclaration) {
    // Children other than CONNECTION remain in the list and are reported as unused.
    List lsUnusedProperties = cnxDeclaration.getChildren();
    // A separate copy is iterated, so removing elements from lsUnusedProperties inside the loop
    // does not disturb this iteration.
    List lsElements = new ArrayList(cnxDeclaration.getChildren(ConnectionFactory.CST_CONNECTION));
    lsConnection = new ArrayList();
    Iterator it = lsElements.iterator();
    while (it.hasNext()) {
      Element element = (Element) it.next();
      // A CONNECTION element without a name attribute adds null here, since JDOM returns null for
      // a missing attribute.
      lsConnection.add(element.getAttributeValue(ConnectionFactory.CST_NAME));
      lsUnusedProperties.remove(element);
    }
    CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
  }

  /**
   * Every member must name a declared connection, and there must be at least one.
   */
  public void checkProperties () throws OdisAttributeException {
    // buff stays null while no error is found. The first error starts it, and each later one is
    // joined with Const.EOL; for unknown members A and B the text is one line for A, then one for
    // B.
    StringBuffer buff = null;
    if (lsConnection.isEmpty()) {
      buff = new StringBuffer("COMPOSITE \"").append(getName()).append("\" has no CONNECTION");
    }
    Iterator it = lsConnection.iterator();
    while (it.hasNext()) {
      String name = (String) it.next();
      if (ConnectionManager.getCnxAttribute(name) == null) {
        // With an empty list the loop does not run, so the first missing name always starts a
        // fresh buffer.
        if (buff == null) {
          buff = new StringBuffer("");
        } else {
          buff.append(Const.EOL);
        }
        buff.append("CONNECTION \"").append(name).append("\" of COMPOSITE \"").append(getName()).append(
            "\" is lacking in connection section");
      }
    }
    // Every problem is logged and thrown as one exception, so a single check reports all missing
    // members at once.
    if (buff != null) {
      LOGGER.log(BasicLevel.ERROR, buff.toString());
      throw new OdisAttributeException(buff.toString());
    }
  }

  public boolean equals (Object obj) {
    if (!(obj instanceof CompositeConnectionAttribute)) {
      return false;
    }
    CompositeConnectionAttribute copy = (CompositeConnectionAttribute) obj;
    boolean result = super.equals(obj);
    // The member lists are compared only when the parent comparison passes. List.equals compares
    // in order, so the same names in another order count as a conflict and are traced.
    if (result) {
      result = copy.lsConnection.equals(lsConnection);
      if (!result) {
        traceOnConfictualConnection(this, copy);
      }
    }
    return result;
  }

  public void writeXML (OutputStream out, boolean full) throws IOException {
    out.write(new StringBuffer("   <COMPOSITE name=\"").append(getName()).append("\">").append(Const.EOL)
        .toString().getBytes());
    Iterator it = lsConnection.iterator();
    while (it.hasNext()) {
      out.write(new StringBuffer("      <CONNECTION name=\"").append(it.next()).append("\"/>").append(Const.EOL)
          .toString().getBytes());
    }
    out.write(new StringBuffer("   </COMPOSITE>").append(Const.EOL).toString().getBytes());
  }

  public String getTypeConnection () {
    return ConnectionFactory.CONNECTION_COMPOSITE;
  }

  /**
   * A parent "P" gives "P.COMPOSITECnx".
   */
  public String getPName () {
    StringBuffer buffer = new StringBuffer(getParent().getPName());
    buffer.append(".");
    buffer.append("COMPOSITECnx");
    return buffer.toString();
  }
}

package org.ow2.odis.connection.composite;

import org.ow2.odis.connection.AbstractConnectionfactory;
import org.ow2.odis.connection.IConnectionOut;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * Factory of the COMPOSITE connection type: an output link made of other declared links. It
 * provides no input direction.
 */
public class CompositeFactory extends AbstractConnectionfactory {

  private static CompositeFactory instance = new CompositeFactory();

  private CompositeFactory () {
    super();
  }

  public static CompositeFactory getInstance () {
    return instance;
  }

  public IConnectionOut newConnectionOut (AbstractConnectionAttribute attribut) {
    return new CompositeConnectionOut((CompositeConnectionAttribute) attribut);
  }

  public AbstractConnectionAttribute newAttribute (AbstractAttribute parent) {
    return new CompositeConnectionAttribute(parent);
  }

  protected String getTypeName () {
    return "Composite";
  }
}

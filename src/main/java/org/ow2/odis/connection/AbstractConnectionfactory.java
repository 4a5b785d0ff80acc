/*
 * Gives connection factories defaults for the three connection kinds. Each default logs a FATAL
 * message and returns null, so a subclass only overrides the kinds it supports and supplies the
 * type name used in the message.
 */
package org.ow2.odis.connection;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.model.AbstractConnectionAttribute;

public abstract class AbstractConnectionfactory implements IConnectionFactory {

  protected static final Logger LOGGER = Monolog.initialize().getLogger(AbstractConnectionfactory.class.getName());

  public AbstractConnectionfactory () {

  }

  /**
   * retourne le nom du type connection
   * 
   * @return le nom du type connection
   */
  abstract protected String getTypeName ();

  /**
   * 
   * @see org.ow2.odis.connection.IConnectionFactory#newConnectionIn(org.ow2.odis.model.AbstractConnectionAttribute)
   */
  public IConnectionIn newConnectionIn (AbstractConnectionAttribute attribut) {

    defaultError("doesn't provide incoming connections");
    return null;
  }

  /**
   * 
   * @see org.ow2.odis.connection.IConnectionFactory#newConnectionOut(org.ow2.odis.model.AbstractConnectionAttribute)
   */
  public IConnectionOut newConnectionOut (AbstractConnectionAttribute attribut) {
    defaultError("doesn't provide output connections");
    return null;
  }

  /**
   * 
   * @see org.ow2.odis.connection.IConnectionFactory#newContextualConnectionOut(org.ow2.odis.model.AbstractConnectionAttribute)
   */
  public IContextualConnectionOut newContextualConnectionOut (AbstractConnectionAttribute attribut) {
    defaultError("doesn't provide contextual connections");
    return null;
  }

  /**
   * Builds messages of the form "<type> doesn't provide incoming connections - check your config",
   * prefixed with the subclass's getTypeName(). The caller gets null back, and ConnectionFactory
   * then logs the type as not available.
   */
  private void defaultError (String err) {
    StringBuffer msg = new StringBuffer(getTypeName());

    msg.append(" ");
    msg.append(err);
    msg.append(" - check your config ");

    LOGGER.log(BasicLevel.FATAL, msg.toString());
  }

}

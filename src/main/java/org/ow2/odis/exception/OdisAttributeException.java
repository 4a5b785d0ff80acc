/*
 * Checked exception subclassing OdisException with no added state; its four constructors pass an
 * optional message and cause upward.
 */
package org.ow2.odis.exception;

public class OdisAttributeException extends OdisException {

	private static final long serialVersionUID = 1L;

	public OdisAttributeException() {
	}
	
	public OdisAttributeException(String message) {
		super(message);
	}

	public OdisAttributeException(Throwable cause) {
		super(cause);
	}

	public OdisAttributeException(String message, Throwable cause) {
		super(message, cause);
	}
}

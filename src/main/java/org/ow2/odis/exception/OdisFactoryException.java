/*
 * Checked exception subclassing OdisException without extra fields; the four constructors forward
 * an optional message and cause upward.
 */
package org.ow2.odis.exception;

public class OdisFactoryException extends OdisException {

	private static final long serialVersionUID = 1L;

	public OdisFactoryException() {
	}
	
	public OdisFactoryException(String message) {
		super(message);
	}

	public OdisFactoryException(Throwable cause) {
		super(cause);
	}

	public OdisFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}

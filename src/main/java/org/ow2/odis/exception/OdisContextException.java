/*
 * Checked exception subclassing OdisException, adding no state; each constructor forwards its
 * message and cause unchanged to the parent.
 */
package org.ow2.odis.exception;

public class OdisContextException extends OdisException {

	private static final long serialVersionUID = 1L;

	public OdisContextException() {
	}
	
	public OdisContextException(String message) {
		super(message);
	}

	public OdisContextException(Throwable cause) {
		super(cause);
	}

	public OdisContextException(String message, Throwable cause) {
		super(message, cause);
	}
}

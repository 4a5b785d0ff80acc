/*
 * Subclass of OdisConnectionException with no added state, so handlers for OdisConnectionException
 * or OdisException also catch it.
 */
package org.ow2.odis.exception;

public class OdisJmsException extends OdisConnectionException {

	private static final long serialVersionUID = 1L;

	public OdisJmsException() {
	}
	
	public OdisJmsException(String message) {
		super(message);
	}

	public OdisJmsException(Throwable cause) {
		super(cause);
	}

	public OdisJmsException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked OdisException with no added state; OdisJmsException, OdisMemoryException and
 * OdisSocketException extend it, so catching it covers all three.
 */
package org.ow2.odis.exception;

public class OdisConnectionException extends OdisException {

	private static final long serialVersionUID = 1L;

	public OdisConnectionException() {
	}
	
	public OdisConnectionException(String message) {
		super(message);
	}

	public OdisConnectionException(Throwable cause) {
		super(cause);
	}

	public OdisConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}

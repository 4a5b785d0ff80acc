/*
 * Subclass of OdisConnectionException adding no state, so catching OdisConnectionException or
 * OdisException also covers this type.
 */
package org.ow2.odis.exception;

public class OdisSocketException extends OdisConnectionException {

	private static final long serialVersionUID = 1L;

	public OdisSocketException() {
	}
	
	public OdisSocketException(String message) {
		super(message);
	}

	public OdisSocketException(Throwable cause) {
		super(cause);
	}

	public OdisSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Subclass of OdisConnectionException without extra fields; a handler catching
 * OdisConnectionException or OdisException also receives this type.
 */
package org.ow2.odis.exception;

public class OdisMemoryException extends OdisConnectionException {

	private static final long serialVersionUID = 1L;

	public OdisMemoryException() {
	}
	
	public OdisMemoryException(String message) {
		super(message);
	}

	public OdisMemoryException(Throwable cause) {
		super(cause);
	}

	public OdisMemoryException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked OdisException subclass with no added state; its constructors pass any message and cause
 * straight to the parent.
 */
package org.ow2.odis.exception;

public class OdisNoBufferException extends OdisException {

	private static final long serialVersionUID = 1L;

	public OdisNoBufferException() {
	}
	
	public OdisNoBufferException(String message) {
		super(message);
	}

	public OdisNoBufferException(Throwable cause) {
		super(cause);
	}

	public OdisNoBufferException(String message, Throwable cause) {
		super(message, cause);
	}
}

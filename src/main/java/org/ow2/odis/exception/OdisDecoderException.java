/*
 * Checked OdisException subclass without extra fields; the four constructors hand any message and
 * cause straight to the superclass.
 */
package org.ow2.odis.exception;

public class OdisDecoderException extends OdisException {

	private static final long serialVersionUID = 1L;

	public OdisDecoderException() {
	}
	
	public OdisDecoderException(String message) {
		super(message);
	}

	public OdisDecoderException(Throwable cause) {
		super(cause);
	}

	public OdisDecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}

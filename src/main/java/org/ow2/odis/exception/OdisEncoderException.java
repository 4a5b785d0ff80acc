/*
 * Checked OdisException subclass without extra fields; its constructors pass any message and cause
 * unchanged to the parent.
 */
package org.ow2.odis.exception;

public class OdisEncoderException extends OdisException {

	private static final long serialVersionUID = 1L;

	public OdisEncoderException() {
	}
	
	public OdisEncoderException(String message) {
		super(message);
	}

	public OdisEncoderException(Throwable cause) {
		super(cause);
	}

	public OdisEncoderException(String message, Throwable cause) {
		super(message, cause);
	}
}

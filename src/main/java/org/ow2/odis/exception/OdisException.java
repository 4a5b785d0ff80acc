/*
 * Root checked exception, extending Exception, that every other exception type here extends
 * directly or through OdisConnectionException.
 */
package org.ow2.odis.exception;

public class OdisException extends Exception {

	private static final long serialVersionUID = 1L;

	public OdisException() {
	}
	
	public OdisException(String message) {
		super(message);
	}

	public OdisException(Throwable cause) {
		super(cause);
	}

	public OdisException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception extending OdisException with no added state; constructors forward an optional
 * message and cause upward.
 */
package org.ow2.odis.exception;

public class OdisDomainException extends OdisException {

	private static final long serialVersionUID = 1L;

	public OdisDomainException() {
	}
	
	public OdisDomainException(String message) {
		super(message);
	}

	public OdisDomainException(Throwable cause) {
		super(cause);
	}

	public OdisDomainException(String message, Throwable cause) {
		super(message, cause);
	}
}

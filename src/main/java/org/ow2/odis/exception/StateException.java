package org.ow2.odis.exception;

/**
 * Checked exception under OdisException raised when a component cannot change its state.
 */
public class StateException extends OdisException {

	private static final long serialVersionUID = 1L;

	public StateException() {
	}
	
	public StateException(String message) {
		super(message);
	}

	public StateException(Throwable cause) {
		super(cause);
	}

	public StateException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception extending OdisException, adding no state; each constructor hands message and
 * cause to the superclass.
 */
package org.ow2.odis.exception;

public class OdisEngineException extends OdisException {

	private static final long serialVersionUID = 1L;

	public OdisEngineException() {
	}
	
	public OdisEngineException(String message) {
		super(message);
	}

	public OdisEngineException(Throwable cause) {
		super(cause);
	}

	public OdisEngineException(String message, Throwable cause) {
		super(message, cause);
	}
}

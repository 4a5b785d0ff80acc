/*
 * Checked exception extending OdisException without extra fields; each constructor forwards
 * message and cause to the superclass.
 */
package org.ow2.odis.exception;

public class OdisNodeException extends OdisException {

	private static final long serialVersionUID = 1L;

	public OdisNodeException() {
	}
	
	public OdisNodeException(String message) {
		super(message);
	}

	public OdisNodeException(Throwable cause) {
		super(cause);
	}

	public OdisNodeException(String message, Throwable cause) {
		super(message, cause);
	}
}

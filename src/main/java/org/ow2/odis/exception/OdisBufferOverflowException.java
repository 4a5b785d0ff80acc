/*
 * Checked OdisException that keeps, besides its message, the BufferOut given at construction,
 * returned by getBuffer for handlers.
 */
package org.ow2.odis.exception;

import org.ow2.odis.bufferOut.BufferOut;

public class OdisBufferOverflowException extends OdisException {

	private static final long serialVersionUID = 1L;

	private BufferOut buffer;

	public OdisBufferOverflowException(String _message, BufferOut _buffer) {
		super(_message);
		buffer = _buffer;
	}

	public BufferOut getBuffer() {
		return buffer;
	}

}

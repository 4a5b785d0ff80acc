package org.ow2.odis.bufferOut;

import java.io.Serializable;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * One encoded message held by a BufferOut, tagged with the transaction that produced it.
 * Equality is identity: two objects with the same bytes are two messages.
 */
public class BufferObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Logger for this class and PersistenceBufferObject */
	static final Logger LOGGER = Monolog.initialize().getLogger(BufferObject.class.getName());

	/** Transaction that produced the message */
	private long idTransaction = -1;

	/** The encoded message */
	private byte[] msg = null;

	/**
	 * @param pIdTransaction transaction that produced the message
	 * @param pMsg the encoded message
	 */
	public BufferObject(long pIdTransaction, byte[] pMsg) {
		idTransaction = pIdTransaction;
		msg = pMsg;
	}

	/**
	 * Empty object, filled later (PersistenceBufferObject.read).
	 */
	protected BufferObject() {
	}

	/**
	 * @return the encoded message
	 */
	public byte[] getMsg() {
		return msg;
	}

	/**
	 * @param pMsg the encoded message
	 */
	public void setMsg(byte[] pMsg) {
		msg = pMsg;
	}

	/**
	 * @return the transaction that produced the message
	 */
	public long getIdTransaction() {
		return idTransaction;
	}

	/**
	 * @param pIdTransaction the transaction that produced the message
	 */
	public void setIdTransaction(long pIdTransaction) {
		idTransaction = pIdTransaction;
	}

	/**
	 * @return the length of the message in bytes, 0 when there is none (a double: see
	 *         BufferOutAttribute.incSizeByte)
	 */
	public double getSize() {
		return msg == null ? 0 : msg.length;
	}

	/**
	 * Called by BufferOut.release once the message is sent or dropped. Nothing to free here;
	 * PersistenceBufferObject deletes its file first.
	 * @return true
	 */
	public boolean release() {
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Releasing a BufferObject of transaction ")
					.append(idTransaction).toString());
		}
		return true;
	}
}

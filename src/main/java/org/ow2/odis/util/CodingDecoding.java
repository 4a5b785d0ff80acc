package org.ow2.odis.util;

import java.io.UnsupportedEncodingException;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Multi-byte values are little-endian, lowest byte first. Decoders read at the offset held in
 * IntegerModif and advance it past the value.
 */
public class CodingDecoding {
	static final Logger LOGGER = Monolog.initialize().getLogger(CodingDecoding.class.getName());

	/**
	 * length for the CorrelationID
	 */
	public static final int CID_LENGTH = 21;

	/**
	 * length in bytes of a long value
	 */
	public static final int LONG_LENGTH = 8;

	/**
	 * length in bytes of an int value
	 */
	public static final int INT_LENGTH = 4;

	/**
	 * length in bytes of a short value
	 */
	public static final int SHORT_LENGTH = 2;

	/**
	 * EMPTY_CID_CHAR is used to put CID in a packet network.
	 */
	public static final String EMPTY_CID_CHAR = "0";

	private static final int CST_OXFF = 0x000000ff;

	private static final int CST_DECAL_8 = 8;

	// change this value if you need another charset
	public static final String BYTE_ENCODING = "ISO-8859-1";

	private CodingDecoding() {

	}

	/**
	 * Example: (short)0x0102 gives {0x02, 0x01}.
	 */
	public static final byte[] shortTo2Bytes(short value) {
		byte[] r = new byte[SHORT_LENGTH];
		for (int i = r.length - 1; i >= 0; i--) {
			short v = (short) (value >>> (i * CST_DECAL_8));
			r[i] = (byte) (v & CST_OXFF);
		}
		return r;
	}

	/**
	 * true becomes 1 and false becomes 0; the decoder reads any byte other than 1 as false.
	 */
	public static final byte[] booleanTo1Bytes(boolean value) {
		byte[] r = new byte[1];
		if (value) {
			r[0] = 1;
		} else {
			r[0] = 0;
		}
		return r;
	}

	/**
	 * Example: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}; -1 gives four 0xFF bytes, the null
	 * marker for length prefixes.
	 */
	public static final byte[] intTo4Bytes(int value) {
		byte[] r = new byte[INT_LENGTH];
		for (int i = r.length - 1; i >= 0; i--) {
			int v = value >>> (i * CST_DECAL_8);
			r[i] = (byte) (v & CST_OXFF);
		}
		return r;
	}

	public static final byte[] longTo8Bytes(long value) {
		byte[] r = new byte[LONG_LENGTH];
		long v = value;
		for (int i = r.length - 1; i >= 0; i--) {
			v = value >>> (i * CST_DECAL_8);
			r[i] = (byte) (v & CST_OXFF);
		}
		return r;
	}

	public static final byte[] doubleTo8Bytes(double value) {
		return longTo8Bytes(Double.doubleToLongBits(value));
	}

	/**
	 * Reads 8 bytes from the current offset and advances it by 8; fewer remaining bytes throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final long getLongFrom8bytes(byte[] bytes, IntegerModif value) {
		long result = 0;
		int offset = value.intValue();
		for (int i = LONG_LENGTH - 1 + offset; i >= offset; i--) {
			// & binds tighter than |, so only the masked byte is ORed in; unmasked, a negative
			// byte would sign-extend over the upper bits.
			result = (result << CST_DECAL_8) | bytes[i] & CST_OXFF;
		}
		value.setValue(offset + LONG_LENGTH);
		return result;
	}

	/**
	 * Return a boolean value (1 Bytes length) and add 1 to the offset value stored in
	 * IntegerModif
	 *
	 * @param bytes
	 *            byte array where the boolean length is taken
	 * @param value
	 *            offset of the boolean in the byte array and its used to send you back the
	 *            shift.
	 * @return decoded boolean
	 */
	public static final boolean getBooleanFrom1Bytes(byte[] bytes, IntegerModif value) {
		int offset = value.intValue();
		// The offset is advanced before the read, so it has moved even if the index is out of
		// range.
		value.setValue(offset + 1);
		boolean result = bytes[offset] == 1;
		return result;
	}

	public static final double getDoubleFrom8bytes(byte[] bytes, IntegerModif value) {
		long temp = getLongFrom8bytes(bytes, value);
		return Double.longBitsToDouble(temp);
	}

	public static final float getFloatFrom4bytes(byte[] bytes, IntegerModif value) {
		int temp = getIntFrom4bytes(bytes, value);
		return Float.intBitsToFloat(temp);
	}

	public static final byte[] floatTo4Bytes(float value) {
		// Raw bits keep NaN bit patterns as they are, while doubleTo8Bytes uses the canonical
		// doubleToLongBits form.
		int temp = Float.floatToRawIntBits(value);
		return intTo4Bytes(temp);
	}

	public static final int getIntFrom4bytes(byte[] bytes, IntegerModif value) {
		int result = 0;
		int offset = value.intValue();
		for (int i = INT_LENGTH - 1 + offset; i >= offset; i--) {
			result = (result << CST_DECAL_8) | (bytes[i] & CST_OXFF);
		}
		value.setValue(offset + INT_LENGTH);
		return result;
	}

	public static final short getShortFrom2bytes(byte[] bytes, IntegerModif value) {
		short result = 0;
		int offset = value.intValue();
		for (int i = SHORT_LENGTH - 1 + offset; i >= offset; i--) {
			result = (short) ((result << CST_DECAL_8) | (bytes[i] & CST_OXFF));
		}
		value.setValue(offset + SHORT_LENGTH);
		return result;
	}

	/**
	 * Convert an object to an array of Bytes before use this method call
	 * <code>value.toString()</code> to represent your <code>value</code> object
	 *
	 */
	public static final byte[] stringToBytes(Object value) throws UnsupportedEncodingException {
		return stringToBytes(value.toString());
	}

	/**
	 * Layout: 4-byte length, then ISO-8859-1 bytes; null becomes length -1 with no body. Example:
	 * "AB" gives {2,0,0,0,0x41,0x42}.
	 */
	public static final byte[] stringToBytes(String value) throws UnsupportedEncodingException {
		byte[][] v = new byte[2][];
		if (value == null) {
			v[0] = intTo4Bytes(-1);
			v[1] = null;
		} else {
			// Characters outside ISO-8859-1 are replaced when encoding, so they do not round-trip.
			v[1] = value.getBytes(BYTE_ENCODING);
			v[0] = intTo4Bytes(v[1].length);
		}
		return getLinearByte(v);
	}

	/**
	 * Same length-prefixed layout as stringToBytes without charset conversion; null becomes length
	 * -1.
	 */
	public static final byte[] bytesToBytes(byte[] value) {
		byte[][] v = new byte[2][];
		if (value == null) {
			v[0] = intTo4Bytes(-1);
			v[1] = null;
		} else {
			v[1] = value;
			v[0] = intTo4Bytes(v[1].length);
		}
		return getLinearByte(v);
	}

	/**
	 * Warning this string must be exactly the same when encoded and decoded You cant use a
	 * different charset on each side
	 *
	 * @throws UnsupportedEncodingException if the decoded length is invalid
	 */
	public static final String getString(byte[] bytes, IntegerModif value)
			throws UnsupportedEncodingException {
		int lenght = getIntFrom4bytes(bytes, value);
		String result = null;
		// -1 decodes to null. The range check keeps a corrupt prefix from reading past the buffer
		// or allocating a huge array.
		if (lenght != -1) {
			int offset = value.intValue();
			if (lenght < 0 || lenght > bytes.length - offset) {
				throw new UnsupportedEncodingException("bad string decoding");
			}
			byte[] tmp = new byte[lenght];
			System.arraycopy(bytes, offset, tmp, 0, lenght);
			value.setValue(offset + lenght);
			result = new String(tmp, BYTE_ENCODING);
		}
		return result;
	}

	/**
	 * Logs and returns null on a bad length. An encoded null comes back as an empty array, so null
	 * here only means invalid input.
	 */
	public static final byte[] getBytes(byte[] bytes, IntegerModif value) {
		byte[] result = null;
		try {
			result = getBytesSecure(bytes, value);
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(BasicLevel.FATAL, "error on decoding getBytes check your encoder/decoder");
		}
		return result;
	}

	/**
	 * Decode a length-prefixed byte array
	 *
	 * @throws UnsupportedEncodingException if the decoded length is invalid
	 */
	public static final byte[] getBytesSecure(byte[] bytes, IntegerModif value)
			throws UnsupportedEncodingException {
		int lenght = getIntFrom4bytes(bytes, value);
		// A -1 marker yields an empty array, so a null written by bytesToBytes is not restored as
		// null.
		byte[] result = new byte[0];
		if (lenght != -1) {
			int offset = value.intValue();
			if (lenght < 0 || lenght > bytes.length - offset) {
				throw new UnsupportedEncodingException("bad byte decoding");
			}
			result = new byte[lenght];

			System.arraycopy(bytes, offset, result, 0, lenght);
			value.setValue(offset + lenght);

		}

		return result;

	}

	/**
	 * Concatenates in order, skipping null entries; empty or all-null input gives a zero-length
	 * array.
	 */
	public static final byte[] getLinearByte(byte[][] value) {
		int offset = 0;
		int resultLength = 0;
		for (int i = 0; i < value.length; i++) {
			if (value[i] != null) {
				resultLength += value[i].length;
			}
		}

		byte[] result = new byte[resultLength];
		for (int i = 0; i < value.length; i++) {
			if (value[i] != null) {
				int len = value[i].length;
				System.arraycopy(value[i], 0, result, offset, len);
				offset += len;
			}
		}
		return result;
	}
}

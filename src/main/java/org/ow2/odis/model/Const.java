package org.ow2.odis.model;

/**
 * Constants shared by the writeXML methods of the attributes.
 */
public final class Const
{
	/**
	 * line separator of the platform
	 */
	public static final String EOL = System.getProperty("line.separator");

	/**
	 * one indentation level (3 spaces)
	 */
	public static final byte[] bTAB = "   ".getBytes();

	/**
	 * two indentation levels (6 spaces)
	 */
	public static final byte[] bTAB2 = "      ".getBytes();

	/**
	 * three indentation levels (9 spaces)
	 */
	public static final byte[] bTAB3 = "         ".getBytes();

	private Const()
	{
	}
}

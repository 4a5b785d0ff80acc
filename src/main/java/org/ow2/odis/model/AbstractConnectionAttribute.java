package org.ow2.odis.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * Base of the attributes of a connection declared under CONNECTIONS. The element name is the
 * connection type (getTypeConnection, the factory key) and its name attribute the connection
 * name. Two declarations are equal when type and name match (subclasses add their settings).
 */
public abstract class AbstractConnectionAttribute extends AbstractAttribute
{
	/**
	 * name of the connection
	 */
	private String name = null;

	/**
	 * number of started connections using this attribute; the MBean is registered by the first
	 * and unregistered by the last
	 */
	private int registerCount = 0;

	/**
	 * Create a connection attribute under the given parent
	 */
	protected AbstractConnectionAttribute(AbstractAttribute parent)
	{
		super(parent);
	}

	/**
	 * Read the name attribute, then the type-specific settings through subSetter.
	 */
	public void setter(Element declaration)
	{
		name = declaration.getAttributeValue("name");
		subSetter(declaration);
	}

	/**
	 * Read the settings of the connection type from its declaration.
	 */
	public abstract void subSetter(Element cnxDeclaration);

	/**
	 * @return the connection type, key of its factory (SOCKET, MEMORY, COMPOSITE)
	 */
	public abstract String getTypeConnection();

	/**
	 * @return the connection name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the number of started connections using this attribute
	 */
	public int getRegisterCount()
	{
		return registerCount;
	}

	public void increaseRegisterCount()
	{
		registerCount++;
	}

	public void decreaseRegisterCount()
	{
		registerCount--;
	}

	/**
	 * Write a setting of a connection section; same rules as writeXMLUtilities.
	 */
	protected void writeXMLCNXUtilities(OutputStream out, int level, String pName, String value, String defaultValue,
			boolean full) throws IOException
	{
		writeXMLUtilities(out, level, pName, value, defaultValue, full);
	}

	/**
	 * Log the two declarations of a connection that share type and name but differ in their
	 * settings.
	 */
	protected void traceOnConfictualConnection(AbstractConnectionAttribute first, AbstractConnectionAttribute second)
	{
		if (LOGGER.isLoggable(BasicLevel.WARN))
		{
			StringBuffer buffer = new StringBuffer("Conflicting declarations for connection \"");
			buffer.append(first.getName());
			buffer.append("\" :");
			buffer.append(Const.EOL);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			try
			{
				first.writeXML(byteStream, true);
				byteStream.write(Const.EOL.getBytes());
				second.writeXML(byteStream, true);
			}
			catch (IOException e)
			{
				LOGGER.log(BasicLevel.ERROR, "Unexpected exception", e);
			}
			buffer.append(byteStream.toString());
			LOGGER.log(BasicLevel.WARN, buffer.toString());
		}
	}

	/**
	 * Equal when both are connection attributes of the same type and name.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AbstractConnectionAttribute))
		{
			return false;
		}
		AbstractConnectionAttribute copy = (AbstractConnectionAttribute) obj;
		return equalStrings(copy.getTypeConnection(), getTypeConnection()) && equalStrings(copy.name, name);
	}

	/**
	 * Based on the name only, so that it stays the same while settings change.
	 */
	public int hashCode()
	{
		return (name == null) ? 0 : name.hashCode();
	}

	private static boolean equalStrings(String a, String b)
	{
		return (a == null) ? b == null : a.equals(b);
	}
}

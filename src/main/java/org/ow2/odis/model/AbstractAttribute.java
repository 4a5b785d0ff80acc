package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Observable;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisAttributeException;

/**
 * Base of every configuration attribute: it is read from a declaration element by setter, checked
 * by checkProperties and written back by writeXML. Observers are told when a value changes at run
 * time.
 */
public abstract class AbstractAttribute extends Observable implements AbstractAttributeMBean
{
	/**
	 * logger shared by the attributes
	 */
	protected static final Logger LOGGER = Monolog.initialize().getLogger(AbstractAttribute.class.getName());

	/**
	 * default version of the classes named by an attribute
	 */
	static final String DEFAULT_VERSION = "1";

	/**
	 * version of the class named by the attribute (PROCESS, POLICY, DECODER...)
	 */
	protected String classVersion = DEFAULT_VERSION;

	/**
	 * attribute holding this one, null for the domain attribute
	 */
	private final AbstractAttribute parent;

	/**
	 * Create an attribute under the given parent
	 */
	protected AbstractAttribute(AbstractAttribute parent)
	{
		super();
		this.parent = parent;
	}

	/**
	 * @return the attribute holding this one, null for the domain attribute
	 */
	public AbstractAttribute getParent()
	{
		return parent;
	}

	/**
	 * Read the settings from the declaration element.
	 */
	public abstract void setter(Element declaration);

	/**
	 * Parse and check the settings read by setter; every error is reported in one exception.
	 */
	public abstract void checkProperties() throws OdisAttributeException;

	/**
	 * Write the declaration of this attribute. When full is false, settings equal to their
	 * default are left out.
	 */
	public abstract void writeXML(OutputStream out, boolean full) throws IOException;

	/**
	 * Same as writeXML(out, false).
	 */
	public void writeXML(OutputStream out) throws IOException
	{
		writeXML(out, false);
	}

	/**
	 * @return the dotted name of this attribute, built from its parents
	 */
	public abstract String getPName();

	/**
	 * Value of the child <code>name</code>, or <code>current</code> when the child or its value is
	 * absent. A child found is taken out of lsUnusedProperties.
	 */
	protected static String readValue(Element declaration, List lsUnusedProperties, String name, String current)
	{
		String result = current;
		Element element = declaration.getChild(name);
		if (element != null)
		{
			result = element.getAttributeValue("value", current);
			lsUnusedProperties.remove(element);
		}
		return result;
	}

	/**
	 * Append to buff (created when null) the error of a setting that could not be used, and return
	 * it. Example: NUMBER_OBJECT_MAX with "x" gives
	 * 'property NUMBER_OBJECT_MAX has an invalid value "x" : For input string: "x"'.
	 */
	protected StringBuffer concatException(StringBuffer buff, String name, String value, Exception e)
	{
		if (buff == null)
		{
			buff = new StringBuffer();
		}
		else
		{
			buff.append(Const.EOL);
		}
		buff.append("property ");
		buff.append(name);
		buff.append(" has an invalid value \"");
		buff.append(value);
		buff.append("\"");
		if (e != null && e.getMessage() != null)
		{
			buff.append(" : ");
			buff.append(e.getMessage());
		}
		return buff;
	}

	/**
	 * Write &lt;name value="value"/&gt; indented by level tabs, when full is true or when value
	 * differs from defaultValue. A null value is never written; the value is escaped so that the
	 * document reads back (a DESCRIPTION "a &amp; b" is written "a &amp;amp; b").
	 */
	protected void writeXMLUtilities(OutputStream out, int level, String name, String value, String defaultValue,
			boolean full) throws IOException
	{
		if (value != null && (full || !value.equals(defaultValue)))
		{
			for (int i = 0; i < level; i++)
			{
				out.write(Const.bTAB);
			}
			out.write(new StringBuffer().append("<").append(name).append(" value=\"")
					.append(new XMLOutputter().escapeAttributeEntities(value)).append("\"/>")
					.append(Const.EOL).toString().getBytes());
		}
	}

	/**
	 * Write the version="..." part of a class element, when full is true or when the version is
	 * not the default "1".
	 */
	protected void writeXMLVersion(OutputStream out, String version, boolean full) throws IOException
	{
		if (version != null && (full || !DEFAULT_VERSION.equals(version)))
		{
			out.write(new StringBuffer().append("version=\"").append(version).append("\"").toString().getBytes());
		}
	}
}

package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.util.CheckUtilities;

/**
 * Attribute of the domain: its name and PATH (persistence root) read from the DOMAIN element,
 * the stop-on-error flag, and the node and connection attributes the domain runs. It is the
 * parent of the node and connection attributes.
 */
public class DomainAttribute extends AbstractAttribute
{
	private static final String DEFAULT_PATH = ".";

	/**
	 * NodeAttribute of the domain
	 */
	public final List lsNodeAttributs = new ArrayList();

	/**
	 * AbstractConnectionAttribute of the domain
	 */
	public final List lsCnxAttributs = new ArrayList();

	private String name = null;

	private String path = DEFAULT_PATH;

	/**
	 * true: an error in the configuration stops the domain
	 */
	private boolean stopOnError = true;

	/**
	 * The domain attribute is built by the Domain constructor, with a null parent.
	 */
	public DomainAttribute(AbstractAttribute parent)
	{
		super(parent);
	}

	/**
	 * Read the name attribute and PATH of the DOMAIN element. A null declaration keeps the
	 * current values.
	 */
	public void setter(Element declaration)
	{
		if (declaration != null)
		{
			List lsUnusedProperties = declaration.getChildren();
			name = declaration.getAttributeValue("name", name);
			path = readValue(declaration, lsUnusedProperties, "PATH", path);
			CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
		}
	}

	/**
	 * Nothing to parse: the node and connection sections are checked when they start.
	 */
	public void checkProperties() throws OdisAttributeException
	{
	}

	/**
	 * Write the whole configuration (DOMAIN, NODES, CONNECTIONS) as one CONFIGURATION document.
	 */
	public void writeXML(OutputStream out, boolean full) throws IOException
	{
		out.write(new StringBuffer().append("<CONFIGURATION>").append(Const.EOL).toString().getBytes());
		StringBuffer buffer = new StringBuffer().append("<DOMAIN");
		if (name != null)
		{
			buffer.append(" name=\"").append(name).append("\"");
		}
		out.write(buffer.append(">").append(Const.EOL).toString().getBytes());
		writeXMLUtilities(out, 1, "PATH", path, DEFAULT_PATH, full);
		out.write(new StringBuffer().append("</DOMAIN>").append(Const.EOL).toString().getBytes());

		out.write(new StringBuffer().append("<NODES>").append(Const.EOL).toString().getBytes());
		Object[] tbNodes = lsNodeAttributs.toArray();
		for (int i = 0; i < tbNodes.length; i++)
		{
			((AbstractAttribute) tbNodes[i]).writeXML(out, full);
		}
		out.write(new StringBuffer().append("</NODES>").append(Const.EOL).toString().getBytes());

		out.write(new StringBuffer().append("<CONNECTIONS>").append(Const.EOL).toString().getBytes());
		Object[] tbCnx = lsCnxAttributs.toArray();
		for (int i = 0; i < tbCnx.length; i++)
		{
			((AbstractAttribute) tbCnx[i]).writeXML(out, full);
		}
		out.write(new StringBuffer().append("</CONNECTIONS>").append(Const.EOL).toString().getBytes());
		out.write(new StringBuffer().append("</CONFIGURATION>").append(Const.EOL).toString().getBytes());
	}

	/**
	 * @return the domain name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the persistence root, "." by default
	 */
	public String getPath()
	{
		return path;
	}

	public boolean isStopOnError()
	{
		return stopOnError;
	}

	public void setStopOnError(boolean stopOnError)
	{
		this.stopOnError = stopOnError;
	}

	/**
	 * The domain is the root of the dotted names: its name, "" when the domain has none.
	 */
	public String getPName()
	{
		return (name == null) ? "" : name;
	}
}

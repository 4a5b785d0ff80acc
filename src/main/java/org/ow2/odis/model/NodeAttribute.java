package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.jdom.Element;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.node.Node;
import org.ow2.odis.util.CheckUtilities;

/**
 * Attribute of a NODE: name, DESCRIPTION, PERSISTANT and the attributes of its three engines.
 * FROM sections go to the ENGINE_IN attribute and TO sections to the ENGINE_OUT attribute.
 */
public class NodeAttribute extends AbstractAttribute
{
	private static final String DEFAULT_PERSISTANT = "NO";

	private String name = null;

	private String description = "";

	/**
	 * PERSISTANT as declared, YES or NO
	 */
	private String strPersistant = DEFAULT_PERSISTANT;

	private boolean persistant = false;

	private final EngineInAttribute engineInAttribute;

	private final EngineProceedAttribute engineProceedAttribute;

	private final EngineOutAttribute engineOutAttribute;

	/**
	 * node built on this attribute
	 */
	private Node node = null;

	/**
	 * The three engine attributes are created here, with their defaults.
	 */
	public NodeAttribute(AbstractAttribute parent)
	{
		super(parent);
		engineInAttribute = new EngineInAttribute(this);
		engineProceedAttribute = new EngineProceedAttribute(this);
		engineOutAttribute = new EngineOutAttribute(this);
	}

	/**
	 * Read the name attribute, DESCRIPTION, PERSISTANT, the ENGINE_* sections that exist and every
	 * FROM and TO section.
	 */
	public void setter(Element declaration)
	{
		if (declaration != null)
		{
			// live list: each child used is removed, what remains is reported as unused
			List lsUnusedProperties = declaration.getChildren();
			name = declaration.getAttributeValue("name");
			description = readValue(declaration, lsUnusedProperties, "DESCRIPTION", description);
			strPersistant = readValue(declaration, lsUnusedProperties, "PERSISTANT", strPersistant);
			persistant = "YES".equalsIgnoreCase(strPersistant);
			// the sections are read while still attached, so unused children are reported with
			// their path; they are removed afterwards
			Element element = declaration.getChild("ENGINE_IN");
			if (element != null)
			{
				engineInAttribute.setter(element);
				lsUnusedProperties.remove(element);
			}
			element = declaration.getChild("ENGINE_PROCEED");
			if (element != null)
			{
				engineProceedAttribute.setter(element);
				lsUnusedProperties.remove(element);
			}
			element = declaration.getChild("ENGINE_OUT");
			if (element != null)
			{
				engineOutAttribute.setter(element);
				lsUnusedProperties.remove(element);
			}
			Object[] tbElements = declaration.getChildren("FROM").toArray();
			for (int i = 0; i < tbElements.length; i++)
			{
				engineInAttribute.addFrom((Element) tbElements[i]);
			}
			for (int i = 0; i < tbElements.length; i++)
			{
				lsUnusedProperties.remove(tbElements[i]);
			}
			tbElements = declaration.getChildren("TO").toArray();
			for (int i = 0; i < tbElements.length; i++)
			{
				engineOutAttribute.addTo((Element) tbElements[i]);
			}
			for (int i = 0; i < tbElements.length; i++)
			{
				lsUnusedProperties.remove(tbElements[i]);
			}
			CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
		}
	}

	/**
	 * Nothing to parse here: each engine checks its own section when the node initializes.
	 */
	public void checkProperties() throws OdisAttributeException
	{
	}

	/**
	 * Write the NODE section: DESCRIPTION and PERSISTANT (when not default or full), then the
	 * engine sections with their FROM and TO sections.
	 */
	public void writeXML(OutputStream out, boolean full) throws IOException
	{
		out.write(new StringBuffer().append("   <NODE name=\"").append(name).append("\">").append(Const.EOL).toString()
				.getBytes());
		writeXMLUtilities(out, 2, "DESCRIPTION", description, "", full);
		writeXMLUtilities(out, 2, "PERSISTANT", strPersistant, DEFAULT_PERSISTANT, full);
		engineInAttribute.writeXML(out, full);
		engineProceedAttribute.writeXML(out, full);
		engineOutAttribute.writeXML(out, full);
		out.write(new StringBuffer().append("   </NODE>").append(Const.EOL).toString().getBytes());
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * @return PERSISTANT as declared
	 */
	public String getStrPersistant()
	{
		return strPersistant;
	}

	/**
	 * @return true when PERSISTANT is YES (any case)
	 */
	public boolean isPersistant()
	{
		return persistant;
	}

	public EngineInAttribute getEngineInAttribute()
	{
		return engineInAttribute;
	}

	public EngineProceedAttribute getEngineProceedAttribute()
	{
		return engineProceedAttribute;
	}

	public EngineOutAttribute getEngineOutAttribute()
	{
		return engineOutAttribute;
	}

	public Node getNode()
	{
		return node;
	}

	public void setNode(Node node)
	{
		this.node = node;
	}

	/**
	 * The node name, so that "n1" gives "n1.engineIn" for its engine attributes.
	 */
	public String getPName()
	{
		return name;
	}

	/**
	 * Compares the declared values and the three engine attributes; the node is ignored.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof NodeAttribute))
		{
			return false;
		}
		NodeAttribute copy = (NodeAttribute) obj;
		boolean result = equalStrings(copy.name, name);
		result &= equalStrings(copy.description, description);
		result &= equalStrings(copy.strPersistant, strPersistant);
		result &= copy.engineInAttribute.equals(engineInAttribute);
		result &= copy.engineProceedAttribute.equals(engineProceedAttribute);
		result &= copy.engineOutAttribute.equals(engineOutAttribute);
		return result;
	}

	/**
	 * Based on the name, as equals requires equal names.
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

package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.decoder.IDecoder;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.util.CheckUtilities;

/**
 * The attribute class contains data required for from attribute definition
 */
public class FromAttribute extends AbstractAttribute
{

	// strings for Configuration Manager display
	private String strPriority = "1";
	/**
	 * priority and both limits hold parsed values only after checkProperties. Until then the
	 * limits are -1, while the strings carry the defaults "1000000" and "1000".
	 */
	private int priority = 1;
	private String strLimitOctetSize = "1000000";
	private long limitOctetSize = -1;
	private String strLimitMsgNumber = "1000";
	private long limitMsgNumber = -1;
	/**
	 * name of connection to read into
	 */
	private String link = null;
	private String decoder = "";
	/**
	 * contains the implementation reference on the IDecoder get with decoderClassName
	 */
	private IDecoder decoderInstance = null;

	/**
	 * Create a from attribute under the given parent
	 */
	protected FromAttribute(AbstractAttribute parent)
	{
		super(parent);
	}

	public void setter(Element declaration)
	{
		if (declaration != null)
		{
			// create a list with all property in IProcess and remove property when
			// found in the ODIS configuration
			List lsUnusedProperties = declaration.getChildren();
			// The link is null when the attribute is absent.
			link = declaration.getAttributeValue("link");
			Element element = declaration.getChild("PRIORITY");
			if (element != null)
			{
				strPriority = element.getAttributeValue("value", strPriority);
				lsUnusedProperties.remove(element);
			}
			element = declaration.getChild("DECODER");
			if (element != null)
			{
				decoder = element.getAttributeValue("value", decoder);				
				classVersion = element.getAttributeValue("version", classVersion);
				lsUnusedProperties.remove(element);
			}
			element = declaration.getChild("LIMIT_OCTET_SIZE");
			if (element != null)
			{
				strLimitOctetSize = element.getAttributeValue("value", strLimitOctetSize);
				lsUnusedProperties.remove(element);
			}
			// The message limit is read from a child named exactly "limitMessageNumber".
			element = declaration.getChild("limitMessageNumber");
			if (element != null)
			{
				strLimitMsgNumber = element.getAttributeValue("value", strLimitMsgNumber);
				lsUnusedProperties.remove(element);
			}
			// Check if some property in IProcess are not part of the ODIS configuration
			CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
		}
	}

	/**
	 * @return decoderClassName
	 */
	public String getDecoder()
	{
		return decoder;
	}

	/**
	 * Gets the connection to read into
	 * 
	 * @return the connection name
	 */
	public String getLink()
	{
		return link;
	}

	/**
	 * @return The maximum number of messages that can be delivered to the IProcess instance when reading from a given
	 * connection
	 */
	public long getLimitMsgNumber()
	{
		return limitMsgNumber;
	}

	/**
	 * @return The maximum byte size in bytes of messages that can be delivered to the IProcess instance when reading
	 * from a given connection
	 */
	public long getLimitOctetSize()
	{
		return limitOctetSize;
	}

	/**
	 * @return the priority of this connection
	 */
	public int getPriority()
	{
		return priority;
	}

	/**
	 * Link, priority, decoder and the limits that differ from their default are written. An empty
	 * decoder string is still written, and only a null decoder is omitted.
	 */
	public void writeXML(OutputStream out, boolean full) throws IOException
	{
		out.write(new StringBuffer().append("      <FROM link=\"").append(link).append("\">").append(Const.EOL).toString()
				.getBytes());
		out.write(new StringBuffer().append("         <PRIORITY value=\"").append(strPriority).append("\"/>").append(Const.EOL)
				.toString().getBytes());
		if (decoder != null)
		{
			out.write(new StringBuffer().append("         <DECODER value=\"").append(decoder).append("\" ").toString().getBytes());
			writeXMLVersion(out, classVersion, full);
			out.write(new StringBuffer().append("/>").append(Const.EOL).toString().getBytes());
		}
		writeXMLUtilities(out, 3, "LIMIT_OCTET_SIZE", strLimitOctetSize, "1000000", full);
		writeXMLUtilities(out, 3, "limitMessageNumber", strLimitMsgNumber, "1000", full);
		out.write(new StringBuffer().append("      </FROM>").append(Const.EOL).toString().getBytes());

	}

	/**
	 * All parse and instantiation failures are gathered into buff and thrown together as one
	 * OdisAttributeException.
	 */
	public void checkProperties() throws OdisAttributeException
	{
		StringBuffer buff = null;

		//set the LimitOctetSize property
		try
		{
			limitOctetSize = Long.parseLong(strLimitOctetSize);
		}
		catch (NumberFormatException e)
		{
			buff = concatException(buff, "LimitOctetSize", strLimitOctetSize, e);
		}
		//set the LimitMsgNumber property
		try
		{
			limitMsgNumber = Long.parseLong(strLimitMsgNumber);
		}
		catch (NumberFormatException e)
		{
			buff = concatException(buff, "LimitMsgNumber", strLimitMsgNumber, e);
		}
		//set the Priority property
		try
		{
			priority = Integer.parseInt(strPriority);
		}
		catch (NumberFormatException e)
		{
			buff = concatException(buff, "Priority", strPriority, e);
		}

		try {
			// A ClassCastException means the created class does not implement IDecoder.
			decoderInstance = (IDecoder) CheckUtilities.createInstance(decoder, classVersion, "decoder", LOGGER);
		}
		catch (ClassCastException e) {
			if (buff == null)
			{
				buff = new StringBuffer(decoder);
			}
			else
			{
				buff.append(decoder);
			}
			buff.append(" of version \"");
			buff.append(classVersion);
			buff.append("\" is not a valid implementation of ");
			// The message ends as "X of version "1" is not a valid implementation of
			// org.ow2.odis.decoder.IDecoder".
			buff.append(IDecoder.class.getName());
		}

		if (buff != null)
		{
			LOGGER.log(BasicLevel.ERROR, buff.toString());
			throw new OdisAttributeException(buff.toString());
		}
	}

	/**
	 * @return the decoder instance
	 */
	public IDecoder getDecoderInstance()
	{
		return decoderInstance;
	}

	public String getPName()
	{
		// A parent "P" with link "in" gives "P.from_in".
		StringBuffer buffer = new StringBuffer(getParent().getPName());
		buffer.append(".");
		buffer.append("from_");
		buffer.append(getLink());
		return buffer.toString();
	}

	// ==========================================================================
	// Equals definition
	// ==========================================================================
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		FromAttribute copy = null;
		if (obj == null)
			return false;
		try
		{
			copy = (FromAttribute) obj;
		}
		catch (ClassCastException e)
		{
			return false;
		}
		result = copy.strLimitMsgNumber.equals(strLimitMsgNumber);
		result &= copy.strLimitOctetSize.equals(strLimitOctetSize);
		result &= copy.strPriority.equals(strPriority);
		result &= (copy.link == null) ? link == null : copy.link.equals(link);
		result &= copy.decoder.equals(decoder);
		result &= copy.classVersion.equals(classVersion);
		return result;
	}
}

/*
 * Holds the configuration of an engine's processing step. setter copies the INTERVAL, PROCESS,
 * PROPERTIES, ON_EXCEPTION and repeated ENCODER children of a declaration element into string
 * fields without validating them. checkProperties then turns those strings into live objects: it
 * parses the interval, registers each encoder with the engine proceed's encoder factory, and
 * instantiates the IProceed and IRetryPolicy classes. It gathers every failure into one message
 * before throwing. writeXML writes the stored strings back, so the expected order is setter,
 * setEngineProceed, checkProperties, then getProceedInstance.
 */
package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.engine.EngineProceed;
import org.ow2.odis.engine.IProceed;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisEncoderException;
import org.ow2.odis.proceed.IRetryPolicy;
import org.ow2.odis.proceed.ProceedManager;
import org.ow2.odis.util.CheckUtilities;

public class EngineProceedAttribute extends AbstractAttribute
{

	/**
	 * Supplies the encoder factory and node used by checkProperties, which dereferences it when
	 * registering encoders or a created proceed, so setEngineProceed must come first.
	 */
	private EngineProceed engineProceed = null;

	/**
	 * java class name of the IProceed implementation
	 */
	private String processClassName = "";
	/**
	 * contains the reference on the IProceed implementation get with
	 * processClassName/CheckUtilities.createInstance
	 */
	private IProceed processInstance = null;
	
	/**
	 * Class name of the retry policy from ON_EXCEPTION; when it stays empty, checkProperties
	 * creates no policy.
	 */
	private String onExceptionClassName = "";

	/**
	 * Remains null unless checkProperties managed to instantiate onExceptionClassName.
	 */
	private IRetryPolicy onException = null;
	// strings for Configuration Manager display
	private String properties = "";

	/**
	 * number of errors issue from process
	 */
	protected long nbrProceedError = 0;

	/**
	 * increase
	 */
	public void incNbrProceedError()
	{
		nbrProceedError++;
	}

	/**
	 * number of millisecond before to call first time the IProceed. 0 means no time out
	 */
	private long interval = 0;
	/**
	 * Raw INTERVAL text. writeXML emits it and equals compares it, while interval only receives
	 * its parsed value in checkProperties.
	 */
	private String strInterval = "0";

	/**
	 * number of time the IProceed has been called
	 */
	private long invocation = 0;
	/**
	 * One VersionedEncoder per ENCODER child, in declaration order; setter only appends, so
	 * calling it twice keeps the earlier entries too.
	 */
	private final List lsVersionedEncoders = new ArrayList();

	public long getInvocation()
	{
		return invocation;
	}

	public void incInvocation()
	{
		invocation++;
	}

	public EngineProceedAttribute(AbstractAttribute parent)
	{
		super(parent);
	}

	/**
	 * Each recognised child overwrites its field only when present, and getAttributeValue falls
	 * back to the current value when the value attribute is missing. Because JDOM child lists are
	 * live, removing an element from lsUnusedProperties also detaches it from declaration.
	 */
	public void setter(Element declaration)
	{
		// create a list with all property in IProcess and remove property when
		// found in the ODIS configuration
		List lsUnusedProperties = declaration.getChildren();
		Element element = declaration.getChild("INTERVAL");
		if (element != null)
		{
			strInterval = element.getAttributeValue("value", strInterval);
			lsUnusedProperties.remove(element);
		}

		element = declaration.getChild("PROCESS");
		if (element != null)
		{
			processClassName = element.getAttributeValue("value", processClassName);
			// The PROCESS version becomes classVersion. That same value is also used to create the
			// ON_EXCEPTION policy.
			classVersion = element.getAttributeValue("version", classVersion);
			lsUnusedProperties.remove(element);
		}

		element = declaration.getChild("PROPERTIES");
		if (element != null)
		{
			properties = element.getAttributeValue("value", properties);
			lsUnusedProperties.remove(element);
		}
		
		element = declaration.getChild("ON_EXCEPTION");
		if (element != null)
		{
			onExceptionClassName = element.getAttributeValue("value" , onExceptionClassName);
			lsUnusedProperties.remove(element);
		}
		// ENCODER may repeat, so every occurrence is read; a missing version is replaced by
		// DEFAULT_VERSION inside VersionedEncoder.
		List lsElements = declaration.getChildren("ENCODER");
		Iterator itElement = lsElements.iterator();
		while (itElement.hasNext())
		{
			element = (Element) itElement.next();
			VersionedEncoder ve = new VersionedEncoder(element.getAttributeValue("value"), element.getAttributeValue("version"));
			lsVersionedEncoders.add(ve);
		}
		// The encoders are removed from an array snapshot because lsElements is a live view of
		// declaration's children and would change under an iterator while they are detached.
		Object[] tbElements = lsElements.toArray();
		for (int i = 0; i < tbElements.length; i++)
		{
			element = (Element) tbElements[i];
			lsUnusedProperties.remove(element);
		}
		// Check if some property in IProcess are not part of the ODIS configuration
		CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
	}

	/**
	 * Throws RuntimeException while processInstance is still null, for example before
	 * checkProperties has run.
	 */
	public IProceed getProceedInstance()
	{
		if (processInstance == null) { throw new RuntimeException("Bad use! Proceed is not already created"); }
		return processInstance;
	}

	public void setProceedClassName(String type)
	{
		this.processClassName = type;
	}

	public String getProceedClassName()
	{
		return processClassName;
	}

	public String getProperties()
	{
		return properties;
	}

	public void setProperties(String pProperties)
	{
		properties = pProperties;
	}

	public long getNbrProceedError()
	{
		return nbrProceedError;
	}

	public void setNbrProceedError(long pNbrProceedError)
	{
		nbrProceedError = pNbrProceedError;
	}

	public long getInterval()
	{
		return interval;
	}

	public void setInterval(long pInterval)
	{
		this.interval = pInterval;
	}

	/**
	 * PROCESS is always written; INTERVAL, PROPERTIES and ON_EXCEPTION go through
	 * writeXMLUtilities with their defaults "0", "", "", followed by each encoder in list order.
	 */
	public void writeXML(OutputStream out, boolean full) throws IOException
	{
		out.write(Const.bTAB2);
		out.write(new StringBuffer().append("<ENGINE_PROCEED>").append(Const.EOL).toString().getBytes());
		out.write(Const.bTAB3);
		out.write(new StringBuffer().append("<PROCESS value=\"").append(processClassName).append("\" ").toString().getBytes());
		writeXMLVersion(out, classVersion, full);
		out.write(new StringBuffer().append("/>").append(Const.EOL).toString().getBytes());
		writeXMLUtilities(out, 3, "INTERVAL", strInterval, "0", full);
		writeXMLUtilities(out, 3, "PROPERTIES", properties, "", full);
		writeXMLUtilities(out, 3, "ON_EXCEPTION", onExceptionClassName, "", full);
		Iterator itVersionedEncoder = lsVersionedEncoders.iterator();
		while (itVersionedEncoder.hasNext())
		{
			VersionedEncoder ve = (VersionedEncoder) itVersionedEncoder.next();
			writeXMLEncoder(out, 3, ve, full);
		}
		out.write(Const.bTAB2);
		out.write(new StringBuffer().append("</ENGINE_PROCEED>").append(Const.EOL).toString().getBytes());
	}

	/**
	 * With full set, every encoder is written, and a null class name becomes a bare ENCODER
	 * element; otherwise encoders whose class name is null or empty are skipped.
	 */
	private void writeXMLEncoder(OutputStream out, int level, VersionedEncoder ve, boolean full) throws IOException
	{
		String value = ve.getEncoderClassName();
		if (full)
		{
			for (int i = 0; i < level; i++)
				out.write(Const.bTAB);
			out.write("<".getBytes());
			if (value == null)
			{
				out.write(new StringBuffer().append("ENCODER/>").append(Const.EOL).toString().getBytes());
			}
			else
			{
			    out.write(new StringBuffer().append("ENCODER value = \"").append(value).append("\" ").toString().getBytes());
			    writeXMLVersion(out, ve.getEncoderVersion(), full);
			    out.write("/>".getBytes());
				out.write(Const.EOL.getBytes());
			}
		}
		else
		{
			if (!(value == null || value.equals("")))
			{
				for (int i = 0; i < level; i++)
					out.write(Const.bTAB);
				out.write("<".getBytes());
				out.write("ENCODER".getBytes());
				out.write(" ".getBytes());
				out.write("value".getBytes());
				out.write(" = \"".getBytes());
				out.write(value.getBytes());
				out.write("\" ".getBytes());
			    writeXMLVersion(out, ve.getEncoderVersion(), full);
				out.write("/>".getBytes());
				out.write(Const.EOL.getBytes());
			}
		}
	}

	/**
	 * Every check runs even after an earlier one fails; buff stays null until the first error, and
	 * all messages are thrown together at the end. For example, an INTERVAL of "abc" plus an
	 * unregistrable encoder produce one exception holding both entries.
	 */
	public void checkProperties() throws OdisAttributeException
	{
		StringBuffer buff = null;

		// register the declared encoders
		Iterator itEncoders = lsVersionedEncoders.iterator();
		while (itEncoders.hasNext())
		{
			VersionedEncoder vEncoder = (VersionedEncoder) itEncoders.next();
			try
			{
				engineProceed.getEncoderFactory().registerEncoder(vEncoder.getEncoderClassName(), vEncoder.getEncoderVersion());
			}
			catch (OdisEncoderException e)
			{
				buff = concatException(buff, "ENCODER", vEncoder.toString(), e);
			}
		}
		// set the interval property
		try
		{
			// The only place interval gets a numeric value: "5000" yields 5000, while "" or "5s"
			// is reported under INTERVAL and leaves interval unchanged.
			setInterval(Long.parseLong(strInterval));
		}
		catch (NumberFormatException e)
		{
			buff = concatException(buff, "INTERVAL", strInterval, e);
		}

		// create the proceed instance from its class name
		try {
			// A ClassCastException here means the class was instantiated but does not implement
			// IProceed.
			processInstance = (IProceed) CheckUtilities.createInstance(getProceedClassName(), classVersion, "Engine process",
					LOGGER);
			if (processInstance != null)
			{
				// Each successful instance is registered with the ProceedManager against the node
				// of the owning engine proceed.
				ProceedManager.getInstance().registerProceed(processInstance, engineProceed.getNode());
			}
			else if (!"".equals(getProceedClassName()) && !"".equals(classVersion))
			{
				if (buff == null)
					buff = new StringBuffer("");
				else
					buff.append("/n");
				buff.append("unable to create proceed :");
				buff.append(getProceedClassName());
				buff.append("of verison :");
				buff.append(classVersion);
			}
		}
		catch (ClassCastException e)
		{
			if (buff == null)
				buff = new StringBuffer("");
			else
				buff.append("/n");
			buff.append(getProceedClassName() + " at version " + classVersion);
			buff.append("\" is invalid");
		}
		
		//ON_EXCEPTION
		try
		{
			// Skipped entirely when no ON_EXCEPTION class was configured, leaving onException
			// null.
			if(onExceptionClassName != null && !"".equals(onExceptionClassName))
			{
				onException = (IRetryPolicy) CheckUtilities.createInstance(onExceptionClassName, classVersion, "Exception on process",
							LOGGER);
				if(onException == null)
				{
					if (buff == null)
						buff = new StringBuffer("");
					buff.append("unable to create onException :");
					buff.append(getProceedClassName());
					buff.append("of version :");
					buff.append(classVersion);
				}
			}
		}
		catch (ClassCastException e)
		{
			if (buff == null)
				buff = new StringBuffer("");
			else
				buff.append("/n");
			buff.append(getProceedClassName() + " at version " + classVersion);
			buff.append("\" is invalid");
		}

		if (buff != null)
		{
			LOGGER.log(BasicLevel.ERROR, buff.toString());
			throw new OdisAttributeException(buff.toString());
		}
	}

	public void setEngineProceed(EngineProceed pEngineProceed)
	{
		engineProceed = pEngineProceed;
	}

	/**
	 * Example: a parent path name "a.b" gives "a.b.engineProceed".
	 */
	public String getPName()
	{
		StringBuffer buffer = new StringBuffer(getParent().getPName());
		buffer.append(".");
		buffer.append("engineProceed");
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
		// Equality covers the configured strings and the encoder list; created instances and
		// counters take no part.
		boolean result = false;
		EngineProceedAttribute copy = null;
		if (obj == null)
			return false;
		try
		{
			copy = (EngineProceedAttribute) obj;
		}
		catch (ClassCastException e)
		{
			// Any object that is not an EngineProceedAttribute compares unequal instead of
			// propagating the cast failure.
			return false;
		}
		result = copy.processClassName.equals(processClassName);
		result &= copy.classVersion.equals(classVersion);
		result &= copy.properties.equals(properties);
		result &= copy.strInterval.equals(strInterval);
		result &= copy.lsVersionedEncoders.equals(lsVersionedEncoders);
		return result;
	}
	/**
	 * Pairs an encoder class name with its version. Its null-tolerant equals lets the outer equals
	 * compare encoder lists element by element.
	 */
	private class VersionedEncoder
	{
		private String encoderClassName = null;
		private String encoderVersion = null;
		/**
		 * @param encoderClassName
		 * @param encoderVersion
		 */
		public VersionedEncoder(String encoderClassName, String encoderVersion)
		{
			super();
			this.encoderClassName = encoderClassName;
			// After construction encoderVersion is never null, though encoderClassName may be.
			if (encoderVersion == null)
				encoderVersion = DEFAULT_VERSION;
			this.encoderVersion = encoderVersion;
		}
		/**
		 * @return the encoderClassName
		 */
		public String getEncoderClassName()
		{
			return encoderClassName;
		}
		/**
		 * @return the encoderVersion
		 */
		public String getEncoderVersion()
		{
			return encoderVersion;
		}
				
		public String toString()
		{
			return new StringBuffer().append(encoderClassName).append(";version=").append(encoderVersion).toString();
		}

		public boolean equals(Object obj)
		{
			boolean isEquals = false;
			VersionedEncoder ve = null;
			if (obj instanceof VersionedEncoder) {
				ve = (VersionedEncoder) obj;
				isEquals = versionEquals(ve.getEncoderVersion()) && classNameEquals(ve.getEncoderClassName());
			}
			return isEquals;
		}
		private boolean versionEquals(String expectedVersion) {
			if (null == this.encoderVersion) {
				return (null == expectedVersion);
			}
			else {
				return (this.encoderVersion.equals(expectedVersion));
			}
		}
		private boolean classNameEquals(String expectedClassName) {
			if (null == this.encoderClassName) {
				return (null == expectedClassName);
			}
			else {
				return (this.encoderClassName.equals(expectedClassName));
			}
		}
	}

	/**
	 * Null unless checkProperties created a policy from ON_EXCEPTION.
	 */
	public IRetryPolicy getOnException() {
		return onException;
	}
}

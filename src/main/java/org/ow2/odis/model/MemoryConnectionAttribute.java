/*
 * Keeps the configuration and live counters of an in-memory connection. subSetter reads
 * MAX_MESSAGE and SIZE_BYTE_MAX as strings, and checkProperties parses them into the int limits
 * through the setters. writeXML writes the strings back next to their defaults. The setters keep
 * each int and its string form in step and notify observers, so changes made through the MBean
 * interface reach listeners and later serialisation. numberMessage and sizeByte are transient
 * counters moved by incNumberMessage and incSizeByte, and clean acknowledges messages until the
 * message count is no longer positive.
 */
package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.connection.memory.MemoryFactory;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.util.CheckUtilities;

/**
 *         Attribute of a memory connection.
 */
public class MemoryConnectionAttribute extends AbstractConnectionAttribute implements MemoryConnectionAttributeMBean
{
    /**
     * getStateString reports "NOT READY" only for 1; every other value reads as "READY".
     */
    private int state = 0;
    private static final int DEFAULT_LIMIT_NUMBER_MESSAGE = 10000;
    /**
     *         The maximum number of messages that a Memory Connection can carry.
     */
    private int limitNumberMessage = DEFAULT_LIMIT_NUMBER_MESSAGE;
    /**
     * String form of limitNumberMessage, which equals compares and writeXML emits;
     * setSizeObjectMax refreshes both together.
     */
    private String strLimitNumberMessage = String.valueOf(limitNumberMessage);
    private static final int DEFAULT_SIZE_BYTE_MAX = 1000000;
    /**
     * Maximum Memory Connection size in bytes.
     */
    private transient int sizeByteMax = DEFAULT_SIZE_BYTE_MAX;
    /**
     * String form of sizeByteMax, kept in step by setSizeByteMax and compared in equals.
     */
    private String strSizeByteMax = String.valueOf(sizeByteMax);
    /**
     * contains the current number of message issue from odis
     */
    protected transient int numberMessage = 0;
    /**
     * contains the current size of message issue from odis
     */
    protected transient long sizeByte = 0;
    /**
     * The counters change by exactly the value given, with no bounds check, and clean keeps
     * looping while numberMessage stays above zero.
     */
    public void incNumberMessage(int value)
    {
        numberMessage += value;
    }
    public void incSizeByte(long value)
    {
        sizeByte += value;
    }
    /**
     * Create a memory connection attribute under the given parent
     */
    public MemoryConnectionAttribute(AbstractAttribute parent)
    {
        super(parent);
        if (LOGGER.isLoggable(BasicLevel.DEBUG))
        {
            LOGGER.log(BasicLevel.DEBUG,
                    new StringBuffer("create ").append(MemoryConnectionAttribute.class.getName()).toString());
        }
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
        MemoryConnectionAttribute copy = null;
        // A null obj passes the cast and is left to super.equals; any other class makes the cast
        // fail and returns false.
        try
        {
            copy = (MemoryConnectionAttribute) obj;
        }
        catch (ClassCastException e)
        {
            return false;
        }
        result = super.equals(obj);
        if (result)
        {
            // The limits are compared as text, so "010" and "10" count as different.
            result &= copy.strLimitNumberMessage.equals(strLimitNumberMessage);
            result &= copy.strSizeByteMax.equals(strSizeByteMax);
            if (!result)
            {
                // Reached only when the base attributes match but a limit differs, so both
                // conflicting definitions are traced.
                traceOnConfictualConnection(this, copy);
            }
        }
        return result;
    }

    public void clean()
    {
        // Obtains an inbound connection on this attribute from MemoryFactory and acknowledges one
        // message per pass while numberMessage remains positive.
        IConnectionIn memoryIn = MemoryFactory.getInstance().newConnectionIn(this);
        LOGGER.log(BasicLevel.DEBUG,
                new StringBuffer("clean ").append(MemoryConnectionAttribute.class.getName()).toString());
        while (numberMessage > 0)
        {
            memoryIn.ackMessage(true);
        }
        LOGGER.log(BasicLevel.DEBUG,
                new StringBuffer("create ").append(MemoryConnectionAttribute.class.getName()).toString());
    }

    /**
     * A missing child or value attribute keeps the current string; recognised children are removed
     * so the rest can be reported as unused properties.
     */
    public void subSetter(Element cnxDeclaration)
    {
        List lsUnusedProperties = cnxDeclaration.getChildren();
        Element element = cnxDeclaration.getChild("MAX_MESSAGE");
        if (element != null)
        {
            strLimitNumberMessage = element.getAttributeValue("value", strLimitNumberMessage);
            lsUnusedProperties.remove(element);
        }
        element = cnxDeclaration.getChild("SIZE_BYTE_MAX");
        if (element != null)
        {
            strSizeByteMax = element.getAttributeValue("value", strSizeByteMax);
            lsUnusedProperties.remove(element);
        }
        CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
    }

    /**
     * Both limits are parsed independently, so one bad value does not stop the other from being
     * applied. For example, "1e6" for SIZE_BYTE_MAX fails Integer.parseInt and is reported, while
     * a valid MAX_MESSAGE still goes through setSizeObjectMax.
     */
    public void checkProperties() throws OdisAttributeException
    {
        StringBuffer buff = null;
        //set the SIZE_BYTE_MAX property
        try
        {
            setSizeByteMax(Integer.parseInt(strSizeByteMax));
        }
        catch (NumberFormatException e)
        {
            buff = concatException(buff, "SIZE_BYTE_MAX", strSizeByteMax, e);
        }
        //set the MAX_MESSAGE property
        try
        {
            setSizeObjectMax(Integer.parseInt(strLimitNumberMessage));
        }
        catch (NumberFormatException e)
        {
            buff = concatException(buff, "MAX_MESSAGE", strLimitNumberMessage, e);
        }
        if (buff != null)
        {
            LOGGER.log(BasicLevel.ERROR, buff.toString());
            throw new OdisAttributeException(buff.toString());
        }
    }

    /* (non-Javadoc)
     * @see org.ow2.odis.model.MemoryConnectionAttributeMBean#getSizeObjectMax()
     */
    public final int getSizeObjectMax()
    {
        return limitNumberMessage;
    }

    /* (non-Javadoc)
     * @see org.ow2.odis.model.MemoryConnectionAttributeMBean#setSizeObjectMax(int)
     */
    public void setSizeObjectMax(int sizeObjectMax)
    {
        if (LOGGER.isLoggable(BasicLevel.DEBUG))
        {
            LOGGER.log(BasicLevel.DEBUG, new StringBuffer("property MAX_MESSAGE is set to ").append(sizeObjectMax).toString());
        }
        this.limitNumberMessage = sizeObjectMax;
        this.strLimitNumberMessage = new StringBuffer().append("").append(sizeObjectMax).toString();
        // Observers are signalled only after both the int and its string form hold the new value,
        // so they see a consistent pair.
        setChanged();
        notifyObservers(this);
    }

    /* (non-Javadoc)
     * @see org.ow2.odis.model.MemoryConnectionAttributeMBean#getSizeByteMax()
     */
    public final int getSizeByteMax()
    {
        return sizeByteMax;
    }

    /* (non-Javadoc)
     * @see org.ow2.odis.model.MemoryConnectionAttributeMBean#setSizeByteMax(int)
     */
    public void setSizeByteMax(int sizeByteMax)
    {
        if (LOGGER.isLoggable(BasicLevel.DEBUG))
        {
            LOGGER.log(BasicLevel.DEBUG,
                    new StringBuffer("property SIZE_BYTE_MAX is set to ").append(sizeByteMax).toString());
        }
        this.sizeByteMax = sizeByteMax;
        this.strSizeByteMax = new StringBuffer().append("").append(sizeByteMax).toString();
        // Same ordering as in setSizeObjectMax: both fields are updated before observers are
        // notified.
        setChanged();
        notifyObservers(this);
    }

    /* (non-Javadoc)
     * @see org.ow2.odis.model.MemoryConnectionAttributeMBean#getNumberMessage()
     */
    public final int getNumberMessage()
    {
        return numberMessage;
    }

    /* (non-Javadoc)
     * @see org.ow2.odis.model.MemoryConnectionAttributeMBean#getSizeByte()
     */
    public final long getSizeByte()
    {
        return sizeByte;
    }

    /* (non-Javadoc)
     * @see org.ow2.odis.model.MemoryConnectionAttributeMBean#getStateString()
     */
    public final String getStateString()
    {
        return (this.state == 1) ? "NOT READY" : "READY";
    }

    public final int getState()
    {
        return this.state;
    }

    /**
     * @param state The state to set.
     */
    public void setState(int state)
    {
        this.state = state;
    }

    public void writeXML(OutputStream out, boolean full) throws IOException
    {
        // The MEMORY element carries the connection name and encloses the two limit children at
        // indent level 2.
        out.write(new StringBuffer("   <MEMORY name=\"").append(getName()).append("\">").append(Const.EOL)
            .toString().getBytes());
        writeXMLCNXUtilities(out, 2, "MAX_MESSAGE", strLimitNumberMessage,
            String.valueOf(DEFAULT_LIMIT_NUMBER_MESSAGE), full);
        writeXMLCNXUtilities(out, 2, "SIZE_BYTE_MAX", strSizeByteMax, String.valueOf(DEFAULT_SIZE_BYTE_MAX), full);
        out.write(new StringBuffer("   </MEMORY>").append(Const.EOL).toString().getBytes());
    }

    public String getTypeConnection()
    {
        return "MEMORY";
    }

    /**
     * Example: a parent path name "x" gives "x.MEMORYCnx".
     */
    public String getPName()
    {
        StringBuffer buffer = new StringBuffer(getParent().getPName());
        buffer.append(".");
        buffer.append("MEMORYCnx");
        return buffer.toString();
    }
}

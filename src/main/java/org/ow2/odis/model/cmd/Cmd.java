package org.ow2.odis.model.cmd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Commande handled by odis.
 */
public final class Cmd {

    /**
     * This is the platform line separator, so toString output differs between systems.
     */
    static final String EOL = System.getProperty("line.separator");

    /**
     * Time to ms to this information.
     */
    private long time = -1;

    /**
     * Id Localisation of this information.
     */
    private int idLocalization = -1;

    /**
     * domaine starts as an empty string, while idSender and idReceiver start as null. The numeric
     * fields stay -1 until they are set.
     */
    private String domaine = "";

    /**
     * Id of emmiter of this information.
     */
    private String idSender;

    /**
     * Id of receiver of this information.
     */
    private String idReceiver;

    /**
     * Id of this information.
     */
    private int idCmd = -1;

    /**
     * Cmd of this information.
     */
    private int cmd = -1;

    /**
     * ByteBuffer (data) of this information.
     */
    private byte[] byteBuffer = null;

    /**
     * Map of param associate to this information.
     */
    private Map mapParams;

    /**
     * To display Information in string from.
     * 
     * @return String representation of this information
     */
    public String toString() {
        // domaine and byteBuffer are not part of this text.
        final StringBuffer buffer = new StringBuffer("time        :");
        buffer.append(time);
        buffer.append(EOL);
        buffer.append("id Localization   :");
        buffer.append(idLocalization);
        buffer.append(EOL);
        buffer.append("id Sender   :");
        buffer.append(idSender);
        buffer.append(EOL);
        buffer.append("id Receiver :");
        buffer.append(idReceiver);
        buffer.append(EOL);
        buffer.append("id cmd      :");
        buffer.append(idCmd);
        buffer.append(EOL);
        buffer.append("cmd         :");
        buffer.append(cmd);
        buffer.append(EOL);
        // HashMap iteration order is unspecified, so params may print in any order.
        final Set set = mapParams.keySet();
        final Iterator it = set.iterator();

        while (it.hasNext()) {
            final String id = it.next().toString();
            final Object param = mapParams.get(id);
            // A key mapped to null is printed as <UNDEFINED> instead of its value.
            if (param == null) {
                buffer.append("param       :");
                buffer.append(id);
                buffer.append(" <UNDEFINED>");
                buffer.append(EOL);
            } else {
                buffer.append("param       :");
                buffer.append(id);
                buffer.append(" ");
                buffer.append(param.toString());
                buffer.append(EOL);
            }
        }
        return buffer.toString();
    }

    /**
     * Constructor.
     */

    public Cmd() {
        /**
         * Set actual time with ms resolution.
         */
        time = System.currentTimeMillis();

        // Params are always non-null, even when empty, so toString and the encoder can read the
        // map without a check.
        mapParams = new HashMap();
    }

    /**
     * Return the idEmmiter.
     * 
     * @return Returns the idEmmiter.
     */
    public String getIdSender() {
        return idSender;
    }

    /**
     * Set the idEmmiter.
     * 
     * @param idEmmiter The idEmmiter to set.
     */
    public void setIdSender(final String idEmmiter) {
        this.idSender = idEmmiter;
    }

    /**
     * @return Returns the idReceiver.
     */
    public String getIdReceiver() {
        return idReceiver;
    }

    /**
     * @param idReceiver The idReceiver to set.
     */
    public void setIdReceiver(final String idReceiver) {
        this.idReceiver = idReceiver;
    }

    /**
     * Return the time.
     * 
     * @return Returns the time.
     */
    public long getTime() {
        return time;
    }

    /**
     * Retrun mapParams object.
     * 
     * @return Returns the mapParams.
     */
    public Map getMapParams() {
        // This returns the map itself, not a copy. The decoder fills params through it, and
        // callers can change them the same way.
        return mapParams;
    }

    /**
     * Set time for a message.
     * 
     * @param time The time to set.
     */
    public void setTime(final long time) {
        this.time = time;
    }

    /**
     * Retur cmd command number of an information.
     * 
     * @return Returns the cmd.
     */
    public int getCmd() {
        return cmd;
    }

    /**
     * Set cmd command number for an information.
     * 
     * @param cmd The cmd to set.
     */
    public void setCmd(final int cmd) {
        this.cmd = cmd;
    }

    /**
     * Return the idCmd.
     * 
     * @return Returns the idCmd.
     */
    public int getIdCmd() {
        return idCmd;
    }

    /**
     * Set id Command for this message.
     * 
     * @param idCmd The idCmd to set.
     */
    public void setIdCmd(final int idCmd) {
        this.idCmd = idCmd;
    }

    /**
     * Return the idLocalization object.
     * 
     * @return Returns the idLocalization.
     */
    public int getIdLocalization() {
        return idLocalization;
    }

    /**
     * Set id Localization for this object.
     * 
     * @param idLocalization The idLocalization to set.
     */
    public void setIdLocalization(final int idLocalization) {
        this.idLocalization = idLocalization;
    }

    /**
     * Return the byteBuffer.
     * 
     * @return Returns the byteBuffer.
     */
    public byte[] getByteBuffer() {
        // The array is shared as stored, so changes by the caller are visible here.
        return byteBuffer;
    }

    /**
     * Set the byteBuffer object.
     * 
     * @param byteBuffer The byteBuffer to set.
     */
    public void setByteBuffer(final byte[] byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    /**
     * Return the domaine.
     * 
     * @return Returns the domaine.
     */
    public String getDomaine() {
        return domaine;
    }

    /**
     * Set the domaine.
     * 
     * @param domaine The domaine to set.
     */
    public void setDomaine(final String domaine) {
        this.domaine = domaine;
    }
}

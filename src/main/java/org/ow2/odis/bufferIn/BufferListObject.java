package org.ow2.odis.bufferIn;

import java.util.Collections;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;

/**
 * the object synchronized objects have a different unique id into the
 * bufferIn.
 * 
 * this object should be reformat for externalizing each objects into different
 * files (buffer files)
 */
public class BufferListObject {

    /** the last objects return */
    transient Object lastObject = null;

    /**
     * the size of the initial message sending to the object from a point to
     * point link or a multicast session link for instance.
     */
    final transient int size;

    private static final long serialVersionUID = 1L;
    static final Logger LOGGER = Monolog.initialize().getLogger(BufferListObject.class.getName());
    
    /** the list of remainding objects to be synchronized */
    transient List objects = null;

    /** each synchronized objects have a different id */
    transient String idObject = "";

    /** the context of the message if any */
    private transient Context context;

    /**
     * Constructor
     * 
     */
    public BufferListObject(final String pId, final byte[] pMsg, final List pObjects, final Context context) {
        this.idObject = pId;
        // Collections.synchronizedList returns a view backed by the caller's list, so removals
        // made here also change that list.
        this.objects = Collections.synchronizedList(pObjects);
        // Only the length is kept. BufferInManager subtracts it from its byte total once every
        // object has been released.
        this.size = pMsg.length;
        this.context = context;
    }

    /**
     * get the current object to be synchronized
     * 
     * @return the first remainding object, or null if none
     */
    public Object getObject() {
        Object result = null;
        if (this.objects == null) {
            if (LOGGER.isLoggable(BasicLevel.WARN)) {
                LOGGER.log(BasicLevel.WARN, "try to access a deleted SynchronizedObject");
            }
        }
        else {
            if (this.objects.isEmpty()) {
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, "no more object into SynchronizedObject");
                }
            }
            else {
                // The head object is not removed here. lastObject remembers it so that
                // releaseObject() accepts only that same instance.
                this.lastObject = this.objects.get(0);
                result = this.lastObject;
            }
        }
        return result;
    }

    /**
     * release an object from the list
     * 
     * @param object
     */
    public void releaseObject(final Object object) {
        // Compares references, not equals(). An equal but different instance is only logged and
        // the list is left unchanged.
        if (this.lastObject == object) {
            // List.remove(Object) uses equals() and removes the first matching element.
            boolean remove = this.objects.remove(object);
            if (!remove) {
                LOGGER.log(BasicLevel.ERROR, "impossible a release");
                throw new SynchronizedObjectException("try to release un unknown object");
            }
            this.update();
        }
        else {
            LOGGER.log(BasicLevel.FATAL, "try to release an unknown object");
        }
    }

    /**
     * get the number of remainding objects into the list
     * 
     * @return the number of objects to be synchronized
     */
    int getRemaindingObjects() {
        // Throws NullPointerException once delete() has cleared the list.
        return this.objects.size();
    }

    /**
     * update data of the object
     * 
     * @return true
     */
    public boolean update() {
        return true;
    }

    /**
     * remove the content of this object !
     * 
     * @return true
     */
    public boolean delete() {
        // After this, getObject() returns null with a warning, and getRemaindingObjects() throws.
        this.idObject = null;
        this.objects = null;
        return true;
    }

    /**
     * exception from the synchronized object
     */
    class SynchronizedObjectException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public SynchronizedObjectException(final String chaine) {
            super(chaine);
        }
    }

    /**
     * get the current context for this object
     * 
     * @return the context of the message, may be null
     */
    public Context getContext() {
        return this.context;
    }
}

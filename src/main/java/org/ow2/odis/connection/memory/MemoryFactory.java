package org.ow2.odis.connection.memory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.ow2.odis.connection.AbstractConnectionfactory;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.connection.IConnectionOut;
import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.model.MemoryConnectionAttribute;

/**
 * There is in the factory an association between an attribute (MemoryConnectionAttribute) and a Memory.
 * 
 * @ingroup connection.memory
 */
public class MemoryFactory extends AbstractConnectionfactory {
    /**
     * A single eager instance shared by every memory connection in the JVM.
     */
    static private MemoryFactory instance = new MemoryFactory();

    //  a memory is created per memoryConnectionAttribute
    private final transient Map mapMemory = Collections.synchronizedMap(new HashMap());

    // map between attribute and facade MemoryIn
    private final transient Map mapMemoryIn = Collections.synchronizedMap(new HashMap());

    // map between attribute and facade MemoryOut
    private final transient Map mapMemoryOut = Collections.synchronizedMap(new HashMap());

 

    /**
     * Build a memory Factory, this an "internal class that manage all instances
     * of the memory connection.
     */
    private MemoryFactory() {}

    /**
     *Return the  instance of the memory factory
     */
    static public MemoryFactory getInstance() {
        return instance;
    }

    /**
     * Get a memory mapped on the MemoryConnectionAttribut key
     *  @param key MemoryConnectionAttribut the key to search a memory
     */
    public Memory getMemory(MemoryConnectionAttribute key) {
        // The lookup runs first without the factory lock. On a miss it repeats under it, so
        // two threads cannot both create a Memory for the same attribute. A MemoryIn and a
        // MemoryOut built with equal attributes share one Memory.
        Memory result = (Memory) mapMemory.get(key);

        if (result == null) {
            synchronized (this) {
                result = (Memory) mapMemory.get(key);
                if (result == null) {// facade does not exist, create one
                    result = new Memory(key);
                    mapMemory.put(key, result);
                }
            }
        }
        return result;

    }

    /**
     * Create a new connection if no existe for the key
     * Key must be a MemoryConnectionAttribute
     */
    public IConnectionIn newConnectionIn(AbstractConnectionAttribute attribut) {
        // At most one MemoryIn exists per attribute, and repeated calls return the same facade. An
        // attribute that is not a MemoryConnectionAttribute fails the cast with
        // ClassCastException.
        MemoryIn result = (MemoryIn) mapMemoryIn.get(attribut);

        if (result == null) {
            synchronized (this) {
                result = (MemoryIn) mapMemoryIn.get(attribut);
                if (result == null) {// fsacade does not exist, create one
                    // The MemoryIn constructor calls getMemory, which takes this same lock again.
                    // That works because Java monitors are reentrant.
                    result = new MemoryIn((MemoryConnectionAttribute) attribut);
                    mapMemoryIn.put(attribut, result);
                }
            }
        }
        return result;
     }

    /**
     * Create a new connection if no existe for the key
     * Key must be a MemoryConnectionAttribute
     */

    public IConnectionOut newConnectionOut(AbstractConnectionAttribute pAttribut) {
        MemoryOut result = (MemoryOut) mapMemoryOut.get(pAttribut);

        if (result == null) {
            synchronized (this) {
                result = (MemoryOut) mapMemoryOut.get(pAttribut);
                if (result == null) {// facade does not exist, create one
                    result = new MemoryOut((MemoryConnectionAttribute) pAttribut);
                    mapMemoryOut.put(pAttribut, result);
                }
            }
        }
        return result;
    }

     /**
     * Create a new contextual out connection if no existe for the key
     * Key must be a MemoryConnectionAttribute
     */
    public IContextualConnectionOut newContextualConnectionOut(AbstractConnectionAttribute pAttribut) {
        // The cast always succeeds because newConnectionOut only returns a MemoryOut.
        return (IContextualConnectionOut)newConnectionOut(pAttribut);
    }

    
    
    
    /**
     * remove an Memory from the MemoryFactory (do not use have the faced take care of the treatment).
     */
    public void removeMemoryIn(MemoryIn pMemoryIn) {
        // This only forgets the facade. The shared Memory is removed separately, by Memory.check,
        // once both ends are detached.
        mapMemoryIn.remove(pMemoryIn.getAttribute());
    }

    /**
     * remove an Memory from the MemoryFactory (do not use have the faced take care of the treatment).
     */
    public void removeMemoryOut(MemoryOut pMemoryOut) {
        mapMemoryOut.remove(pMemoryOut.getAttribute());
    }

    /**
     * remove an Memory from the MemoryFactory (do not use have the faced take care of the treatment).
     */
    public void removeMemory(Memory pMemory) {
        // Called from Memory.check when neither a MemoryIn nor a MemoryOut is attached.
        mapMemory.remove(pMemory.getAttribute());
    }

    

    
    /**
     * Return a new memory Attribute into the AbstractAttribute
     * @return memoryConnectionAttribute with default values
     */
    public AbstractConnectionAttribute newAttribute(AbstractAttribute pAttribut) {
        return new MemoryConnectionAttribute(pAttribut);
    }

    /**
     * Return the type of connection.
     */
    protected String getTypeName() {
        return "Memory";
    }
}

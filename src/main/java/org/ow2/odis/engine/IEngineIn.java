package org.ow2.odis.engine;

/**
 * Capacity limits of engineIn buffers, both in bytes and in object count.
 */
public interface IEngineIn {
    /**
     * Memory limit (in byte) of engineIn Buffers.
     */
    public long getSizeByteMax();
    /**
     * MaxNumber of object stored into engineIn buffer.
     */
    public int getNumberOfObjectMax();
}

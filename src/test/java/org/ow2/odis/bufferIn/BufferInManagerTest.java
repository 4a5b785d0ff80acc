package org.ow2.odis.bufferIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.ow2.odis.engine.IEngineIn;
import org.ow2.odis.engine.IEngineProceed;

/**
 * The input buffer's counters and limits: a negative maximum means no limit, the counters follow
 * the entries, and a producer and a consumer running at once lose no count.
 */
public class BufferInManagerTest {

    private static BufferInManager manager(final int objectMax, final long byteMax) {
        BufferInManager result = new BufferInManager(new IEngineProceed() {
            public void activeProceed() {
            }

            public String getNodeName() {
                return "n";
            }
        }, new IEngineIn() {
            public long getSizeByteMax() {
                return byteMax;
            }

            public int getNumberOfObjectMax() {
                return objectMax;
            }
        });
        result.init();
        return result;
    }

    private static List objects(int n) {
        List result = new ArrayList();
        for (int i = 0; i < n; i++) {
            result.add("o" + i);
        }
        return result;
    }

    /** A paused producer wakes once the buffer drains, with a negative byte maximum (no limit). */
    @Test
    public void negativeMaximumsMeanNoLimit() throws Exception {
        BufferInManager unlimited = manager(-1, -1);
        assertTrue(unlimited.synchronizeData(new byte[3], objects(1), "l", null));
        final BufferInManager bm = manager(2, -1);
        assertTrue(bm.synchronizeData(new byte[3], objects(1), "l", null));
        assertFalse(bm.synchronizeData(new byte[3], objects(1), "l", null));
        Thread producer = new Thread() {
            public void run() {
                try {
                    bm.pause();
                } catch (InterruptedException e) {
                    // the join below fails
                }
            }
        };
        producer.setDaemon(true);
        producer.start();
        bm.release(bm.getNextObject());
        producer.join(5000);
        assertFalse("the producer stays paused", producer.isAlive());
    }

    /** An empty buffer takes a message over a limit, so the reader is not refused for ever. */
    @Test
    public void anEmptyBufferTakesAMessageOverALimit() {
        assertTrue(manager(1, 0).synchronizeData(new byte[3], objects(1), "l", null));
        BufferInManager bm = manager(0, 10);
        assertTrue(bm.synchronizeData(new byte[20], objects(1), "l", null));
        assertFalse(bm.synchronizeData(new byte[1], objects(1), "l", null));
    }

    /** An entry without objects and entries moved to another manager keep the byte and object counts right. */
    @Test
    public void countersFollowTheEntries() {
        BufferInManager source = manager(0, 0);
        source.synchronizeData(new byte[10], objects(2), "l", null);
        BufferInManager target = manager(0, 0);
        target.synchronizeData(new byte[5], objects(0), "l", null);
        target.resynchronizeData(source);
        assertEquals(0, source.getNumberObject());
        assertEquals(0, source.getSizeByte());
        assertEquals(2, target.getNumberObject());
        target.release(target.getNextObject());
        target.release(target.getNextObject());
        assertNull(target.getNextObject());
        assertEquals(0, target.getNumberObject());
        assertEquals(0, target.getSizeByte());
    }

    /** A producer adding while a consumer releases: every count comes back to zero. */
    @Test
    public void producerAndConsumerAtOnce() throws Exception {
        final BufferInManager bm = manager(0, 0);
        final int n = 200000;
        Thread producer = new Thread() {
            public void run() {
                for (int i = 0; i < n; i++) {
                    bm.synchronizeData(new byte[1], objects(1), "l", null);
                }
            }
        };
        producer.start();
        for (int released = 0; released < n;) {
            Object o = bm.getNextObject();
            if (o != null) {
                bm.release(o);
                released++;
            }
        }
        producer.join();
        assertEquals(0, bm.getNumberObject());
        assertEquals(0, bm.getSizeByte());
    }
}

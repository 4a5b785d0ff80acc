/*
 * Four threads each draw 50000 ids from UniqueIdentifierProvider at the same time and pool them in
 * one set. The test passes only if the set ends with all 200000, so no id may repeat within a
 * thread or across threads.
 */
package org.ow2.odis.connection.context;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The default generator gives distinct ids to threads that ask at the same time.
 */
public class UniqueIdentifierProviderTest {

    @Test
    public void threadsAskingTogetherGetDistinctIds() throws Exception {
        final Set ids = new HashSet();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    String[] mine = new String[50000];
                    for (int i = 0; i < mine.length; i++) {
                        mine[i] = UniqueIdentifierProvider.getUniqueId();
                    }
                    // Each thread takes the set's lock only after drawing all its ids, so the
                    // unsynchronized HashSet is touched by one thread at a time while the drawing
                    // itself runs concurrently.
                    synchronized (ids) {
                        for (int i = 0; i < mine.length; i++) {
                            ids.add(mine[i]);
                        }
                    }
                }
            });
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }
        assertEquals(4 * 50000, ids.size());
    }
}

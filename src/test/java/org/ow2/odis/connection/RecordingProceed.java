package org.ow2.odis.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ow2.odis.engine.FWEvent;
import org.ow2.odis.engine.IProceed;

/**
 * A user proceed for the link tests: records each input under the key given as PROPERTIES and
 * answers "key:input".
 */
public class RecordingProceed implements IProceed {

    private static final Map RECORDS = new HashMap();

    private String key;

    public boolean init(String properties) {
        key = properties;
        return true;
    }

    public List proceed(Object data) {
        synchronized (RECORDS) {
            inputs(key).add(data);
            RECORDS.notifyAll();
        }
        List result = new ArrayList();
        result.add(key + ":" + data);
        return result;
    }

    private static List inputs(String key) {
        List list = (List) RECORDS.get(key);
        if (list == null) {
            list = new ArrayList();
            RECORDS.put(key, list);
        }
        return list;
    }

    /** Waits up to 20 s for <code>count</code> inputs under key; returns a copy of all of them. */
    public static List await(String key, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        synchronized (RECORDS) {
            while (inputs(key).size() < count && System.currentTimeMillis() < end) {
                RECORDS.wait(100);
            }
            return new ArrayList(inputs(key));
        }
    }

    /**
     * @return the XML of a node reading text on link <code>from</code>, running this proceed under
     *         <code>key</code>, and sending its text answers on link <code>to</code> (none if null)
     */
    public static String node(String name, String from, String key, String to) {
        return "<NODE name=\"" + name + "\"><FROM link=\"" + from + "\">"
            + "<DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/></FROM><ENGINE_PROCEED>"
            + "<PROCESS value=\"" + RecordingProceed.class.getName() + "\"/><PROPERTIES value=\"" + key + "\"/>"
            + "<ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/></ENGINE_PROCEED>"
            + (to == null ? "" : "<TO link=\"" + to + "\"><TYPE value=\"java.lang.String\"/></TO>") + "</NODE>";
    }

    public void close() {
    }

    public void notifyFWEvent(FWEvent event) {
    }
}

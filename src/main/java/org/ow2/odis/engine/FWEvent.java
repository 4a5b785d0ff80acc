/*
 * Holds a pair of integer codes for a framework event: a source such as ENGINE_PROCEED and an
 * argument such as BEFORE_PROCEED, AFTER_PROCEED, SUSPEND or RELAUNCH. EngineProceed passes these
 * events to its proceed instance through notifyFWEvent.
 */
package org.ow2.odis.engine;

public class FWEvent {

    //event def
    private int event = 0;
    private int argue = 0;

    public static final int NODE =5;
    public static final int ENGINE_OUT =10;
    public static final int ENGINE_PROCEED = 20;
    public static final int ENGINE_IN= 20  ;

     //ENGINE_PROCEED argue
    public static final int BEFORE_PROCEED = 10;
    public static final int AFTER_PROCEED = 20;
    public static final int SUSPEND = 30;
    public static final int RELAUNCH = 40;


    FWEvent(int pEvent, int pArgue) {
        event = pEvent;
        argue = pArgue;
    }

    public int getEvent() {
        return event;
    }

    public int getArgue() {
        return argue;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(FWEvent.class.getName());
        buf.append(":").append(event).append(":").append(argue);
        return buf.toString();
    }

}

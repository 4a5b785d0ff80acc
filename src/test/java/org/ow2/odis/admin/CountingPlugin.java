package org.ow2.odis.admin;

/** A plugin for the tests: counts the calls to bind and unbind of every instance. */
public class CountingPlugin implements IPlugin {

    public static int bound = 0;
    public static int unbound = 0;

    public String getName() {
        return "counting";
    }

    public String getDescription() {
        return "counts bind and unbind";
    }

    public synchronized void bind() {
        bound++;
        System.out.println("CountingPlugin bound");
    }

    public synchronized void unbind() {
        unbound++;
        System.out.println("CountingPlugin unbound");
    }
}

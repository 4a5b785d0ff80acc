package org.ow2.odis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.ow2.odis.admin.Launch;
import org.ow2.odis.node.Node;
import org.ow2.odis.node.NodeManager;

/**
 * Helpers shared by the tests: free ports, starting the domain the way a user does (Launch -add
 * with a configuration resource), and line peers.
 */
public final class OdisTestSupport {

    private OdisTestSupport() {
    }

    /** Next port to try: below the ephemeral range, where no outgoing connection takes it. */
    private static int nextPort = 20000 + new Random().nextInt(10000);

    /** @return a TCP port of localhost that is free now and not given before in this JVM */
    public static synchronized int freePort() throws IOException {
        while (true) {
            int port = nextPort++;
            try {
                new ServerSocket(port).close();
                return port;
            } catch (IOException e) {
                // in use: the next one
            }
        }
    }

    /**
     * Writes the configuration as the classpath resource <code>name</code> and starts
     * <code>Launch -add name</code> (then the other arguments) in a thread, as the start command does.
     * Returns once every node named in <code>nodes</code> is started.
     */
    public static Thread launch(String name, String xml, String[] args, String[] nodes) throws Exception {
        File root = new File(OdisTestSupport.class.getResource("/").toURI());
        OutputStream out = new FileOutputStream(new File(root, name));
        out.write(xml.getBytes("UTF-8"));
        out.close();
        final String[] all = new String[args.length + 2];
        all[0] = "-add";
        all[1] = name;
        System.arraycopy(args, 0, all, 2, args.length);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Launch.main(all);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < nodes.length; i++) {
            waitStarted(nodes[i]);
        }
        return thread;
    }

    /** Waits up to 20 s for the node to be registered and started. */
    public static Node waitStarted(String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Node node = NodeManager.getInstance().getNode(name);
            if (node != null && "STARTED".equals(node.getState())) {
                return node;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("node " + name + " not started");
    }

    /** Stops the domain started by launch and waits for the Launch thread to end. */
    public static void stop(Thread launchThread) throws Exception {
        Launch.getInstance().stop();
        launchThread.join(20000);
    }

    /** Connects to localhost:port, retrying for up to 10 s. */
    public static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("localhost", port);
                socket.setSoTimeout(10000);
                return socket;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Sends one line on the socket. */
    public static void sendLine(Socket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
        socket.getOutputStream().flush();
    }

    /** @return a reader of the socket's lines (reads time out after 10 s) */
    public static BufferedReader reader(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
    }
}

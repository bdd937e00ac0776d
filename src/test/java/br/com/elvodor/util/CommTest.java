/*
 * Tests ServerSocket and Socket under CommManager over real loopback TCP. Each test sets static
 * fields that the device callbacks read, such as expected, port and withChildren, then creates
 * devices and runs mainLoop. The callbacks record names through event, which ends the loop once
 * the expected count is reached. The timer set in setUp ends it after five seconds, so a missing
 * event fails an assertion instead of hanging the test. A server opened with port 0 writes back
 * the port it bound, so devices and plain sockets created after it connect there.
 */
package br.com.elvodor.util;

import static org.junit.Assert.*;

import br.com.elvodor.protocols.VoiceProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Loopback tests: the devices record their callbacks, and the main loop ends once the expected
 * number has come, or after five seconds.
 */
public class CommTest {
    static CommManager manager;
    static int port;
    static boolean withChildren;
    static Vector<String> events;
    static int expected;
    static StringWriter log;
    static CommDevice server;
    static boolean lookupFound;
    private Timer timer;

    static void event(String name)
    {
        // Events past the expected count are dropped, so the lists compare exactly and
        // abortMainLoop is called only once.
        if (events.size() == expected) return;
        events.add(name);
        if (events.size() == expected) manager.abortMainLoop();
    }

    public static class Server extends ServerSocket {
        public Server() throws IOException { super(); }

        public void configure() throws Exception
        {
            // On a reset, the accepted child stands before this server in the device list.
            lookupFound = getCommManager().getCommDevice("server", 1) == this
                && getCommManager().getCommDevice("zzz", 1) == null;
            // Without this, an accepted connection is reported through onError as
            // NoChildrenClassSetException.
            if (withChildren) setChildrenClass(Child.class);
            open(new InetSocketAddress("localhost", port));
            // Replaces port 0 with the real port, which is read by clients and peers created after
            // this server.
            port = ((ServerSocketChannel) getCommDeviceImpl()).socket().getLocalPort();
        }

        public void onConnectionAccepted(Socket obj, SocketAddress from) { event("accepted"); }

        public void onError(Throwable ex) { event("server " + ex.getClass().getSimpleName()); }
    }

    public static class Child extends Socket {
        public Child(SocketChannel channel) throws IOException { super(channel); }

        public void configure() throws Exception
        {
            attachProtocol(VoiceProtocol.class);
            // Each connection logs into the shared writer that clientConnectsAndSendsWithLogging
            // inspects.
            setLogWriter(new PrintWriter(log));
        }

        public void onConnect() { event("child connect"); }

        /**
         * On a message with no CLR field, get throws, and the error reaches onError as "child
         * FieldNotFoundException".
         */
        public void onReceive(Protocol message) { event("receive " + message.get("CLR").getString()); }

        public boolean onRemoteClose() { event("child close"); return true; }

        public void onError(Throwable ex) { event("child " + ex.getClass().getSimpleName()); }
    }

    /** A server whose errors are not recorded. */
    public static class Busy extends Server {
        public Busy() throws IOException { super(); }

        /**
         * The errors from its never-accepted connection must not count toward expected.
         */
        public void onError(Throwable ex) {}
    }

    public static class Client extends Socket {
        public Client() throws IOException { super(); }

        public void configure() throws Exception
        {
            attachProtocol(VoiceProtocol.class);
            setLogWriter(new PrintWriter(log));
            open(new InetSocketAddress("localhost", port));
        }

        public void onConnect() throws Exception
        {
            event("client connect");
            send(new VoiceProtocol().add("Packet", 1).add("CLR", "c"));
        }

        public void onReceive(Protocol message) {}

        public boolean onRemoteClose() { return true; }

        public void onError(Throwable ex) { event("client " + ex.getClass().getSimpleName()); }
    }

    public static class ResettingClient extends Client {
        public ResettingClient() throws IOException { super(); }

        public void onConnect()
        {
            event("client connect");
            // Only the first connect resets; the connect after reconnection is just recorded,
            // which gives exactly two "client connect" events.
            if (Collections.frequency(events, "client connect") == 1)
            {
                // The server's configure runs again, which sets lookupFound while a child already
                // exists.
                server.reset();
                reset();
            }
        }
    }

    @Before
    public void setUp() throws Exception
    {
        manager = CommManager.createInstance();
        port = 0;
        withChildren = true;
        events = new Vector<String>();
        log = new StringWriter();
        // A daemon timer does not keep the JVM alive.
        timer = new Timer(true);
        // The abort goes to this test's manager, even after the static field is replaced by a
        // later test.
        final CommManager bounded = manager;
        timer.schedule(new TimerTask() {
            public void run() { bounded.abortMainLoop(); }
        }, 5000);
    }

    @After
    public void tearDown()
    {
        timer.cancel();
    }

    static byte[] packet(String clr)
    {
        return new VoiceProtocol().add("Packet", 1).add("CLR", clr).getBytes().array();
    }

    @Test
    public void serverReceivesMessagesSplitAcrossReadsAndTheRemoteClose() throws Exception
    {
        expected = 6;
        manager.createCommDevice("server", 1, Server.class, null);
        final java.net.Socket peer = new java.net.Socket("localhost", port);
        // Child.onReceive throws on the first packet, which has no CLR field.
        byte[] noClr = new VoiceProtocol().add("Packet", 1).getBytes().array();
        final byte[] two = ByteBuffer.allocate(noClr.length + 2 * packet("a").length).put(noClr)
            .put(packet("a")).put(packet("b")).array();
        final OutputStream out = peer.getOutputStream();
        // Holding back the last 3 bytes splits packet "b" across reads. The rest arrives after 300
        // ms, followed by the close that produces "child close".
        out.write(two, 0, two.length - 3);
        timer.schedule(new TimerTask() {
            public void run()
            {
                try {
                    out.write(two, two.length - 3, 3);
                    peer.close();
                } catch (IOException ex) {}
            }
        }, 300);
        manager.mainLoop();
        assertEquals(Arrays.asList("accepted", "child connect", "child FieldNotFoundException", "receive a",
            "receive b", "child close"), events);
    }

    @Test
    public void clientConnectsAndSendsWithLogging() throws Exception
    {
        expected = 4;
        manager.createCommDevice("server", 1, Server.class, null);
        manager.createCommDevice("client", 1, Client.class, null);
        manager.mainLoop();
        // Server-side and client-side callbacks come in no fixed order, so the events are sorted
        // before comparing.
        Collections.sort(events);
        assertEquals(Arrays.asList("accepted", "child connect", "client connect", "receive c"), events);
        assertTrue(log.toString().contains("Send Ok."));
        assertTrue(log.toString().contains("Received data ("));
    }

    @Test
    public void serverWithoutChildrenClassReportsIt() throws Exception
    {
        expected = 1;
        withChildren = false;
        manager.createCommDevice("server", 1, Server.class, null);
        // The connection is enough to make the server try to accept it with no children class.
        java.net.Socket peer = new java.net.Socket("localhost", port);
        manager.mainLoop();
        peer.close();
        assertEquals(Arrays.asList("server NoChildrenClassSetException"), events);
    }

    @Test
    public void resetServerBindsAgainAndResetClientReconnects() throws Exception
    {
        // The seven events are two accepts, two child connects and two client connects, one of
        // each before and after the reset, plus the close the first child sees.
        expected = 7;
        // A connection that is never accepted keeps this server's key ready on every pass.
        withChildren = false;
        manager.createCommDevice("busy", 1, Busy.class, null);
        java.net.Socket peer = new java.net.Socket("localhost", port);
        withChildren = true;
        // Port 0 again, so this server binds a fresh port instead of the busy one.
        port = 0;
        server = manager.createCommDevice("server", 1, Server.class, null);
        manager.createCommDevice("client", 1, ResettingClient.class, null);
        manager.mainLoop();
        peer.close();
        Collections.sort(events);
        assertEquals(Arrays.asList("accepted", "accepted", "child close", "child connect", "child connect",
            "client connect", "client connect"), events);
        assertTrue(lookupFound);
    }

    @Test
    public void refusedConnectIsReportedAsSuch() throws Exception
    {
        expected = 1;
        // Binding and then closing yields a port with no listener, so the client's connect is
        // refused with ConnectException.
        ServerSocketChannel closed = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
        port = closed.socket().getLocalPort();
        closed.close();
        manager.createCommDevice("client", 1, Client.class, null);
        manager.mainLoop();
        assertEquals(Arrays.asList("client ConnectException"), events);
    }
}

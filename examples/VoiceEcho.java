/*
 * Runs a server and a client in one process on localhost, with one CommManager main loop driving
 * both. main stores the port and the KEY=VALUE pairs in static fields, which the devices read
 * later in configure and onConnect, so they must be set before any device is created. The client
 * builds one VoiceProtocol packet from the pairs and sends it. The Echo child created for the
 * accepted connection sends it back, and the client prints the echo and ends the loop. An error on
 * the server, echo or client side also ends the loop.
 */
import br.com.elvodor.protocols.VoiceProtocol;
import br.com.elvodor.util.CommManager;
import br.com.elvodor.util.Protocol;
import br.com.elvodor.util.ServerSocket;
import br.com.elvodor.util.Socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Echoes one voice protocol packet over localhost.<br>
 * Usage: java -cp target/classes examples/VoiceEcho.java PORT KEY=VALUE...
 */
public class VoiceEcho {
    /**
     * Shared by the server's bind and the client's connect; both read it in configure.
     */
    static int port;
    static String[] pairs;

    /**
     * Server side: accepts connections on localhost:PORT, one Echo child each.
     */
    public static class Server extends ServerSocket {
        public Server() throws IOException { super(); }

        public void configure() throws Exception
        {
            // Each accepted connection is created as an Echo; without a children class the server
            // has nothing to create for it.
            setChildrenClass(Echo.class);
            open(new InetSocketAddress("localhost", port));
        }

        /**
         * Nothing to do here, because the Echo child handles its own traffic.
         */
        public void onConnectionAccepted(Socket obj, SocketAddress from) {}

        public void onError(Throwable ex)
        {
            System.out.println("server error " + ex);
            getCommManager().abortMainLoop();
        }
    }

    /**
     * Accepted connection: sends back each packet it receives.
     */
    public static class Echo extends Socket {
        public Echo(SocketChannel channel) throws IOException { super(channel); }

        public void configure() throws Exception
        {
            // Incoming bytes are parsed as VoiceProtocol packets, so onReceive gets whole
            // messages.
            attachProtocol(VoiceProtocol.class);
        }

        public void onConnect() {}

        public void onReceive(Protocol message) throws Exception
        {
            // Sends back the same message object it received.
            send(message);
        }

        public boolean onRemoteClose() { return true; }

        public void onError(Throwable ex)
        {
            System.out.println("echo error " + ex);
            getCommManager().abortMainLoop();
        }
    }

    /**
     * Client side: sends one packet, prints the echo and ends the main loop.
     */
    public static class Client extends Socket {
        public Client() throws IOException { super(); }

        public void configure() throws Exception
        {
            attachProtocol(VoiceProtocol.class);
            open(new InetSocketAddress("localhost", port));
        }

        public void onConnect() throws Exception
        {
            // The Packet field comes first with value 1, then one field per pair, in argument
            // order.
            Protocol packet = new VoiceProtocol().add("Packet", 1);
            for (int i = 0; i < pairs.length; i++)
            {
                // The split is at the first '=', so "A=b=c" gives key "A" and value "b=c". A pair
                // with no '=' gives eq = -1, and substring(0, -1) throws.
                int eq = pairs[i].indexOf('=');
                packet.add(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
            }
            System.out.println("sent " + packet);
            send(packet);
        }

        public void onReceive(Protocol message)
        {
            System.out.println("echo " + message);
            // One echo is all this example needs, and ending the loop lets main return.
            getCommManager().abortMainLoop();
        }

        public boolean onRemoteClose() { return true; }

        public void onError(Throwable ex)
        {
            System.out.println("client error " + ex);
            getCommManager().abortMainLoop();
        }
    }

    public static void main(String[] args) throws Exception
    {
        // args[0] is the port, and every later argument is a KEY=VALUE pair.
        port = Integer.parseInt(args[0]);
        pairs = new String[args.length - 1];
        System.arraycopy(args, 1, pairs, 0, pairs.length);
        CommManager manager = CommManager.createInstance();
        // The server is created before the client, so it is already bound when the client's
        // configure opens the connection.
        manager.createCommDevice("server", 1, Server.class, null);
        manager.createCommDevice("client", 1, Client.class, null);
        // Blocks until one of the devices calls abortMainLoop.
        manager.mainLoop();
    }
}

package br.com.elvodor.util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
	Server Socket class<br>
	Non-blocking TCP server socket. Each accepted connection is wrapped in an instance of the children class,
	which must have a constructor taking a SocketChannel.<br>
*/
public abstract class ServerSocket extends CommDevice {
    /**
     * Opened non-blocking in the constructor and replaced by a new channel on each reset.
     */
    private ServerSocketChannel channel;
    private SelectionKey key;
    
    private Class childrenClass;
    
    @Override public abstract void configure() throws Exception;
    @Override public abstract void onError (Throwable ex);
    
    public ServerSocket() throws IOException {
    	channel = ServerSocketChannel.open();
    	channel.configureBlocking(false);
    }
    
    @Override
    public final void open (Object address) throws IOException
    {
        // Only binds; the address must be an InetSocketAddress.
        channel.socket().bind((InetSocketAddress)address);
    }
    
    /**
     * Called when a connection has been accepted and a child object is created and registered for it<br>
     * @param obj The connection that will be monitored for traffic
     * @param from Address of the segment that connected to this device
     */     
    public abstract void onConnectionAccepted (Socket obj, SocketAddress from);
    
    /**
     * Gets the communications device implementation.
     * For a TCP Socket, it will return a ServerSocketChannel instance.<br>
     * @return whatever handles the IO. 
     */
    public final Object getCommDeviceImpl()
    {
        return channel;
    }
    
    final Object getRegistrationData()
    {
    	return channel;
    }
	
	@Override public final void close() {
		try{ channel.close(); } catch (Exception ex) {};
		getCommManager().releaseCommDevice(this);
	};
    
    /**
     * Resets the device.<br>
     * Closes the server channel, opens a new non-blocking one and registers this device again with the manager.
     * @throws Exception The device could not be reopened.
     */
    @Override
    public void resetDevice() throws Exception
    {
		// The new channel is unbound, so open has to be called again. Re-registering runs
		// configure once more.
		try{ close(); } catch (Exception ex) {};
		// The old socket is closed only once the selector drops its cancelled key. Keys of other
		// devices found ready here are reported again by the next select.
		getCommManager().getSelector().selectNow();
		getCommManager().getSelector().selectedKeys().clear();
        channel = ServerSocketChannel.open();
    	channel.configureBlocking(false);
        getCommManager().registerCommDevice(this);
    }

	@Override
	final void setInternalRegData(Object data)
	{
		this.key = (SelectionKey) data;
	}
	
	public final void setChildrenClass(Class theClass)
	{
		childrenClass = theClass;
	}   
	
	@SuppressWarnings("unchecked")
	final void process()
	{
		SocketChannel connection = null;
		try
		{
			if (childrenClass == null) throw new NoChildrenClassSetException ();
			// getConstructor finds only public constructors, so the child class needs a public
			// constructor taking a SocketChannel.
			Constructor con = childrenClass.getConstructor(SocketChannel.class);
			connection = channel.accept();
			Socket socket = (Socket) con.newInstance(connection);
			// The child is registered before the callback, so it already has its manager and key.
			// processConnection(false) then moves it to read interest and calls onConnect, since
			// an accepted channel is already connected.
			CommManager.getInstance().registerCommDevice(socket);
			onConnectionAccepted (socket, connection.socket().getRemoteSocketAddress());
			socket.processConnection (false);
		}
		catch (Exception ex)
		{
			// Every failure, including a missing child class, is reported to this server socket,
			// not to the child. An accepted connection is closed.
			if (connection != null) try { connection.close(); } catch (IOException e) {};
			onError (ex);
		}
	}
}

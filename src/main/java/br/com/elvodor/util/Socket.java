package br.com.elvodor.util;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
	A non-blocking TCP socket device<br>
    Incoming data is split into messages by the attached protocol and delivered to {@link #onReceive(Protocol)}.
*/
public abstract class Socket extends CommDevice {
    /**
     * Each read takes at most 10240 bytes; a longer message builds up across reads through the
     * unused buffer.
     */
    private static final int INBUFFER_SIZE = 10240;
    private SocketChannel channel; 
    private SelectionKey key;
	/**
	 * Read by the manager's main loop to drop write interest once a send has finished.
	 */
	volatile boolean sendComplete;
    
    public abstract void configure() throws Exception;
    public abstract void onConnect() throws Exception;
    public abstract void onReceive(Protocol message) throws Exception;
    public abstract boolean onRemoteClose() throws Exception;
    public abstract void onError (Throwable ex);
    
    /**
     * Called to initialize the internals of the object with a newly opened socket channel.
     *
     */
    public Socket() throws IOException
    {
        this (SocketChannel.open());
    }
    
    /**
     * Called to initialize the internals of the object with a socket channel already gathered elsewhere
     * @param newChannel Open socket channel
     */
    public Socket(SocketChannel newChannel) throws IOException
    {
        channel = newChannel;
    	channel.configureBlocking(false);
    }
    
	public final Object getRegistrationData()
	{
		return channel;
	}
	
    @Override
    public final void open(Object address) throws IOException
    {
    	// A non-blocking connect normally returns before the connection is made; it is completed
    	// in processConnection(true) when the key becomes connectable.
    	channel.connect((SocketAddress) address);
    }
    
    @Override
    public void close()
    {
    	try {
    	    // With an invalid key, the channel is not closed and the device is not released from
    	    // the manager.
    	    if (!key.isValid()) return;
    		channel.close();
    	} catch (Exception ex) {};
    	this.getCommManager().releaseCommDevice(this);
    }
    
    @Override
    public void resetDevice() throws Exception
    {
		try{ close(); } catch (Exception ex) {};
        channel = SocketChannel.open();
    	channel.configureBlocking(false);
        getCommManager().registerCommDevice(this);
    }

    /**
     * Gets the communications device implementation.
     * For a TCP Socket, it will return a SocketChannel instance.<br>
     * @return whatever handles the IO. 
     */
    public final Object getCommDeviceImpl()
    {
    	return channel;
    }
    
	@Override
	final void setInternalRegData(Object data)
	{
		this.key = (SelectionKey) data;
	}
	
	/**
	 * Performs protocol send
	 * @param data Data to be sent
	 * @throws IOException
	 */
	public final void send(Protocol data) throws IOException
	{
        // Sending on a device whose key is no longer valid does nothing.
        if (!this.key.isValid()) return;
        
		if (logger != null) logger.print("Sending data...");
		// Interest is write-only while sending; the main loop restores read interest once
		// sendComplete is true.
		this.key.interestOps(SelectionKey.OP_WRITE);
		
		// The data is copied into the outbound protocol, converting nested protocols to its class.
		outbound.setData(data);
		ByteBuffer buffer = outbound.getBytes(true);
		// Rewound so the whole message is written from position 0.
		buffer.rewind();
        int remaining = buffer.remaining();
        // Loops until every byte is written. A non-blocking write can take 0 bytes, in which case
        // it simply repeats.
        do {
        	int sent = channel.write(buffer);
        	remaining -= sent;
        	if (logger != null) logger.print("sent " + sent + " byte(s).");
        } while ((sendComplete = (remaining <= 0)) == false);
        if (logger != null) logger.print("Send Ok.");
	};
	
	private final static char[] hexChars = "0123456789abcdef".toCharArray();

	/**
	* Parses the socket channel for new data. If that exists, verify if protocol level controls determine if the stream contains a message. If it does, tell the separated message to user code.
	*/
	final void parse()
	{
		int read = 0;
		ByteBuffer buffer = ByteBuffer.allocate (INBUFFER_SIZE);
		try
		{
			read = channel.read(buffer);
			// -1 means end of stream. The device is closed whatever onRemoteClose returns.
			if (read == -1)
			{
				this.onRemoteClose();
				this.close();
				return;
			}
			if (logger != null)
			{
				byte b;
				// The dump reads exactly the bytes just received, so position ends at read and the
				// later flip still sets the right limit. For example, byte 0xAB is printed as "ab
				// ".
				buffer.rewind();
				logger.print("Received data (" + read + " byte" + (read == 1 ? "" : "s") + "): ");
				for (int i = 0; i < read; i++)
				{
					b  = buffer.get();
					logger.print(hexChars[(b & 0xF0) >> 4]);
					logger.print(hexChars[b & 0x0F]);
					logger.print(' ');
				}
				logger.println();
			}
			// Limit becomes the byte count, and position becomes 0.
			buffer.flip();
			if (unused != null)
			{
				// Leftover bytes go first. For example, 3 leftover plus 7 new bytes give a 10-byte
				// buffer.
				read += unused.remaining();
				ByteBuffer newBuffer = ByteBuffer.allocate(read);
				newBuffer.put(unused);
				newBuffer.put(buffer);
				newBuffer.flip();
				buffer = newBuffer;
			}
			for (;;)
			{
				// False means no complete message is available yet; what remains is kept for the
				// next read.
				if (!inbound.setBytes(buffer)) break;
				// The same inbound instance is passed for every message. An exception from
				// onReceive goes to onError, and the messages after it are still delivered.
				try
				{
					this.onReceive(inbound);
				}
				catch (Throwable ex)
				{
					this.onError(ex);
				}
				if (buffer.remaining() <= 0) break;
				// The slice starts at the next unparsed byte, so the next setBytes sees it at
				// position 0.
				buffer = buffer.slice();
				buffer.mark();
			}
			// A partial message is kept in unused and completed by later reads.
			if (buffer.remaining() > 0) {
				unused = buffer;
				return;
			}
			unused = null;
		}
		catch (Throwable ex) {
			// Any other Throwable, including one thrown by onRemoteClose, ends the pass here and
			// leaves unused unchanged.
			this.onError(ex);
		}
	}

    final void processConnection (boolean clientSide)
    {
        try
        {
			// Only a client-side connect is still pending; accepted channels arrive already
			// connected.
			if (clientSide) channel.finishConnect();
            if (channel.isConnected())
            {
                // Dropping OP_CONNECT keeps the key from firing for connect again.
                key.interestOps(SelectionKey.OP_READ);
                onConnect();
            }
        }
        catch (Exception ex)
        {
            onError (ex);
        }
    }    
}

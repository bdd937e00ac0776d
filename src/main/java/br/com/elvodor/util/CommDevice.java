package br.com.elvodor.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
	Core communication device. This class is the base of {@link Socket}
*/
public abstract class CommDevice {
    /**
     * Together with the name, identifies the device in CommManager.getCommDevice; both name and
     * number must match.
     */
    protected int number;
    protected String name;
    /**
     * The inbound and outbound protocols are two separate instances of the same class, created by
     * attachProtocol, so parsing received data and building data to send never share field state.
     */
    protected Protocol inbound;
    protected Protocol outbound;
    /**
     * Set by CommManager.registerCommDevice before configure runs, so configure, reset and close
     * can rely on it being present.
     */
    private CommManager manager;
	/**
	 * Bytes left over after the last complete message in Socket.parse. They are placed before the
	 * next read. Null when nothing is left over.
	 */
	protected ByteBuffer unused;
	protected Object userData;
	/**
	 * When null, every print and println call below does nothing.
	 */
	protected PrintWriter logger;
	
	/**
		Sets user private data for the object. This data is also set by {@link CommManager#createCommDevice(String, int, Class, Object)}
	*/
	public void setUserData(Object data)
	{
		userData = data;
	};
	
	/**
		Gets user private data on the object. This data was set in {@link CommManager#createCommDevice(String, int, Class, Object)} or {@link #setUserData(Object)}
	*/
	public Object getUserData()
	{
		return userData;
	};
	
	/**
		Sets the stream to which diagnostic messages must be written 
	*/
	public void setLogWriter(PrintWriter writer)
	{
		logger = writer;
	};
	
	/**
		Writes a boolean value to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void print(boolean x)
	{
		if (logger != null) logger.print(x);
	};

	/**
		Writes a character value to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void print(char x)
	{
		if (logger != null) logger.print(x);
	};

	/**
		Writes a character array to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void print(char[] x)
	{
		if (logger != null) logger.print(x);
	};

	/**
		Writes a double-precision floating-point number to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void print(double x)
	{
		if (logger != null) logger.print(x);
	};

	/**
		Writes a single-precision floating-point number to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void print(float x)
	{
		if (logger != null) logger.print(x);
	};

	/**
		Writes an integer to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void print(int x)
	{
		if (logger != null) logger.print(x);
	};

	/**
		Writes a long to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void print(long x)
	{
		if (logger != null) logger.print(x);
	};

	/**
		Writes an object to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void print(Object x)
	{
		if (logger != null) logger.print(x);
	};

	/**
		Writes a string value to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void print(String x)
	{
		if (logger != null) logger.print(x);
	};

	/**
		Writes a new line to the attached stream, if's not null. If no stream is attached, noop.
	*/
	public void println()
	{
		if (logger != null) logger.println();
	};

	/**
		Writes a boolean line to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void println(boolean x)
	{
		if (logger != null) logger.println(x);
	};

	/**
		Writes a character line to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void println(char x)
	{
		if (logger != null) logger.println(x);
	};

	/**
		Writes a character line array to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void println(char[] x)
	{
		if (logger != null) logger.println(x);
	};

	/**
		Writes a double-precision floating-point number as a line to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void println(double x)
	{
		if (logger != null) logger.println(x);
	};

	/**
		Writes a single-precision floating-point number as a line to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void println(float x)
	{
		if (logger != null) logger.println(x);
	};

	/**
		Writes an integer line to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void println(int x)
	{
		if (logger != null) logger.println(x);
	};

	/**
		Writes a long line to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void println(long x)
	{
		if (logger != null) logger.println(x);
	};

	/**
		Writes an object line to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void println(Object x)
	{
		if (logger != null) logger.println(x);
	};

	/**
		Writes a string line value to the attached stream, if's not null. If no stream is attached, noop
	*/
	public void println(String x)
	{
		if (logger != null) logger.println(x);
	};

    /**
     * Queues a device reset, which the manager performs from its main loop.
     * This command can cause lost connections.<br>
     * For socket classes, it will cause a disconnection.
     */
    public void reset()
    {
        // A device that is already queued is not added again, so several calls before the main
        // loop runs cause one reset.
        manager.queueReset(this);
    }
    
    /**
     * Runs on the main loop thread with the reset queue locked; an exception thrown here is passed
     * to onError instead of propagating.
     */
    public abstract void resetDevice() throws Exception;
    
    /**
     * Internal - sets the name of this CommDevice<br>
     * For the client to refer to the CommDevice by name, use the set name when {@link CommManager#createCommDevice(String, int, Class, Object) creating the class} 
     * @param newName
     */
    public final void setName (String newName)
    {
        name = newName;
    }

    public final void setNumber (int newNumber)
    {
        number = newNumber;
    }

    /**
     * Package-private so that only the manager can attach itself to a device.
     */
    final void setCommManager (CommManager man)
    {
        manager = man;
    }
    
    protected final CommManager getCommManager()
    {
        return manager;
    }
    
    /**
     * Configures the class. Called by the manager before the device is registered with its selector.
     * @throws Exception Something bad happened on setting up the class
     */
    public abstract void configure() throws Exception;
    
    public abstract void open(Object address) throws IOException;
    
    /**
     * Gets the communications device implementation.
     * For a TCP Socket, it will return a SocketChannel instance.<br>
     * @return whatever handles the IO. 
     */
    public abstract Object getCommDeviceImpl();
    
    /**
     * Internal - notifies a erroneous state on the communication device. The actual state is unknown, and its outcome too<br>
     * @param error The error
     */
    public abstract void onError (Throwable error);
    
    /**
     * Internal - Gets the internal data that the manager should register the object 
     */
    abstract Object getRegistrationData();

    /**
     * Closes this device/socket
     */
    public abstract void close(); 
    
    /**
     * Receives the SelectionKey from the manager's registration; never called when
     * getRegistrationData returns null.
     */
    abstract void setInternalRegData(Object data);
    
    /**
     * Each call replaces both protocol objects. The class needs a no-argument constructor.
     * Socket.send and Socket.parse use these objects, so this must be called before any traffic.
     */
    public final void attachProtocol (Class protocol) throws IllegalAccessException, InstantiationException
    {
    	this.inbound = (Protocol) protocol.newInstance();
    	this.outbound = (Protocol) protocol.newInstance();
    }	

	/**
	 * Gets the device name<br>
	 * Note that this name is the one set when creating a CommDevice through {@link CommManager#createCommDevice(String, int, Class, Object) createCommDevice}.
	 * @return The device name
	 */
    public final String getName ()
    {
        return name;
    }
    
	/**
	 * Gets the device number<br>
	 * Note that this number is the one set when creating a CommDevice through {@link CommManager#createCommDevice(String, int, Class, Object) createCommDevice}.
	 * @return The device number
	 */    
    public final int getNumber ()
    {
        return number;
    }

}

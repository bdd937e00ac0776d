package br.com.elvodor.util;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Singleton that owns the selector and the list of devices; mainLoop hands each selector event to
 * the device attached to its key.
 */
public final class CommManager {
    private Vector<CommDevice> devices;
    private Vector<CommDevice> resetPending;
    private Selector selector;
    /**
     * Volatile so that a call to abortMainLoop from another thread is seen by the loop.
     */
    private volatile boolean keepMainLoop = true;    
    /**
     * Null until createInstance is first called; ServerSocket.process reaches the manager through
     * getInstance.
     */
    private static CommManager instance;
  
    private CommManager() throws IOException
    {
        devices = new Vector<CommDevice>();
        resetPending = new Vector<CommDevice>();
        selector = Selector.open();
    }
    
    /**
     * Gets the manager selector
     * @return the selector that the manager is waiting on
     */
    public final Selector getSelector()
    {
        return selector;
    }
    
    /**
     * Removes each device from the front before closing it, so the loop ends when the list is
     * empty.
     */
    private void close()
    {
        while (devices.size() > 0) devices.remove(0).close();
    }
    
    /**
     * Singleton operator.<br>
     * Creates the single instance of the manager, closing the devices of the previous instance, if any
     * @return The instance of the Manager
     * @throws IOException This one is thrown from the java API. 
     */
    public static CommManager createInstance() throws IOException
    {
    	if (instance != null)
    	{
    		instance.close();
    		instance.selector.close();
    	}
    	instance = new CommManager();
    	return instance;
    }
    
    public static CommManager getInstance()
    {
    	return instance;
    }

    /**
     * Creates a communication device<br>
     * The device is configured and registered right away.
     * @param name Name that the client programming will use to refer to the object
     * @param number Number of the object, as used by the virtual layer
     * @param deviceType Type of the object.<br>
     * To perform the instantiation, it uses the deviceType.newInstance() method, so the class should have a parameterless constructor
     * @param userData User data. Will be available through the object's {@link CommDevice#getUserData()} method.
     * @return A new instance of deviceType, initialized according to params
     * @throws Exception Something bad happened in the class creation
     */
    public CommDevice createCommDevice(String name, int number, Class deviceType, Object userData) throws Exception
    {
        CommDevice device = (CommDevice) deviceType.newInstance();
        device.setName(name);
        device.setNumber(number);
        device.setUserData(userData);
        registerCommDevice(device);
        return device;
    }
    
    public CommDevice getCommDevice(String name, int number)
    {
        CommDevice device;
        for (Enumeration e = devices.elements(); e.hasMoreElements(); )
        {
            device = (CommDevice) e.nextElement();
            // The first matching device in registration order is returned; null when none matches.
            if ((name.equals(device.getName())) && (device.getNumber() == number)) return device;
        }
        return null;
    }
    
    /**
     * Order matters: the device gets its manager before configure, so configure can use
     * getCommManager. The channel is registered only after configure, with the device as the key
     * attachment that mainLoop casts back.
     */
    void registerCommDevice(CommDevice device) throws Exception 
    {
    	int op;
        devices.add(device);
        device.setCommManager(this);
        device.configure();
        if (device instanceof ServerSocket)
        {
        	op = SelectionKey.OP_ACCEPT;
        }
        else
        {
        	// Client sockets register for read and connect at once, so one registration covers
        	// connection setup and later traffic.
        	op = SelectionKey.OP_READ | SelectionKey.OP_CONNECT;
        }
        // A device without a selectable channel is kept in the list but never receives events.
        if (device.getRegistrationData() != null)
        {
	        SelectionKey key = ((SelectableChannel)device.getRegistrationData()).register(selector, op, device);
	        device.setInternalRegData(key);
        }
    }

    void releaseCommDevice (CommDevice device)
    {
        devices.remove(device);
    }
    
    /**
     * May be called from any thread. The wakeup makes select return, so mainLoop processes the
     * reset on its next pass.
     */
    void queueReset(CommDevice device)
    {
        synchronized (resetPending)
        {
            if (!(resetPending.contains(device)))
            {
                resetPending.add(device);
                selector.wakeup();
            }
        }
    }

    /**
     * Each entry is removed only after resetDevice or onError has returned, so a queueReset for
     * the same device during its reset is ignored. Other threads block on the lock for the whole
     * pass.
     */
    private void resetPendingConnections ()
    {
        CommDevice device;
        synchronized (resetPending)
        {
            while (resetPending.size() > 0)
            {
                device = resetPending.firstElement();
                try
                {
					device.resetDevice();
                }
                catch (Exception ex)
                {
					device.onError(ex);
                }
				resetPending.remove(0);
            }
        }
    }
    
    /**
     * Exits the main loop.<br>
     * Closes all devices and wakes up the selector so the main loop can finish.
     */
    public void abortMainLoop()
    {
        close();
        keepMainLoop = false;
        selector.wakeup();
    }
    
    /**
     * Performs the main loop.<br>
     * This call runs until {@link #abortMainLoop()} is called or an exception escapes
     * @throws Exception something bad happened to the manager or what it manages
     */
    public void mainLoop() throws Exception
    {
        int keyCount;
        Set keys;
        Iterator iter;
        SelectionKey key;
        
        while (keepMainLoop)
        {
            keyCount = selector.select();
            // Pending resets are handled on every pass, also while other keys keep being ready.
            synchronized (resetPending)
            {
                if (resetPending.size() > 0) resetPendingConnections();
            }
            if (keyCount == 0) continue;
            keys = selector.selectedKeys();
            iter = keys.iterator();
            while (iter.hasNext())
            {
                key = (SelectionKey)iter.next();
                // The selector never clears its selected set by itself, so a key left in it would
                // be handled again on the next pass.
                iter.remove();
                if (!key.isValid()) continue;
                // Only one event is handled per key per pass. Accept is checked first, then read,
                // write and connect; a pending connect is finished before any read.
                if (key.isAcceptable())
                {
                    ((ServerSocket)key.attachment()).process();
                }
                else if (key.isReadable() && !key.isConnectable())
                {
                    ((Socket)key.attachment()).parse();
                }
                else if (key.isWritable())
                {
                	Socket s = (Socket) key.attachment();
                	// Write readiness is only used to return to read-only interest once the last
                	// send has finished.
                	if (s.sendComplete) key.interestOps(SelectionKey.OP_READ);
                }
                else if (key.isConnectable())
                {
                    ((Socket)key.attachment()).processConnection(true);
                }
            }
        }
        selector.close();
    }
}

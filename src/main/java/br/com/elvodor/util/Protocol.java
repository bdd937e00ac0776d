package br.com.elvodor.util;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * code used to analyze/build message streams to sockets<br>
 */
public abstract class Protocol {
    public Protocol() {
    }
    
    /**
     * Set by subclasses in setBytes and read back through getConsumedLength.
     */
    protected int consumedLength;
    
    /**
     * How long into the buffer did the setBytes use?<br>
     * This call is POST setBytes()
     * @return number of bytes that were consumed
     */
    public final int getConsumedLength()
    {
        return consumedLength;
    }
    
    /**
     * Sets data into the protocol<br>
     * @param buffer a byte buffer. If there's enough data for the protocol, it will take it out of the buffer and configure the object.
     * It will only return a value indicating whether it has filled the object with the amount of data required.
     * @return whether it has consumed the protocol from the received buffer.
     */
    public abstract boolean setBytes(ByteBuffer buffer);

    /**
     * Builds the byte form of the protocol<br>
     * Can only be called in a protocol with all valid fields within the set boundaries of fixed/variable length
     * @return the protocol, in byte form.
     */
    public final ByteBuffer getBytes()
    {
    	return getBytes(true);
    }
    public abstract ByteBuffer getBytes(boolean hasHeader);
    
    /**
     * Gets protocol length<br>
     * Can only be called in a protocol with all valid fields within the set boundaries of fixed/variable length
     * @return the protocol length
     */
    public abstract int getLength(boolean hasHeader);
    
    /**
     * Gets number of fields within the protocol
     * @return the number of fields
     */
    public final int getFieldCount()
    {
    	return fields.size();
    }
    
    /**
     * Holds Field objects in insertion order; the getters cast elements back to Field.
     */
    protected Vector<Object> fields = new Vector<Object>();
    
    /**
     * Adds a field to the protocol.<br> 
     * @param field a valid field with all definitions required to interpret the field.
     */
    public final Protocol add (Field field)
    {
    	fields.add(field);
    	return this;
    }
    	
    /**
     * Adds a bunch of fields to the protocol.<br> 
     * @param fields many fields
     */
    public final Protocol add (Field[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            this.add(fields[i]);
        }
    	return this;
    }
    
    /**
     * Adds a keyed field to the protocol.<br> 
     * @param key key of the new field
     * @param data value of the new field
     */
    public final Protocol add (String key, Object data)
    {
    	this.add(new Field(key, data));
    	return this;
    }
    
    public final Protocol add (String key, int data)
    {
    	// Primitives are boxed so they can be stored as Field values.
    	return add (key, new Integer(data)); 
    }
    
    public final Protocol add (String key, long data)
    {
    	return add (key, new Long(data)); 
    }

    public final Protocol add (String key, double data)
    {
    	return add (key, new Double(data)); 
    }	

	/**
	 * Keys are matched ignoring case, and with duplicate keys the first one wins. Throws instead
	 * of returning -1.
	 */
	private int getIndex(String key) throws FieldNotFoundException
	{
    	int index;
    	for (index = 0; index < fields.size(); index++)
    	{
    		Field field = (Field) fields.elementAt(index);
    		if (field.getKey().equalsIgnoreCase(key)) return index;
    	}
		throw new FieldNotFoundException(key, this);
	}
    
    /**
     * Gets a field from the protocol
     * @param index field index<br>
     * @return the field. Will fail miserably if an incorrect index is given.
     */
    public final Field get(int index){
		return (Field) fields.elementAt (index);
    }
    
    /**
     * Gets a field from the protocol
     * @param key key of the field<br>
     * @return the field. If the field does not exist, it will throw an exception.
     */
    public final Field get(String key) throws FieldNotFoundException
    {
    	return this.get(getIndex(key));
    }
    
    /**
     * Removes a field from the structure
     * @param field field to remove<br> 
     */
    public final void remove (Field field)
    {
    	fields.remove(field);
    }
    
    /**
     * Removes a field from the structure
     * @param index field index<br> 
     */
    public final void remove (int index)
    {
    	fields.remove(index);
    }

    /**
     * Removes a field from the structure
     * @param key field key<br> 
     */
    public final void remove (String key)  throws FieldNotFoundException
    {
    	this.remove(this.getIndex(key));
    }
    
    /**
     * Replaces a field. If it fails to find it, add it.
     * @param index field index<br>
     * @param data data to insert
     * @return protocol itself
     */
    public final Protocol replace(int index, Field data)
    {
        // An index past the end makes Vector.remove throw ArrayIndexOutOfBoundsException, and the
        // field is appended instead. For example, with 3 fields, index 5 puts the field at index
        // 3.
        try
        {
            fields.remove(index);
            fields.add (index, data);
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            fields.add (data);
        }
        return this;
    }
    
    /**
     * Replaces a field. If it fails to find it, add it.
     * @param key field key<br>
     * @param data data to insert
     * @return protocol itself
     */
    public final Protocol replace(String key, Field data)
    {
        try
        {
            this.replace (this.getIndex(key), data);
        }
        catch (FieldNotFoundException ex)
        {
            // The appended field keeps its own key, which need not equal the key searched for.
            fields.add (data);
        }
        return this;
    }    
    
    /**
     * Replaces a particular field.
     * @param index field index<br>
     * @param data data to insert
     * @return protocol itself
     */
    public final Protocol replace (int index, Object data)
    {
        ((Field)fields.elementAt (index)).setValue (data);
    	return this;
    }

    /**
     * Replaces a particular field. If it fails to find it, add it.
     * @param key field key<br>
     * @param data data to insert
     * @return protocol itself
     */
    public final Protocol replace (String key, Object data)
    {
        try
        {
			// Keeps the existing Field object and only sets its value. A missing key adds a new
			// Field.
			this.replace (this.getIndex(key), data);
        }
        catch (FieldNotFoundException ex)
        {
			this.add (key, data);
        }
    	return this;
    }

	public final Protocol replace (int index, int data) { return this.replace(index, new Integer(data)); }
    public final Protocol replace (int index, long data) { return this.replace(index, new Long(data)); }
    public final Protocol replace (String key, int data) { return this.replace(key, new Integer(data));  }
    public final Protocol replace (String key, long data) { return this.replace(key, new Long(data));  }
	public final Protocol replace (int index, double data) { return this.replace(index, new Double(data));  }
	public final Protocol replace (String key, double data) { return this.replace(key, new Double(data));  }	
    
    /**
     * Sets data for the protocol, in the protocol object
     * @param other protocol whose fields are copied. Nested protocols of another class are converted to this protocol's class.
     * @return protocol itself
     */
    public final Protocol setData(Protocol other) {
    	// The list is copied, but the Field objects in it are the same ones held by the other
    	// protocol.
    	this.fields = new Vector<Object>(other.fields);
    	// Same class: no nested conversion is needed.
    	if (other.getClass() == this.getClass()) return this;
    	
    	Field field;
		Protocol level;
		Enumeration e = fields.elements();
		while (e.hasMoreElements()) 
		{
			field = (Field) e.nextElement();
			if (!(field.getValue() instanceof Protocol)) continue;
			if (field.getValue().getClass() == this.getClass())	continue;
			try {
				// Nested protocols of another class are converted recursively into a fresh
				// instance of this class, made with its no-argument constructor.
				level = this.getClass().newInstance();
				level.setData((Protocol) field.getValue());
				// The converted protocol goes into a new Field in this list, so the other
				// protocol's Field keeps its value. The list size stays the same, so the
				// enumeration is not disturbed.
				fields.set (fields.indexOf(field), new Field(field.getKey(), level));
			} 
			catch (Exception ex) {
			}
		}
    	
    	return this;
    }
}

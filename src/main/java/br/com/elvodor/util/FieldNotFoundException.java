/*
 * Unchecked error raised when no protocol field key matches, ignoring case; it keeps the searched
 * key and the protocol.
 */
package br.com.elvodor.util;

public class FieldNotFoundException extends RuntimeException {
	private Protocol source;
	
	public FieldNotFoundException() {
		super();
	}
	public FieldNotFoundException(String key, Protocol source) {
		super(key);
		this.source = source;
	}
	
	public String getMessage() {
		StringBuffer buffer = new StringBuffer ("Field not Found: ");
		buffer.append(super.getMessage());
		// The protocol is added through its toString, only when one was given.
		if (source != null) buffer.append(", message = ").append(source);
        return buffer.toString();
    }
}

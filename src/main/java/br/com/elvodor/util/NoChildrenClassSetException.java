/*
 * Checked error raised when a server socket accepts with no child class set.
 */
package br.com.elvodor.util;

public class NoChildrenClassSetException extends Exception {
	public NoChildrenClassSetException() {
		super();
	}
}

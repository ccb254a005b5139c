/*
 * Checked exception carrying a message and, optionally, the throwable that caused it.
 */
package org.garvovo.jsonbeanx;

public class J2BException extends Exception {
	private static final long serialVersionUID = 1L;

	public J2BException(String msg) {
		super(msg);
	}
	
	/**
	 * Passing the nested throwable as the cause keeps its stack trace attached.
	 */
	public J2BException(String msg, Throwable nested) {
		super(msg, nested);
	}
}

/*
 * Checked exception built from either a cause or a message.
 */
package cn.hi8.util;

public class InternetException extends Exception {
	private static final long serialVersionUID = 1L;

	public InternetException(Exception e) {
		super(e);
	}
	public InternetException(String msg) {
		super(msg);
	}
}

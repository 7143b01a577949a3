/*
 * Checked exception that signals an operation ran past its time limit; each constructor only
 * passes its message, cause and stack-trace flags unchanged to Exception.
 */
package org.valtavex.ies.cx.exceptions;

public class TimeoutExceededException extends Exception {
	private static final long serialVersionUID = 1199982184412856090L;
	public TimeoutExceededException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	public TimeoutExceededException(String message, Throwable cause) {
		super(message, cause);
	}
	public TimeoutExceededException(String message) {
		super(message);
	}
	public TimeoutExceededException(Throwable cause) {
		super(cause);
	}
	public TimeoutExceededException() {
		super();
	}
}

/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

public class B64FormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public B64FormatException(String message) {
		super(message);
	}

	public B64FormatException(String message, Throwable cause) {
		super(message, cause);
	}
}

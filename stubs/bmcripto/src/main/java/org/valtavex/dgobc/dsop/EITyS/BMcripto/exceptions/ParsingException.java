/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

public class ParsingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {
		super(message);
	}

	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

public class BMcriptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public BMcriptoException(String message) {
		super(message);
	}

	public BMcriptoException(String message, Throwable cause) {
		super(message, cause);
	}
}

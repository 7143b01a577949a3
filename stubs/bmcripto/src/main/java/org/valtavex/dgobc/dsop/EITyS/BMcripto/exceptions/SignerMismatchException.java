/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

public class SignerMismatchException extends Exception {
	private static final long serialVersionUID = 1L;

	public SignerMismatchException(String message) {
		super(message);
	}
}

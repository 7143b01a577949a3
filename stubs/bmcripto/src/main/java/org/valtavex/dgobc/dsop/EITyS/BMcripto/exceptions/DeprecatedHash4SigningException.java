/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions;

public class DeprecatedHash4SigningException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeprecatedHash4SigningException(String message) {
		super(message);
	}
}

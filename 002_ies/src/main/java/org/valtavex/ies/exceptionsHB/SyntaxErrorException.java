package org.valtavex.ies.exceptionsHB;

/**
 * Clase para lanzar cuando el formato de un mensaje es inválido.
 */
public class SyntaxErrorException extends Exception {
	private static final long serialVersionUID = 5920173360488127764L;

	public SyntaxErrorException(String message) {
		super(message);
	}

}

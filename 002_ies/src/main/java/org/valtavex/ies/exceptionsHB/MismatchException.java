package org.valtavex.ies.exceptionsHB;

/**
 * Clase para lanzar cuando los argumentos de un mensaje no corresponden con su formato o un índice está fuera de rango.
 */
public class MismatchException extends Exception {
	private static final long serialVersionUID = 4118250697013345210L;

	public MismatchException(String message) {
		super(message);
	}

}

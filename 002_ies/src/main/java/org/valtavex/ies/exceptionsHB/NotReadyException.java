package org.valtavex.ies.exceptionsHB;

/**
 * Clase para lanzar cuando se consulta un mensaje cuyo cuerpo aún no se ha formado.
 */
public class NotReadyException extends Exception {
	private static final long serialVersionUID = 7301529846175562311L;

	public NotReadyException(String message) {
		super(message);
	}

}

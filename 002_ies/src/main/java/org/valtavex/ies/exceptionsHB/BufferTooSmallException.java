package org.valtavex.ies.exceptionsHB;

/**
 * Clase para lanzar en caso de que se quiera instanciar un buffer con un tamaño muy chico que produzca que los datos 
 * lleguen con uno o mas bytes truncados y lo utilizamos para lanzar una excepcion. 
 */
public class BufferTooSmallException extends Exception {
	/**
	 * Fixed so that serialized instances stay readable across builds of this class.
	 */
	private static final long serialVersionUID = 2647829592002057176L;

	public BufferTooSmallException() {
	}

	public BufferTooSmallException(String message) {
		super(message);
	}

	public BufferTooSmallException(Throwable cause) {
		super(cause);
	}

	public BufferTooSmallException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Every constructor only passes its arguments to Exception and adds no state of its own.
	 */
	public BufferTooSmallException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}

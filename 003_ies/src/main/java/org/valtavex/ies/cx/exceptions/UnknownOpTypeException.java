package org.valtavex.ies.cx.exceptions;

/**
 * Checked exception, so callers must catch or declare it; every constructor passes its message and
 * cause to Exception unchanged.
 */
public class UnknownOpTypeException extends Exception {
	
	/**
	 * número de versión
	 */
	private static final long serialVersionUID = 6982533921887921893L;
	
	/**
	 * constructor por defecto
	 */
	public UnknownOpTypeException() {
		super();
	}

	/**
	 * constructor con el mensaje asignado
	 * @param message el mensaje asignado a la visualización
	 */
	public UnknownOpTypeException(String message) {
		super(message);
	}

	/**
	 * constructor con la causa asignada
	 * @param cause la causa descrita por un objeto <b>Throwable</b>
	 */
	public UnknownOpTypeException(Throwable cause) {
		super(cause);
	}

	/**
	 * constructor con la información del mensaje y de la causa de la excepción
	 * @param message el mensaje asignado a la visualización
	 * @param cause el objeto <b>Throwable</b> que detona esta excepción
	 */
	public UnknownOpTypeException(String message, Throwable cause) {
		super(message, cause);
	}

}

package org.valtavex.ies.sonstiges.exceptions;

/**
 * Se lanza cuando el archivo no es un documento de Word (.docx).
 */
public class notWordFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public notWordFileException() {
		super("El archivo no es un documento de Word (.docx)");
	}
}

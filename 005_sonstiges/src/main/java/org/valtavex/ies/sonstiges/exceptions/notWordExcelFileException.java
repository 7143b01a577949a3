package org.valtavex.ies.sonstiges.exceptions;

/**
 * Se lanza cuando el archivo no es un documento de Word (.docx) ni de Excel (.xlsx).
 */
public class notWordExcelFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public notWordExcelFileException() {
		super("El archivo no es un documento de Word (.docx) ni de Excel (.xlsx)");
	}
}

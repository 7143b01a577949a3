package org.valtavex.ies.webSec.wsFile;

import java.io.File;

/**
 * Un archivo envuelto en un contenedor .fbmx: en memoria (nombre y contenido) o extraído a disco.
 */
public class BasicWSFile {
	private final byte[] nombre;
	private final byte[] contenido;
	private final File archivo;

	public BasicWSFile(byte[] nombre, byte[] contenido) {
		this.nombre = nombre;
		this.contenido = contenido;
		this.archivo = null;
	}

	public BasicWSFile(byte[] nombre, File archivo) {
		this.nombre = nombre;
		this.contenido = null;
		this.archivo = archivo;
	}

	public boolean isOnMemory() {
		return archivo == null;
	}

	/** Nombre original (UTF-8) */
	public byte[] getFileNameOnMemory() {
		return nombre;
	}

	public byte[] getContentOnMemory() {
		return contenido;
	}

	/** Nombre original (UTF-8) del archivo extraído a disco */
	public byte[] getBinaryArray() {
		return nombre;
	}

	public File getFile() {
		return archivo;
	}
}

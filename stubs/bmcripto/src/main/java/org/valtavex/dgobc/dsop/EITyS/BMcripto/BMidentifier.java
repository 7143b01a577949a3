/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante: identificadores de funciones hash.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto;

public enum BMidentifier {
	SHA1("SHA1"), SHA256("SHA256"), RIPEMD160("RIPEMD160"), RIPEMD128("RIPEMD128"), MD5("MD5");

	private final String nombre;

	BMidentifier(String nombre) {
		this.nombre = nombre;
	}

	/**
	 * @return el nombre usado en "&lt;nombre&gt;withRSA"
	 */
	public String getName() {
		return nombre;
	}
}

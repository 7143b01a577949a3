/*
 * SUSTITUTO (stand-in) de la biblioteca criptográfica BMcripto del fabricante:
 * sólo los miembros que llaman los módulos del proyecto, con JCA y BouncyCastle.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import java.security.Provider;
import java.security.Security;
import java.util.EnumSet;
import java.util.Set;

/**
 * Registro del proveedor criptográfico y de las funciones hash obsoletas para firmar.
 */
public class BMcripto {
	private static Provider proveedor;
	private static final Set<BMidentifier> obsoletos = EnumSet.noneOf(BMidentifier.class);

	public static void setProvider(Provider p) {
		proveedor = p;
	}

	/**
	 * Registra el proveedor definido con JCA (si no estaba ya registrado).
	 */
	public static void init() {
		if (proveedor != null && Security.getProvider(proveedor.getName()) == null)
			Security.addProvider(proveedor);
	}

	public static synchronized void addHashDeprecated4Signing(BMidentifier hash) {
		obsoletos.add(hash);
	}

	public static synchronized boolean isHashDeprecated4Signing(BMidentifier hash) {
		return obsoletos.contains(hash);
	}
}

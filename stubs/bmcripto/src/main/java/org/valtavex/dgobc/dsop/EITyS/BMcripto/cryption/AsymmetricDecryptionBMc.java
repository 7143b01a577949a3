/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante: descifrado RSA (JCA).
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

public class AsymmetricDecryptionBMc {
	private final Coder.CODES entrada;
	private final Coder.CODES salida;

	public AsymmetricDecryptionBMc(Coder.CODES entrada, Coder.CODES salida) {
		this.entrada = entrada;
		this.salida = salida;
	}

	/**
	 * Decodifica data según la codificación de entrada, la descifra con RSA/ECB/PKCS1Padding y
	 * devuelve el resultado con la codificación de salida.
	 */
	public byte[] doIt(PrivateKeyBMc sk, byte[] data) throws B64FormatException, BMcriptoException {
		byte[] cifrado = data;
		if (entrada == Coder.CODES.B64) {
			try {
				cifrado = Base64.getDecoder().decode(data);
			} catch (IllegalArgumentException e) {
				throw new B64FormatException("Dato con formato Base64 inválido", e);
			}
		}
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, sk.getPrivateKey());
			byte[] claro = c.doFinal(cifrado);
			return salida == Coder.CODES.B64 ? Base64.getEncoder().encode(claro) : claro;
		} catch (GeneralSecurityException e) {
			throw new BMcriptoException("Error al descifrar: " + e.getMessage(), e);
		}
	}
}

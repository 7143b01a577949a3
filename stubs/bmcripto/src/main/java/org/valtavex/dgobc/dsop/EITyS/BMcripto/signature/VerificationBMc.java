/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante: verificación de firmas RSA (JCA).
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.signature;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PublicKeyBMc;

public class VerificationBMc {
	private BMidentifier hash = BMidentifier.SHA256;

	public VerificationBMc() {
	}

	public void forceUseHash4Verification(BMidentifier hash) {
		this.hash = hash;
	}

	/**
	 * Verifica la firma (texto Base64) de len bytes de data desde off.
	 */
	public boolean Verify(PublicKeyBMc pk, byte[] data, int off, int len, byte[] firmaB64)
			throws B64FormatException, DeprecatedHash4SigningException, BMcriptoException {
		if (BMcripto.isHashDeprecated4Signing(hash))
			throw new DeprecatedHash4SigningException("Función hash obsoleta para firmar: " + hash.getName());
		byte[] firma;
		try {
			firma = Base64.getDecoder().decode(firmaB64);
		} catch (IllegalArgumentException e) {
			throw new B64FormatException("Firma con formato Base64 inválido", e);
		}
		try {
			Signature s = Signature.getInstance(hash.getName() + "withRSA");
			s.initVerify(pk.getPublicKey());
			s.update(data, off, len);
			return s.verify(firma);
		} catch (SignatureException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new BMcriptoException("Error al verificar: " + e.getMessage(), e);
		}
	}
}

/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante: firma RSA (JCA), en Base64.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.signature;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

public class SignatureBMc {
	private String digest = "SHA256";

	public SignatureBMc() {
	}

	public void setDigestAlgorithm(String name) {
		digest = name;
	}

	/**
	 * Firma len bytes de data desde off con "&lt;digest&gt;withRSA".
	 * @return la firma como texto Base64
	 */
	public byte[] Sign(PrivateKeyBMc sk, byte[] data, int off, int len) throws BMcriptoException {
		try {
			Signature s = Signature.getInstance(digest + "withRSA");
			s.initSign(sk.getPrivateKey());
			s.update(data, off, len);
			return Base64.getEncoder().encode(s.sign());
		} catch (GeneralSecurityException e) {
			throw new BMcriptoException("Error al firmar: " + e.getMessage(), e);
		}
	}

	public byte[] doIt(PrivateKeyBMc sk, byte[] data) throws BMcriptoException {
		return Sign(sk, data, 0, data.length);
	}
}

/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante: clave pública (JCA).
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.keys;

import java.security.PublicKey;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;

public class PublicKeyBMc {
	private final PublicKey pk;

	public PublicKeyBMc(X509CertificateBMc crt) {
		pk = crt.getX509Certificate().getPublicKey();
	}

	public PublicKeyBMc(PublicKeyBMc otra) {
		pk = otra.pk;
	}

	public PublicKey getPublicKey() {
		return pk;
	}
}

/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante: certificado X.509 (JCA).
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;

public class X509CertificateBMc {
	private X509Certificate crt;

	public X509CertificateBMc() {
	}

	/**
	 * Carga el certificado en PEM o DER.
	 */
	public void load(InputStream in) throws BMcriptoException, ParsingException {
		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			throw new BMcriptoException("No hay fábrica de certificados X.509", e);
		}
		try {
			crt = (X509Certificate) cf.generateCertificate(in);
		} catch (CertificateException e) {
			throw new ParsingException("Certificado inválido: " + e.getMessage(), e);
		}
	}

	/**
	 * @return el número de serie en hexadecimal, o null si no se ha cargado
	 */
	public String getSerialNumber() {
		return crt == null ? null : crt.getSerialNumber().toString(16);
	}

	public X509Certificate getX509Certificate() {
		return crt;
	}
}

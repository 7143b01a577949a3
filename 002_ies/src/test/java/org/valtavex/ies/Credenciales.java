/*
 * Test helper that runs a shell script to write demo certificates and password-protected keys into
 * a directory, then loads them from there. genera must run before certificado or clave, and every
 * key is opened with CONTRASENA.
 */
package org.valtavex.ies;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

/**
 * Apoyo de pruebas: credenciales de demostración hechas con stubs/ara/credenciales.sh.
 */
public class Credenciales {
	public static final String CONTRASENA = "demo1234";

	public static File genera(File dir) throws Exception {
		// The script path resolves against the working directory, so the tests must run from a
		// folder beside stubs. The script's output is discarded, so a failure shows up only as the
		// non-zero exit code checked below.
		Process p = new ProcessBuilder("bash", "../stubs/ara/credenciales.sh", dir.getPath(), CONTRASENA)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("No se pudieron generar las credenciales");
		return dir;
	}

	public static X509CertificateBMc certificado(File f) throws Exception {
		X509CertificateBMc crt = new X509CertificateBMc();
		try (InputStream in = new FileInputStream(f)) {
			crt.load(in);
		}
		return crt;
	}

	public static PrivateKeyBMc clave(File f) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			return new PrivateKeyBMc(in, CONTRASENA.toCharArray());
		}
	}
}

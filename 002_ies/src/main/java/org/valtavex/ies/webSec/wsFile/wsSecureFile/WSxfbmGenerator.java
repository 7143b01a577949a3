/*
 * Builds a new container by writing each given file as a ZIP entry under its base name, in array
 * order, while collecting the same name-and-SHA-256 lines that WSxfbm.parse rebuilds. After the
 * last file it appends one signature entry, firmas/1, over those lines.
 */
package org.valtavex.ies.webSec.wsFile.wsSecureFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;

/**
 * Genera un contenedor .fbmx nuevo con los archivos dados y una firma.
 */
public class WSxfbmGenerator {
	private final PrivateKeyBMc cve;
	private final X509CertificateBMc crt;
	private final File[] archivos;

	public WSxfbmGenerator(PrivateKeyBMc cve, X509CertificateBMc crt, File... archivos) {
		this.cve = cve;
		this.crt = crt;
		this.archivos = archivos;
	}

	/**
	 * Escribe el contenedor en out.
	 */
	public boolean generate(ByteArrayOutputStream out) throws IOException, BMcriptoException {
		ByteArrayOutputStream resumenes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream also closes out, which has no effect on a
		// ByteArrayOutputStream, so its bytes stay readable.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (File f : archivos) {
				byte[] contenido = Files.readAllBytes(f.toPath());
				// Only the base name is kept; two inputs with the same name make putNextEntry
				// throw ZipException.
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(contenido);
				zip.closeEntry();
				// Name bytes are UTF-8, as WSxfbm.parse encodes entry names.
				WSxfbm.agregaResumen(resumenes, f.getName().getBytes(StandardCharsets.UTF_8), contenido);
			}
			// The first signature is numbered 1; addSignature numbers the next from the count it
			// reads.
			WSxfbm.escribeFirma(zip, 1, cve, crt, resumenes.toByteArray());
		}
		return true;
	}
}

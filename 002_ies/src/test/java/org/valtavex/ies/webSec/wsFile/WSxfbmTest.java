package org.valtavex.ies.webSec.wsFile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.SignerMismatchException;
import org.valtavex.ies.Credenciales;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbm;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbmGenerator;

/**
 * Tests for the .fbmx container, a zip archive. WSxfbmGenerator signs files into it with one
 * user's key, and WSxfbm adds a second signature, parses the entries either into memory or onto
 * disk, and verifies them against given certificates. A copy whose entry was rewritten with other
 * bytes must fail verification.
 */
class WSxfbmTest {
	@TempDir
	static File dir;
	static X509CertificateBMc crt1, crt2;

	@BeforeAll
	static void credenciales() throws Exception {
		Credenciales.genera(dir);
		crt1 = Credenciales.certificado(new File(dir, "usuario1.cer"));
		crt2 = Credenciales.certificado(new File(dir, "usuario2.cer"));
	}

	static File contenedor(String nombre) throws Exception {
		// The non-ASCII name checks that entry names survive the round trip.
		File a = new File(dir, "año.txt"), b = new File(dir, "b.bin");
		Files.writeString(a.toPath(), "contenido de a");
		Files.write(b.toPath(), new byte[] { 0, 1, 2, 3 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(new WSxfbmGenerator(Credenciales.clave(new File(dir, "usuario1.key")), crt1, a, b).generate(out));
		File f = new File(dir, nombre);
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	@Test
	void seGeneraSeFirmaDosVecesYSeVerifica() throws Exception {
		File f = contenedor("dos.fbmx");
		// The container file itself is rewritten, since a fresh WSxfbm on the same file below
		// finds both signers.
		assertTrue(new WSxfbm(f).addSignature(Credenciales.clave(new File(dir, "usuario2.key")), crt2, true));

		WSxfbm w = new WSxfbm(f);
		// Nothing is read until parse is called.
		assertFalse(w.isParsed());
		// With true the contents stay in memory. The plain parse() below writes them to files
		// instead, reached through getFile.
		w.parse(true);
		assertTrue(w.getFiles().get(0).isOnMemory());
		assertEquals("año.txt", new String(w.getFiles().get(0).getFileNameOnMemory(), "UTF-8"));
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, w.getFiles().get(1).getContentOnMemory());
		// The certificates are given in the reverse of the signing order and still match.
		w.verify(crt2, crt1);
		String info = w.getSignatureInfoStr();
		assertTrue(info.contains("Firmante: Usuario Uno") && info.contains("Firmante: Usuario Dos"), info);
		assertTrue(info.contains("\tNúmero de serie: " + crt2.getSerialNumber()), info);
		// Splitting on the phrase yields one more piece than there are matches, so exactly two
		// signers verified.
		assertEquals(2, info.split("Verificación: correcta").length - 1, info);
		assertTrue(info.endsWith("correspondiente."));

		WSxfbm d = new WSxfbm(f);
		d.parse();
		assertFalse(d.getFiles().get(0).isOnMemory());
		assertEquals("año.txt", new String(d.getFiles().get(0).getBinaryArray(), "UTF-8"));
		assertEquals("contenido de a", Files.readString(d.getFiles().get(0).getFile().toPath()));
		// un firmante que no está entre los certificados dados
		assertThrows(SignerMismatchException.class, () -> d.verify(crt1));
	}

	@Test
	void contenidoAlteradoNoSeVerifica() throws Exception {
		File f = contenedor("uno.fbmx"), alterado = new File(dir, "alterado.fbmx");
		// Every entry is copied under its own name, including any signature entries. Only b.bin
		// gets the single byte 9 in place of its content.
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(f));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(alterado))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry(e.getName()));
				byte[] b = in.readAllBytes();
				out.write(e.getName().equals("b.bin") ? new byte[] { 9 } : b);
			}
		}
		WSxfbm w = new WSxfbm(f);
		w.parse(true);
		// The unaltered container verifies without an exception, so the failure below comes from
		// the changed entry alone.
		w.verify(crt1);
		WSxfbm a = new WSxfbm(alterado);
		a.parse(true);
		assertThrows(SignerMismatchException.class, () -> a.verify(crt1));
	}
}

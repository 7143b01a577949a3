/*
 * Tests signing and verification of PDF and Office files through AddSignatureBT,
 * ValidateSignaturesBT, GetSignerInfoAndSNBT and GetSignatureTimeAndSNBT. It runs each of them
 * through ejecuta, which builds the task on the Swing event thread from a key/value map and then
 * returns its result. Keys and certificates for two users are generated once into the shared
 * temporary directory and loaded into static fields before any test runs. firmaLeeYValida runs the
 * common sequence: sign, read the signer and time, validate with the right and wrong certificate,
 * add a second signature, then alter the file through reemplaza and expect every signature to
 * fail.
 */
package org.valtavex.ies.auxiliar.ds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFSignatureLine;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.ds.util.background.AddSignatureBT;
import org.valtavex.ds.util.background.GenericBT;
import org.valtavex.ds.util.background.GetSignatureTimeAndSNBT;
import org.valtavex.ds.util.background.GetSignerInfoAndSNBT;
import org.valtavex.ds.util.background.ValidateSignaturesBT;
import org.valtavex.ies.Credenciales;

/** Firma y verificación a través de las tareas de fondo, como las ejecuta DocSec. */
class PDForOfficeDocumentTest {
	@TempDir
	static File dir;
	static PrivateKey cve1, cve2;
	static X509Certificate crt1, crt2;

	@BeforeAll
	static void credenciales() throws Exception {
		// Must run before the reads below, which open the usuario1 and usuario2 key and
		// certificate files from dir.
		Credenciales.genera(dir);
		cve1 = Credenciales.clave(new File(dir, "usuario1.key")).getPrivateKey();
		cve2 = Credenciales.clave(new File(dir, "usuario2.key")).getPrivateKey();
		crt1 = Credenciales.certificado(new File(dir, "usuario1.cer")).getX509Certificate();
		crt2 = Credenciales.certificado(new File(dir, "usuario2.cer")).getX509Certificate();
	}

	/** Construye la tarea en el hilo de eventos, como DocSec, y devuelve su resultado. */
	static Object ejecuta(Function<Map<String, Object>, GenericBT> tarea, Object... pares) throws Exception {
		// pares is read as alternating key and value. An odd length throws
		// ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
		// ClassCastException.
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < pares.length; i += 2)
			m.put((String) pares[i], pares[i + 1]);
		// A one-element array lets the lambda on the event thread hand the built task back to this
		// thread.
		GenericBT[] bt = new GenericBT[1];
		// invokeAndWait blocks until the task exists, so bt[0] is set before get() is called on
		// it.
		SwingUtilities.invokeAndWait(() -> bt[0] = tarea.apply(m));
		return bt[0].get();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> firma(File f, PrivateKey cve, X509Certificate crt, Date fecha) throws Exception {
		// The tests below expect "resultado" 0 for a good file, -1 with a "detalle" text for a
		// signature line without a setup id, and -2 for a file that cannot be read as a PDF.
		return (Map<String, Object>) ejecuta(AddSignatureBT::new, "document", new PDForOfficeDocument(f), "fileToSign", f,
				"version", "DocSec 1.0", "algorithm", "SHA256withRSA", "digestAlgorithm", "SHA-256", "signingTime", fecha,
				"privateKey", cve, "cert", crt);
	}

	static boolean[] valida(File f, X509Certificate... crts) throws Exception {
		// Returns one flag per signature in the document. The tests show the flags do not depend
		// on the order of the certificates passed.
		return (boolean[]) ejecuta(ValidateSignaturesBT::new, "document", new PDForOfficeDocument(f), "crtFromIES", crts);
	}

	/** Firma dos veces, lee firmantes y fecha, valida, altera el documento y valida otra vez. */
	static void firmaLeeYValida(File f, Runnable altera) throws Exception {
		// Truncates to whole seconds, then goes back one minute, so the exact assertEquals on the
		// stored time can hold. For example, 1700000123456 becomes 1700000123000 and then
		// 1700000063000.
		Date fecha = new Date(System.currentTimeMillis() / 1000 * 1000 - 60000);
		assertEquals(0, firma(f, cve1, crt1, fecha).get("resultado"));
		@SuppressWarnings("unchecked")
		Map<String, Object> info = (Map<String, Object>) ejecuta(GetSignerInfoAndSNBT::new, "document", new PDForOfficeDocument(f));
		// Serial numbers are compared in the lowercase hexadecimal form that
		// BigInteger.toString(16) gives.
		assertArrayEquals(new String[] { crt1.getSerialNumber().toString(16) }, (String[]) info.get("SNs"));
		assertTrue(((String[]) info.get("firmantes"))[0].contains("CN=Usuario Uno"));
		SerialNumberAndTime snt = (SerialNumberAndTime) ejecuta(GetSignatureTimeAndSNBT::new, "document", new PDForOfficeDocument(f));
		assertEquals(crt1.getSerialNumber().toString(16), snt.getSerialNumber());
		assertEquals(fecha, snt.getTime());
		assertArrayEquals(new boolean[] { true }, valida(f, crt1));
		// Validating against a certificate that did not sign must give false, not an exception.
		assertArrayEquals(new boolean[] { false }, valida(f, crt2));

		// After this second signature, GetSignatureTimeAndSNBT reports the newest signer's serial.
		assertEquals(0, firma(f, cve2, crt2, new Date()).get("resultado"));
		assertArrayEquals(new boolean[] { true, true }, valida(f, crt2, crt1));
		assertEquals(crt2.getSerialNumber().toString(16),
				((SerialNumberAndTime) ejecuta(GetSignatureTimeAndSNBT::new, "document", new PDForOfficeDocument(f))).getSerialNumber());
		// altera changes content covered by both signatures, so both must now fail.
		altera.run();
		assertArrayEquals(new boolean[] { false, false }, valida(f, crt1, crt2));
	}

	@Test
	void firmaYVerificaPDF() throws Exception {
		File pdf = new File(dir, "documento.pdf");
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			d.getDocumentInformation().setTitle("Original");
			// Saved uncompressed so the title text appears literally in the file bytes and can be
			// swapped in place.
			d.save(pdf, CompressParameters.NO_COMPRESSION);
		}
		firmaLeeYValida(pdf, () -> reemplaza(pdf, null, "Original", "Alterado"));
	}

	@Test
	void firmaYVerificaDocx() throws Exception {
		File docx = docx("documento.docx", null);
		// The body text lives in the word/document.xml entry, so only that entry is rewritten.
		firmaLeeYValida(docx, () -> reemplaza(docx, "word/document.xml", "Texto", "Textx"));
	}

	@Test
	void firmaYVerificaPptx() throws Exception {
		// su firma cubre más de 30 partes
		File pptx = new File(dir, "presentacion.pptx");
		try (XMLSlideShow s = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(pptx)) {
			s.createSlide();
			s.write(out);
		}
		assertEquals(0, firma(pptx, cve1, crt1, new Date()).get("resultado"));
		assertArrayEquals(new boolean[] { true }, valida(pptx, crt1));
	}

	@Test
	void lineaDeFirmaYArchivoRoto() throws Exception {
		// A signature line with a well-formed setup id signs normally.
		assertEquals(0, firma(docx("con-linea.docx", "{00000000-1111-2222-3333-444444444444}"), cve1, crt1, new Date()).get("resultado"));
		// An empty string makes docx strip the id from the signature line. Signing must then fail
		// with -1 and a detail naming the setup id.
		Map<String, Object> r = firma(docx("sin-id.docx", ""), cve1, crt1, new Date());
		assertEquals(-1, r.get("resultado"));
		assertTrue(((String) r.get("detalle")).contains("setup id"), (String) r.get("detalle"));

		File roto = new File(dir, "roto.pdf");
		Files.writeString(roto.toPath(), "no es un PDF");
		// Plain text under a .pdf name gives -2.
		assertEquals(-2, firma(roto, cve1, crt1, new Date()).get("resultado"));
	}

	/** Un .docx; con setupId agrega una línea de firma ("" = sin id). */
	static File docx(String nombre, String setupId) throws Exception {
		File f = new File(dir, nombre);
		try (XWPFDocument d = new XWPFDocument(); FileOutputStream out = new FileOutputStream(f)) {
			d.createParagraph().createRun().setText("Texto del documento");
			// null adds no signature line. An empty string still adds one and removes its id
			// afterwards.
			if (setupId != null) {
				XWPFSignatureLine l = new XWPFSignatureLine();
				// ClassID needs a well-formed GUID, so the empty case gets a fixed one that is
				// unset below.
				l.setSetupId(new ClassID(setupId.isEmpty() ? "{00000000-0000-0000-0000-000000000001}" : setupId));
				l.setSuggestedSigner("Usuario Uno");
				l.add(d.createParagraph());
				if (setupId.isEmpty())
					l.getSignatureShape().getSignaturelineArray(0).unsetId();
			}
			d.write(out);
		}
		return f;
	}

	/** Cambia texto del archivo (entrada == null) o de una entrada del ZIP, del mismo largo. */
	static void reemplaza(File f, String entrada, String de, String a) {
		try {
			byte[] b = Files.readAllBytes(f.toPath());
			assertTrue(new String(b, StandardCharsets.ISO_8859_1).contains(entrada == null ? de : "word/"));
			if (entrada == null) {
				// ISO-8859-1 maps each byte to one char and back, so every byte other than the
				// replaced text is kept.
				Files.write(f.toPath(), new String(b, StandardCharsets.ISO_8859_1).replace(de, a).getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			// All bytes are read first, because opening the FileOutputStream truncates f.
			try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(b)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
				for (ZipEntry e; (e = in.getNextEntry()) != null;) {
					out.putNextEntry(new ZipEntry(e.getName()));
					byte[] c = in.readAllBytes();
					// Every entry is copied under its own name. Only entrada is decoded as UTF-8
					// and edited.
					out.write(e.getName().equals(entrada) ? new String(c, StandardCharsets.UTF_8).replace(de, a).getBytes(StandardCharsets.UTF_8) : c);
				}
			}
		} catch (Exception e) {
			// Rethrown unchecked so reemplaza fits the Runnable passed to firmaLeeYValida.
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Tests for WordExcel_wsSecureFile and Word_wsSecureFile. Each opens a signed .fbmx container that
 * holds an Office document, verifies it against a given certificate, and writes a copy with the
 * signature information added as visible content. A .docx is built once with POI, and each
 * document is wrapped in a container signed by the first demo user. The outputs are checked for
 * their names and for the signer, the verification result and the container name in their text; a
 * plain text file is refused with each class's own exception.
 */
package org.valtavex.ies.sonstiges;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.SignerMismatchException;
import org.valtavex.ies.Credenciales;
import org.valtavex.ies.sonstiges.exceptions.notWordExcelFileException;
import org.valtavex.ies.sonstiges.exceptions.notWordFileException;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbmGenerator;

class WordExcelTest {
	@TempDir
	static File dir;
	static X509CertificateBMc crt1, crt2;
	static File docx;

	@BeforeAll
	static void preparar() throws Exception {
		// The credentials and the sample .docx are created once and shared by every test through
		// the static temporary directory.
		Credenciales.genera(dir);
		crt1 = Credenciales.certificado(new File(dir, "usuario1.cer"));
		crt2 = Credenciales.certificado(new File(dir, "usuario2.cer"));
		docx = new File(dir, "informe.docx");
		try (XWPFDocument d = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
			d.createParagraph().createRun().setText("Texto del informe");
			d.write(out);
		}
	}

	/**
	 * The container is named after the wrapped file with .fbmx appended, for example
	 * informe.docx.fbmx, and it is always signed by usuario1. The boolean that generate returns is
	 * not checked here.
	 */
	static File envuelve(File archivo) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new WSxfbmGenerator(Credenciales.clave(new File(dir, "usuario1.key")), crt1, archivo).generate(out);
		File f = new File(dir, archivo.getName() + ".fbmx");
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	static String texto(XWPFDocument d) throws Exception {
		try (XWPFWordExtractor ex = new XWPFWordExtractor(d)) {
			return ex.getText();
		}
	}

	@Test
	void representacionVisualDeWord() throws Exception {
		File fbmx = envuelve(docx);
		// WordExcel_wsSecureFile appends _FirmaDigitalVisual to the base name and keeps the
		// extension, so informe.docx becomes informe_FirmaDigitalVisual.docx.
		File salida = new WordExcel_wsSecureFile(fbmx).getVisualRepresentation(dir.getPath(), crt1);
		assertEquals("informe_FirmaDigitalVisual.docx", salida.getName());
		String txt = texto(new XWPFDocument(new FileInputStream(salida)));
		// The original text stays first, and the signature information comes after it.
		assertTrue(txt.startsWith("Texto del informe"), txt);
		assertTrue(txt.contains("Firmante: Usuario Uno") && txt.contains("Verificación: correcta"), txt);
		// The closing sentence names the container file in quotes.
		assertTrue(txt.contains("\"informe.docx.fbmx\" correspondiente."), txt);

		// The in-memory variant returns the .docx bytes without writing a file.
		byte[] mem = new WordExcel_wsSecureFile(fbmx).getVisualRepresentationOnMemory(crt1);
		assertTrue(texto(new XWPFDocument(new ByteArrayInputStream(mem))).contains("Firmante: Usuario Uno"));

		File w = new Word_wsSecureFile(fbmx).getVisualRepresentation(dir.getPath(), crt1);
		// Word_wsSecureFile puts the prefix before the name instead:
		// FirmaDigitalVisual_informe.docx.
		assertEquals("FirmaDigitalVisual_informe.docx", w.getName());
		assertTrue(texto(new XWPFDocument(new FileInputStream(w))).contains("\"informe.docx.fbmx\" correspondiente."));

		// un firmante que no es el dado: nada se escribe
		assertThrows(SignerMismatchException.class, () -> new Word_wsSecureFile(fbmx).getVisualRepresentation(dir.getPath(), crt2));
	}

	@Test
	void representacionVisualDeExcel() throws Exception {
		File xlsx = new File(dir, "datos.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			// The single value 42 lets the test confirm that the original sheet survives
			// unchanged.
			wb.createSheet("Datos").createRow(0).createCell(0).setCellValue(42);
			wb.write(out);
		}
		File salida = new WordExcel_wsSecureFile(envuelve(xlsx)).getVisualRepresentation(dir.getPath(), crt1);
		assertEquals("datos_FirmaDigitalVisual.xlsx", salida.getName());
		try (XSSFWorkbook wb = new XSSFWorkbook(salida)) {
			assertEquals(42, wb.getSheet("Datos").getRow(0).getCell(0).getNumericCellValue());
			// The signature information goes into an added sheet rather than into the data sheet.
			var hoja = wb.getSheet("Informacion de la Firma Digital");
			StringBuilder sb = new StringBuilder();
			// Each row of that sheet must hold a string in its second cell (index 1), or the read
			// fails.
			hoja.forEach(r -> sb.append(r.getCell(1).getStringCellValue()).append('\n'));
			assertTrue(sb.toString().contains("Firmante: Usuario Uno"), sb.toString());
			assertTrue(sb.toString().contains("\"datos.xlsx.fbmx\" correspondiente."), sb.toString());
		}
	}

	@Test
	void archivoQueNoEsWordNiExcel() throws Exception {
		File txt = new File(dir, "nota.txt");
		Files.writeString(txt.toPath(), "nota");
		File fbmx = envuelve(txt);
		// A wrapped .txt is rejected by both classes, each with its own exception.
		assertThrows(notWordExcelFileException.class, () -> new WordExcel_wsSecureFile(fbmx).getVisualRepresentation(dir.getPath(), crt1));
		assertThrows(notWordFileException.class, () -> new Word_wsSecureFile(fbmx).getVisualRepresentation(dir.getPath(), crt1));
	}
}

/*
 * Tests for Word_BinaryIdFile, which turns a number into rows of five capital letters and stamps
 * them into a copy of a .docx, either as a rotated watermark or as header and footer text.
 */
package org.valtavex.ies.sonstiges;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Word_BinaryIdFileTest {
	@TempDir
	static File dir;
	static File docx;
	/**
	 * The pattern matches five groups of five capital letters separated by whitespace, which is
	 * the whole five-row code.
	 */
	static final Pattern CODIGO = Pattern.compile("([A-Z]{5}\\s+){4}[A-Z]{5}");

	@BeforeAll
	static void documento() throws Exception {
		docx = new File(dir, "manual.docx");
		try (XWPFDocument d = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
			d.createParagraph().createRun().setText("Manual");
			// como en los documentos de Word, el cuerpo ya trae sus propiedades de sección
			d.getDocument().getBody().addNewSectPr().addNewPgSz();
			d.write(out);
		}
	}

	/** Cada renglón: letra de paridad y los 4 bits del dígito; la paridad de la letra es el bit. */
	@Test
	void codificaCadaDigitoConLaReglaDeParidad() {
		// Only the last five decimal digits of 1044027 are encoded, giving "44027". Digit 4 is
		// 0100 with one set bit, so its row is an odd-parity letter followed by even, odd, even,
		// even. Digit 7 is 0111, so its row starts odd and continues even, odd, odd, odd.
		String[] renglones = new Word_BinaryIdFile(docx).randomCodedText(1044027).split("\n");
		String digitos = "44027";
		assertEquals(5, renglones.length);
		for (int i = 0; i < 5; i++) {
			int d = digitos.charAt(i) - '0';
			String r = renglones[i];
			// Parity is counted from 'A', so 'A', 'C', 'E' stand for 0 and 'B', 'D' stand for 1.
			assertEquals(Integer.bitCount(d) % 2, (r.charAt(0) - 'A') % 2, r);
			for (int j = 0; j < 4; j++)
				assertEquals((d >> (3 - j)) & 1, (r.charAt(j + 1) - 'A') % 2, r);
		}
	}

	@Test
	void marcaDeAguaYEncabezado() throws Exception {
		Word_BinaryIdFile w = new Word_BinaryIdFile(docx.getPath());
		// The second file's name pads 123 to five digits, as in zzz_00123_manual.docx. The first
		// file carries the watermark for 44022.
		File[] marcas = w.setWaterMark(dir.getPath(), 44022, 123);
		assertEquals("zzz_00123_manual.docx", marcas[1].getName());
		try (XWPFDocument d = new XWPFDocument(new FileInputStream(marcas[0]))) {
			String xml = d.getHeaderFooterPolicy().getDefaultHeader()._getHdrFtr().xmlText();
			// The line breaks inside the watermark XML appear as &#10;, so they are restored
			// before matching the multi-line code.
			assertTrue(xml.contains("rotation:315") && CODIGO.matcher(xml.replace("&#10;", "\n")).find(), xml);
		}
		File[] encabezados = w.setHeaderFooter(dir.getPath(), 5123);
		try (XWPFDocument d = new XWPFDocument(new FileInputStream(encabezados[0]))) {
			XWPFHeaderFooterPolicy p = d.getHeaderFooterPolicy();
			// The header and footer must carry the same code, while the first body paragraph stays
			// as it was.
			Matcher m = CODIGO.matcher(p.getDefaultHeader().getText());
			assertTrue(m.find(), p.getDefaultHeader().getText());
			assertTrue(p.getDefaultFooter().getText().contains(m.group()));
			assertEquals("Manual", d.getParagraphs().get(0).getText());
		}
	}
}

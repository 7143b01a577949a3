/*
 * Turns a signed container that holds a Word or Excel file into a copy of that file with the
 * container's signature report added. Both public methods parse the container if needed and verify
 * it against the given certificates. They then take the first embedded file, reject names not
 * ending in .docx or .xlsx, and read the report line by line. A .docx gets monospaced paragraphs
 * framed by rule lines, and a .xlsx gets a new sheet with one line per row. One method writes the
 * result into a directory and the other returns its bytes; both pass the shared df to
 * getSignatureInfoStr.
 */
package org.valtavex.ies.sonstiges;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.SignerMismatchException;
import org.valtavex.ies.sonstiges.exceptions.notWordExcelFileException;
import org.valtavex.ies.webSec.wsFile.BasicWSFile;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbm;

public class WordExcel_wsSecureFile {
    /**
     * Shared by every instance and by both methods, which pass it to getSignatureInfoStr; it uses
     * FULL date and time styles, and the static block below sets its zone.
     */
    public static DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
    static {
        // The raw offset is -6 * 60 * 60 * 1000 = -21,600,000 ms, six hours behind UTC with no
        // daylight rule, under the ID "GMT".
        df.setTimeZone(new SimpleTimeZone(-6 * 60 * 60 * 1000, "GMT"));
    }

	/**
	 * The container whose first embedded file is rendered; the rendering methods parse it on first
	 * use.
	 */
	private WSxfbm mySecureFile;
	/**
	 * The name quoted inside the report's "correspondiente." line; the File constructor takes it
	 * from the file's name, and the other constructor takes it from the caller.
	 */
	private String fbmxFileName;

	public WordExcel_wsSecureFile(File fbmxWithWordExcelFile) throws BMcriptoException, IOException {
		this.fbmxFileName = fbmxWithWordExcelFile.getName();
		this.mySecureFile = new WSxfbm(fbmxWithWordExcelFile);
	}

	public WordExcel_wsSecureFile(WSxfbm withWordExcelFile, String fbmxFileName) {
		this.fbmxFileName = fbmxFileName;
		this.mySecureFile = withWordExcelFile;
	}

	/**
	 * Keeps only the part after the last '/' or '\', so an embedded name that carries directories
	 * still lands directly in the output directory. With no separator the max is -1 and the whole
	 * name is returned; for example dir\a.docx gives a.docx.
	 */
	static String baseName(String fileName) {
		int cut = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(cut + 1);
	}
		
	/**
	 * Writes the rendered copy into directory path and returns that File. Exceptions from verify
	 * propagate before anything is written, and notWordExcelFileException is thrown when the
	 * embedded name ends in neither .docx nor .xlsx.
	 */
	public File getVisualRepresentation(String path, X509CertificateBMc ... crts) throws IOException, BMcriptoException, SignerMismatchException, notWordExcelFileException   {
		File ret = null;
		int sizeFont = 10;
		InputStream in;
		XWPFDocument doc;
		XWPFParagraph newpara; 
		XWPFRun newRun;
		String originalFileName;
		String renglon;
		OutputStream out;
		String outFileName;
		
		if(!this.mySecureFile.isParsed())
			this.mySecureFile.parse();
		
		this.mySecureFile.verify(crts);
		
		// Only the first embedded file is used; isOnMemory decides whether its name and content
		// come from memory or from a file on disk.
		if(this.mySecureFile.getFiles().get(0).isOnMemory()) {
			originalFileName = new String(this.mySecureFile.getFiles().get(0).getFileNameOnMemory(), "UTF-8");
			if(!(originalFileName.endsWith(".docx") || originalFileName.endsWith(".xlsx")))
				throw new notWordExcelFileException();
			
			in = new ByteArrayInputStream(this.mySecureFile.getFiles().get(0).getContentOnMemory());
			
			// Example: embedded name docs/report.docx with path out gives
			// out/report_FirmaDigitalVisual.docx, because the suffix goes in before the extension
			// and baseName drops the directories.
			outFileName = String.format(
					"%s/%s",
					path,
					baseName(originalFileName.endsWith(".docx") ? originalFileName.replace(".docx", "_FirmaDigitalVisual.docx") : originalFileName.replace(".xlsx", "_FirmaDigitalVisual.xlsx"))
					);
		}
		else {
			// On this branch the name is decoded as UTF-8 from getBinaryArray, and the content is
			// read from getFile.
			originalFileName = new String(this.mySecureFile.getFiles().get(0).getBinaryArray(), "UTF-8");
			if(!(originalFileName.endsWith(".docx") || originalFileName.endsWith(".xlsx")))
				throw new notWordExcelFileException();
			
			in = new FileInputStream(this.mySecureFile.getFiles().get(0).getFile());

			outFileName = String.format(
					"%s/%s",
					path,
					baseName(originalFileName.endsWith(".docx") ? originalFileName.replace(".docx", "_FirmaDigitalVisual.docx") : originalFileName.replace(".xlsx", "_FirmaDigitalVisual.xlsx"))
					);
		}

		Scanner porLeer = new Scanner(this.mySecureFile.getSignatureInfoStr(WordExcel_wsSecureFile.df)); 

		if(originalFileName.endsWith(".docx")) {
			doc =  new XWPFDocument(in);		

			// An empty paragraph separates the document's own content from the report. The first
			// report line is read ahead and written on its own, so an empty report makes nextLine
			// throw NoSuchElementException.
			newpara=doc.createParagraph();
			newRun=newpara.createRun();
			renglon=porLeer.nextLine();

			newpara=doc.createParagraph();
			// Zero spacing before and after packs the report lines like a plain-text listing;
			// every report paragraph repeats this and the 10-point Courier New run.
			newpara.setSpacingAfter(0);
			newpara.setSpacingBefore(0);

			newRun=newpara.createRun();
			newRun.setFontFamily("Courier New");
			newRun.setFontSize(sizeFont);
			newRun.setText(renglon);

			while(porLeer.hasNext()) {
				renglon=porLeer.nextLine();
				newpara=doc.createParagraph();
				newpara.setSpacingAfter(0);
				newpara.setSpacingBefore(0);

				newRun=newpara.createRun();
				newRun.setFontFamily("Courier New");
				newRun.setFontSize(sizeFont);
				// A line starting with a tab gets a leading tab run. A line naming a signer or
				// ending in "correspondiente." first gets a rule line in the current paragraph and
				// then moves to a fresh paragraph, so such blocks are set off by a line.
				if(renglon.startsWith("\t"))
					newRun.addTab();
				else if(renglon.startsWith("Firmante") || renglon.endsWith("correspondiente.")) {
					newRun.setText("________________________________________________________________");
					newpara=doc.createParagraph();
					newpara.setSpacingAfter(0);
					newpara.setSpacingBefore(0);

					newRun=newpara.createRun();
					newRun.setFontFamily("Courier New");
					newRun.setFontSize(sizeFont);
					if(renglon.endsWith("correspondiente.")) {
						// quoteReplacement keeps a '$' or '\' in the container name from being
						// read as a group reference; for example, with name x.fbmx a line ending
						// "correspondiente." becomes one ending "\"x.fbmx\" correspondiente.".
						renglon = renglon.replaceFirst("correspondiente", Matcher.quoteReplacement('"' + this.fbmxFileName + "\" correspondiente"));
					}
				}
				newRun.setText(renglon);
			}

			// A closing rule line follows the last report line.
			newpara=doc.createParagraph();
			newpara.setSpacingAfter(0);
			newpara.setSpacingBefore(0);
			newRun=newpara.createRun();
			newRun.setFontFamily("Courier New");
			newRun.setFontSize(sizeFont);
			newRun.setText("________________________________________________________________");

			ret = new File(outFileName);
			out = new FileOutputStream(ret);
			// An existing file of the same name is overwritten, and the stream is closed before
			// the document.
			doc.write(out);
			out.flush();
			out.close();
			doc.close();
		}	
		else if(originalFileName.endsWith(".xlsx")) {
			XSSFWorkbook workbook =  new XSSFWorkbook(in);		
			// The report goes on a new sheet and existing sheets are left as they are; POI's
			// createSheet rejects a name that the workbook already uses.
			XSSFSheet sheet = workbook.createSheet("Informacion de la Firma Digital"); 
			XSSFFont font= workbook.createFont();
			font.setBold(true);
			XSSFCellStyle style = workbook.createCellStyle();
			style.setFont(font);
			int r = sheet.getLastRowNum()+2;
			Row row;
			Cell cell;

			// Unlike in the .docx branch, every report line goes through this loop, including the
			// first. Each line becomes one row with its text in column B (index 1), and signer and
			// "correspondiente." lines are set in bold.
			while(porLeer.hasNext()) {
				row = sheet.createRow(r);
				cell = row.createCell(1);
				renglon=porLeer.nextLine();
				if(renglon.startsWith("Firmante") || renglon.endsWith("correspondiente."))
					cell.setCellStyle(style);
				if(renglon.endsWith("correspondiente.")) {
					renglon = renglon.replaceFirst("correspondiente", Matcher.quoteReplacement('"' + this.fbmxFileName + "\" correspondiente"));
				}
				cell.setCellValue(renglon);
				r++;
			}
			ret = new File(outFileName);
			out = new FileOutputStream(ret);
			workbook.write(out);
			out.close();
			workbook.close();
		}
		porLeer.close();

		return ret;
	}
	
	/**
	 * Renders the same way as getVisualRepresentation but returns the result as bytes and writes
	 * nothing to disk; it parses with parse(true) instead of parse().
	 */
	public byte[] getVisualRepresentationOnMemory(X509CertificateBMc ... crts) throws IOException, BMcriptoException, SignerMismatchException, notWordExcelFileException   {
		int sizeFont = 10;
		InputStream in;
		XWPFDocument doc;
		XWPFParagraph newpara; 
		XWPFRun newRun;
		String originalFileName;
		String renglon;
		ByteArrayOutputStream out=null;
		
		if(!this.mySecureFile.isParsed())
			this.mySecureFile.parse(true);
		
		this.mySecureFile.verify(crts);
		
		if(this.mySecureFile.getFiles().get(0).isOnMemory()) {
			originalFileName = new String(this.mySecureFile.getFiles().get(0).getFileNameOnMemory(), "UTF-8");
			if(!(originalFileName.endsWith(".docx") || originalFileName.endsWith(".xlsx")))
				throw new notWordExcelFileException();
			
			in = new ByteArrayInputStream(this.mySecureFile.getFiles().get(0).getContentOnMemory());
		}
		else {
			originalFileName = new String(this.mySecureFile.getFiles().get(0).getBinaryArray(), "UTF-8");
			if(!(originalFileName.endsWith(".docx") || originalFileName.endsWith(".xlsx")))
				throw new notWordExcelFileException();
		
			in = new FileInputStream(this.mySecureFile.getFiles().get(0).getFile());
		}
		
		Scanner porLeer = new Scanner(this.mySecureFile.getSignatureInfoStr(WordExcel_wsSecureFile.df)); 

		if(originalFileName.endsWith(".docx")) {
			doc =  new XWPFDocument(in);		

			newpara=doc.createParagraph();
			newRun=newpara.createRun();
			renglon=porLeer.nextLine();

			newpara=doc.createParagraph();
			newpara.setSpacingAfter(0);
			newpara.setSpacingBefore(0);

			newRun=newpara.createRun();
			newRun.setFontFamily("Courier New");
			newRun.setFontSize(sizeFont);
			newRun.setText(renglon);

			while(porLeer.hasNext()) {
				renglon=porLeer.nextLine();
				newpara=doc.createParagraph();
				newpara.setSpacingAfter(0);
				newpara.setSpacingBefore(0);

				newRun=newpara.createRun();
				newRun.setFontFamily("Courier New");
				newRun.setFontSize(sizeFont);
				if(renglon.startsWith("\t"))
					newRun.addTab();
				else if(renglon.startsWith("Firmante") || renglon.endsWith("correspondiente.")) {
					newRun.setText("________________________________________________________________");
					newpara=doc.createParagraph();
					newpara.setSpacingAfter(0);
					newpara.setSpacingBefore(0);

					newRun=newpara.createRun();
					newRun.setFontFamily("Courier New");
					newRun.setFontSize(sizeFont);
					if(renglon.endsWith("correspondiente.")) {
						renglon = renglon.replaceFirst("correspondiente", Matcher.quoteReplacement('"' + this.fbmxFileName + "\" correspondiente"));
					}
				}
				newRun.setText(renglon);
			}

			newpara=doc.createParagraph();
			newpara.setSpacingAfter(0);
			newpara.setSpacingBefore(0);
			newRun=newpara.createRun();
			newRun.setFontFamily("Courier New");
			newRun.setFontSize(sizeFont);
			newRun.setText("________________________________________________________________");

			out = new ByteArrayOutputStream();
			doc.write(out);
			out.flush();
			out.close();
			doc.close();
		}	
		else if(originalFileName.endsWith(".xlsx")) {
			XSSFWorkbook workbook =  new XSSFWorkbook(in);		
			XSSFSheet sheet = workbook.createSheet("Informacion de la Firma Digital"); 
			XSSFFont font= workbook.createFont();
			font.setBold(true);
			XSSFCellStyle style = workbook.createCellStyle();
			style.setFont(font);
			int r = sheet.getLastRowNum()+2;
			Row row;
			Cell cell;

			while(porLeer.hasNext()) {
				row = sheet.createRow(r);
				cell = row.createCell(1);
				renglon=porLeer.nextLine();
				if(renglon.startsWith("Firmante") || renglon.endsWith("correspondiente."))
					cell.setCellStyle(style);
				if(renglon.endsWith("correspondiente.")) {
					renglon = renglon.replaceFirst("correspondiente", Matcher.quoteReplacement('"' + this.fbmxFileName + "\" correspondiente"));
				}
				cell.setCellValue(renglon);
				r++;
			}

			out = new ByteArrayOutputStream();
			workbook.write(out);
			out.close();
			workbook.close();
		}
		porLeer.close();

		// out stays null only if neither branch ran, which the extension check above rules out, so
		// a call that returns yields bytes.
		return out==null ? null : out.toByteArray();
	}
}

/*
 * Renders the signature report of a signed container into a copy of its embedded Word document; it
 * is the .docx-only counterpart of WordExcel_wsSecureFile. getVisualRepresentation parses the
 * container if needed, verifies it against the given certificates and takes the first embedded
 * file. It then appends the report as 10-point Courier New paragraphs with rule lines around
 * signer blocks and writes the copy into the given directory. The document, paragraph and run
 * under construction live in instance fields that every call replaces.
 */
package org.valtavex.ies.sonstiges;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.regex.Matcher;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.SignerMismatchException;
import org.valtavex.ies.sonstiges.exceptions.notWordFileException;
import org.valtavex.ies.webSec.wsFile.BasicWSFile;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbm;

public class Word_wsSecureFile {
	private WSxfbm mySecureFile;
	/**
	 * These three fields only carry the build state of the current getVisualRepresentation call
	 * and are overwritten by the next one.
	 */
	private XWPFDocument doc;
	private XWPFParagraph newpara; 
	private XWPFRun newRun;
	private String fbmxFileName;

	public Word_wsSecureFile(File fbmxWithWordFile) throws BMcriptoException, IOException {
		this.fbmxFileName = fbmxWithWordFile.getName();
		this.mySecureFile = new WSxfbm(fbmxWithWordFile);
	}

	public Word_wsSecureFile(WSxfbm withWordFile, String fbmxFileName) {
		this.fbmxFileName = fbmxFileName;
		this.mySecureFile = withWordFile;
	}

	/**
	 * Throws notWordFileException unless the first embedded file's name ends in .docx, and
	 * exceptions from verify propagate before any output is written.
	 */
	public File getVisualRepresentation(String path, X509CertificateBMc ... crts) throws IOException, BMcriptoException, SignerMismatchException, notWordFileException  {
		int sizeFont = 10;
		InputStream in;
		String outFileName;
		
		if(this.mySecureFile.isParsed()==false)
			this.mySecureFile.parse();
		
		this.mySecureFile.verify(crts);
		
		if(this.mySecureFile.getFiles().get(0).isOnMemory()) {
			String originalFileName = new String(this.mySecureFile.getFiles().get(0).getFileNameOnMemory(), "UTF-8");
			if(!originalFileName.endsWith(".docx"))
				throw new notWordFileException();
			
			in = new ByteArrayInputStream(this.mySecureFile.getFiles().get(0).getContentOnMemory());
			// The prefix goes before the base name, so docs/report.docx gives
			// <path>/FirmaDigitalVisual_report.docx, unlike the suffix used by
			// WordExcel_wsSecureFile.
			outFileName = String.format("%s/FirmaDigitalVisual_%s", path, WordExcel_wsSecureFile.baseName(originalFileName));
		}
		else {
			String originalFileName = new String(this.mySecureFile.getFiles().get(0).getBinaryArray(), "UTF-8");
			if(!originalFileName.endsWith(".docx"))
				throw new notWordFileException();
			
			in = new FileInputStream(this.mySecureFile.getFiles().get(0).getFile());
			outFileName = String.format("%s/FirmaDigitalVisual_%s", path, WordExcel_wsSecureFile.baseName(originalFileName));
		}

		// The no-argument getSignatureInfoStr is used here, so the shared
		// WordExcel_wsSecureFile.df is not passed.
		Scanner porLeer = new Scanner(this.mySecureFile.getSignatureInfoStr()); 

		this.doc =  new XWPFDocument(in);		

		this.newpara=doc.createParagraph();
		this.newRun=newpara.createRun();
		// The first line is read ahead and written after an empty spacer paragraph, so an empty
		// report makes nextLine throw NoSuchElementException.
		String renglon=porLeer.nextLine();

		this.newpara=doc.createParagraph();
		this.newpara.setSpacingAfter(0);
		this.newpara.setSpacingBefore(0);

		this.newRun=newpara.createRun();
		this.newRun.setFontFamily("Courier New");
		this.newRun.setFontSize(sizeFont);
		this.newRun.setText(renglon);

		while(porLeer.hasNext()) {
			renglon=porLeer.nextLine();
			this.newpara=doc.createParagraph();
			this.newpara.setSpacingAfter(0);
			this.newpara.setSpacingBefore(0);

			this.newRun=newpara.createRun();
			this.newRun.setFontFamily("Courier New");
			this.newRun.setFontSize(sizeFont);
			// Tab lines get a leading tab run. Signer and "correspondiente." lines are preceded by
			// a rule line and moved to a fresh paragraph, and the latter also gets the quoted
			// container name inserted.
			if(renglon.startsWith("\t"))
				this.newRun.addTab();
			else if(renglon.startsWith("Firmante") || renglon.endsWith("correspondiente.")) {
				this.newRun.setText("________________________________________________________________");
				this.newpara=doc.createParagraph();
				this.newpara.setSpacingAfter(0);
				this.newpara.setSpacingBefore(0);

				this.newRun=newpara.createRun();
				this.newRun.setFontFamily("Courier New");
				this.newRun.setFontSize(sizeFont);
				if(renglon.endsWith("correspondiente.")) {
					// quoteReplacement keeps a '$' or '\' in the container name literal instead of
					// letting it act as a group reference.
					renglon = renglon.replaceFirst("correspondiente", Matcher.quoteReplacement('"' + this.fbmxFileName + "\" correspondiente"));
				}
			}
			this.newRun.setText(renglon);
		}

		this.newpara=doc.createParagraph();
		this.newpara.setSpacingAfter(0);
		this.newpara.setSpacingBefore(0);
		this.newRun=newpara.createRun();
		this.newRun.setFontFamily("Courier New");
		this.newRun.setFontSize(sizeFont);
		this.newRun.setText("________________________________________________________________");

		// An existing file of that name is overwritten.
		File ret = new File(outFileName);
		OutputStream out = new FileOutputStream(ret);
		doc.write(out);
		out.flush();
		out.close();
		doc.close();
		porLeer.close();
		
		return ret;
	}

}

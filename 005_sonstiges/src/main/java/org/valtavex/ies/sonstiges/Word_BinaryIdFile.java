/*
 * Produces numbered copies of a Word document, each marked with an id encoded as random letters.
 * randomCodedText turns an id into five lines of letters whose alphabet positions carry the bits
 * of each decimal digit plus a parity bit. setWaterMark places that text as a grey, rotated header
 * watermark, and setHeaderFooter places it as the default header and footer. Both reopen the
 * source for every id and write one output file per id.
 */
package org.valtavex.ies.sonstiges;

import com.microsoft.schemas.vml.CTShape;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.xml.namespace.QName;

import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlObject;
import org.valtavex.ies.sonstiges.exceptions.notWordFileException;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

public class Word_BinaryIdFile {
	private XWPFDocument doc;
	private XWPFParagraph newpara; 
	private File myFile;
	/**
	 * It is static and reassigned by iniSR on every construction, so all instances draw from the
	 * generator created most recently.
	 */
	private static SecureRandom secureRandom;
	/**
	 * Index 0 holds '-' and indexes 1 to 26 hold A to Z; randomCodedText only picks indexes 1 to
	 * 26.
	 */
	private char letras[];

	public Word_BinaryIdFile(File wordFile) {
		this.myFile = wordFile;
		this.iniSR();
		
	}

	public Word_BinaryIdFile(String wordFileName) {
		this(new File(wordFileName));
	}

	private void iniSR() {
        try {
			// Falls back to the default SecureRandom when the named algorithm is not available;
			// the current time is then fed in through setSeed.
			secureRandom = SecureRandom.getInstance("NativePRNGNonBlocking");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace(System.out);
			secureRandom  = new SecureRandom();
		}
		secureRandom.setSeed(System.currentTimeMillis());
		letras="-ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	}
	
	// Encodes the lowest 5 decimal digits of val, one line per digit: 4 random letters whose
	// alphabet position parity carries one bit each, preceded by a parity letter.
	public String randomCodedText(int val) {
		String ret="";
		String tmp;
		byte unBit;
		// m = (27 - 1) / 2 = 13, so v = 2 * nextInt(13) + bit lies in 0..25 and has the bit's
		// parity. letras[v + 1] turns an even v into A, C, ..., Y for 0 and an odd v into B, D,
		// ..., Z for 1.
		int m=(letras.length-1)/2;
		int v, digito;
		
		// Each pass takes the lowest remaining decimal digit, so five passes cover ids up to 99999
		// and any higher digits are dropped.
		for(int i=0; i<5; i++) {
			tmp="";
			digito=val%10;
			val=val/10;
			int j=0, parity=0;
			// Bits are taken least significant first and each letter is prepended, so the line
			// reads most significant first; for example, digit 2 (0010) gives 0, 0, 1, 0 letters.
			for(;j<4; j++) {
				unBit=(byte)(digito&1);
				if(unBit!=0) parity++;
				v=2*secureRandom.nextInt(m)+unBit;
				tmp=letras[v+1]+tmp;
				System.out.format("[%d:%d]-", unBit, v);				
				digito=digito>>1;
			}
			// The parity letter is prepended last, so it opens the line and carries the count of
			// set bits modulo 2.
			unBit=(byte)(parity&1);
			v=2*secureRandom.nextInt(m)+unBit;
			tmp=letras[v+1]+tmp;
			System.out.format("[%d:%d]", unBit,  v).println();				
			// Prepending each line puts the most significant digit first; for example, 44022
			// yields lines for 4, 4, 0, 2 and 2, each ending in a newline.
			ret=tmp+"\n"+ret;
		}	
		
		return ret;
	}
	
	/**
	 * Returns one file per id, in bId order, each named zzz_<id padded to five digits>_<original
	 * name> inside path; for example, id 123 gives zzz_00123_<name>.
	 */
	public File[] setWaterMark(String path, int ... bId) throws IOException, notWordFileException {
		File[] ret = new File[bId.length];
		InputStream in;
		String[] marcasAgua = new String[bId.length];

		String originalFileName, outFileName[]=new String[bId.length];
		originalFileName = this.myFile.getName();

		for(int i=0; i<bId.length; i++) {
			outFileName[i]=String.format("%s/zzz_%05d_%s", path, bId[i], originalFileName);
			marcasAgua[i]=this.randomCodedText(bId[i]);
		}

		for(int i=0; i<bId.length; i++) {
			in = new FileInputStream(this.myFile);		
			doc =  new XWPFDocument(in);	
			newpara=doc.createParagraph();
			
			XWPFHeaderFooterPolicy headerFooterPolicy = doc.getHeaderFooterPolicy();
		    if (headerFooterPolicy == null) headerFooterPolicy = doc.createHeaderFooterPolicy();
		    headerFooterPolicy.createWatermark(marcasAgua[i]);

		    XWPFHeader header = headerFooterPolicy.getDefaultHeader();
		    newpara = header.getParagraphArray(0);

		    // Expects the VML shape in the first picture of the first run of the default header's
		    // first paragraph; it is coloured light grey and gets a 315-degree rotation appended
		    // to its style.
		    XmlObject[] xmlobjects = newpara.getCTP().getRArray(0).getPictArray(0).selectChildren(new QName("urn:schemas-microsoft-com:vml", "shape"));

		    if (xmlobjects.length > 0) {
		        CTShape ctshape = (CTShape)xmlobjects[0];
		        ctshape.setFillcolor("#d8d8d8");
		        ctshape.setStyle(ctshape.getStyle() + ";rotation:315");
		    }

			ret[i] = new File(outFileName[i]);
			FileOutputStream out = new FileOutputStream(ret[i]);
			doc.write(out);
			out.flush();
			out.close();
			doc.close();
			in.close();
		}
		return ret;
	}
	
	public File[] setHeaderFooter(String path, int ... bId) throws IOException, notWordFileException {
		File[] ret = new File[bId.length];
		InputStream in;
		String[] marcasAgua = new String[bId.length];

		String originalFileName, outFileName[]=new String[bId.length];
		originalFileName = this.myFile.getName();

		for(int i=0; i<bId.length; i++) {
			outFileName[i]=String.format("%s/zzz_%05d_%s", path, bId[i], originalFileName);
			marcasAgua[i]=this.randomCodedText(bId[i]);
		}

		for(int i=0; i<bId.length; i++) {
			in = new FileInputStream(this.myFile);		
			doc =  new XWPFDocument(in);	

			// The body's section properties, or a new element when it has none, hold the references
			// to the new header and footer.
			CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr() ? doc.getDocument().getBody().getSectPr() : doc.getDocument().getBody().addNewSectPr();
			// Binding the policy to that section element attaches the header and footer created
			// below to it.
			XWPFHeaderFooterPolicy policy = new XWPFHeaderFooterPolicy(doc, sectPr);
			
			//build a paragraph holding the coded text for the header
			CTP ctpHeader = CTP.Factory.newInstance();
			CTR ctrHeader = ctpHeader.addNewR();
			CTText ctHeader = ctrHeader.addNewT();
			ctHeader.setStringValue(marcasAgua[i]+ctHeader.getStringValue());
			XWPFParagraph headerParagraph = new XWPFParagraph(ctpHeader, doc);

			//use it as the default header
			XWPFParagraph[] parsHeader = new XWPFParagraph[1];
			parsHeader[0] = headerParagraph;
			policy.createHeader(XWPFHeaderFooterPolicy.DEFAULT, parsHeader);

			//build a paragraph holding the coded text for the footer
			CTP ctpFooter = CTP.Factory.newInstance();
			CTR ctrFooter = ctpFooter.addNewR();
			CTText ctFooter = ctrFooter.addNewT();
			ctFooter.setStringValue(marcasAgua[i]+ctFooter.getStringValue());
			XWPFParagraph footerParagraph = new XWPFParagraph(ctpFooter, doc);

			//use it as the default footer
			XWPFParagraph[] parsFooter = new XWPFParagraph[1];
			parsFooter[0] = footerParagraph;
			policy.createFooter(XWPFHeaderFooterPolicy.DEFAULT, parsFooter);

			ret[i] = new File(outFileName[i]);
			FileOutputStream out = new FileOutputStream(ret[i]);
			doc.write(out);
			out.flush();
			out.close();
			doc.close();
			in.close();
	

		}
		return ret;

	}
	
	
	/**
	 * Demo run that prints the coding of 44022, then writes header and footer copies of a fixed
	 * input document for ids 44022, 123 and 5123.
	 */
	public static void main(String[] args) throws Exception {
		String nombre = "D:/Manual de operación.docx";
		System.out.format("Por iniciar con el archivo <<%s>>\n", nombre);
		
		Word_BinaryIdFile ver = new Word_BinaryIdFile(nombre);
		System.out.format("Por escribir una cadena corrspondiente a %05d:<<%s>>.",
				44022, ver.randomCodedText(44022)).println();
		
		File[] salida = ver.setHeaderFooter("D:/",44022, 123, 5123);
		System.out.format("La cantidad de archivos resultantes son: %d.\n", salida.length).println();
		
		System.out.println("Fin del programa.");
	}

}

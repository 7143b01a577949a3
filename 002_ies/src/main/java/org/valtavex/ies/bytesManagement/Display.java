/*
 * Prints Message objects to a PrintStream, either as a readable listing of header and fields (str)
 * or as a hex dump with an ASCII column (hex). The class or object argument is used only to build
 * an optional prefix, controlled by static flags that the with... setters change for every caller.
 * When that prefix is not empty, output is wrapped between an INI{ line and a } FIN line that both
 * carry it. Built messages are dumped from getBytes, followed by the signature of a signed
 * SignedMessage; a message that is not built shows only its header.
 */
package org.valtavex.ies.bytesManagement;

import java.io.PrintStream;
import java.util.Calendar;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.ies.Message;
import org.valtavex.ies.SignedMessage;
import org.valtavex.ies.exceptionsHB.MismatchException;
import org.valtavex.ies.exceptionsHB.NotReadyException;

public class Display {
	/**
	 * This static field is overwritten on each prefijo call that needs the date or time, so all
	 * callers share it.
	 */
	private static Calendar myTime;

	private static boolean isTime = false;

	private static boolean isDate = false;

	private static boolean isLongClassName = false;

	private static boolean isClassName = false;

	/**
	 * tF prints the ISO date and tT.tL prints hours:minutes:seconds.milliseconds; each format ends
	 * with a space so the parts stay separated.
	 */
	private static String dFormat = "%1$tF ";

	private static String tFormat = "%1$tT.%1$tL ";

	private static String inFormat = "[%s] ";

	private static final int wHT = 4;

	/**
	 * The inner format builds "%4s" from wHT, and the outer one pads "" to four spaces, which
	 * separate the hex column from the ASCII column.
	 */
	private static final String wHTstr = String.format(String.format("%%%ds",
			wHT), "");

	static public final String NL = System.getProperty("line.separator");

	public static void withClassName(boolean b) {
		isClassName = b;
	}

	public static void withLongClassName(boolean b) {
		isLongClassName = b;
	}

	public static void withTime(boolean b) {
		isTime = b;
	}

	public static void withDate(boolean b) {
		isDate = b;
	}

	// devuelve el prefijo para la salida
	protected static String prefijo(Class<?> esta) {
		String pre = "";
		// The prefix is built in a fixed order: date, then time, then the bracketed class name. It
		// is empty when all flags are off.
		if (isTime || isDate) {
			myTime = Calendar.getInstance();
			if (isDate)
				pre += String.format(dFormat, myTime);
			if (isTime)
				pre += String.format(tFormat, myTime);
		}
		if (isClassName)
			pre += String.format(inFormat,
					isLongClassName ? esta.getName() : esta.getSimpleName());
		return pre;
	}

	protected static String prefijo(Object este) {
		return prefijo(este.getClass());
	}

	protected static boolean isPrintable(byte c) {
		// byte is signed, so values 0x80 to 0xFF are negative and count as not printable, just
		// like control codes.
		return (32 <= c && c <= 126);
	}

	// strings //

	public static void str(Class<?> esta, PrintStream out, Message msg) {

		String aux = Display.prefijo(esta);
		// The INI/FIN framing is printed only when the prefix is not empty.
		boolean inifin = !(aux.compareTo("") == 0);
		SignedMessage smaux = null;

		if (inifin)
			out.format("%s INI{%s", aux, NL);
		out.format("[%s]%s\tH: %d, %d, ", msg.getLabel(), NL, msg.getHeader()
				.getDst(), msg.getHeader().getTOp());
		if (msg.isBuilt()) {
			int lb;
			if (msg instanceof SignedMessage) {
				smaux = (SignedMessage) msg;
				// A SignedMessage reports its signed body length in the header line instead of
				// getBodyLen.
				lb = smaux.getSignedBodyLen();
			} else
				lb = msg.getBodyLen();
			out.format("%d%s", lb, NL);
			Object next;
			try {
				// Fields are walked by index from 0 to total()-1; values are printed only for
				// Short, Integer, Long and String.
				for (int i = 0; i < msg.total(); i++) {
					next = msg.atIndex(i);
					out.format("\t%s:  ", next.getClass().getSimpleName());
					if (next instanceof Short)
						out.format("%d%s", next, NL);
					else if (next instanceof Integer)
						out.format("%d%s", next, NL);
					else if (next instanceof Long)
						out.format("%d%s", next, NL);
					else if (next instanceof String)
						out.format("%s%s", next, NL);
				}
			} catch (NotReadyException e) {
				// On either exception the field loop ends, the error goes to BMdepccg, and the
				// signature part is still printed.
				BMdepccg
						.errformat(Display.class,
								"Esta excepción no debería ocurrir en este punto <<%s>>",
								new Object[] { e.getMessage() });
				e.printStackTrace(BMdepccg.err);
			} catch (MismatchException e) {
				BMdepccg
						.errformat(Display.class,
								"Esta excepción no debería ocurrir en este punto <<%s>>",
								new Object[] { e.getMessage() });
				e.printStackTrace(BMdepccg.err);
			} // try
			if (msg instanceof SignedMessage) {
				// The signature bytes are turned into text with new String, which uses the
				// platform default charset.
				if (smaux.isSigned())
					out.format("\tFirma B64 (%d):  %s%s", smaux.getSignature().length,
							new String(smaux.getSignature()), NL);
				else
					out.format("\tFirma (B64):  <no firmado>%s", NL);
			} // if
		} else
			out.format("<no construido>%s", NL);

		if (inifin)
			out.format("}%s FIN%s", aux, NL);
	} // str(Class<?> esta, PrintStream out, Message msg)

	public static void str(Object este, PrintStream out, Message msg) {
		Display.str(este.getClass(), out, msg);
	}

	public static void hex(Object este, PrintStream out, Message msg) {
		Display.hex(este.getClass(), out, msg);
	}

	public static void hex(Class<?> esta, PrintStream out, Message msg) {
		// This buffer is reused for the ASCII column of every row; each row assigns all 16 slots
		// before printing.
		byte row[] = new byte[16];
		byte baux;
		int contSig;
		int i;
		int cont;
		int tope;
		String aux = Display.prefijo(esta);
		boolean inifin = !(aux.compareTo("") == 0);

		if (inifin)
			out.format("%s INI{%s", aux, NL);
		if (msg.isBuilt()) {
			byte bmsg[] = msg.getBytes();
			// Full rows are printed only while more than 16 bytes remain, so the last 1 to 16
			// bytes go to the mixed row. For example, 40 bytes give full rows at offsets 0 and 16,
			// and the mixed row starts at 32 with 8 body bytes.
			tope = bmsg.length - 16;
			for (cont = 0; cont < tope; cont += 16) {
				out.format("%08x ", cont);
				// 16 >> 1 is 8, so each row is printed as two halves of eight bytes, separated by
				// " - ".
				for (i = 0; i < (16 >> 1); i++) {
					baux = bmsg[cont + i];
					out.format(" %02x", (0xff & baux));
					row[i] = (isPrintable(baux)) ? baux : (byte) '.';
				} // inicio
				out.format("  - ");
				for (i = (16 >> 1); i < 16; i++) {
					baux = bmsg[cont + i];
					out.format(" %02x", (0xff & baux));
					row[i] = (isPrintable(baux)) ? baux : (byte) '.';
				} // final
				out.format("%s%s%s", wHTstr, new String(row), NL);
			} // for contenido

			out.format("%08x ", cont);
			tope = bmsg.length;
			boolean sinFirma = true;
			byte signature[] = null;
			contSig = 0;
			if (msg instanceof SignedMessage) {
				sinFirma = !((SignedMessage) msg).isSigned();
				signature = ((SignedMessage) msg).getSignature();
			}
			// In the mixed row, body bytes come first; the free slots are filled with signature
			// bytes when the message is signed, or with blanks otherwise. contSig counts the
			// signature bytes already used.
			for (i = 0; i < (16 >> 1); i++) {
				if (cont >= tope) {
					if (sinFirma) {
						out.format("   ");
						row[i] = ' ';
					} else {
						baux = signature[contSig++];
						out.format(" %02x", (0xff & baux));
						row[i] = (isPrintable(baux)) ? baux : (byte) '.';
					}
				} else {
					baux = bmsg[cont++];
					out.format(" %02x", (0xff & baux));
					row[i] = (isPrintable(baux)) ? baux : (byte) '.';
				} // else
			} // inicio firma
			out.format("  - ");
			for (i = (16 >> 1); i < 16; i++) {
				if (cont >= tope) {
					if (sinFirma) {
						out.format("   ");
						row[i] = ' ';
					} else {
						baux = signature[contSig++];
						out.format(" %02x", (0xff & baux));
						row[i] = (isPrintable(baux)) ? baux : (byte) '.';
					}
				} else {
					baux = bmsg[cont++];
					out.format(" %02x", (0xff & baux));
					row[i] = (isPrintable(baux)) ? baux : (byte) '.';
				}
			} // final firma
			out.format("%s%s%s", wHTstr, new String(row), NL);
			if (!sinFirma) {
				// The remaining signature bytes continue in full rows; the offset cont + contSig
				// runs on past the end of the body.
				tope = signature.length - 16;
				for (; contSig < tope; contSig += 16) {
						out.format("%08x ", cont + contSig);
						for (i = 0; i < (16 >> 1); i++) {
							baux = signature[contSig + i];
							out.format(" %02x", (0xff & baux));
							row[i] = (isPrintable(baux)) ? baux : (byte) '.';
						} // inicio
						out.format("  - ");
						for (i = (16 >> 1); i < 16; i++) {
							baux = signature[contSig + i];
							out.format(" %02x", (0xff & baux));
							row[i] = (isPrintable(baux)) ? baux : (byte) '.';
						} // final
						out.format("%s%s%s", wHTstr, new String(row), NL);
					} // for contenido
				out.format("%08x ", cont + contSig);
				tope = signature.length;

				// The last signature row is padded with blanks once the signature bytes run out.
				for (i = 0; i < (16 >> 1); i++) {
					if (contSig >= tope) {
						out.format("   ");
						row[i] = ' ';
					} else {
						baux = signature[contSig++];
						out.format(" %02x", (0xff & baux));
						row[i] = (isPrintable(baux)) ? baux : (byte) '.';
					} // else
				} // inicio

				out.format("  - ");
				for (i = (16 >> 1); i < 16; i++) {
					if (contSig >= tope) {
						out.format("   ");
						row[i] = ' ';
					} else {
						baux = signature[contSig++];
						out.format(" %02x", (0xff & baux));
						row[i] = (isPrintable(baux)) ? baux : (byte) '.';
					} // else
				} // final
				out.format("%s%s%s", wHTstr, new String(row), NL);
			} // if signed
			// The final offset line shows the total number of bytes dumped.
			out.format("%08x%s", cont + contSig, NL);
		} else { // no está construido, sólo muestra el encabezado
			// For a message that is not built, only the header bytes are shown, on a single row,
			// followed by an offset equal to the header length.
			byte bmsg[] = msg.getHeader().toBytes();
			byte rowh[] = new byte[bmsg.length];
			int contHeader = 0;

			out.format("%08x ", contHeader);
			for (; contHeader < bmsg.length; contHeader++) {
				baux = bmsg[contHeader];
				out.format(" %02x", (0xff & baux));
				rowh[contHeader] = (isPrintable(baux)) ? baux : (byte) '.';
			} // for
			out.format("%s%s%s%08x%s", wHTstr, new String(rowh), NL,
					contHeader, NL);
		} // else

		if (inifin)
			out.format("}%s FIN%s", aux, NL);

	} // hex(Class<?> esta, PrintStream out,	Message msg)

}

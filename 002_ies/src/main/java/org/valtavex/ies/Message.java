/*
 * Describes a message with a format string of %c, %d, %l and %s fields, which map to Short,
 * Integer, Long and String arguments taking 1, 2, 4 and length-plus-one bytes. A message is filled
 * either from Java values or by parsing a byte buffer through the buildBody overloads. Both
 * produce msgBytes laid out as a Header, then offsetBody reserved bytes, then the fields in order,
 * and both set the header's lB to the body length. getBytes, atIndex, next and total only work
 * after a build succeeds, and resetBody returns to the unbuilt state while keeping the format.
 */
package org.valtavex.ies;

import org.valtavex.ies.bytesManagement.Converter;
import org.valtavex.ies.exceptionsHB.BufferTooSmallException;
import org.valtavex.ies.exceptionsHB.MismatchException;
import org.valtavex.ies.exceptionsHB.NotReadyException;
import org.valtavex.ies.exceptionsHB.SyntaxErrorException;

public class Message {

	protected static byte[] empty = {};
	
	protected Header h;
	protected String[] tokens;
	protected String label;
	protected String fmt;
	protected int nElem;
	protected Class<?>[] args;
	protected Object[] argsv;
	protected boolean built;
	protected byte[] msgBytes;
	/**
	 * Count of reserved bytes between the header and the first field; they count toward the body
	 * length and stay zero-filled in msgBytes.
	 */
	protected int offsetBody;
	protected int lBody;
	/**
	 * Body bytes known from the format alone: each field's fixed size, plus one byte per string
	 * beyond its characters.
	 */
	protected int fixedLBody;
	/**
	 * Cursor for hasNext and next, reset to 0 on every build and on resetBody.
	 */
	protected int internIdx;

	public Message(String lblName, short tOp, String fmt) throws SyntaxErrorException {
		label = lblName;
		this.fmt = fmt;
		built = false;
		msgBytes = Message.empty;
		lBody = 0;
		offsetBody = 0;
		fixedLBody = 0;
		h = new Header(tOp);
		// The format must start with %, so the first token is empty; for example "%c%d%s" splits
		// into "", "c", "d", "s", giving nElem 3.
		tokens = fmt.split("%");
		nElem = tokens.length - 1;
		if (!tokens[0].isEmpty())
			throw new SyntaxErrorException("Formato invalido");
		for (int i = 1; i <= nElem; i++) {
			if (tokens[i].length() != 1)
				throw new SyntaxErrorException("Formato invalido");
			if ((tokens[i].compareTo("c") != 0) && (tokens[i].compareTo("d") != 0) && (tokens[i].compareTo("l") != 0)
					&& (tokens[i].compareTo("s") != 0))
				throw new SyntaxErrorException("Formato invalido");
		}
		args = new Class<?>[nElem];
		argsv = new Object[nElem];
		// For "%c%d%s" this gives args Short, Integer, String and fixedLBody 1 + 2 + 1 = 4; the
		// string's characters are added at build time.
		for (int i = 1; i <= nElem; i++) {
			if (tokens[i].compareTo("c") == 0) {
				args[i - 1] = Short.class;
				fixedLBody++;
			} else if (tokens[i].compareTo("d") == 0) {
				args[i - 1] = Integer.class;
				fixedLBody += 2;
			} else if (tokens[i].compareTo("l") == 0) {
				args[i - 1] = Long.class;
				fixedLBody += 4;
			} else if (tokens[i].compareTo("s") == 0) {
				args[i - 1] = String.class;
				fixedLBody++;
			} else
				throw new SyntaxErrorException(String.format("Formato '%%%s' invalido", tokens[i]));
		}
	}

	public Message(short tOp, String fmt) throws SyntaxErrorException {
		// The default label is the operation code in hex, so tOp 5 gives "0x05".
		this(String.format("0x%02x", tOp), tOp, fmt);
	}
	
	public Message(String lblName, short tOp, String fmt, int argumentsOffset) throws SyntaxErrorException {
		this(lblName, tOp, fmt);
		offsetBody = argumentsOffset;
	}

	public Message(short tOp, String fmt, int argumentsOffset) throws SyntaxErrorException {
		this(String.format("0x%02x", tOp), tOp, fmt, argumentsOffset);
	}

	public Message(int tOp, String fmt) throws SyntaxErrorException {
		// Keeps only the low byte, so 0x1A5 becomes 0xA5.
		this((short) (tOp & 0xFF), fmt);
	}

	public Message(int tOp, String fmt, int argumentsOffset) throws SyntaxErrorException {
		this((short) (tOp & 0xFF), fmt, argumentsOffset);
	}
	
	public Message(String lblName, int tOp, String fmt) throws SyntaxErrorException {
		this(lblName, (short) (tOp & 0xFF), fmt);
	}

	public Message(String lblName, int tOp, String fmt, int argumentsOffset) throws SyntaxErrorException {
		this(lblName, (short) (tOp & 0xFF), fmt, argumentsOffset);
	}

	/**
	 * Shares the source's args array, takes its label, format, offset and the header's dst and
	 * tOp, recomputes fixedLBody from the argument classes, and starts unbuilt with no values.
	 */
	public Message(Message msg) {
		args = msg.getArgs();
		nElem = args.length;
		argsv = new Object[nElem];
		built = false;
		msgBytes = Message.empty;
		label = msg.getLabel();
		fmt = msg.getFmt();
		lBody = 0;
		offsetBody = msg.getOffsetBody();
		fixedLBody = 0;
		h = new Header(msg.getHeader());
		for (int i = 0; i < nElem; i++) {
			if (args[i].getSimpleName().compareTo(Short.class.getSimpleName()) == 0) {
				fixedLBody++;
			} else if (args[i].getSimpleName().compareTo(Integer.class.getSimpleName()) == 0) {
				fixedLBody += 2;
			} else if (args[i].getSimpleName().compareTo(Long.class.getSimpleName()) == 0) {
				fixedLBody += 4;
			} else if (args[i].getSimpleName().compareTo(String.class.getSimpleName()) == 0) {
				fixedLBody++;
			}
		}
	}

	public String getLabel() {
		return label;
	}
	
	public String getFmt() {
		return fmt;
	}
	
	public void setLabel(String lblName) {
		label = lblName;
	}

	public int getOffsetBody() {
		return offsetBody;
	}

	public Header getHeader() {
		return h;
	}
	
	public boolean isBuilt() {
		return built;
	}

	/**
	 * Arguments are matched by runtime class simple name, so %d needs an Integer and %c a Short;
	 * an Integer passed for %c throws MismatchException.
	 */
	public void buildBody(Object... args) throws MismatchException, BufferTooSmallException {
		built = false;
		internIdx = 0;
		lBody = 0;
		if (nElem != args.length)
			throw new MismatchException("Numero de argumentos incompatible");
		for (int i = 0; i < nElem; i++) {
			if (args[i].getClass().getSimpleName().compareTo(this.args[i].getSimpleName()) != 0)
				throw new MismatchException(String.format("Argumento incompatible (%s) con el que deberia ser en la posicion %d (%s)",
													args[i].getClass().getSimpleName(), i, this.args[i].getSimpleName()));
			// Each value is stored as soon as it is checked, so a mismatch later in the list
			// leaves earlier slots overwritten while built stays false.
			argsv[i] = args[i];
			if (args[i] instanceof String)
				lBody += ((String)args[i]).length();
		}
		// Example: offset 0 and format "%c%s" with (7, "hi") give lBody 2 + 2 = 4 and an 8-byte
		// msgBytes, with the header in bytes 0-3, 7 at byte 4 and the string from byte 5.
		lBody += fixedLBody + offsetBody;
		msgBytes = new byte[Header.sizeH + lBody];
		int sig = 0;
		// The header records the body length only, not its own 4 bytes.
		h.setLB(lBody);
		Converter.fromHeader(msgBytes, sig, h);
		// Skips the header and the reserved area, which keeps the zeros the new array starts with.
		sig += Header.sizeH + offsetBody;
		for (int i = 0; i < nElem; i++) {
			if (argsv[i] instanceof Short) {
				Converter.fromUnsignedByte(msgBytes, sig, (Short) argsv[i]);
				sig++;
			} else if (argsv[i] instanceof Integer) {
				Converter.fromUnsignedShort(msgBytes, sig, (Integer) argsv[i]);
				sig += 2;
			} else if (argsv[i] instanceof Long) {
				Converter.fromUnsignedInt(msgBytes, sig, (Long) argsv[i]);
				sig += 4;
			} else if (argsv[i] instanceof String) {
				Converter.fromString0(msgBytes, sig, (String) argsv[i]);
				// Advances past the characters and the one extra byte counted in fixedLBody.
				sig += ((String) argsv[i]).length() + 1;
			}
		}
		built = true;
	}

	/**
	 * ini is where the reserved area starts; the first field is read at ini + offsetBody, and
	 * lBody grows as each field is parsed until it holds the full body length.
	 */
	public void buildBody(byte[] bufBody, int ini) throws BufferTooSmallException {
		built = false;
		internIdx = 0;
		lBody = offsetBody;
		// Only the start index is checked here; reads past the end are left to Converter.
		if ((ini < 0) || (bufBody.length <= ini))
			throw new BufferTooSmallException(String.format("El inicio de para tomar la informacion (%d) excede la longitud del bufer (%d)", ini, bufBody.length));
		for (int i = 0; i < nElem; i++) {
			if (args[i].getSimpleName().compareTo(Short.class.getSimpleName()) == 0) {
				argsv[i] = Converter.toUnsignedByte(bufBody, ini + lBody);
				lBody++;
			} else if (args[i].getSimpleName().compareTo(Integer.class.getSimpleName()) == 0) {
				argsv[i] = Converter.toUnsignedShort(bufBody, ini + lBody);
				lBody += 2;
			} else if (args[i].getSimpleName().compareTo(Long.class.getSimpleName()) == 0) {
				argsv[i] = Converter.toUnsignedInt(bufBody, ini + lBody);
				lBody += 4;
			} else if (args[i].getSimpleName().compareTo(String.class.getSimpleName()) == 0) {
				argsv[i] = Converter.toString0(bufBody, ini + lBody);
				lBody += ((String) argsv[i]).length() + 1;
			}
		}
		// Rebuilds msgBytes from the parsed values, so its reserved bytes are zeros rather than
		// what bufBody held there.
		msgBytes = new byte[Header.sizeH + lBody];
		int sig = 0;
		h.setLB(lBody);
		Converter.fromHeader(msgBytes, sig, h);
		sig += Header.sizeH + offsetBody;
		for (int i = 0; i < nElem; i++) {
			if (argsv[i] instanceof Short) {
				Converter.fromUnsignedByte(msgBytes, sig, (Short) argsv[i]);
				sig++;
			} else if (argsv[i] instanceof Integer) {
				Converter.fromUnsignedShort(msgBytes, sig, (Integer) argsv[i]);
				sig += 2;
			} else if (argsv[i] instanceof Long) {
				Converter.fromUnsignedInt(msgBytes, sig, (Long) argsv[i]);
				sig += 4;
			} else if (argsv[i] instanceof String) {
				Converter.fromString0(msgBytes, sig, (String) argsv[i]);
				sig += ((String) argsv[i]).length() + 1;
			}
		}
		built = true;
	}

	public void buildBody(byte[] bufBody) throws BufferTooSmallException {
		buildBody(bufBody, 0);
	}

	public int getBodyLen() {
		return built ? lBody : -1;
	}

	public byte[] getBytes() {
		if (!built)
			return null;
		// Returns the internal array itself, so a caller's changes alter this message's bytes.
		return msgBytes;
	}
	
	/**
	 * Writes only the fields, starting at ini + offsetBody; the header and reserved area in buf
	 * are left untouched, and only the start position is checked before writing.
	 */
	public void putBodyBytes(byte[] buf, int ini) throws BufferTooSmallException, NotReadyException {
		if (!built)
			throw new NotReadyException("Aun no se ha formado el cuerpo del mensaje");
		if ((ini < 0) || (buf.length <= ini + offsetBody))
			throw new BufferTooSmallException(String.format("El inicio de para colocar la informacion (%d) excede la longitud del bufer (%d)", ini + offsetBody, buf.length));
		int sig = ini + offsetBody;
		for (int i = 0; i < nElem; i++) {
			if (args[i].getSimpleName().compareTo(Short.class.getSimpleName()) == 0) {
				Converter.fromUnsignedByte(buf, sig, (Short) argsv[i]);
				sig++;
			} else if (args[i].getSimpleName().compareTo(Integer.class.getSimpleName()) == 0) {
				Converter.fromUnsignedShort(buf, sig, (Integer) argsv[i]);
				sig += 2;
			} else if (args[i].getSimpleName().compareTo(Long.class.getSimpleName()) == 0) {
				Converter.fromUnsignedInt(buf, sig, (Long) argsv[i]);
				sig += 4;
			} else if (args[i].getSimpleName().compareTo(String.class.getSimpleName()) == 0) {
				Converter.fromString0(buf, sig, (String) argsv[i]);
				sig += ((String) argsv[i]).length() + 1;
			}
		}
	}
	
	public Object atIndex(int i) throws MismatchException, NotReadyException {
		if (!built)
			throw new NotReadyException("Aun no se ha formado el cuerpo del mensaje");
		if ((i < 0) || (argsv.length <= i))
			throw new MismatchException("Indice fuera de rango");
		return argsv[i];
	}

	public int total() throws NotReadyException {
		if (!built)
			throw new NotReadyException("Aun no se ha formado el cuerpo del mensaje");
		return argsv.length;
	}

	public boolean hasNext() throws NotReadyException {
		if (!built)
			throw new NotReadyException("Aun no se ha formado el cuerpo del mensaje");
		if (internIdx < argsv.length)
			return true;
		return false;
	}

	/**
	 * Returns null once every value has been returned; like hasNext, it throws NotReadyException
	 * while unbuilt.
	 */
	public Object next() throws NotReadyException {
		if (hasNext())
			return argsv[internIdx++];
		return null;
	}

	/**
	 * Keeps the format, label and header, and the header's lB holds its last value until the next
	 * build.
	 */
	public void resetBody() {
		built = false;
		msgBytes = Message.empty;
		lBody = 0;
		internIdx = 0;
		for (int i = 0; i < nElem; i++)
			argsv[i] = null;
	}

	public Class<?>[] getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return String.format("%s \"%s\"", getClass().getSimpleName(), getLabel());
	}
	public String toString(boolean longd) {
		if (!longd)
			return toString();
		return String.format("%s %s, fmt:\"%s\"", getClass().getSimpleName(), getLabel(), getFmt());
	}
	
}

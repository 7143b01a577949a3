/*
 * Unit tests for Message. A body is built from typed values according to a format of %c, %d, %l
 * and %s directives, serialized behind a 4-byte header, parsed back from bytes and read in order
 * with next(). The remaining tests cover format syntax errors, arguments whose type or count does
 * not fit, queries before any body exists, and buffers too short for a field.
 */
package org.valtavex.ies;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.valtavex.ies.bytesManagement.Converter;
import org.valtavex.ies.exceptionsHB.BufferTooSmallException;
import org.valtavex.ies.exceptionsHB.MismatchException;
import org.valtavex.ies.exceptionsHB.NotReadyException;
import org.valtavex.ies.exceptionsHB.SyntaxErrorException;

class MessageTest {

	@Test
	void seFormaDeValoresYSeLeeDeBytes() throws Exception {
		Message m = new Message("Prueba", 0x21, "%c%d%l%s");
		m.buildBody((short) 200, 65000, 4000000000L, "hola");
		byte[] b = m.getBytes();
		// The header takes 4 bytes, and the body takes 1, 2 and 4 bytes for the %c, %d and %l
		// values plus 5 bytes for "hola" with its terminating null. Each value sits inside the
		// unsigned range of its width (200 < 256, 65000 < 65536, 4000000000 < 2^32).
		assertEquals(4 + 1 + 2 + 4 + 5, b.length);
		assertEquals(0x21, Header.getTOp(b));
		// The length field counts the body only, never the header.
		assertEquals(b.length - 4, Header.getLB(b));

		Message r = new Message("Prueba", 0x21, "%c%d%l%s");
		// Parsing starts at offset 4, just past the header.
		r.buildBody(b, 4);
		assertEquals((short) 200, r.next());
		assertEquals(65000, r.next());
		assertEquals(4000000000L, r.next());
		assertEquals("hola", r.next());
		assertNull(r.next());
		// Re-serializing the parsed message must reproduce the received bytes exactly.
		assertArrayEquals(b, r.getBytes());
	}

	@Test
	void cadenaConAcentos() throws Exception {
		Message m = new Message("Prueba", 0x21, "%s%c");
		m.buildBody("año", (short) 7);
		Message r = new Message("Prueba", 0x21, "%s%c");
		r.buildBody(m.getBytes(), 4);
		assertEquals("año", r.next());
		assertEquals((short) 7, r.next());
		byte[] b = new byte[3];
		// Two accented characters fit in the two bytes after offset 1. The assertion therefore
		// holds only if each character takes one byte and no terminating null is written.
		Converter.fromString(b, 1, "ñú");
		assertEquals("ñú", Converter.toString(b, 1));
	}

	@Test
	void formatoInvalido() {
		// Each string breaks the syntax in its own way: text before a directive, text after one,
		// an unknown letter, and a doubled percent sign.
		for (String fmt : new String[] { "a%c", "%cd", "%x", "%c%%d" })
			assertThrows(SyntaxErrorException.class, () -> new Message(1, fmt), fmt);
	}

	@Test
	void argumentosIncompatibles() throws Exception {
		Message m = new Message(1, "%c%s");
		// An int is given where %c expects a short.
		assertThrows(MismatchException.class, () -> m.buildBody(5, "x"));
		// One argument is missing for the second directive.
		assertThrows(MismatchException.class, () -> m.buildBody((short) 5));
		m.buildBody((short) 5, "x");
		// Index 2 lies past the two fields of this format.
		assertThrows(MismatchException.class, () -> m.atIndex(2));
	}

	@Test
	void sinFormarNoSeConsulta() throws Exception {
		Message m = new Message(1, "%d");
		assertNull(m.getBytes());
		assertEquals(-1, m.getBodyLen());
		assertThrows(NotReadyException.class, () -> m.atIndex(0));
		assertThrows(NotReadyException.class, () -> m.putBodyBytes(new byte[10], 0));
	}

	@Test
	void buferCorto() throws Exception {
		assertThrows(BufferTooSmallException.class, () -> new Header(new byte[3]));
		assertThrows(BufferTooSmallException.class, () -> new Header(new byte[10], 7));
		Message m = new Message(1, "%l");
		// The header declares 4 body bytes, but only 2 follow, which is too few for the 4-byte %l.
		assertThrows(BufferTooSmallException.class, () -> m.buildBody(new byte[] { 0, 1, 0, 4, 1, 2 }, 4));
		Message s = new Message(1, "%s");
		// sin el caracter nulo final
		assertThrows(BufferTooSmallException.class, () -> s.buildBody(new byte[] { 0, 1, 0, 2, 'a', 'b' }, 4));
	}
}

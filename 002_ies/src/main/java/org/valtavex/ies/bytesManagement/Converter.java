/*
 * Writes Java values into byte arrays and reads them back, starting at a given offset `ini`.
 * Integers are stored big-endian, most significant byte first. Strings and char arrays use one
 * byte per character, in three layouts: zero-terminated, taking the rest of the array, or a fixed
 * length. Every method first checks that the bytes it touches lie inside the array and throws
 * BufferTooSmallException instead of writing or reading out of range. fromHeader uses the integer
 * writers to lay out a message header.
 */
package org.valtavex.ies.bytesManagement;

import java.nio.charset.StandardCharsets;

import org.valtavex.ies.Header;
import org.valtavex.ies.exceptionsHB.BufferTooSmallException;

/** Esta clase maneja los convertidores
 * de bytes a tipos de Java
 * y al revés.
 */
public class Converter {

	/**
	 * Byte widths of each encoding; they are used both in the bounds checks and to step offsets,
	 * as fromHeader does.
	 */
	static public final int sizeByte = 1;
	static public final int sizeShort = 2;
	static public final int sizeInt = 4;
	static public final int sizeLong = 8;


	static public void fromByte(byte dst[], int ini, byte value) throws BufferTooSmallException{
		// Common bounds rule for the fixed-width methods: ini must be non-negative and ini plus
		// the width must not exceed the array length, otherwise the exception is thrown before any
		// byte changes.
		if(ini < 0 || dst.length < ini+sizeByte)
			throw new BufferTooSmallException("no se puede agrar el byte");
		dst[ini] = value;
	}
	
	static public void fromUnsignedByte(byte dst[], int ini, short value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini+sizeByte)
			throw new BufferTooSmallException("no se puede agrar el unsigned byte");
		// Only the low 8 bits are kept: 200 is stored as 0xC8 and read back by toUnsignedByte as
		// 200, while 300 would store 0x2C.
		dst[ini] = (byte)(0xff & value);
	}
	
	static public void fromUnsignedByte(byte dst[], int ini, byte value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini+sizeByte)
			throw new BufferTooSmallException("no se puede agrar el unsigned byte");
		dst[ini] = value;
	}

	static public void fromShort(byte dst[], int ini, short value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini+sizeShort)
			throw new BufferTooSmallException("no se puede agrar el short");
		// The high byte goes first: -2 (0xFFFE) is written as FF FE.
		dst[ini] = (byte)(0xff & (value >> 8));
		dst[ini+1] = (byte)(0x00ff & value);
	}
	
	static public void fromUnsignedShort(byte dst[], int ini, int value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini+sizeShort)
			throw new BufferTooSmallException("no se puede agrar el unsigned short");
		// Only the low 16 bits of the int are kept, so 65534 produces FF FE, the same bytes as the
		// short -2.
		dst[ini] = (byte)(0xff & (value >> 8));
		dst[ini+1] = (byte)(0x00ff & value);
	}

	static public void fromUnsignedShort(byte dst[], int ini, short value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini+sizeShort)
			throw new BufferTooSmallException("no se puede agrar el unsigned short");
		dst[ini] = (byte)(0xff & (value >> 8));
		dst[ini+1] = (byte)(0x00ff & value);
	}


	static public void fromInt(byte dst[], int ini, int value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini+sizeInt)
			throw new BufferTooSmallException("no se puede agrar el int");
		// Big-endian order: 0x01020304 is written as 01 02 03 04.
		dst[ini] = (byte)(0xff & (value >> 24));
		dst[ini+1] = (byte)(0xff & (value >> 16));
		dst[ini+2] = (byte)(0xff & (value >> 8));
		dst[ini+3] = (byte)(0x00ff & value);
	}
	
	static public void fromUnsignedInt(byte dst[], int ini, long value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini + sizeInt)
			throw new BufferTooSmallException("no se puede agrar el unsigned int");
		// The low 32 bits of the long are written, so 4294967295L produces FF FF FF FF.
		dst[ini] = (byte)(0xff & (value >> 24));
		dst[ini+1] = (byte)(0xff & (value >> 16));
		dst[ini+2] = (byte)(0xff & (value >> 8));
		dst[ini+3] = (byte)(0x00ff & value);
	}

	static public void fromUnsignedInt(byte dst[], int ini, int value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini + sizeInt)
			throw new BufferTooSmallException("no se puede agrar el unsigned int");
		dst[ini] = (byte)(0xff & (value >> 24));
		dst[ini+1] = (byte)(0xff & (value >> 16));
		dst[ini+2] = (byte)(0xff & (value >> 8));
		dst[ini+3] = (byte)(0x00ff & value);
	}


	static public void fromLong(byte dst[], int ini, long value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini+sizeLong)
			throw new BufferTooSmallException("no se puede agrar el long");
		// Eight bytes, most significant first; fromUnsignedLong below writes exactly the same
		// bytes for the same value.
		dst[ini] = (byte)(0xff & (value >> 56));
		dst[ini+1] = (byte)(0xff & (value >> 48));
		dst[ini+2] = (byte)(0xff & (value >> 40));
		dst[ini+3] = (byte)(0xff & (value >> 32));
		dst[ini+4] = (byte)(0xff & (value >> 24));
		dst[ini+5] = (byte)(0xff & (value >> 16));
		dst[ini+6] = (byte)(0xff & (value >> 8));
		dst[ini+7] = (byte)(0x00ff & value);
	}


	static public void fromUnsignedLong(byte dst[], int ini, long value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini+sizeLong)
			throw new BufferTooSmallException("no se puede agrar el unsigned long");
		dst[ini] = (byte)(0xff & (value >> 56));
		dst[ini+1] = (byte)(0xff & (value >> 48));
		dst[ini+2] = (byte)(0xff & (value >> 40));
		dst[ini+3] = (byte)(0xff & (value >> 32));
		dst[ini+4] = (byte)(0xff & (value >> 24));
		dst[ini+5] = (byte)(0xff & (value >> 16));
		dst[ini+6] = (byte)(0xff & (value >> 8));
		dst[ini+7] = (byte)(0x00ff & value);
	}

	
	// obtener valores binarios
	
	static public byte toByte(byte src[], int ini) throws BufferTooSmallException{
		if(ini < 0 || src.length < ini+ sizeByte)
			throw new BufferTooSmallException("no se puede obtener el byte");
		return src[ini];
	}

	static public short toUnsignedByte(byte src[], int ini) throws BufferTooSmallException{
		if(ini < 0 || src.length < ini+ sizeByte)
			throw new BufferTooSmallException("no se puede obtener el unsigned byte");
		// Masking with 0xff drops the sign extension of the Java byte, so 0xC8 is returned as 200
		// rather than -56.
		return (short)(0xff & src[ini]);
	}

	static public short toShort(byte src[], int ini) throws BufferTooSmallException{
		if(ini < 0 || src.length < ini+ sizeShort)
			throw new BufferTooSmallException("no se puede obtener el short");
		// The sum is built as an int from 0 to 65535 and then cast: FF FE gives 65534, which the
		// cast turns into -2.
		return (short)(((0xff & src[ini]) << 8) + (0xff & src[ini+1]));
	}

	static public int toUnsignedShort(byte src[], int ini) throws BufferTooSmallException{
		if(ini < 0 || src.length < ini+ sizeShort)
			throw new BufferTooSmallException("no se puede obtener el unsigned short");
		// Same sum without the cast, so FF FE yields 65534.
		return ((0xff & src[ini]) << 8) + (0xff & src[ini+1]);
	}

	
	static public int toInt(byte src[], int ini) throws BufferTooSmallException{
		if(ini < 0 || src.length < ini+ sizeInt)
			throw new BufferTooSmallException("no se puede obtener el int");
		// For FF FF FF FF, 0xff << 24 is already negative in int, and adding the rest gives -1.
		return ((0xff & src[ini]) << 24) + ((0xff & src[ini+1]) << 16) + ((0xff & src[ini+2]) << 8) + (0xff & src[ini+3]);
	}
	
	static public long toUnsignedInt(byte src[], int ini) throws BufferTooSmallException{
		if(ini < 0 || src.length < ini+ sizeInt)
			throw new BufferTooSmallException("no se puede obtener el unsigned int");
		
		// The result is accumulated in a long, so FF FF FF FF yields 4294967295 instead of -1.
		long ret = 0;
		for(int i=0; i<sizeInt; i++)
			ret = (ret << 8) + (0xff & src[ini+i]);
		return ret;
	}

	
	static public long toLong(byte src[], int ini) throws BufferTooSmallException{
		if(ini < 0 || src.length < ini+ sizeLong)
			throw new BufferTooSmallException("no se puede obtener el long");
		long ret = 0;
		for(int i=0; i<sizeLong; i++)
			ret = (ret << 8) + (0xff & src[ini+i]);
		return ret;
	}

	static public long toUnsignedLong(byte src[], int ini) throws BufferTooSmallException{
		if(ini < 0 || src.length < ini+ sizeLong)
			throw new BufferTooSmallException("no se puede obtener el unsigned long");
		long ret = 0;
		// Same loop as toLong, so the result is identical; a first byte of 0x80 or more gives a
		// negative long.
		for(int i=0; i<sizeLong; i++)
			ret = (ret << 8) + (0xff & src[ini+i]);
		return ret;
	}


	
	// - - - - - - - - - - - - - - - - - - - - - //
	// cadenas terminadas con el caracter nulo   //
	// - - - - - - - - - - - - - - - - - - - - - //
	
	static public void fromString0(byte dst[], int ini, String value) throws BufferTooSmallException{
		int len = value.length();
		// The test uses <= because len characters plus the terminating zero need len+1 bytes:
		// "abc" at offset 0 needs an array of at least 4. ISO-8859-1 yields one byte per char, and
		// characters it cannot map are replaced by '?'.
		if(ini < 0 || dst.length <= ini + len)
			throw new BufferTooSmallException("no se puede agregar el String");
		System.arraycopy(value.getBytes(StandardCharsets.ISO_8859_1), 0, dst, ini, len);
		dst[ini+len] = 0;
	}
	
	static public void fromCharArray0(byte dst[], int ini, char[] value) throws BufferTooSmallException{
		int len = value.length;
		if(ini < 0 || dst.length <= ini + len)
			throw new BufferTooSmallException("no se puede agregar el char []");
		for(int i=0; i<len; i++)
			dst[ini + i] = (byte)value[i];
		dst[ini+len] = 0;
	}


	static public String toString0(byte src[], int ini) throws BufferTooSmallException{
		// ini must index an existing byte, so ini equal to src.length is rejected here.
		if(ini < 0 || src.length <= ini)
			throw new BufferTooSmallException("no se puede obtener el String");
		StringBuffer ret = new StringBuffer(src.length - ini);
		int i;
		// Scanning stops at the first zero byte; each byte maps to a char from U+0000 to U+00FF,
		// the inverse of the ISO-8859-1 encoding used by fromString0.
		for(i=ini; i<src.length && src[i] != 0x00; i++)
			ret.append((char) (0xff & src[i]));
		// Reaching the end of the array without finding a zero byte counts as an unterminated
		// string, and no partial result is returned.
		if(i == src.length)
			throw new BufferTooSmallException("no se encontró el caracter nulo");
		return ret.toString();
	}
	

	static public char[] toCharArray0(byte src[], int ini) throws BufferTooSmallException{
		if(ini < 0 || src.length <= ini)
			throw new BufferTooSmallException("no se puede obtener el char []");
		int i = ini;
		int l = 0;
		// The first pass only counts characters up to the terminator to size the array; the second
		// pass copies them.
		while(i < src.length && src[i] != 0x00){
			i++;l++;
		}
		if(i == src.length)
			throw new BufferTooSmallException("no se encontró el caracter nulo");
		char[] ret = new char[l];
		i = ini;
		for(int ii=0; ii<l; ii++){
			ret[ii] = (char) (0xff & src[i]);
			i++;
		}
		return ret;
	}


	// sin caracter terminal de la String
	
	static public void fromString(byte dst[], int ini, String value) throws BufferTooSmallException{
		int len = value.length();
		// No terminator is written: exactly len bytes are set, and the bytes after them keep their
		// old values.
		if(ini < 0 || dst.length < ini+len)
			throw new BufferTooSmallException("no se puede agregar el String");
		System.arraycopy(value.getBytes(StandardCharsets.ISO_8859_1), 0, dst, ini, len);
	}
	
	static public void fromCharArray(byte dst[], int ini, char[] value) throws BufferTooSmallException{
		if(ini < 0 || dst.length < ini+value.length)
			throw new BufferTooSmallException("no se puede agregar el char []");
		for(int i=0; i<value.length; i++)
			dst[ini + i] = (byte)value[i];
	}


	// toma hasta el final del arreglo sin buscar el caracter nulo
	static public String toString(byte src[], int ini) throws BufferTooSmallException{
		// Here ini may equal src.length, which returns an empty string; zero bytes are copied as
		// U+0000 characters.
		if(ini < 0 || src.length < ini)
			throw new BufferTooSmallException("no se puede obtener el String");
		StringBuffer ret = new StringBuffer(src.length - ini);
		int i;
		for(i=ini; i<src.length; i++)
			ret.append((char) (0xff & src[i]));
		return ret.toString();
	}
	

	static public char[] toCharArray(byte src[], int ini) throws BufferTooSmallException{
		if(ini < 0 || src.length < ini)
			throw new BufferTooSmallException("no se puede obtener el char []");
		// The result length is whatever remains from ini to the end of the array.
		char[] ret = new char[src.length - ini];
		for(int i=ini; i<src.length; i++)
			ret[i - ini] = (char) (0xff & src[i]);
		return ret;
	}

	
	//para tomar un pedazo de una cierta cantidad de caracteres
	static public String toString(byte src[], int ini, int len) throws BufferTooSmallException{
		// ini+len must fit in the array; zero bytes inside the range are not treated as
		// terminators.
		if(ini < 0 || src.length < ini+len)
			throw new BufferTooSmallException("no se puede obtener el String");
		StringBuffer ret = new StringBuffer(src.length - ini-len);
		for(int i=0; i<len; i++)
			ret.append((char) (0xff & src[ini+i]));
		return ret.toString();
	}

	
	static public char[] toCharArray(byte src[], int ini, int len) throws BufferTooSmallException{
		if(ini < 0 || src.length < ini+len)
			throw new BufferTooSmallException("no se puede obtener el char []");
		char[] ret = new char[len];
		for(int i=0; i<len; i++)
			ret[i] = (char) (0xff & src[ini + i]);
		return ret;
	}

	
	/**
	 * Writes a 4-byte header at ini: getDst at ini, getTOp at ini+1, and getLB as a 2-byte
	 * big-endian value at ini+2 and ini+3. Each write checks bounds on its own, so if the array
	 * ends before the last field, the earlier bytes are already written when the exception is
	 * thrown.
	 */
	static public void fromHeader(byte dst[], int ini, Header header)  throws BufferTooSmallException{
		fromUnsignedByte(dst,ini,header.getDst());
		fromUnsignedByte(dst,ini+Converter.sizeByte, header.getTOp());
		fromUnsignedShort(dst,ini+Converter.sizeByte + Converter.sizeByte ,header.getLB());
	}

}

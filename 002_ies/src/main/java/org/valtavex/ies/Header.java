/*
 * Holds and serializes a fixed four-byte message header: an unsigned byte dst at offset 0, an
 * unsigned byte tOp at offset 1, and an unsigned two-byte lB at offset 2. toBytes writes these
 * fields through Converter, and the byte-array constructors read them back the same way. The
 * static getTOp and getLB read one field straight from a raw buffer without building an object.
 * Message and SignedMessage use lB for the length of the body that follows the header.
 */
package org.valtavex.ies;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.ies.bytesManagement.Converter;
import org.valtavex.ies.exceptionsHB.BufferTooSmallException;

public class Header
{
	public static final int sizeDst = 1;
	public static final int sizeTOp = 1;
	public static final int sizelB  = 2;
	/**
	 * Total header size of 4 bytes; every buffer check below needs at least this many bytes from
	 * the start index.
	 */
	public static final int sizeH = sizeDst + sizeTOp + sizelB;
	
	protected static final int posDst = 0;
	protected static final int posTOp = sizeDst;
	protected static final int poslB = sizeDst + sizeTOp;

	protected short dst;
	protected short tOp;
	protected int lB;

	public Header(short dst, short tOp, int lB)
	{
		this.dst = dst;
		this.tOp = tOp;
		this.lB = lB;
	}
	public Header(short tOp, int lB)
	{
		this.dst = 0;
		this.tOp = tOp;
		this.lB = lB;
	}
	public Header(short tOp)
	{
		this.dst = 0;
		this.tOp = tOp;
		this.lB = 0;
	}
	/**
	 * Reads from offset 0, so a buffer of 3 or fewer bytes is rejected before any read.
	 */
	public Header(byte[] bufer) throws BufferTooSmallException
	{
		if (bufer.length < sizeH)
			throw new BufferTooSmallException("La longitud del arreglo de bytes es menor a la necesaria para el encabezado");
		dst = Converter.toUnsignedByte(bufer, posDst);
		tOp = Converter.toUnsignedByte(bufer, posTOp);
		lB  = Converter.toUnsignedShort(bufer, poslB);
	}
	public Header(byte[] bufer, int ini) throws BufferTooSmallException
	{
		// Needs ini plus 4 bytes to fit: with a 10-byte buffer, ini 6 passes (6 + 4 = 10) and ini
		// 7 throws.
		if ((ini < 0) || (bufer.length <= ini) || (bufer.length < ini + sizeH))
			throw new BufferTooSmallException("La longitud de los elementos a tomar del arreglo de bytes es menor a la necesaria para el encabezado");
		dst = Converter.toUnsignedByte(bufer, ini + posDst);
		tOp = Converter.toUnsignedByte(bufer, ini + posTOp);
		lB  = Converter.toUnsignedShort(bufer, ini + poslB);
	}
	/**
	 * Copies only dst and tOp; lB starts at 0 until setLB gives it a body length.
	 */
	public Header(Header h)
	{
		dst = h.getDst();
		tOp = h.getTOp();
		lB = 0;
	}

	
	/**
	 * Reads the operation byte at ini + 1 without parsing the rest, but the bounds rule is the
	 * constructor's, so all 4 header bytes must be present.
	 */
	public static short getTOp(byte[] buf, int ini) throws BufferTooSmallException
	{
		if ((ini < 0) || (buf.length <= ini) || (buf.length < ini + sizeH))
			throw new BufferTooSmallException("La longitud del arreglo de bytes es menor a la del encabezado");
		return Converter.toUnsignedByte(buf, ini + posTOp);
	}
	public static short getTOp(byte[] buf) throws BufferTooSmallException
	{
		return getTOp(buf, 0);
	}
	public static int getLB(byte[] buf, int ini) throws BufferTooSmallException
	{
		if ((ini < 0) || (buf.length <= ini) || (buf.length < ini + sizeH))
			throw new BufferTooSmallException("La longitud del arreglo de bytes es menor a la del encabezado");
		return Converter.toUnsignedShort(buf, ini + poslB);
	}
	public static int getLB(byte[] buf) throws BufferTooSmallException
	{
		return getLB(buf, 0);
	}

	
	public void setLB(int lB)
	{
		this.lB = lB;
	}
	public int getLB()
	{
		return lB;
	}

	public short getTOp()
	{
		return tOp;
	}

	public short getDst()
	{
		return dst;
	}
	public void setDst(short dst)
	{
		this.dst = dst;
	}

	/**
	 * On a conversion failure the error is logged only when BMdepccg.debccg() is true, and the
	 * partly filled 4-byte array is still returned.
	 */
	public byte[] toBytes()
	{
		byte[] ret = new byte[sizeH];
		try {
			Converter.fromUnsignedByte(ret, posDst, dst);
			Converter.fromUnsignedByte(ret, posTOp, tOp);
			Converter.fromUnsignedShort(ret, poslB, lB);
		} catch (BufferTooSmallException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(2, this, "Error al convertir a bytes.", new Object[] {e.getMessage()});
				e.printStackTrace(BMdepccg.err);
			}
		}
		return ret;
	}

	@Override
	public String toString()
	{
		return String.format("H[%d (0x%02x), %d (0x%02x), %d (0x%02x)]", dst, dst, tOp, tOp, lB, lB);
	}
}

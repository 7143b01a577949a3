/*
 * Extends Message with a signature over the field bytes. offsetBody is set to Converter.sizeInt so
 * that the reserved area holds the signature length, and the header's lB covers the body plus that
 * signature. A message is either signed with signMsg after a build or filled by buildBody from a
 * buffer whose fields are followed by the signature bytes, and verMsg checks it. resetSign drops
 * the signature and restores the lengths written in msgBytes.
 */
package org.valtavex.ies;

import java.io.IOException;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PublicKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.SignatureBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.VerificationBMc;
import org.valtavex.ies.bytesManagement.Converter;
import org.valtavex.ies.exceptionsHB.BufferTooSmallException;
import org.valtavex.ies.exceptionsHB.SyntaxErrorException;

public class SignedMessage extends Message {
	
	protected byte[] signature;
	protected boolean signed;
	protected PrivateKeyBMc SK;
	protected PublicKeyBMc PK;
	protected int lSignedBody;
	
	public SignedMessage(String label, short tOp, String fmt) throws SyntaxErrorException {
		super(label, tOp, fmt);
		// Set after super so the reserved slot holds the signature length; lSignedBody starts at 0
		// because lBody is still 0.
		offsetBody = Converter.sizeInt;
		signature = null;
		signed = false;
		lSignedBody = lBody;
	}
	
	public SignedMessage(short tOp, String fmt) throws SyntaxErrorException {
		this(String.format("0x%02x", tOp), tOp, fmt);
	}

	public SignedMessage(String label, int tOp, String fmt) throws SyntaxErrorException {
		// Masks to 16 bits, so 0x1A5 stays 0x1A5, whereas Message's int constructors keep only
		// 0xA5.
		this(label, (short) (tOp & 0xFFFF), fmt);
	}

	public SignedMessage(int tOp, String fmt) throws SyntaxErrorException {
		this((short) (tOp & 0xFFFF), fmt);
	}

	public void setSK(PrivateKeyBMc key) {
		SK = key;
	}

	public void setPK(PublicKeyBMc key) {
		PK = key;
	}

	public void setPK(X509CertificateBMc crt) {
		PK = new PublicKeyBMc(crt);
	}

	public boolean isSigned() {
		return signed;
	}

	/**
	 * After the fields are parsed, reads the signature length from the reserved slot at ini and
	 * copies that many bytes from just after the body; for example, lBody 10 and length 64 need at
	 * least ini + 74 bytes. A length of 0 is accepted and still marks the message signed.
	 */
	public void buildBody(byte[] bufBody, int ini) throws BufferTooSmallException {
		super.buildBody(bufBody, ini);
		// Cleared so that a failed length check leaves the message unbuilt.
		built = false;
		int lsign = Converter.toInt(bufBody, ini);
		if ((lsign < 0) || (bufBody.length - ini - lBody < lsign))
			throw new BufferTooSmallException(String.format("La longitud del cuerpo del mensaje a partir del inicio(%d, %d) excede la longitud del bufer (%d)", ini, lBody + lsign, bufBody.length));
		signature = new byte[lsign];
		System.arraycopy(bufBody, lBody + ini, signature, 0, lsign);
		built = true;
		signed = true;
		lSignedBody = lBody + lsign;
		h.setLB(lSignedBody);
		// msgBytes itself holds no signature; only the header's lB and the length slot are updated
		// to describe it.
		Converter.fromHeader(msgBytes, 0, h);
		Converter.fromInt(msgBytes, Header.sizeH, lsign);
	}

	public void resetSign() {
		signature = null;
		signed = false;
		lSignedBody = lBody;
		// msgBytes is still the empty array while unbuilt, so the lengths are only rewritten after
		// a build.
		if (built) {
			h.setLB(lBody);
			try {
				Converter.fromHeader(msgBytes, 0, h);
				Converter.fromInt(msgBytes, Header.sizeH, 0);
			} catch (BufferTooSmallException e) {
				if (BMdepccg.debccg()) {
					BMdepccg.errformat(2, this, "REVISAR, pues esta excepción en el método resetSign no debería surgir", new Object[] {});
					e.printStackTrace(BMdepccg.err);
				}
			}
		}
	}
	
	public void buildBody(byte[] bufBody) throws BufferTooSmallException { buildBody(bufBody, 0); }

	public void signMsg(SignatureBMc S) throws BMcriptoException, IOException, B64FormatException, HEXFormatException, BufferTooSmallException {
		signMsg(S, SK);
	}
	
	public void signMsg(SignatureBMc S, PrivateKeyBMc SK) throws BMcriptoException, IOException, B64FormatException, HEXFormatException, BufferTooSmallException {
		// Only the field bytes are signed, from the end of the length slot for lBody - offsetBody
		// bytes, so rewriting the header and length slot afterward leaves the signed range
		// unchanged.
		signature = S.Sign(SK, msgBytes, Header.sizeH + offsetBody, lBody - offsetBody);
		int ls = signature.length;
		lSignedBody = lBody + ls;
		h.setLB(lSignedBody);
		Converter.fromHeader(msgBytes, 0, h);
		Converter.fromInt(msgBytes, Header.sizeH, ls);
		signed = true;
	}

	public boolean verMsg(VerificationBMc V) throws IOException, B64FormatException, HEXFormatException, BMcriptoException, DeprecatedHash4SigningException {
		return verMsg(V, PK);
	}

	public boolean verMsg(VerificationBMc V, PublicKeyBMc PK) throws IOException, B64FormatException, HEXFormatException, BMcriptoException, DeprecatedHash4SigningException {
		// Returns false when no signature is held; otherwise checks the same field range that
		// signMsg signs.
		if (signed)
			return V.Verify(PK, msgBytes, Header.sizeH + offsetBody, lBody - offsetBody, signature);
		return false;
	}

	public byte[] getSignature() {
		if (!signed)
			return null;
		return signature;
	}

	public int getSignedBodyLen() {
		// Signed gives body plus signature length, built but unsigned gives the body length, and
		// anything else gives -1.
		return signed ? lSignedBody : (built ? lBody : -1);
	}
	
}

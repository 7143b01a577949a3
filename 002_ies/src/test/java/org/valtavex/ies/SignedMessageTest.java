/*
 * Tests for SignedMessage and the protocol tables, using demo credentials generated once into a
 * temporary directory. A message is signed, and its bytes and signature are joined as they travel
 * on the socket. The joined bytes are then reparsed, checked against the right and a wrong public
 * key, and shown to fail after a one-bit change. Other tests refuse a hash algorithm once it is
 * marked deprecated, and check the text and hex dumps of Display as well as the label and op-type
 * lookups of ARAprotocolmsg.
 */
package org.valtavex.ies;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PublicKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.SignatureBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.VerificationBMc;
import org.valtavex.ies.bytesManagement.Display;
import org.valtavex.ies.protocol.ARAprotocolmsg;
import org.valtavex.ies.protocol.IESprotocolmsg;

class SignedMessageTest {
	/**
	 * The directory is static, so every test in the class shares the credentials that
	 * credenciales() generates once.
	 */
	@TempDir
	static File dir;
	static PrivateKeyBMc sk;
	static PublicKeyBMc pk, otra;

	@BeforeAll
	static void credenciales() throws Exception {
		Credenciales.genera(dir);
		sk = Credenciales.clave(new File(dir, "usuario1.key"));
		pk = new PublicKeyBMc(Credenciales.certificado(new File(dir, "usuario1.cer")));
		otra = new PublicKeyBMc(Credenciales.certificado(new File(dir, "usuario2.cer")));
	}

	/** Bytes del mensaje seguidos de su firma, como llegan por el socket. */
	static byte[] firmado(SignedMessage sm) {
		byte[] b = sm.getBytes(), f = sm.getSignature(), ret = new byte[b.length + f.length];
		System.arraycopy(b, 0, ret, 0, b.length);
		System.arraycopy(f, 0, ret, b.length, f.length);
		return ret;
	}

	@Test
	void seFirmaYSeVerificaDesdeLosBytes() throws Exception {
		SignedMessage sm = new SignedMessage("Firmado", 0x10, "%l%s");
		sm.buildBody(1234L, "texto");
		sm.signMsg(new SignatureBMc(), sk);
		byte[] red = firmado(sm);
		// The length field already counts the signature that follows the body, so a reader can
		// take message and signature together from the header alone.
		assertEquals(red.length - 4, Header.getLB(red));

		SignedMessage r = new SignedMessage("Firmado", 0x10, "%l%s");
		// Parsing the joined bytes also recovers the signature, which the assertion on
		// getSignature below confirms.
		r.buildBody(red, 4);
		assertTrue(r.verMsg(new VerificationBMc(), pk));
		assertFalse(r.verMsg(new VerificationBMc(), otra));
		assertEquals("texto", r.atIndex(1));
		assertArrayEquals(sm.getSignature(), r.getSignature());

		// Byte 9 lies in the body. After the 4-byte header and the 4-byte %l value, it is the
		// second character of "texto", so flipping its low bit turns the text into "tdxto".
		red[9] ^= 1;
		// The same object is rebuilt from the altered bytes, so verification has to use the new
		// content.
		r.buildBody(red, 4);
		assertFalse(r.verMsg(new VerificationBMc(), pk));
	}

	@Test
	void hashObsoleto() throws Exception {
		SignedMessage sm = new SignedMessage(0x10, "%s");
		sm.buildBody("x");
		SignatureBMc s = new SignatureBMc();
		s.setDigestAlgorithm(BMidentifier.SHA1.getName());
		sm.signMsg(s, sk);
		VerificationBMc v = new VerificationBMc();
		v.forceUseHash4Verification(BMidentifier.SHA1);
		// Signing and verification both use SHA1 here, and before the deprecation call this
		// passes.
		assertTrue(sm.verMsg(v, pk));
		BMcripto.addHashDeprecated4Signing(BMidentifier.SHA1);
		// Once SHA1 is listed as deprecated for signing, the same verification throws instead of
		// returning false.
		assertThrows(DeprecatedHash4SigningException.class, () -> sm.verMsg(v, pk));
	}

	@Test
	void despliegueYProtocolos() throws Exception {
		ARAprotocolmsg ara = new ARAprotocolmsg();
		SignedMessage sm = (SignedMessage) ara.getMsg("ConnUsr");
		sm.buildBody("abc123");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os, true);
		Display.str(this, ps, sm);
		// Before signMsg the text dump marks the message as unsigned.
		assertTrue(os.toString().contains("<no firmado>"));
		sm.signMsg(new SignatureBMc(), sk);
		Display.str(this, ps, sm);
		Display.hex(this, ps, sm);
		String txt = os.toString();
		assertTrue(txt.contains("[ConnUsr]") && txt.contains("String:  abc123"), txt);
		// The signature is printed as a plain string under the B64 label, so getSignature holds
		// encoded text.
		assertTrue(txt.contains("Firma B64 (" + sm.getSignature().length + "):  " + new String(sm.getSignature())));
		int lb = sm.getSignedBodyLen();
		// The first hex row starts with op type 0x0010 and then the big-endian signed body length,
		// high byte lb >> 8 and low byte lb & 0xff; for example, lb = 300 prints "01 2c".
		assertTrue(txt.contains(String.format("00000000  00 10 %02x %02x 00 00 01 58", lb >> 8, lb & 0xff)), txt);
		// The last line of the hex dump is the total byte count of message plus signature as 8 hex
		// digits.
		assertTrue(txt.contains(String.format("%08x%s", sm.getBytes().length + sm.getSignature().length, Display.NL)));

		assertEquals(0xfd, ara.getOpTypeFromLabel("LOGGED"));
		assertEquals("PideCrtNvoFmt", ara.getLabelFromOpType(0x50));
		assertTrue(ara.isSigned("RegCrtNvoFmt"));
		assertFalse(ara.hasMsg("IdAutMsg"));
		// The short overload looks up by op type and gives null for a type with no message.
		assertNull(ara.getMsg((short) 0x52));
		String lista = ara.toString(true);
		assertTrue(lista.startsWith("mensajes del protocolo ARAprotocolmsg con 12 mensajes:"), lista);
		assertTrue(lista.contains("et:RegCrtNvoFmt, tOp:195[0xc3], fmt:%d%l%l%l%s"), lista);
		assertTrue(new IESprotocolmsg().toString(true).contains("con 26 mensajes"));
	}
}

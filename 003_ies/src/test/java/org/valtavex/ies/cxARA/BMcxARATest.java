package org.valtavex.ies.cxARA;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.ies.Credenciales;
import org.valtavex.ies.ara.ServidorARA;
import org.valtavex.ies.cx.exceptions.TimeoutExceededException;
import org.valtavex.ies.cxARA.response.StatusRequestResponse;

class BMcxARATest {
	@TempDir
	static File dir;
	static ServidorARA ara;
	static int puerto;
	static X509CertificateBMc usr1, usr2;

	@BeforeAll
	static void iniciaARA() throws Exception {
		BMcripto.setProvider(new BouncyCastleProvider());
		BMcripto.init();
		Credenciales.genera(dir);
		usr1 = Credenciales.certificado(new File(dir, "usuario1.cer"));
		usr2 = Credenciales.certificado(new File(dir, "usuario2.cer"));
		ara = new ServidorARA(dir, Credenciales.CONTRASENA.toCharArray());
		puerto = ara.inicia(0);
	}

	@AfterAll
	static void detieneARA() throws Exception {
		ara.detiene();
	}

	static BMcxARA cliente(BMcxARA c, X509CertificateBMc crt, String cve, String araCer) throws Exception {
		c.setIP("127.0.0.1");
		c.setPort(puerto);
		c.setTimeout(3000);
		c.setSN(crt);
		c.setPrivateKey(Credenciales.clave(new File(dir, cve)));
		c.setCxPK(Credenciales.certificado(new File(dir, araCer)));
		return c;
	}

	@Test
	void conectaConsultaEstadoYDesconecta() throws Exception {
		BMcxARA c = cliente(new BMcxARA(), usr1, "usuario1.key", "ara.cer");
		assertTrue(c.iniCX());
		long antes = System.currentTimeMillis() / 1000;
		List<StatusRequestResponse> r = c.statusRequest(usr1.getSerialNumber(), usr2.getSerialNumber());
		assertEquals(2, r.size());

		StatusRequestResponse reg = r.get(0);
		assertEquals(0xc3, reg.getResponse());
		assertEquals(ServidorARA.VIGENTE, reg.getStatus());
		assertEquals(usr1.getSerialNumber(), reg.getSN());
		assertEquals(usr1.getX509Certificate(), reg.getCrt().getX509Certificate());
		assertEquals(usr1.getX509Certificate().getNotAfter().getTime() / 1000, reg.getEpochExp());
		assertTrue(reg.getEpochMsg() >= antes - 1 && reg.getEpochReg() > 0);

		StatusRequestResponse no = r.get(1);
		assertEquals(0xc2, no.getResponse());
		assertEquals(usr2.getSerialNumber(), no.getSN());
		assertNull(no.getCrt());
		assertEquals(-1, no.getEpochExp());

		assertTrue(c.finCX());
		assertFalse(c.isConnected());
	}

	@Test
	void seRechazaAlQueNoSeAutentica() throws Exception {
		// certificado no registrado: CrtNoExiste en lugar del reto
		assertFalse(cliente(new BMcxARA(), usr2, "usuario2.key", "ara.cer").iniCX());
		// la firma de la ARA no se verifica con otro certificado
		assertFalse(cliente(new BMcxARA(), usr1, "usuario1.key", "usuario2.cer").iniCX());
		// clave que no corresponde al certificado: la ARA cierra y el cliente agota su tiempo
		BMcxARA c = cliente(new BMcxARA(), usr1, "usuario2.key", "ara.cer");
		long ini = System.currentTimeMillis();
		assertThrows(TimeoutExceededException.class, c::iniCX);
		assertTrue(System.currentTimeMillis() - ini < 2 * c.getTimeout());
		assertFalse(c.isConnected());
	}

	@SuppressWarnings("deprecation")
	@Test
	void elPoolEntregaUnaConexionQueSeAutentica() throws Exception {
		BMcxARApool pool = new BMcxARApool(1);
		pool.setIP("127.0.0.1");
		pool.setPort(puerto);
		pool.setTimeout(3000);
		pool.setSN(usr1);
		pool.setPrivateKey(Credenciales.clave(new File(dir, "usuario1.key")));
		pool.setCxPK(Credenciales.certificado(new File(dir, "ara.cer")));
		BMcxARApoolElement e = pool.getConnection();
		assertTrue(e.iniCX());
		assertEquals(usr1.getSerialNumber(), e.statusRequest(usr1.getSerialNumber()).get(0).getSN());
		assertTrue(e.finCX());
	}
}

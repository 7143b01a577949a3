/*
 * Integration tests for the BMcxARA client against the local ServidorARA, started once on a free
 * port with the generated credentials. They run the login handshake and a status request for a
 * registered and an unregistered serial number. They check rejection for an unknown certificate, a
 * wrong ARA certificate or a wrong client key. They bound the wait against a listener that never
 * completes the TCP handshake, check that an unknown reply type is discarded, and test SocketBMc
 * timeouts and close detection as well as login through the pool.
 */
package org.valtavex.ies.cxARA;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.SignatureBMc;
import org.valtavex.ies.SignedMessage;
import org.valtavex.ies.Credenciales;
import org.valtavex.ies.ara.ServidorARA;
import org.valtavex.ies.cx.socket.SocketBMc;
import org.valtavex.ies.protocol.ARAprotocolmsg;
import org.valtavex.ies.cxARA.response.StatusRequestResponse;

class BMcxARATest {
	@TempDir
	static File dir;
	static ServidorARA ara;
	static int puerto;
	static X509CertificateBMc usr1, usr2;

	@BeforeAll
	static void iniciaARA() throws Exception {
		// The provider must be set and initialized before any key or certificate is loaded. The
		// server is built afterwards from ara.key and the registered certificates the script
		// wrote.
		BMcripto.setProvider(new BouncyCastleProvider());
		BMcripto.init();
		Credenciales.genera(dir);
		usr1 = Credenciales.certificado(new File(dir, "usuario1.cer"));
		usr2 = Credenciales.certificado(new File(dir, "usuario2.cer"));
		ara = new ServidorARA(dir, Credenciales.CONTRASENA.toCharArray());
		// Port 0 lets the system pick a free port, and cliente() then uses the port returned here.
		puerto = ara.inicia(0);
	}

	@AfterAll
	static void detieneARA() throws Exception {
		ara.detiene();
	}

	/**
	 * araCer is the certificate the client uses to check the ARA's signed replies. Passing a
	 * user's certificate there makes those checks fail.
	 */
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
		// One response comes back per serial number, in the order asked.
		List<StatusRequestResponse> r = c.statusRequest(usr1.getSerialNumber(), usr2.getSerialNumber());
		assertEquals(2, r.size());

		StatusRequestResponse reg = r.get(0);
		// 0xc3 is the op type of RegCrtNvoFmt, listed as tOp 195 in the protocol table.
		assertEquals(0xc3, reg.getResponse());
		assertEquals(ServidorARA.VIGENTE, reg.getStatus());
		assertEquals(usr1.getSerialNumber(), reg.getSN());
		assertEquals(usr1.getX509Certificate(), reg.getCrt().getX509Certificate());
		// The expiry is in epoch seconds, which is notAfter in milliseconds divided by 1000, as
		// the server computes it.
		assertEquals(usr1.getX509Certificate().getNotAfter().getTime() / 1000, reg.getEpochExp());
		// Both times are truncated to seconds, and the one second of slack absorbs that rounding.
		assertTrue(reg.getEpochMsg() >= antes - 1 && reg.getEpochReg() > 0);

		StatusRequestResponse no = r.get(1);
		// The server answers an unregistered serial with CrtNoExiste, which carries no
		// certificate.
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
		// la firma de la ARA no se verifica con otro certificado, tampoco al reintentar
		BMcxARA otro = cliente(new BMcxARA(), usr1, "usuario1.key", "usuario2.cer");
		// The ARA's reply fails verification with usuario2.cer, and the same client object fails
		// again on a second attempt.
		assertFalse(otro.iniCX());
		assertFalse(otro.iniCX());
		// clave que no corresponde al certificado: la ARA cierra y el cliente lo ve sin agotar su tiempo
		BMcxARA c = cliente(new BMcxARA(), usr1, "usuario2.key", "ara.cer");
		long ini = System.currentTimeMillis();
		// The server's check of ConnUsr fails and it closes without replying, so the client gets
		// an IOException from the closed stream instead of waiting out its timeout.
		assertThrows(IOException.class, c::iniCX);
		assertTrue(System.currentTimeMillis() - ini < c.getTimeout());
		assertFalse(c.isConnected());
	}

	@Test
	void noSeEsperaMasDelTiempoAUnaARAQueNoResponde() throws Exception {
		// The backlog of 1 and the absence of any accept() let the kernel queue fill.
		try (ServerSocket llena = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// con la cola de conexiones llena el saludo TCP no se completa
			List<Socket> cola = new ArrayList<>();
			try {
				// The loop keeps connecting until a 300 ms attempt times out, which means the
				// queue is full. Every socket stays in cola so that the queue stays occupied until
				// the loop at the end.
				while (true) {
					Socket s = new Socket();
					cola.add(s);
					s.connect(llena.getLocalSocketAddress(), 300);
				}
			} catch (SocketTimeoutException e) {
			}
			BMcxARA c = cliente(new BMcxARA(), usr1, "usuario1.key", "ara.cer");
			c.setPort(llena.getLocalPort());
			// iniCX must give up and return false within twice its timeout.
			assertTimeoutPreemptively(Duration.ofMillis(2 * c.getTimeout()), () -> assertFalse(c.iniCX()));
			for (Socket s : cola)
				s.close();
		}
	}

	@Test
	void unTipoDesconocidoSeDescarta() throws Exception {
		SignedMessage m = (SignedMessage) new ARAprotocolmsg().getMsg("CrtNoExiste");
		m.buildBody(1L, "abc");
		m.signMsg(new SignatureBMc(), Credenciales.clave(new File(dir, "ara.key")));
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The fake ARA reads the client's first request. It answers with a bare header of
			// unknown op type 0x00ee and zero length, followed by a CrtNoExiste reply correctly
			// signed with the ARA key. It then reads until the client closes.
			Thread t = new Thread(() -> {
				try (Socket s = ss.accept()) {
					s.getInputStream().read(new byte[64]);
					s.getOutputStream().write(new byte[] { 0, (byte) 0xee, 0, 0 });
					s.getOutputStream().write(m.getBytes());
					s.getOutputStream().write(m.getSignature());
					s.getInputStream().readAllBytes();
				} catch (IOException e) {
				}
			});
			t.start();
			BMcxARA c = cliente(new BMcxARA(), usr1, "usuario1.key", "ara.cer");
			c.setPort(ss.getLocalPort());
			// The client connects the raw socket directly, skipping the login handshake.
			assertTrue(c.mySocket.connect());
			// The first request meets only the unknown frame and yields an empty list.
			assertTrue(c.statusRequest("abc").isEmpty());
			// The second call returns the signed CrtNoExiste reply that followed the unknown
			// frame, whose body carries "abc".
			assertEquals("abc", c.statusRequest("abc").get(0).getSN());
			// Closing ends readAllBytes in the fake server, so join() returns.
			c.finCX();
			t.join();
		}
		// certificado ilegible en la respuesta
		assertThrows(ParsingException.class, () -> new StatusRequestResponse(0xc3, (short) 0, 0, 0, 0, "abc"));
	}

	@Test
	void elSocketEsperaDatosYVeElCierre() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SocketBMc s = new SocketBMc();
			s.setIP("127.0.0.1");
			s.setPort(ss.getLocalPort());
			// read() waits at most 500 ms for data.
			s.setTimeout(500);
			assertTrue(s.connect());
			try (Socket otro = ss.accept()) {
				otro.getOutputStream().write("hola".getBytes());
				assertEquals("hola", new String(s.read()));
				// sin datos nuevos espera hasta el tiempo límite
				assertNull(s.read());
			}
			// After the peer closes, read throws, and the socket then reports itself disconnected.
			assertThrows(IOException.class, s::read);
			assertFalse(s.isConnected());
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	void elPoolEntregaUnaConexionQueSeAutentica() throws Exception {
		// A pool of one element is configured with the same settings as a single client and hands
		// out a connection that logs in and queries like BMcxARA.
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

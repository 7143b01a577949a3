/*
 * SUSTITUTO (stand-in) del servidor ARA (autoridad de registro y autenticación): un programa
 * pequeño que atiende en la interfaz local el protocolo que habla BMcxARA, con los mensajes de
 * ARAprotocolmsg y el sustituto de BMcripto.
 */
package org.valtavex.ies.ara;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PublicKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.SignatureBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.VerificationBMc;
import org.valtavex.ies.Header;
import org.valtavex.ies.Message;
import org.valtavex.ies.SignedMessage;
import org.valtavex.ies.protocol.ARAprotocolmsg;

/**
 * Escucha en 127.0.0.1 y atiende cada conexión en su hebra:
 * ConnUsr -> IdUsuarioAleat (reto cifrado) -> IdFmaAleat -> LOGGED; PideCrtNvoFmt ->
 * RegCrtNvoFmt, CrtNoExiste o AutNoConn; LOGOUT cierra; otro tipo -> TipoDesc.
 */
public class ServidorARA {
	/** Estado del certificado en RegCrtNvoFmt */
	public static final int VIGENTE = 0, NO_VIGENTE = 1;

	private final PrivateKeyBMc araCve;
	private final Map<String, X509CertificateBMc> registrados = new HashMap<>();
	private final Map<String, Long> fechaRegistro = new HashMap<>();
	private final SecureRandom aleatorio = new SecureRandom();
	private ServerSocket servidor;

	/**
	 * @param dir directorio con ara.key y registrados/*.cer (ver credenciales.sh)
	 */
	public ServidorARA(File dir, char[] contrasena) throws Exception {
		try (InputStream in = new FileInputStream(new File(dir, "ara.key"))) {
			araCve = new PrivateKeyBMc(in, contrasena);
		}
		File[] crts = new File(dir, "registrados").listFiles((d, n) -> n.endsWith(".cer"));
		for (File f : crts == null ? new File[0] : crts) {
			X509CertificateBMc crt = new X509CertificateBMc();
			try (InputStream in = new FileInputStream(f)) {
				crt.load(in);
			}
			registrados.put(crt.getSerialNumber(), crt);
			fechaRegistro.put(crt.getSerialNumber(), f.lastModified() / 1000);
		}
	}

	/**
	 * Abre el puerto (0: uno libre) y atiende en segundo plano.
	 * @return el puerto de escucha
	 */
	public int inicia(int puerto) throws IOException {
		servidor = new ServerSocket(puerto, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!servidor.isClosed()) {
				try {
					Socket s = servidor.accept();
					Thread h = new Thread(() -> atiende(s));
					h.setDaemon(true);
					h.start();
				} catch (IOException e) {
					BMdepccg.errformat(3, this, "accept: %s", e.getMessage()).println();
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return servidor.getLocalPort();
	}

	public void detiene() throws IOException {
		servidor.close();
	}

	private void atiende(Socket s) {
		ARAprotocolmsg ara = new ARAprotocolmsg();
		String sn = null;
		byte[] reto = null;
		boolean conectado = false;
		try (s; DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
			while (true) {
				byte[] trama = new byte[Header.sizeH];
				in.readFully(trama);
				int lb = Header.getLB(trama);
				byte[] aux = new byte[Header.sizeH + lb + 1];
				System.arraycopy(trama, 0, aux, 0, Header.sizeH);
				in.readFully(aux, Header.sizeH, lb);
				int top = Header.getTOp(aux);
				BMdepccg.outformat(3, this, "mensaje %02x recibido (%d bytes)", top, lb).println();
				if (top == ara.getOpTypeFromLabel("LOGOUT"))
					return;
				Message msg = ara.getMsg(top);
				if (msg == null || !(msg.getLabel().equals("ConnUsr") || msg.getLabel().equals("IdFmaAleat")
						|| msg.getLabel().equals("PideCrtNvoFmt"))) {
					envia(out, ara, "TipoDesc");
					continue;
				}
				msg.buildBody(aux, Header.sizeH);
				String valor = (String) msg.atIndex(0);
				if (msg.getLabel().equals("ConnUsr")) {
					X509CertificateBMc crt = registrados.get(valor);
					if (crt == null) {
						envia(out, ara, "CrtNoExiste", ahora(), valor);
						return;
					}
					if (!((SignedMessage) msg).verMsg(new VerificationBMc(), new PublicKeyBMc(crt)))
						return;
					sn = valor;
					reto = new byte[32];
					aleatorio.nextBytes(reto);
					Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					c.init(Cipher.ENCRYPT_MODE, crt.getX509Certificate().getPublicKey());
					envia(out, ara, "IdUsuarioAleat", Base64.getEncoder().encodeToString(c.doFinal(reto)));
				} else if (msg.getLabel().equals("IdFmaAleat")) {
					if (reto == null || !new VerificationBMc().Verify(new PublicKeyBMc(registrados.get(sn)), reto, 0,
							reto.length, valor.getBytes()))
						return;
					reto = null;
					conectado = true;
					envia(out, ara, "LOGGED");
				} else if (!conectado) {
					envia(out, ara, "AutNoConn", ahora(), valor);
				} else if (registrados.containsKey(valor)) {
					X509Certificate x = registrados.get(valor).getX509Certificate();
					Date hoy = new Date();
					int estado = hoy.before(x.getNotBefore()) || hoy.after(x.getNotAfter()) ? NO_VIGENTE : VIGENTE;
					String pem = "-----BEGIN CERTIFICATE-----\n"
							+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(x.getEncoded())
							+ "\n-----END CERTIFICATE-----\n";
					envia(out, ara, "RegCrtNvoFmt", estado, x.getNotAfter().getTime() / 1000,
							fechaRegistro.get(valor), ahora(), pem);
				} else {
					envia(out, ara, "CrtNoExiste", ahora(), valor);
				}
			}
		} catch (Exception e) {
			BMdepccg.errformat(3, this, "conexión terminada: %s", e).println();
		}
	}

	private static long ahora() {
		return System.currentTimeMillis() / 1000;
	}

	/** Forma el mensaje, lo firma con la clave de la ARA si es firmado, y lo escribe. */
	private void envia(OutputStream out, ARAprotocolmsg ara, String etiqueta, Object... valores) throws Exception {
		Message m = ara.getMsg(etiqueta);
		m.buildBody(valores);
		if (m instanceof SignedMessage)
			((SignedMessage) m).signMsg(new SignatureBMc(), araCve);
		out.write(m.getBytes());
		if (m instanceof SignedMessage)
			out.write(((SignedMessage) m).getSignature());
		out.flush();
	}

	/**
	 * Uso: ServidorARA &lt;puerto&gt; &lt;directorio de credenciales&gt; [contraseña]
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Uso: ServidorARA <puerto> <directorio de credenciales> [contraseña]");
			System.exit(2);
		}
		BMcripto.setProvider(new BouncyCastleProvider());
		BMcripto.init();
		ServidorARA ara = new ServidorARA(new File(args[1]), (args.length > 2 ? args[2] : "demo1234").toCharArray());
		int puerto = ara.inicia(Integer.parseInt(args[0]));
		System.out.format("ARA (sustituto) escuchando en 127.0.0.1:%d con %d certificados registrados%n", puerto,
				ara.registrados.size());
		Thread.currentThread().join();
	}
}

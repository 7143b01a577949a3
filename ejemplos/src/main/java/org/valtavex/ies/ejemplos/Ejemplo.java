package org.valtavex.ies.ejemplos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.SignatureBMc;
import org.valtavex.ies.SignedMessage;
import org.valtavex.ies.bytesManagement.Display;
import org.valtavex.ies.cxARA.BMcxARApool;
import org.valtavex.ies.cxARA.BMcxARApoolElement;
import org.valtavex.ies.cxARA.response.StatusRequestResponse;
import org.valtavex.ies.protocol.ARAprotocolmsg;
import org.valtavex.ies.sonstiges.WordExcel_wsSecureFile;
import org.valtavex.ies.sonstiges.Word_wsSecureFile;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbmGenerator;

/**
 * Ejemplo de las bibliotecas: sesión con la ARA por el pool, consulta de estado, despliegue de
 * mensajes y del protocolo, y la representación visual de un .fbmx con un documento de Word/Excel.
 */
public class Ejemplo {

	private static X509CertificateBMc certificado(File f) throws Exception {
		X509CertificateBMc crt = new X509CertificateBMc();
		try (InputStream in = new FileInputStream(f)) {
			crt.load(in);
		}
		return crt;
	}

	/**
	 * Uso: Ejemplo &lt;directorio de credenciales&gt; &lt;documento .docx o .xlsx&gt; [puerto de la ARA] [contraseña]
	 */
	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Uso: Ejemplo <directorio de credenciales> <documento .docx o .xlsx> [puerto de la ARA] [contraseña]");
			System.exit(2);
		}
		BMcripto.setProvider(new BouncyCastleProvider());
		BMcripto.init();
		File dir = new File(args[0]), documento = new File(args[1]);
		X509CertificateBMc crt = certificado(new File(dir, "usuario1.cer"));
		PrivateKeyBMc cve;
		try (InputStream in = new FileInputStream(new File(dir, "usuario1.key"))) {
			cve = new PrivateKeyBMc(in, (args.length > 3 ? args[3] : "demo1234").toCharArray());
		}

		// 1. sesión con la ARA mediante el pool y consulta del estado del certificado
		BMcxARApool pool = new BMcxARApool(1);
		pool.setIP("localhost");
		pool.setPort(args.length > 2 ? Integer.parseInt(args[2]) : 9090);
		pool.setTimeout(5000);
		pool.setSN(crt);
		pool.setPrivateKey(cve);
		pool.setCxPK(certificado(new File(dir, "ara.cer")));
		BMcxARApoolElement cx = pool.getConnection();
		if (!cx.iniCX()) {
			System.err.println("No se pudo iniciar la sesión con la ARA");
			System.exit(1);
		}
		System.out.format("Sesión iniciada con la ARA en %s:%d%n", cx.getIP(), cx.getPort());
		List<StatusRequestResponse> estados = cx.statusRequest(crt.getSerialNumber());
		for (StatusRequestResponse r : estados)
			System.out.format("Respuesta 0x%02x: número de serie %s, estado %d, expira %s, registrado %s, mensaje %s%n",
					r.getResponse(), r.getSN(), r.getStatus(), r.getDateExp(), r.getDateReg(), r.getDateMsg());

		// 2. un mensaje firmado en texto y en hexadecimal, y el protocolo completo
		ARAprotocolmsg protocolo = new ARAprotocolmsg();
		SignedMessage msg = (SignedMessage) protocolo.getMsg("ConnUsr");
		msg.buildBody(crt.getSerialNumber());
		msg.signMsg(new SignatureBMc(), cve);
		Display.withClassName(true);
		Display.str(Ejemplo.class, System.out, msg);
		Display.hex(Ejemplo.class, System.out, msg);
		System.out.println(protocolo.toString(true));
		System.out.format("Sesión terminada: %b%n", cx.finCX());

		// 3. el documento en un .fbmx y su representación visual con la información de la firma
		ByteArrayOutputStream fbmx = new ByteArrayOutputStream();
		new WSxfbmGenerator(cve, crt, documento).generate(fbmx);
		File contenedor = new File(documento.getPath() + ".fbmx");
		Files.write(contenedor.toPath(), fbmx.toByteArray());
		X509CertificateBMc firmante = estados.isEmpty() ? crt : estados.get(0).getCrt();
		String salida = documento.getAbsoluteFile().getParent();
		System.out.format("Contenedor: %s%n", contenedor);
		System.out.format("WordExcel_wsSecureFile: %s%n", new WordExcel_wsSecureFile(contenedor).getVisualRepresentation(salida, firmante));
		if (documento.getName().endsWith(".docx"))
			System.out.format("Word_wsSecureFile: %s%n", new Word_wsSecureFile(contenedor).getVisualRepresentation(salida, firmante));
	}
}

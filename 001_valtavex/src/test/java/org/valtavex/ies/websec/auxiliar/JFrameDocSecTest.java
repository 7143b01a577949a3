/*
 * Drives JFrameDocSec end to end against a ServidorARA started on a free port. Its port, timeout
 * and certificate name go into the Eigenschaften that every window is built with. Einfachheit.main
 * runs once in @BeforeAll and again in arrancaConArgumentos, to check how options and list files
 * fill the shared signing and verification table models. Windows are built and driven on the Swing
 * event thread. Modal JOptionPane dialogs are answered from the test thread by responde, which
 * polls for them. After each test every Frame is disposed, so no window carries over.
 */
package org.valtavex.ies.websec.auxiliar;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.ies.Credenciales;
import org.valtavex.ies.ara.ServidorARA;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbm;

/** DocSec como lo arma main, con el sustituto de la ARA en un puerto libre. */
class JFrameDocSecTest {
	@TempDir
	static File dir;
	static ServidorARA ara;
	static Eigenschaften propiedades;

	@BeforeAll
	static void inicia() throws Exception {
		// The credentials must exist before ServidorARA is built, since it is given dir and the
		// shared password.
		Credenciales.genera(dir);
		ara = new ServidorARA(dir, Credenciales.CONTRASENA.toCharArray());
		Properties p = new Properties();
		// Port 0 is passed, and the port inicia returns is what the windows are told to use.
		p.setProperty("ara.puerto", String.valueOf(ara.inicia(0)));
		p.setProperty("ara.timeout", "3000");
		p.setProperty("ara.certificado", "ara.cer");
		propiedades = new Eigenschaften(p, dir.getPath());
		// main prepara selectores, renderizadores, colores, cursores e imágenes
		Einfachheit.main(new String[] { "-f" });
	}

	@AfterAll
	static void detiene() throws Exception {
		// Stops the server started in inicia.
		ara.detiene();
	}

	@AfterEach
	void cierraVentanas() throws Exception {
		cierra();
	}

	static void cierra() throws Exception {
		// Done on the event thread and waited for, so the next test starts with no open frames.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames())
				f.dispose();
		});
	}

	static File pdf(String nombre) throws Exception {
		File f = new File(dir, nombre);
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			d.save(f);
		}
		return f;
	}

	static JFrameDocSec ventana(String usuario, String spec, File... archivos) throws Exception {
		String[] rutas = new String[archivos.length];
		for (int i = 0; i < rutas.length; i++)
			rutas[i] = archivos[i].getPath();
		JFrameDocSec[] v = new JFrameDocSec[1];
		// The fields are filled before setVisible, all on the event thread, so the window opens
		// with the user's certificate, key and password already set.
		SwingUtilities.invokeAndWait(() -> {
			v[0] = new JFrameDocSec(propiedades, spec, rutas);
			v[0].campoCertificado.setText(new File(dir, usuario + ".cer").getPath());
			v[0].campoClave.setText(new File(dir, usuario + ".key").getPath());
			v[0].campoContrasena.setText(Credenciales.CONTRASENA);
			v[0].setVisible(true);
		});
		return v[0];
	}

	/** Espera el cuadro de JOptionPane, responde con valor y devuelve su mensaje. */
	static String responde(Object valor) throws Exception {
		// Polls every 100 ms up to 100 times, about ten seconds, for a showing JDialog whose first
		// content component is a JOptionPane.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					// setValue on the event thread closes the dialog with that answer, so the code
					// that showed it continues.
					SwingUtilities.invokeAndWait(() -> p.setValue(valor));
					return String.valueOf(p.getMessage());
				}
		// fail always throws; the return only satisfies the String return type.
		return fail("No apareció el mensaje");
	}

	static Object valor(DefaultTableModel m, int row, int col) {
		return m.getValueAt(row, col);
	}

	@Test
	void arrancaConArgumentos() throws Exception {
		File a = pdf("a.pdf"), b = new File(dir, "b.txt");
		Einfachheit.main(new String[] { "-f", a.getPath() });
		// Column 2 holds the absolute path. With -f the file goes to the signing model only.
		assertEquals(a.getAbsolutePath(), valor(Einfachheit.myModelForSigning, 0, 2));
		assertEquals(0, Einfachheit.myModelForVerifying.getRowCount());
		cierra();

		// With -v both files go to verification, including the .txt, and the second tab is
		// selected.
		Einfachheit.main(new String[] { "-v", a.getPath(), b.getPath() });
		assertEquals(2, Einfachheit.myModelForVerifying.getRowCount());
		assertEquals(0, Einfachheit.myModelForSigning.getRowCount());
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrameDocSec && f.isShowing())
				assertEquals(1, ((JFrameDocSec) f).pestanas.getSelectedIndex());
		cierra();

		File lista = new File(dir, "lista.docsec");
		Files.writeString(lista.toPath(), a.getPath() + "\n" + b.getPath() + "\n");
		// With no option, a .docsec file is read as a list of paths, one per line.
		Einfachheit.main(new String[] { lista.getPath() });
		assertEquals(b.getAbsolutePath(), valor(Einfachheit.myModelForSigning, 1, 2));

		Einfachheit.main(new String[] { b.getPath() });
		// One row, not three, shows the model was reset by this run rather than appended to.
		assertEquals(1, Einfachheit.myModelForSigning.getRowCount());
	}

	@Test
	void firmaPDFYEnvuelveOtrosArchivos() throws Exception {
		File a = pdf("firma.pdf"), txt = new File(dir, "nota.txt");
		Files.writeString(txt.toPath(), "nota");
		// The PDF is signed in place. The .txt is wrapped into a new file named by appending
		// .fbmx.
		JFrameDocSec v = ventana("usuario1", "-f", a, txt);
		SwingUtilities.invokeAndWait(v::firmar);
		assertEquals(Einfachheit.exitoso, Einfachheit.resultadoFirma.get(a.getAbsolutePath()));
		// Column 1 shows the status and column 3 the open action.
		assertEquals("Firmado", valor(Einfachheit.myModelForSigning, 0, 1));
		assertEquals("Abrir", valor(Einfachheit.myModelForSigning, 0, 3));
		File fbmx = new File(txt.getPath() + ".fbmx");
		assertEquals(Einfachheit.exitoso, Einfachheit.resultadoFirma.get(txt.getAbsolutePath()));

		// una segunda firma al .fbmx
		JFrameDocSec v2 = ventana("usuario2", null, fbmx);
		// A null spec still signs. The existing .fbmx gets another signature rather than being
		// wrapped again.
		SwingUtilities.invokeAndWait(v2::firmar);
		assertEquals(Einfachheit.exitoso, Einfachheit.resultadoFirma.get(fbmx.getAbsolutePath()));
		// Reads the container back in memory to check the wrapped content, and that both
		// signatures verify against the two users' certificates.
		WSxfbm w = new WSxfbm(fbmx);
		w.parse(true);
		assertEquals("nota", new String(w.getFiles().get(0).getContentOnMemory()));
		w.verify(Credenciales.certificado(new File(dir, "usuario1.cer")), Credenciales.certificado(new File(dir, "usuario2.cer")));
		// One "Firmante" per signature block, so splitting gives one more piece than there are
		// signers.
		assertEquals(2, w.getSignatureInfoStr().split("Firmante").length - 1);
	}

	@Test
	void verificaConLaARA() throws Exception {
		File uno = pdf("uno.pdf"), dos = pdf("dos.pdf");
		SwingUtilities.invokeAndWait(ventana("usuario1", "-f", uno)::firmar);
		SwingUtilities.invokeAndWait(ventana("usuario2", "-f", dos)::firmar);

		JFrameDocSec v = ventana("usuario1", "-v", uno, dos);
		// Verification checks each signer against the ServidorARA started in inicia.
		SwingUtilities.invokeAndWait(v::verificar);
		X509CertificateBMc crt = Credenciales.certificado(new File(dir, "usuario1.cer"));
		DefaultTableModel m = Einfachheit.myModelForVerifying;
		assertEquals(Einfachheit.exitoso, Einfachheit.resultadoVerificacion.get(uno.getAbsolutePath()));
		assertEquals("Firmas válidas: 1 de 1", valor(m, 0, 1));
		assertEquals("Usuario Uno", valor(m, 0, 3));
		// Column 3 holds the signer's CN and column 4 the certificate serial number.
		assertEquals(crt.getSerialNumber(), valor(m, 0, 4));
		// el firmante de dos no está registrado en la ARA
		assertEquals(Einfachheit.fallido, Einfachheit.resultadoVerificacion.get(dos.getAbsolutePath()));
		assertEquals("Firmas válidas: 0 de 1", valor(m, 1, 1));
	}

	@Test
	void faltaLaContrasenaOLaClave() throws Exception {
		JFrameDocSec v = ventana("usuario1", "-f", pdf("sin.pdf"));
		SwingUtilities.invokeAndWait(() -> v.campoContrasena.setText(""));
		// invokeLater, because the modal message would block invokeAndWait. responde answers it
		// from this thread.
		SwingUtilities.invokeLater(v::firmar);
		assertTrue(responde(JOptionPane.OK_OPTION).contains("contraseña"));

		SwingUtilities.invokeAndWait(() -> {
			v.campoContrasena.setText("otra");
			// A certificate file is given as the key file, so reading the private key fails.
			v.campoClave.setText(new File(dir, "usuario1.cer").getPath());
		});
		SwingUtilities.invokeLater(v::firmar);
		assertTrue(responde(JOptionPane.OK_OPTION).startsWith("No se pudo leer la clave privada"));
	}

	@Test
	void abreUnDocumentoYCerrarPideConfirmacion() throws Exception {
		// aplicación de escritorio para PDF que anota lo que abre
		File abiertos = new File(dir, "abiertos.txt"), apps = new File(System.getenv("XDG_DATA_HOME"), "applications");
		// XDG_DATA_HOME and XDG_CONFIG_HOME must be set. The desktop entry and mimeapps.list make
		// PDFs open with a shell command that appends the path to abiertos, so the test sees what
		// the window asked the desktop to open.
		apps.mkdirs();
		Files.writeString(new File(apps, "abre-prueba.desktop").toPath(), "[Desktop Entry]\nType=Application\nName=Abre\n"
				+ "Exec=sh -c 'echo \"$1\" >> " + abiertos + "' abre %f\nMimeType=application/pdf;\nNoDisplay=true\n");
		new File(System.getenv("XDG_CONFIG_HOME")).mkdirs();
		Files.writeString(new File(System.getenv("XDG_CONFIG_HOME"), "mimeapps.list").toPath(),
				"[Default Applications]\napplication/pdf=abre-prueba.desktop\n");
		File pdf = pdf("abre.pdf");
		JFrameDocSec v = ventana("usuario1", null, pdf);
		SwingUtilities.invokeAndWait(() -> {
			v.firmar();
			java.awt.Rectangle r = v.tablaFirma.getCellRect(0, 3, true);
			// Clicks two pixels inside row 0, column 3, the open-action cell.
			v.tablaFirma.dispatchEvent(new java.awt.event.MouseEvent(v.tablaFirma, java.awt.event.MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false));
		});
		// Waits up to about five seconds for the handler to write the file.
		for (int i = 0; i < 50 && !abiertos.exists(); i++)
			Thread.sleep(100);
		assertEquals(pdf.getAbsolutePath(), Files.readString(abiertos.toPath()).trim());

		// WINDOW_CLOSING asks for confirmation. Answering No must leave the window displayable.
		SwingUtilities.invokeLater(() -> v.dispatchEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSING)));
		responde(JOptionPane.NO_OPTION);
		// An empty invokeAndWait lets pending event-thread work finish before the check.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertTrue(v.isDisplayable());
		SwingUtilities.invokeLater(() -> v.dispatchEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSING)));
		// The confirmation text mentions "salir", and Yes disposes the window.
		assertTrue(responde(JOptionPane.YES_OPTION).contains("salir"));
		SwingUtilities.invokeAndWait(() -> {
		});
		assertFalse(v.isDisplayable());
	}
}

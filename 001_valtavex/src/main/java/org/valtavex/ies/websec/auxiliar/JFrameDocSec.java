/*
 * Builds the main Swing window: a credentials panel (certificate, private key, password, holder)
 * above two tabs, each holding a table of documents with buttons to add files and run the tab's
 * action. firmar() loads the credentials and signs each listed file. It sends PDF and Office files
 * through AddSignatureBT with a PDForOfficeDocument, and every other file through
 * AddFBMXSignatureBT into a .fbmx file. verificar() opens a session through BMcxARA, reads each
 * document's signer serials, asks the ARA for the matching certificates and validates the
 * signatures against them. Both actions write results into the table models and color maps held
 * statically in Einfachheit, keyed by the path column. They also fill porAbrir so that the last
 * column's button can open the file.
 */
package org.valtavex.ies.websec.auxiliar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.ds.util.background.ARAConnectBT;
import org.valtavex.ds.util.background.AddFBMXSignatureBT;
import org.valtavex.ds.util.background.AddSignatureBT;
import org.valtavex.ds.util.background.GetSignatureTimeAndSNBT;
import org.valtavex.ds.util.background.GetSignerInfoAndSNBT;
import org.valtavex.ds.util.background.ValidateSignaturesBT;
import org.valtavex.ies.auxiliar.ds.PDForOfficeDocument;
import org.valtavex.ies.auxiliar.ds.SerialNumberAndTime;
import org.valtavex.ies.auxiliar.ds.crypto.Utilerias;
import org.valtavex.ies.cxARA.BMcxARA;
import org.valtavex.ies.cxARA.response.StatusRequestResponse;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbm;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbmGenerator;

/**
 * Ventana principal de DocSec: firma (pestaña "Firmar") y verificación con la ARA (pestaña
 * "Verificar") de documentos.
 */
public class JFrameDocSec extends JFrame {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger();

    /** Columna de la ruta, la clave de los mapas de resultados */
    static final int RUTA = 2;

    /**
     * Its getters are called on every action, so the property values in effect at click time are
     * used.
     */
    private final Eigenschaften propiedades;
    final JTextField campoCertificado = new JTextField(30);
    final JTextField campoClave = new JTextField(30);
    /**
     * The password is checked only by length; getPassword returns a fresh char array on each call.
     */
    final JPasswordField campoContrasena = new JPasswordField(30);
    /**
     * Reset to a single space when the chosen certificate cannot be read.
     */
    private final JLabel titular = new JLabel(" ");
    final JTabbedPane pestanas = new JTabbedPane();
    final JTable tablaFirma;
    private final JTable tablaVerifica;
    /** Archivo que abre el botón de cada renglón, por ruta */
    private final Map<String, File> porAbrir = new HashMap<String, File>();

    public JFrameDocSec(final Eigenschaften propiedades) {
        // No preselected mode and no files, so the window opens on the signing tab with empty
        // tables.
        this(propiedades, null, new String[0]);
    }

    /**
     * @param spec "-f" (firmar), "-v" (verificar) o null
     * @param files rutas de los documentos a listar en la pestaña correspondiente
     */
    public JFrameDocSec(final Eigenschaften propiedades, final String spec, final String[] files) {
        super("DocSec");
        this.propiedades = propiedades;
        // These maps and the two models are static fields of Einfachheit, so building another
        // window replaces them for any earlier window too.
        Einfachheit.resultadoFirma = new HashMap<String, Color>();
        Einfachheit.resultadoVerificacion = new HashMap<String, Color>();
        // The column order is relied on elsewhere: the path must sit at index RUTA (2) and "Abrir"
        // must be last, and verificar writes columns 3 to 6 by fixed index.
        Einfachheit.myModelForSigning = modelo("Documento", "Resultado", "Ruta", "Abrir");
        Einfachheit.myModelForVerifying = modelo("Documento", "Resultado", "Ruta", "Firmantes", "Número de serie", "Fecha de firma", "Abrir");
        tablaFirma = tabla(Einfachheit.myModelForSigning, Einfachheit.myCustomRendererSign);
        tablaVerifica = tabla(Einfachheit.myModelForVerifying, Einfachheit.myCustomRendererVerify);
        setIconImage(Einfachheit.imgFirVer);
        // Closing is left to the listener below, so the user must confirm before the frame is
        // disposed.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                // Only a result of 0 from seleccionaSiNo disposes the window; anything else keeps
                // it open.
                if (Utilerias.seleccionaSiNo("¿Desea salir de DocSec?", JFrameDocSec.this) == 0) {
                    logger.info("Finalizando ejecución.");
                    dispose();
                }
            }
        });

        final JPanel credenciales = new JPanel(new GridBagLayout());
        // Choosing a certificate also refreshes the holder label, unlike choosing the key.
        fila(credenciales, 0, "Certificado:", campoCertificado, boton("...", () -> eligeCertificado()));
        fila(credenciales, 1, "Clave privada:", campoClave, boton("...", () -> elige(Einfachheit.jfccve, campoClave)));
        fila(credenciales, 2, "Contraseña:", campoContrasena, null);
        fila(credenciales, 3, "Titular:", titular, null);

        pestanas.addTab("Firmar", new ImageIcon(Einfachheit.imgFirma),
                pestana(tablaFirma, Einfachheit.myModelForSigning, "Firmar", () -> firmar()));
        pestanas.addTab("Verificar", new ImageIcon(Einfachheit.imgVerifica),
                pestana(tablaVerifica, Einfachheit.myModelForVerifying, "Verificar", () -> verificar()));

        getContentPane().add(credenciales, BorderLayout.NORTH);
        getContentPane().add(pestanas, BorderLayout.CENTER);

        // Any spec other than "-v", including null or "-f", lists the files for signing.
        final boolean verifica = "-v".equals(spec);
        for (final String f : files) {
            // agrega drops duplicate paths, so a file repeated on the command line is listed once.
            agrega(verifica ? Einfachheit.myModelForVerifying : Einfachheit.myModelForSigning, new File(f));
        }
        // Index 1 is the Verificar tab, since it is added second above.
        pestanas.setSelectedIndex(verifica ? 1 : 0);
        pack();
        setLocationRelativeTo(null);
    }

    private static DefaultTableModel modelo(final String... columnas) {
        return new DefaultTableModel(columnas, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(final int row, final int column) {
                // No cell is editable, so the user cannot alter results or the path column used as
                // a key.
                return false;
            }
        };
    }

    private JTable tabla(final DefaultTableModel modelo, final javax.swing.table.TableCellRenderer renderer) {
        final JTable t = new JTable(modelo);
        t.setPreferredScrollableViewportSize(new Dimension(760, 240));
        t.setDefaultRenderer(Object.class, renderer);
        // The open-button column is always the last one in both tables.
        final int abrir = modelo.getColumnCount() - 1;
        t.getColumnModel().getColumn(abrir).setCellRenderer(new ButtonRenderer());
        t.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                final int row = t.rowAtPoint(e.getPoint());
                // rowAtPoint returns -1 outside any row, and clicks in other columns are ignored.
                if (row >= 0 && t.columnAtPoint(e.getPoint()) == abrir) {
                    // abre does nothing until a sign or verify run has recorded the row's file in
                    // porAbrir.
                    abre((String) t.getValueAt(row, RUTA));
                }
            }
        });
        return t;
    }

    private static void fila(final JPanel panel, final int y, final String etiqueta, final java.awt.Component campo, final JButton boton) {
        // Places the label, the field and an optional button on grid row y; only the field gets
        // extra width (weightx 1) and fills it horizontally.
        final GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(etiqueta), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(campo, c);
        if (boton != null) {
            // Reset to 0 so the button keeps its natural width while the field takes the slack.
            c.weightx = 0;
            panel.add(boton, c);
        }
    }

    private static JButton boton(final String texto, final Runnable accion) {
        final JButton b = new JButton(texto);
        b.addActionListener(e -> accion.run());
        return b;
    }

    private JPanel pestana(final JTable tabla, final DefaultTableModel modelo, final String accion, final Runnable ejecuta) {
        final JPanel botones = new JPanel();
        botones.add(boton("Agregar documentos...", () -> {
            // The same chooser serves both tabs; each selected file is added to this tab's model.
            if (Einfachheit.jfcdocs.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                for (final File f : Einfachheit.jfcdocs.getSelectedFiles()) {
                    agrega(modelo, f);
                }
            }
        }));
        botones.add(boton(accion, ejecuta));
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(tabla), BorderLayout.CENTER);
        panel.add(botones, BorderLayout.SOUTH);
        return panel;
    }

    /** Lista un documento (una vez por ruta). */
    private static void agrega(final DefaultTableModel modelo, final File f) {
        // The absolute path is the identity key: it is compared with column RUTA, and later it
        // keys the color maps and porAbrir.
        final String ruta = f.getAbsolutePath();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            if (ruta.equals(modelo.getValueAt(i, RUTA))) {
                return;
            }
        }
        // The row is sized to the model, so the same code fills the 4-column signing table and the
        // 7-column verifying table; in the latter, columns 3 to 5 stay null.
        final Object[] fila = new Object[modelo.getColumnCount()];
        fila[0] = f.getName();
        fila[1] = "";
        fila[RUTA] = ruta;
        // "--" marks the open column as inactive until a run sets it to "Abrir".
        fila[fila.length - 1] = "--";
        modelo.addRow(fila);
    }

    private void elige(final JFileChooser jfc, final JTextField campo) {
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            campo.setText(jfc.getSelectedFile().getAbsolutePath());
        }
    }

    private void eligeCertificado() {
        // The field is reloaded even when the chooser is cancelled, so the holder label always
        // reflects its current text.
        elige(Einfachheit.jfccrt, campoCertificado);
        final X509CertificateBMc crt = certificado(campoCertificado.getText());
        titular.setText(crt == null ? " " : Einfachheit.CNfromDN(crt.getX509Certificate().getSubjectX500Principal().toString()));
    }

    private void abre(final String ruta) {
        // Only files recorded after a sign or verify run can be opened; otherwise the click is
        // ignored.
        final File f = porAbrir.get(ruta);
        if (f == null) {
            return;
        }
        try {
            // Failures are logged and shown in a dialog rather than thrown out of the mouse
            // listener.
            Einfachheit.myDesktop.open(f);
        } catch (final Exception e) {
            logger.error("No se pudo abrir {}: {}", f, e.getMessage());
            avisa("No se pudo abrir el documento: " + e.getMessage());
        }
    }

    private void avisa(final String mensaje) {
        JOptionPane.showMessageDialog(this, mensaje, "DocSec", JOptionPane.WARNING_MESSAGE);
    }

    private X509CertificateBMc certificado(final String ruta) {
        // Returns the loaded certificate, or null after logging and warning the user, so callers
        // only need a null check.
        final X509CertificateBMc crt = new X509CertificateBMc();
        try (InputStream in = new FileInputStream(ruta)) {
            crt.load(in);
            return crt;
        } catch (final Exception e) {
            logger.error("No se pudo leer el certificado {}: {}", ruta, e.getMessage());
            avisa("No se pudo leer el certificado " + ruta + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Revisa que haya certificado, clave, contraseña y documentos, y carga el certificado y la
     * clave del usuario; null si falta algo (ya avisado).
     */
    private Object[] credenciales(final DefaultTableModel modelo) {
        // isBlank treats whitespace-only paths as missing; the password counts as missing only
        // when it is empty.
        if (campoCertificado.getText().isBlank() || campoClave.getText().isBlank() || campoContrasena.getPassword().length == 0) {
            avisa("Indique su certificado, su clave privada y la contraseña de la clave.");
            return null;
        }
        // Checked before any file is read, so an empty table never touches the certificate or the
        // key.
        if (modelo.getRowCount() == 0) {
            avisa("Agregue al menos un documento.");
            return null;
        }
        final X509CertificateBMc crt = certificado(campoCertificado.getText());
        if (crt == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(campoClave.getText())) {
            // Result array: index 0 is the certificate and index 1 the private key; firmar and
            // verificar cast by these positions.
            return new Object[] { crt, new PrivateKeyBMc(in, campoContrasena.getPassword()) };
        } catch (final Exception e) {
            logger.error("No se pudo leer la clave privada: {}", e.getMessage());
            avisa("No se pudo leer la clave privada: " + e.getMessage());
            return null;
        }
    }

    private Map<String, Object> objetos(final String mensaje) {
        // Every background task receives the owning window and a progress message; callers add
        // their task-specific entries.
        final Map<String, Object> objetos = new HashMap<String, Object>();
        objetos.put("window", this);
        objetos.put("message", mensaje);
        return objetos;
    }

    private static boolean esPDFoOffice(final File f) {
        final String n = f.getName().toLowerCase();
        return n.endsWith(".pdf") || n.endsWith(".docx") || n.endsWith(".xlsx") || n.endsWith(".pptx");
    }

    /** Firma cada documento de la pestaña "Firmar". */
    void firmar() {
        final Object[] cred = credenciales(Einfachheit.myModelForSigning);
        if (cred == null) {
            return;
        }
        final X509CertificateBMc crt = (X509CertificateBMc) cred[0];
        final PrivateKeyBMc cve = (PrivateKeyBMc) cred[1];
        final DefaultTableModel modelo = Einfachheit.myModelForSigning;
        for (int i = 0; i < modelo.getRowCount(); i++) {
            final String ruta = (String) modelo.getValueAt(i, RUTA);
            final File f = new File(ruta);
            // Cycles through the enFirma cursors by row index; for example, with three cursors row
            // 4 uses cursor 1.
            setCursor(Einfachheit.enFirma[i % Einfachheit.enFirma.length]);
            final Map<String, Object> objetos = objetos("Firmando " + f.getName() + "...");
            Color color;
            String resultado;
            try {
                if (esPDFoOffice(f)) {
                    objetos.put("document", new PDForOfficeDocument(f));
                    objetos.put("fileToSign", f);
                    objetos.put("version", propiedades.getVersion());
                    objetos.put("algorithm", propiedades.getAlgoritmo());
                    objetos.put("digestAlgorithm", propiedades.getAlgoritmoDigestion());
                    // The signing time is taken per document, so each file in a batch gets its own
                    // timestamp.
                    objetos.put("signingTime", new Date());
                    objetos.put("privateKey", cve.getPrivateKey());
                    objetos.put("cert", crt.getX509Certificate());
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> r = (Map<String, Object>) new AddSignatureBT(objetos).get();
                    // Code 0 maps to success, -1 to the warning color and any other value to
                    // failure; for non-zero codes the "detalle" text is shown.
                    final int codigo = (Integer) r.get("resultado");
                    color = codigo == 0 ? Einfachheit.exitoso : codigo == -1 ? Einfachheit.advertido : Einfachheit.fallido;
                    resultado = codigo == 0 ? "Firmado" : (String) r.get("detalle");
                    // Recorded whatever the code, so the row's file can be opened after any
                    // completed attempt.
                    porAbrir.put(ruta, f);
                } else {
                    // An existing .fbmx is signed again in place; any other file gets a new
                    // container at path + ".fbmx", so report.txt becomes report.txt.fbmx.
                    final boolean fbmx = f.getName().toLowerCase().endsWith(".fbmx");
                    final File salida = fbmx ? f : new File(ruta + ".fbmx");
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    objetos.put("signedBefore", fbmx);
                    objetos.put("privateKey", cve);
                    objetos.put("cert", crt);
                    objetos.put("onMemory", propiedades.isFbmxEnMemoria());
                    objetos.put("stream", stream);
                    // The key name tells the task which case it has: "fileToSign" for an existing
                    // .fbmx, "generator" for a new one.
                    objetos.put(fbmx ? "fileToSign" : "generator", fbmx ? new WSxfbm(f) : new WSxfbmGenerator(cve, crt, f));
                    final boolean hecho = (Boolean) new AddFBMXSignatureBT(objetos).get();
                    // Only a new container is written, from the stream, to the derived .fbmx path.
                    if (hecho && !fbmx) {
                        Files.write(salida.toPath(), stream.toByteArray());
                    }
                    color = hecho ? Einfachheit.exitoso : Einfachheit.fallido;
                    resultado = hecho ? "Firmado en " + salida.getName() : "No se firmó";
                    // Maps the source row to the .fbmx file, so Abrir opens the result rather than
                    // the original.
                    porAbrir.put(ruta, salida);
                }
            } catch (final Exception e) {
                logger.error("Error al firmar {}: {}", ruta, e.getMessage(), e);
                color = Einfachheit.fallido;
                // Shows the cause's message when there is one, otherwise the exception's own
                // message.
                resultado = "Error: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            }
            // The color is recorded under the path even when signing failed.
            Einfachheit.resultadoFirma.put(ruta, color);
            modelo.setValueAt(resultado, i, 1);
            // Enables Abrir only for rows whose file was recorded, which does not happen when an
            // exception was caught.
            modelo.setValueAt(porAbrir.containsKey(ruta) ? "Abrir" : "--", i, modelo.getColumnCount() - 1);
        }
        setCursor(Einfachheit.activo);
        // Repainted after the loop so the colors stored by path during the run are drawn.
        tablaFirma.repaint();
    }

    /** Verifica las firmas de cada documento de la pestaña "Verificar" con la ARA. */
    void verificar() {
        final Object[] cred = credenciales(Einfachheit.myModelForVerifying);
        if (cred == null) {
            return;
        }
        // Loaded before connecting; a missing or unreadable certificate stops verification after
        // certificado has shown its warning.
        final X509CertificateBMc araCrt = certificado(propiedades.getCertificadoARA().getPath());
        if (araCrt == null) {
            return;
        }
        final BMcxARA ara = new BMcxARA();
        ara.setIP(propiedades.getHostARA());
        ara.setPort(propiedades.getPuertoARA());
        ara.setTimeout(propiedades.getTimeoutARA());
        // The ARA certificate goes to setCxPK, and the user's certificate and key from
        // credenciales() go to setSN and setPrivateKey.
        ara.setCxPK(araCrt);
        ara.setSN((X509CertificateBMc) cred[0]);
        ara.setPrivateKey((PrivateKeyBMc) cred[1]);
        setCursor(Einfachheit.enEspera);
        final Map<String, Object> cx = objetos("Conectando con la ARA...");
        cx.put("ara", ara);
        boolean conectado;
        try {
            conectado = (Boolean) new ARAConnectBT(cx).get();
        } catch (final Exception e) {
            logger.error("Error al conectar con la ARA: {}", e.getMessage(), e);
            conectado = false;
        }
        // Without a session nothing is verified, and the verifying table stays unchanged.
        if (!conectado) {
            setCursor(Einfachheit.activo);
            avisa("No se pudo iniciar la sesión con la ARA.");
            return;
        }
        final DefaultTableModel modelo = Einfachheit.myModelForVerifying;
        for (int i = 0; i < modelo.getRowCount(); i++) {
            final String ruta = (String) modelo.getValueAt(i, RUTA);
            final File f = new File(ruta);
            setCursor(Einfachheit.enVerifica[i % Einfachheit.enVerifica.length]);
            // Starts with the failure color, so any exception below leaves the row marked as
            // failed.
            Color color = Einfachheit.fallido;
            try {
                if (!esPDFoOffice(f)) {
                    throw new IllegalArgumentException("sólo se verifican documentos PDF y de Office");
                }
                final Map<String, Object> objetos = objetos("Verificando " + f.getName() + "...");
                objetos.put("document", new PDForOfficeDocument(f));
                @SuppressWarnings("unchecked")
                final Map<String, Object> info = (Map<String, Object>) new GetSignerInfoAndSNBT(objetos).get();
                final String[] sns = (String[]) info.get("SNs");
                final String[] firmantes = (String[]) info.get("firmantes");
                // An unsigned document goes to the catch, which shows the message in the Resultado
                // column.
                if (sns.length == 0) {
                    throw new IllegalArgumentException("el documento no tiene firmas");
                }
                final List<X509Certificate> crts = new ArrayList<X509Certificate>();
                // All serials are sent in one request; responses without a certificate are
                // dropped, so their signers cannot match in the validation step.
                for (final StatusRequestResponse r : ara.statusRequest(sns)) {
                    if (r.getCrt() != null && r.getCrt().getX509Certificate() != null) {
                        crts.add(r.getCrt().getX509Certificate());
                    }
                }
                objetos.put("crtFromIES", crts.toArray(new X509Certificate[0]));
                final boolean[] validas = (boolean[]) new ValidateSignaturesBT(objetos).get();
                int n = 0;
                for (final boolean v : validas) {
                    n += v ? 1 : 0;
                }
                // All valid gives success, some valid gives a warning and none gives failure; for
                // example, 2 of 3 gives the warning color.
                color = n == validas.length ? Einfachheit.exitoso : n > 0 ? Einfachheit.advertido : Einfachheit.fallido;
                modelo.setValueAt(String.format("Firmas válidas: %d de %d", n, validas.length), i, 1);
                final StringBuilder nombres = new StringBuilder();
                for (final String dn : firmantes) {
                    // Names are joined with ", " in signature order.
                    nombres.append(nombres.length() > 0 ? ", " : "").append(Einfachheit.CNfromDN(dn));
                }
                modelo.setValueAt(nombres.toString(), i, 3);
                // The serial and date shown belong to the last signature only.
                final SerialNumberAndTime snt = (SerialNumberAndTime) new GetSignatureTimeAndSNBT(objetos).get();
                modelo.setValueAt(snt.getSerialNumber(), i, 4);
                modelo.setValueAt(snt.getTime() == null ? "" : Einfachheit.df.format(snt.getTime()), i, 5);
                porAbrir.put(ruta, f);
                // Column 6 is the last one, so this enables the row's open button.
                modelo.setValueAt("Abrir", i, 6);
            } catch (final Exception e) {
                logger.error("Error al verificar {}: {}", ruta, e.getMessage(), e);
                // On error only the Resultado column is updated; porAbrir is left as it was.
                modelo.setValueAt("Error: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), i, 1);
            }
            Einfachheit.resultadoVerificacion.put(ruta, color);
        }
        // Reached after every row, since each row's exceptions are caught inside the loop.
        ara.finCX();
        setCursor(Einfachheit.activo);
        tablaVerifica.repaint();
    }
}

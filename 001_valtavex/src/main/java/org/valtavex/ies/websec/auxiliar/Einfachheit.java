/*
 * Starts a desktop application for signing files and verifying signatures, and holds the state it
 * shares in static fields. The main method sets the look and feel and finds the working folder
 * from where the code was loaded. It then loads cursors and images from that folder's img
 * subfolder, sets up the BMcripto provider and builds the file choosers, renderers and colors.
 * Last, it reads DocSec.properties and opens a JFrameDocSec, either empty or with a mode and a
 * list of files. Most static fields stay null until main assigns them. CNfromDN and the date
 * formatter df are helpers with no dependence on main.
 */
package org.valtavex.ies.websec.auxiliar;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMcripto;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;

/**
 * Contiene datos ubicuos para la aplicación.
 * Define formato de fechas normalizado.
 */
public class Einfachheit {
    public static final Logger logger = LogManager.getLogger();
    
    /**
     * Assigned by main only after the crypto provider has loaded; null before that point.
     */
    public static Desktop myDesktop;
    public static JFileChooser jfccrt;
    public static JFileChooser jfccve;
    public static JFileChooser jfcdocs;
    public static Cursor enEspera = new Cursor(java.awt.Cursor.WAIT_CURSOR);
    public static Cursor activo = new Cursor(java.awt.Cursor.DEFAULT_CURSOR);
    /**
     * Filled by main from img/veri01.png to img/veri04.png, then gathered in that order into
     * enVerifica.
     */
    public static Cursor enVerifica01;
    public static Cursor enVerifica02;
    public static Cursor enVerifica03;
    public static Cursor enVerifica04;
    public static Cursor enFirma01;
    public static Cursor enFirma02;
    public static Cursor enFirma03;
    public static Cursor enFirma04;
    /**
     * Index 0 to 3 holds the cursor of the field numbered 01 to 04, so both arrays have length 4
     * once main has built them.
     */
    public static Cursor[] enVerifica;
    public static Cursor[] enFirma;
    public static Image imgFirma;
    public static Image imgVerifica;
    public static Image imgFirVer;
    
    public static java.util.HashMap<String, Color> resultadoFirma;
    public static java.util.HashMap<String, Color> resultadoVerificacion;
    public static org.valtavex.ies.websec.auxiliar.CustomRendererVerify myCustomRendererVerify;
    public static org.valtavex.ies.websec.auxiliar.CustomRendererSign myCustomRendererSign;
    public static javax.swing.table.DefaultTableModel myModelForSigning;
    public static javax.swing.table.DefaultTableModel myModelForVerifying;
    /**
     * Assigned in main as RGB (173,255,47), (255,246,143) and (240,128,128) for exitoso, advertido
     * and fallido.
     */
    public static Color exitoso;
    public static Color advertido;
    public static Color fallido;
    /**
     * Where the class was loaded from: a jar file in a normal launch, or a classes directory when
     * run unpacked; main derives the working folder from it.
     */
    public static java.io.File jarFile;

    // Formato de fecha utilizado dentro del aplicativo
    public static final DateFormat  df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    // Zona horaria del centro de México, con horario de verano
    static {
        // Fixed rule for central Mexico rather than a tz database lookup: UTC-6 (-21600000 ms),
        // with one hour (3600000 ms) of summer time from the first Sunday on or after April 1
        // at 03:00 (10800000 ms) until the last Sunday of October at 02:00 (7200000 ms). The same
        // rule applies every year.
        df.setTimeZone(new SimpleTimeZone(-21600000, "America/Mexico", Calendar.APRIL, 1, -Calendar.SUNDAY, 10800000, Calendar.OCTOBER, -1, Calendar.SUNDAY, 7200000, 3600000));
    }

    //////////////////////////////////////////////////////////////////////////////////////
    ////                         Métodos estáticos útiles
    //////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Trata de obtener el elemento CN= de un Distinguished Name de certificados X.509.
     * @param dn El Distinguished Name, como se obtiene por el método getSubjectDN() de un certificado X.509.
     * @return El nombre común de titular del certificado, de preferencia. De lo contrario, el elemento
     * Titular=, o "Sin nombre del titular" si no existe ninguno.
     */
    public static String CNfromDN(String dn) {
        String ret;
        // The first "CN=" found wins; only if there is none is "Titular=" tried. Example:
        // "CN=Servidor A, O=Org, C=MX" gives index 0, substring "Servidor A, O=Org, C=MX", then
        // the comma cut leaves "Servidor A". A null dn throws NullPointerException here.
        int aux = dn.indexOf("CN=");
        if(aux>=0){
            ret = dn.substring(aux+3);
        } else {
            aux = dn.indexOf("Titular=");
            if(aux>=0){
                ret = dn.substring(aux+8);
            } else {
                ret = "Sin nombre del titular";
            }
        }
        // Keeps text only up to the next attribute separator; the fallback text has no comma and
        // passes through unchanged.
        aux = ret.indexOf(",");
        if(aux>=0){
            ret = ret.substring(0, aux);
        }
        return ret;
    }    
    
    //////////////////////////////////////////////////////////////////////////////////////
    ////           Método main que ejecuta el programa propiamente (Ineludible)
    //////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * @param args Las rutas a los archivos que se desee firmar o verificar firmas, o un archivo
     * .docsec con la lista de rutas. Si el primer argumento es "-f" o "-v", especifica el modo
     * de operación: "-f" es para firmar; "-v" es para verificar.
     */
    public static void main(String[] args) {
        // Start as null so the compiler sees them assigned; the try below sets both, and each of
        // its failure paths returns before they are read.
        String dirTrabajo = null;
        String rutaPropiedades = null;
        
        // Elegir o configurar el ambiente de diseño
        try {
            // Cambiar al ambiente del sistema local
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch(ClassNotFoundException ex) {
            logger.error("Error al seleccionar el ambiente de diseño: {}", ex.getMessage());
        } catch(InstantiationException ex) {
            logger.error("Error al seleccionar el ambiente de diseño: {}", ex.getMessage());
        } catch(IllegalAccessException ex) {
            logger.error("Error al seleccionar el ambiente de diseño: {}", ex.getMessage());
        } catch(javax.swing.UnsupportedLookAndFeelException ex) {
            logger.error("Error al seleccionar el ambiente de diseño: {}", ex.getMessage());
        }
        
        // Inicializar parametros de trabajo
        try {
            logger.info("Iniciando ejecución.");
            // Going through a URI turns escapes such as %20 in the location back into real
            // characters; a malformed location ends main through the URISyntaxException handler.
            jarFile = new File(Einfachheit.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            logger.info("App name: {}", jarFile.getName());
            logger.info("App path: {}", jarFile.getAbsolutePath());
            logger.info("Parent path: {}", jarFile.getParent());
            // Every relative resource is resolved against this folder. Example: a jar at
            // /opt/app/DocSec.jar gives /opt/app, so the properties file is
            // /opt/app/DocSec.properties and the first cursor image is /opt/app/img/veri01.png.
            dirTrabajo = jarFile.isDirectory() ? jarFile.getAbsolutePath() : jarFile.getParent();
            rutaPropiedades = String.format("%s/DocSec.properties", dirTrabajo);
            // Each cursor's hotspot is the image's top-left corner; Toolkit.getImage loads lazily,
            // so a missing image file does not throw at this point.
            enVerifica01    = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/veri01.png"), new Point(0, 0), "Verifica 1");
            enVerifica02    = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/veri02.png"), new Point(0, 0), "Verifica 2");
            enVerifica03    = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/veri03.png"), new Point(0, 0), "Verifica 3");
            enVerifica04    = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/veri04.png"), new Point(0, 0), "Verifica 4");
            enFirma01       = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/doc02.png"), new Point(0, 0), "Firma 1");
            enFirma02       = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/firm01.png"), new Point(0, 0), "Firma 2");
            enFirma03       = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/firm02.png"), new Point(0, 0), "Firma 3");
            enFirma04       = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/firm03.png"), new Point(0, 0), "Firma 4");
            // Built only after all eight cursors exist, so the arrays hold the created cursors
            // rather than nulls.
            enVerifica      = new Cursor[] {enVerifica01, enVerifica02, enVerifica03, enVerifica04};
            enFirma         = new Cursor[] {enFirma01, enFirma02, enFirma03, enFirma04};
            imgFirma        = java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/firma01.png");
            imgVerifica     = java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/verifica01.png");
            imgFirVer       = java.awt.Toolkit.getDefaultToolkit().getImage(dirTrabajo + "/img/firma02_16x16.png");
            // The provider is set before init, and the four hashes are registered after it; any
            // exception in this block ends main before any window is built.
            try {
                BMcripto.setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
                BMcripto.init();
                BMcripto.addHashDeprecated4Signing(BMidentifier.SHA1);
                BMcripto.addHashDeprecated4Signing(BMidentifier.RIPEMD160);
                BMcripto.addHashDeprecated4Signing(BMidentifier.RIPEMD128);
                BMcripto.addHashDeprecated4Signing(BMidentifier.MD5);
            } catch(Exception ex) {
                logger.error("Error al cargar proveedor criptográfico: {}", ex.getMessage(), ex);
                logger.info("Finalizando ejecución.");
                return;
            }
        } catch(URISyntaxException ex) {
            logger.error("Error al obtener lugar de trabajo del aplicativo \"DocSec\": {}", ex.getMessage(), ex);
            logger.info("Finalizando ejecución.");
            return;
        }
        
        // Desktop.getDesktop throws UnsupportedOperationException where the platform has no
        // desktop support, and nothing here catches it.
        myDesktop   = Desktop.getDesktop();
        
        // All three choosers override createDialog the same way so their dialogs carry the
        // imgFirVer icon; the icon is read when a dialog opens, and main has already loaded it by
        // then.
        jfccrt      = new javax.swing.JFileChooser(){
            @Override
            protected javax.swing.JDialog createDialog(java.awt.Component parent) throws java.awt.HeadlessException {
                final javax.swing.JDialog dialog = super.createDialog(parent);
                dialog.setIconImage(Einfachheit.imgFirVer);
                return dialog;
            }
        };
        jfccve      = new javax.swing.JFileChooser(){
            @Override
            protected javax.swing.JDialog createDialog(java.awt.Component parent) throws java.awt.HeadlessException {
                final javax.swing.JDialog dialog = super.createDialog(parent);
                dialog.setIconImage(Einfachheit.imgFirVer);
                return dialog;
            }
        };
        jfcdocs     = new javax.swing.JFileChooser(){
            @Override
            protected javax.swing.JDialog createDialog(java.awt.Component parent) throws java.awt.HeadlessException {
                final javax.swing.JDialog dialog = super.createDialog(parent);
                dialog.setIconImage(Einfachheit.imgFirVer);
                return dialog;
            }
        };
        // Certificates are filtered to .crt and .cer, and private keys to .cve, .pem and .key. The
        // document chooser gets no filter but allows several files at once.
        jfccrt.setDialogTitle("Seleccione un certificado digital o de FIEL o de efirma.");
        jfccrt.setFileFilter(new FileNameExtensionFilter("Certificados Digitales", "crt", "cer"));
        jfccve.setDialogTitle("Seleccione su propia clave privada para el firmado electrónico.");
        jfccve.setFileFilter(new FileNameExtensionFilter("Claves Privadas", "cve", "pem", "key"));
        jfcdocs.setMultiSelectionEnabled(true);
        
        myCustomRendererVerify  = new CustomRendererVerify();
        myCustomRendererSign    = new CustomRendererSign();
        exitoso     = new Color(173, 255, 47);
        fallido     = new Color(240, 128, 128);
        advertido   = new Color(255, 246, 143);
        
        // If the file is missing or unreadable the Properties stay empty, and Eigenschaften is
        // still built from them and the working folder.
        final Properties misDatos = new Properties();
        try (Reader miReader = new FileReader(rutaPropiedades)) {
            misDatos.load(miReader);
        } catch(Exception e) {
            logger.info("El archivo de propiedades no se pudo utilizar: {}", e.getMessage());
        }
        final Eigenschaften propiedades = new Eigenschaften(misDatos, dirTrabajo);
        
        // Three launch paths: no arguments opens an empty window; a leading -f or -v sets the
        // mode; otherwise the arguments are files, or one .docsec list.
        if(args==null || args.length==0) {
            logger.info("Iniciando aplicación sin argumentos");
            final JFrameDocSec program = new JFrameDocSec(propiedades);
            program.setVisible(true);
        } else if(args.length>0) {
            String spec;
            String[] argumentos;
            // The flag is stripped from the file list. Example: {"-f","a.pdf","b.pdf"} gives spec
            // "-f" and {"a.pdf","b.pdf"}, while a lone "-v" gives an empty list.
            if(args[0].equals("-f") || args[0].equals("-v")) {
                logger.info("Iniciando aplicación con argumento de firma/verificación");
                spec        = args[0];
                argumentos  = new String[args.length-1];
                System.arraycopy(args, 1, argumentos, 0, argumentos.length);
            } else {
                logger.info("Iniciando aplicación con archivos como parámetro");
                final String fileName = args[0];
                // Only the first argument is checked; when it names a .docsec file, any further
                // arguments are ignored.
                if(fileName.endsWith(".docsec")){
                    // Each line, blank ones included, becomes one path, read in the platform's
                    // default charset.
                    try (final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)))) {
                        String aux;
                        final List<String> files = new ArrayList<String>();
                        while((aux = br.readLine())!=null) {
                            files.add(aux);
                        }
                        spec = null;
                        argumentos = new String[files.size()];
                        for(int i=0;i<files.size();i++) {
                            argumentos[i] = files.get(i);
                        }
                    } catch(FileNotFoundException fnfe) {
                        logger.error("No pudo leerse archivo .docsec: {}", fnfe.getMessage(), fnfe);
                        return;
                    } catch(IOException ioe) {
                        logger.error("No pudieron leerse los archivos a firmar especificados en archivo .docsec: {}", ioe.getMessage(), ioe);
                        return;
                    }
                } else {
                    // Plain file arguments are all passed on, with no mode chosen.
                    spec = null;
                    argumentos  = new String[args.length];
                    System.arraycopy(args, 0, argumentos, 0, argumentos.length);
                }
            }
            // A null spec means no mode came from the arguments.
            final JFrameDocSec program = new JFrameDocSec(propiedades, spec, argumentos);
            program.setVisible(true);
        }
    }
}

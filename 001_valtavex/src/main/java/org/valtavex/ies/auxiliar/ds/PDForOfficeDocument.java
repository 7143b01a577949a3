/*
 * Signs a document in place and reads back its signatures, choosing the path by file extension.
 * PDFs go through PDFBox with a detached CMS signature built by Bouncy Castle and saved
 * incrementally. The .docx, .xlsx and .pptx files go through POI's XML signature support. On the
 * reading side, firmas() turns each signature into a Firma holding the signer certificate, the
 * signing date and either the CMS signer information (PDF) or POI's own validation result
 * (Office). getSignatureTimeAndSN, getSignedContentAndSNs and validateSignatures each call it
 * afresh and reduce that list. The File given to the constructor is used only by the reading
 * methods, while addSignature works on the file it is passed.
 */
package org.valtavex.ies.auxiliar.ds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.SignatureLine;
import org.apache.poi.poifs.crypt.dsig.SignaturePart;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSignatureLine;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFSignatureLine;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.valtavex.ds.crypto.NullImageSetupIdException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Firma y lee las firmas de un documento PDF (PDFBox, CMS separada, guardado incremental) o de
 * Office .docx/.xlsx/.pptx (firmas XML de POI).
 */
public class PDForOfficeDocument {

    private static final Logger LOG = LogManager.getLogger();
    /**
     * Read only by firmas(), and through it by the three public reading methods; addSignature
     * ignores it.
     */
    private final File document;

    /** Una firma del documento: el certificado firmante, su fecha y lo necesario para validarla. */
    private static class Firma {
        X509Certificate firmante;
        /**
         * Null when a PDF signature has no sign date or the Office XML has no SigningTime element.
         */
        Date fecha;
        /**
         * Set only for PDF signatures; Office signatures leave it null, which is how
         * validateSignatures tells the two kinds apart.
         */
        SignerInformation cms;
        /**
         * Meaningful only for Office signatures, where POI's validate() result is stored; for PDFs
         * it stays false and is not read.
         */
        boolean valida;
    }

    public PDForOfficeDocument(final File document) {
        this.document = document;
    }

    /**
     * Case-insensitive extension check, so "A.PDF" counts; the file's content is not inspected.
     */
    private static boolean esPDF(final File f) {
        return f.getName().toLowerCase().endsWith(".pdf");
    }

    /**
     * Firma fileToSign en su lugar; version queda como descripción (o razón) de la firma.
     */
    public void addSignature(final File fileToSign, final String version, final String algorithm,
            final String digestAlgorithm, final Date signingTime, final PrivateKey privateKey,
            final X509Certificate cert) throws NullImageSetupIdException, Exception {
        // Lower-cased once so the Office extension checks below are case-insensitive.
        final String nombre = fileToSign.getName().toLowerCase();
        if (esPDF(fileToSign)) {
            // digestAlgorithm is not used on this path; the CMS signer takes its digest from the
            // signature algorithm name, such as SHA256withRSA.
            firmaPDF(fileToSign, version, algorithm, signingTime, privateKey, cert);
        } else if (nombre.endsWith(".docx") || nombre.endsWith(".xlsx") || nombre.endsWith(".pptx")) {
            final SignatureConfig config = new SignatureConfig();
            config.setKey(privateKey);
            config.setSigningCertificateChain(Collections.singletonList(cert));
            config.setExecutionTime(signingTime);
            // Maps a name such as "SHA-256" from the properties to POI's enum; this is resolved
            // here, before the package is opened.
            config.setDigestAlgo(HashAlgorithm.fromString(digestAlgorithm));
            config.setSignatureDescription(version);
            // Lets a document that already carries signatures be signed again; the reading side
            // then reports one entry per signature part.
            config.setAllowMultipleSignatures(true);
            // READ_WRITE inside try-with-resources: closing the package is what writes the new
            // signature part back to the file.
            try (OPCPackage pkg = OPCPackage.open(fileToSign, PackageAccess.READ_WRITE)) {
                // Throws NullImageSetupIdException when a signature line exists but has no setup
                // id, so such documents are not signed.
                final ClassID setupId = setupIdDeLineaDeFirma(pkg, nombre);
                // Without a signature line the setup id is simply left unset in the config.
                if (setupId != null) {
                    config.setSignatureImageSetupId(setupId);
                }
                final SignatureInfo si = new SignatureInfo();
                si.setOpcPackage(pkg);
                si.setSignatureConfig(config);
                // Computes digests over the package parts and adds the signature part, so it must
                // come after setOpcPackage and setSignatureConfig.
                si.confirmSignature();
            }
        } else {
            // Any other extension, such as .fbmx or none at all, is rejected before anything is
            // written.
            throw new IOException("Tipo de documento no soportado: " + fileToSign.getName());
        }
        LOG.info("Documento firmado: {}", fileToSign.getAbsolutePath());
    }

    private static void firmaPDF(final File fileToSign, final String version, final String algorithm,
            final Date signingTime, final PrivateKey privateKey, final X509Certificate cert) throws IOException {
        final ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // The whole file is read into memory first, so the final Files.write can overwrite the
        // same path after the PDDocument is closed.
        try (PDDocument doc = Loader.loadPDF(Files.readAllBytes(fileToSign.toPath()))) {
            final PDSignature firma = new PDSignature();
            firma.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // With a detached sub-filter, the CMS built below carries no copy of the content, only
            // a signature over the byte ranges that PDFBox hands to the callback.
            firma.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            // Uses the signer's full subject DN string, not just the CN.
            firma.setName(cert.getSubjectX500Principal().toString());
            firma.setReason(version);
            final Calendar fecha = Calendar.getInstance();
            fecha.setTime(signingTime);
            firma.setSignDate(fecha);
            // During saveIncremental, PDFBox calls this with a stream over the bytes to be signed
            // and embeds the returned DER bytes in the reserved Contents space.
            doc.addSignature(firma, contenido -> {
                try {
                    final CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(new JcaContentSignerBuilder(algorithm).build(privateKey), cert));
                    gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
                    // The false argument builds a detached signature to match the sub-filter; the
                    // signer certificate is included so firmas() can find it by SID.
                    return gen.generate(new CMSProcessableByteArray(contenido.readAllBytes()), false).getEncoded();
                } catch (final Exception e) {
                    // The callback may only throw IOException, so checked Bouncy Castle errors are
                    // wrapped with their cause kept.
                    throw new IOException("Error al formar la firma CMS: " + e.getMessage(), e);
                }
            });
            // An incremental save appends a new revision and leaves earlier signed bytes
            // unchanged, so earlier signatures still cover the same ranges.
            doc.saveIncremental(salida);
        }
        // Runs only after the document is closed; if signing throws, the file on disk is left as
        // it was.
        Files.write(fileToSign.toPath(), salida.toByteArray());
    }

    /**
     * Identificador de la línea de firma del documento, o null si no tiene línea de firma.
     */
    private static ClassID setupIdDeLineaDeFirma(final OPCPackage pkg, final String nombre) throws Exception {
        // Stays null for .pptx, which gets no line lookup here, and for workbooks where no sheet
        // has a signature shape.
        SignatureLine linea = null;
        try {
            if (nombre.endsWith(".docx")) {
                final XWPFSignatureLine l = new XWPFSignatureLine();
                l.parse(new XWPFDocument(pkg));
                linea = l;
            } else if (nombre.endsWith(".xlsx")) {
                // Stops at the first sheet whose parse finds a shape; later sheets are not
                // checked.
                for (final Sheet hoja : new XSSFWorkbook(pkg)) {
                    final XSSFSignatureLine l = new XSSFSignatureLine();
                    l.parse((XSSFSheet) hoja);
                    if (l.getSignatureShape() != null) {
                        linea = l;
                        break;
                    }
                }
            }
        } catch (final NullPointerException e) {
            // POI no puede leer una línea de firma sin id
            throw new NullImageSetupIdException("La línea de firma del documento no tiene identificador (setup id) de imagen");
        }
        // A .docx parse can finish without finding any shape, so the shape is checked again here
        // before the setup id.
        if (linea == null || linea.getSignatureShape() == null) {
            return null;
        }
        // A shape found without a setup id is reported to the caller as NullImageSetupIdException.
        if (linea.getSetupId() == null) {
            throw new NullImageSetupIdException("La línea de firma del documento no tiene identificador (setup id) de imagen");
        }
        return linea.getSetupId();
    }

    /** Las firmas del documento, en orden. */
    private List<Firma> firmas() throws Exception {
        // Order follows the source: PDFBox's signature dictionary order for PDFs, POI's signature
        // part order for Office.
        final List<Firma> ret = new ArrayList<Firma>();
        if (esPDF(document)) {
            // The raw bytes are kept because getSignedContent and getContents slice the byte
            // ranges and the Contents value out of them.
            final byte[] pdf = Files.readAllBytes(document.toPath());
            try (PDDocument doc = Loader.loadPDF(pdf)) {
                for (final PDSignature s : doc.getSignatureDictionaries()) {
                    // Rebuilds the detached CMS with the signed byte ranges as its content, so the
                    // SignerInformation can later be verified against them.
                    final CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(s.getSignedContent(pdf)),
                            ContentInfo.getInstance(new ASN1InputStream(s.getContents(pdf)).readObject()));
                    final Firma f = new Firma();
                    // Only the first signer of each CMS is kept, so one signature dictionary
                    // yields one Firma; the certificate matched by that signer's SID becomes the
                    // signer certificate.
                    f.cms = cms.getSignerInfos().getSigners().iterator().next();
                    final X509CertificateHolder h = (X509CertificateHolder) cms.getCertificates().getMatches(f.cms.getSID()).iterator().next();
                    f.firmante = new JcaX509CertificateConverter().getCertificate(h);
                    f.fecha = s.getSignDate() == null ? null : s.getSignDate().getTime();
                    ret.add(f);
                }
            }
        } else {
            // Opened read-only, so reading signatures does not modify the file.
            try (OPCPackage pkg = OPCPackage.open(document, PackageAccess.READ)) {
                final SignatureInfo si = new SignatureInfo();
                si.setOpcPackage(pkg);
                final SignatureConfig config = new SignatureConfig();
                // la firma de un .pptx tiene más de las 30 referencias que admite la validación segura
                config.setSecureValidation(false);
                si.setSignatureConfig(config);
                for (final SignaturePart sp : si.getSignatureParts()) {
                    final Firma f = new Firma();
                    // Office validity is settled here, without any certificate from the caller;
                    // validateSignatures only gates it on a certificate match.
                    f.valida = sp.validate();
                    // el certificado firmante y la fecha se leen de la firma XML, aunque no sea válida
                    final Document xml = (Document) sp.getSignatureDocument().getDomNode();
                    // Decodes the Base64 text of the first X509Certificate element; the MIME
                    // decoder tolerates the line breaks that XML signatures often wrap it with.
                    f.firmante = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(Base64.getMimeDecoder().decode(texto(xml, "X509Certificate"))));
                    final String fecha = texto(xml, "SigningTime");
                    if (fecha != null) {
                        // Parsed as an XML Schema dateTime, so any time zone offset in the text is
                        // honoured.
                        f.fecha = DatatypeFactory.newInstance().newXMLGregorianCalendar(fecha).toGregorianCalendar().getTime();
                    }
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    /** Texto del primer elemento con ese nombre local, o null. */
    private static String texto(final Document xml, final String elemento) {
        final NodeList n = xml.getElementsByTagNameNS("*", elemento);
        // Matches the local name in any namespace and returns the trimmed value of that element's
        // first child node.
        return n.getLength() == 0 ? null : n.item(0).getFirstChild().getNodeValue().trim();
    }

    /**
     * @return número de serie (hexadecimal) y fecha de la última firma del documento, o null si
     * no tiene firmas
     */
    public SerialNumberAndTime getSignatureTimeAndSN() throws Exception {
        // Each call re-reads and re-parses the document from disk.
        final List<Firma> f = firmas();
        if (f.isEmpty()) {
            return null;
        }
        // The last signature in source order; for example, with three signatures this is index 2.
        final Firma ultima = f.get(f.size() - 1);
        // toString(16) gives lower-case hex without leading zeros; for example, serial 255 becomes
        // "ff".
        return new SerialNumberAndTime(ultima.firmante.getSerialNumber().toString(16), ultima.fecha);
    }

    /**
     * @return "SNs": números de serie (hexadecimal) de los firmantes en orden de firma;
     * "firmantes": sus DN
     */
    public Map<String, Object> getSignedContentAndSNs() throws Exception {
        final List<Firma> f = firmas();
        final String[] sns = new String[f.size()];
        final String[] firmantes = new String[f.size()];
        // Both arrays share the index of firmas(), so sns[i] and firmantes[i] describe the same
        // signature; an unsigned document yields two empty arrays.
        for (int i = 0; i < sns.length; i++) {
            sns[i] = f.get(i).firmante.getSerialNumber().toString(16);
            firmantes[i] = f.get(i).firmante.getSubjectX500Principal().toString();
        }
        final Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("SNs", sns);
        ret.put("firmantes", firmantes);
        return ret;
    }

    /**
     * Una bandera por firma: verdadera si su firmante está entre crtFromIES (número de serie y
     * clave) y la firma corresponde al contenido firmado del documento.
     */
    public boolean[] validateSignatures(final X509Certificate[] crtFromIES) throws Exception {
        final List<Firma> firmas = firmas();
        // Java initialises every flag to false, so a signature whose signer matches no certificate
        // in crtFromIES is reported as invalid.
        final boolean[] ret = new boolean[firmas.size()];
        for (int i = 0; i < ret.length; i++) {
            final Firma f = firmas.get(i);
            for (final X509Certificate c : crtFromIES) {
                // Null entries are skipped, and a match needs both the serial number and the
                // encoded public key to be equal.
                if (c == null || !c.getSerialNumber().equals(f.firmante.getSerialNumber())
                        || !Arrays.equals(c.getPublicKey().getEncoded(), f.firmante.getPublicKey().getEncoded())) {
                    continue;
                }
                // For an Office signature, the result POI computed in firmas() is reused.
                if (f.cms == null) {
                    ret[i] = f.valida;
                } else {
                    try {
                        // Checks the CMS signature and its message digest against the signed byte
                        // ranges, using the key of the matching certificate c.
                        ret[i] = f.cms.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c));
                    } catch (final Exception e) {
                        // A verification error is only logged, and the flag keeps its current
                        // value.
                        LOG.info("Firma no válida: {}", e.getMessage());
                    }
                }
            }
        }
        return ret;
    }
}

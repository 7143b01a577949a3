/*
 * Reads, verifies and extends a signed ZIP container. Every entry outside firmas/ is a wrapped
 * file, and each firmas/ entry holds one signature as properties text: a Base64 certificate, a
 * time in milliseconds and the signature value. parse must run before getFiles, verify or
 * getSignatureInfoStr; addSignature calls it itself when needed. parse builds resumenes, the
 * name-and-SHA-256 lines of all wrapped entries in ZIP order, which is the byte string every
 * signature is made over and checked against. addSignature copies all entries into a new ZIP,
 * appends the next firmas/N and rewrites the file.
 */
package org.valtavex.ies.webSec.wsFile.wsSecureFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.SignerMismatchException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PublicKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.SignatureBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.VerificationBMc;
import org.valtavex.ies.webSec.wsFile.BasicWSFile;

/**
 * Contenedor firmado .fbmx: un ZIP con cada archivo envuelto bajo su nombre y cada firma en
 * "firmas/N" (certificado PEM, fecha y firma). Cada firma cubre la lista de (nombre, SHA-256 del
 * contenido) de todos los archivos envueltos, en orden.
 */
public class WSxfbm {
	/**
	 * Any entry whose name starts with this is a signature and is left out of resumenes.
	 */
	static final String FIRMAS = "firmas/";

	private final File archivo;
	/**
	 * Set only after a parse that found at least one file and one signature.
	 */
	private boolean parsed;
	private List<BasicWSFile> files;
	private List<Firma> firmas;
	/**
	 * The concatenated agregaResumen lines that every signature covers.
	 */
	private byte[] resumenes;

	/** Una firma del contenedor */
	private static class Firma {
		X509CertificateBMc crt;
		Date fecha;
		byte[] firma;
		/**
		 * null until verify checks this signature, then the outcome; shown by getSignatureInfoStr.
		 */
		Boolean verificada;
	}

	public WSxfbm(File archivo) throws BMcriptoException, IOException {
		// A missing path or a directory is rejected at construction.
		if (!archivo.isFile())
			throw new IOException("No existe el archivo " + archivo);
		this.archivo = archivo;
	}

	public boolean isParsed() {
		return parsed;
	}

	public void parse() throws IOException, BMcriptoException {
		parse(false);
	}

	/**
	 * Lee el contenedor. Con onMemory los archivos quedan en memoria; si no, se extraen a un
	 * directorio temporal.
	 */
	public void parse(boolean onMemory) throws IOException, BMcriptoException {
		// Fresh lists on each call, so parsing again does not accumulate entries.
		files = new ArrayList<>();
		firmas = new ArrayList<>();
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		Path dir = null;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archivo), StandardCharsets.UTF_8)) {
			ZipEntry e;
			while ((e = zip.getNextEntry()) != null) {
				byte[] contenido = zip.readAllBytes();
				if (e.getName().startsWith(FIRMAS)) {
					firmas.add(leeFirma(contenido));
					continue;
				}
				byte[] nombre = e.getName().getBytes(StandardCharsets.UTF_8);
				// Entries are summarised in ZIP order, which must match the order used when
				// signing.
				agregaResumen(res, nombre, contenido);
				if (onMemory) {
					files.add(new BasicWSFile(nombre, contenido));
				} else {
					if (dir == null)
						dir = Files.createTempDirectory("fbmx");
					// Only the last path component of the entry name is used inside the temporary
					// directory.
					File f = dir.resolve(new File(e.getName()).getName()).toFile();
					Files.write(f.toPath(), contenido);
					f.deleteOnExit();
					files.add(new BasicWSFile(nombre, f));
				}
			}
		}
		if (dir != null)
			dir.toFile().deleteOnExit();
		// An empty container, or one without signatures, is rejected and parsed stays false.
		if (files.isEmpty() || firmas.isEmpty())
			throw new IOException("El archivo no es un contenedor .fbmx firmado: " + archivo.getName());
		resumenes = res.toByteArray();
		parsed = true;
	}

	public List<BasicWSFile> getFiles() {
		return files;
	}

	/**
	 * Cada firma debe ser de alguno de crts (por número de serie) y verificarse sobre los
	 * archivos leídos.
	 */
	public void verify(X509CertificateBMc... crts) throws SignerMismatchException, BMcriptoException {
		for (Firma f : firmas) {
			X509CertificateBMc crt = null;
			// Matching is by serial number only. Null entries are skipped, and a later match
			// replaces an earlier one.
			for (X509CertificateBMc c : crts)
				if (c != null && c.getSerialNumber().equals(f.crt.getSerialNumber()))
					crt = c;
			if (crt == null)
				throw new SignerMismatchException("El firmante " + f.crt.getSerialNumber() + " no está entre los certificados dados");
			try {
				// Any exception during verification counts as a failed signature.
				f.verificada = new VerificationBMc().Verify(new PublicKeyBMc(crt), resumenes, 0, resumenes.length, f.firma);
			} catch (Exception e) {
				f.verificada = false;
			}
			// Stops at the first failure, so later signatures keep verificada null.
			if (!f.verificada)
				throw new SignerMismatchException("La firma de " + f.crt.getSerialNumber() + " no corresponde al contenido");
		}
	}

	/**
	 * Añade una firma y reescribe el archivo del contenedor.
	 */
	public boolean addSignature(PrivateKeyBMc cve, X509CertificateBMc crt, boolean onMemory) throws IOException, BMcriptoException {
		if (!parsed)
			parse(onMemory);
		ByteArrayOutputStream nuevo = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(archivo), StandardCharsets.UTF_8);
				ZipOutputStream out = new ZipOutputStream(nuevo)) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				out.putNextEntry(new ZipEntry(e.getName()));
				// Every entry, including earlier signatures, is copied byte for byte under the
				// same name.
				in.transferTo(out);
				out.closeEntry();
			}
			// Numbered after the existing ones, so with two signatures the new one is firmas/3. It
			// is also read back into firmas, so the info text includes it.
			firmas.add(leeFirma(escribeFirma(out, firmas.size() + 1, cve, crt, resumenes)));
		}
		// The whole ZIP is built in memory first, because the input stream reads the same file
		// that is overwritten here.
		Files.write(archivo.toPath(), nuevo.toByteArray());
		return true;
	}

	public String getSignatureInfoStr() {
		return getSignatureInfoStr(DateFormat.getDateTimeInstance());
	}

	/**
	 * Un bloque por firma: "Firmante: ..." y renglones con tabulador para número de serie, fecha
	 * y verificación. El último renglón termina en "correspondiente.".
	 */
	public String getSignatureInfoStr(DateFormat df) {
		StringBuilder sb = new StringBuilder("Información de la firma digital").append(System.lineSeparator());
		for (Firma f : firmas) {
			sb.append("Firmante: ").append(nombre(f.crt)).append(System.lineSeparator());
			sb.append("\tNúmero de serie: ").append(f.crt.getSerialNumber()).append(System.lineSeparator());
			sb.append("\tFecha de firma: ").append(df.format(f.fecha)).append(System.lineSeparator());
			// Three states from verificada: null, true or false.
			sb.append("\tVerificación: ").append(f.verificada == null ? "no realizada" : f.verificada ? "correcta" : "fallida")
					.append(System.lineSeparator());
		}
		sb.append(String.format("Firmas digitales (%d) del contenedor correspondiente.", firmas.size()));
		return sb.toString();
	}

	private static String nombre(X509CertificateBMc crt) {
		// Returns the first CN of the subject DN. If the DN does not parse or has no CN, the whole
		// DN is returned.
		String dn = crt.getX509Certificate().getSubjectX500Principal().getName();
		try {
			for (Rdn rdn : new LdapName(dn).getRdns())
				if (rdn.getType().equalsIgnoreCase("CN"))
					return rdn.getValue().toString();
		} catch (InvalidNameException e) {
			// se usa el DN completo
		}
		return dn;
	}

	/** Añade a res el nombre y el SHA-256 (hexadecimal) del contenido, un renglón cada uno. */
	static void agregaResumen(ByteArrayOutputStream res, byte[] nombre, byte[] contenido) {
		try {
			byte[] sha = MessageDigest.getInstance("SHA-256").digest(contenido);
			res.writeBytes(nombre);
			// Each file adds its name, a newline, 64 hex digits and another newline.
			res.writeBytes(("\n" + HexFormat.of().formatHex(sha) + "\n").getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Escribe la entrada "firmas/n" y devuelve su contenido. */
	static byte[] escribeFirma(ZipOutputStream zip, int n, PrivateKeyBMc cve, X509CertificateBMc crt, byte[] resumenes)
			throws IOException, BMcriptoException {
		String pem;
		try {
			// Base64 DER on one line, with no PEM header; leeFirma decodes it back.
			pem = Base64.getEncoder().encodeToString(crt.getX509Certificate().getEncoded());
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new BMcriptoException("Certificado inválido", e);
		}
		// The time is taken here, not passed in. The SignatureBMc output is stored as US-ASCII
		// text, and leeFirma turns it back into bytes the same way.
		String txt = "certificado=" + pem + "\nfecha=" + System.currentTimeMillis() + "\nfirma="
				+ new String(new SignatureBMc().doIt(cve, resumenes), StandardCharsets.US_ASCII) + "\n";
		byte[] datos = txt.getBytes(StandardCharsets.US_ASCII);
		zip.putNextEntry(new ZipEntry(FIRMAS + n));
		zip.write(datos);
		zip.closeEntry();
		// Returns the written bytes so the caller can read them with leeFirma without rereading
		// the ZIP.
		return datos;
	}

	private static Firma leeFirma(byte[] datos) throws IOException, BMcriptoException {
		Properties p = new Properties();
		p.load(new StringReader(new String(datos, StandardCharsets.US_ASCII)));
		Firma f = new Firma();
		f.crt = new X509CertificateBMc();
		// A failure loading the certificate, or a missing or non-numeric fecha, is rethrown as
		// BMcriptoException.
		try (InputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(p.getProperty("certificado", "")))) {
			f.crt.load(in);
			f.fecha = new Date(Long.parseLong(p.getProperty("fecha")));
		} catch (Exception e) {
			throw new BMcriptoException("Firma del contenedor inválida: " + e.getMessage(), e);
		}
		// A missing firma property becomes an empty array.
		f.firma = p.getProperty("firma", "").getBytes(StandardCharsets.US_ASCII);
		return f;
	}
}

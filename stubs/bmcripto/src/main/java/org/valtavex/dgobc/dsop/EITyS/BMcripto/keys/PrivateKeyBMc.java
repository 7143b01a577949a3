/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante: clave privada PKCS#8
 * (DER o PEM, cifrada con contraseña), leída con BouncyCastle.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.keys;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;

public class PrivateKeyBMc {
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private final PrivateKey sk;

	public PrivateKeyBMc(InputStream in, char[] password) throws BMcriptoException {
		try {
			byte[] datos = in.readAllBytes();
			Object obj;
			if (new String(datos, 0, Math.min(datos.length, 64), StandardCharsets.US_ASCII).contains("-----BEGIN")) {
				try (PEMParser pem = new PEMParser(new InputStreamReader(new ByteArrayInputStream(datos), StandardCharsets.US_ASCII))) {
					obj = pem.readObject();
				}
			} else {
				obj = new PKCS8EncryptedPrivateKeyInfo(datos);
			}
			PrivateKeyInfo info;
			if (obj instanceof PKCS8EncryptedPrivateKeyInfo)
				info = ((PKCS8EncryptedPrivateKeyInfo) obj).decryptPrivateKeyInfo(
						new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password));
			else if (obj instanceof PrivateKeyInfo)
				info = (PrivateKeyInfo) obj;
			else
				throw new BMcriptoException("El archivo no contiene una clave privada PKCS#8");
			sk = new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(info);
		} catch (BMcriptoException e) {
			throw e;
		} catch (Exception e) {
			throw new BMcriptoException("No se pudo leer la clave privada (¿contraseña incorrecta?): " + e.getMessage(), e);
		}
	}

	public PrivateKey getPrivateKey() {
		return sk;
	}
}

/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante: codificaciones y volcado.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto.coder;

import java.io.IOException;
import java.io.PrintStream;

public class Coder {
	public enum CODES { RAW, B64 }

	public Coder() {
	}

	/**
	 * Volcado hexadecimal de 16 bytes por renglón, cada renglón con el prefijo dado.
	 */
	public void dump(String prefijo, PrintStream out, byte[] datos) throws IOException {
		if (datos == null)
			throw new IOException("Datos nulos para el volcado");
		for (int i = 0; i < datos.length; i += 16) {
			StringBuilder sb = new StringBuilder(String.format("%s%08x ", prefijo, i));
			for (int j = i; j < Math.min(i + 16, datos.length); j++)
				sb.append(String.format(" %02x", datos[j] & 0xff));
			out.println(sb);
		}
	}
}

/*
 * SUSTITUTO (stand-in) de la biblioteca BMcripto del fabricante: bitácora de depuración.
 */
package org.valtavex.dgobc.dsop.EITyS.BMcripto;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Salida de depuración por niveles. El nivel se toma de la propiedad del sistema
 * "bmdepccg.nivel" (0, silencioso, por omisión); un mensaje se escribe sólo si su nivel no
 * excede al configurado. Se escribe "[Clase] texto" sin salto de línea: el llamador encadena
 * println().
 */
public class BMdepccg {
	public static PrintStream out = System.out;
	public static PrintStream err = System.err;
	private static final PrintStream nulo = new PrintStream(OutputStream.nullOutputStream());

	public static int getLevel() {
		return Integer.getInteger("bmdepccg.nivel", 0);
	}

	public static boolean debccg() {
		return getLevel() > 0;
	}

	public static PrintStream outformat(int level, Object who, String fmt, Object... args) {
		return escribe(out, level, who, fmt, args);
	}

	public static PrintStream outformat(Object who, String fmt, Object... args) {
		return escribe(out, 1, who, fmt, args);
	}

	public static PrintStream errformat(int level, Object who, String fmt, Object... args) {
		return escribe(err, level, who, fmt, args);
	}

	public static PrintStream errformat(Object who, String fmt, Object... args) {
		return escribe(err, 1, who, fmt, args);
	}

	private static PrintStream escribe(PrintStream ps, int level, Object who, String fmt, Object... args) {
		if (level > getLevel())
			return nulo;
		Class<?> clase = (who instanceof Class) ? (Class<?>) who : who.getClass();
		ps.print("[" + clase.getSimpleName() + "] " + String.format(fmt, args));
		return ps;
	}
}

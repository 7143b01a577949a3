package org.valtavex.ies.websec.auxiliar;

import java.io.File;
import java.util.Properties;

/**
 * Propiedades de DocSec (DocSec.properties), con valores por omisión para las que falten.
 */
public class Eigenschaften {
    private final Properties datos;
    private final String dirTrabajo;

    public Eigenschaften(final Properties datos, final String dirTrabajo) {
        this.datos = datos;
        this.dirTrabajo = dirTrabajo;
    }

    public String getHostARA() {
        return datos.getProperty("ara.host", "localhost");
    }

    public int getPuertoARA() {
        return Integer.parseInt(datos.getProperty("ara.puerto", "9090").trim());
    }

    /** Tiempo de espera en milisegundos */
    public long getTimeoutARA() {
        return Long.parseLong(datos.getProperty("ara.timeout", "5000").trim());
    }

    /** Certificado de la ARA; una ruta relativa se toma desde el directorio de trabajo. */
    public File getCertificadoARA() {
        final File f = new File(datos.getProperty("ara.certificado", "ara.cer"));
        return f.isAbsolute() ? f : new File(dirTrabajo, f.getPath());
    }

    public String getVersion() {
        return datos.getProperty("firma.version", "DocSec 1.0");
    }

    public String getAlgoritmo() {
        return datos.getProperty("firma.algoritmo", "SHA256withRSA");
    }

    public String getAlgoritmoDigestion() {
        return datos.getProperty("firma.algoritmoDigestion", "SHA-256");
    }

    public boolean isFbmxEnMemoria() {
        return Boolean.parseBoolean(datos.getProperty("fbmx.enMemoria", "true").trim());
    }
}

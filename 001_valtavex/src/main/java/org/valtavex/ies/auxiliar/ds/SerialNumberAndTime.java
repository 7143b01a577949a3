package org.valtavex.ies.auxiliar.ds;

import java.util.Date;

/**
 * Número de serie (hexadecimal) del certificado firmante y fecha de una firma.
 */
public class SerialNumberAndTime {
    private final String serialNumber;
    private final Date time;

    public SerialNumberAndTime(final String serialNumber, final Date time) {
        this.serialNumber = serialNumber;
        this.time = time;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Date getTime() {
        return time;
    }
}

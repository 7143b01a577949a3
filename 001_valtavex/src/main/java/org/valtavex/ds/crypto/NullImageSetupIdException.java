package org.valtavex.ds.crypto;

/**
 * Se lanza cuando un documento de Office tiene una línea de firma sin identificador de
 * configuración (setup id), así que no se puede firmar contra ella.
 */
public class NullImageSetupIdException extends Exception {
    private static final long serialVersionUID = 1L;

    public NullImageSetupIdException(final String message) {
        super(message);
    }
}

/*
 * Signs a file through the PDForOfficeDocument under "document" on a worker thread behind the
 * modal progress dialog. It reports the outcome as a map rather than by throwing: "resultado"
 * holds a status code and, on failure, "detalle" holds the exception message.
 */
package org.valtavex.ds.util.background;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.valtavex.ds.crypto.NullImageSetupIdException;
import org.valtavex.ies.auxiliar.ds.PDForOfficeDocument;

public class AddSignatureBT extends GenericBT {

    public AddSignatureBT(final Map<String, Object> objects) {
        super(objects);
        super.execProcess();
    }

    @Override
    protected Map<String, Object> doInBackground() throws Exception {
        final Map<String, Object> resultado = new HashMap<String, Object>();
        final PDForOfficeDocument document = (PDForOfficeDocument) super.objects.get("document");

        try {
            document.addSignature((File) super.objects.get("fileToSign"),
                    (String) super.objects.get("version"), (String) super.objects.get("algorithm"),
                    (String) super.objects.get("digestAlgorithm"), (Date) super.objects.get("signingTime"),
                    (PrivateKey) super.objects.get("privateKey"), (X509Certificate) super.objects.get("cert"));
            // Code 0 marks success; no "detalle" entry is added in this case.
            resultado.put("resultado", 0);
        } catch (final NullImageSetupIdException n) {
            LOG.error("Error: {}", n.getMessage(), n);
            resultado.put("resultado", -1);
            resultado.put("detalle", n.getMessage());
        } catch (final Exception e) {
            LOG.error("Error: {}", e.getMessage(), e);
            // Any other failure, including a ClassCastException on one of the argument casts
            // above, gives code -2.
            resultado.put("resultado", -2);
            resultado.put("detalle", e.getMessage());
        }

        // Failures inside the try reach the caller as codes in this map rather than as an
        // exception from get().
        return resultado;
    }

}

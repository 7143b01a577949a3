/*
 * Validates the signatures of the PDForOfficeDocument under "document" against the certificate
 * array under "crtFromIES" on a worker thread behind the progress dialog, returning the boolean
 * array as its result.
 */
package org.valtavex.ds.util.background;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.valtavex.ies.auxiliar.ds.PDForOfficeDocument;

public class ValidateSignaturesBT extends GenericBT {

    public ValidateSignaturesBT(final Map<String, Object> objects) {
        super(objects);
        super.execProcess();
    }

    @Override
    protected boolean[] doInBackground() throws Exception {
        final PDForOfficeDocument document = (PDForOfficeDocument) super.objects.get("document");
        return document.validateSignatures((X509Certificate[]) super.objects.get("crtFromIES"));
    }

}

/*
 * Signs a WSxfbm file on a worker thread behind GenericBT's modal progress dialog. The
 * "signedBefore" flag picks the branch: add a signature to an existing file, or produce the file
 * through a generator. Which other map keys are read depends on that branch.
 */
package org.valtavex.ds.util.background;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbm;
import org.valtavex.ies.webSec.wsFile.wsSecureFile.WSxfbmGenerator;

public class AddFBMXSignatureBT extends GenericBT {

    public AddFBMXSignatureBT(final Map<String, Object> objects) {
        super(objects);
        super.execProcess();
    }

    @Override
    protected Boolean doInBackground() throws Exception {
        // The key must be present: unboxing a missing entry throws, and the task ends with an
        // exception instead of a result.
        boolean signedBefore = (Boolean) super.objects.get("signedBefore");
        if (signedBefore) {
            WSxfbm fileToSign = (WSxfbm) super.objects.get("fileToSign");
            // Reads "fileToSign", "privateKey", "cert" and "onMemory"; the Boolean from
            // addSignature is the result.
            return fileToSign.addSignature((PrivateKeyBMc) super.objects.get("privateKey"),
                    (X509CertificateBMc) super.objects.get("cert"),
                    (Boolean) super.objects.get("onMemory"));
        } else {
            // Reads only "generator" and "stream"; the result is what generate returns for that
            // stream.
            WSxfbmGenerator generator = (WSxfbmGenerator) super.objects.get("generator");
            return generator.generate((ByteArrayOutputStream) super.objects.get("stream"));
        }
    }

}

/*
 * Reads the signing time and serial number from the PDForOfficeDocument under "document" on a
 * worker thread behind the modal progress dialog; the SerialNumberAndTime is the worker's result.
 */
package org.valtavex.ds.util.background;

import java.util.Map;

import org.valtavex.ies.auxiliar.ds.PDForOfficeDocument;
import org.valtavex.ies.auxiliar.ds.SerialNumberAndTime;

public class GetSignatureTimeAndSNBT extends GenericBT {

    public GetSignatureTimeAndSNBT(final Map<String, Object> objects) {
        super(objects);
        super.execProcess();
    }

    @Override
    protected SerialNumberAndTime doInBackground() throws Exception {
        final PDForOfficeDocument document = (PDForOfficeDocument) super.objects.get("document");
        return document.getSignatureTimeAndSN();
    }

}

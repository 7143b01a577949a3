/*
 * Calls iniCX on the BMcxARA stored under "ara" on a worker thread while GenericBT's modal
 * progress dialog is shown; its Boolean becomes the worker's result.
 */
package org.valtavex.ds.util.background;

import java.util.Map;

import org.valtavex.ies.cxARA.BMcxARA;

public class ARAConnectBT extends GenericBT {

    public ARAConnectBT(final Map<String, Object> objects) {
        super(objects);
        super.execProcess();
    }

    @Override
    protected Boolean doInBackground() throws Exception {
        return ((BMcxARA) super.objects.get("ara")).iniCX();
    }

}

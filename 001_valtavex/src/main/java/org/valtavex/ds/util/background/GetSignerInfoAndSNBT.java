/*
 * Background task that reads the document under the "document" key of the supplied map and returns
 * its signed content and SNs as a map.
 */
package org.valtavex.ds.util.background;

import java.util.Map;

import org.valtavex.ies.auxiliar.ds.PDForOfficeDocument;

public class GetSignerInfoAndSNBT extends GenericBT {

	public GetSignerInfoAndSNBT(final Map<String, Object> objects) {
		super(objects);
		super.execProcess();
	}
	@Override
	protected Map<String, Object> doInBackground() throws Exception {		
		// The entry must be a PDForOfficeDocument, or the cast throws ClassCastException; a
		// missing entry makes the next call throw NullPointerException.
		PDForOfficeDocument document = (PDForOfficeDocument)
			objects.get("document");
		return document.getSignedContentAndSNs();
	}

}

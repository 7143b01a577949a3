package org.valtavex.ies.protocol;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.ies.Message;
import org.valtavex.ies.SignedMessage;
import org.valtavex.ies.exceptionsHB.SyntaxErrorException;

/**
 * 
 * Clase que proporciona acceso a los mensajes especificos del protocolo ARA de
 * IES
 */
public class ARAprotocolmsg extends BaseMsgBMc {

	/**
	 * These are indices into label, opCode and fmt from BaseMsgBMc, and index 1 is left out. Each
	 * value must stay below the length of those arrays.
	 */
	protected int ARAidx[] = { 0, 2, 3, 4, 5, 6 };
	/**
	 * These are indices into labelSig, opCodeSig and fmtSig, with the same bounds rule.
	 */
	protected int ARAidxSig[] = { 0, 1, 6, 11, 12, 13 };

	/**
	 * Inicializa y añade los mensajes correspondientes en el mapeo del
	 * protocolo
	 */
	public ARAprotocolmsg() {
		int i = 0, j;

		// A SyntaxErrorException ends registration at the failing message, so later messages are
		// not added. It is reported only when debug is on.
		try {
			for (i = 0; i < ARAidx.length; i++) {
				addMsg(new Message(label[ARAidx[i]], opCode[ARAidx[i]],
						fmt[ARAidx[i]]));
			}

			for (j = 0; j < ARAidxSig.length; j++) {
				addMsg(new SignedMessage(labelSig[ARAidxSig[j]],
						opCodeSig[ARAidxSig[j]], fmtSig[ARAidxSig[j]]));
			}

		} catch (SyntaxErrorException e) {
			if (BMdepccg.debccg()) {
				BMdepccg.errformat(2, this, "Error al añadir mensaje.",
						new Object[] { e.getMessage() });
				e.printStackTrace(BMdepccg.err);
			}
		}

	}
}

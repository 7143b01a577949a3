package org.valtavex.ies.protocol;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.ies.Message;
import org.valtavex.ies.SignedMessage;
import org.valtavex.ies.exceptionsHB.SyntaxErrorException;

/**
 * 
 * Clase que proporciona acceso a los mensajes especificos del protocolo IES
 */
public class IESprotocolmsg extends BaseMsgBMc {

	/**
	 * Inicializa y añade los mensajes correspondientes en el mapeo del
	 * protocolo
	 */
	public IESprotocolmsg() {
		int i = 0, j;

		try {
			// Registers every base message. The loop bounds come from label and labelSig, so a
			// shorter opCode or fmt array throws ArrayIndexOutOfBoundsException, which is not
			// caught here.
			for (i = 0; i < label.length; i++) {
				addMsg(new Message(label[i], opCode[i], fmt[i]));
			}

			for (j = 0; j < labelSig.length; j++) {
				addMsg(new SignedMessage(labelSig[j], opCodeSig[j], fmtSig[j]));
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

package org.valtavex.ies.protocol;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.valtavex.ies.Message;
import org.valtavex.ies.SignedMessage;
import org.valtavex.ies.bytesManagement.Display;

/**
 * 
 * Clase que proporciona acceso a los mensajes especificos de un protocolo dado
 */
public class ProtocolMsg {

	/**
	 * One map goes from opcode to message and the other from label to opcode, so a label reaches
	 * its message only through both maps.
	 */
	protected Map<Integer, Message> protocolOpType = new HashMap<>();
	protected Map<String, Integer> protocolLabel = new HashMap<>();

	/**
	 * Constructor. Crea al protocolo y lo inicializa
	 * 
	 * @param ms
	 *            Lista de mensajes de este protocolo
	 */
	public ProtocolMsg(Message... ms) {
		int aux;

		for (Message msg : ms) {
			aux = msg.getHeader().getTOp();
			protocolOpType.put(aux, msg);
			protocolLabel.put(msg.getLabel(), aux);
		}
	}

	/**
	 * Añade un mensaje al mapeo del protocolo dado.
	 * 
	 * @param m
	 *            Mensage a añadir.
	 */
	public void addMsg(Message m) {
		// A repeated opcode replaces the stored message, but the earlier label still maps to that
		// opcode.
		int aux = m.getHeader().getTOp();
		protocolOpType.put(aux, m);
		protocolLabel.put(m.getLabel(), aux);
	}

	/**
	 * Da acceso a un mensaje dado su openCode
	 * 
	 * @param o
	 *            Código de operación del mensaje
	 * @return el objeto mensaje al que se puede acceder del protocolo
	 */
	public Message getMsg(short o) {
		// The mask reads the short as unsigned, so (short)0xFFFF looks up key 65535, not -1.
		return protocolOpType.get(o & 0xffff);
	}

	/**
	 * Da acceso a un mensaje dado su openCode
	 * 
	 * @param o
	 *            opencode del mensaje
	 * @return el objeto mensaje al que se puede acceder del protocolo
	 */
	public Message getMsg(int o) {
		return protocolOpType.get(o);
	}

	/**
	 * An unknown label throws NullPointerException when the null Integer is unboxed.
	 */
	public int getOpTypeFromLabel(String label) {
		return protocolLabel.get(label).intValue();
	}

	/**
	 * An unknown opcode throws NullPointerException.
	 */
	public String getLabelFromOpType(int opType) {
		return protocolOpType.get(opType).getLabel();
	}

	/**
	 * Da acceso a un mensaje dado su label
	 * 
	 * @param l
	 *            etiqueta del mensaje
	 * @return el objeto mensaje al que se puede acceder del protocolo
	 */
	public Message getMsg(String l) {
		// Returns null for an unknown label.
		return protocolOpType.get(protocolLabel.get(l));
	}

	/**
	 * Determina si un mensaje o opcode existe en el protocolo dado
	 * 
	 * @param o
	 *            Código de operación del mensaje
	 * @return boolean si existe dicho mensaje en el protocolo
	 */
	public boolean hasMsg(short o) {
		return protocolOpType.containsKey(o & 0xffff);
	}

	/**
	 * Determina si un mensaje o opcode existe en el protocolo dado
	 * 
	 * @param o
	 *            Código de operación del mensaje
	 * @return boolean si existe dicho mensaje en el protocolo
	 */
	public boolean hasMsg(int o) {
		return protocolOpType.containsKey(o);
	}

	/**
	 * Determina si un mensaje dada su etiqueta existe en el protocolo dado
	 * 
	 * @param l
	 *            etiqueta del mensaje
	 * @return boolean si existe dicha etiqueta en el protocolo
	 */
	public boolean hasMsg(String l) {
		boolean ret = protocolLabel.containsKey(l);
		if (ret)
			protocolOpType.containsKey(protocolLabel.get(l));
		return ret;
	}

	/**
	 * Returns false for an unknown opcode, since null is never a SignedMessage.
	 */
	public boolean isSigned(int o) {

		return (protocolOpType.get(o) instanceof SignedMessage);
	}

	public boolean isSigned(String label) {
		return (protocolOpType.get(protocolLabel.get(label)) instanceof SignedMessage);
	}

	/**
	 * Proporciona una representación textual de los mensajes de un protocolo
	 * dado
	 * 
	 * @return la descripción textual del protocolo
	 */
	public String toString() {
		return String.format("mensajes del protocolo %s", new Object[] { this
				.getClass().getSimpleName() });
	}

	/**
	 * Proporciona una representación textual de los mensaje de un protocolo
	 * dado.
	 * 
	 * @param complete
	 *            especifica si se debe o no desplegar todo el protocolo
	 * @return la descripción textual del protocolo
	 */
	public String toString(boolean complete) {
		if (!complete)
			return toString();

		String ret = String.format("mensajes del protocolo %s ", new Object[] { this
				.getClass().getSimpleName() });
		Iterator<Integer> tOps = protocolOpType.keySet().iterator();
		// The count is taken from labels, so it can differ from the number of opcode entries
		// listed below. The listing order follows the HashMap and is unspecified.
		ret += String
				.format("con %d mensajes:%s", new Object[] {
						Integer.valueOf(protocolLabel.keySet().size()),
						Display.NL });
		while (tOps.hasNext()) {
			Message auxmsg = protocolOpType.get(tOps.next());
			// tOp is printed in decimal and in hex, so 0x52 prints as "82[0x52]".
			ret += String.format(
					"\tet:%s, tOp:%2d[0x%02x], fmt:%s%s",
					new Object[] {
							auxmsg.getLabel(),
							Short.valueOf(auxmsg.getHeader().getTOp()),
							Short.valueOf(auxmsg.getHeader().getTOp()),
							auxmsg.getFmt(), Display.NL });
		}
		return ret;
	}
}

/*
 * Holds the shared IES message catalogue as parallel arrays of labels, formats and opcodes, one
 * set for plain messages and one for signed ones, which subclasses read by index to build and
 * register messages.
 */
package org.valtavex.ies.protocol;

/**
 * Clase que proporciona acceso a los mensajes generales del protocolo IES
 */
public class BaseMsgBMc extends ProtocolMsg {

	/**
	 * Entry i of label, fmt and opCode describe one message, e.g. index 2 is PideCrtNvoFmt,
	 * 0x0050, "%s", so all three arrays must keep the same length and order.
	 */
	protected String label[] = { "LOGOUT", "IdAutMsg", "PideCrtNvoFmt",
			"IdFmaAleat", "LOGGED", "OprNoPermit", "TipoDesc" };
	protected String fmt[] = { "", "%s", "%s", "%s", "", "", "" };
	protected int opCode[] = { 0x0000, 0x0052, 0x0050, 0x004c, 0x00fd, 0x00cb,
			0x0032 };
	/**
	 * Index-aligned with fmtSig and opCodeSig; all three hold 19 entries.
	 */
	protected String labelSig[] = { "ConnUsr", "RevBrdcst", "AltaCrt",
			"RevCrt", "AltaCrtAut", "RevCrtAut", "IdUsuarioAleat",
			"CrtRevNoExiste", "CrtRevCad", "CrtYaRev", "CrtEnAlerta",
			"CrtNoExiste", "RegCrtNvoFmt", "AutNoConn", "CrtAceptado",
			"CrtRev", "CrtNoRev", "CrtRechazado", "LogoutAut" };
	protected String fmtSig[] = { "%s", "%l%s", "%s%s", "%s%s", "%s%s", "%s%s",
			"%s", "%l%s", "%l%s", "%l%s", "%l%s", "%l%s", "%d%l%l%l%s", "%l%s",
			"%l%s", "%l%s", "%l%s", "%l%s", "%d%l" };
	protected int opCodeSig[] = { 0x0010, 0x0013, 0x005a, 0x0059, 0x0056,
			0x0055, 0x00b7, 0x00b8, 0x00b9, 0x00ba, 0x00c1, 0x00c2, 0x00c3,
			0x00c5, 0x00cc, 0x00f1, 0x00f2, 0x00f3, 0x00ff };

	protected BaseMsgBMc() {
		// Starts with empty opcode and label maps, filled later through addMsg.
		super();
	}
}

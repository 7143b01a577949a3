package org.valtavex.ies.cxARA;

import java.io.IOException;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.ies.cx.exceptions.TimeoutExceededException;
import org.valtavex.ies.exceptionsHB.BufferTooSmallException;
import org.valtavex.ies.exceptionsHB.MismatchException;

/**
 * Elemento de conexión a la ARA entregado por el pool.
 *  
 *
 */
@Deprecated
public class BMcxARApoolElement extends BMcxARA{
	/**
	 * Descriptive label set by the pool. Only toString reads it here, so it plays no part in
	 * telling elements apart.
	 */
	private String myId;
	/**
	 * Genera una conexión controlada del server para la conexion 
	 * de parte del pool
	 * @param idSocket identificador del conector
	 */
	public BMcxARApoolElement(int idSocket) {
		super(idSocket);
	}
	public void incLetargo(){};
	public void resetLetargo(){};
	public int getLetargo(){return 0;};
	/**
	 * @param id Asigna el identificador del objeto.
	 */
	public void setId(String id) { myId=id; }
	/**
	 * @return Regresa el identificador del objeto.
	 */
	public String getId() { return myId; }
	/**
	 * initializing a one connection.
	 * @throws TimeoutExceededException El {@link TimeoutExceededException}
	 * @throws HEXFormatException el {@link HEXFormatException}
	 * @throws B64FormatException el {@link B64FormatException}
	 * @throws IOException el {@link IOException}
	 * @throws BMcriptoException el {@link BMcriptoException}
	 * @throws BufferTooSmallException el {@link BufferTooSmallException}
	 * @throws MismatchException el {@link MismatchException}
	 */
	public boolean iniPoolElement() throws MismatchException, BufferTooSmallException, 
	BMcriptoException, IOException, B64FormatException, HEXFormatException, 
	TimeoutExceededException{
		return true;
	}
	/**
	 * terminating the connection
	 */
	public boolean finPoolElement() {
		return true;
	}
	/**
	 * initializing the connection
	 */
	public boolean iniCX() {
		// Any failure, checked or unchecked, is logged and turned into false, so callers only see
		// a boolean. The message shows the exception's cause, which prints as null when there is
		// none; the full trace follows on BMdepccg.err.
		try {
			return super.iniCX();
		} catch (Exception e) {
			BMdepccg.errformat(2,this,"[idS:%d, s:%08x] en iniCX. Error al iniciar una instancia del pool <<%s>>",mySocket.getIdSocket(),miSesion,e.getCause())
					.println();
			e.printStackTrace(BMdepccg.err);
		}
		return false;
	}
	/**
	 * closing the connection
	 */
	public boolean finCX() {
		// Same handling as iniCX: errors end as false after being logged with the socket id and
		// session.
		try {
			return super.finCX();
		} catch (Exception e) {
			BMdepccg.errformat(2,this,"[idS:%d, s:%08x] en finCX. Error al iniciar una instancia del pool <<%s>>",mySocket.getIdSocket(),miSesion,e.getCause())
					.println();
			e.printStackTrace(BMdepccg.err);
		}
		return false;
	}
	/**
	 * set a priority of this connection
	 */
	public void setChosen() {	} 
	/**
	 * drop the priority of this connection
	 */
	public void dropChosen() {	} 
	/**
	 *  indicates if the connection is being used
	 *  @return {@code true} if the connection is in use, {@code false} whenever,
	 *  the connection is ready to be used.
	 */
	public boolean isInUse() { return mySocket.isConnected(); }
	/**
	 * Reports the socket's connection state, exactly as isInUse does; setChosen and dropChosen do
	 * not affect it.
	 */
	public boolean isChosen() { return mySocket.isConnected(); }
	
	/**
	 * Output spans three lines and nests the BMcxARA description before the pool id.
	 */
	public String toString(){
		return String.format("Información de el componente BMcxARA:\n\t%s\nIdentificador del elemento del pool:<<%s>>",
				super.toString(),myId);
	}
}

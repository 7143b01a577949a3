package org.valtavex.ies.cxARA.response;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Date;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.ParsingException;

/**
 * Une toda la información y respuesta de un consumo de servicio y el certificado de la APP SAN
 *
 */
public class StatusRequestResponse {
	/**
	 * Epoch fields hold seconds since 1970 in a signed int, so they reach at most 2,147,483,647.
	 * The Date getters widen to long before multiplying by 1000, so 2,000,000,000 becomes
	 * 2,000,000,000,000 ms without overflow.
	 */
	private int response;
	private short status;
	private int epochExp;
	private int epochReg;
	private int epochMsg;
	private X509CertificateBMc crt;
	private String SN;
	/**
	 * Only the three-argument constructor uses this. status is still 0 when read, so the four int
	 * fields become -1 while status itself stays 0, and crt and SN start as null.
	 */
	private StatusRequestResponse(){
		// status aún vale 0, así que todos quedan en -1
		this.response= this.epochMsg=this.epochExp=this.epochReg=this.status-1;
		crt=null;
		SN=null;
	}
	/**
	 * Crea un objeto de respuesta de estado de solicitud con todos los datos necesarios para vacarse y ser consultado.
	 * @param response Respuesta del servicio
	 * @param status	 Estatus del correo
	 * @param epochExp		ultima fecha de expiración por caducidad del correo
	 * @param epochReg		ultima fecha de registro del correo
	 * @param epochMsg		ultima fecha de envio de mensajes
	 * @param crtStr	 Certificado de la aplicación
	 * @throws BMcriptoException si no se pudo cargar el certificado
	 * @throws ParsingException si el certificado no es válido
	 */
	public StatusRequestResponse(int response, short status, int epochExp, int epochReg,int epochMsg, String crtStr) throws BMcriptoException, ParsingException {
		this.response=	 response;
		this.status	  =	 status;
		this.epochExp	  =  epochExp;
		this.epochReg	  =  epochReg;
		this.epochMsg	  =  epochMsg;
		// crtStr is turned into bytes with the platform default charset. A null crtStr throws
		// NullPointerException before anything is logged.
		this.crt		  =	 new X509CertificateBMc();
		// A load failure is logged and passed on to the caller.
		try {
			this.crt.load(new BufferedInputStream(new ByteArrayInputStream(crtStr.getBytes())));
		} catch (BMcriptoException e) {
			BMdepccg.errformat(2,this,"Error en la creación de este objeto debido a <<%s>>",e.getMessage());
			e.printStackTrace(BMdepccg.err);
			throw e;
		} catch (ParsingException e) {
			BMdepccg.errformat(2,this,"Error en la creación de este objeto debido a <<%s>>",e.getMessage());
			e.printStackTrace(BMdepccg.err);
			throw e;
		}
		SN=this.crt.getSerialNumber();
	}
	/**
	 * Crea un objeto de respuesta de estado de solicitud con todos los datos necesarios para recibirse y ser consultado.
	 * @param response Respuesta del servicio
	 * @param epochMsg		ultima fecha de envio de mensajes
	 * @param SN	 Número de Serie del correo
	 */
	public StatusRequestResponse(int response, int epochMsg,String SN) {
		// Starts from the -1 defaults and sets only response, epochMsg and SN. getCrt then returns
		// null, and the expiry and registration epochs stay -1.
		this();
		this.response=	 response;
		this.epochMsg	  =  epochMsg;
		this.SN		  =	 SN;
	}
	/**
	 * Regresa la respuesta del servicio
	 * @return respuesta del servicio
	 */
	public int getResponse() { return response; }
	/**
	 * Regresa el estado del correo
	 * @return estado del correo. 
	 */
	public short getStatus() { return status; }
	/**
	 * Regresa la última fecha de envío de mensajes.
	 * El numero de {@code epoch} alojado para 
	 * especificar el tiempo es el numero de segundos transcurrido desde
	 * {@code 1970-01-01T00:00:00Z} 
	 * @return última fecha de envío de mensajes
	 */
	public int getEpochMsg() { return epochMsg; }
	/**
	 * regresa a que fecha se programó expirar el correo.
	 * El numero de {@code epoch} alojado para 
	 * especificar el tiempo es el numero de segundos transcurrido desde
	 * {@code 1970-01-01T00:00:00Z} 
	 * @return regresa a que fecha se programó expirar el correo
	 */
	public int getEpochExp() { return epochExp; }
	/**
	 * Regresa a que fecha se registró el correo.
	 * El numero de {@code epoch} alojado para 
	 * especificar el tiempo es el numero de segundos transcurrido desde
	 * {@code 1970-01-01T00:00:00Z} 
	 * @return fecha de registro del correo 
	 */
	public int getEpochReg() { return epochReg; }
	/**
	 * regresa el tiempo en el que se convierte la fecha 
	 * @return última fecha de envío de mensajes
	 */
	public Date getDateMsg() { return new Date(epochMsg*1000L); }
	/**
	 * regresa el tiempo en el que se convierte la fecha 
	 * @return fecha de registro del correo 
	 */
	public Date getDateReg() { return new Date(epochReg*1000L); }
	/**
	 * regresa el tiempo en el que se convierte la fecha 
	 * @return fecha de expiración del correo 
	 */
	public Date getDateExp() { return new Date(epochExp*1000L); }
	/**
	 * Regresa el certificado actual del sistema
	 * @return certificado del sistema.
	 */
	public X509CertificateBMc getCrt() { return crt; }
	/**
	 * Regresa el Número de Serie del correo registrado
	 * @return número de serie del correo
	 */
	public String getSN() { return SN; }
}

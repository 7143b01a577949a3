package org.valtavex.ies.cxARA;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PublicKeyBMc;
import org.valtavex.ies.cx.exceptions.TimeoutExceededException;
import org.valtavex.ies.exceptionsHB.BufferTooSmallException;
import org.valtavex.ies.exceptionsHB.MismatchException;

/**
 * Esta clase permite crear las n conexiones al servicio de notificaciones y mantenerlas abiertas para responder a los desafios criptográficos
 * de la ARA y recibir las notificaciones que se deseen.
 *  
 *
 */
@Deprecated
public class BMcxARApool {
	/** Tiempo maximo de espera por todas and every operation that must be performed before an I/O exception is thrown. */
	private long mymilis;
	/** La llave privada con la que se firmará el nonce del desafío que emitirá la ARA */
	private PrivateKeyBMc usrcve;
	/** El número de serie del certificado con el cual contactarse */
	private String mySN;
	/** La llave pública del destinatario y de la cual se extrae el identificador del nodo y el puerto */
	private PublicKeyBMc cxpk;	
	/** This is the port number of the appplication layer */
	private int myPort;
	/** This is the [IPv4|IPv6]'s address where the ARA is running*/
	private String myipaddress;
	/**
	 * Static, so every pool in the JVM draws from the same counter. The first connection gets 1,
	 * and no two elements get the same number, whichever pool made them.
	 */
	private static AtomicLong secuencial=new AtomicLong();
	/**
	 * Either hash or hashName drives the signing choice. Both start set, and getConnection checks
	 * hash first, so SHA256 from BMidentifier is used until a setter clears it.
	 */
	private BMidentifier hash=BMidentifier.SHA256;
	private String hashName="SHA256";

	
	/**
	 * Inicia un pool con {@code n} conexiones con un tiempo de procesamiento
	 * inactivo de 600 segundos (10 minutos).
	 * @param n Número de conexiones que se desean tener en el pool.
	 */
	public BMcxARApool(int n){
		// Ten minutes of idle time by default. Delegating keeps the defaults for the later
		// arguments in one place.
		this(n,600);
	}
	/**
	 * Inicia un pool con {@code n} conexiones con un tiempo de procesamiento
	 * inactivo de s segundos.
	 * @param n Número de conexiones que se desean tener en el pool.
	 * @param s Tiempo inactivo máximo en segundos.
	 */	
	public BMcxARApool(int n, final long s){
		// Starts with a single initial connection.
		this(n,s,1);	
	}
	/**
	 * Inicia un pool con {@code n} conexiones con un tiempo de procesamiento
	 * inactivo de s segundos.
	 * @param n Número de conexiones que se desean tener en el pool.
	 * @param s Tiempo inactivo máximo en segundos.
	 * @param numIniConn número de conexiones que se deben iniciar automaticamente.
	 */	
	public BMcxARApool(int n, final long s, int numIniConn){
		// Zero or negative counts are raised to 1, so a pool always asks for at least one initial
		// connection.
		this(n,s,numIniConn <= 0 ? 1 : numIniConn, false);	
	}
	/**
	 * Inicia un pool con {@code n} conexiones con un tiempo de procesamiento
	 * inactivo de s segundos.
	 * @param n Número de conexiones que se desean tener en el pool.
	 * @param secs4KeepingConnection Time in seconds to keep the connection alive.
	 * @param numIniConn Número de conexiones exitosas que se deben iniciar
	 * @param hebra Levanta una hebra para monitoria y limpieza del pool
	 */	
	public BMcxARApool(int n, final long secs4KeepingConnection, int numIniConn, boolean hebra){
		// The clamp is repeated here for callers that use this constructor directly. The cleaning
		// interval is secs*10*1000. With 600 seconds that is 600,000 ms times ten, or 6,000,000,
		// with ten cycles.
		this(n,secs4KeepingConnection, numIniConn <= 0 ? 1 : numIniConn, hebra,secs4KeepingConnection*10*1000, 10);	
	}
	/**
	 * Cambia el tipo de algoritmo por el desado para la firma, siempre y cuando
	 * ya se el haya creado los sockets y se este trabajando en un ambiente 
	 * controlado. Se recomienda que para que mas tarde se convierta en el 
	 * siguiente tipo de firma.
	 * No se recomienda que sea usado, en caso, de que sea estrictamente 
	 * necesario se recomienda desarrollar pruebas.
	 * @param hash {@link BMidentifier} a usar.
	 * @see BMidentifier
	 */
	public void setHash4Signing(BMidentifier hash){ this.hash=hash; hashName=null;}
	/**
	 * Cambia el tipo de algoritmo por el desado para la firma, siempre y cuando
	 * ya se el haya creado los sockets y se este trabajando en un ambiente 
	 * controlado. Se recomienda que para que mas tarde se convierta en el 
	 * siguiente tipo de firma.
	 * No se recomienda que sea usado, en caso, de que sea estrictamente 
	 * necesario se recomienda desarrollar pruebas.
	 * @param hash nombre de la firma a usar.
	 * @see BMidentifier
	 */
	public void setHash4SigningByName(String hash){ hashName=hash; this.hash=null;}
	
	/**
	 * crea un pool de clientes
	 * @param n número de clientes a crear
	 * @param secs4KeepingConnection número de segundos que el administrador del pool se dormirá, 
	 * 		  para volver a ver  el comportamiento del pool.
	 * @param numIniConn numIniConn número de conexiones que se deben iniciar
	 * @param hebra Levanta una hebra para monitoria y limpieza del pool
	 * @param secs4CleaningUpConnection número de segundos que la conexión se mantendrá viva
	 * cuando se de un CicloInteligente  
	 * @param cicle4CleaningUpConnection número de ciclos que la conexión se mantendrá viva
	 * cuando se de un CicloInteligente  
	 */
	public BMcxARApool(int n, final long secs4KeepingConnection, int numIniConn, 
			boolean hebra, final long secs4CleaningUpConnection, final int cicle4CleaningUpConnection) {
	}
	/**
	 * Inicia el pool.
	 * @return siempre {@code 1}
	 * @throws TimeoutExceededException El {@link TimeoutExceededException}
	 * @throws HEXFormatException el {@link HEXFormatException}
	 * @throws B64FormatException el {@link B64FormatException}
	 * @throws IOException el {@link IOException}
	 * @throws BMcriptoException el {@link BMcriptoException}
	 * @throws BufferTooSmallException el {@link BufferTooSmallException}
	 * @throws MismatchException el {@link MismatchException}
	 */	
	public int iniPool() throws MismatchException, BufferTooSmallException, 
	BMcriptoException, IOException, B64FormatException, HEXFormatException, 
	TimeoutExceededException{
		return 1;
	}
	/**
	 * Termina el pool.
	 * @return siempre {@code true}
	 */
	public boolean finPool() {
		return true;
	}
	/**
	  * retorna una conexion del pool, pero esta deberá de ser 
	  * inicializada antes de ser usada
	  * @return conexión del pool
	 * @throws TimeoutExceededException El {@link TimeoutExceededException}
	 * @throws HEXFormatException el {@link HEXFormatException}
	 * @throws B64FormatException el {@link B64FormatException}
	 * @throws IOException el {@link IOException}
	 * @throws BMcriptoException el {@link BMcriptoException}
	 * @throws BufferTooSmallException el {@link BufferTooSmallException}
	 * @throws MismatchException el {@link MismatchException}
	  */
	public BMcxARApoolElement getConnection() throws MismatchException, BufferTooSmallException, 
	BMcriptoException, IOException, B64FormatException, HEXFormatException, 
	TimeoutExceededException{
		// Each call builds a fresh element. The pool neither reuses nor tracks it, so the caller
		// owns it and must start it itself.
		int ind=(int)secuencial.incrementAndGet();
		BMcxARApoolElement aux=new BMcxARApoolElement(ind);
		// Settings are read as they are at this moment. Reassigning a pool field afterwards leaves
		// elements already returned unchanged, and fields never set are passed on as null or 0.
		aux.setCxPK(this.cxpk);
		aux.setIP(this.myipaddress);
		aux.setPort(this.myPort);
		aux.setPrivateKey(this.usrcve);
		aux.setSN(this.mySN);
		aux.setTimeout(this.mymilis);
		// For example, the seventh element created in the JVM gets "adición de una nueva conexion
		// 7 a la ARA". The text carries only the number, not which pool made it.
		aux.setId(String.format("adición de una nueva conexion %d a la ARA",ind));
		// A non-null hash takes precedence. setHash4SigningByName nulls hash, so the name goes
		// through. After setHash4Signing(null) both are null, and the null name is what gets
		// passed on.
		if (hash != null){
			aux.setHash4Signing(hash);
		} else {
			aux.setHash4SigningByName(hashName);
		}
		return aux;
	}
	/**
	 * Asigna el tiempo de espera máximo entre la creación 
	 * y expiración del mensaje
	 * @param milis tiempo de vida 
	 * milisegundos
	 */
	public void setTimeout(long milis){mymilis=milis;}
	/**
	 * @return The timeout wit which the time ticket expires for that connection.
	 */
	public long getTimeout(){return mymilis;}
	/**
	 * Asigna la llave privada con la cual se firmará el nonce
	 * @param usrcve llave privada del usuario que iniciará el servicio
	 */
	public void setPrivateKey(PrivateKeyBMc usrcve){
		this.usrcve=usrcve;
	}
	/**
	 * Regresa la llave privada con la cual se firmará el nonce
	 * @return llave privada del usuario que iniciará el servicio
	 */
	public PrivateKeyBMc getPrivateKey(){
		return this.usrcve;
	}
	/**
	 * Asigna el número de serie del certificado del usuario
	 * @param SN  número de serie del certificado del usuario que iniciará el servicio
	 */
	public void setSN(String SN){
		this.mySN=SN;
	}
	/**
	 * Asigna el certificado con el cual se extraerá el número
	 * de serie del certificado del usuario
	 * @param usrcrt  Certificado del usuario que iniciará el servicio
	 */
	public void setSN(X509CertificateBMc usrcrt){
		// Throws NullPointerException when usrcrt is null, leaving the previous serial number in
		// place.
		this.mySN=usrcrt.getSerialNumber();
	}
	/**
	 * Regresa el número de serie del certificado del usuario
	 */
	public String getSN(){
		return this.mySN;
	}

	/**
	 * Asigna el certificado con el cual se extraerá la llave pública y GUID de la ARA
	 * @param cxcrt  Certificado del destinatario, ARA y Servicio de Aplicación de Notificación
	 */
	public void setCxPK(X509CertificateBMc cxcrt){
		// A new PublicKeyBMc is built on every call, so this field never holds the caller's
		// object.
		this.cxpk=new PublicKeyBMc(cxcrt);
	}
	/**
	 * Asigna una copia de la llave pública de la ARA
	 * @param cxpk  llave pública del destinatario, ARA y Servicio de Aplicación de Notificación
	 */
	public void setCxPK(PublicKeyBMc cxpk){
		// As with the certificate overload, the argument itself is not stored; a new PublicKeyBMc
		// is built from it.
		this.cxpk=new PublicKeyBMc(cxpk);
	}
	/**
	 * Regresa la llave pública de la ARA
	 */
	public PublicKeyBMc getCxPK(){
		// Returns the stored instance, not a copy; it is the same object getConnection hands to
		// each new element.
		return this.cxpk;
	}

	/**
	 * Assigns the port number where the SAN is listening
	 * @param pto port number
	 */
	public void setPort(int pto){myPort=pto;};
	/**
	 * Shows which is the port number where the SAN is listening
	 */
	public int getPort(){return myPort;};
	/**
	 * Address used in the communication or connection with the SAN or {@code null} 
	 * if we don't know where the SAN can listening. This address may be a domain 
	 * name or an IPv[46]'s address (in String format).
	 * 
	 * @param ipaddress IP address or {@code null} whenever is undesirable to indicate the address.
	 */
	public void setIP(String ipaddress){ myipaddress=ipaddress;}
	/**
	 * Address used in the communication or connection with the SAN or {@code null} 
	 * if we don't know where the SAN can listening. This address may be a domain 
	 * name or an IPv[46]'s address (in String format).
	 * 
	 * @return IP address or {@code null} whenever is undesirable to indicate the address.
	 */
	public String getIP(){ return myipaddress;}
	
}

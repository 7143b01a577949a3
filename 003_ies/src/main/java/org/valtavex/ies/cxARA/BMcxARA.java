package org.valtavex.ies.cxARA;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMidentifier;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.certificate.X509CertificateBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.cryption.AsymmetricDecryptionBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.B64FormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.BMcriptoException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.DeprecatedHash4SigningException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.exceptions.HEXFormatException;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PrivateKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.keys.PublicKeyBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.SignatureBMc;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.signature.VerificationBMc;
import org.valtavex.ies.Header;
import org.valtavex.ies.Message;
import org.valtavex.ies.SignedMessage;
import org.valtavex.ies.cx.exceptions.TimeoutExceededException;
import org.valtavex.ies.cx.exceptions.UnknownOpTypeException;
import org.valtavex.ies.cx.socket.SocketBMc;
import org.valtavex.ies.cxARA.response.StatusRequestResponse;
import org.valtavex.ies.exceptionsHB.BufferTooSmallException;
import org.valtavex.ies.exceptionsHB.MismatchException;
import org.valtavex.ies.exceptionsHB.NotReadyException;
import org.valtavex.ies.protocol.ARAprotocolmsg;

/**
* Esta clase implementa la conexión a la Autoridad de Registro y Autenticación
**/

public class BMcxARA {
	private String  Version = "BMcxARA version 2.4.0";
	
	//atributos principales
	private PrivateKeyBMc  usrcve;				// clave privada del usuario
	private PublicKeyBMc   cxpk;				// clave publica de la cx
	protected String         mySN;				// número de serie de usuario
	
	//atributos para la comunicación
	protected SocketBMc     mySocket;			// comunicación
	
	// atributos para formar el mensaje
	private SignatureBMc    mySign;				// para firmar el reto
	private VerificationBMc myVer;				// para verificar la respuesta del servicio
	private AsymmetricDecryptionBMc  myDec;		// para descifrar el reto
	private Coder           myCoder;			// base64 y dump
	
	// atributos para un mejor manejo de los mensajes
	private ARAprotocolmsg araMsg;				// el tipo mensaje
	private SignedMessage   mySigMsg;			// mensajes firmados
	private Message         myMsg;				// un mensaje a escribir o para leer
	/**
	 * Holds bytes read from the socket but not yet consumed as a message. Only the first myBlen
	 * bytes are valid, and myBlen stays below myBuffer.length. Because this and the message fields
	 * are shared state, calls on one instance must not overlap.
	 */
	protected byte[]          myBuffer;         // Acumulado de información
	protected int             myBlen;           // Cantidad de bytes acumulados
	
	/**
	 * Appears in the log lines as eight hex digits.
	 */
	protected long            miSesion;
	private long            initime;
	private boolean         autenticado;		// el último iniCX terminó con LOGGED
	private static SecureRandom secureRandom = new SecureRandom();
	/**
	 * Constructor default (con número de socket aleatorio)
	 */
	public BMcxARA() { 
		// Yields an id from 0 to 9999. Two instances can draw the same id.
		this(secureRandom.nextInt(10000));
	}
	/**
	 * Constructor con número de socket definido por el usuario.
	 * @param       idSocket    Número de socket asignado por el usuario
	 */
	public BMcxARA(int idSocket) {
		mySocket = new SocketBMc();
		mySocket.setIdSocket(idSocket);
		mySign = new SignatureBMc();
		myVer = new VerificationBMc();
		// Decryption takes Base64 input and returns raw bytes, which is the form iniCX signs.
		myDec = new AsymmetricDecryptionBMc( Coder.CODES.B64,  Coder.CODES.RAW );
		myCoder = new Coder();
		
		araMsg = new ARAprotocolmsg();

		// The fixed size caps the bytes pending at any moment; see the check in msgReady.
		myBuffer = new byte[32768]; //<- el buffer de los mensajes 
		myBlen = 0;
		// Must run after mySign and myVer exist. Signing and verification both start with the same
		// hash.
		setHash4Signing( BMidentifier.SHA256 );

		if( BMdepccg.getLevel() >= 4 )
		{
			BMdepccg.outformat(4, this, "%s", Version ).println();
		}
	}
	/**
	 * método para forzar el uso de una función hash determinada
	 * (ya sea por omisión o cuando los certificados del usuario o cx
	 * especifiquen otra)
	 * @param       hash        función hash
	 */
	public void setHash4Signing(BMidentifier hash) 
	{
		// Keeps the signing digest and the forced verification hash the same.
		mySign.setDigestAlgorithm( hash.getName() );
		myVer.forceUseHash4Verification( hash );
	}
	
	/**
	 * método para forzar el uso de una función hash determinada
	 * (ya sea por omisión o cuando los certificados del usuario o cx
	 * especifiquen otra)
	 * @param       hash        nombre de la función hash
	 */
	public void setHash4SigningByName(String hash)
	{
		// The signer always takes the name as given. The verifier changes only if a BMidentifier
		// name matches ignoring case, and the first match wins; otherwise it keeps its previous
		// hash.
		mySign.setDigestAlgorithm( hash );
		
		for( BMidentifier uno : BMidentifier.values() )
		{
			if( uno.getName().compareToIgnoreCase( hash )==0)
			{
				myVer.forceUseHash4Verification( uno );
				break;
			}
		}
	}
	/**
	 * Definición del tiempo de espera para considerar que la respuesta
	 * puede considerarse como no existente (pasa a ser un timeout)
	 * @param       milis       Milisegundos de espera
	 */
	public void setTimeout(long milis) { mySocket.setTimeout(milis); }
	/**
	 * Obtención de lo que se definió como el tiempo de espera para considerar
	 * que la respuesta puede considerarse como no existente (pasa a ser un 
	 * timeout)
	 * @return         Tiempo de espera definido en milisegundos
	 */
	public long getTimeout() { return mySocket.getTimeout(); }
	
	/**
	 * Objeto con el resultado de una petición de statusRequest.
	 * @param   SNs	número de serie del usuario del cual se requiere el estado del certificado
	 * @return	estado contenido en el objeto regresado
	 */
	public ArrayList<StatusRequestResponse> statusRequest(String... SNs)
	{
		// One request and at most one reply per serial number. Build failures, timeouts,
		// unverified or unexpected replies add nothing, so ret can be shorter than SNs and its
		// positions need not match the input. No arguments yields an empty list.
		int max = SNs.length;
		ArrayList<StatusRequestResponse> ret = new ArrayList<StatusRequestResponse>(max);
		
		int idxSN = 0;
		while( idxSN < max )
		{
			//***** paso 1
			myMsg = araMsg.getMsg("PideCrtNvoFmt");
			try 
			{
				myMsg.buildBody( SNs[idxSN] );
			} 
			catch (MismatchException e)
			{
				BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error en la construcción del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
				e.printStackTrace( BMdepccg.err );
				// A body that cannot be built skips this serial number without sending anything.
				++idxSN;
				continue;
			} 
			catch (BufferTooSmallException e)
			{
				BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error en la construcción del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
				e.printStackTrace( BMdepccg.err );
				++idxSN;
				continue;
			}

			//***** paso2
			mySocket.write(myMsg.getBytes());
			// Cleared so that the null check below means no message was obtained in this round.
			myMsg = null;

			long milisseg = System.currentTimeMillis();

			do 
			{
				try
				{
					myMsg = getMsg();
				} 
				catch (UnknownOpTypeException e) 
				{
					BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error UnknownOpTypeException en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
					e.printStackTrace( BMdepccg.err );
					break;
				}
				catch (IOException e)
				{
					BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error IOException en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
					e.printStackTrace( BMdepccg.err );
					break;
				}
				catch (TimeoutExceededException e)
				{
					BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error TimeoutExceededException en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
					e.printStackTrace( BMdepccg.err );
					break;
				}
				catch (Exception e)
				{
					BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error Exception en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
					e.printStackTrace( BMdepccg.err );
					break;
				}
				if( myMsg==null )
				{
					// milisseg bounds the whole wait for this serial number, while getMsg has its
					// own per-call timer. The loop ends on whichever expires first, or on any
					// exception from getMsg.
					if(System.currentTimeMillis() - milisseg < getTimeout() )
					{
						continue;
					}
					else
					{
						break;
						
					}
				}
				// myMsg is non-null here, since the null case continued or broke out above.
				int top = myMsg.getHeader().getTOp();
				// RevBrdcst messages can arrive between request and reply. They are discarded, and
				// waiting continues until the overall timeout.
				if( top == araMsg.getOpTypeFromLabel("RevBrdcst") )
				{
					if(System.currentTimeMillis() - milisseg < getTimeout() )
					{
						continue;
					}
					else
					{
						break;
					}
				}
				
				else if( top == araMsg.getOpTypeFromLabel("TipoDesc") 
					|| top == araMsg.getOpTypeFromLabel("OprNoPermit") )
				{
					BMdepccg.outformat(3, this, "[idS:%d, s:%08x]statusRequest: tipo de mensaje inesperado <<%s>>", mySocket.getIdSocket(), miSesion, myMsg.getLabel() ).println();
					break;
				}
				else if( top == araMsg.getOpTypeFromLabel("AutNoConn") 
					|| top == araMsg.getOpTypeFromLabel("CrtNoExiste") )
				{
					// This cast relies on araMsg building these types as SignedMessage. A
					// ClassCastException here is not caught and leaves statusRequest.
					mySigMsg = (SignedMessage)myMsg;

					try 
					{
						// A reply whose signature does not verify against cxpk is dropped
						// silently, so ret gets no entry for this serial number.
						if( mySigMsg.verMsg(myVer, cxpk) )
						{
							// Fields are read by position: a Long, then a String. A different body
							// layout raises a ClassCastException, which no catch in this branch
							// handles.
							long fechamsj = (Long)mySigMsg.atIndex(0);
							ret.add( new StatusRequestResponse(mySigMsg.getHeader().getTOp(), (int)fechamsj, (String)mySigMsg.atIndex(1)) );
						}
					} 
					catch (IOException e)
					{
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error IOException(en AutNoConn o CrtNoExiste) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					} 
					catch (B64FormatException e)
					{
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error B64FormatException(en AutNoConn o CrtNoExiste) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					} 
					catch (HEXFormatException e) 
					{
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error HEXFormatException(en AutNoConn o CrtNoExiste) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					} 
					catch (BMcriptoException e) 
					{
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error BMcriptoException(en AutNoConn o CrtNoExiste) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					}
					catch (MismatchException e) 
					{
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error MismatchException(en AutNoConn o CrtNoExiste) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					} 
					catch (NotReadyException e) 
					{
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error NotReadyExceptionen (en AutNoConn o CrtNoExiste) la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					}
					catch (DeprecatedHash4SigningException e) 
					{
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error Exception (en AutNoConn o CrtNoExiste) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					}
					// Only one reply is accepted per serial number; the loop then moves on to the
					// next one.
					break;
				}
				else if( top == araMsg.getOpTypeFromLabel("RegCrtNvoFmt") )
				{
					mySigMsg = (SignedMessage)myMsg;

					try 
					{
				        if( BMdepccg.debccg() && BMdepccg.getLevel() >= 35 )
				        {
						BMdepccg.outformat(35, this, "[idS:%d, s:%08x]statusRequest: Mensaje \"RegCrtNvoFmt\" leido. Primera parte (msg:%d, sig:%d, Blen:%d).", mySocket.getIdSocket(), miSesion, mySigMsg.getBodyLen(), mySigMsg.getSignedBodyLen(), myBlen).println();
						myCoder.dump("statusRequest: msj formado  > ", BMdepccg.out, mySigMsg.getBytes());
						BMdepccg.outformat(35, this, "[idS:%d, s:%08x]statusRequest: La firma es...(msg:%d, sig:%d, Blen:%d)", mySocket.getIdSocket(), miSesion, mySigMsg.getBodyLen(), mySigMsg.getSignedBodyLen(), myBlen).println();
						myCoder.dump("statusRequest: firma del msj> ", BMdepccg.out, mySigMsg.getSignature());
						BMdepccg.outformat(35, this, "[idS:%d, s:%08x]statusRequest: Mensaje escrito...", mySocket.getIdSocket(), miSesion).println();
				        }
						// Fields are read by position: an Integer, three Longs, then a String.
						// Cast failures end up in the generic Exception catch below.
						if( mySigMsg.verMsg(myVer, cxpk) )
						{
							int edo = (Integer)mySigMsg.atIndex(0);
							long fechaexp = (Long)mySigMsg.atIndex(1);
							long fechareg = (Long)mySigMsg.atIndex(2);
							long fechamsj = (Long)mySigMsg.atIndex(3);

							ret.add( new StatusRequestResponse(mySigMsg.getHeader().getTOp(), (short)edo, (int)fechaexp, (int)fechareg, (int)fechamsj, (String)mySigMsg.atIndex(4)) );
						}
					} catch (IOException e)
					{
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error IOException(en RegCrtNvoFmt) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					} catch (B64FormatException e) {
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error B64FormatException(en RegCrtNvoFmt) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					} catch (HEXFormatException e) {
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error HEXFormatException(en RegCrtNvoFmt) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					} catch (BMcriptoException e) {
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error BMcriptoException(en RegCrtNvoFmt) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					} catch (MismatchException e) {
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error MismatchException(en RegCrtNvoFmt) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					} catch (NotReadyException e) {
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error NotReadyException(en RegCrtNvoFmt) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					} catch (Exception e) {
						BMdepccg.errformat(2, this, "[idS:%d, s:%08x]statusRequest: Error Exception(en RegCrtNvoFmt) en la obtención del mensaje <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
						e.printStackTrace( BMdepccg.err );
					}
					break;
				}
				else if(System.currentTimeMillis() - milisseg < getTimeout() )
				{
					continue;
				}
				else
				{
					break;
				}
			} while(true);
			// Runs after every exit from the reply loop, including errors, so each serial number
			// is tried exactly once.
			++idxSN;
		}
		
		return ret;
 	}
	/**
	 * Envía el aviso de desconexión al servicio y cierra el socket si está conectado.
	 */
	public boolean finCX()
	{
		if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 )
	        {
			BMdepccg.outformat(5, this, "dentro del método finCX").println();
	        }
		//***** paso 1
		myMsg = araMsg.getMsg("LOGOUT");
		try 
		{
			// LOGOUT is built without a body and sent unsigned.
			myMsg.buildBody();
		} 
		catch (MismatchException e)
		{
			BMdepccg.errformat(3, this, "[idS:%d, s:%08x]finCX: Excepcion inesperada <<%s>>.", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
			e.printStackTrace( BMdepccg.err );
			return false;
		} 
		catch (BufferTooSmallException e)
		{
			BMdepccg.errformat(3, this, "[idS:%d, s:%08x]finCX: Excepcion inesperada <<%s>>.", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
			e.printStackTrace( BMdepccg.err );
			return false;
		}
		//***** paso2
		mySocket.write( myMsg.getBytes() );
		if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 )
	        {
			BMdepccg.outformat(5, this, "[idS:%d, s:%08x]finCX: mensaje de aviso de desconexión enviado al servidor.", mySocket.getIdSocket(), miSesion).println();
	        }
		if( mySocket.isConnected() )
		{
			BMdepccg.outformat(5, this, "[idS:%d, s:%08x]finCX: por desconectarse del servidor.", mySocket.getIdSocket(), miSesion).println();
			mySocket.disconnect();
			return true;
		}
		// Returns true whether or not a disconnect was needed. Only a failure to build the message
		// gives false.
		return true;
	}
	
	/**
	 * Connects and authenticates in a fixed order: send ConnUsr signed with usrcve, receive
	 * IdUsuarioAleat, verify it with cxpk, decrypt the challenge, sign it, send IdFmaAleat, then
	 * wait for LOGGED. setPrivateKey, setSN and setCxPK must be called first. Timeouts and I/O
	 * errors from getMsg propagate to the caller.
	 */
	public boolean iniCX() 
		throws MismatchException,
			BufferTooSmallException,
			BMcriptoException,
			IOException,
			B64FormatException,
			HEXFormatException,
			TimeoutExceededException
	{
		if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 )
	        {
			BMdepccg.outformat(5, this, "dentro del método iniCX").println();
	        }
		// 1> Si no hay una conexión previa autenticada, entonces se hace tal conexión.
		//    En cualquier otro caso se le indica al usuario que ya está conectado.
		if( mySocket.isConnected() )
		{
			if( autenticado )
				return true;
			mySocket.disconnect();
		}
		autenticado = false;
		myBlen = 0;		// nada de lo leído en una conexión anterior
		if( !mySocket.connect() )
		{
			BMdepccg.errformat(3, this, "iniCX: No se pudo efectuar la conexión").println();
			BMdepccg.outformat(3, this, "iniCX: No se pudo efectuar la conexión").println();
			return false;
		}
		// 2.1> Conformación del mensaje de CX a la ARA
		if( BMdepccg.debccg() && BMdepccg.getLevel() >= 2 )
		{
			BMdepccg.outformat(2, this, "iniCX: por conformar el mensaje (nivel de debug[%b]:%d)", BMdepccg.debccg(), BMdepccg.getLevel()).println();
		}
		mySigMsg = (SignedMessage) araMsg.getMsg("ConnUsr");
		mySigMsg.buildBody(mySN);
		// The signature covers the body just built, so buildBody must come first.
		mySigMsg.signMsg(mySign, usrcve);
		
		if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 )
		{
			BMdepccg.outformat(5, this, "iniCX: El mensaje a escribir es:").println();
			myCoder.dump("iniCX> ", BMdepccg.out,mySigMsg.getBytes());
			myCoder.dump("iniCX> ", BMdepccg.out,mySigMsg.getSignature());
		}
		//   2.2> Envío del mensaje hacia el servicio mediante el socket.
		mySocket.write(mySigMsg.getBytes());
		mySocket.write(mySigMsg.getSignature());
		if( !mySocket.isConnected() )
		{
			BMdepccg.errformat(3, this, "iniCX: Desconexión por parte del servicio.").println();
			BMdepccg.outformat(3, this, "iniCX: Desconexión por parte del servicio.").println();
			return false;
		}
		// 3> Lectura de llegada del reto (IdUsuarioAleat) por parte de la ARA.
		mySigMsg = null;
		try {
			mySigMsg = (SignedMessage) getMsg();
		} catch (UnknownOpTypeException e) {
                    if( BMdepccg.debccg() && BMdepccg.getLevel() >= 2 )
                    {
			if( mySigMsg!=null)
			{
				if( mySigMsg.getBytes()!=null && BMdepccg.getLevel() >= 4 )
				{
					myCoder.dump("A la espera del reto> ", BMdepccg.out, mySigMsg.getBytes());
				}
				if( mySigMsg.getSignature()!=null && BMdepccg.getLevel() >= 4 )
				{
					myCoder.dump("      firma del reto> ", BMdepccg.out, mySigMsg.getSignature());
				}
			}
			BMdepccg.outformat(3, this, "iniCX: Tipo de dato fuera del protocolo de comunicación <<%s>>", e.getMessage()).println();
			BMdepccg.errformat(3, this, "iniCX: Tipo de dato fuera del protocolo de comunicación <<%s>>", e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
                    }
			return false;
		}
		if( mySigMsg == null )
		{
			BMdepccg.errformat(3, this, "iniCX: Desconexión por parte del servicio durante la espera del reto.").println();
			BMdepccg.outformat(3, this, "iniCX: Desconexión por parte del servicio durante la espera del reto.").println();
			// The connection is dropped here because no challenge arrived.
			mySocket.disconnect();
			return false;
		}
		// 4> Verificación del tipo de mensaje del protocolo
		if( mySigMsg.getHeader().getTOp() != araMsg.getOpTypeFromLabel("IdUsuarioAleat") )
		{
			int top = mySigMsg.getHeader().getTOp();
			int topesp = araMsg.getOpTypeFromLabel("IdUsuarioAleat");
			BMdepccg.outformat(3, this, "iniCX: Tipo de operación del protocolo de comunicación fuera de secuencia <<%d[%02x]:%s>>, se esperaba <<%d[%02x]:IdUsuarioAleat>>", top, top, mySigMsg.getLabel(), topesp, topesp).println();
			BMdepccg.errformat(3, this, "iniCX: Tipo de operación del protocolo de comunicación fuera de secuencia <<%d[%02x]:%s>>, se esperaba <<%d[%02x]:IdUsuarioAleat>>", top, top, mySigMsg.getLabel(), topesp, topesp).println();
			return false;
		}

		// 5.1> Verificación de la firma del mensaje IdUsuarioAleat
		try 
		{
			// The challenge is only used after the service's signature checks out with cxpk. Any
			// exception from verification counts as failure.
			if( !mySigMsg.verMsg(myVer, cxpk) )
			{
				BMdepccg.outformat(3, this, "iniCX: No se verificó la firma del servicio.").println();
				BMdepccg.errformat(3, this, "iniCX: No se verificó la firma del servicio.").println();
				return false;
			}
		} catch (Exception ex) 
		{
			BMdepccg.outformat(3, this, "iniCX: excepción al verificar la firma <<%s::%s>>.", ex.getMessage(), ex.toString()).println();
			BMdepccg.errformat(3, this, "iniCX: excepción al verificar la firma <<%s::%s>>.", ex.getMessage(), ex.toString()).println();
			return false;
		}
		// 5.2.b> Obtención del reto desencriptado con la clave privada del usuario
		byte[] reto = null;
		try 
		{
			if( !mySigMsg.hasNext() )
			{
				BMdepccg.outformat(3, this, "iniCX: No se envió el reto.").println();
				BMdepccg.errformat(3, this, "iniCX: No se envió el reto.").println();
				return false;
			}
			// The encrypted challenge is the first field of the message. myDec was built to take
			// Base64 input and give raw output.
			String retoCifrado =  (String) mySigMsg.next();

			reto = myDec.doIt(usrcve, retoCifrado.getBytes() );

			if( reto==null )
			{
				BMdepccg.outformat(2, this, "iniCX: El reto no se pudo descifrar y el cifrado tiene una longitud de %d <<%s>>", retoCifrado!=null?retoCifrado.length():-1, retoCifrado).println();
				BMdepccg.errformat(2, this, "iniCX: El reto no se pudo descifrar y el cifrado tiene una longitud de %d <<%s>>", retoCifrado!=null?retoCifrado.length():-1, retoCifrado).println();
				return false;
			}
			BMdepccg.outformat(5, this, "iniCX: El reto se pudo descifrar y tiene una longitud de %d", reto.length).println();
		} catch (Exception e) 
		{
			BMdepccg.errformat(2, this, "iniCX: error al decifrar el reto <<%s>>", e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			return false;
		}

		myMsg = araMsg.getMsg("IdFmaAleat");
		// The reply is the decrypted challenge signed with usrcve, which shows the service that
		// the user holds the private key.
		myMsg.buildBody(new String(mySign.doIt(usrcve, reto)));
		mySocket.write(myMsg.getBytes());
		
		if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 )
		{
			BMdepccg.outformat(5, this, "El mensaje a escribir es:").println();
			myCoder.dump("iniCX> ", BMdepccg.out,myMsg.getBytes());
		}
		if( !mySocket.isConnected() )
		{
			BMdepccg.errformat(3, this, "iniCX: Desconexión después de enviar el reto, por parte del servicio.").println();
			BMdepccg.outformat(3, this, "iniCX: Desconexión después de enviar el reto, por parte del servicio.").println();
			return false;
		}
		// espera por el LOGGED, si es que no se tuvo un timeout
		myMsg = null;
		try {
			myMsg = getMsg();
		} catch (UnknownOpTypeException e) {
			BMdepccg.outformat(3, this, "iniCX: Tipo de dato fuera del protocolo de comunicación <<%s>>", e.getMessage()).println();
			BMdepccg.errformat(3, this, "iniCX: Tipo de dato fuera del protocolo de comunicación <<%s>>", e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			return false;
		}
		if( myMsg == null )
		{
			BMdepccg.errformat(3, this, "iniCX: Desconexión por parte del servicio durante la espera del LOGGED.").println();
			BMdepccg.outformat(3, this, "iniCX: Desconexión por parte del servicio durante la espera del LOGGED.").println();
			// The connection is dropped here because no LOGGED arrived.
			mySocket.disconnect();
			return false;
		}

		// Only LOGGED completes the login. Any other type returns false and leaves the socket
		// connected, to be closed by the next iniCX.
		if( myMsg.getHeader().getTOp() != araMsg.getOpTypeFromLabel("LOGGED") )
		{
			int top = myMsg.getHeader().getTOp();
			int topesp = araMsg.getOpTypeFromLabel("LOGGED");
			BMdepccg.outformat(3, this, "iniCX: Tipo de operación del protocolo de comunicación fuera de secuencia <<%d[%02x]:%s>>, se esperaba <<%d[%02x]:LOGGED>>", top, top, myMsg.getLabel(), topesp, topesp).println();
			BMdepccg.errformat(3, this, "iniCX: Tipo de operación del protocolo de comunicación fuera de secuencia <<%d[%02x]:%s>>, se esperaba <<%d[%02x]:LOGGED>>", top, top, myMsg.getLabel(), topesp, topesp).println();
			return false;
		}
		autenticado = true;
		return true;
	}
	/**
	 * Método que se encarga de procesar lo llegado por el socket para tratarlo como
	 * un mensaje de aplicación del procolo. Espera hasta tener un mensaje completo
	 * (identificado por su encabezado) o hasta exceder el tiempo de espera.
	 * @return	un objeto Message o su tipo extendido con toda al información necesaria,
	 * 			o null ante un error inesperado
	 * @throws UnknownOpTypeException
	 * @throws IOException
	 * @throws TimeoutExceededException
	 */
	private Message getMsg() throws UnknownOpTypeException, IOException, TimeoutExceededException
	{
		if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 )
		{
			BMdepccg.outformat(15, this, "[idS:%d, s:%08x] entrando al método getMsg con Blen:%d", mySocket.getIdSocket(), miSesion, myBlen ).println();
			BMdepccg.errformat(15, this, "[idS:%d, s:%08x] entrando al método getMsg con Blen:%d", mySocket.getIdSocket(), miSesion, myBlen ).println();
		}
		initime = System.currentTimeMillis();
		if( BMdepccg.debccg() && BMdepccg.getLevel() >= 15 )
		{
			BMdepccg.outformat(5, this, "[idS:%d, s:%08x] dentro del método getMsg después de initime con Blen: %d", mySocket.getIdSocket(), miSesion, myBlen ).println();
			BMdepccg.errformat(5, this, "[idS:%d, s:%08x] dentro del método getMsg después de initime con Blen: %d", mySocket.getIdSocket(), miSesion, myBlen ).println();
		}
		int lmsg       = 0;
		int top        = 0;

		while( !msgReady() )
		{
			long fintime = System.currentTimeMillis();
			if( BMdepccg.debccg() && BMdepccg.getLevel() >= 15 )
			{
				BMdepccg.outformat(5, this, "[idS:%d, s:%08x] dentro del método getMsg en ciclo para msgReady con Blen: %d", mySocket.getIdSocket(), miSesion, myBlen ).println();
				BMdepccg.errformat(5, this, "[idS:%d, s:%08x] dentro del método getMsg en ciclo para msgReady con Blen: %d", mySocket.getIdSocket(), miSesion, myBlen ).println();
			}
			// Same timeout rule as in msgReady: the socket is disconnected and
			// TimeoutExceededException is thrown. The limit applies per getMsg call.
			if( (fintime - initime) > getTimeout()  )
			{
				if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 )
				{
					BMdepccg.outformat(5, this, "[idS:%d, s:%08x] dentro del método getMsg con el tiempo excedido (%d)>(%d)", mySocket.getIdSocket(), miSesion, fintime - initime, getTimeout() ).println();
					BMdepccg.errformat(5, this, "[idS:%d, s:%08x] dentro del método getMsg con el tiempo excedido (%d)>(%d)", mySocket.getIdSocket(), miSesion, fintime - initime, getTimeout() ).println();
				}
				if( mySocket.isConnected() )
					mySocket.disconnect();
				throw new TimeoutExceededException( String.format("Tiempo en milisegundos excedido (%d)>(%d)", (fintime-initime), getTimeout()) );
			}
		}
		try {
			top = Header.getTOp( myBuffer );
			// Each frame is a 4-byte header followed by a body whose length Header.getLB reads
			// from that header. The full frame is therefore LB + 4 bytes. For example, LB = 120
			// gives lmsg = 124; with myBlen = 200, the 76 bytes after it are kept.
			lmsg  = Header.getLB( myBuffer ) + Header.sizeH; //cabecera y lb de la cabecera.
			if( araMsg.hasMsg(top) )
			{
				if( araMsg.isSigned(top) )
				{
					if( BMdepccg.debccg() && BMdepccg.getLevel() > 5 )
					{
						BMdepccg.outformat(5, this, "[idS:%d, s:%08x] En getMsg, el mensaje es uno firmado [L:%d, l:%d, tOp:%02x (%d)]", mySocket.getIdSocket(), miSesion, myBlen, lmsg, top, top ).println();
					}
					SignedMessage tmpsig = (SignedMessage)araMsg.getMsg(top);
					// The body is parsed from offset 4, just past the header. This must happen
					// before the arraycopy below, because that shift overwrites the start of
					// myBuffer.
					tmpsig.buildBody( myBuffer, Header.sizeH );
					// se recorre al inicio lo que resta del búfer después del mensaje
					System.arraycopy( myBuffer, lmsg, myBuffer,   0, myBlen - lmsg );
					myBlen -= lmsg;
					if( BMdepccg.debccg() && BMdepccg.getLevel() > 5 )
					{
						BMdepccg.outformat(5, this, "[idS:%d, s:%08x] En getMsg, longitud resultante %d", mySocket.getIdSocket(), miSesion, myBlen ).println();
					}
					return tmpsig;
				}
				else
				{
					if( BMdepccg.debccg() && BMdepccg.getLevel() > 5 )
					{
						BMdepccg.outformat(5, this, "[idS:%d, s:%08x] En getMsg, el mensaje es sin firma [L:%d, l:%d, tOp:%02x (%d)]", mySocket.getIdSocket(), miSesion, myBlen, lmsg, top, top ).println();
					}
					Message tmpmsg = araMsg.getMsg(top);
					tmpmsg.buildBody( myBuffer, Header.sizeH );
					System.arraycopy( myBuffer, lmsg, myBuffer,   0, myBlen - lmsg );
					myBlen -= lmsg;
					if( BMdepccg.debccg() && BMdepccg.getLevel() > 5 )
					{
						BMdepccg.outformat(5, this, "[idS:%d, s:%08x] En getMsg, longitud resultante %d", mySocket.getIdSocket(), miSesion, myBlen ).println();
					}
					return tmpmsg;
				}
			}
			else
			{
				// The frame of an unknown operation type is dropped before throwing, so that the
				// next getMsg starts at the frame after it.
				System.arraycopy( myBuffer, lmsg, myBuffer,   0, myBlen - lmsg );
				myBlen -= lmsg;
				throw new UnknownOpTypeException( String.format("Tipo desconocido %d [0x%02x]", top, top & 0xff ) );
			}
		} catch (BufferTooSmallException e)
		{
			// aqui no se llega a pasar porque el myBlen incluye desde un inicio
			// el tamaño del encabezado
			BMdepccg.errformat(1, this, "[idS:%d, s:%08x] Excepción inesperada <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage() ).println();
			 e.printStackTrace( BMdepccg.err );
		}
		// Reached only when BufferTooSmallException was caught, so callers must treat null as "no
		// message".
		return null;
	}
	private boolean msgReady() throws IOException, TimeoutExceededException
	{
		byte[] auxbuf = null;
		int    lmsg   = 0;
		int    lcdb   = 0;
		
		if( BMdepccg.debccg() && BMdepccg.getLevel() > 5 )
		{
			BMdepccg.outformat(5, this, "[idS:%d, s:%08x] dentro del método msgReady con myBlen:%d", mySocket.getIdSocket(), miSesion, myBlen ).println();
		}
		// Bytes already buffered are checked before reading the socket. A second frame left over
		// from the previous shift is returned without waiting for new data.
		if( myBlen >= Header.sizeH )
		{
			try 
			{
				lmsg = Header.getLB( myBuffer );
				lcdb = lmsg + Header.sizeH;
				if( lcdb <= myBlen ) 
					return true;
			} catch (BufferTooSmallException e)
			{
				// aqui no se llega a pasar porque el myBlen incluye desde un inicio
				// el tamaño del encabezado
				BMdepccg.errformat(1, this, "[idS:%d, s:%08x] msgReady: Excepción inesperada <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage() ).println();
				 e.printStackTrace( BMdepccg.err );
			}
		}
		if( BMdepccg.debccg() && BMdepccg.getLevel() > 5 )
		{
			BMdepccg.outformat(5, this, "[idS:%d, s:%08x] msgReady, por leer del socket. actualmente Blen:%d", mySocket.getIdSocket(), miSesion, myBlen ).println();
		}
		auxbuf = mySocket.read();
		// A null read is not fatal while time remains. The timeout is measured from initime, which
		// getMsg resets on every call, not from when the request was sent.
		if( auxbuf==null )
		{
			BMdepccg.errformat(3, this, "[idS:%d, s:%08x] msgReady: Sin lectura de datos.", mySocket.getIdSocket(), miSesion ).println();
			BMdepccg.outformat(3, this, "[idS:%d, s:%08x] msgReady: Sin lectura de datos.", mySocket.getIdSocket(), miSesion ).println();
			long fintime = System.currentTimeMillis();
			if( (fintime - initime) > getTimeout()  )
			{
				BMdepccg.errformat(3, this, "[idS:%d, s:%08x] msgReady: Tiempo en milisegundos excedido (%d)>(%d)", mySocket.getIdSocket(), miSesion, fintime - initime, getTimeout() ).println();
				BMdepccg.outformat(3, this, "[idS:%d, s:%08x] msgReady: Tiempo en milisegundos excedido (%d)>(%d)", mySocket.getIdSocket(), miSesion, fintime - initime, getTimeout() ).println();
				// On timeout the socket is closed before throwing, so the caller has to call iniCX
				// again before any further exchange.
				if( mySocket.isConnected() )
					mySocket.disconnect();
				throw new TimeoutExceededException( String.format("[idS:%d, s:%08x] Tiempo en milisegundos excedido (%d)>(%d)", mySocket.getIdSocket(), miSesion, (fintime-initime), getTimeout()) );
			}
			return false;
		}

		try {
		        if( BMdepccg.debccg() && BMdepccg.getLevel() >= 35 )
		        {
			BMdepccg.outformat(35, this, "[idS:%d, s:%08x] msgReady: Mensaje leido del socket (%d).", mySocket.getIdSocket(), miSesion, auxbuf.length ).println();
			myCoder.dump("["+getClass().getSimpleName()+"]msj del socket> ", BMdepccg.out, auxbuf );
			BMdepccg.outformat(35, this, "[idS:%d, s:%08x] msgReady: Mensaje escrito...", mySocket.getIdSocket(), miSesion).println();
		        }
		} catch (IOException e)
		{
			BMdepccg.errformat(1, this, "[idS:%d, s:%08x] msgReady: Excepcion al leer un mensaje del socket <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			return false;
		}
		if( BMdepccg.debccg() && BMdepccg.getLevel() > 35 ) BMdepccg.outformat(35, this, "[idS:%d, s:%08x] msgReady, %d bytes leidos del socket.", mySocket.getIdSocket(), miSesion, auxbuf.length ).println();
		// With >=, the accumulated data must stay strictly below myBuffer.length (32768). At most
		// 32767 bytes can be pending, and a larger frame always ends in an IOException.
		if( auxbuf.length+myBlen >= myBuffer.length )
		{
			BMdepccg.errformat(3, this, "[idS:%d, s:%08x] msgReady: La información excede el tamaño permitido[%d >= %d].", mySocket.getIdSocket(), miSesion, (auxbuf.length+myBlen), myBuffer.length ).println();
			BMdepccg.outformat(3, this, "[idS:%d, s:%08x] msgReady: La información excede el tamaño permitido[%d >= %d].", mySocket.getIdSocket(), miSesion, (auxbuf.length+myBlen), myBuffer.length ).println();
			throw new IOException( String.format("la longitud de la información (%d) excede a la del búfer (%d)", (auxbuf.length+myBlen), myBuffer.length) );
		}
		BMdepccg.outformat(35, this, "[idS:%d, s:%08x] msgReady: La información [aux:%s, Blen: %d, Buff: %s].", mySocket.getIdSocket(), miSesion, auxbuf==null?"nulo":auxbuf.length,  myBlen, myBuffer==null?"nulo":myBuffer.length ).println();
		BMdepccg.errformat(35, this, "[idS:%d, s:%08x] msgReady: La información [aux:%s, Blen: %d, Buff: %s].", mySocket.getIdSocket(), miSesion, auxbuf==null?"nulo":auxbuf.length,  myBlen, myBuffer==null?"nulo":myBuffer.length ).println();
		// se lee la información recién leida en el búfer general
		System.arraycopy(auxbuf, 0, myBuffer, myBlen, auxbuf.length);
		myBlen += auxbuf.length;
		// Fewer than 4 bytes means the header itself is incomplete. Returning false makes getMsg
		// loop and read again.
		if( myBlen < Header.sizeH )
		{
			BMdepccg.outformat(35, this, "[idS:%d, s:%08x] msgReady: Encabezado incompleto (%d bytes leídos).", mySocket.getIdSocket(), miSesion, myBlen ).println();
			return false;
		}
		try {
			lmsg = Header.getLB( myBuffer );
			lcdb = lmsg + Header.sizeH;
			// The header is complete but the body is not. getMsg keeps reading until lmsg + 4
			// bytes are present or its timeout fires.
			if( lcdb > myBlen )
			{
				BMdepccg.outformat(35, this, "[idS:%d, s:%08x] msgReady: Cuerpo incompleto (%d bytes leidos, %d+4 esperados).", mySocket.getIdSocket(), miSesion, myBlen, lmsg ).println();
				return false;
			}
		} catch (BufferTooSmallException e)
		{
			// aqui no se llega a pasar porque el myBlen incluye desde un inicio
			// el tamaño del encabezado
			BMdepccg.errformat(1, this, "[idS:%d, s:%08x] msgReady: Excepción inesperada <<%s>>", mySocket.getIdSocket(), miSesion, e.getMessage() ).println();
			 e.printStackTrace( BMdepccg.err );
		}
		if( BMdepccg.debccg() && BMdepccg.getLevel() > 35 )
		{
                    try {
			BMdepccg.outformat(35, this, "[idS:%d, s:%08x] elementos del mensaje: longitud esperada del mensaje=%d, myBlen=%d, longitud de la información leida:%d", mySocket.getIdSocket(), miSesion, lmsg, myBlen, auxbuf.length ).println();
			BMdepccg.outformat(35, this, "[idS:%d, s:%08x] información recien leida del búfer:", mySocket.getIdSocket(), miSesion ).println();
			myCoder.dump("["+getClass().getSimpleName()+"]msj del socket> ", BMdepccg.out, auxbuf );
                    } catch( Exception nex )
                    {
                            BMdepccg.outformat(4, this, "[idS:%d, s:%08x] Error al desplegar el contenido del búfer recien leído", mySocket.getIdSocket(), miSesion).println();
                            nex.printStackTrace( BMdepccg.out );
                    }

			BMdepccg.outformat(35, this, "[idS:%d, s:%08x] información acumulada (Blen:%d):", mySocket.getIdSocket(), miSesion, myBlen ).println();
			try {
				byte[] temporal = new byte[myBlen];
				System.arraycopy(myBuffer, 0, temporal, 0, myBlen);
				myCoder.dump("["+getClass().getSimpleName()+"]msj acumulado> ", BMdepccg.out, temporal );
			} catch (IOException e) {
				BMdepccg.outformat(3, this, "[idS:%d, s:%08x] Error al desplegar el contenido de la información acumulada", mySocket.getIdSocket(), miSesion ).println();
				e.printStackTrace( BMdepccg.out );
				BMdepccg.errformat(3, this, "[idS:%d, s:%08x] Error al desplegar el contenido de la información acumulada", mySocket.getIdSocket(), miSesion ).println();
				e.printStackTrace( BMdepccg.err );
			}
		}
		return true;
	}
	/** 
	 * método para definir la clave privada del usuario
	 * @param usrcve        clave privada del usuario
	 */
	public void setPrivateKey(PrivateKeyBMc usrcve)  { this.usrcve = usrcve; }
	
	public PrivateKeyBMc getPrivateKey() { return usrcve; }
	
	/** 
	 * método para definir el identificador del usuario, el que se define como
	 * número de serie del certificado
	 * @param SN        número de serie del usuario
	 */
	public void setSN(String SN) { mySN = SN; }
	/** 
	 * método para definir el identificador del usuario, el que se define como
	 * número de serie del certificado
	 * @param usrcrt        certificado del usuario
	 */
	public void setSN(X509CertificateBMc usrcrt) { mySN = usrcrt.getSerialNumber(); }
	/**
	 * método para obtener el número de serie del certificado
	 * @return      el número de serie o identificador de usuario previamente definido
	 */
	public String getSN()   { return mySN; }
	/**
	 * método para la identificación del certificado de la cx
	 * @param cxcrt	certificado de la cx para la verificacion
	 */
	public void setCxPK(X509CertificateBMc cxcrt)
	{
		// The key is taken from the certificate of the service and used by every verMsg call.
		cxpk = new PublicKeyBMc(cxcrt);
	}
	public void setCxPK(PublicKeyBMc cxpk)
	{
		// The given key is wrapped in a new PublicKeyBMc instead of being stored as is.
		this.cxpk = new PublicKeyBMc(cxpk);
	}
	/**
	 * Método complementario del setCxPK
	 * @return	La clave pública definida previamente
	 */
	public PublicKeyBMc getCxPK()                       { return cxpk;                             }
	
	/**
	 * Permite definir el número de puerto donde escucha la autoridad de registro
	 * @param pto	número de puerto de escucha.
	 */
	public void setPort(int pto)   { mySocket.setPort(pto);  }
	/**
	 * Obtención de lo que se definió como puerto de conexión a la autoridad de registro
	 * @return  el número de puerto.
	 */
	public int getPort()           { return mySocket.getPort();}
	/**
	 * Definición de la IP donde se encuentra la autoridad de registro
	 * @param ipaddress 	dirección IP de la autoridad de registro.
	 */
	public void setIP(String ipaddress)   { mySocket.setIP(ipaddress); }
	/**
	 * Obtención de la IP en donde se definió está la autoridad de registro
	 * @return	IP de la autoridad de registro previamente definida.
	 */
	public String getIP()          { return mySocket.getIP();}
	/**
	 * Obtención del idSocket asociado
	 */
	public int    getSocketId()    { return mySocket.getIdSocket(); }
	/**
	 * Definición del número de sesión
	 * @param	session	número de secuencia de conexión
	 */
	public void setSession(long session) 
	{ 
		// The session number goes both to the local log tags and to the socket, so the two stay in
		// step.
		miSesion = session; 
		mySocket.setSession(session);
	}
	/**
	 * Verificación de un estado conectado.
	 * @return	true en caso de estar conectado con el servicio.
	 */
	public boolean isConnected() { return mySocket.isConnected(); }
	/**
	 * Método para una obtención resumida del estado actual de las conexiones
	 */
	@Override
	public String toString()
	{
		return String.format("Información de la conexión a la ARA:" +
			"\nSobre el socket:\n\t%s\n" +
			"Sesion:%d\n", mySocket, miSesion);
	}
}

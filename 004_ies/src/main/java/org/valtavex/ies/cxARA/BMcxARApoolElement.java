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
 * BMcxARApoolElement
 * Objeto ejemplar del pool de conexiones a la ARA
 * Extensión del objeto BMcxARA para el manejo de un pool de conexiones.
 * Esta clase se crea para ser usada por el objeto principal BMcxARApool el cual da
 * las herramientas necesarias para generar las interfaces a guardar en el pool.
 * 
 * Ver BMcxARApool 
 */

public class BMcxARApoolElement extends BMcxARA{
    /**
     * ocupado marks a connection being used. elegido marks one the pool handed out but that has
     * not been started with iniCX. The pool selects neither kind.
     */
    private boolean ocupado;
    private boolean elegido=false;
    private String myId;
    /**
     * Counts keep-alive passes since the element was last handed out. The pool's cleanup compares
     * it against its cycle limit.
     */
    private int letargo;


    /**
     * Constructor del objeto BMcxARApoolElement
     * @param idSocket: Id asignado al socket para su identificación en caso necesario
     */
    public BMcxARApoolElement(int idSocket){
	super(idSocket);
	ocupado = false;
	letargo = 0;
    }
    
    public void incLetargo()
    {
	letargo++;
    }
    
    public void resetLetargo()
    {
	letargo = 0;
    }
    
    public int getLetargo()
    {
	return letargo;
    }
    
    public void setId(String id)
    {
	myId = id;
    }
    
    public String getId()
    {
	return myId;
    }


    /**
     * boolean  iniPoolElement()
     * 
     * Función para inicializar la conexión esta se encargará crear las llaves de sesión
     * para cifrar información en la transmisión y los sockets para mantener la conexión.
     */
    public boolean iniPoolElement()
	    throws MismatchException, BufferTooSmallException,
			    BMcriptoException, IOException, 
			    B64FormatException, HEXFormatException, 
		    TimeoutExceededException
    {
	    // Calls BMcxARA's own iniCX, bypassing the flag-only override in this class.
	    return super.iniCX();
    }    
    
    /**
     * boolean finPoolElement()
     * 
     * Función que cierra la conexión con la ARA limpia los valores del objeto y cierra el socket 
     * utilizado para tal fin.
     * 
     */
    
    public boolean finPoolElement()
    {
	// Runs BMcxARA's own finCX instead of the flag-only override, and is what the pool calls when
	// closing elements.
	return super.finCX();
    }
    
    /**
     * Función escondida para evitar el que BMcxARA pueda confundirse.
     */
    
    @Override
    public boolean iniCX()
    {
	// Opens nothing. It marks the element in use only if its socket is already connected, clears
	// chosen, and returns that state.
	this.ocupado = mySocket.isConnected();
	synchronized(this){
	    this.elegido = false;
	    BMdepccg.errformat(35,this, "[idS:%d, s:%08x] en iniCX, después de asignar valores."
		    + " ocupado:%b, elegido=%b", 
		    mySocket.getIdSocket(), miSesion, ocupado, elegido).println();
	    BMdepccg.outformat(35,this, "[idS:%d, s:%08x] en iniCX, después de asignar valores."
		    + " cupado:%b, elegido=%b", 
		    mySocket.getIdSocket(), miSesion, ocupado, elegido).println();
	}
	return ocupado;
    }
    
    /**
     * Función escondida para evitar el que BMcxARA pueda confundirse.
     */

    @Override
    public boolean finCX()
    {
	// Releases the element back to the pool without closing it. The return value tells whether the
	// socket is still connected.
	this.elegido = false;
	this.ocupado  = false;
	synchronized(this){
	    BMdepccg.errformat(15,this, "[idS:%d, s:%08x] en finCX."
		    + " ocupado:%b, elegido=%b", 
		    mySocket.getIdSocket(), miSesion, ocupado, elegido).println();
	    BMdepccg.outformat(15,this, "[idS:%d, s:%08x] en finCX."
		    + " cupado:%b, elegido=%b", 
		    mySocket.getIdSocket(), miSesion, ocupado, elegido).println();
	    myBlen = 0;
	}
	return mySocket.isConnected();
    }
    
    public void setChosen(){
	elegido = true;
    }
    
    public void dropChosen(){
	elegido = false;
    }
    
    public boolean isInUse(){
	return ocupado;
    }
    
    public boolean isChosen(){
	return elegido;
    }
}

/*
 * Wraps one non-blocking TCP SocketChannel and its own Selector behind blocking-style calls that
 * have a deadline. Callers set the address with setIP and setPort, then call connect. It opens the
 * channel, registers it for connect, read and write readiness, and polls until the connection
 * completes or the timeout passes. write and read each poll the same selector in short select
 * rounds until the channel is ready, then make at most one channel write or read. isConnected and
 * disconnect inspect and tear down that shared channel and selector, while the id and session
 * values only label log lines and toString.
 */
package org.valtavex.ies.cx.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
import org.valtavex.dgobc.dsop.EITyS.BMcripto.coder.Coder;
import org.valtavex.ies.cx.exceptions.TimeoutExceededException;

public class SocketBMc {
	/**
	 * Caller-assigned label that stays -1 until setIdSocket is called; in this class it is read
	 * only by the getter, log output and toString.
	 */
	private int idSocket;
	/**
	 * Session value printed as hex in log lines and toString; nothing here uses it for I/O.
	 */
	private long tmpSesion;
	private String ipaddress;
	private int pto;
	/**
	 * Channel and selector are replaced together by each connect that finds no live connection,
	 * and closed together by disconnect or a failed connect.
	 */
	private SocketChannel mySocketChannel;
	private Selector mySelector;
	/**
	 * Overall deadline in milliseconds for one connect, write or read call; each loop checks it
	 * before every select round.
	 */
	private long milis;
	/**
	 * Longest wait in milliseconds of a single select; with the defaults one call polls about 5000
	 * / 50 = 100 times before its deadline.
	 */
	private long milisSelector;
	/**
	 * Receive buffer reused by every read; its capacity caps how many bytes one read can return.
	 */
	private ByteBuffer rbb;
	/**
	 * Used only to dump buffers to the debug output when the debug level is above 185.
	 */
	private Coder myCoder;
	/**
	 * tamAsignado sets the receive buffer capacity; timeouts start at 5000 ms overall and 50 ms
	 * per select, and no channel exists until connect runs.
	 */
	public SocketBMc(int tamAsignado){
		idSocket=-1;
		rbb=ByteBuffer.allocate(tamAsignado);
		milis=5000;
		milisSelector=50;
		mySocketChannel=null;
		myCoder=new Coder();
	}
	/**
	 * Default receive buffer of 16384*2 = 32768 bytes.
	 */
	public SocketBMc(){
		this(16384*2);
	}
  /**
   * Polls the selector once per round and answers from the first valid registered key: it finishes
   * a pending connect if the key shows connect readiness, then returns whether that channel is
   * open. It returns false when connect has not run, the selector is closed, no key is registered,
   * or an IOException occurs.
   */
  public boolean isConnected(){
  	if(BMdepccg.debccg() && BMdepccg.getLevel()>=5)
		  BMdepccg.outformat(5,this,"Dentro del método isConnected").println();
    // A null selector means connect never ran; a closed one means disconnect or a failed connect
    // closed it.
    if(mySelector==null || !mySelector.isOpen()){
			BMdepccg.outformat(5,this,"en isConnected, mySelector nulo").println();
    	return false;
    }
    final Selector s=mySelector;
    Set<SelectionKey> keys;
    SelectionKey key;
    SocketChannel sc;
    Iterator<SelectionKey> itr;
  	try {
  		while(true){
	    	s.select(milisSelector);
	  		// keys() is the full registered set, not the selected set, so a registered key is
	  		// examined even when select reported nothing ready.
	  		keys=s.keys();
	  		if(BMdepccg.debccg() && BMdepccg.getLevel()>=5)
	        BMdepccg.outformat(5,this,"en isConnected, cantidad de claves obtenidas:%d",keys.size()).println();
	  	if(keys.size()<=0)
	  		return false;
	  		itr=keys.iterator();
	  		while(itr.hasNext()){
	  			key=itr.next();
	  			sc=(SocketChannel) key.channel();
	        if(BMdepccg.debccg() && BMdepccg.getLevel()>=5)
	            BMdepccg.outformat(5,this,"en isConnected, tipo de clave.  w:%b, c:%b, r:%b, v:%b",key.isWritable(),key.isConnectable(),key.isReadable(),key.isValid()).println();
	  			if(key.isConnectable()){
	  				sc.finishConnect();
	  	        if(BMdepccg.debccg() && BMdepccg.getLevel()>=5)
	  	          BMdepccg.outformat(5,this,"en isConnected, finalizando conexiones pendientes").println();
	  			}
	  			// An invalid key (cancelled, or its channel or selector closed) is skipped, and
	  			// the outer loop selects again.
	  			if(!key.isValid())
	  				continue;
	  			if(BMdepccg.debccg() && BMdepccg.getLevel()>=5)
	          BMdepccg.outformat(5,this,"Supuestamente conectado ...").println();
	  			return sc.isOpen();
	  		}
  		}
		} catch (IOException e) {
			BMdepccg.errformat(2,this,"error al indagar el estado de conexión del socket <<%s>>",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
		}
  	return false;
  }
	/**
	 * Shuts down both directions, then closes the selector before the channel; it relies on
	 * connect having set both fields and returns false if any step throws, which leaves the later
	 * steps undone.
	 */
	public boolean disconnect(){
  	if(BMdepccg.debccg() && BMdepccg.getLevel()>=5)
		  BMdepccg.outformat(5,this,"en disconnect, Dentro del método disconnect").println();
  	try {
      mySocketChannel.shutdownInput();
      mySocketChannel.shutdownOutput();
    	mySelector.close();
			mySocketChannel.close();
    	BMdepccg.outformat(5,this,"en disconnect, socket cerrado").println();
		} catch (IOException e) {
			BMdepccg.errformat(2,this,"en disconnect error:<<%s>>",e.getMessage()).println();
			e.printStackTrace(BMdepccg.err);
			return false;
		}
  	return true;
  }
	/**
	 * Returns true at once if isConnected still reports a live channel; otherwise it builds a
	 * fresh channel and selector, so ipaddress and pto must already be set. On timeout or any
	 * IOException both are closed and false is returned.
	 */
	public boolean connect(){
  	SocketChannel sc;
  	if(isConnected())
  		return true;
  	InetSocketAddress cxtmp=new InetSocketAddress(ipaddress,pto);
		try {
			mySocketChannel=SocketChannel.open();
			// Non-blocking mode is required to register with a Selector, and the connect call
			// below then only starts the handshake and may return before it completes.
			mySocketChannel.configureBlocking(false);
			mySocketChannel.connect(cxtmp);
			mySelector=Selector.open();
			// Interest in all three operations lets this one key also serve the later read and
			// write polling.
			mySocketChannel.register(mySelector,SelectionKey.OP_READ|SelectionKey.OP_WRITE|SelectionKey.OP_CONNECT);
			Set<SelectionKey> keys;
			SelectionKey key;
			Iterator<SelectionKey> itr;
			// The loop gives up once milis has passed, as read and write do.
			long ini=System.currentTimeMillis();
			while(true){
				if(System.currentTimeMillis()-ini>=milis)
					throw new IOException(String.format("en connect, tiempo en milisec excedido. Limite asignado:%d",milis));
				mySelector.select(milisSelector);
				keys=mySelector.keys();
	  		if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
			    BMdepccg.outformat(185,this,"en connect, cantidad de claves obtenidas:%d",keys.size()).println();
				itr=keys.iterator();
				while(itr.hasNext()){
					key=itr.next();
					sc=(SocketChannel) key.channel();
					// A connect that completed at once never fires OP_CONNECT.
					if(!key.isConnectable() && !sc.isConnected())
						continue;
					// finishConnect completes the handshake; if the connection failed it throws,
					// and the rethrow reaches the outer cleanup.
					if(sc.isConnectionPending()){
						try{sc.finishConnect();}
						catch(IOException e){
			        BMdepccg.outformat(2,this,"en connect, error al intentar concretar la conexión <<%s>>",e.getMessage()).println();
			        BMdepccg.outformat(2,this,"en connect, datos: <<%s:%d>>",cxtmp.getHostString(),cxtmp.getPort()).println();
				  		  BMdepccg.errformat(2,this,"en connect, error al intentar concretar la conexión <<%s>>",e.getMessage()).println();
							  e.printStackTrace(BMdepccg.err);
			        throw e;
						}
		        if(BMdepccg.debccg() && BMdepccg.getLevel()>=85)
				      BMdepccg.outformat(85,this,"en connect, eliminando conexiones pendientes").println();
					}
		        if(BMdepccg.debccg() && BMdepccg.getLevel()>=5)
				      BMdepccg.outformat(5,this,"en connect, supuestamente conectado, por regresar verdadero").println();
					// Returns after the first key that is connectable or already connected.
					return true;
				}
			}
		} catch (IOException e) {
			if(BMdepccg.debccg() && BMdepccg.getLevel()>=2){
				BMdepccg.errformat(2,this,"en connect, error al abrir la conexión del socket <<%s>>",e.getMessage()).println();
				e.printStackTrace(BMdepccg.err);
			}
			try{
				if(mySocketChannel!=null)
					mySocketChannel.close();
				if(mySelector!=null)
					mySelector.close();
			}catch(IOException ex){
				BMdepccg.errformat(2,this,"en connect, error al cerrar el socket <<%s>>",ex.getMessage()).println();
			}
			return false;
		}
	}
	/**
	 * Waits until the channel is reported writable, then makes one write of the whole array and
	 * returns how many bytes the channel took, which in non-blocking mode can be fewer than
	 * wbuffer.length. It returns 0 when the deadline passes first, -1 when the selector has no
	 * registered keys, and 0 when an exception is caught before any write succeeds.
	 */
	public long write(byte[] wbuffer){
		SocketChannel sc;
		long ini,fin,ret;
		ret=0;
		try{
	  		if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
	        BMdepccg.outformat(185,this,"[idS:%d, s:%08x] Dentro del método write",idSocket,tmpSesion).println();
	      Set<SelectionKey> keys;
				SelectionKey key;
				Iterator<SelectionKey> itr;
				ini=System.currentTimeMillis();
	  		while(true){
	  			fin=System.currentTimeMillis();
	  			// Example: with milis 5000 a call started at t=0 returns ret, still 0, at the
	  			// first check at or after t=5000.
	  			if(fin-ini>=milis){
	  	      BMdepccg.outformat(185,this,"[idS:%d, s:%08x] en write, tiempo en milisec transcurrido:%d. Limite asignado:%d",idSocket,tmpSesion,fin-ini,milis).println();
	  				return ret;			    		
	  			}
	      	mySelector.select(milisSelector);
	    		// Registered key set, not selectedKeys, as in isConnected.
	    		keys=mySelector.keys();
	  			if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
		        BMdepccg.outformat(185,this,"[idS:%d, s:%08x] en write, cantidad de claves obtenidas:%d",idSocket,tmpSesion,keys.size()).println();
	    		if(keys.size()<=0)
	    			return -1;
	    		itr=keys.iterator();
	    		while(itr.hasNext()){
	    			key=itr.next();
	    			sc=(SocketChannel) key.channel();
	    			if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
			          BMdepccg.outformat(185,this,"[idS:%d, s:%08x] en write, tipo de clave.  w:%b, c:%b, r:%b, v:%b",idSocket,tmpSesion,key.isWritable(),key.isConnectable(),key.isReadable(),key.isValid()).println();
	    			if(key.isConnectable()){
	    				sc.finishConnect();
	    	  			if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
	  				        BMdepccg.outformat(185,this,"[idS:%d, s:%08x] en write, finalizando conexiones pendientes",idSocket,tmpSesion).println();
	    			}
	    			// A key that is not writable is skipped and the next round selects again.
	    			if(!key.isValid() || !key.isWritable())
	    				continue;
	    			if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
	  				    BMdepccg.outformat(185,this,"[idS:%d, s:%08x] listo para escritura",idSocket,tmpSesion).println();
	    			if(BMdepccg.debccg() && BMdepccg.getLevel()>185){
	    			    BMdepccg.outformat(185,this,"[idS:%d, s:%08x] Por escribir los siguientes %s bytes al socket:",idSocket,tmpSesion,(wbuffer==null?"bufer nulo":wbuffer.length)).println();
	    			  if(wbuffer!=null)
	    			    myCoder.dump("por escribir al socket> ", BMdepccg.out, wbuffer);    			
	    			}
	    			if(wbuffer==null){
		  		      BMdepccg.errformat(185,this,"*******************************").println();
		  		      BMdepccg.errformat(185,this,"*******************************").println();
		  		      BMdepccg.errformat(185,this,"valor nulo del bufer a escribir").println();
		  		      BMdepccg.errformat(185,this,"*******************************").println();
		  		      BMdepccg.errformat(185,this,"*******************************").println();
	    			}
	    			// ByteBuffer.wrap shares the caller's array; nothing here retries the
	    			// unwritten remainder.
	    			ret=sc.write(ByteBuffer.wrap(wbuffer));
	    			return ret;
	    		}
	  		}
		}catch(IOException e){
			BMdepccg.errformat(2,this,"error al escribir en el socket (id:%d, s:%08x) <<%s>> por regresar ret=%d",idSocket,tmpSesion,e.getMessage(),ret);
			e.printStackTrace(BMdepccg.err);
		}catch(Exception e){
			BMdepccg.errformat(2,this,"error al escribir en el socket (id:%d, s:%08x) <<%s>> por regresar ret=%d",idSocket,tmpSesion,e.getMessage(),ret);
			e.printStackTrace(BMdepccg.err);		
		}
	  return ret;
  }
  /**
   * Waits for read readiness and returns the bytes one channel read produced, a new array of
   * between 0 and the buffer's capacity bytes. It rethrows IOException after logging, including
   * the end-of-stream case; the timeout it raises is caught by its own handler and logged, and
   * then null is returned.
   */
  public byte[] read()throws IOException,TimeoutExceededException{
		SocketChannel sc;
		long ini,fin;
		byte[] ret=null;
		try{
	  		if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
	        BMdepccg.outformat(185,this,"[idS:%d, s:%08x] Dentro del método read",idSocket,tmpSesion).println();
	      Set<SelectionKey> keys;
				SelectionKey key;
				Iterator<SelectionKey> itr;
				ini=System.currentTimeMillis();
	  		while(true){
	  			fin=System.currentTimeMillis();
	  			if(fin-ini>=milis){
	  	      BMdepccg.outformat(5,this,"[idS:%d, s:%08x] en read, tiempo en milisec transcurrido:%d. Limite asignado:%d",idSocket,tmpSesion,fin-ini,milis).println();
	  				throw(new TimeoutExceededException(String.format("en read, tiempo en milisec transcurrido:%d. Limite asignado:%d",fin-ini,milis)));			    		
	  			}
	      	mySelector.select(milisSelector);
	    		// Unlike write and isConnected, this uses selectedKeys, so only keys reported
	    		// ready by this select are examined.
	    		keys=mySelector.selectedKeys();
	  			if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
		        BMdepccg.outformat(185,this,"[idS:%d, s:%08x] en read, cantidad de claves obtenidas:%d",idSocket,tmpSesion,keys.size()).println();
	    		// A null result can mean there are no keys or a timeout.
	    		if(mySelector.keys().size()<=0)
	    			return null;
	    		itr=keys.iterator();
	    		while(itr.hasNext()){
	    			key=itr.next();
	    			// Removed so that the next select sets its ready flags anew.
	    			itr.remove();
	    			sc=(SocketChannel) key.channel();
	    			if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
			          BMdepccg.outformat(185,this,"[idS:%d, s:%08x] en read, tipo de clave.  w:%b, c:%b, r:%b, v:%b",idSocket,tmpSesion,key.isWritable(),key.isConnectable(),key.isReadable(),key.isValid()).println();
	    			if(key.isConnectable()){
	    				sc.finishConnect();
	    	  			if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
	  				        BMdepccg.outformat(185,this,"[idS:%d, s:%08x] en read, finalizando conexiones pendientes",idSocket,tmpSesion).println();
	    			}
	    			if(!key.isValid() || !key.isReadable())
	    				continue;
	    			if(BMdepccg.debccg() && BMdepccg.getLevel()>=185)
	  				    BMdepccg.outformat(185,this,"[idS:%d, s:%08x] listo para lectura",idSocket,tmpSesion).println();
	        	// This is a single read per call. Data bigger than the buffer, or split by TCP,
	        	// arrives over several calls. At end of stream the socket is closed and an
	        	// IOException is thrown.
	        	if(sc.read(rbb)<0){
	        		disconnect();
	        		throw new IOException("en read, conexión cerrada por el otro extremo");
	        	}
	        	// flip sets the limit to the bytes just read: 120 bytes read gives limit 120 and a
	        	// 120-byte array, and clear then readies the buffer for the next call.
	        	rbb.flip();
            ret=new byte[rbb.limit()];
            rbb.get(ret);
            rbb.clear();
  	  			if(BMdepccg.debccg() && BMdepccg.getLevel()>185){
              BMdepccg.outformat(185,this,"[idS:%d, s:%08x] %5d Bytes leídos del socket:",idSocket,tmpSesion,ret.length).println();
              myCoder.dump("leídos del socket> ", BMdepccg.out,ret);
  	  			}
            return ret;
	  		}
  		}
		}catch(IOException e){
			BMdepccg.errformat(2,this,"error IO al leer del socket (id:%d, s:%08x) <<%s>> por regresar ret=%d",idSocket,tmpSesion,e.getMessage(),ret==null?-1:ret.length).println();
			e.printStackTrace(BMdepccg.err);
			throw e;
		}catch(TimeoutExceededException e){
			BMdepccg.errformat(2,this,"error general al leer del socket (id:%d, s:%08x) <<%s>> por regresar ret=%d",idSocket,tmpSesion,e.getMessage(),ret==null?-1:ret.length).println();
			e.printStackTrace(BMdepccg.err);		
		}
	  return ret;
  }
  /**
   * Changes the deadline for later connect, write and read calls; a value of 0 or less makes each
   * of them time out at the first check.
   */
  public void setTimeout(long milis){
  	this.milis=milis;
  }
  public long getTimeout(){
  	return milis;
  }
  /**
   * Bounds each select wait in every polling loop, including isConnected; a value of 0 makes
   * select block until a key is ready, which can exceed the overall deadline.
   */
  public void setTimeoutSelector(long milis){
  	this.milisSelector=milis;
  }
  public long getTimeoutSelector(){
  	return milisSelector;
  }
  /**
   * Read by connect only when it has to open a new channel, so changing it does not affect an open
   * connection.
   */
  public void setPort(int pto){
  	this.pto=pto;
  }
  public int getPort(){
  	return pto;
  }
  public void setIP(String ipaddress){
  	this.ipaddress=ipaddress;
  }
  public String getIP(){
  	return ipaddress;
  }
  public int getIdSocket(){
  	return idSocket;
  }
  public void setIdSocket(int id){
  	idSocket=id;
  }
  public void setSession(long sesion){
  	tmpSesion=sesion;
  }
  public long getSession(){
  	return tmpSesion;
  }
  @Override
  public String toString(){
  	// The session is formatted with %08x, so 255 prints as 000000ff.
  	return String.format("Información del Socket:\nServicio en:<<%s:%d>>\nid:%d\nsesión:%08x",ipaddress,pto,idSocket,tmpSesion);
  }
}

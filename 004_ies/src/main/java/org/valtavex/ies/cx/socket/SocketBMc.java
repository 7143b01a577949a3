/*
 * Wraps one non-blocking TCP connection and a single Selector, offering connect, write, read, a
 * connection check and disconnect over them. Callers set the IP, port and optionally the timeout,
 * then call connect, which opens the channel, registers it for read, connect and write readiness,
 * and keeps channel and selector in fields that isConnected, disconnect, write and read all use.
 * write and read each loop on select until their key is ready or milis has passed, and read copies
 * bytes out through one reused buffer. disconnect closes both and nulls the selector, which
 * isConnected and disconnect then treat as the disconnected state.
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
    * idSocket and tmpSesion appear only in log lines; idSocket stays -1 until setIdSocket is
    * called.
    */
   private int idSocket = -1 ;
   private long tmpSesion ;
   private String ipaddress ;
   private int pto ;
   private SocketChannel mySocketChannel ;
   private Selector mySelector;
   /**
    * Serves both as the wait passed to each select and as the overall limit checked at the top of
    * the connect, write and read loops; any value of zero or less ends those loops on their first
    * pass, because elapsed time is never negative.
    */
   private long milis ;
   /**
    * Reused by every read; its capacity bounds how many bytes one read can return.
    */
   private ByteBuffer rbb ;
   private Coder myCoder ;
   public SocketBMc(int size )
   {
     // A negative size makes ByteBuffer.allocate throw IllegalArgumentException, so no object is
     // built.
     this.rbb = ByteBuffer.allocate(size) ;
     this.milis = 5000 ;
     this.mySocketChannel = null;
     this.myCoder = new Coder();
   }
   public SocketBMc( ){ this( 32768 ) ; }
   public boolean isConnected()
   {
     if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 ) BMdepccg.outformat( 5, this, "Dentro del método isConnected").println() ;
     Set sks ;
 
     SocketChannel sc ;
     if( mySelector == null) {
	BMdepccg.outformat( 5, this, "en isConnected, mySelector nulo").println() ;
	return false ;
     }	


     try{
          for( ; ; )  {
	    
	   // keys() is every registered key, not only those selected, so the decision rests on the
	   // first valid key, which is the one channel that connect registered on this selector.
	   mySelector.select( milis );
	   sks = mySelector.keys();

	   if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 ) BMdepccg.outformat( 5, this, "en isConnected, cantidad de claves obtenidas:%d", sks.size()).println() ;

	   // A selector with no registered channel counts as not connected.
	   if( sks.size() <= 0 ) return false ;

	   for( Iterator i = sks.iterator( ); i.hasNext( ); ) {
					        
	      SelectionKey key = (SelectionKey) i.next( );
	      sc                 = (SocketChannel)key.channel();

	      if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 ) BMdepccg.outformat( 5, this, "en isConnected, tipo de clave.  w:%b, c:%b, r:%b, v:%b",
	          key.isWritable(), key.isConnectable(), key.isReadable(), key.isValid() ).println() ;

              if( key.isConnectable() ){
		            // Completing a pending connection here lets isConnected reflect it; an
		            // IOException from finishConnect, such as a refused connection, goes to the
		            // catch and yields false.
		            sc.finishConnect() ; 
			    if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 ) BMdepccg.outformat( 5, this, "en isConnected, finalizando conexiones pendientes").println() ;
	            }

	      if( key.isValid( ) == false ) continue ;

              if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 ) BMdepccg.outformat( 5, this, "Supuestamente conectado ...").println() ;

	      // If every key is invalid, the loop does not return here and selects again.
	      return sc.isConnected() ;
	   }
	}
     }catch(IOException e){
         BMdepccg.errformat( 2, this, "error al indagar el estado de conexión del socket <<%s>>", e.getMessage() ).println() ;
         e.printStackTrace( BMdepccg.err ) ; 
         return false ;
     }
   }
   public boolean disconnect( )
   {
     if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 ) BMdepccg.outformat( 5, this, "Dentro del método disconnect").println() ;
     Set sks ;
 
     SocketChannel sc ;
     // Without a selector (before connect, or after disconnect) there is nothing to close.
     if( mySelector == null ) return true ;

     try{
          for( ; ; )  {
	   // As in isConnected, the first valid registered key decides, and its channel is the one
	   // closed.
	   mySelector.select( milis );
	   sks = mySelector.keys();

	   if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "en disconnect, cantidad de claves obtenidas:%d", sks.size()).println() ;
	   // No registered key counts as already disconnected, so the result is true.
	   if( sks.size() <= 0 ) return true ;

	   for( Iterator i = sks.iterator( ); i.hasNext( ); ) {
					        
	      SelectionKey key = (SelectionKey) i.next( );
	      sc                 = (SocketChannel)key.channel();

	      if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "en disconnect, tipo de clave.  w:%b, c:%b, r:%b, v:%b",
	          key.isWritable(), key.isConnectable(), key.isReadable(), key.isValid() ).println() ;
              if( key.isConnectable() ){
		            sc.finishConnect() ; 
			    if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "en disconnect, finalizando conexiones pendientes").println() ;
	            }
	      if( key.isValid( ) == false ) continue ;

              if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "listo para desconectarse").println() ;
	      sc.close() ;
	      // The selector is closed and dropped, so later isConnected calls return false without
	      // selecting.
	      mySelector.close() ;
	      mySelector = null ;
	      return true ;
	   }
	}
     }catch(IOException e){
         // On an IOException the selector field is left set, so isConnected keeps selecting on it.
         BMdepccg.errformat( 2, this, "en disconnect error:<<%s>>", e.getMessage() ) ;
         e.printStackTrace( BMdepccg.err ) ;
	 return false ;
     }
   }
   public boolean connect( ) 
   {
     // A live connection is kept; otherwise a new channel and selector replace whatever the fields
     // held.
     if( isConnected()) return true ;
     // A null IP or a port outside 0 to 65535 makes this constructor throw
     // IllegalArgumentException before the try, so it reaches the caller instead of becoming
     // false.
     InetSocketAddress cxtmp = new InetSocketAddress( this.ipaddress, this.pto ) ;
     Set sks ;

     try{
         mySocketChannel = SocketChannel.open( ); 
         mySocketChannel.configureBlocking( false ) ;
         // In non-blocking mode connect usually returns before the handshake ends; completion is
         // then detected through OP_CONNECT below.
         mySocketChannel.connect( cxtmp ) ;

	  mySelector = Selector.open()  ;
	  // Because OP_WRITE is in the interest set, a connected socket with room to send is nearly
	  // always ready, so later selects in write and read tend to return at once instead of
	  // waiting.
	  mySocketChannel.register( mySelector, SelectionKey.OP_READ|SelectionKey.OP_CONNECT|SelectionKey.OP_WRITE );

          // Wait for some channel to be ready (or timeout)
          long ini = System.currentTimeMillis( ) ;
          for( ; ; )  {
	   // Elapsed time is checked before each select, which may itself block up to milis; with
	   // 5000, a first select that returns after 5000 ms without a usable key makes the next pass
	   // throw, and the catch turns that into false.
	   if( System.currentTimeMillis( ) - ini >= this.milis )
		throw new IOException( String.format( "en connect, tiempo en milisec excedido. Limite asignado:%d", milis ) ) ;
	   mySelector.select( milis );
	   sks = mySelector.keys();
	   if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "en connect, cantidad de claves obtenidas:%d", sks.size()).println() ;
	   for( Iterator i = sks.iterator( ); i.hasNext( ); ) {
					        
	      SelectionKey key = (SelectionKey) i.next( );
	      SocketChannel sc                 = (SocketChannel)key.channel();
              // The first connectable key, or a connect that completed at once, ends the call;
              // finishConnect runs only while the connection is still pending, and a failure there
              // returns false.
              if( key.isConnectable() || sc.isConnected() ){
               if( sc.isConnectionPending() ){
		  try{
		       sc.finishConnect() ; 
	          }catch(Exception e ){
                      BMdepccg.outformat(  2, this, "en connect, error al intentar concretar la conexión <<%s>>", e.getMessage() ).println() ;
                      BMdepccg.outformat(  2, this, "en connect, datos: <<%s:%d>>", cxtmp.getHostString(), cxtmp.getPort() ).println() ;
		      BMdepccg.errformat( 2, this, "en connect, error al intentar concretar la conexión <<%s>>", e.getMessage() ).println() ;
                      e.printStackTrace( BMdepccg.err );
		      throw e ;
		  }		
		  if( BMdepccg.debccg() && BMdepccg.getLevel() >= 85 ) BMdepccg.outformat( 85, this, "en connect, eliminando conexiones pendientes").println() ;
	       }
	       if( BMdepccg.debccg() && BMdepccg.getLevel() >= 5 ) BMdepccg.outformat( 5, this, "en connect, supuestamente conectado, por regresar verdadero").println() ;
	       return true ;
	      } // end isconnectable()

         }
        } // for( ; ;) sks.iterator
      } catch( Exception e ){
              // Every failure, including the timeout and a rethrown finishConnect error, ends in
              // false; the stack trace is printed only when logging is on at level 2 or more.
              if( BMdepccg.debccg() && BMdepccg.getLevel() >= 2 ) {
		BMdepccg.errformat( 2, this, "en connect, error al abrir la conexión del socket <<%s>>", e.getMessage() ).println() ;
         	e.printStackTrace( BMdepccg.err ) ; 
              }
	    // The channel and selector opened here are closed and dropped.
	    try{
		 if( mySocketChannel != null ) mySocketChannel.close() ;
		 if( mySelector != null ) mySelector.close() ;
	    }catch( IOException ex ){
		 BMdepccg.errformat( 2, this, "en connect, error al cerrar el socket <<%s>>", ex.getMessage() ).println() ;
	    }
	    mySelector = null ;
	    return false ;
      }
   }
   /**
    * Returns the count from one non-blocking write, which can be less than wbuffer.length, so the
    * caller must send the rest; 0 when milis passes before the key is writable, and also when
    * wbuffer is null or no connect has succeeded, since those exceptions land in the general
    * catch; -1 when no key is registered or on IOException.
    */
   public long write( byte[] wbuffer )
   {
     Set sks ;
     long ret = 0 ;
     try{
          if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] Dentro del método write", idSocket, tmpSesion ).println() ;

          long ini = System.currentTimeMillis( ) ;
          for( ; ; )  {
	   long fin = System.currentTimeMillis( ) ;
	   // ret is still 0 here, since it is set only right before returning, so a timeout reports 0
	   // bytes.
	   if( (fin-ini) >= this.milis ) {
		   BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] en read, tiempo en milisec transcurrido:%d. Limite asignado:%d", idSocket, tmpSesion, fin - ini, milis ).println() ;
		   return ret ;
	   }	   
	   mySelector.select( milis );
	   sks = mySelector.keys();
	   if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] en write, cantidad de claves obtenidas:%d", idSocket, tmpSesion, sks.size()).println() ;
	   if( sks.size() <= 0 ) return -1 ;

	   for( Iterator i = sks.iterator( ); i.hasNext( ); ) {
					        
	      SelectionKey key = (SelectionKey) i.next( );
	      SocketChannel sc                 = (SocketChannel)key.channel();

	      if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] en write, tipo de clave.  w:%b, c:%b, r:%b, v:%b",
		  idSocket, tmpSesion, key.isWritable(), key.isConnectable(), key.isReadable(), key.isValid() ).println() ;

	      if( key.isConnectable() ){
		 sc.finishConnect() ; 
		  if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] en write, finalizando conexiones pendientes", idSocket, tmpSesion).println() ;
	      }
	      if( key.isValid( ) == false ) continue ; 
	      if( key.isWritable( ) == false ) continue ;

              if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] listo para escritura", idSocket, tmpSesion ).println() ;
	      if( BMdepccg.debccg() && BMdepccg.getLevel() > 185 ) {
                 BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] Por escribir los siguientes %s bytes al socket:", idSocket, tmpSesion, wbuffer == null ? "bufer nulo" : wbuffer.length ).println() ;
		  if( wbuffer != null )
	          myCoder.dump( "por escribir al socket> ", BMdepccg.out, wbuffer ) ;
	      }
	      // A null buffer is only logged; ByteBuffer.wrap then throws NullPointerException, which
	      // the general catch turns into a return of 0.
	      if( wbuffer == null ) {
		 BMdepccg.errformat( 185, this, "*******************************").println() ;
		 BMdepccg.errformat( 185, this, "*******************************").println() ;
		 BMdepccg.errformat( 185, this, "valor nulo del bufer a escribir").println() ;
		 BMdepccg.errformat( 185, this, "*******************************").println() ;
		 BMdepccg.errformat( 185, this, "*******************************").println() ;	 
	      }
	      ret =  sc.write( ByteBuffer.wrap( wbuffer ) ) ;
              return ret ;
	      
	   }
	}
     }catch(IOException e){
             // -1, as when nothing is registered, so that an I/O error is not taken for a timeout.
             BMdepccg.errformat( 2, this, "error al escribir en el socket (id:%d, s:%08x) <<%s>> por regresar ret=%d", idSocket, tmpSesion, e.getMessage(), -1 ).println() ;
             e.printStackTrace( BMdepccg.err );
	    return -1 ;
      } catch( Exception e ){
             BMdepccg.errformat( 2, this, "error al escribir en el socket (id:%d, s:%08x) <<%s>> por regresar ret=%d", idSocket, tmpSesion, e.getMessage(), ret ).println() ;
             e.printStackTrace( BMdepccg.err );
	 return ret ;
      }
   }
   /**
    * Returns the bytes of one channel read, an empty array when the read got 0 bytes, or null when
    * no key is registered or a non-IO exception occurs, such as the null selector left by
    * disconnect. It throws TimeoutExceededException once milis passes and IOException on an I/O
    * failure or end of stream.
    */
   public byte[] read( ) throws IOException, TimeoutExceededException
   {
     Set sks ;
     byte[] ret = null ;
     try{
          if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] Dentro del método read", idSocket, tmpSesion ).println() ;
          long ini = System.currentTimeMillis( ) ;
          for( ; ; )  {
	   long fin = System.currentTimeMillis( ) ;
	   // The check runs before select, so with 5000 a pass starting at 4999 ms may wait up to
	   // another 5000 ms, and the exception can come close to 10000 ms after the call; with
	   // OP_WRITE registered, select mostly returns at once and the loop polls until data arrives.
	   if( (fin-ini) >= this.milis ) {
		BMdepccg.outformat( 5, this, "[idS:%d, s:%08x] en read, tiempo en milisec transcurrido:%d. Limite asignado:%d", idSocket, tmpSesion, fin - ini, milis ).println() ;
		throw new TimeoutExceededException( String.format( "en read, tiempo en milisec transcurrido:%d. Limite asignado:%d" , fin - ini, milis ) ) ;
	   }	   
	   mySelector.select( milis );
	   // Unlike write, only keys reported ready by a select are examined here.
	   sks = mySelector.selectedKeys();
	   if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] en read, cantidad de claves obtenidas:%d", idSocket, tmpSesion, sks.size()).println() ;
	   // An empty selected set just means nothing was ready and the loop goes on; only a selector
	   // with no registered key returns null.
	   if( mySelector.keys().size() <= 0 ) return null ;

	   for( Iterator i = sks.iterator( ); i.hasNext( ); ) {
					        
	      SelectionKey key = (SelectionKey) i.next( );
	      // Removed so that the next select sets its ready flags anew.
	      i.remove( ) ;
	      SocketChannel sc                 = (SocketChannel)key.channel();

	      if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] en read, tipo de clave.  w:%b, c:%b, r:%b, v:%b",
		  idSocket, tmpSesion, key.isWritable(), key.isConnectable(), key.isReadable(), key.isValid() ).println() ;

	      if( key.isConnectable() ){
		 sc.finishConnect() ; 
		  if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] en read, finalizando conexiones pendientes", idSocket, tmpSesion).println() ;
	      }
	      if( key.isValid( ) == false ) continue ; 
	      if( key.isReadable( ) == false ) continue ;
	      
              if( BMdepccg.debccg() && BMdepccg.getLevel() >= 185 ) BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] listo para lectura", idSocket, tmpSesion ).println() ;
	      // One read call takes whatever bytes are available, at most the buffer capacity (32768
	      // by default), so a message may arrive split across several calls. At end of stream the
	      // socket is closed and an IOException is thrown.
	      if( sc.read(rbb) < 0 ) {
		 // disconnect closes channel and selector and nulls the field, so later calls fail in the
		 // general catch and return null.
		 disconnect( ) ;
		 throw new IOException( "en read, conexión cerrada por el otro extremo" ) ;
	      }
	      rbb.flip( ); 
	      // Because the buffer was cleared after the last read, the limit after flip equals the
	      // count just read; 120 bytes read gives a 120-byte array.
	      ret = new byte[ rbb.limit() ] ;
	      rbb.get( ret ) ;
	      // Without clearing, position would stay at limit and the next read could store nothing.
	      rbb.clear( ) ;
              if( BMdepccg.debccg() && BMdepccg.getLevel() > 185 ) {
                 BMdepccg.outformat( 185, this, "[idS:%d, s:%08x] %5d Bytes leídos del socket:",
		  idSocket, tmpSesion, ret.length ).println() ;
		 myCoder.dump( "leídos del socket> ", BMdepccg.out, ret ) ; 
	      }
	      return ret ;

	   }
	}
     }catch(IOException e){
             BMdepccg.errformat( 2, this, "error IO al escribir en el socket (%d, s:%08x) <<%s>> por regresar ret=%d", idSocket, tmpSesion, e.getMessage(), ret == null ? 0 : ret.length ).println() ;
             e.printStackTrace( BMdepccg.err ) ;
             // Rethrown after logging, including the end-of-stream exception raised above.
             throw e ;
      } catch( TimeoutExceededException e ){
             throw e ;
      } catch( Exception e ){
             BMdepccg.errformat( 2, this, "error general al escribir en el socket (%d, s:%08x) <<%s>> por regresar ret=%d", idSocket, tmpSesion, e.getMessage(), ret == null ? 0 : ret.length ).println() ;
             e.printStackTrace( BMdepccg.err ) ;
      }
	 // Reached only from the general catch; ret is null unless the failure came after the copy,
	 // for instance in the debug dump.
	 return ret ;
   }
  /**
    * Establece el límite de espera en milisegundos
    * @param milis
    */
    public void setTimeout( long milis )
    {
       // Takes effect on the next connect, write or read, which read milis at each loop check and
       // each select.
       this.milis = milis ;
    }
    /**
    * Retorna el número de milisegundos a establecer como limite en la 
    * espera de conexión
    * @return 
    */
    public long getTimeout( ) { return this.milis ; }
    /**
    * escribe el puerto de conexion
    * @param pto 
    */
    public void setPort( int pto ) {
       // Read only by connect, so a change affects the next connection and not an open channel.
       this.pto = pto ;
    }
    public int getPort( ) {
       return this.pto ;
    }
 /**
    * escribe la dirección IP de conexion
    * @param ipaddress 
    */
    public void setIP( String ipaddress) {
       // Read only by connect, when it builds the socket address.
       this.ipaddress = ipaddress ;
    }
    public String getIP( ) {
       return this.ipaddress ;
    }
    public int getIdSocket() {
        return idSocket;
    }

    public void setIdSocket(int idSocket) {
        // Used only in log output.
        this.idSocket = idSocket;
    }
    public void setSession( long session )
    {
       // Used only in log output, printed as eight hex digits.
       this.tmpSesion = session ;
    }
    public long getSession( ){ return this.tmpSesion ; }

}

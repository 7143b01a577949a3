package org.valtavex.ies.cxARA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicLong;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;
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
 * BMcxARApool Objeto para el manejo de un pool de conexiones
 * 
 * Objeto creado con el fin de que clases o procesos que deseen conexiones con la ARA, puedan compartirlas
 * con otros clases o procesos.
 * 
 * Periódicamente se consultan las conexiones libres del pool para mantenerlas vivas; si la limpieza está
 * habilitada, las que pasen cierto número de periodos sin ser tomadas del pool se cierran.
 * 
 * Una conexión en uso o seleccionada no se vuelve a seleccionar; si ninguna está libre se genera una nueva
 * mientras no se rebase el límite.
 * 
 * Se inicializan valores con BMcxARApool(int limit) o BMcxARApool(int limit, long secs) en la creación
 * del objeto.
 * 
 * Una vez creado se inicializan lo valores 
 * iniPool();
 * 
 * Se obtiene un elemento del pool con 
 * getConnection();
 * 
 * y al cabo del uso que se le dará a esto, se pondrá a descansar con 
 * e.finPoolElement();
 * 
 * Al final se cierra el pool con 
 * finPool()
 */

public class BMcxARApool{
    /**
     * Synchronized list created by iniPool. It stays null until then, so every entry point returns
     * early while it is null.
     */
    private List<BMcxARApoolElement> bmcxARA;
    private int limit, firsts, cicle4CleaningUpConnection;
    private long mymilis, secs4KeepingConnection, secs4CleaningUpConnection;
    private PrivateKeyBMc usrcve;
    private String mySN;
    private PublicKeyBMc cxpk;
    private int myPort;
    private String myipaddress;
    private Timer myTimer = null, myCleanupTimer = null;
    private boolean began, cleanup;
    /**
     * This counter is static, so session numbers are unique across every pool in the JVM, not just
     * within one pool.
     */
    private static AtomicLong secuencial = new AtomicLong();
    private BMidentifier hash;
    private String hashName;
    
    public BMcxARApool(int limit){
	this(limit, 600);
    }   
    
    public BMcxARApool(int limit, long secs){
	this(limit, secs, 1);
    }
    
    public BMcxARApool(int limit, long secs, int afirsts){
	this(limit, secs, afirsts<=0?1:afirsts, false);
    }
    
    public  BMcxARApool(int limit, long secs4keep, int afirsts, boolean cleanup){
	// The cleanup period passed on is secs4keep*10 seconds, with 10 idle cycles. For the default 600
	// that gives 6000, which iniPool then multiplies by 1000 to schedule the timer.
	this(limit, secs4keep, afirsts<=0?1:afirsts, cleanup, secs4keep*10, 10);
    }
    
    /**
     * Only one of hash and hashName is non-null. New elements receive the BMidentifier when it is
     * set, and the name otherwise.
     */
    public void setHash4Signing(BMidentifier hash){
	this.hash = hash;
	this.hashName = null;
    }
    
    public void setHash4SigningByName(String hash){
	this.hash = null;
	this.hashName = hash;
    }
    
    public BMcxARApool(int limit, long secs4keep, int afirsts, boolean cleanup, long secs4clean,int cicles){
	myTimer = null;
	began = false;
	this.firsts = (afirsts<=0?1:afirsts);
	this.limit = limit;
	this.cleanup = cleanup;
	this.secs4KeepingConnection = secs4keep;
	this.secs4CleaningUpConnection = secs4clean;
	this.cicle4CleaningUpConnection = cicles;
	// Both default to SHA256. Because hash is non-null, elements receive the identifier rather
	// than the name.
	this.hash = BMidentifier.SHA256;
	this.hashName = "SHA256";
    }    
    
    /**
     * Keep-alive pass, run by the keep connection timer every secs4KeepingConnection seconds. Each
     * free element gets a status request for mySN and has one more idle period counted, which
     * cleanupConnection later compares.
     */
    public void keepConnection(){
	BMcxARApoolElement aux;
	BMdepccg.outformat(4,this, "Consulta para mantener conexiones con la ARA").println();
	if(bmcxARA == null)
	{
	    BMdepccg.outformat(2,this, "keepConnection: La lista para conectarse con la ARA es null").println();
	    return;
	}
	int tope = bmcxARA.size();
	BMdepccg.outformat(4,this, "keepConnection: El tamaño de la lista es: %d", tope).println();
	for(int i = tope -1; i >=0; i--)
	{
	    // Under the pool's lock, as cleanupConnection removes elements under it.
	    synchronized(this){
		if(i >= bmcxARA.size()) continue;
		aux = bmcxARA.get(i);
	    }
	    if(aux == null)
	    {
		BMdepccg.outformat(3,this, "keepConnection: el elemento %d obtenido de la conexión es null. No" +
				"deberia serlo...", i);
		BMdepccg.errformat(3,this, "keepConnection: el elemento %d obtenido de la conexión es null. No" +
				"deberia serlo...", i);
	    }
	    BMdepccg.outformat(5,this, "keepConnection: el %d elemento a revisar está: "
		    + " en uso %b, seleccionado %b",i, aux.isInUse(), aux.isChosen()).println();
	    synchronized(aux){
		try{
		    BMdepccg.outformat(4,this, "keepConnection: Por esperar en caso de que se use esta conexión "
			    + "[%d, %08x, %s]", aux.mySocket.getIdSocket(), aux.mySocket.getSession(), aux.getId());
		    if(aux.isInUse() || aux.isChosen()){
			BMdepccg.outformat(4,this, "keepConnection: se encuentra en uso o seleccionada esta conexión "
				+ "[%d, %08x, %s] por esperar.", aux.mySocket.getIdSocket(), 
				aux.mySocket.getSession(), aux.getId());
			// This blocks the timer thread until something calls notifyAll on this element, as
			// getConnection does after choosing it. Timer runs its tasks on one thread, so no
			// later element or pass runs meanwhile.
			aux.wait();
			BMdepccg.outformat(4,this, "keepConnection: Ya se desocupó esta conexión [%d, %08x, %s] "
				+ "por continuar con las demás.", 
				aux.mySocket.getIdSocket(), aux.mySocket.getSession(), aux.getId());
			// A busy element is skipped for this pass: it gets no status request and its idle
			// count stays the same.
			continue;
		    }
		} catch(InterruptedException ie)
		{
		    // After an interrupt the element is not skipped; it falls through and is queried as if
		    // it were free.
		    BMdepccg.errformat(4,this, "keepConnection: conexión [%d, %08x, %s], "
			    + "InterruptedException <<%s>>",
			    aux.mySocket.getIdSocket(), aux.mySocket.getSession(), aux.getId(), ie.getMessage());
		    ie.printStackTrace(BMdepccg.err);
		}		
		BMdepccg.outformat(4,this, "keepConnection: Elemento del pool [%d, %08x, %s] no está en uso, por "
			+ "realizar la consulta del crt <<%s>>. Periodos sin uso: %d", 
			aux.mySocket.getIdSocket(), aux.mySocket.getSession(), aux.getId(), this.mySN,
			aux.getLetargo()).println();
		BMdepccg.errformat(4,this, "keepConnection: Elemento del pool [%d, %08x, %s] no está en uso, por "
			+ "realizar la consulta del crt <<%s>>. Periodos sin uso: %d",
			aux.mySocket.getIdSocket(), aux.mySocket.getSession(), aux.getId(), this.mySN,
			aux.getLetargo()).println();
		aux.statusRequest(this.mySN);
		aux.incLetargo();
		aux.notifyAll();
	    }
	}
    }

    /**
     * Closes and removes free elements whose idle count reached cicle4CleaningUpConnection. This
     * only runs when cleanup is true. Walking from the end means remove(i) never shifts an index
     * still to be visited. It holds the pool's lock, as getConnection does, so that no element is
     * removed while another thread walks the list or chooses it.
     */
    public void cleanupConnection(){
	BMcxARApoolElement aux;
	BMdepccg.outformat(4,this, "Consulta para limpiar conexiones aletargadas con la ARA").println();
	if(bmcxARA == null) return;
	synchronized(this){
	int tope = bmcxARA.size();
	for(int i = tope - 1; i>=0; i--)
	{
	    aux = bmcxARA.get(i);
	    if(aux.isInUse()) continue;
	    BMdepccg.outformat(4,this, "Elemento del pool <<%s>> no está en uso, por eliminarlo del pool", 
		    aux.getId()).println();
	    // With the default of 10 cycles, an element passed over by ten keep-alive passes without
	    // being handed out is closed.
	    if(aux.getLetargo() >= this.cicle4CleaningUpConnection){
		aux.finPoolElement();
		bmcxARA.remove(i);
}}}} 
    /**
     * int iniPool()
     * 
     * Función para inicializar el pool de conexiones a la ARA. Para este fin, es necesario
     * el hacer llamados previamente a las funciones ...
     * 
     * setTimeout(milis);
     *	    Especifica el timeout en un milisegundos, de esperar una recepción de la ARA
     * setPrivateKey(usr);
     *	    Especifica la clave BMPrivado del usuario que pide información a la ARA
     * setSN(usr);
     *	    Especifica el SN del certificado del usuario que pide información a la ARA
     * setCxPK(cx)
     *	    Especifica la clave BMPublico de la ARA, útil para mantener un canal de comunicación protegida.
     * setIP(String ip)
     *	    Especifica la IP donde se encuentra la ARA
     * setPort(int port)
     *	    Especifica el puerto donde trabaja la ARA en la máquina destino.
     *
     * Regresa el número de conexiones inicializadas.
     */
    
    public int iniPool()
	    throws MismatchException, BufferTooSmallException, BMcriptoException,
			    IOException, B64FormatException, 
			    HEXFormatException, TimeoutExceededException
    {
	int j, i;
	// A second call while began is true builds nothing and returns the current size.
	if(began)
	    return bmcxARA.size();
	began = true;
	// Both Timer threads are non-daemon, so the JVM stays up until finPool cancels them. The
	// cleanup timer is created even when cleanup is false.
	myCleanupTimer = new Timer("clean up connection");
	myTimer = new Timer("keep connection");
	// The first keep-alive runs one full period after start, not immediately. The period in
	// milliseconds is secs*1000, e.g. 600 s gives 600000.
	myTimer.scheduleAtFixedRate(new MyTimerTask(this), 
		this.secs4KeepingConnection*1000, this.secs4KeepingConnection*1000);
	if(cleanup){
		myCleanupTimer.scheduleAtFixedRate(new MyCleanupTask(this), 
			this.secs4CleaningUpConnection*1000, this.secs4CleaningUpConnection*1000); 
	}
	// This is only the initial capacity; when limit<=0, firsts is used instead.
	bmcxARA = Collections.synchronizedList(new ArrayList<BMcxARApoolElement>(limit<=0?firsts: limit));
	BMcxARApoolElement aux;
	j = 0;
	// Settings are copied into each element now. Later setter calls reach only elements that
	// getConnection creates afterwards.
	for(i = 0; i < firsts; i++)
	{
	    aux = new BMcxARApoolElement(i);
	    aux.setCxPK(this.cxpk);
	    aux.setIP(this.myipaddress);
	    aux.setPort(this.myPort);
	    aux.setPrivateKey(this.usrcve);
	    aux.setSN(this.mySN);
	    aux.setTimeout(this.mymilis);
	    aux.setId(String.format("conexion %d a la ARA", i));
	    if(hash != null)
		aux.setHash4Signing(hash);
	    else aux.setHash4SigningByName(hashName);
	    // An element whose iniPoolElement returns false is dropped, so the result can be below
	    // firsts. If an exception is thrown, it propagates with began already true and earlier
	    // elements already listed.
	    if(aux.iniPoolElement()){
		j++;
		bmcxARA.add(aux);
	    }
	}
	return j;
    }
    
    /**
     * Clearing began lets a later iniPool call build new timers and a new list.
     */
    public boolean finPool()
    {
	boolean ret = true;
	BMcxARApoolElement aux;
	began = false;
	BMdepccg.outformat(4,this, "Por cerrar el pool").println();
	if(bmcxARA == null)
	    return ret;
	// Elements are taken off the head one by one. ret stays true only if every finPoolElement call
	// returned true.
	while(bmcxARA.size()>0){
	    aux = bmcxARA.remove(0);
	    BMdepccg.outformat(1,this, "Por cerrar la conexión <<%s>>[id:%d, s:%08x]", 
		    aux.getId(), aux.mySocket.getIdSocket(), aux.mySocket.getSession()).println();
	    ret = aux.finPoolElement() && ret;
	}
	myTimer.cancel();
	if(myCleanupTimer != null)
	    myCleanupTimer.cancel();
	myCleanupTimer = null;
	return ret;
    }    
    
    /**
     * Hands out a free element, marked chosen and given a fresh session, or creates one while
     * under the limit. Returns null when the pool is not started, the limit is reached, or the new
     * element fails to initialize.
     */
    public BMcxARApoolElement getConnection()
		throws MismatchException, BufferTooSmallException, 
			    BMcriptoException, IOException, B64FormatException, 
		    HEXFormatException, TimeoutExceededException
    {
	BMcxARApoolElement ret = null, aux = null;
	if(bmcxARA == null) 
	    return ret;
	BMdepccg.outformat(35, this, "en getConnection. Por entrar en un ciclo para seleccionar "
		+ "un elemento del pool").println();
	//preguntamos primero por el primero. 
	//si el que esta ahi está ocupado, continuar buscando hasta encontrar uno que no lo está.
	synchronized(this){
	    long miSesion = BMcxARApool.secuencial.incrementAndGet();
	    
	    Iterator<BMcxARApoolElement> it = bmcxARA.iterator();
	    do {
		// aux holds the element examined in the previous iteration, or null on the first one.
		aux = ret;
		// Reached only when every element examined was in use or chosen, or when the list is
		// empty.
		if(!it.hasNext()){
		    if(aux == null || aux.isInUse() || aux.isChosen()){
			BMdepccg.outformat(35, this, "[idS:%d, sesion a asignar:%08x, ninguno desocupado] en getConnection."
				+ " Sin encontrar socket sin usar (en uso: %b, elegido: %b)."
				+ " Por generar uno nuevo.", ret!=null?ret.mySocket.getIdSocket():-1, 
				miSesion, ret!=null?ret.isInUse():false, ret!=null? ret.isChosen():false).println();
			BMdepccg.errformat(35, this, "[idS:%d, sesion a asignar:%08x, ninguno desocupado] en getConnection."
				+ " Sin encontrar socket sin usar (en uso: %b, elegido: %b)."
				+ " Por generar uno nuevo.", ret!=null?ret.mySocket.getIdSocket(): -1, 
				miSesion, ret!=null?ret.isInUse():false, ret!=null? ret.isChosen():false).println();
			ret = null;
			// A limit below zero means no cap, and a limit of 0 never adds. For example, with
			// limit 4 and four busy elements this returns null.
			if((limit < 0) || (bmcxARA.size() < limit)){
			    int ind = bmcxARA.size();
			    aux= new BMcxARApoolElement(ind);
			    aux.setCxPK(this.cxpk);
			    aux.setIP(this.myipaddress);
			    aux.setPort(this.myPort);
			    aux.setPrivateKey(this.usrcve);
			    aux.setSN(this.mySN);
			    aux.setTimeout(this.mymilis);
			    aux.setId(String.format("adición de una nueva conexion %d a la ARA", ind));
			    if(hash != null)
				aux.setHash4Signing(hash);
			    else aux.setHash4SigningByName(hashName);
			    if(aux.iniPoolElement()){
				ret = aux;
				// The element is marked chosen before being added, so keep-alive passes and other
				// scans treat it as busy.
				ret.setChosen();
				ret.setSession(miSesion);
				ret.resetLetargo();
				bmcxARA.add(ret);
			    }
			}
		    }
		    if(ret != null)
		    {
			BMdepccg.outformat(35,this, "[idS:%d, sesion a asignar:%08x] en getConnection."
				+ " Este socket fue generado", 
				ret.mySocket.getIdSocket(), miSesion).println(); 
			BMdepccg.errformat(85,this, "[idS:%d, sesion a asignar:%08x] en getConnection."
				+ " Este socket fue generado", 
				ret.mySocket.getIdSocket(), miSesion).println();
		    }
		    else BMdepccg.outformat(4,this, "En getConnection. No se pudo gnerar un nuevo elemento" +
			    " para el pool "
			    + "ret quedó nulo").println();
		    return ret;
		}
		ret = it.next();
		BMdepccg.outformat(35,this, "[idS:%d, sesion a asignar:%08x, en busca] en getConnection."
			+ " Buscando socket sin usar (en uso: %b, elegido: %b)", ret.mySocket.getIdSocket(),
			miSesion, ret.isInUse(), ret.isChosen()).println(); 
		BMdepccg.errformat(35,this, "[idS:%d, sesion a asignar:%08x, en busca] en getConnection."
			+ " Buscando socket sin usar (en uso: %b, elegido: %b)", ret.mySocket.getIdSocket(),
			miSesion, ret.isInUse(), ret.isChosen()).println();
	    }while(ret.isInUse() || ret.isChosen());
	    // Holding the element's monitor lets notifyAll wake a keep-alive pass waiting on it, and
	    // that pass then skips it.
	    synchronized(ret){
		BMdepccg.outformat(35, this, "[idS:%d, sesion a asignar:%08x, desocupado, ahora por "
			+ "elegir] en getConnection."
			+ " Socket encontrado (en uso: %b, elegido: %b).", 
			ret.mySocket.getIdSocket(), miSesion, ret.isInUse(), ret.isChosen()).println(); 
		BMdepccg.errformat(35, this, "[idS:%d, sesion a asignar:%08x, desocupado, ahora por "
			+ "elegir] en getConnection."
			+ " Socket encontrado (en uso: %b, elegido: %b).", 
			ret.mySocket.getIdSocket(), miSesion, ret.isInUse(), ret.isChosen()).println(); 
		ret.setChosen();
		ret.setSession(miSesion);
		// Being handed out counts as use, so the idle count that cleanup checks starts over.
		ret.resetLetargo();
		BMdepccg.outformat(35,this, "[idS:%d, sesion a asignar:%08x] en getConnection."
			+ " Este socket fue seleccionado", 
			ret.mySocket.getIdSocket(), miSesion).println(); 
		BMdepccg.errformat(35,this, "[idS:%d, sesion a asignar:%08x] en getConnection."
			+ " Este socket fue seleccionado", 
			ret.mySocket.getIdSocket(), miSesion).println();
		ret.notifyAll();
	    }	    
	}
	return ret;
    }    
    
    public void setTimeout(long milis)
    {
	mymilis = milis;
    }

    public long getTimeout()
    {
	return mymilis;
    }

    public void setPrivateKey(PrivateKeyBMc usrcve){
	this.usrcve = usrcve;
    }
    
    public PrivateKeyBMc getPrivateKey()
    {
	return usrcve;
    }
    
    public void setSN(String SN){
	mySN = SN;
    }
    
    public void setSN(X509CertificateBMc usrcrt)
    {
	mySN = usrcrt.getSerialNumber();
    }
    
    public String getSN()
    {
	return mySN;
    }
    
    public void setCxPK(X509CertificateBMc cxcrt){
	cxpk = new PublicKeyBMc(cxcrt);
    }
    
    public void setCxPK(PublicKeyBMc cxpk){
	this.cxpk = new PublicKeyBMc(cxpk);
    }
    
    public PublicKeyBMc getCxPK()
    {
	return cxpk;
    }

    public void setPort(int pto)
    {
	myPort = pto;
    }
    
    public int getPort()
    {
	return myPort;
    }

    public void setIP(String ipaddress)
    {
	myipaddress = ipaddress;
    }
    
    public String getIP()
    {
	return myipaddress;
    }
    
}

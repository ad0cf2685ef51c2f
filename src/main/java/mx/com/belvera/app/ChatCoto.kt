/*
 * Keeps one XMPP client connection for the device. It derives a stable licence and account name,
 * opens a TCP stream, upgrades it with STARTTLS, registers the account once, authenticates with
 * SASL PLAIN and binds a resource, then hands the socket to a daemon reader thread. That thread
 * parses each top-level stanza into a Nodo tree, and recibir routes it: iq results complete
 * futures in respuestas, server pings are answered, and chat bodies with known prefixes go to
 * other app components or complete futures in saludos. The send methods check their input and call
 * mantener, which reconnects or pings. All writes pass through escribir under one lock, and cerrar
 * or a reader failure fails every pending future.
 */
package mx.com.belvera.app

import android.content.Context
import android.provider.Settings
import android.util.Base64
import android.util.Xml
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class ChatCoto(context: Context,private val vault:Vault) {
    private val appContext=context.applicationContext
    private val prefs=context.getSharedPreferences("belvera_chat",Context.MODE_PRIVATE)
    /**
     * Read from preferences, or derived once in init. usuario is this value with dashes removed
     * and lowercased, so CEL-0A1B2C3D4E5F becomes cel0a1b2c3d4e5f.
     */
    val licencia:String
    val jid get()="$usuario@$dominio"
    private val usuario:String
    private val dominio="mensajeria.example"
    /**
     * Changes from the plain socket to the TLS socket during conectar. The reader thread compares
     * it by identity to learn whether its own connection is still the current one.
     */
    @Volatile private var socket:Socket?=null
    /**
     * Replaced by every abrirFlujo call, because each stream restart needs a parser over the
     * socket's current input.
     */
    private var parser:XmlPullParser?=null
    @Volatile private var conectado=false
    /**
     * Lock for escribir, so that stanzas written from the caller thread and the reader thread
     * never interleave on the stream.
     */
    private val envio=Any()
    /**
     * Futures keyed by iq id. recibir completes one when a result or error stanza carries that id.
     */
    private val respuestas=ConcurrentHashMap<String,CompletableFuture<Nodo>>()
    /**
     * Keyed by greeting id. Each entry holds the bare JID expected to answer and a future
     * completed with true when it does.
     */
    private val saludos=ConcurrentHashMap<String,Pair<String,CompletableFuture<Boolean>>>()
    /**
     * User-facing status text, set by conectar, by its failure path and by the reader thread when
     * the connection drops.
     */
    @Volatile var estado="Conectando comunicación…";private set

    init{
        // The stored value wins, so the licence stays the same across launches. Only when it is
        // absent is it derived from ANDROID_ID, or from a dashless random UUID when that is blank.
        // The checked commit throws rather than risk a different licence on the next launch.
        licencia=prefs.getString("id_licencia",null)?:run{
            val instalado=Settings.Secure.getString(context.contentResolver,Settings.Secure.ANDROID_ID)
                ?.takeIf{it.isNotBlank()}?:UUID.randomUUID().toString().replace("-","")
            identidadDispositivo(instalado,context.packageName).also{
                check(prefs.edit().putString("id_licencia",it).commit())
            }
        }
        usuario=licencia.replace("-","").lowercase(Locale.ROOT)
    }

    /**
     * Ampersand is replaced first, so the entities added by the later replacements are not escaped
     * a second time.
     */
    private fun xml(valor:String)=valor.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
        .replace("'","&apos;").replace("\"","&quot;")

    /**
     * Throws IllegalStateException when no socket is set, for example after cerrar.
     */
    private fun escribir(xml:String){
        synchronized(envio){
            val salida=socket?.getOutputStream()?:throw IllegalStateException("Comunicación desconectada.")
            salida.write(xml.toByteArray(Charsets.UTF_8));salida.flush()
        }
    }

    /**
     * XMPP restarts the stream after TLS and after authentication, so this runs three times per
     * connection. Each time it sends a new header and requires the first stanza to be stream
     * features.
     */
    private fun abrirFlujo():Nodo{
        escribir("<stream:stream to='$dominio' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>")
        parser=Xml.newPullParser().apply{
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,true)
            setInput(socket!!.getInputStream().reader(Charsets.UTF_8))
        }
        return leer().takeIf{it.nombre=="features"}
            ?: throw IllegalStateException("El servicio de comunicación no respondió correctamente.")
    }

    /**
     * The stream root sits at depth 1, so stanzas start at depth 2. Closing the root, or reaching
     * the end of the document, means the server ended the connection. Other depth-1 events such as
     * whitespace are skipped.
     */
    private fun leer():Nodo{
        val p=parser?:throw IllegalStateException("Comunicación no disponible.")
        while(true){
            val tipo=p.next()
            if(tipo==XmlPullParser.END_DOCUMENT || tipo==XmlPullParser.END_TAG && p.depth==1)
                throw IllegalStateException("La comunicación se cerró.")
            if(tipo==XmlPullParser.START_TAG && p.depth==2) return nodo(p, 0)
        }
    }

    /**
     * Recursive build that stops at the matching END_TAG, since nested end tags are consumed by
     * the inner calls. It allows at most 24 levels, 256 children per node and fewer than 65536
     * text characters. A failed check throws, which ends the read.
     */
    private fun nodo(p:XmlPullParser,nivel:Int):Nodo{
        check(nivel<24){"Respuesta de comunicación inválida."}
        val nombre=p.name;val ns=p.namespace.orEmpty()
        val atributos=mutableMapOf<String,String>().apply {
            repeat(p.attributeCount){put(p.getAttributeName(it),p.getAttributeValue(it))}
        }
        val hijos=mutableListOf<Nodo>();val texto=StringBuilder()
        while(true){
            when(val tipo=p.next()){
                XmlPullParser.END_TAG->return Nodo(nombre,ns,atributos,texto.toString(),hijos)
                XmlPullParser.START_TAG->{check(hijos.size<256);hijos.add(nodo(p,nivel+1))}
                XmlPullParser.TEXT->{check(texto.length + p.text.length < 65536);texto.append(p.text)}
                XmlPullParser.END_DOCUMENT->throw IllegalStateException("La comunicación se interrumpió.")
                else -> Unit
            }
        }
    }

    /**
     * During the handshake there is no reader thread, so stanzas are read inline here. Up to 40
     * stanzas without the wanted iq id are discarded before giving up.
     */
    private fun iqInicial(id:String):Nodo{
        repeat(40){
            val respuesta=leer()
            if(respuesta.nombre=="iq" && respuesta.attrs["id"]==id) return respuesta
        }
        throw IllegalStateException("El servicio no confirmó la solicitud.")
    }

    /**
     * Shares the instance monitor with mantener and cerrar, so connecting, pinging and closing
     * never overlap. cerrar clears anything left from an earlier attempt.
     */
    @Synchronized
    fun conectar(){
        if(conectado) return
        cerrar();estado="Conectando comunicación…"
        try{
            // The socket is assigned before connect, so the catch block's cerrar also closes a
            // socket that failed to connect. The 15-second read timeout bounds every handshake
            // read.
            val crudo=Socket().also{
                socket=it
                it.connect(InetSocketAddress(dominio,5222),15000)
                it.soTimeout=15000
            }
            val inicial=abrirFlujo()
            inicial.hijo("starttls","urn:ietf:params:xml:ns:xmpp-tls")
                ?: throw IllegalStateException("El servicio no ofrece conexión segura.")
            escribir("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>")
            check(leer().nombre=="proceed"){"No se pudo proteger la comunicación."}
            // The TLS socket is layered over the raw one with autoClose set. The HTTPS endpoint
            // identification algorithm makes the handshake check the certificate against the
            // domain, which a plain SSLSocket does not do by default.
            val seguro=(SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(crudo,dominio,5222,true) as SSLSocket
            seguro.sslParameters=seguro.sslParameters.also{it.endpointIdentificationAlgorithm="HTTPS"}
            // Swapped in before the handshake so that later escribir calls go through TLS.
            socket=seguro
            seguro.soTimeout=15000
            seguro.startHandshake()
            val abiertoSeguro=abrirFlujo()
            val clave=vault.claveChat()
            // Registration runs only until a full connection succeeds. A conflict error is
            // accepted as well, because it means the account already exists.
            val yaRegistrado=prefs.getBoolean("registrado",false)
            if(!yaRegistrado){
                escribir("<iq type='get' id='reg-fields' to='$dominio'><query xmlns='jabber:iq:register'/></iq>")
                val campos=iqInicial("reg-fields")
                val consulta=campos.hijo("query","jabber:iq:register")
                check(campos.attrs["type"]=="result" && consulta?.hijo("username")!=null && consulta.hijo("password")!=null){
                    "El servicio no permite registrar este celular automáticamente."
                }
                escribir("<iq type='set' id='reg-create' to='$dominio'><query xmlns='jabber:iq:register'><username>${xml(usuario)}</username><password>${xml(clave)}</password></query></iq>")
                val registro=iqInicial("reg-create")
                check(registro.attrs["type"]=="result" || registro.hijo("error")?.hijo("conflict")!=null){
                    "No se pudo registrar la comunicación del celular."
                }
            }
            // PLAIN is the only mechanism this code uses. If the server does not list it, the
            // connection fails.
            val mecanismos=abiertoSeguro.hijo("mechanisms","urn:ietf:params:xml:ns:xmpp-sasl")
                ?.hijos?.firstOrNull{it.nombre=="mechanism" && it.texto=="PLAIN"}
                ?: throw IllegalStateException("El servicio no ofrece el acceso compatible.")
            // The SASL PLAIN message is an empty authorization id, NUL, the user name, NUL and the
            // password, encoded as Base64 without line breaks.
            val datos=Base64.encodeToString("\u0000$usuario\u0000$clave".toByteArray(),Base64.NO_WRAP)
            escribir("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>$datos</auth>")
            check(leer().nombre=="success"){
                "No se pudo iniciar la comunicación. La cuenta de este celular puede estar registrada con otra clave; consulta a soporte."
            }
            val abiertoAutenticado=abrirFlujo()
            check(abiertoAutenticado.hijo("bind","urn:ietf:params:xml:ns:xmpp-bind")!=null)
            escribir("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>belvera-${UUID.randomUUID()}</resource></bind></iq>")
            check(iqInicial("bind").attrs["type"]=="result")
            // The session request is sent only when the server advertises session without an
            // optional child.
            if(abiertoAutenticado.hijo("session","urn:ietf:params:xml:ns:xmpp-session")?.hijo("optional")==null
                && abiertoAutenticado.hijo("session","urn:ietf:params:xml:ns:xmpp-session")!=null){
                escribir("<iq type='set' id='session'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>")
                check(iqInicial("session").attrs["type"]=="result")
            }
            // Set only after every handshake step has passed, so a failed attempt registers again
            // next time.
            check(prefs.edit().putBoolean("registrado",true).commit())
            escribir("<presence><status>BelveRa móvil</status></presence>")
            // With no read timeout, the idle reader can block indefinitely. Liveness is checked
            // instead by the ping in mantener.
            seguro.soTimeout=0
            conectado=true;estado="Comunicación conectada"
            // Lector en segundo plano; si la conexión cae, libera a quienes esperan respuesta
            Thread({
                try{
                    // The loop ends once cerrar or a reconnect replaces socket. The identity check
                    // in the catch keeps an old thread from tearing down a newer connection.
                    while(socket===seguro && !seguro.isClosed) recibir(leer())
                }catch(e:Exception){
                    if(socket===seguro){
                        conectado=false;estado="Comunicación pendiente"
                        runCatching{seguro.close()}
                        respuestas.values.forEach{it.completeExceptionally(IllegalStateException("Comunicación interrumpida."))}
                        saludos.values.forEach{it.second.completeExceptionally(IllegalStateException("Comunicación interrumpida."))}
                    }
                }
            },"BelveRa-XMPP").apply{
                isDaemon=true;start()
            }
        }catch(e:Exception){
            cerrar()
            // Walks at most 12 causes so that a cyclic chain cannot loop. The order of the cases
            // decides the message: a timeout wrapped in an SSL exception reports the timeout.
            val causas=generateSequence(e as Throwable){it.cause}.take(12).toList()
            estado=when{
                causas.any{it is SocketTimeoutException}->"El servicio de comunicación no respondió a tiempo. Inténtalo nuevamente."
                causas.any{it is SSLException}->"No se pudo establecer una conexión segura con el servicio de comunicación."
                e is XmlPullParserException->"Se interrumpió la comunicación al iniciar. Inténtalo nuevamente."
                e is IOException->"No pudimos conectar con el servicio de comunicación. Revisa Internet e inténtalo nuevamente."
                else->e.message ?: "No se pudo iniciar la comunicación."
            }
            // Callers receive the user-facing text as the message and the original exception as
            // the cause.
            throw IllegalStateException(estado,e)
        }
    }

    /**
     * Runs on the reader thread, once per stanza.
     */
    private fun recibir(n:Nodo){
        if(n.nombre=="iq"){
            val id=n.attrs["id"].orEmpty()
            // Both result and error complete the future, so the waiting caller must inspect the
            // type. Ids with no waiting future are ignored.
            if(n.attrs["type"] in listOf("result","error")) respuestas[id]?.complete(n)
            else if(n.attrs["type"]=="get" && n.hijo("ping","urn:xmpp:ping")!=null)
                escribir("<iq type='result' id='${xml(id)}' to='${xml(n.attrs["from"].orEmpty())}'/>")
        }
        if(n.nombre=="message" && n.attrs["type"]=="chat"){
            val cuerpo=n.hijo("body")?.texto.orEmpty()
            // substringAfter takes the text after the first colon, so "#ec-coto-llamada:abc"
            // yields "abc".
            if(cuerpo.startsWith("#ec-coto-llamada:"))
                TelefonoPush.trabajo(appContext,cuerpo.substringAfter(':'))
            if(cuerpo.startsWith("#ec-coto-tomada:") || cuerpo.startsWith("#ec-coto-fin:")){
                val llamada=cuerpo.substringAfter(':')
                TelefonoPush.cancelar(appContext,llamada)
                // The connection-service call is ended only when it is not the one shown by
                // TelefonoActivity.
                if(TelefonoActivity.actual?.llamadaId!=llamada) CotoConnectionService.terminar(llamada)
            }
            // The number must be positive with no leading zero, and the id must be 32 lowercase
            // hex characters. toLongOrNull drops numbers that do not fit in a Long.
            Regex("^#ec-coto-chat:([1-9][0-9]*):([a-f0-9]{32})$").matchEntire(cuerpo)?.let{match->
                val coto=match.groupValues[1].toLongOrNull()
                if(coto!=null) TelefonoChatAvisos.recibir(appContext,coto,match.groupValues[2],n.attrs["from"].orEmpty())
            }
            Regex("^#ec-coto-local:([1-9][0-9]*):([a-f0-9]{32})$").matchEntire(cuerpo)?.let{match->
                match.groupValues[1].toLongOrNull()?.let{ComunidadAvisos.recibir(appContext,it,match.groupValues[2],jid)}
            }
            Regex("^#ec-coto-emergencia:([1-9][0-9]*):([a-f0-9]{32})$").matchEntire(cuerpo)?.let{match->
                EmergenciasInicio.recibir(appContext,match.groupValues[1].toLong(),match.groupValues[2])
            }
            // A reply counts only when the sender's bare JID, with the resource removed, equals
            // the expected destination ignoring case. An unknown id returns from recibir.
            if(cuerpo.startsWith("#ec-coto-saludo-ok:")){
                val salud=cuerpo.removePrefix("#ec-coto-saludo-ok:")
                val pendiente=saludos[salud]?:return
                if((n.attrs["from"].orEmpty().substringBefore('/')).equals(pendiente.first,true))
                    pendiente.second.complete(true)
            }
        }
    }

    /**
     * When not connected, this reconnects. Otherwise it waits up to 15 seconds for a ping reply.
     * Any failure closes the connection and rethrows, so the next call starts a fresh connection.
     */
    @Synchronized
    fun mantener(){
        if(!conectado){conectar();return}
        val id="ping-${UUID.randomUUID()}";val espera=CompletableFuture<Nodo>();respuestas[id]=espera
        try{
            escribir("<iq type='get' id='$id' to='$dominio'><ping xmlns='urn:xmpp:ping'/></iq>")
            espera.get(15,TimeUnit.SECONDS)
        }catch(e:Exception){cerrar();throw e} finally{respuestas.remove(id)}
    }

    data class ResultadoSaludo(val enviadas:Int,val recibidas:Int)
    /**
     * Destinations are deduplicated, and each gets a random id. All waits share one 20-second
     * deadline: if the first reply takes 12 seconds, the rest get 8 between them. A future failed
     * by cerrar or the reader makes get throw ExecutionException, which leaves the method.
     * enviadas counts distinct destinations, and recibidas counts futures completed with true.
     */
    fun saludarComputadoras(destinos:List<String>,progreso:(String)->Unit={}):ResultadoSaludo{
        require(destinos.isNotEmpty() && destinos.size<=64)
        progreso("Conectando el celular al servicio de comunicación…")
        mantener()
        val pendientes=destinos.distinct().map{destino->
            Triple(UUID.randomUUID().toString(),destino,CompletableFuture<Boolean>())
        }
        try{
            progreso("Enviando saludo a las computadoras…")
            pendientes.forEach{(id,destino,espera)->
                saludos[id]=Pair(destino,espera)
                escribir("<message type='chat' to='${xml(destino)}' id='$id'><body>#ec-coto-saludo:$id</body></message>")
            }
            progreso("Esperando confirmación de las computadoras · hasta 20 segundos…")
            val limite=System.nanoTime()+TimeUnit.SECONDS.toNanos(20)
            pendientes.forEach{(_,_,espera)->
                val restante=limite-System.nanoTime()
                if(restante>0) try{espera.get(restante,TimeUnit.NANOSECONDS)}catch(e:TimeoutException){}
            }
            return ResultadoSaludo(
                pendientes.size,
                pendientes.count{it.third.isDone && !it.third.isCompletedExceptionally && it.third.getNow(false)}
            )
        }finally{
            // Removing the ids makes later replies to this round be ignored by recibir.
            pendientes.forEach{saludos.remove(it.first)}
        }
    }

    fun avisarPase(id:String,destinos:List<String>){
        // Accepts only the canonical lowercase UUID form; fromString throws on malformed input.
        require(UUID.fromString(id).toString()==id)
        require(destinos.isNotEmpty() && destinos.size<=64)
        mantener()
        // Each destination is checked as it is sent, so a bad one later in the list throws after
        // the earlier messages have gone out.
        destinos.distinct().forEach{destino->
            require(destino.matches(Regex("[a-z0-9_-]{1,100}@mensajeria\\.example")))
            escribir("<message type='chat' to='${xml(destino)}' id='${UUID.randomUUID()}'><body>#ec-coto-pase:$id</body></message>")
        }
    }

    fun avisarApertura(id:String,destinos:List<String>){
        require(UUID.fromString(id).toString()==id)
        require(destinos.isNotEmpty() && destinos.size<=64)
        mantener()
        // Follows the same checks and send order as avisarPase, with a different body prefix.
        destinos.distinct().forEach{destino->
            require(destino.matches(Regex("[a-z0-9_-]{1,100}@mensajeria\\.example")))
            escribir("<message type='chat' to='${xml(destino)}' id='${UUID.randomUUID()}'><body>#ec-coto-apertura:$id</body></message>")
        }
    }

    /**
     * Sends free text, escaped, with a delivery-receipt request. The 32-hex id also serves as the
     * stanza id.
     */
    fun enviarComunidad(destino:String,texto:String,id:String){
        require(destino.matches(Regex("[a-zA-Z0-9._-]+@mensajeria\\.example")))
        require(texto.length<=5000)
        require(id.matches(Regex("[a-f0-9]{32}")))
        mantener()
        escribir("<message type='chat' to='${xml(destino)}' id='${xml(id)}'><body>${xml(texto)}</body><request xmlns='urn:xmpp:receipts'/></message>")
    }

    /**
     * Invalid destinations are dropped silently instead of throwing. The return value is the
     * number of messages written, and with none the method returns 0 without connecting.
     */
    fun avisarChat(coto:Long,id:String,destinos:List<String>):Int{
        require(coto>0 && id.matches(Regex("[a-f0-9]{32}")))
        val usuarios=destinos.distinct().filter{it.matches(Regex("[a-zA-Z0-9._-]+@mensajeria\\.example"))}
        if(usuarios.isEmpty()) return 0
        mantener()
        usuarios.forEach{
            escribir("<message type='chat' to='${xml(it)}' id='${UUID.randomUUID()}'><body>#ec-coto-chat:$coto:$id</body></message>")
        }
        return usuarios.size
    }

    fun avisarLlamada(id:String,destino:String){
        require(UUID.fromString(id).toString()==id)
        require(destino.matches(Regex("[a-zA-Z0-9_-]{1,100}@mensajeria\\.example")))
        mantener()
        escribir("<message type='chat' to='${xml(destino)}' id='${UUID.randomUUID()}'><body>#ec-coto-llamada:$id</body></message>")
    }

    /**
     * Pending futures are failed before the maps are cleared, which releases every waiting caller.
     * Setting socket to null also ends the reader loop.
     */
    @Synchronized
    fun cerrar(){
        conectado=false;val c=socket;socket=null;runCatching{c?.close()}
        respuestas.values.forEach{it.completeExceptionally(IllegalStateException("Comunicación cerrada."))}
        respuestas.clear()
        saludos.values.forEach{it.second.completeExceptionally(IllegalStateException("Comunicación cerrada."))}
        saludos.clear()
    }

    /**
     * Immutable parsed element. hijo returns the first child with the given name, in any namespace
     * when ns is null.
     */
    private data class Nodo(val nombre:String,val ns:String,val attrs:Map<String,String>,val texto:String,val hijos:List<Nodo>){
        fun hijo(n:String,ns:String?=null)=hijos.firstOrNull{it.nombre==n&&(ns==null||it.ns==ns)}
    }

    companion object{
        // Licencia estable del celular: "CEL-" y los primeros 6 bytes del SHA-256 en hexadecimal
        internal fun identidadDispositivo(device:String,paquete:String):String{
            // The package name is added for any package other than the main one, so each build
            // variant gets its own licence on the same device.
            val origen=if(paquete=="mx.com.belvera.app") "$device|EasyCajaMovil"
            else "$device|EasyCajaMovil|$paquete"
            val digest=MessageDigest.getInstance("SHA-256").digest(origen.toByteArray())
            // %02X prints the unsigned value of each byte, so -1 becomes FF, and the result is
            // "CEL-" followed by 12 hex digits.
            return "CEL-"+digest.take(6).joinToString(""){"%02X".format(it)}
        }
    }
}

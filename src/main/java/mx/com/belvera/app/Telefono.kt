/*
 * Runs the community telephone: a directory of contacts, a chat with one of them, audio calls, and
 * the notifications that bring incoming messages and calls forward. Each screen hands its network
 * work to a Trabajo. Its single thread runs tasks in order and posts each result back to the main
 * thread, dropping the result if the screen is closing. Screens open their own TelefonoRepo and
 * close its chat session on a separate thread when they end or replace it. A call screen polls the
 * call once a second until its state leaves LLAMANDO, CONECTANDO and EN_CURSO.
 * CotoConnectionService keeps ringing until TelefonoActivity calls its terminar.
 */
package mx.com.belvera.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray

/**
 * Creating a channel that already exists leaves it as it is. The PendingIntent uses id as its
 * request code, and FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id and
 * target. llamada adds the call category and a full-screen intent.
 */
private fun notificar(context: Context, id: Int, canal: String, nombre: String, titulo: String, texto: String, abrir: Intent, llamada: Boolean = false) {
    val gestor = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    gestor.createNotificationChannel(NotificationChannel(canal, nombre, NotificationManager.IMPORTANCE_HIGH))
    val pendiente = PendingIntent.getActivity(context, id, abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    gestor.notify(id, Notification.Builder(context, canal).setSmallIcon(R.drawable.ic_belvera).setContentTitle(titulo).setContentText(texto)
        .setContentIntent(pendiente).setAutoCancel(true).apply { if (llamada) setCategory(Notification.CATEGORY_CALL).setFullScreenIntent(pendiente, true) }.build())
}

/**
 * Runs trabajo with the repository and then closes its chat session, for work done once.
 */
internal fun <T> TelefonoRepo.usar(trabajo: TelefonoRepo.() -> T): T = try { trabajo() } finally { chat.cerrar() }

/**
 * Closes the chat session of a screen's repository off the main thread, as the screen ends.
 */
private fun cerrarChat(tel: TelefonoRepo?) {
    // A new thread per close keeps network work off the main thread; this runs from onDestroy and
    // whenever a repository is replaced.
    tel?.let { Thread({ it.chat.cerrar() }, "Coto-Telefono-Cerrar").start() }
}

/**
 * Runs work for a telephone screen on its own thread; the answer or the error comes back on the
 * main thread while the screen is alive.
 */
private class Trabajo(private val activity: ComponentActivity) {
    /**
     * A single thread, so a screen's tasks run one after another in the order given; onDestroy
     * shuts it down.
     */
    val hilo = Executors.newSingleThreadExecutor()
    private val principal = Handler(Looper.getMainLooper())

    fun <T> hacer(trabajo: () -> T, error: (Exception) -> Unit = { aviso(it.message) }, listo: (T) -> Unit) {
        // After shutdown, new work is dropped without calling listo or error.
        if (hilo.isShutdown) return
        hilo.execute {
            val resultado = try { Result.success(trabajo()) } catch (e: Exception) { Result.failure(e) }
            principal.post {
                // A result that arrives after the screen started closing is discarded.
                if (activity.isFinishing || activity.isDestroyed) return@post
                resultado.onSuccess(listo).onFailure { error(it as? Exception ?: RuntimeException(it)) }
            }
        }
    }

    /**
     * The default error handler: a dialog with the exception's message, or a generic one when
     * there is none.
     */
    fun aviso(texto: String?) =
        DialogoTarjetas(activity).setTitle("Teléfono BelveRa").setMessage(texto ?: "No se pudo completar.").setPositiveButton("Entendido", null).show()
}

/**
 * "Teléfono de caseta" / "Teléfono del coto": the gatehouse, the houses and the visible
 * administrative phones, to call, chat and block; and linking this phone as an administrative one.
 */
class TelefonoDirectorioActivity : ComponentActivity() {
    private val trabajo = Trabajo(this)
    /**
     * Written on the worker thread and read in onDestroy on the main thread.
     */
    @Volatile private var tel: TelefonoRepo? = null

    /**
     * Each load opens a fresh repository and closes the chat of the one it replaces.
     */
    private fun abrirRepo() = TelefonoRepo.paraRecibir(this).also { cerrarChat(tel); tel = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cargar()
    }

    /**
     * Rebuilds the whole screen; blocking, unblocking and linking call it again to show the new
     * state.
     */
    private fun cargar() {
        val columna = pantallaSimple("Teléfono del coto", "Llama o escribe a caseta, a las casas y a la administración.")
        val lista = Ui.col(this)
        Ui.item(columna, lista, 8)
        Ui.item(columna, Ui.button(this, "Vincular teléfono administrativo", true) { vincular() }, 20)
        trabajo.hacer({
            val tel = abrirRepo()
            val (coto, casas) = tel.directorio()
            // This phone's own house in the chat, or Long.MIN_VALUE when it cannot be found.
            val propia = runCatching { tel.identidadChat(coto).first }.getOrDefault(Long.MIN_VALUE)
            // Block state is looked up only when the phone is not an employee's, and never for its
            // own house.
            val bloqueadas = casas.map { texto(it, "id").toLong() }.filter { tel.empleado == null && it != propia && tel.casaBloqueada(coto, it) }.toSet()
            val administrativo = if (tel.empleado?.administrativo == true) TelefonoAdministrativo.validar(tel, coto).texto("nombre") else null
            // The callback reads this list by position, so its order must match the indexes used
            // there.
            listOf(coto, casas, TelefonoAdministrativo.directorio(tel, coto), propia, bloqueadas, administrativo)
        }) { datos ->
            val coto = datos[0] as Long
            @Suppress("UNCHECKED_CAST") val casas = datos[1] as List<Map<String, Any?>>
            @Suppress("UNCHECKED_CAST") val administrativos = datos[2] as List<Map<String, Any?>>
            val propia = datos[3] as Long
            @Suppress("UNCHECKED_CAST") val bloqueadas = datos[4] as Set<Long>
            (datos[5] as String?)?.let { Ui.item(lista, Ui.text(this, "Este teléfono es administrativo: $it", 14f, Ui.green, true), 4) }
            // The gatehouse, as casa 0, is listed only when propia is zero or more.
            if (propia >= 0) contacto(lista, coto, 0L, "Caseta", llamar = true, chat = true, bloqueada = null)
            // Administrative phones are reached through their negated id, which keeps them apart
            // from houses and from casa 0; their own flags decide the call and chat buttons.
            administrativos.forEach { contacto(lista, coto, -texto(it, "id").toLong(), texto(it, "nombre"), entero(it, "llamadas") == 1, entero(it, "chat") == 1, null) }
            casas.filter { texto(it, "id").toLong() != propia }.forEach {
                val casa = texto(it, "id").toLong()
                // Chat needs a known propia, and a null bloqueada, given when propia is negative,
                // hides the block button.
                contacto(lista, coto, casa, "Casa ${texto(it, "numero_casa")}", true, propia != Long.MIN_VALUE, if (propia >= 0) casa in bloqueadas else null)
            }
        }
    }

    private fun contacto(lista: LinearLayout, coto: Long, casa: Long, nombre: String, llamar: Boolean, chat: Boolean, bloqueada: Boolean?) {
        val tarjeta = Ui.card(this)
        tarjeta.addView(Ui.text(this, nombre, 18f, Ui.ink, true))
        val fila = Ui.row(this)
        if (llamar) fila.addView(Ui.button(this, "Llamar a $nombre") {
            startActivity(Intent(this, TelefonoActivity::class.java).putExtra("coto", coto).putExtra("casa", casa))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        if (chat) fila.addView(Ui.button(this, "Chat con $nombre", true) {
            startActivity(Intent(this, TelefonoChatActivity::class.java).putExtra("coto", coto).putExtra("casa", casa))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        Ui.item(tarjeta, fila, 8)
        // The button offers the opposite of the current state, flips it with bloquearCasa, then
        // reloads the screen.
        if (bloqueada != null) Ui.item(tarjeta, Ui.button(this, if (bloqueada) "Desbloquear $nombre" else "Bloquear $nombre", true) {
            trabajo.hacer({ abrirRepo().bloquearCasa(coto, casa, !bloqueada) }) { cargar() }
        }, 6)
        Ui.item(lista, tarjeta, 12)
    }

    /**
     * The entered code goes to TelefonoAdministrativo.activar; the repository it returns registers
     * once, closes its chat, and the screen reloads.
     */
    private fun vincular() {
        val campo = Ui.input(this, "ECTEL1:…")
        DialogoTarjetas(this).setTitle("Vincular teléfono administrativo").setView(campo).setNegativeButton("Volver", null)
            .setPositiveButton("Vincular") { _, _ ->
                trabajo.hacer({ TelefonoAdministrativo.activar(this, campo.text.toString()).usar { registrar() } }) { cargar() }
            }.show()
    }

    override fun onDestroy() {
        trabajo.hilo.shutdownNow()
        cerrarChat(tel)
        super.onDestroy()
    }
}

/**
 * The chat with a house, the gatehouse (casa 0) or an administrative phone (its negated id):
 * the history, new messages every few seconds, and sending; a door request arrives with its draft.
 */
class TelefonoChatActivity : ComponentActivity() {
    private val trabajo = Trabajo(this)
    /**
     * Set on the main thread once the repository is ready; sending and reading do nothing before
     * that.
     */
    private var chat: TelefonoChatRepo? = null
    @Volatile private var tel: TelefonoRepo? = null
    /**
     * Highest message secuencia seen so far, passed to mensajes on each read and raised on the
     * main thread.
     */
    private var ultimo = 0L
    private lateinit var historial: LinearLayout
    private lateinit var estado: TextView
    private val principal = Handler(Looper.getMainLooper())
    /**
     * Reads now and again every three seconds; it is first posted only once the chat is ready, and
     * onDestroy removes it.
     */
    private val revisar = object : Runnable {
        override fun run() {
            leer()
            principal.postDelayed(this, 3_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val coto = intent.getLongExtra("coto", 0L)
        val destino = intent.getLongExtra("casa", 0L)
        val columna = pantallaSimple(if (intent.getBooleanExtra("solicitud_apertura", false)) "Solicitud de apertura" else "Chat", "Los mensajes quedan en el historial de ambas casas.")
        historial = Ui.col(this)
        Ui.item(columna, historial, 8)
        val texto: EditText = Ui.input(this, "Escribe tu mensaje").apply { isSingleLine = false; setText(intent.getStringExtra("borrador").orEmpty()) }
        Ui.item(columna, texto, 16)
        estado = Ui.text(this, "", 13f, Ui.muted)
        Ui.item(columna, Ui.button(this, "Enviar") {
            val mensaje = texto.text.toString()
            val repo = chat ?: return@button
            // Each send carries a new 32-character hex id, made from a UUID without dashes; on
            // success the field is cleared, the answer shown and a read runs at once.
            trabajo.hacer({ repo.enviar(UUID.randomUUID().toString().replace("-", ""), mensaje) }) { resultado ->
                texto.setText(""); estado.text = resultado; leer()
            }
        }, 8)
        Ui.item(columna, estado, 6)
        // casa_propia is 0 when absent; the title is fetched on the worker thread together with
        // the repository.
        trabajo.hacer({ TelefonoChatRepo(TelefonoRepo.paraRecibir(this).also { tel = it }, coto, destino, intent.getLongExtra("casa_propia", 0L)).let { it to it.titulo() } }) { (repo, titulo) ->
            chat = repo
            Ui.item(historial, Ui.text(this, titulo, 19f, Ui.dark, true), 0)
            principal.post(revisar)
        }
    }

    private fun leer() {
        val repo = chat ?: return
        // Read failures are ignored here; the next round tries again.
        trabajo.hacer({ repo.mensajes(ultimo) }, {}) { mensajes ->
            mensajes.forEach { m ->
                ultimo = maxOf(ultimo, texto(m, "secuencia").toLong())
                // A message is the user's own when its origin house equals the repository's active
                // house; it shows as "Tú" in green.
                val propio = texto(m, "origen_casa").toLong() == repo.casaActiva
                Ui.item(historial, Ui.text(this, "${if (propio) "Tú" else texto(m, "autor_nombre")}: ${texto(m, "texto")}", 16f, if (propio) Ui.green else Ui.ink), 8)
            }
        }
    }

    override fun onDestroy() {
        principal.removeCallbacks(revisar)
        trabajo.hilo.shutdownNow()
        cerrarChat(tel)
        super.onDestroy()
    }
}

/**
 * A chat message's notice, as the chat delivers it: a notification that opens that chat.
 */
object TelefonoChatAvisos {
    /**
     * Runs on its own thread and swallows every failure, so a notice that cannot be loaded shows
     * nothing. The notification id is the message id's hash, and a tap opens the chat with the
     * sender's house as casa and the receiving house as casa_propia.
     */
    fun recibir(context: Context, coto: Long, id: String, remitente: String) {
        Thread({
            runCatching {
                val (mensaje, origen, destino) = TelefonoRepo.paraRecibir(context).usar { TelefonoChatRepo.aviso(this, coto, id, remitente) }
                notificar(
                    context, id.hashCode(), "chat_coto", "Mensajes de tu comunidad", "Mensaje de ${texto(mensaje, "autor_nombre")}", texto(mensaje, "texto"),
                    Intent(context, TelefonoChatActivity::class.java).putExtra("coto", coto).putExtra("casa", origen).putExtra("casa_propia", destino),
                )
            }
        }, "Coto-Chat-Aviso").start()
    }
}

/**
 * The ringing of incoming calls while no call screen shows them: a call notification that opens
 * TelefonoActivity, until the call is answered, rejected or ended elsewhere.
 */
class CotoConnectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start without a call id does nothing, and the service never asks to be restarted.
        val llamada = intent?.getStringExtra("llamada") ?: return START_NOT_STICKY
        // Kept for terminar, which runs from the companion and has no context of its own.
        contexto = applicationContext
        // sonando makes a repeated start for the same call ring only once.
        if (sonando.add(llamada)) notificar(
            this, llamada.hashCode(), "llamadas_coto", "Llamadas de tu comunidad", "Llamada entrante", intent.getStringExtra("quien").orEmpty(),
            Intent(this, TelefonoActivity::class.java).putExtra("llamada", llamada), llamada = true,
        )
        return START_NOT_STICKY
    }

    companion object {
        private val sonando = ConcurrentHashMap.newKeySet<String>()
        @Volatile private var contexto: Context? = null

        fun terminar(llamada: String) {
            // Only a call still ringing is cancelled through TelefonoPush, so a second terminar
            // for it does nothing.
            if (sonando.remove(llamada)) contexto?.let { TelefonoPush.cancelar(it, llamada) }
        }
    }
}

/**
 * A call: outgoing (extras coto and casa) or incoming (extra llamada). The audio engine's offer,
 * answer and candidates travel through TelefonoRepo's signalling; both sides poll the call every
 * second, beat every ten and end it with "Colgar".
 */
class TelefonoActivity : ComponentActivity() {
    companion object {
        /**
         * The call screen created last; onDestroy clears it only if it still points to that
         * screen.
         */
        @Volatile var actual: TelefonoActivity? = null
    }

    /**
     * Written on the worker thread for outgoing calls.
     */
    @Volatile var llamadaId = ""
        private set
    private val trabajo = Trabajo(this)
    private val principal = Handler(Looper.getMainLooper())
    private var repo: TelefonoRepo? = null
    /**
     * Set only when this phone places the call; revisar and colgar take a non-null canal to mean
     * this side is the caller.
     */
    private var canal: String? = null
    private var destinos = emptyList<String>()
    private var motor: MotorAudio? = null
    /**
     * Highest candidate id applied so far, so each round asks only for newer ones; it,
     * ultimoLatido and the two notice flags change only on the worker thread.
     */
    private var ultimoCandidato = 0L
    private var conectadaAvisada = false
    private var tomadaAvisada = false
    private var ultimoLatido = 0L
    private var terminada = false
    private lateinit var estado: TextView
    private lateinit var acciones: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actual = this
        val columna = pantallaSimple("Teléfono BelveRa", "Llamada de tu comunidad")
        estado = Ui.text(this, "Preparando la llamada…", 20f, Ui.dark, true)
        Ui.item(columna, estado, 20)
        acciones = Ui.row(this)
        Ui.item(columna, acciones, 16)
        val entrante = intent.getStringExtra("llamada")
        if (entrante != null) {
            llamadaId = entrante
            // Opening the call screen stops its ringing notification first.
            CotoConnectionService.terminar(entrante)
            trabajo.hacer({ TelefonoRepo.paraRecibir(this).let { it to it.entrante(entrante) } }, { fin(it.message ?: "La llamada ya no está disponible.") }) { (tel, fila) ->
                repo = tel
                estado.text = "Llamada de ${texto(fila, "nombre_origen").ifBlank { if (texto(fila, "origen_tipo") == "CASETA") "Caseta" else "Casa ${texto(fila, "casa_origen")}" }}"
                boton("Contestar") { contestar(texto(fila, "oferta")) }
                boton("Rechazar") { trabajo.hacer({ tel.rechazar(entrante) }) { fin("Rechazaste la llamada") } }
            }
        } else llamar(intent.getLongExtra("coto", 0L), intent.getLongExtra("casa", 0L))
    }

    private fun boton(texto: String, accion: () -> Unit) {
        acciones.addView(Ui.button(this, texto, texto != "Contestar") { accion() }, LinearLayout.LayoutParams(0, -2, 1f))
    }

    /**
     * With no ICE servers fetched, the audio engine gets an empty list and the call still goes
     * ahead.
     */
    private fun servidores(tel: TelefonoRepo) = runCatching { tel.ice().getJSONArray("iceServers") }.getOrDefault(JSONArray())

    /**
     * The call is created, its offer and gathered candidates are stored, and only then is each
     * destination told by chat; a failure for one destination does not stop the others.
     */
    private fun llamar(coto: Long, casa: Long) = trabajo.hacer({
        val tel = TelefonoRepo.paraRecibir(this)
        val audio = MotorAudio(servidores(tel))
        val saliente = tel.crearResidente(coto, casa)
        llamadaId = saliente.id
        tel.sdp(saliente.id, saliente.canal, audio.oferta())
        audio.candidatos().forEach { tel.candidato(saliente.id, saliente.canal, it) }
        saliente.destinos.forEach { runCatching { tel.chat.avisarLlamada(saliente.id, it) } }
        Triple(tel, audio, saliente)
    }, { fin(it.message ?: "No se pudo llamar.") }) { (tel, audio, saliente) ->
        repo = tel; motor = audio; canal = saliente.canal; destinos = saliente.destinos
        estado.text = "Llamando…"
        boton("Colgar") { colgar() }
        revisar()
    }

    /**
     * The call is accepted before the answer is built from the stored offer; this side sends its
     * SDP and candidates with no channel.
     */
    private fun contestar(oferta: String) {
        val tel = repo ?: return
        acciones.removeAllViews()
        estado.text = "Conectando…"
        trabajo.hacer({
            tel.aceptar(llamadaId)
            val audio = MotorAudio(servidores(tel))
            tel.sdp(llamadaId, null, audio.responder(oferta))
            audio.candidatos().forEach { tel.candidato(llamadaId, null, it) }
            audio
        }, { fin(it.message ?: "No se pudo contestar.") }) { audio ->
            motor = audio
            boton("Colgar") { colgar() }
            revisar()
        }
    }

    /**
     * One round of the call: the other side's answer and candidates, audio connected, heartbeat,
     * and its end.
     */
    private fun revisar() {
        // A round needs both the repository and the audio engine.
        val tel = repo ?: return
        val audio = motor ?: return
        trabajo.hacer({
            val origen = canal != null
            var fila = tel.validar(llamadaId)
            // Only the caller applies the other side's answer, and only while audio is not yet
            // connected.
            if (origen && texto(fila, "respuesta").isNotBlank() && !audio.conectado) runCatching { audio.aceptar(texto(fila, "respuesta")) }
            tel.candidatos(llamadaId, ultimoCandidato, origen).forEach {
                ultimoCandidato = maxOf(ultimoCandidato, texto(it, "id").toLong()); audio.agregarCandidato(texto(it, "candidato"))
            }
            // The connected state is reported once per call.
            if (audio.conectado && !conectadaAvisada) { tel.conectada(llamadaId, canal); conectadaAvisada = true }
            // A heartbeat goes out when more than ten seconds have passed since the last one and
            // the call is still live.
            if (System.currentTimeMillis() - ultimoLatido > 10_000 && texto(fila, "estado") in listOf("LLAMANDO", "CONECTANDO", "EN_CURSO")) {
                tel.latido(llamadaId, canal); ultimoLatido = System.currentTimeMillis()
            }
            // Once the call is taken, the caller tells each destination with a #ec-coto-tomada
            // message naming the call, once.
            if (origen && !tomadaAvisada && texto(fila, "estado") in listOf("CONECTANDO", "EN_CURSO")) {
                tomadaAvisada = true
                destinos.forEach { runCatching { tel.chat.enviarComunidad(it, "#ec-coto-tomada:$llamadaId", UUID.randomUUID().toString().replace("-", "")) } }
            }
            // While still ringing with at least one rejection, rechazoTotal gets the number of
            // destinations; when it returns true the call is read again, so this round already
            // sees the new state.
            if (origen && texto(fila, "estado") == "LLAMANDO" && entero(fila, "rechazos") > 0 && tel.rechazoTotal(llamadaId, canal!!, destinos.size)) fila = tel.validar(llamadaId)
            fila
        }, { principal.postDelayed(::revisar, 1_000) }) { fila ->
            when (texto(fila, "estado")) {
                "LLAMANDO" -> estado.text = "Llamando…"
                "CONECTANDO" -> estado.text = "Conectando…"
                "EN_CURSO" -> estado.text = "Llamada conectada"
                else -> return@hacer fin(texto(fila, "motivo").ifBlank { "Llamada terminada" })
            }
            // A failed round and the three live states both schedule the next round one second
            // later; any other state ends the screen with the call's motivo.
            principal.postDelayed(::revisar, 1_000)
        }
    }

    private fun colgar() {
        // Without a repository there is nobody to tell, so the call only ends on screen.
        val tel = repo ?: return fin("Llamada terminada")
        // A call whose audio connected ends as TERMINADA; one that never did ends as CANCELADA.
        // The screen ends whether or not the server accepts it.
        val enCurso = conectadaAvisada
        trabajo.hacer({
            tel.terminar(llamadaId, canal, if (enCurso) "TERMINADA" else "CANCELADA", if (enCurso) "Llamada terminada" else "Llamada cancelada")
            // Only the caller sends #ec-coto-fin to the destinations.
            if (canal != null) destinos.forEach { runCatching { tel.chat.enviarComunidad(it, "#ec-coto-fin:$llamadaId", UUID.randomUUID().toString().replace("-", "")) } }
        }, { fin("Llamada terminada") }) { fin("Llamada terminada") }
    }

    private fun fin(motivo: String) {
        // Runs once: it drops the polling rounds and every other pending post, shows motivo with a
        // Cerrar button, and closes the audio engine.
        if (terminada) return
        terminada = true
        principal.removeCallbacksAndMessages(null)
        estado.text = motivo
        acciones.removeAllViews()
        boton("Cerrar") { finish() }
        motor?.cerrar()
    }

    override fun onDestroy() {
        if (actual === this) actual = null
        // Pending posts and worker tasks stop before the chat session is closed.
        principal.removeCallbacksAndMessages(null)
        trabajo.hilo.shutdownNow()
        cerrarChat(repo)
        super.onDestroy()
    }
}

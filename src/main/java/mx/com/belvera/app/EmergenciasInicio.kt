/*
 * Builds the hold-to-send SOS button on the resident's home screen and does its network work on
 * background threads. montar gives the button a touch listener that schedules enviar after the
 * chosen hold time and cancels it on release. For each connection, community and user, montar also
 * registers the stored participation choice once per process through participar. participar and
 * enviar both run inside conectado, which signs in with the saved access, makes sure both
 * emergency tables exist, runs the block, and closes the chat and stops the manager in a finally
 * block. Incoming alerts reach recibir, and two settings in one preferences file decide who is
 * notified and how long to hold.
 */
package mx.com.belvera.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import java.time.ZoneId
import java.util.UUID
import mx.com.belvera.shared.Usuario

/**
 * The SOS control of a signed-in resident's home screen: held for TiempoPanico's seconds, it
 * records the emergency in cotos_emergencias, where the gatehouse reads it, and announces it
 * through the chat to the gatehouse computers and to the neighbours who take part. A shorter
 * touch sends nothing.
 */
object EmergenciasInicio {
    /**
     * Holds keys of the form connection:community:type:user already registered in this process;
     * add returns false for a repeat, so registration happens at most once per key until the
     * process ends.
     */
    private val registrados = mutableSetOf<String>()

    @SuppressLint("ClickableViewAccessibility")
    fun montar(activity: ComponentActivity, body: LinearLayout, conexion: ConexionMovil, coto: Long, usuario: Usuario) {
        // The hold time is read only when the button is built, so a new choice takes effect when
        // montar runs again; with the default 3 the label says 3 s and the delay is 3000 ms.
        val segundos = TiempoPanico.segundos(activity)
        // The click action is empty because sending is driven only by the touch listener below.
        val boton = Ui.button(activity, "SOS · mantén presionado $segundos s") {}
        boton.background = Ui.shape(Color.rgb(178, 34, 34), Ui.dp(activity, 16))
        boton.setTextColor(Color.WHITE)
        boton.contentDescription = "Emergencia. Mantén presionado $segundos segundos para enviar la alerta."
        // One Runnable instance is shared by postDelayed and removeCallbacks, which matches
        // callbacks by identity, so the pending send can be cancelled.
        val disparo = Runnable { enviar(activity, conexion, coto) }
        boton.setOnTouchListener { vista, evento ->
            when (evento.actionMasked) {
                // Pressing schedules the send on the view's handler; if the finger stays down for
                // segundos × 1000 ms, the alert fires while the button is still pressed.
                MotionEvent.ACTION_DOWN -> vista.postDelayed(disparo, segundos * 1000L)
                // Lifting the finger or a cancelled gesture removes the pending send, so a shorter
                // touch sends nothing; once the send has fired, removing it has no effect.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> vista.removeCallbacks(disparo)
            }
            // Returning true consumes every event, so the button's own click handling never runs.
            true
        }
        Ui.item(body, boton, 18, Ui.dp(activity, 56))
        // Whoever has not chosen yet takes part; the choice is registered once per session.
        if (registrados.add("${conexion.id}:$coto:${usuario.tipo}:${usuario.id}")) {
            // The stored choice defaults to true, which is what makes a user who has not chosen
            // into a participant.
            val participa = PreferenciasEmergencia.participa(activity, coto)
            // A failure is swallowed by runCatching while the key stays in registrados, so this
            // process does not try again.
            Thread({ runCatching { participar(activity, conexion, coto, participa) } }, "Coto-Emergencias").start()
        }
    }

    /**
     * Runs bloque with the signed-in repository of the saved access and this phone's chat.
     */
    private fun <T> conectado(context: Context, conexion: ConexionMovil, bloque: (SqlServidor, CotoRepository, ChatCoto) -> T): T {
        val vault = Vault(context)
        val acceso = vault.cargarAcceso(conexion) ?: error("Inicia sesión en BelveRa.")
        val manager = ServidorMovilManager(SqlDirectoAndroid(SqlDirectoNativo(true)))
        // The chat is created before the try block, so the finally block can close it even when
        // connecting fails.
        val chat = ChatCoto(context, vault)
        try {
            // A failed start throws the manager's ultimoBloqueo when there is one; otherwise it
            // throws an IllegalStateException carrying ultimoError or a generic message.
            if (!manager.iniciar(conexion)) throw manager.ultimoBloqueo ?: IllegalStateException(manager.ultimoError ?: "No se pudo conectar con tu comunidad.")
            // Whatever enOperacion returns is the result of the block, which is how enviar gets
            // its pair of counts.
            return manager.enOperacion {
                val db = SqlServidor(manager)
                val repo = CotoRepository(db, ZoneId.of(conexion.zonaHoraria))
                // The repository signs in as the saved user before any query, taking the
                // administration path or the member path.
                if (acceso.administracion) repo.entrarAdministracion(acceso.nombre, acceso.clave) else repo.entrar(acceso.nombre, acceso.clave, acceso.miembro)
                // Both tables are created on demand on every call, and CREATE TABLE IF NOT EXISTS
                // leaves existing ones untouched; enviar's insert leaves recibida_caseta null.
                db.execute("CREATE TABLE IF NOT EXISTS cotos_emergencias(id char(32) NOT NULL PRIMARY KEY,idcoto bigint NOT NULL,idcliente bigint NOT NULL,idusuario bigint NOT NULL,tipo varchar(10) NOT NULL,idpropiedad bigint NOT NULL,remitente varchar(150) NOT NULL,creado datetime NOT NULL,recibida_caseta datetime NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4")
                // The key (idcoto, jid) keeps one row per chat address per community, and
                // participar's upsert depends on that key.
                db.execute("CREATE TABLE IF NOT EXISTS cotos_emergencias_participantes(idcoto bigint NOT NULL,jid varchar(150) NOT NULL,tipo varchar(10) NOT NULL,idusuario bigint NOT NULL,participa tinyint NOT NULL,actualizado datetime NOT NULL,PRIMARY KEY(idcoto,jid)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4")
                bloque(db, repo, chat)
            }
        } finally {
            chat.cerrar()
            manager.detener()
        }
    }

    /**
     * Upserts this phone's chat address with the current user's type and id; calling it again
     * overwrites the row and refreshes actualizado instead of adding a row.
     */
    internal fun participar(context: Context, conexion: ConexionMovil, coto: Long, participa: Boolean) = conectado(context, conexion) { db, repo, chat ->
        val actual = repo.validarComunidad(coto)
        db.execute(
            "INSERT INTO cotos_emergencias_participantes(idcoto,jid,tipo,idusuario,participa,actualizado) VALUES(%s,%s,%s,%s,%s,UTC_TIMESTAMP()) ON DUPLICATE KEY UPDATE tipo=VALUES(tipo),idusuario=VALUES(idusuario),participa=VALUES(participa),actualizado=VALUES(actualizado)",
            listOf(coto, chat.jid, actual.tipo, actual.id, participa),
        )
    }

    private fun enviar(activity: Activity, conexion: ConexionMovil, coto: Long) {
        Thread({
            val resultado = runCatching {
                conectado(activity, conexion) { db, repo, chat ->
                    val actual = repo.validarComunidad(coto)
                    // The UUID without dashes is 32 hex characters, which fits the char(32) key;
                    // the same id travels in the chat message.
                    val id = UUID.randomUUID().toString().replace("-", "")
                    // The alert is recorded before any message goes out, so it stays recorded even
                    // if sending fails afterwards.
                    db.execute(
                        "INSERT INTO cotos_emergencias(id,idcoto,idcliente,idusuario,tipo,idpropiedad,remitente,creado) VALUES(%s,%s,%s,%s,%s,%s,%s,UTC_TIMESTAMP())",
                        listOf(id, coto, actual.titular, actual.id, actual.tipo, actual.propiedad, chat.jid),
                    )
                    // If the gatehouse computers cannot be listed, the alert still goes ahead with
                    // an empty list, and 0 computers are reported.
                    val caseta = runCatching { repo.computadorasSaludo() }.getOrDefault(emptyList())
                    // Recipients are participants of this community other than this phone's own
                    // address, capped at 500; each one gets the text
                    // '#ec-coto-emergencia:<coto>:<id>'.
                    val vecinos = db.query(
                        "SELECT jid FROM cotos_emergencias_participantes WHERE idcoto=%s AND participa=1 AND jid<>%s LIMIT 500", listOf(coto, chat.jid),
                    ).map { it.texto("jid") }
                    (caseta + vecinos).distinct().forEach { chat.enviarComunidad(it, "#ec-coto-emergencia:$coto:$id", id) }
                    // The counts are taken before distinct, so an address found in both lists
                    // receives one message but is counted twice.
                    caseta.size to vecinos.size
                }
            }
            // The dialog is posted to the main looper because views are only touched there, and
            // nothing is shown if the activity is finishing.
            Handler(Looper.getMainLooper()).post {
                if (activity.isFinishing) return@post
                val dialogo = DialogoTarjetas(activity).setPositiveButton("Entendido", null)
                // For example, 2 computers and 5 neighbours produce the message '…a 2
                // computadora(s) de caseta y a 5 vecino(s) que participan.'
                resultado.onSuccess { (caseta, vecinos) ->
                    dialogo.setTitle("Alerta de emergencia enviada").setMessage("Avisamos a $caseta computadora(s) de caseta y a $vecinos vecino(s) que participan.")
                }.onFailure { dialogo.setTitle("No se envió la alerta").setMessage(it.message ?: "Inténtalo de nuevo o llama a caseta.") }
                dialogo.show()
            }
        }, "Coto-Emergencia").start()
    }

    /**
     * A neighbour's alert, as the chat delivers it: a notification, only for those who take part.
     */
    fun recibir(context: Context, coto: Long, id: String) {
        // Only the preference on this phone decides, so a user who opted out here gets no
        // notification.
        if (!PreferenciasEmergencia.participa(context, coto)) return
        val gestor = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not recreate it, so this is done on every
        // alert before notifying.
        gestor.createNotificationChannel(NotificationChannel("emergencias", "Emergencias de la comunidad", NotificationManager.IMPORTANCE_HIGH))
        // The notification id is the alert id's hashCode, so a repeated delivery of the same alert
        // replaces its notification instead of adding another.
        gestor.notify(id.hashCode(), android.app.Notification.Builder(context, "emergencias")
            .setSmallIcon(R.drawable.ic_belvera).setContentTitle("Alerta de emergencia")
            .setContentText("Un vecino de tu comunidad activó el SOS. Caseta ya fue avisada.").setAutoCancel(true).build())
    }
}

/**
 * Whether this user takes part in the community's emergencies, per community.
 */
object PreferenciasEmergencia {
    /**
     * Shares the 'belvera_emergencias' file with TiempoPanico; the keys 'participa:<coto>' and
     * 'segundos' do not overlap.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("belvera_emergencias", Context.MODE_PRIVATE)

    fun participa(context: Context, coto: Long) = prefs(context).getBoolean("participa:$coto", true)

    fun mostrar(activity: ComponentActivity, coto: Long, listo: () -> Unit) {
        // Without a saved connection the dialog is not shown at all.
        val conexion = Vault(activity).cargar() ?: return
        DialogoTarjetas(activity).setTitle("Participar en emergencias")
            .opcionesTarjetas(arrayOf("Participar", "No participar"), if (participa(activity, coto)) 0 else 1) { dialogo, i ->
                dialogo.dismiss()
                // The local choice is saved first, so recibir follows it at once even if the
                // server update below fails.
                prefs(activity).edit().putBoolean("participa:$coto", i == 0).apply()
                Thread({
                    val resultado = runCatching { EmergenciasInicio.participar(activity, conexion, coto, i == 0) }
                    // listo runs on the main thread after the server attempt whether or not it
                    // succeeded; a failure only adds a dialog with the error message.
                    Handler(Looper.getMainLooper()).post {
                        resultado.onFailure { DialogoTarjetas(activity).setTitle("Participar en emergencias").setMessage(it.message).setPositiveButton("Entendido", null).show() }
                        listo()
                    }
                }, "Coto-Emergencias").start()
            }.setNegativeButton("Volver", null).show()
    }
}

/**
 * How long the SOS control must be held.
 */
object TiempoPanico {
    /**
     * These are the hold times offered, in seconds; segundos defaults to 3, which is one of them.
     */
    private val opciones = listOf(1, 2, 3, 5)

    fun segundos(context: Context) = context.getSharedPreferences("belvera_emergencias", Context.MODE_PRIVATE).getInt("segundos", 3)

    fun elegir(activity: ComponentActivity, listo: () -> Unit) {
        DialogoTarjetas(activity).setTitle("Tiempo para activar SOS")
            .opcionesTarjetas(opciones.map { if (it == 1) "1 segundo" else "$it segundos" }.toTypedArray(), opciones.indexOf(segundos(activity))) { dialogo, i ->
                activity.getSharedPreferences("belvera_emergencias", Context.MODE_PRIVATE).edit().putInt("segundos", opciones[i]).apply()
                dialogo.dismiss()
                // listo runs after saving; the SOS button uses the new time only once montar
                // builds it again.
                listo()
            }.setNegativeButton("Volver", null).show()
    }
}

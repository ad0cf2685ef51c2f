package mx.com.belvera.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import java.util.UUID
import mx.com.belvera.shared.Usuario
import org.json.JSONArray
import org.json.JSONObject

/**
 * The entries of one section ("TECNICO": the directory of technicians, "VECINO": offers between
 * neighbours) and the conversations about them, in tables the app creates. identidad is
 * "tipo:id" of the signed-in user.
 */
class ComunidadLocalRepository(
    private val db: CotoSql, private val coto: Long, private val identidad: String, private val nombre: String,
    private val jid: String, private val tipo: String, private val chat: ChatCoto,
) {
    init {
        listOf(
            "CREATE TABLE IF NOT EXISTS cotos_comunidad_local(id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,idcoto bigint NOT NULL,seccion varchar(10) NOT NULL,titulo varchar(120) NOT NULL," +
                "descripcion text NOT NULL,telefono varchar(30) NOT NULL,foto mediumblob NULL,autor varchar(40) NOT NULL,autor_nombre varchar(150) NOT NULL,autor_jid varchar(150) NOT NULL," +
                "activo tinyint NOT NULL DEFAULT 1,creado datetime NOT NULL,KEY(idcoto,seccion)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
            "CREATE TABLE IF NOT EXISTS cotos_comunidad_conversaciones(id char(32) NOT NULL PRIMARY KEY,idcoto bigint NOT NULL,identrada bigint NOT NULL,interesado varchar(40) NOT NULL," +
                "interesado_nombre varchar(150) NOT NULL,interesado_jid varchar(150) NOT NULL,creado datetime NOT NULL,UNIQUE KEY(identrada,interesado)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
            "CREATE TABLE IF NOT EXISTS cotos_comunidad_mensajes(id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,idconversacion char(32) NOT NULL,autor varchar(40) NOT NULL," +
                "autor_nombre varchar(150) NOT NULL,texto text NOT NULL,creado datetime NOT NULL,KEY(idconversacion)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
        ).forEach { db.execute(it) }
    }

    private fun json(filas: List<Map<String, Any?>>) = JSONArray(filas.map { JSONObject(it.mapValues { (_, v) -> v ?: JSONObject.NULL }) })

    fun listar(): JSONArray = json(db.query(
        "SELECT id,titulo,descripcion,telefono,autor_nombre,COALESCE(TO_BASE64(foto),'') AS foto,IF(autor=%s,1,0) AS propia,DATE_FORMAT(creado,'%d/%m/%Y') AS creado " +
            "FROM cotos_comunidad_local WHERE idcoto=%s AND seccion=%s AND activo=1 ORDER BY creado DESC,id DESC LIMIT 200",
        listOf(identidad, coto, tipo),
    ))

    fun publicar(datos: JSONObject): Long {
        val titulo = datos.optString("titulo").trim()
        require(titulo.length in 3..120) { "Escribe un título de 3 a 120 letras." }
        val foto = datos.optString("foto").takeIf { it.isNotBlank() }?.let { java.util.Base64.getMimeDecoder().decode(it) }
        require((foto?.size ?: 0) <= 3 * 1024 * 1024) { "La foto debe pesar hasta 3 MB." }
        return db.execute(
            "INSERT INTO cotos_comunidad_local(idcoto,seccion,titulo,descripcion,telefono,foto,autor,autor_nombre,autor_jid,creado) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,UTC_TIMESTAMP())",
            listOf(coto, tipo, titulo, datos.optString("descripcion").trim().take(2000), datos.optString("telefono").trim().take(30), foto, identidad, nombre, jid),
        ).insertID
    }

    /**
     * The conversation of this user about an entry of the section, started on first use.
     */
    fun conversacion(entrada: Long): String {
        val fila = db.query("SELECT autor FROM cotos_comunidad_local WHERE id=%s AND idcoto=%s AND seccion=%s AND activo=1", listOf(entrada, coto, tipo)).singleOrNull()
            ?: error("La publicación ya no está disponible.")
        require(fila.texto("autor") != identidad) { "Es tu propia publicación; las conversaciones llegan de tus vecinos." }
        db.execute(
            "INSERT IGNORE INTO cotos_comunidad_conversaciones(id,idcoto,identrada,interesado,interesado_nombre,interesado_jid,creado) VALUES(%s,%s,%s,%s,%s,%s,UTC_TIMESTAMP())",
            listOf(UUID.randomUUID().toString().replace("-", ""), coto, entrada, identidad, nombre, jid),
        )
        return db.query("SELECT id FROM cotos_comunidad_conversaciones WHERE identrada=%s AND interesado=%s", listOf(entrada, identidad)).single().texto("id")
    }

    /**
     * The conversation with its entry, when this user takes part in it: the interested neighbour
     * or the entry's author.
     */
    private fun participante(conversacion: String) = db.query(
        "SELECT c.id,c.interesado,c.interesado_jid,l.autor,l.autor_jid,l.titulo FROM cotos_comunidad_conversaciones c JOIN cotos_comunidad_local l ON l.id=c.identrada " +
            "WHERE c.id=%s AND c.idcoto=%s AND (c.interesado=%s OR l.autor=%s)",
        listOf(conversacion, coto, identidad, identidad),
    ).singleOrNull() ?: error("Esta conversación no es tuya.")

    fun mensajes(conversacion: String): JSONObject {
        val c = participante(conversacion)
        return JSONObject().put("titulo", c.texto("titulo")).put("mensajes", json(db.query(
            "SELECT autor_nombre,texto,IF(autor=%s,1,0) AS propio,DATE_FORMAT(creado,'%d/%m/%Y %H:%i') AS creado FROM cotos_comunidad_mensajes WHERE idconversacion=%s ORDER BY id LIMIT 500",
            listOf(identidad, conversacion),
        )))
    }

    /**
     * Saves the message; gives the chat address of the other participant, to be told of it.
     */
    fun enviar(conversacion: String, texto: String): String {
        val c = participante(conversacion)
        require(texto.trim().length in 1..2000) { "Escribe un mensaje de hasta 2000 letras." }
        db.execute("INSERT INTO cotos_comunidad_mensajes(idconversacion,autor,autor_nombre,texto,creado) VALUES(%s,%s,%s,%s,UTC_TIMESTAMP())", listOf(conversacion, identidad, nombre, texto.trim()))
        return if (c.texto("autor") == identidad) c.texto("interesado_jid") else c.texto("autor_jid")
    }
}

/**
 * The notices of the section's conversations: a chat notice to the other participant when a
 * message is sent, which that phone shows as a notification at once, and on opening the section
 * a notification for each conversation with messages from others since the last visit; each opens
 * that conversation.
 */
class ComunidadAvisos(
    private val activity: ComunidadActivity, private val db: CotoSql, private val coto: Long, private val usuario: Usuario,
    private val chat: ChatCoto, private val vault: Vault,
) {
    fun enviado(conversacion: String, destino: String) {
        runCatching { chat.enviarComunidad(destino, "#ec-coto-local:$coto:$conversacion", UUID.randomUUID().toString().replace("-", "")) }
    }

    fun revisar() {
        val identidad = "${usuario.tipo}:${usuario.id}"
        val prefs = activity.getSharedPreferences("belvera_comunidad_local", Context.MODE_PRIVATE)
        val desde = prefs.getLong("$coto:$identidad", 0L)
        val nuevas = db.query(
            "SELECT c.id,l.titulo,MAX(m.id) AS ultimo FROM cotos_comunidad_conversaciones c JOIN cotos_comunidad_local l ON l.id=c.identrada JOIN cotos_comunidad_mensajes m ON m.idconversacion=c.id " +
                "WHERE c.idcoto=%s AND (c.interesado=%s OR l.autor=%s) AND m.autor<>%s AND m.id>%s GROUP BY c.id,l.titulo",
            listOf(coto, identidad, identidad, identidad, desde),
        )
        if (nuevas.isEmpty()) return
        nuevas.forEach { n -> notificar(activity, n.texto("id"), n.texto("titulo"), activity.intent.getStringExtra("tipo")) }
        prefs.edit().putLong("$coto:$identidad", nuevas.maxOf { it.texto("ultimo").toLong() }).apply()
    }

    companion object {
        /**
         * "Nuevo mensaje" with the entry's title, opening ComunidadActivity on the conversation in
         * its section (tipo).
         */
        fun notificar(context: Context, conversacion: String, titulo: String, tipo: String?) {
            val gestor = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            gestor.createNotificationChannel(NotificationChannel("comunidad_local", "Conversaciones entre vecinos", NotificationManager.IMPORTANCE_DEFAULT))
            val abrir = Intent(context, ComunidadActivity::class.java).putExtra("conversacion", conversacion).putExtra("tipo", tipo)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            gestor.notify(conversacion.hashCode(), android.app.Notification.Builder(context, "comunidad_local").setSmallIcon(R.drawable.ic_belvera)
                .setContentTitle("Nuevo mensaje").setContentText(titulo).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, conversacion.hashCode(), abrir, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)).build())
        }

        /**
         * The notice that enviado sends, as this phone's chat (jid) receives it: the entry's title
         * and section are read where the community can be reached; a conversation that is not
         * this phone's gives none.
         */
        fun recibir(context: Context, coto: Long, conversacion: String, jid: String) {
            Thread({
                val manager = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(true)))
                val filas = try {
                    Vault(context).cargar()?.takeIf { manager.iniciar(it) }?.let {
                        SqlServidor(manager).query(
                            "SELECT l.titulo,l.seccion FROM cotos_comunidad_conversaciones c JOIN cotos_comunidad_local l ON l.id=c.identrada WHERE c.id=%s AND c.idcoto=%s AND %s IN (c.interesado_jid,l.autor_jid)",
                            listOf(conversacion, coto, jid),
                        )
                    }
                } catch (e: Exception) { null } finally { manager.detener() }
                if (filas?.isEmpty() == true) return@Thread
                val fila = filas?.single()
                notificar(context, conversacion, fila?.texto("titulo") ?: "Entre vecinos", fila?.texto("seccion"))
            }, "Coto-Comunidad-Aviso").start()
        }
    }
}

/**
 * The methods that the section's page calls as window.ComunidadLocal. Each runs on the
 * activity's worker (connecting first, then checking that the account did not change) and
 * answers through ComunidadActivity.reply with {ok, datos} or {ok: false, mensaje}.
 */
class ComunidadLocalBridge(private val activity: ComunidadActivity) {
    private fun atender(id: String, trabajo: (ComunidadLocalRepository) -> Any?) {
        activity.worker.execute {
            val respuesta = runCatching {
                if (activity.datos == null) activity.preparar()
                activity.validar?.invoke()
                trabajo(activity.datos!!)
            }.fold({ JSONObject().put("ok", true).put("datos", it ?: JSONObject.NULL) }, { JSONObject().put("ok", false).put("mensaje", it.message ?: "No se pudo completar.") })
            activity.reply(id, respuesta)
        }
    }

    @JavascriptInterface
    fun listar(id: String) = atender(id) { datos -> datos.listar().also { runCatching { activity.avisos?.revisar() } } }

    @JavascriptInterface
    fun publicar(id: String, publicacion: String) = atender(id) { it.publicar(JSONObject(publicacion)) }

    @JavascriptInterface
    fun conversacion(id: String, entrada: String) = atender(id) { it.conversacion(entrada.toLong()) }

    @JavascriptInterface
    fun mensajes(id: String, conversacion: String) = atender(id) { it.mensajes(conversacion) }

    @JavascriptInterface
    fun enviar(id: String, conversacion: String, texto: String) = atender(id) { datos ->
        datos.enviar(conversacion, texto).also { activity.avisos?.enviado(conversacion, it) }
        true
    }
}

/**
 * "Servicios BelveRa": the services section of the community portal.
 */
class ServiciosComunidadActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, InmueblesComunidadActivity::class.java).putExtra("seccion", "servicios"))
        finish()
    }
}

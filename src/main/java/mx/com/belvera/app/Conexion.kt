package mx.com.belvera.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * One connection to a community's database, as its QR or activation code gives it. protegida
 * means TLS to a host of the compatible cloud.
 */
data class ConexionMovil(
    val id: String,
    val tipo: String,
    val host: String,
    val puerto: Int,
    val usuario: String,
    val clave: String,
    val baseDatos: String,
    val grupo: Long,
    val protegida: Boolean,
    val zonaHoraria: String,
) {
    val resumen get() = "${if (protegida) "Nube" else "Servidor local"} · $host:$puerto · $baseDatos"

    fun json(): JSONObject = JSONObject().put("id", id).put("tipo", tipo).put("host", host).put("puerto", puerto)
        .put("usuario", usuario).put("clave", clave).put("baseDatos", baseDatos).put("grupo", grupo)
        .put("protegida", protegida).put("zonaHoraria", zonaHoraria)

    companion object {
        fun leer(j: JSONObject) = ConexionMovil(
            j.optString("id").ifBlank { UUID.randomUUID().toString() }, j.optString("tipo", "LOCAL"), j.getString("host").trim(),
            j.optInt("puerto", 3306), j.getString("usuario"), j.optString("clave"), j.getString("baseDatos"),
            j.optLong("grupo"), j.optBoolean("protegida"), j.optString("zonaHoraria").ifBlank { "America/Mexico_City" },
        )
    }
}

/**
 * The community's QR holds "BVQR1:" and Base64 of a 12-byte nonce followed by the AES-GCM
 * encryption of the connection's JSON; the host that prints the QR uses the same key.
 */
object ConexionQrCrypto {
    private const val PREFIJO = "BVQR1:"
    private val llave = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("BelveRa conexión QR v1".toByteArray()), "AES")

    fun desencriptar(contenido: String): String {
        val texto = contenido.trim()
        require(texto.startsWith(PREFIJO)) { "Este QR no es una conexión de BelveRa." }
        val datos = runCatching { Base64.getDecoder().decode(texto.removePrefix(PREFIJO)) }.getOrNull()
        require(datos != null && datos.size > 28) { "El QR de conexión está incompleto." }
        return runCatching {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, llave, GCMParameterSpec(128, datos, 0, 12))
                String(doFinal(datos, 12, datos.size - 12), Charsets.UTF_8)
            }
        }.getOrElse { throw IllegalArgumentException("El QR de conexión no es válido.") }
    }

    fun interpretar(texto: String): ConexionMovil =
        runCatching { ConexionMovil.leer(JSONObject(texto)) }.getOrElse { throw IllegalArgumentException("El QR de conexión no tiene los datos del servidor.") }
}

object RutaServidor {
    private const val NUBE = "nube.example"

    /**
     * The host to dial: the name as given, without spaces or letter case.
     */
    fun host(host: String) = host.trim().lowercase()

    fun esEasyCajaCloud(host: String) = host(host).let { it == NUBE || it.endsWith(".$NUBE") }
}

/**
 * The app's saved state on this phone: the connection, the access that signs in by itself, the
 * key of its chat account and a linked administrative phone.
 */
class Vault(context: Context) {
    data class Acceso(val nombre: String, val clave: String, val miembro: Boolean, val administracion: Boolean)
    data class Telefono(val coto: Long, val id: Long, val secreto: String)

    private val prefs = context.getSharedPreferences("belvera_vault", Context.MODE_PRIVATE)

    fun cargar(): ConexionMovil? = prefs.getString("conexion", null)?.let { runCatching { ConexionMovil.leer(JSONObject(it)) }.getOrNull() }

    fun guardar(c: ConexionMovil) = prefs.edit().putString("conexion", c.json().toString()).apply()

    fun borrar() = prefs.edit().remove("conexion").remove("acceso").remove("telefono").apply()

    private fun deConexion(clave: String, c: ConexionMovil) =
        prefs.getString(clave, null)?.let { JSONObject(it) }?.takeIf { it.optString("conexion") == c.json().toString() }

    fun cargarAcceso(c: ConexionMovil) = deConexion("acceso", c)?.let {
        Acceso(it.getString("nombre"), it.getString("clave"), it.optBoolean("miembro"), it.optBoolean("administracion"))
    }

    fun guardarAcceso(c: ConexionMovil, nombre: String, clave: String, miembro: Boolean, administracion: Boolean) =
        prefs.edit().putString("acceso", JSONObject().put("conexion", c.json().toString()).put("nombre", nombre).put("clave", clave)
            .put("miembro", miembro).put("administracion", administracion).toString()).apply()

    fun borrarAcceso() = prefs.edit().remove("acceso").apply()

    /**
     * An administration account saved as the access signs in the phone as an employee.
     */
    fun cargarEmpleado(c: ConexionMovil) = cargarAcceso(c)?.takeIf { it.administracion }

    fun cargarTelefono(c: ConexionMovil) = deConexion("telefono", c)?.let { Telefono(it.getLong("coto"), it.getLong("id"), it.getString("secreto")) }

    fun guardarTelefono(c: ConexionMovil, coto: Long, id: Long, secreto: String) =
        prefs.edit().putString("telefono", JSONObject().put("conexion", c.json().toString()).put("coto", coto).put("id", id)
            .put("secreto", secreto).toString()).apply()

    /**
     * Made once per installation: the password of this phone's chat account.
     */
    @Synchronized
    fun claveChat(): String = prefs.getString("clave_chat", null) ?: UUID.randomUUID().toString().replace("-", "").also {
        prefs.edit().putString("clave_chat", it).commit()
    }
}

class HttpJsonUrl {
    /**
     * POSTs body as JSON and reads the answer's JSON object, whatever its HTTP status.
     */
    fun post(url: String, body: JSONObject, tiempoMs: Int): JSONObject {
        val conexion = URL(url).openConnection() as HttpURLConnection
        try {
            conexion.requestMethod = "POST"; conexion.doOutput = true
            conexion.connectTimeout = tiempoMs; conexion.readTimeout = tiempoMs
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conexion.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val flujo = if (conexion.responseCode < 400) conexion.inputStream else conexion.errorStream
            return JSONObject(flujo?.bufferedReader()?.use { it.readText() }.orEmpty().ifBlank { "{}" })
        } finally {
            conexion.disconnect()
        }
    }
}

/**
 * Exchanges a 10-digit connection code for the community's connection at the activation server,
 * which ties the code to this phone's licence.
 */
class ActivacionServidor(private val url: String = "https://activacion.example/api/conexion") {
    fun canjear(codigo: String, licencia: String): ConexionMovil {
        val respuesta = HttpJsonUrl().post(url, JSONObject().put("codigo", codigo).put("licencia", licencia), 15_000)
        check(respuesta.optBoolean("ok")) { respuesta.optString("mensaje").ifBlank { "El código de conexión no fue aceptado." } }
        return ConexionMovil.leer(respuesta.getJSONObject("conexion"))
    }
}

/**
 * Keeps MainActivity's chat connected: connects when it is not, otherwise pings it. A failure
 * stays in ChatCoto.estado and the next refresh tries again.
 */
internal fun refrescarChat(activity: MainActivity) {
    runCatching { activity.chatCoto.mantener() }
}

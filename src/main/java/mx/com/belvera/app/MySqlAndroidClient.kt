/*
 * Speaks the MySQL wire protocol through the Plataforma: every byte read or written, and each
 * SHA-1, is a named operation whose data travels as base64 inside JSON. conectar reads the
 * server's greeting, optionally switches the socket to TLS, and logs in with
 * mysql_native_password. execute then sends one text query per call and turns the reply into JSON.
 * leerPaquete and escribirPaquete share the secuencia counter, so every command resets it to 0
 * before its first write. A network failure during execute closes the connection, and the next
 * execute opens a new one.
 */
package mx.com.belvera.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Base64
import mx.com.belvera.app.sql.Plataforma
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's own MySQL client (client/server protocol 4.1, text results) over the operations of a
 * Plataforma. execute answers JSON: the rows of a query as an array of objects whose values are
 * text or null, or the OK packet of a statement as {"filas", "insertID"}.
 */
class MySqlAndroidClient(private val plataforma: Plataforma) {
    /**
     * Becomes true only after the server accepts the login, and false again in cerrar; execute
     * connects whenever it is false.
     */
    var conectado = false
        private set
    /**
     * Packet sequence id: each header read sets it to that header's id plus one, each write
     * advances it, and it wraps at 256.
     */
    private var secuencia = 0

    private fun llamar(operacion: String, datos: JSONObject = JSONObject()) = JSONObject(plataforma.call(operacion, datos.toString()))

    /**
     * A zero count makes no call, which an empty packet body needs.
     */
    private fun leerBytes(n: Int): ByteArray =
        if (n == 0) ByteArray(0) else Base64.getDecoder().decode(llamar("mysqlRead", JSONObject().put("count", n)).getString("data"))

    private fun leerPaquete(): ByteArray {
        val cuerpo = ByteArrayOutputStream()
        do {
            val cabecera = leerBytes(4)
            // The first three header bytes are the body length, little-endian: 2C 01 00 gives 300.
            val largo = (cabecera[0].toInt() and 0xff) or ((cabecera[1].toInt() and 0xff) shl 8) or ((cabecera[2].toInt() and 0xff) shl 16)
            secuencia = ((cabecera[3].toInt() and 0xff) + 1) and 0xff
            // A body of exactly 0xffffff bytes means the next packet continues it, so the loop
            // joins the parts.
            cuerpo.write(leerBytes(largo))
        } while (largo == 0xffffff)
        return cuerpo.toByteArray()
    }

    private fun escribirPaquete(cuerpo: ByteArray) {
        var desde = 0
        do {
            // A body of exactly 0xffffff bytes goes out as one full packet and then one empty
            // packet, because the loop stops only after a shorter one.
            val largo = minOf(cuerpo.size - desde, 0xffffff)
            val paquete = ByteArray(4 + largo)
            paquete[0] = largo.toByte(); paquete[1] = (largo shr 8).toByte(); paquete[2] = (largo shr 16).toByte()
            paquete[3] = secuencia.toByte(); secuencia = (secuencia + 1) and 0xff
            System.arraycopy(cuerpo, desde, paquete, 4, largo)
            llamar("mysqlWrite", JSONObject().put("data", Base64.getEncoder().encodeToString(paquete)))
            desde += largo
        } while (largo == 0xffffff)
    }

    private fun sha1(datos: ByteArray): ByteArray = Base64.getDecoder().decode(
        llamar("digest", JSONObject().put("algorithm", "SHA-1").put("data", Base64.getEncoder().encodeToString(datos))).getString("data")
    )

    /**
     * mysql_native_password: SHA1(clave) XOR SHA1(semilla + SHA1(SHA1(clave))); empty for no key.
     */
    private fun firma(clave: String, semilla: ByteArray): ByteArray {
        if (clave.isEmpty()) return ByteArray(0)
        val uno = sha1(clave.toByteArray(Charsets.UTF_8))
        val tres = sha1(semilla + sha1(uno))
        return ByteArray(uno.size) { (uno[it].toInt() xor tres[it].toInt()).toByte() }
    }

    private class Lector(val b: ByteArray, var i: Int = 0) {
        fun u8() = b[i++].toInt() and 0xff
        fun u16() = u8() or (u8() shl 8)
        fun entero(n: Int): Long { var v = 0L; repeat(n) { v = v or (u8().toLong() shl (8 * it)) }; return v }
        fun nul(): String { val desde = i; while (i < b.size && b[i] != 0.toByte()) i++; return String(b, desde, i++ - desde, Charsets.UTF_8) }
        /**
         * Length-encoded integer: a first byte below 0xfb is the value itself, while 0xfc, 0xfd
         * and 0xfe announce 2, 3 and 8 following bytes, so FC 2C 01 reads as 300.
         */
        fun lenenc(): Long = when (val c = u8()) { 0xfc -> entero(2); 0xfd -> entero(3); 0xfe -> entero(8); else -> c.toLong() }
        fun texto(): String? {
            // 0xfb in a text row marks SQL NULL.
            if ((b[i].toInt() and 0xff) == 0xfb) { i++; return null }
            val n = lenenc().toInt(); val s = String(b, i, n, Charsets.UTF_8); i += n; return s
        }
    }

    /**
     * ERR packet: after the 0xff marker come a two-byte code and, when a '#' follows, a
     * five-character state, skipped as six bytes; the rest is the message.
     */
    private fun error(paquete: ByteArray): Nothing {
        val l = Lector(paquete, 1)
        val codigo = l.u16()
        if (paquete.size > 3 && paquete[3] == '#'.code.toByte()) l.i += 6
        throw SqlMovilException("Error MySQL $codigo: ${String(paquete, l.i, paquete.size - l.i, Charsets.UTF_8)}")
    }

    private fun conectar(cfg: JSONObject) {
        cerrar()
        secuencia = 0
        llamar("mysqlOpen", JSONObject().put("host", cfg.getString("host")).put("port", cfg.getInt("puerto")))
        val saludo = leerPaquete()
        if ((saludo[0].toInt() and 0xff) == 0xff) error(saludo)
        val l = Lector(saludo, 1)
        // Skips the server version and the four-byte connection id; then come 8 seed bytes and one
        // filler byte.
        l.nul(); l.entero(4)
        var semilla = saludo.copyOfRange(l.i, l.i + 8); l.i += 9
        val capacidades = l.u16().toLong(); l.u8(); l.u16()
        val servidor = capacidades or (l.u16().toLong() shl 16)
        val largoSemilla = l.u8(); l.i += 10
        if (servidor and 0x8000L != 0L) {
            // The second seed part is max(13, length − 8) bytes with its trailing zero left out: a
            // length of 21 gives 13, so 12 bytes join the first 8 for a 20-byte seed.
            val resto = maxOf(13, largoSemilla - 8)
            semilla += saludo.copyOfRange(l.i, l.i + resto - 1); l.i += resto
        }
        val protegida = cfg.optBoolean("protegida")
        // LONG_PASSWORD, PROTOCOL_41, TRANSACTIONS, SECURE_CONNECTION, PLUGIN_AUTH, CONNECT_WITH_DB and SSL.
        val cliente = 0x1L or 0x200L or 0x2000L or 0x8000L or 0x80000L or 0x8L or (if (protegida) 0x800L else 0L)
        val inicio = ByteArrayOutputStream().apply {
            repeat(4) { write((cliente shr (8 * it)).toInt()) }
            // Then the maximum packet size (bytes 00 00 00 01, little-endian), one character-set
            // byte and 23 zero bytes, 32 bytes in all.
            write(byteArrayOf(0, 0, 0, 1)); write(45); write(ByteArray(23))
        }.toByteArray()
        // With TLS, these 32 bytes first go out alone as the SSL request, and the full response
        // then follows over TLS with the next sequence id.
        if (protegida) {
            check(servidor and 0x800L != 0L) { "El servidor no ofrece conexión segura." }
            escribirPaquete(inicio)
            llamar("mysqlTls", JSONObject().put("host", cfg.getString("host")))
        }
        val clave = cfg.optString("clave")
        val respuesta = firma(clave, semilla)
        escribirPaquete(ByteArrayOutputStream().apply {
            write(inicio)
            write(cfg.getString("usuario").toByteArray(Charsets.UTF_8)); write(0)
            write(respuesta.size); write(respuesta)
            write(cfg.getString("baseDatos").toByteArray(Charsets.UTF_8)); write(0)
            write("mysql_native_password".toByteArray()); write(0)
        }.toByteArray())
        var resultado = leerPaquete()
        // 0xfe asks for an authentication switch: the key is signed again, with the new seed that
        // follows the plugin name and ends at its zero.
        if ((resultado[0].toInt() and 0xff) == 0xfe) {
            val cambio = Lector(resultado, 1)
            check(cambio.nul() == "mysql_native_password") { "El servidor pide un acceso que esta app no admite." }
            escribirPaquete(firma(clave, resultado.copyOfRange(cambio.i, resultado.size).takeWhile { it != 0.toByte() }.toByteArray()))
            resultado = leerPaquete()
        }
        if ((resultado[0].toInt() and 0xff) != 0) error(resultado)
        llamar("mysqlAuthenticated")
        conectado = true
    }

    /**
     * JSON null becomes NULL, Int and Long stay bare, and other numbers go through Double and must
     * be finite. Anything else becomes a single-quoted literal with backslash escapes, so O'Neil
     * turns into 'O\'Neil'.
     */
    private fun cita(valor: Any): String = when (valor) {
        JSONObject.NULL -> "NULL"
        is Int, is Long -> valor.toString()
        is Number -> valor.toDouble().also { require(it.isFinite()) }.toString()
        else -> buildString {
            append('\'')
            valor.toString().forEach {
                when (it) {
                    '\u0000' -> append("\\0"); '\n' -> append("\\n"); '\r' -> append("\\r"); '\u001a' -> append("\\Z")
                    '\\' -> append("\\\\"); '\'' -> append("\\'"); '"' -> append("\\\"")
                    else -> append(it)
                }
            }
            append('\'')
        }
    }

    /**
     * Puts each value, quoted, in place of a "?" outside the literals of sql.
     */
    private fun unir(sql: String, valores: JSONArray): String {
        var n = 0
        return reemplazarFueraDeComillas(sql, "?") { cita(valores.get(n++)) }
    }

    fun execute(configuracion: String, sql: String, parametros: String, ejecutar: Boolean): String {
        if (!conectado) conectar(JSONObject(configuracion))
        try {
            // The query goes out as COM_QUERY (byte 3) followed by its UTF-8 text.
            secuencia = 0
            escribirPaquete(byteArrayOf(3) + unir(sql, JSONArray(parametros)).toByteArray(Charsets.UTF_8))
            val primero = leerPaquete()
            when (primero[0].toInt() and 0xff) {
                0xff -> error(primero)
                // An OK packet means there is no result set: its first two length-encoded values
                // are the affected rows and the last insert id, and a read gets an empty array.
                0 -> {
                    val l = Lector(primero, 1)
                    val filas = l.lenenc()
                    return if (ejecutar) JSONObject().put("filas", filas).put("insertID", l.lenenc()).toString() else "[]"
                }
            }
            // Otherwise the first packet holds the column count. One definition packet follows per
            // column, whose fifth string is the name, after catalog, schema, table and original
            // table.
            val columnas = (0 until Lector(primero).lenenc()).map {
                val l = Lector(leerPaquete())
                repeat(4) { l.texto() }
                l.texto().orEmpty()
            }
            leerPaquete()
            val filas = JSONArray()
            while (true) {
                val fila = leerPaquete()
                // An EOF packet ends the rows; a row may also begin with 0xfe as an 8-byte length
                // prefix, but such a row is at least 9 bytes long.
                if ((fila[0].toInt() and 0xff) == 0xfe && fila.size < 9) break
                if ((fila[0].toInt() and 0xff) == 0xff) error(fila)
                val l = Lector(fila)
                // Keys are column names, so a repeated name keeps its last column's value.
                filas.put(JSONObject().apply { columnas.forEach { put(it, l.texto() ?: JSONObject.NULL) } })
            }
            return if (ejecutar) JSONObject().put("filas", 0).put("insertID", 0).toString() else filas.toString()
        } catch (e: IOException) {
            cerrar()
            throw e
        }
    }

    /**
     * COM_PING; false when the connection no longer answers.
     */
    fun comprobar(): Boolean = try {
        secuencia = 0
        escribirPaquete(byteArrayOf(0x0e))
        (leerPaquete()[0].toInt() and 0xff) == 0
    } catch (e: Exception) {
        cerrar(); false
    }

    fun cerrar() {
        // COM_QUIT (byte 1) goes out only on an open connection, and its failure is ignored; the
        // socket close is always requested.
        if (conectado) runCatching { secuencia = 0; escribirPaquete(byteArrayOf(1)) }
        conectado = false
        runCatching { llamar("mysqlClose") }
    }
}

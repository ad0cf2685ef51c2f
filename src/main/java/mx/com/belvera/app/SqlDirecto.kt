package mx.com.belvera.app

import java.io.IOException

/**
 * Direct SQL to the community's server. Between iniciarOperacion and terminarOperacion every call
 * uses the same connection.
 */
interface SqlDirecto {
    fun iniciarOperacion()
    fun terminarOperacion()
    fun cerrar()
    fun consultar(cfg: ConexionMovil, sql: String, p: List<Any>): List<Map<String, Any?>>
    fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any>): ResultadoEjecucionMovil
}

/**
 * A read cut by the network is repeated once on a fresh connection; writes are never repeated,
 * since the first may have been applied.
 */
class SqlDirectoAndroid(private val directo: SqlDirecto) : SqlDirecto by directo {
    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any>): List<Map<String, Any?>> =
        try {
            directo.consultar(cfg, sql, p)
        } catch (e: Exception) {
            if (!LecturaSqlRecuperable.esCorte(e)) throw e
            directo.consultar(cfg, sql, p)
        }
}

object LecturaSqlRecuperable {
    /**
     * True when e, or one of its causes, is a network failure rather than an answer of the server.
     */
    fun esCorte(e: Throwable) = generateSequence(e) { it.cause }.take(12).any { it is IOException }
}

open class SqlMovilException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * The community's access to the app is suspended; the app shows VigilanciaAccesoCoto's screen.
 */
open class AccesoCotoSuspendido(message: String) : IllegalStateException(message)

class EmpleadoCotoBloqueadoException(message: String) : AccesoCotoSuspendido(message)

/**
 * SQL with %s placeholders and its values. compilar gives what the client sends: "?" for each
 * value (FROM_BASE64(?) for bytes), and the values as the client quotes them.
 */
data class ParametrosSql(val sql: String, val parametros: List<Any>) {
    companion object {
        fun compilar(sql: String, p: List<Any>): ParametrosSql {
            var n = 0
            val salida = reemplazarFueraDeComillas(sql, "%s") {
                require(n < p.size) { "Faltan valores para la consulta." }
                if (p[n++] is ByteArray) "FROM_BASE64(?)" else "?"
            }
            require(n == p.size) { "Sobran valores para la consulta." }
            return ParametrosSql(salida, p.map { if (it is Boolean) (if (it) 1 else 0) else it })
        }
    }
}

/**
 * sql with each marcador that stands outside its quoted literals and identifiers replaced by the
 * next reemplazo.
 */
internal fun reemplazarFueraDeComillas(sql: String, marcador: String, reemplazo: () -> String): String {
    val salida = StringBuilder()
    var comilla: Char? = null
    var i = 0
    while (i < sql.length) {
        val c = sql[i]
        if (comilla != null) {
            salida.append(c)
            if (c == '\\' && i + 1 < sql.length) salida.append(sql[++i]) else if (c == comilla) comilla = null
        } else if (c == '\'' || c == '"' || c == '`') {
            comilla = c; salida.append(c)
        } else if (sql.startsWith(marcador, i)) {
            salida.append(reemplazo()); i += marcador.length - 1
        } else salida.append(c)
        i++
    }
    return salida.toString()
}

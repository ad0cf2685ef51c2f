package mx.com.belvera.app

import org.json.JSONObject

/**
 * The database as the repositories see it: %s placeholders with their values in order.
 */
interface CotoSql {
    fun query(sql: String, p: List<Any?> = emptyList()): List<Map<String, Any?>>
    fun execute(sql: String, p: List<Any?> = emptyList()): ResultadoEjecucionMovil

    /**
     * A query handed with its values, as the shared reports give them.
     */
    fun query(consulta: Pair<String, List<Any?>>) = query(consulta.first, consulta.second)
}

data class ResultadoEjecucionMovil(val filas: Int, val insertID: Long)

internal fun texto(fila: Map<String, Any?>, campo: String) = fila[campo]?.toString().orEmpty()

/**
 * A blank or non-numeric value is 0; a decimal such as "1.0" is truncated.
 */
internal fun entero(fila: Map<String, Any?>, campo: String) =
    texto(fila, campo).trim().let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() ?: 0 }

@JvmName("textoDeFila")
internal fun Map<String, Any?>.texto(campo: String) = texto(this, campo)

@JvmName("enteroDeFila")
internal fun Map<String, Any?>.entero(campo: String) = entero(this, campo)

/**
 * CotoSql over the connection that a started manager holds.
 */
class SqlServidor(private val manager: ServidorMovilManager) : CotoSql {
    private fun conexion() = manager.conexion ?: throw SqlMovilException("No hay conexión con tu comunidad.")

    override fun query(sql: String, p: List<Any?>) = manager.sql.consultar(conexion(), sql, p.map { it ?: JSONObject.NULL })

    override fun execute(sql: String, p: List<Any?>) = manager.sql.ejecutar(conexion(), sql, p.map { it ?: JSONObject.NULL })
}

/**
 * The community's server as the app uses it: iniciar connects and checks the community, then
 * SqlServidor queries through it until detener.
 */
class ServidorMovilManager(internal val sql: SqlDirecto) {
    @Volatile var conexion: ConexionMovil? = null
        private set
    var ultimoError: String? = null
        private set
    var ultimoBloqueo: AccesoCotoSuspendido? = null
        private set
    var idComunidad = 0L
        private set

    /**
     * False when the server cannot be reached (ultimoError says why) or when the community's access
     * is suspended (ultimoBloqueo).
     */
    fun iniciar(c: ConexionMovil): Boolean {
        ultimoError = null; ultimoBloqueo = null
        return try {
            val filas = enOperacion {
                sql.consultar(c, "SELECT id,COALESCE(acceso_suspendido,0) AS suspendido,COALESCE(motivo_suspension,'') AS motivo FROM generales ORDER BY id LIMIT 2", emptyList())
            }
            require(filas.size == 1) { "La base de datos de esta conexión no tiene exactamente una comunidad." }
            val fila = filas.single()
            if (fila.entero("suspendido") == 1) {
                ultimoBloqueo = AccesoCotoSuspendido(fila.texto("motivo").ifBlank { "El acceso de tu comunidad a BelveRa está suspendido. Consulta a la administración." })
                sql.cerrar()
                return false
            }
            idComunidad = fila.texto("id").toLong(); conexion = c
            true
        } catch (e: Exception) {
            ultimoError = e.message ?: e.javaClass.simpleName
            runCatching { sql.cerrar() }
            false
        }
    }

    /**
     * Runs bloque on one connection, which stays open until it ends.
     */
    fun <T> enOperacion(bloque: () -> T): T {
        sql.iniciarOperacion()
        try {
            return bloque()
        } finally {
            sql.terminarOperacion()
        }
    }

    fun detener() {
        conexion = null
        runCatching { sql.cerrar() }
    }
}

/*
 * Runs SQL for a ConexionMovil through one MySqlAndroidClient, reusing the connection across
 * calls. iniciarOperacion and terminarOperacion nest via a counter; consultar and ejecutar called
 * outside any operation release the connection right after. When kept between operations, a shared
 * scheduler closes the connection 30 s after the last operation ends unless another one has
 * started.
 */
package mx.com.belvera.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.SocketException
import java.util.Base64
import java.util.TreeMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

class SqlDirectoNativo(
    private val conservarEntreOperaciones: Boolean = false,
    private val pingTrasMs: Long = 5_000L,
) : SqlDirecto {
    companion object {
        /**
         * One daemon thread shared by every instance; cancelled close tasks are removed from its
         * queue instead of waiting out their delay.
         */
        private val reciclador = ScheduledThreadPoolExecutor(
            1,
            ThreadFactory { runnable -> Thread(runnable, "Coto-SQL-Inactivo").apply { isDaemon = true } },
        ).apply { removeOnCancelPolicy = true }
    }
    private val transporte = TransporteSqlAndroid()
    private val cliente = MySqlAndroidClient(transporte)
    private var actual: ConexionMovil? = null
    /**
     * preparada marks that the connection was checked during the current operation, so the idle
     * check runs at most once per operation.
     */
    private var operaciones = 0; private var ultimaActividad = 0L; private var preparada = false; private var cierrePendiente: ScheduledFuture<*>? = null

    // When the connection is kept between operations, it is closed only after 30 s without use
    private fun liberar() { preparada = false; if (conservarEntreOperaciones) { cierrePendiente?.cancel(false); cierrePendiente = reciclador.schedule(Runnable { synchronized(this) { if (operaciones == 0) cerrar() } }, 30, TimeUnit.SECONDS) } else cerrar() }
    @Synchronized
    override fun iniciarOperacion() { if (operaciones++ == 0) { preparada = false; cierrePendiente?.cancel(false) } }
    @Synchronized
    override fun terminarOperacion() { check(operaciones > 0); if (--operaciones == 0) liberar() }
    @Synchronized override fun cerrar() { cierrePendiente?.cancel(false); cliente.cerrar(); actual = null; preparada = false }

    @Throws(SocketException::class, JSONException::class)
    private fun preparar(cfg: ConexionMovil): String {
        cierrePendiente?.cancel(false)
        // Reuses an open connection to the same server, checking it first if it has been idle too long
        if (actual != cfg || !transporte.abierto) { cliente.cerrar(); actual = cfg }
        else if (!preparada && cliente.conectado && (System.nanoTime() - ultimaActividad) / 1_000_000 >= pingTrasMs) transporte.comprobar(cliente)
        preparada = true
        // The config is sent as JSON with host replaced by RutaServidor.host.
        return cfg.json().put("host", RutaServidor.host(cfg.host)).toString()
    }

    /**
     * Byte arrays travel as Base64 strings; other values go into the JSON array as they are.
     */
    private fun parametros(p: List<Any>): String = JSONArray(p.map { if (it is ByteArray) Base64.getEncoder().encodeToString(it) else it }).toString()

    @Synchronized
    @Throws(SocketException::class, JSONException::class)
    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any>): List<Map<String, Any?>> {
        val preparada = ParametrosSql.compilar(sql, p)
        return try {
            val json = cliente.execute(preparar(cfg), preparada.sql, parametros(preparada.parametros), false)
            val filas = JSONArray(json)
            (0 until filas.length()).map { i -> filas.getJSONObject(i).let { o -> TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER).apply { o.keys().forEach { put(it, o.get(it).takeUnless { v -> v == JSONObject.NULL }) } } } }
        } finally { ultimaActividad = System.nanoTime(); if (operaciones == 0) liberar() }
    }

    @Synchronized
    @Throws(SocketException::class, JSONException::class)
    override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any>): ResultadoEjecucionMovil {
        val preparada = ParametrosSql.compilar(sql, p)
        // Missing "filas" or "insertID" fields read as 0.
        return try { JSONObject(cliente.execute(preparar(cfg), preparada.sql, parametros(preparada.parametros), true)).let { ResultadoEjecucionMovil(it.optInt("filas"), it.optLong("insertID")) } } finally { ultimaActividad = System.nanoTime(); if (operaciones == 0) liberar() }
    }
}

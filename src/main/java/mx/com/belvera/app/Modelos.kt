package mx.com.belvera.app

import java.math.BigDecimal
import java.time.LocalDateTime

/**
 * One tile of the home screen; id is the function's key in cotos_apk_funciones and in the saved
 * order.
 */
class AccesoInicio(val id: String, val icono: String, val titulo: String, val descripcion: String, val accion: () -> Unit)

data class AccesoQr(val id: Long, val nombre: String)

/**
 * equipo is the device's name; nombre is the label shown, such as "Entrada · Caseta norte".
 */
data class AccesoApertura(val equipoId: Long, val puerta: Int, val equipo: String, val nombre: String)

data class ResultadoApertura(val id: String, val estado: String, val detalle: String)

/**
 * inicio and fin are wall-clock times in zona.
 */
data class PaseQr(
    val id: String,
    val invitado: String,
    val telefono: String,
    val comunidad: String,
    val propiedad: String,
    val acceso: String,
    val inicio: LocalDateTime,
    val fin: LocalDateTime,
    val zona: String,
    val estado: String,
    val qr: String,
    val detalle: String,
    val remitente: String,
    val pinIngreso: String,
    val urlGps: String,
    val urlAyuda: String,
)

/**
 * The spinner of the notices inbox lists these in this order.
 */
enum class PeriodoAvisos { DIA, MES, TODOS }

data class CuentaPropietario(val meses: List<Map<String, Any?>>, val saldoFavor: BigDecimal)

data class ReciboPropietario(val folio: String, val nombre: String, val comunidad: String, val conceptos: List<Map<String, Any?>>)

data class DatosReciboCarta(
    val recibo: ReciboPropietario,
    val empresa: Map<String, Any?>,
    val cliente: Map<String, Any?>,
    val cabecera: Map<String, Any?>,
    val grupos: List<String>,
    val baseDatos: String,
    val sucursales: List<Map<String, Any?>> = emptyList(),
    val cotizacion: Map<String, Any?> = emptyMap(),
)

data class DatosTransparenciaCoto(
    val comunidad: String,
    val desde: String,
    val hasta: String,
    val reporte: List<Map<String, String>>,
    val meses: List<Map<String, String>>,
    val gastos: List<Map<String, String>>,
)

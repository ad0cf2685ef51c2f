/*
 * Stands in for the database during the demo tour. Each query and operation is recognised by its
 * SQL text, usually by its opening, and answered from in-memory lists of areas and bookings.
 * Unrecognised SQL throws SqlMovilException with a message asking the user to connect their
 * community. query and execute are both synchronized on the instance, so bookings made and
 * cancelled through execute are seen consistently by later queries. Parameters are matched by
 * position and by equals, so a Long id must arrive as a Long.
 */
package mx.com.belvera.app

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import mx.com.belvera.shared.CotoRules
import mx.com.belvera.shared.HorariosReserva

/**
 * The demo tour's database: an invented community in memory that answers exactly the queries
 * CotoRepository sends for signing in, the community and reserving areas. Bookings last as long
 * as this object, the life of one tour.
 */
internal class DemoSql : CotoSql {
    /**
     * abre and cierra are minutes of the day. The club house spans 0 to 1440, the whole day, and
     * the padel court 480 to 1320, which is 8:00 to 22:00.
     */
    private class Area(val id: Long, val nombre: String, val porHoras: Boolean, val abre: Int, val cierra: Int)
    /**
     * estado is mutable only so that a cancellation can change it. solicitud is the request id
     * that a repeated request is matched against.
     */
    private class Reserva(val id: Long, val area: Long, val cliente: Long, val fecha: String, var estado: String, val inicio: Int, val fin: Int, val porHoras: Boolean, val solicitud: String)

    private val usuario = 1L
    private val nombre = "Demostración"
    private val clave = "1234"
    private val coto = 1L
    private val vecino = 2L
    private val diasAnticipacion = 30
    private val areas = listOf(Area(1, "Casa club", false, 0, 1440), Area(2, "Cancha de pádel", true, 8 * 60, 22 * 60))
    private val reservas = mutableListOf<Reserva>()
    /**
     * A single counter numbers every booking. The seed booking takes 1, so the first booking of
     * the tour gets 2.
     */
    private var siguiente = 1L

    init {
        // An ISO yyyy-MM-dd date, so the string comparisons in the range query below order dates
        // correctly. The neighbour's booking blocks the club house three days ahead.
        val ocupada = LocalDate.now(ZoneOffset.UTC).plusDays(3).toString()
        reservas += Reserva(siguiente++, 1, vecino, ocupada, "CONFIRMADA", 0, 1440, false, "")
    }

    private fun usuarioFila() = mapOf("id" to usuario, "nombre" to nombre, "tipo" to "TITULAR", "titular" to usuario, "propiedad" to 0L)

    /**
     * Turns hours:minutes into minutes, so 08:30 gives 510. A value without a colon throws.
     */
    private fun minutos(hora: Any?) = hora.toString().split(':').let { it[0].toInt() * 60 + it[1].toInt() }

    @Synchronized
    override fun query(sql: String, p: List<Any?>): List<Map<String, Any?>> = when {
        // Sign-in by id: p[0] must equal the Long 1L, because an Int 1 is not equal to it. The key
        // matches regardless of the case it was typed in.
        sql.startsWith("SELECT c.id,c.nombre,'TITULAR'") && "c.id=%s" in sql ->
            if (p[0] == usuario && p[1].toString().lowercase() == clave) listOf(usuarioFila()) else emptyList()
        // Sign-in by name: the name is trimmed and compared ignoring case, and here the key is the
        // third value.
        sql.startsWith("SELECT c.id,c.nombre,'TITULAR'") ->
            if (p[0].toString().trim().equals(nombre, true) && p[2].toString().lowercase() == clave) listOf(usuarioFila()) else emptyList()
        sql.startsWith("SELECT id,COALESCE(NULLIF(TRIM(empresa),'')") -> listOf(mapOf("id" to coto, "nombre" to "Coto Demostración"))
        sql == "SELECT id FROM generales WHERE id=%s" -> if (p[0] == coto) listOf(mapOf("id" to coto)) else emptyList()
        sql.startsWith("SELECT DATE_FORMAT(UTC_TIMESTAMP()") ->
            listOf(mapOf("ahora" to LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))))
        sql.startsWith("SELECT id,nombre,reserva_por_horas,dias_anticipacion FROM cotos_areas_comunes") ->
            areas.filter { p[0] == coto }.sortedBy { it.nombre }
                .map { mapOf("id" to it.id, "nombre" to it.nombre, "reserva_por_horas" to if (it.porHoras) 1 else 0, "dias_anticipacion" to diasAnticipacion) }
        sql.startsWith("SELECT p.id,p.idcliente") ->
            if (p[0] == coto && p[1] == usuario) listOf(mapOf("id" to 1L, "idcliente" to usuario, "numero_casa" to "1", "nombre" to "$nombre · Calle Demostración 1 · Mz 1 Lt 1")) else emptyList()
        // Dates are compared as strings within the half-open range [p[2], p[3]). Results are
        // sorted by date, then newest id first.
        sql.startsWith("SELECT r.id,r.idarea") -> reservas
            .filter { p[0] == coto && it.area == p[1] && it.fecha >= p[2].toString() && it.fecha < p[3].toString() }
            .sortedWith(compareBy<Reserva> { it.fecha }.thenByDescending { it.id })
            .map {
                mapOf("id" to it.id, "idarea" to it.area, "inicio" to it.inicio, "fin" to it.fin, "por_horas" to if (it.porHoras) 1 else 0, "fecha" to it.fecha,
                    "idcliente" to it.cliente, "cliente" to if (it.cliente == usuario) nombre else "Vecino", "estado" to it.estado)
            }
        sql.startsWith("SELECT a.dias_anticipacion,a.reserva_por_horas") -> areas.filter { it.id == p[4] && p[5] == coto }.map {
            mapOf("dias_anticipacion" to diasAnticipacion, "reserva_por_horas" to if (it.porHoras) 1 else 0, "habilitado" to 1, "abre" to it.abre, "cierra" to it.cierra, "motivo" to "")
        }
        sql.startsWith("SELECT (SELECT COUNT(*) FROM information_schema.TRIGGERS") -> listOf(mapOf("protecciones" to 3))
        // Finds an earlier booking with the same request id, by the same client, in the demo
        // community, and only when p[3] is 1L.
        sql.startsWith("SELECT id,estado FROM cotos_reservas_areas WHERE solicitud_uid=%s") ->
            reservas.filter { it.solicitud == p[0] && p[1] == coto && it.cliente == p[2] && p[3] == 1L }.map { mapOf("id" to it.id, "estado" to it.estado) }
        sql.startsWith("SELECT id FROM cotos_reservas_areas WHERE idcoto=%s AND idarea=%s AND fecha=%s") -> reservas.filter {
            // A booking conflicts only if its state blocks according to CotoRules.bloquea. It is
            // then a conflict when it is not by hours, when the request is not by hours (p[3] is
            // 0), or when HorariosReserva.cruza reports that the minutes of p[5] and p[4] cross
            // its range. At most one id is returned.
            p[0] == coto && it.area == p[1] && it.fecha == p[2] && CotoRules.bloquea(it.estado) &&
                (!it.porHoras || p[3] == 0 || HorariosReserva.cruza(minutos(p[5]), minutos(p[4]), it.inicio, it.fin))
        }.take(1).map { mapOf("id" to it.id) }
        else -> throw SqlMovilException("La demostración no incluye esta consulta. Conecta tu comunidad para usar esta función.")
    }

    @Synchronized
    override fun execute(sql: String, p: List<Any?>): ResultadoEjecucionMovil = when {
        // Parameter positions: date, start, end, by-hours flag, request id, area, community, user,
        // and a final value that must be 1L.
        sql.startsWith("INSERT INTO cotos_reservas_areas(") -> {
            val area = areas.firstOrNull { it.id == p[5] && p[6] == coto && p[7] == usuario && p[8] == 1L }
            // An unknown area, another community or another user inserts nothing and reports zero
            // rows and id 0.
            if (area == null) ResultadoEjecucionMovil(0, 0)
            else {
                val id = siguiente++
                reservas += Reserva(id, area.id, usuario, p[0].toString(), "PENDIENTE", minutos(p[1]), minutos(p[2]), p[3] == 1, p[4].toString())
                ResultadoEjecucionMovil(1, id)
            }
        }
        sql.startsWith("UPDATE cotos_reservas_areas SET estado='CANCELADA'") -> {
            // Only the user's own pending or confirmed booking can be cancelled. Cancelling again
            // reports zero rows.
            val cancelables = reservas.filter { it.id == p[0] && p[1] == coto && it.area == p[2] && it.cliente == p[3] && it.estado in listOf("PENDIENTE", "CONFIRMADA") }
            cancelables.forEach { it.estado = "CANCELADA" }
            ResultadoEjecucionMovil(cancelables.size, 0)
        }
        else -> throw SqlMovilException("La demostración no incluye esta operación. Conecta tu comunidad para usar esta función.")
    }
}

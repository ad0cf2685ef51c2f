package mx.com.belvera.shared

data class Coto(val id: Long, val nombre: String)

data class Area(val id: Long, val nombre: String, val porHoras: Boolean, val diasAnticipacion: Int)

data class Propiedad(val id: Long, val idCliente: Long, val nombre: String, val numeroCasa: String)

/**
 * inicio and fin are minutes from midnight; fecha is an ISO date (yyyy-MM-dd).
 */
data class Reserva(
    val id: Long,
    val idArea: Long,
    val fecha: String,
    val cliente: String,
    val estado: String,
    val idCliente: Long,
    val inicio: Int,
    val fin: Int,
    val porHoras: Boolean,
)

/**
 * tipo is TITULAR, MIEMBRO or ADMIN. empresa is the community of an administration account.
 */
data class Usuario(
    val id: Long,
    val nombre: String,
    val empresa: Long = 0L,
    val tipo: String,
    val titular: Long = 0L,
    val propiedad: Long = 0L,
)

/**
 * The schedule of one area on one day; abre and cierra are minutes from midnight.
 */
data class HorarioReserva(
    val porHoras: Boolean,
    val habilitado: Boolean,
    val abre: Int,
    val cierra: Int,
    val motivo: String,
    val diasAnticipacion: Int,
)

/**
 * nueva is false when the request key already had a booking.
 */
data class ResultadoReserva(val id: Long, val nueva: Boolean)

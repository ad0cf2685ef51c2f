/*
 * Holds shared booking and access rules: which booking states keep a slot taken, how a state code
 * becomes a display label, and checks on dates, pass hours and login fields that use require, so a
 * bad value throws IllegalArgumentException with a Spanish message.
 */
package mx.com.belvera.shared

import java.time.LocalDate

object CotoRules {
    private val ocupan = setOf("PENDIENTE", "CONFIRMADA", "FINALIZADA")

    /**
     * A booking in one of these states keeps its day or hours taken.
     */
    fun bloquea(estado: String) = estado in ocupan

    fun etiquetaEstado(estado: String) = when (estado) {
        "PENDIENTE" -> "Pendiente"
        "CONFIRMADA" -> "Confirmada"
        "FINALIZADA" -> "Finalizada"
        "CANCELADA" -> "Cancelada"
        else -> estado.lowercase().replaceFirstChar { it.uppercase() }
    }

    fun validarFecha(fecha: String) {
        // Both checks are needed: the pattern fixes the yyyy-MM-dd shape, and LocalDate.parse
        // rejects impossible days such as month 13.
        require(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(fecha) && runCatching { LocalDate.parse(fecha) }.isSuccess) {
            "La fecha no es válida."
        }
    }

    /**
     * A pass lasts from 1 hour to 30 days.
     */
    fun validarHoras(horas: Int) {
        require(horas in 1..720) { "La vigencia debe ser de 1 a 720 horas." }
    }

    fun validarAcceso(nombre: String, clave: String) {
        require(nombre.isNotBlank()) { "Escribe tu nombre registrado." }
        require(clave.isNotBlank()) { "Escribe tu clave de acceso." }
        require(nombre.trim().length <= 150 && clave.length <= 100) { "El nombre o la clave son demasiado largos." }
    }
}

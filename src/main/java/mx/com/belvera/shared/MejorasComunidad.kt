/*
 * Turns an improvement's status code into a display label, with a readable fallback for unknown
 * codes.
 */
package mx.com.belvera.shared

object MejorasComunidad {
    fun estado(codigo: String) = when (codigo) {
        "PROXIMAMENTE" -> "Próximamente"
        "EN_PROCESO" -> "En proceso"
        "TERMINADO" -> "Terminado"
        else -> codigo.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
    }
}

package mx.com.belvera.shared

/**
 * Home functions that a community may hide (table cotos_apk_funciones, visible=0). Until a
 * community's answer arrives, all of them stay hidden.
 */
object FuncionesComunidad {
    val opcionales = listOf(
        "mejoras", "resumen-coto", "abrir-acceso", "apertura", "pases", "vehiculos", "miembros",
        "reglamento", "asamblea", "votaciones", "telefono", "avisos", "cuenta", "documentos-admin",
        "inmuebles", "tecnicos", "servicios", "vecinos",
    )

    fun visible(id: String, ocultas: List<String>) = id !in ocultas
}

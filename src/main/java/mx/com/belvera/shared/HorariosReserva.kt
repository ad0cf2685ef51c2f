package mx.com.belvera.shared

object HorariosReserva {
    /**
     * Minutes from midnight as HH:mm; 1440 is 24:00, the end of the day.
     */
    fun texto(minutos: Int) = "%02d:%02d".format(minutos / 60, minutos % 60)

    fun validar(horario: HorarioReserva, inicio: Int, fin: Int) {
        require(horario.habilitado) { horario.motivo.ifBlank { "Este día no está habilitado para reservar." } }
        require(fin > inicio) { "La hora final debe ser posterior a la inicial." }
        require(inicio >= horario.abre && fin <= horario.cierra) {
            "Elige un horario entre ${texto(horario.abre)} y ${texto(horario.cierra)}."
        }
        require(horario.porHoras || (inicio == horario.abre && fin == horario.cierra)) {
            "Esta área se reserva por día completo."
        }
        require(inicio % 15 == 0 && fin % 15 == 0) { "Elige horarios en intervalos de 15 minutos." }
    }

    /**
     * Two ranges clash when they overlap; ranges that only touch do not.
     */
    fun cruza(inicio: Int, fin: Int, otroInicio: Int, otroFin: Int) = inicio < otroFin && otroInicio < fin
}

/*
 * Checks area reservations against the seed database. One test books a slot through the screens;
 * the others call CotoRepository.reservar, horarioReserva, mes and cancelar directly and match on
 * the messages they throw. Dates are built from today, so the limits under test (past dates, more
 * than 30 days ahead, a blocked date, a closed weekday) move with the day the tests run. tenis and
 * salon are area ids from the seed, and the first argument of every repository call is 1.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReservasTest {
    /**
     * Taken in the same zone that Semilla.conexion gives the connection, so "tomorrow" here is the
     * same day the repository sees.
     */
    private val hoy = LocalDate.now(ZoneId.of("America/Mexico_City"))
    private val tenis = 2L
    private val salon = 1L

    @Before
    fun semilla() { Semilla.cargar() }

    /**
     * Runs accion and fails the test if it does not throw. Otherwise it returns the exception's
     * message, or an empty string.
     */
    private fun mensaje(accion: () -> Unit) = assertThrows(Exception::class.java) { accion() }.message.orEmpty()

    @Test
    fun reservaUnHorarioDesdeLaApp() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "Reservar área")
        Pantalla.esperar(activity, "Área: Cancha de tenis ▾")
        val dia = hoy.plusDays(1)
        // When tomorrow falls in the next month, the calendar must move forward one month before
        // its day number can be tapped.
        if (dia.month != hoy.month) Pantalla.tocar(activity, "›")
        Pantalla.esperar(activity, "Actualizar disponibilidad")
        Pantalla.tocar(activity, dia.dayOfMonth.toString())
        Pantalla.tocar(activity, "Elegir horario")
        Pantalla.esperarAviso("Nueva reserva")
        val formulario = Pantalla.dialogo()!!
        // Skips the form's first SelectorTarjetas and takes the next two as the start and end time
        // pickers.
        val (desde, hasta) = Pantalla.vistas(formulario.window!!.decorView).filterIsInstance<SelectorTarjetas>().drop(1)
        desde.setSelection((0 until desde.adapter.count).first { desde.adapter.getItem(it) == "10:00" })
        hasta.setSelection((0 until hasta.adapter.count).first { hasta.adapter.getItem(it) == "12:00" })
        formulario.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Confirms the dialog that follows the form before waiting for the month's movements.
        Pantalla.aceptar()
        val vistos = Pantalla.esperar(activity, "MOVIMIENTOS DEL MES")
        assertTrue(ShadowToast.showedToast("Reserva registrada"))
        // The booked row reads as pending, with the householder's name and the 10:00 to 12:00
        // range.
        assertTrue(vistos.toString(), vistos.any { it.contains("Pendiente · Mariana Torres · 10:00 a 12:00") })
    }

    @Test
    fun horariosQueSeCruzanYQueSoloSeTocan() {
        val repo = Semilla.repositorio("Mariana Torres", "encino12")
        val fecha = hoy.plusDays(2).toString()
        // Times are minutes from midnight: 600 to 720 is 10:00 to 12:00. The next slot, 720 to 780
        // (12:00 to 13:00), only touches it and is accepted.
        assertTrue(repo.reservar(1, tenis, 1, fecha, 600, 720).nueva)
        assertTrue(repo.reservar(1, tenis, 1, fecha, 720, 780).nueva)
        // 660 to 750 (11:00 to 12:30) overlaps both bookings, so it is refused and the count stays
        // at two pending rows.
        assertTrue(mensaje { repo.reservar(1, tenis, 1, fecha, 660, 750) }.contains("ya está reservado"))
        assertEquals(2, repo.mes(1, tenis, hoy.plusDays(2)).count { it.fecha == fecha && it.estado == "PENDIENTE" })
    }

    @Test
    fun fechasFueraDePlazoBloqueadasYDiaCerrado() {
        val repo = Semilla.repositorio("Mariana Torres", "encino12")
        assertTrue(mensaje { repo.reservar(1, tenis, 1, hoy.minusDays(1).toString(), 600, 660) }.contains("fecha pasada"))
        // A date 31 days ahead is refused, and the message names 30 days as the maximum.
        assertTrue(mensaje { repo.reservar(1, tenis, 1, hoy.plusDays(31).toString(), 600, 660) }.contains("como máximo con 30 días"))
        val bloqueada = hoy.plusDays(5)
        // Blocks one date with anual = 0. horarioReserva must report that date disabled with the
        // stored reason, and reservar must refuse with the same reason.
        Semilla.sql("INSERT INTO cotos_areas_fechas_bloqueadas(idarea, fecha, anual, motivo) VALUES ($tenis, '$bloqueada', 0, 'Mantenimiento de la cancha');")
        val horario = repo.horarioReserva(1, tenis, bloqueada.toString())
        assertFalse(horario.habilitado)
        assertEquals("Fecha no disponible: Mantenimiento de la cancha", horario.motivo)
        assertTrue(mensaje { repo.reservar(1, tenis, 1, bloqueada.toString(), 600, 660) }.contains("Mantenimiento de la cancha"))
        // The first Monday after today. The hall is closed that weekday, so horarioReserva is
        // disabled and reservar, called without times, refuses.
        val lunes = generateSequence(hoy.plusDays(1)) { it.plusDays(1) }.first { it.dayOfWeek == DayOfWeek.MONDAY }.toString()
        assertFalse(repo.horarioReserva(1, salon, lunes).habilitado)
        assertTrue(mensaje { repo.reservar(1, salon, 1, lunes) }.contains("no está habilitado"))
    }

    @Test
    fun nadieCancelaLaReservaDeOtro() {
        val jorge = Semilla.repositorio("Jorge Ramírez", "encino15")
        val fecha = hoy.plusDays(3)
        // Books 900 to 960, that is 15:00 to 16:00, as the other householder.
        val reserva = jorge.reservar(1, tenis, 2, fecha.toString(), 900, 960)
        val mariana = Semilla.repositorio("Mariana Torres", "encino12")
        // The householder cannot cancel the other's booking, and in her month view the row's
        // client shows only as Ocupado.
        assertTrue(mensaje { mariana.cancelar(1, tenis, reserva.id) }.contains("ya no se puede cancelar"))
        assertEquals("Ocupado", mariana.mes(1, tenis, fecha).single { it.id == reserva.id }.cliente)
        // The owner can cancel, and the row stays in the month with estado CANCELADA.
        jorge.cancelar(1, tenis, reserva.id)
        assertEquals("CANCELADA", jorge.mes(1, tenis, fecha).single { it.id == reserva.id }.estado)
    }
}

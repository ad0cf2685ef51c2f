/*
 * Tests demo mode without any seed data. One walk-through uses the UI to book an area for a whole
 * day, cancel it, book a time slot, be refused an overlapping slot and leave the demo. A second
 * test calls a repository backed by DemoSql directly to check the access key and a query outside
 * the demo. The private helpers pick list items, fill the booking form and move the calendar to a
 * given day.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DemoTest {
    /**
     * Clicks the item of the latest dialog's list that equals opcion. first throws if no item
     * matches.
     */
    private fun elegir(opcion: String) {
        val lista = Pantalla.dialogo()!!.listView
        val i = (0 until lista.adapter.count).first { lista.adapter.getItem(it) == opcion }
        lista.performItemClick(lista.getChildAt(i), i, i.toLong())
        ShadowLooper.idleMainLooper()
    }

    /**
     * Opens the day's form and books it; with horas, from the first to the second "HH:mm".
     */
    private fun reservar(activity: MainActivity, boton: String, horas: Pair<String, String>? = null) {
        Pantalla.tocar(activity, boton)
        Pantalla.esperarAviso("Nueva reserva")
        val formulario = Pantalla.dialogo()!!
        if (horas != null) {
            // Skips the first SelectorTarjetas in the form and takes the next two as the start and
            // end hour, so the form must contain at least three.
            val (desde, hasta) = Pantalla.vistas(formulario.window!!.decorView).filterIsInstance<SelectorTarjetas>().drop(1)
            desde.setSelection((0 until desde.adapter.count).first { desde.adapter.getItem(it) == horas.first })
            hasta.setSelection((0 until hasta.adapter.count).first { hasta.adapter.getItem(it) == horas.second })
        }
        formulario.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun elegirDia(activity: MainActivity, dia: LocalDate, hoy: LocalDate) {
        // Advances the calendar one month when the day falls in the next month, for example today
        // the 30th plus two days.
        if (dia.month != hoy.month) Pantalla.tocar(activity, "›")
        Pantalla.esperar(activity, "Actualizar disponibilidad")
        Pantalla.tocar(activity, dia.dayOfMonth.toString())
    }

    @Test
    fun recorridoReservaYCancela() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Pantalla.tocar(activity, "Explorar demostración")
        val inicio = Pantalla.esperar(activity, "DEMOSTRACIÓN · sin datos reales")
        assertTrue(inicio.containsAll(listOf("Manual de BelveRa", "Soporte BelveRa", "Reservar área")))
        assertFalse(inicio.contains("Pases temporales"))

        Pantalla.tocar(activity, "Reservar área")
        Pantalla.esperar(activity, "Área: Cancha de pádel ▾")
        Pantalla.tocar(activity, "Área: Cancha de pádel ▾")
        elegir("Casa club")
        val hoy = LocalDate.now(ZoneId.of("America/Mexico_City"))
        val dia = hoy.plusDays(2)
        elegirDia(activity, dia, hoy)
        reservar(activity, "Reservar este día")
        Pantalla.aceptar()
        Pantalla.esperar(activity, "Cancelar reserva #")
        assertTrue(ShadowToast.showedToast("Reserva registrada"))
        assertTrue(Pantalla.textos(activity).contains("Día reservado"))
        Pantalla.tocar(activity, Pantalla.textos(activity).first { it.startsWith("Cancelar reserva #") })
        Pantalla.aceptar()
        Pantalla.esperar(activity, "Disponible para reservar")

        Pantalla.tocar(activity, "Área: Casa club ▾")
        elegir("Cancha de pádel")
        elegirDia(activity, dia, hoy)
        // Books 10:00 to 11:00. The later 10:30 to 11:30 request overlaps it and must be refused
        // with "Horario ocupado".
        reservar(activity, "Elegir horario", "10:00" to "11:00")
        Pantalla.aceptar()
        Pantalla.esperar(activity, "10:00 a 11:00 · Pendiente")
        reservar(activity, "Elegir horario", "10:30" to "11:30")
        Pantalla.esperarAviso("Horario ocupado")
        Pantalla.dialogo()!!.dismiss()

        Pantalla.tocar(activity, "⋮")
        elegir("Salir de la demostración")
        Pantalla.aceptar()
        Pantalla.esperar(activity, "Bienvenido a BelveRa")
    }

    @Test
    fun claveIncorrectaYConsultaFueraDelRecorrido() {
        val repo = CotoRepository(DemoSql())
        // A wrong key throws IllegalArgumentException. After a login with "1234", asking for
        // passes throws SqlMovilException with the demo message.
        assertThrows(IllegalArgumentException::class.java) { repo.entrar("Demostración", "0000") }
        repo.entrar("Demostración", "1234")
        val error = assertThrows(SqlMovilException::class.java) { repo.pases() }
        assertTrue(error.message!!.contains("La demostración no incluye"))
    }
}

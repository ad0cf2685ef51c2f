/*
 * Tests the booth notices inbox for the titular: cards, filters, hiding, photos and the period
 * selector. It also covers what a member and the administration each see, opening a notice from an
 * intent extra, and the repository's period queries. Screens are read through Pantalla, with
 * upper-case texts taken as card titles. Hidden notice ids are kept in the belvera_avisos_ocultos
 * preferences under a per-account key.
 */
package mx.com.belvera.app

import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AvisosCasetaTest {
    /**
     * Today's date in the Mexico City zone, used for the expected month label and for the dates of
     * the seeded notices.
     */
    private val hoy = LocalDate.now(ZoneId.of("America/Mexico_City"))

    @Before
    fun semilla() { Semilla.cargar() }

    /**
     * Card titles are found by shape: all upper case, longer than 8 characters, with a letter, and
     * not the booth header or the fixed banner texts, in on-screen order.
     */
    private fun tarjetas(activity: MainActivity) = Pantalla.textos(activity).filter { it == it.uppercase() && it.length > 8 && it.any(Char::isLetter) && !it.startsWith("CASETA") && it !in listOf("BELVERA", "COMUNIDAD CONECTADA") }

    /**
     * Selects an entry in the first SelectorTarjetas on screen; the tests use 1 for the month and
     * 2 for the last 30 days.
     */
    private fun periodo(activity: MainActivity, posicion: Int) =
        Pantalla.vistas(activity.window.decorView).filterIsInstance<SelectorTarjetas>().first().setSelection(posicion)

    @Test
    fun bandejaDelTitular() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "Avisos de caseta")
        Pantalla.esperar(activity, "CORTE DE AGUA")
        assertEquals(listOf("PAQUETERÍA", "VISITA DE CARLOS MÉNDEZ", "CORTE DE AGUA"), tarjetas(activity))
        Pantalla.tocar(activity, "Visitas")
        assertEquals(listOf("PAQUETERÍA", "VISITA DE CARLOS MÉNDEZ"), tarjetas(activity))
        Pantalla.tocar(activity, "Todos")
        // Checks the first notice's box, the Paquetería card, so removing marked cards hides it
        // and it stays hidden after a refresh.
        Pantalla.vistas(activity.window.decorView).filterIsInstance<CheckBox>().first { it.text == "Seleccionar aviso" }.isChecked = true
        Pantalla.tocar(activity, "🗑 Quitar marcados")
        assertEquals(listOf("VISITA DE CARLOS MÉNDEZ", "CORTE DE AGUA"), tarjetas(activity))
        Pantalla.tocar(activity, "Actualizar mensajes")
        Pantalla.esperar(activity, "CORTE DE AGUA")
        assertEquals(listOf("VISITA DE CARLOS MÉNDEZ", "CORTE DE AGUA"), tarjetas(activity))
        Pantalla.tocar(activity, "Ver fotografías")
        assertTrue(Pantalla.esperar(activity, "PLACAS").contains("VEHÍCULO"))
        periodo(activity, 1)
        // The month entry labels the list with the current month zero-padded to two digits, a
        // slash and the year.
        assertTrue(Pantalla.esperar(activity, "Mensajes de ").any { it.startsWith("Mensajes de ${hoy.monthValue.toString().padStart(2, '0')}/${hoy.year}") })
    }

    @Test
    fun miembroYAdministracionVenLoSuyo() {
        val miembro = Semilla.sesion("Lucía Torres", "lucia12", 1)
        Pantalla.tocar(miembro, "Avisos de caseta")
        Pantalla.esperar(miembro, "CORTE DE AGUA")
        // The member gets three cards but not that visit card, while the administration's general
        // notices show only the water cut.
        assertFalse(Pantalla.textos(miembro).contains("VISITA DE LAURA RUIZ"))
        assertEquals(3, tarjetas(miembro).size)
        val admin = Semilla.sesion("admin@encinos.example", "admin-encinos", 2)
        Pantalla.tocar(admin, "Avisos generales")
        Pantalla.esperar(admin, "CORTE DE AGUA")
        assertEquals(listOf("CORTE DE AGUA"), tarjetas(admin))
    }

    /**
     * Saves the seeded connection and the titular's credentials in Vault, then starts MainActivity
     * with a mensaje extra.
     */
    private fun desdeNotificacion(mensaje: String): MainActivity {
        Vault(RuntimeEnvironment.getApplication()).apply {
            guardar(Semilla.conexion()); guardarAcceso(Semilla.conexion(), "Mariana Torres", "encino12", false, false)
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("mensaje", mensaje)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun avisoAbiertoDesdeSuNotificacion() {
        // The number after the prefix is checked against the session's community: 1 opens that
        // notice's detail alone, while 7 lands on the home screen with a warning.
        val activity = desdeNotificacion("#ec-coto-aviso:1:a0000000000000000000000000000002")
        val vistos = Pantalla.esperar(activity, "PLACAS")
        assertTrue(vistos.contains("VISITA DE CARLOS MÉNDEZ"))
        assertFalse(vistos.contains("CORTE DE AGUA"))
        val otra = desdeNotificacion("#ec-coto-aviso:7:a0000000000000000000000000000002")
        Pantalla.esperar(otra, "Hola, Mariana Torres")
        Pantalla.esperarAviso("El aviso corresponde a otra comunidad")
    }

    @Test
    fun periodosSesionRevocadaYOcultosDepurados() {
        val anterior = hoy.minusDays(1)
        val lejano = hoy.minusDays(29)
        // Adds notices from yesterday at 23:59:59, from 29 days ago and from 31 days ago, to test
        // the edges of each period.
        Semilla.sql(
            "INSERT INTO cotos_caseta_avisos(idcoto, idpropiedad, titulo, mensaje, creado, solicitud) VALUES " +
                "(1, 0, 'Ayer', 'x', '$anterior 23:59:59', 'b1'), (1, 0, 'Hace 29 días', 'x', '$lejano 12:00:00', 'b2'), " +
                "(1, 0, 'Hace 31 días', 'x', '${hoy.minusDays(31)} 12:00:00', 'b3');",
        )
        val repo = Semilla.repositorio("Mariana Torres", "encino12")
        fun titulos(fecha: LocalDate, periodo: PeriodoAvisos) = repo.avisosCaseta(1, "", fecha, periodo).map { texto(it, "titulo") }
        assertEquals(listOf("Paquetería", "Visita de Carlos Méndez", "Corte de agua"), titulos(hoy, PeriodoAvisos.DIA))
        assertEquals(listOf("Ayer"), titulos(anterior, PeriodoAvisos.DIA))
        assertEquals(listOf("Paquetería", "Visita de Carlos Méndez", "Corte de agua", "Ayer", "Hace 29 días"), titulos(hoy, PeriodoAvisos.TODOS))
        val delMes = listOf("Ayer" to anterior, "Hace 29 días" to lejano).filter { it.second.month == hoy.month }.map { it.first }
        assertEquals(listOf("Paquetería", "Visita de Carlos Méndez", "Corte de agua") + delMes, titulos(hoy, PeriodoAvisos.MES))

        // Changing the stored mobile key ends the session: the next query fails with 'ya no está
        // disponible' and repo.usuario becomes null. The key is then restored.
        Semilla.sql("UPDATE clientes SET clave_movil = AES_ENCRYPT('otra', 'YOUR_AES_KEY') WHERE id = 1;")
        assertTrue(runCatching { repo.avisosCaseta(1) }.exceptionOrNull()!!.message!!.contains("ya no está disponible"))
        assertNull(repo.usuario)
        Semilla.sql("UPDATE clientes SET clave_movil = AES_ENCRYPT('encino12', 'YOUR_AES_KEY') WHERE id = 1;")

        val paqueteria = Semilla.sql("SELECT id FROM cotos_caseta_avisos WHERE titulo = 'Paquetería';").trim()
        val ocultos = RuntimeEnvironment.getApplication().getSharedPreferences("belvera_avisos_ocultos", Context.MODE_PRIVATE)
        // Seeds the hidden set with 999 and the Paquetería id. Opening the inbox keeps both, and
        // only the 30-day period drops 999, so ids missing from what that period loads are pruned.
        ocultos.edit().putStringSet("encinos-caja:TITULAR:1", setOf("999", paqueteria)).commit()
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "Avisos de caseta")
        Pantalla.esperar(activity, "CORTE DE AGUA")
        assertEquals(setOf("999", paqueteria), ocultos.getStringSet("encinos-caja:TITULAR:1", null))
        periodo(activity, 2)
        Pantalla.esperar(activity, "Últimos 30 días")
        assertEquals(setOf(paqueteria), ocultos.getStringSet("encinos-caja:TITULAR:1", null))
        assertFalse(Pantalla.textos(activity).contains("PAQUETERÍA"))
    }
}

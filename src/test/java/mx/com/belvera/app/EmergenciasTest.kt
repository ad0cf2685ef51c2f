/*
 * Tests the SOS button, emergency participation, and the support and manual screens. The SOS test
 * also plays a neighbour's phone in the same process: it swaps the chat preferences and the
 * ANDROID_ID, registers a second ChatCoto, then restores the license settings. It then holds the
 * button for less than and for the full time, and checks the database, the caseta message and the
 * notifications. Holding is simulated by touch events around a main looper advanced in time.
 */
package mx.com.belvera.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EmergenciasTest {
    @Before
    fun semilla() { Semilla.cargar() }

    /**
     * The first view whose text starts with "SOS". first throws if there is none.
     */
    private fun sos(activity: MainActivity) = Pantalla.vistas(activity.window.decorView).first { (it as? android.widget.TextView)?.text?.startsWith("SOS") == true }

    /**
     * Sends ACTION_DOWN, advances the main looper by the given seconds, then sends ACTION_UP with
     * the same down time, so the app sees a continuous press of that length.
     */
    private fun mantener(activity: MainActivity, segundos: Long) {
        val boton = sos(activity)
        val inicio = SystemClock.uptimeMillis()
        boton.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        ShadowLooper.idleMainLooper(segundos, java.util.concurrent.TimeUnit.SECONDS)
        boton.dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Number of alert rows in cotos_emergencias.
     */
    private fun alertas() = Semilla.sql("SELECT COUNT(*) FROM cotos_emergencias;").trim().toInt()

    @Test
    fun sosSostenidoAvisaACasetaYAVecinosQueParticipan() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "⋮")
        Pantalla.elegir("Tiempo para activar SOS")
        Pantalla.elegir("3 segundos")
        Pantalla.esperar(activity, "SOS · mantén presionado 3 s")
        val app = RuntimeEnvironment.getApplication()
        val limite = System.currentTimeMillis() + 20_000
        // Waits up to 20 s, polling every 100 ms, until the chat reports that it is connected.
        while (activity.chatCoto.estado != "Comunicación conectada" && System.currentTimeMillis() < limite) Thread.sleep(100)

        // A neighbour's phone in this process: its own device id and chat account.
        val chat = app.getSharedPreferences("belvera_chat", Context.MODE_PRIVATE)
        // The current preferences are copied before clearing. Only id_licencia and registrado are
        // written back after the neighbour registers.
        val propio = chat.all.toMap()
        chat.edit().clear().commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, java.util.UUID.randomUUID().toString().take(8))
        val vecino = ChatCoto(app, Vault(app))
        // Each background thread is joined before the test goes on, so its work is finished before
        // the next step.
        Thread { vecino.mantener() }.apply { start(); join() }
        chat.edit().clear().putString("id_licencia", propio["id_licencia"] as String).putBoolean("registrado", true).commit()
        Thread { EmergenciasInicio.participar(app, Semilla.conexion(), 1, true) }.apply { start(); join() }
        Semilla.sql("INSERT INTO cotos_emergencias_participantes VALUES (1, '${vecino.jid}', 'TITULAR', 2, 1, UTC_TIMESTAMP());")

        // A 1 s hold is below the 3 s setting, so no dialog appears and no alert row is written.
        mantener(activity, 1)
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertNull(Pantalla.dialogo())
        assertEquals(0, alertas())

        mantener(activity, 3)
        // The full 3 s hold reaches one caseta computer and the one participating neighbour.
        assertTrue(Pantalla.esperarAviso("Alerta de emergencia enviada").contains("1 computadora(s) de caseta y a 1 vecino(s)"))
        Semilla.esperarCaseta("#ec-coto-emergencia:1:")
        val avisos = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        Pantalla.notificacion("Alerta de emergencia")
        assertEquals("Alerta de emergencia", avisos.allNotifications.single().extras.getString("android.title"))
        // The alert is counted as received only once recibida_caseta is set.
        Semilla.esperarSql("SELECT COUNT(*) FROM cotos_emergencias WHERE recibida_caseta IS NOT NULL;", "1")

        Pantalla.dialogo()!!.dismiss()
        // Once the neighbour opts out, the same hold reaches 0 neighbours.
        Semilla.sql("UPDATE cotos_emergencias_participantes SET participa = 0 WHERE jid = '${vecino.jid}';")
        mantener(activity, 3)
        assertTrue(Pantalla.esperarAviso("Alerta de emergencia enviada").contains("y a 0 vecino(s)"))
        vecino.cerrar()
    }

    @Test
    fun participarSeGuardaPorComunidad() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "⋮")
        Pantalla.elegir("Participar en emergencias")
        Pantalla.elegir("No participar")
        Semilla.esperarSql("SELECT participa FROM cotos_emergencias_participantes;", "0")
        assertTrue(!PreferenciasEmergencia.participa(activity, 1))
        // With participation off for community 1, recibir posts no notification.
        EmergenciasInicio.recibir(activity, 1, "0123456789abcdef0123456789abcdef")
        assertTrue(shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isEmpty())
        Pantalla.tocar(activity, "⋮")
        Pantalla.elegir("Participar en emergencias")
        Pantalla.elegir("Participar")
        Semilla.esperarSql("SELECT participa FROM cotos_emergencias_participantes;", "1")
        assertTrue(PreferenciasEmergencia.participa(activity, 1))
    }

    @Test
    fun soporteYManual() {
        val soporte = Robolectric.buildActivity(SoporteActivity::class.java).setup().get()
        Pantalla.tocar(soporte, Pantalla.textos(soporte).first { it == "Escribir por WhatsApp" })
        val abierto = shadowOf(soporte).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("com.whatsapp", abierto.`package`)
        assertTrue(abierto.data.toString().startsWith("https://wa.me/"))

        val manual = Robolectric.buildActivity(ManualCotoActivity::class.java).setup().get()
        // Searching "RESERVAR" in capitals still matches the booking entry and hides the pass
        // entry.
        Pantalla.vistas(manual.window.decorView).filterIsInstance<EditText>().single().setText("RESERVAR")
        val vistos = Pantalla.textos(manual)
        assertTrue(vistos.contains("Reservar un área común"))
        assertTrue(!vistos.contains("Invitar con un pase QR"))
    }
}

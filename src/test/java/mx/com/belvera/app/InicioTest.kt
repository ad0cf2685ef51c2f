/*
 * Tests the home screen of each account type, the per-user order of its shortcuts, the settings
 * menu and the community improvements list. Each test loads the seed data with Semilla.cargar,
 * opens sessions through Semilla.sesion and drives the screens and dialogs with Pantalla. Some
 * steps change outside state first, such as a cotos_apk_funciones row or a store file under
 * Semilla.raiz, and then check the screen. The store file is always deleted afterwards so later
 * tests are not affected.
 */
package mx.com.belvera.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Before
    fun semilla() { Semilla.cargar() }

    @Test
    fun inicioDeCadaTipoSinLasFuncionesOcultas() {
        // Hides passes and shows bookings for community 1, so the titular's home has no passes
        // entry.
        Semilla.sql("INSERT INTO cotos_apk_funciones(idcoto, funcion, visible) VALUES (1, 'pases', 0), (1, 'reservas', 1);")
        val titular = Semilla.sesion("Mariana Torres", "encino12")
        val vistos = Pantalla.esperar(titular, "Abrir acceso")
        assertTrue(vistos.containsAll(listOf("Hola, Mariana Torres", "Residencial Los Encinos", "Estado de cuenta de mi casa", "Mis vehículos", "Miembros y credenciales", "Reservar área")))
        assertFalse(vistos.contains("Pases temporales"))
        val logo = Pantalla.vistas(titular.window.decorView).first { it.contentDescription == "Logo de Residencial Los Encinos" }
        assertTrue(logo.isShown)

        // Type 1 is a member, whose home has a credential but no account statement. Type 2 is
        // administration, whose home has no booking entry.
        val miembro = Semilla.sesion("Lucía Torres", "lucia12", 1)
        val deMiembro = Pantalla.esperar(miembro, "Abrir acceso")
        assertTrue(deMiembro.contains("Mi credencial"))
        assertFalse(deMiembro.contains("Estado de cuenta de mi casa"))

        val admin = Semilla.sesion("admin@encinos.example", "admin-encinos", 2)
        val deAdmin = Pantalla.esperar(admin, "Avisos generales")
        assertTrue(deAdmin.containsAll(listOf("Miembros y personal", "Vehículos del coto", "Administrar documentos", "Teléfono del coto")))
        assertFalse(deAdmin.contains("Reservar área"))
    }

    @Test
    fun elOrdenDeLosAccesosSeConservaPorUsuario() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.esperar(activity, "Abrir acceso")
        // Two taps on the up arrow move the entry up two places. A new activity keeps that order,
        // while the member's order is unchanged.
        repeat(2) { Pantalla.vistas(activity.window.decorView).first { it.contentDescription == "Subir Reservar área" }.performClick() }
        val otra = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vistos = Pantalla.esperar(otra, "Abrir acceso")
        assertTrue(vistos.indexOf("Reservar área") < vistos.indexOf("Avisos de caseta"))
        val miembro = Semilla.sesion("Lucía Torres", "lucia12", 1)
        val deMiembro = Pantalla.esperar(miembro, "Abrir acceso")
        assertTrue(deMiembro.indexOf("Avisos de caseta") < deMiembro.indexOf("Reservar área"))
    }

    @Test
    fun menuDeConfiguracion() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "⋮")
        Pantalla.elegir("Buscar actualizaciones")
        Pantalla.esperarAviso("BelveRa está actualizada (versión 1.0.0)")
        Pantalla.dialogo()!!.dismiss()
        val tienda = File(Semilla.raiz, "stubs/run/tienda.json")
        // With version 1.1.0 and code 2 in the store file, the check reports a newer version than
        // 1.0.0.
        tienda.writeText("""{"version":"1.1.0","codigo":2}""")
        try {
            ActualizacionCoto.comprobar(activity)
            Pantalla.esperarAviso("Hay una versión nueva de BelveRa (1.1.0)")
            Pantalla.dialogo()!!.dismiss()
        } finally {
            tienda.delete()
        }

        Pantalla.tocar(activity, "⋮")
        Pantalla.elegir("Sonido de avisos")
        Pantalla.elegir("Timbre")
        val canales = (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels.map { it.id }
        // After choosing Timbre, avisos_caseta_timbre is the only caseta channel left.
        assertEquals(listOf("avisos_caseta_timbre"), canales.filter { it.startsWith("avisos_caseta_") })

        Pantalla.tocar(activity, "⋮")
        Pantalla.elegir("Idioma")
        // Switching to English changes the menu and screen labels. Switching back to Spanish
        // restores them.
        Pantalla.elegir("English")
        Pantalla.esperarAviso("BelveRa's language changed.")
        Pantalla.dialogo()!!.dismiss()
        Pantalla.esperar(activity, "MY COMMUNITY")
        Pantalla.tocar(activity, "⋮")
        assertTrue(Pantalla.aviso().startsWith("Settings"))
        Pantalla.elegir("Connection with my community")
        Pantalla.esperar(activity, "Scan QR")
        Pantalla.tocar(activity, "‹ Back")
        Pantalla.tocar(activity, "⋮")
        Pantalla.elegir("Language")
        Pantalla.elegir("Español")
        Pantalla.dialogo()!!.dismiss()
        Pantalla.esperar(activity, "MI COMUNIDAD")

        Pantalla.tocar(activity, "⋮")
        Pantalla.elegir("Cerrar sesión")
        // Confirming logout returns to the login screen.
        Pantalla.aceptar()
        Pantalla.esperar(activity, "Acceso de residentes")
    }

    @Test
    fun mejorasDeLaComunidad() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.esperar(activity, "Mejoras de mi comunidad")
        Pantalla.tocar(activity, "Mejoras de mi comunidad")
        val lista = ShadowDialog.getLatestDialog()
        Pantalla.esperarEn({ lista.window!!.decorView }, "Nueva alberca")
        // The "En proceso" filter hides finished items. The search text then narrows the list, and
        // clearing it restores the list.
        Pantalla.tocarEn(lista.window!!.decorView, "En proceso")
        var vistos = Pantalla.esperarEn({ lista.window!!.decorView }, "Barda perimetral")
        assertFalse(vistos.contains("Nueva alberca"))
        Pantalla.tocarEn(lista.window!!.decorView, "Todos")
        Pantalla.vistas(lista.window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("alberca")
        vistos = Pantalla.esperarEn({ lista.window!!.decorView }, "Nueva alberca")
        assertFalse(vistos.contains("Barda perimetral"))
        Pantalla.vistas(lista.window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("")
        Pantalla.esperarEn({ lista.window!!.decorView }, "Barda perimetral")
        Pantalla.tocarEn(lista.window!!.decorView, "Ver avance y fotografías")
        Pantalla.esperarEn({ ShadowDialog.getLatestDialog().window!!.decorView }, "Presupuesto.txt")
        val detalle = ShadowDialog.getLatestDialog()
        assertTrue(Pantalla.vistas(detalle.window!!.decorView).any { it is android.widget.ImageView && it.isShown })
        Pantalla.tocarEn(detalle.window!!.decorView, "Presupuesto.txt")
        // Polls up to 20 s for the chooser. On timeout it fails with the latest notice and the
        // texts of the latest dialog.
        var abierto: Intent? = null
        val limite = System.currentTimeMillis() + 20_000
        while (abierto?.action != Intent.ACTION_CHOOSER && System.currentTimeMillis() < limite) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(50)
            abierto = shadowOf(activity).nextStartedActivity
        }
        val vista = (abierto ?: throw AssertionError("Sin archivo: ${Pantalla.aviso()} ${Pantalla.vistas(ShadowDialog.getLatestDialog().window!!.decorView).mapNotNull { (it as? android.widget.TextView)?.text }}")).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", vista.type)
        // The file is shared through the app's own content authority, not as a raw path.
        assertEquals("mx.com.belvera.app.invitaciones", vista.data!!.authority)

        // Once the improvement is unpublished, its attachment is no longer available.
        Semilla.sql("UPDATE cotos_mejoras SET publicado=0 WHERE id=1;")
        Pantalla.tocarEn(detalle.window!!.decorView, "Presupuesto.txt")
        Pantalla.esperarAviso("No disponible")
    }
}

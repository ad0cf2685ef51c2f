/*
 * Drives the resident's door-opening and temporary QR pass screens under Robolectric, and checks
 * the repository rules behind them. Each test reloads the seed, opens a session through Semilla,
 * then taps through Pantalla and waits for dialogs or texts. Some tests clear database columns to
 * cover the paths with no booth computer or no registered access, and the last test calls the
 * repository directly.
 */
package mx.com.belvera.app

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AccesoYPasesTest {
    @Before
    fun semilla() { Semilla.cargar() }

    /**
     * Runs the action and returns the message of whatever it throws, or an empty string on
     * success, so assertions can match the rejection text with contains.
     */
    private fun mensaje(accion: () -> Unit) = runCatching(accion).exceptionOrNull()?.message.orEmpty()

    /**
     * Taps Abrir acceso, clicks the chooser button whose text starts with the north booth's door
     * 1, idles the main looper so the click is handled, then accepts the confirmation.
     */
    private fun abrirPuerta(activity: MainActivity) {
        Pantalla.tocar(activity, "Abrir acceso")
        Pantalla.esperarAviso("¿Qué puerta quieres abrir?")
        Pantalla.vistas(Pantalla.dialogo()!!.window!!.decorView).filterIsInstance<Button>().first { it.text.startsWith("Entrada\nCaseta norte\nPuerta 1") }.performClick()
        ShadowLooper.idleMainLooper()
        Pantalla.aceptar()
    }

    @Test
    fun abrirAccesoConElChatActivo() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        val limite = System.currentTimeMillis() + 20_000
        // The chat connects in the background, so the test polls every 100 ms for up to 20 seconds
        // before asserting the connected state.
        while (activity.chatCoto.estado != "Comunicación conectada" && System.currentTimeMillis() < limite) Thread.sleep(100)
        assertEquals("Comunicación conectada", activity.chatCoto.estado)
        abrirPuerta(activity)
        assertTrue(Pantalla.esperarAviso("Orden aceptada por el equipo").contains("Entrada · Caseta norte · Puerta 1"))
    }

    @Test
    fun paseQrSeActivaYSeComparte() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "Pases temporales")
        Pantalla.esperar(activity, "Generar pase QR")
        Pantalla.tocar(activity, "Generar pase QR")
        val nombre = Pantalla.vistas(activity.window.decorView).filterIsInstance<EditText>().first()
        assertEquals("Escribe el nombre del invitado", nombre.error?.toString())
        nombre.setText("A")
        Pantalla.tocar(activity, "Generar pase QR")
        // A one-letter name gets the same error as an empty one, so the check is stricter than
        // non-blank.
        assertEquals("Escribe el nombre del invitado", nombre.error?.toString())
        nombre.setText("Ana López")
        Pantalla.tocar(activity, "Generar pase QR")
        val vistos = Pantalla.esperar(activity, "Tu pase está listo")
        assertTrue(vistos.any { it.startsWith("Token de ingreso: ") })
        // Blocks until the booth side receives a message starting with #ec-coto-pase:, so the pass
        // has been sent before it is shared.
        Semilla.esperarCaseta("#ec-coto-pase:")

        Pantalla.tocar(activity, "Enviar pase por WhatsApp")
        var enviado: Intent? = null
        val limite = System.currentTimeMillis() + 20_000
        // The share Intent starts asynchronously, so the loop idles the looper and reads the next
        // started activity every 50 ms for up to 20 seconds until an ACTION_SEND appears.
        while (enviado?.action != Intent.ACTION_SEND && System.currentTimeMillis() < limite) {
            ShadowLooper.idleMainLooper(); Thread.sleep(50)
            enviado = shadowOf(activity).nextStartedActivity
        }
        // On timeout the failure shows the current dialog and screen texts; otherwise the share
        // must target the asserted package.
        assertEquals("com.whatsapp", (enviado ?: throw AssertionError("Sin envío: ${Pantalla.aviso()} ${Pantalla.textos(activity)}")).`package`)
        assertEquals("image/png", enviado.type)
        assertTrue(enviado.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Hola Ana López"))
        val imagen = enviado.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("mx.com.belvera.app.invitaciones", imagen.authority)
        // The image is read back from the cache folder invitaciones_compartidas by the Uri's last
        // path segment, and its first four bytes are compared with a fixed signature.
        val png = java.io.File(activity.cacheDir, "invitaciones_compartidas/${imagen.lastPathSegment}").readBytes()
        assertEquals(listOf<Byte>(-119, 80, 78, 71), png.take(4))

        Pantalla.tocar(activity, "Mis invitaciones")
        Pantalla.esperar(activity, "Ana López · activo")
    }

    @Test
    fun sinComputadoraDeCasetaElPaseQuedaGuardadoYSeReintenta() {
        // With loginchat cleared, both the door and the pass request end in the 'No hay una
        // computadora registrada' dialog.
        Semilla.sql("UPDATE generalescaja SET loginchat = NULL;")
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        abrirPuerta(activity)
        Pantalla.esperarAviso("No hay una computadora registrada")
        Pantalla.dialogo()!!.dismiss()
        Pantalla.tocar(activity, "Pases temporales")
        Pantalla.esperar(activity, "Generar pase QR")
        Pantalla.escribir(activity, 0, "Pedro Gómez")
        Pantalla.tocar(activity, "Generar pase QR")
        Pantalla.esperarAviso("No hay una computadora registrada")
        Pantalla.dialogo()!!.dismiss()
        // Restoring loginchat before retrying shows that the stored pass stays pending and can be
        // resent from Mis invitaciones.
        Semilla.sql("UPDATE generalescaja SET loginchat = 'caseta1';")
        Pantalla.tocar(activity, "Mis invitaciones")
        Pantalla.tocar(activity, Pantalla.esperar(activity, "Pedro Gómez · pendiente").first { it.startsWith("Pedro Gómez") })
        Pantalla.tocar(activity, "Consultar / reintentar esta invitación")
        Pantalla.esperar(activity, "Tu pase está listo")
    }

    @Test
    fun sinAccesoRegistrado() {
        // With every access device inactive, the door chooser does not open and pass creation is
        // refused with a message asking the administration to register one.
        Semilla.sql("UPDATE cotos_acceso_dispositivos SET activo = 0;")
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "Abrir acceso")
        Pantalla.esperarAviso("Sin accesos disponibles")
        Pantalla.dialogo()!!.dismiss()
        Pantalla.tocar(activity, "Pases temporales")
        Pantalla.esperar(activity, "Sin acceso disponible")
        Pantalla.escribir(activity, 0, "Pedro Gómez")
        Pantalla.tocar(activity, "Generar pase QR")
        Pantalla.esperarAviso("La administración debe registrar un acceso")
    }

    @Test
    fun vigenciaDelPaseYAutorizacionDeLaApertura() {
        val repo = Semilla.repositorio("Mariana Torres", "encino12")
        val propiedad = repo.propiedades(1).single()
        val zona = "America/Mexico_City"
        val ahora = LocalDateTime.now(ZoneId.of(zona))
        val jid = "cel0123456789ab@mensajeria.example"
        fun pase(inicio: LocalDateTime, fin: LocalDateTime) = repo.crearPase(UUID.randomUUID().toString(), 1, propiedad, 1, "Ana López", "", inicio, fin, zona, jid)
        // Passes must fall within the next 30 days: one already over and one lasting 31 days are
        // rejected, while a 29-day pass is created as PENDIENTE.
        assertTrue(mensaje { pase(ahora.minusHours(5), ahora.minusHours(1)) }.contains("próximos 30 días"))
        assertTrue(mensaje { pase(ahora, ahora.plusDays(31)) }.contains("próximos 30 días"))
        assertEquals("PENDIENTE", pase(ahora, ahora.plusDays(29)).estado)

        val activity = Semilla.sesion("Mariana Torres", "encino12")
        val puerta = repo.accesosApertura(1).first()
        val id = repo.solicitarApertura(1, propiedad.id, puerta, activity.chatCoto.jid)
        // Replaces the stored authorization of this request directly in the table, after which the
        // opening is expected to end DENEGADA with a 'no es válida' detail.
        Semilla.sql("UPDATE cotos_app_aperturas SET autorizacion = REPEAT('0', 64) WHERE id = '$id';")
        Thread { activity.chatCoto.avisarApertura(id, listOf("caseta1@mensajeria.example")) }.apply { start(); join() }
        val limite = System.currentTimeMillis() + 20_000
        // The result is written later, so the loop polls every 200 ms for up to 20 seconds while
        // it is still PENDIENTE.
        while (repo.resultadoApertura(1, id).estado == "PENDIENTE" && System.currentTimeMillis() < limite) Thread.sleep(200)
        val resultado = repo.resultadoApertura(1, id)
        assertEquals("DENEGADA", resultado.estado)
        assertTrue(resultado.detalle.contains("no es válida"))
    }
}

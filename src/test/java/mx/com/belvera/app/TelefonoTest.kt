/*
 * Exercises the phone features (directory, house blocking, chat, door-opening requests, calls and
 * admin phone linking). It uses this Robolectric phone plus extra phones that Semilla.otroTelefono
 * builds in the same process. Most tests start with mariana(), which signs in and waits until the
 * server lists the device and its chat reports connected. The far side is driven directly through
 * TelefonoRepo calls such as crearResidente, sdp, candidato, conectada and terminar. Screens
 * opened from an intent or a notification are built with abrir, and each step waits on the text a
 * screen shows.
 */
package mx.com.belvera.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelefonoTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the notification manager, polled to see whether the incoming-call notification is
     * still posted.
     */
    private val notificaciones get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun semilla() { Semilla.cargar() }

    /**
     * Unlike the helper of the same name in ReservasTest, a call that does not throw gives an
     * empty string instead of failing. Callers then assert on emptiness or content.
     */
    private fun mensaje(accion: () -> Unit) = runCatching(accion).exceptionOrNull()?.message.orEmpty()

    /**
     * Mariana signed in on this phone, registered to receive calls, with its chat connected.
     */
    private fun mariana(): MainActivity {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        // Polls until exactly one TITULAR device row exists for idusuario 1, which marks this
        // phone as registered for calls.
        Semilla.esperarSql("SELECT COUNT(*) FROM cotos_telefono_dispositivos WHERE tipo='TITULAR' AND idusuario=1;", "1")
        val limite = System.currentTimeMillis() + 20_000
        // Then waits up to 20 s for the chat to report connected. The loop gives up silently after
        // that.
        while (activity.chatCoto.estado != "Comunicación conectada" && System.currentTimeMillis() < limite) Thread.sleep(100)
        return activity
    }

    /**
     * The chat sessions open on this machine: connections to the messaging service's port 5222.
     */
    private fun sesiones() = listOf("/proc/net/tcp", "/proc/net/tcp6").sumOf { java.io.File(it).readLines().count { l -> l.trim().split(Regex("\\s+")).let { c -> c[2].endsWith(":1466") && c[3] == "01" } } }

    /**
     * Builds and starts the activity class the intent names, handing it the intent itself, so its
     * extras reach the screen.
     */
    private fun abrir(intent: Intent) = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()

    @Test
    fun directorioBloqueoChatYAvisoDeMensaje() {
        val activity = mariana()
        // A second phone signed in as the householder shown as Casa 15, with its chat connected,
        // so that messages and blocks have a counterpart.
        val jorge = Semilla.otroTelefono("Jorge Ramírez", "encino15")
        val directorio = Robolectric.buildActivity(TelefonoDirectorioActivity::class.java).setup().get()
        Pantalla.esperar(directorio, "Bloquear Casa 15")
        assertTrue(Pantalla.textos(directorio).containsAll(listOf("Caseta", "Llamar a Casa 15", "Chat con Casa 15")))
        Pantalla.tocar(directorio, "Bloquear Casa 15")
        Pantalla.esperar(directorio, "Desbloquear Casa 15")
        // Blocking from the directory writes one row whose idcasa_bloqueada is 2, the house shown
        // as Casa 15.
        assertEquals("1", Semilla.sql("SELECT COUNT(*) FROM cotos_telefono_bloqueos WHERE idcasa_bloqueada = 2;").trim())
        Pantalla.tocar(directorio, "Desbloquear Casa 15")
        Pantalla.esperar(directorio, "Bloquear Casa 15")

        Pantalla.tocar(directorio, "Chat con Casa 15")
        // The directory starts the chat screen, and abrir builds it from that same intent.
        val chat = abrir(shadowOf(directorio).nextStartedActivity)
        Pantalla.esperar(chat, "Casa 15")
        Pantalla.vistas(chat.window.decorView).filterIsInstance<EditText>().single().setText("Hola")
        Pantalla.tocar(chat, "Enviar")
        // The send is reported as stored and notified, with no read receipt.
        Pantalla.esperar(chat, "Guardado · aviso enviado. No confirma lectura.")
        Pantalla.esperar(chat, "Tú: Hola")

        // The other phone sends to this one through the chat repository, with a fresh
        // 32-hex-character id. That must raise a notification titled with the sender's house and
        // name.
        TelefonoChatRepo(jorge, 1, 1).enviar(UUID.randomUUID().toString().replace("-", ""), "Hola Mariana")
        val aviso = Pantalla.notificacion("Mensaje de Casa 15 · Jorge Ramírez")
        // Opening the notification's saved intent must show the received message.
        val deAviso = abrir(shadowOf(aviso.contentIntent).savedIntent)
        Pantalla.esperar(deAviso, "Casa 15 · Jorge Ramírez: Hola Mariana")
        assertTrue(activity.chatCoto.estado == "Comunicación conectada")
    }

    @Test
    fun solicitudDeAperturaLlegaACaseta() {
        val activity = mariana()
        Pantalla.tocar(activity, "Solicitar apertura")
        Pantalla.esperarAviso("Se enviará una solicitud a caseta")
        Pantalla.aceptar()
        // Started intents are drained until the chat screen's intent appears.
        val chat = abrir(generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component?.className == TelefonoChatActivity::class.java.name })
        Pantalla.esperar(chat, "Caseta")
        // The request arrives prefilled in the chat's single text field and names this user's
        // house.
        assertTrue(Pantalla.vistas(chat.window.decorView).filterIsInstance<EditText>().single().text.startsWith("Solicito autorización para abrir el acceso de Casa 12"))
        Pantalla.tocar(chat, "Enviar")
        Pantalla.esperar(chat, "Tú: Solicito autorización")
        // The gatehouse log must receive the tagged chat message.
        Semilla.esperarCaseta("#ec-coto-chat:1:")
        // A fresh MainActivity finds the session still open. Signing out from its menu must leave
        // no device row whose vigente is in the future.
        val inicio = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Pantalla.esperar(inicio, "Hola, Mariana Torres")
        Pantalla.tocar(inicio, "⋮")
        Pantalla.elegir("Cerrar sesión")
        Pantalla.aceptar()
        Semilla.esperarSql("SELECT COUNT(*) FROM cotos_telefono_dispositivos WHERE vigente > UTC_TIMESTAMP();", "0")
    }

    @Test
    fun llamadaSalienteYEntrante() {
        mariana()
        val jorge = Semilla.otroTelefono("Jorge Ramírez", "encino15")
        val antes = sesiones()
        // Opens the call screen directly with extras coto 1 and casa 2, which places an outgoing
        // call.
        val pantalla = Robolectric.buildActivity(TelefonoActivity::class.java, Intent(app, TelefonoActivity::class.java).putExtra("coto", 1L).putExtra("casa", 2L)).setup()
        val saliente = pantalla.get()
        Pantalla.esperar(saliente, "Llamando…")
        val id = saliente.llamadaId
        // The other phone reads the caller's offer, accepts, and answers with its own audio
        // engine's SDP and candidates.
        val oferta = jorge.entrante(id).texto("oferta")
        jorge.aceptar(id)
        val audio = MotorAudio(JSONArray())
        jorge.sdp(id, null, audio.responder(oferta))
        audio.candidatos().forEach { jorge.candidato(id, null, it) }
        Pantalla.esperar(saliente, "Conectando…")
        // The caller's candidates are fed into the answering engine before the call is marked
        // connected.
        jorge.candidatos(id, 0, false).forEach { audio.agregarCandidato(texto(it, "candidato")) }
        jorge.conectada(id, null)
        Pantalla.esperar(saliente, "Llamada conectada")
        Pantalla.tocar(saliente, "Colgar")
        Pantalla.esperar(saliente, "Llamada terminada")
        // Hanging up on this phone must reach the server as TERMINADA.
        assertEquals("TERMINADA", jorge.validar(id).texto("estado"))
        pantalla.destroy()
        val cerrada = System.currentTimeMillis() + 10_000
        // After the screen is destroyed, the count of open chat connections must fall back to its
        // earlier value within 10 s.
        while (sesiones() > antes) { check(System.currentTimeMillis() < cerrada) { "Sesiones de chat: ${sesiones()}, antes $antes" }; Thread.sleep(100) }

        // Now the other phone calls this one: it creates the call, posts its offer and candidates,
        // and notifies each destination over chat.
        val llamada = jorge.crearResidente(1, 1)
        val suyo = MotorAudio(JSONArray())
        jorge.sdp(llamada.id, llamada.canal, suyo.oferta())
        suyo.candidatos().forEach { jorge.candidato(llamada.id, llamada.canal, it) }
        llamada.destinos.forEach { jorge.chat.avisarLlamada(llamada.id, it) }
        val limite = System.currentTimeMillis() + 20_000
        var servicio: Intent? = null
        // Polls for the service that the chat notice starts, then runs it by hand, because
        // Robolectric only records started services.
        while (servicio == null && System.currentTimeMillis() < limite) { Thread.sleep(100); servicio = shadowOf(app).nextStartedService }
        Robolectric.buildService(CotoConnectionService::class.java, servicio).create().startCommand(0, 1)
        // The service posts the incoming-call notification, and opening its intent gives the call
        // screen.
        val entrante = abrir(shadowOf(Pantalla.notificacion("Llamada entrante").contentIntent).savedIntent) as TelefonoActivity
        Pantalla.esperar(entrante, "Llamada de Casa 15")
        Pantalla.tocar(entrante, "Contestar")
        Pantalla.esperar(entrante, "Conectando…")
        // Waits until answering has stored this phone's answer on the call row before the caller
        // applies it.
        Semilla.esperarSql("SELECT respuesta IS NOT NULL FROM cotos_telefono_llamadas WHERE id = '${llamada.id}';", "1")
        suyo.aceptar(jorge.validar(llamada.id).texto("respuesta"))
        jorge.candidatos(llamada.id, 0, true).forEach { suyo.agregarCandidato(texto(it, "candidato")) }
        jorge.conectada(llamada.id, llamada.canal)
        Pantalla.esperar(entrante, "Llamada conectada")
        // The reason passed when ending the call is what the callee's screen shows.
        jorge.terminar(llamada.id, llamada.canal, "TERMINADA", "Jorge colgó")
        Pantalla.esperar(entrante, "Jorge colgó")
    }

    @Test
    fun llamadaTerminadaEnOtroLadoDejaDeSonar() {
        mariana()
        val jorge = Semilla.otroTelefono("Jorge Ramírez", "encino15")
        val llamada = jorge.crearResidente(1, 1)
        jorge.sdp(llamada.id, llamada.canal, MotorAudio(JSONArray()).oferta())
        llamada.destinos.forEach { jorge.chat.avisarLlamada(llamada.id, it) }
        val limite = System.currentTimeMillis() + 20_000
        var servicio: Intent? = null
        while (servicio == null && System.currentTimeMillis() < limite) { Thread.sleep(100); servicio = shadowOf(app).nextStartedService }
        Robolectric.buildService(CotoConnectionService::class.java, servicio).create().startCommand(0, 1)
        Pantalla.notificacion("Llamada entrante")
        // The caller cancels and sends the end tag over chat to each destination. The ringing
        // notification must then be removed.
        jorge.terminar(llamada.id, llamada.canal, "CANCELADA", "")
        llamada.destinos.forEach { jorge.chat.enviarComunidad(it, "#ec-coto-fin:${llamada.id}", UUID.randomUUID().toString().replace("-", "")) }
        while (notificaciones.allNotifications.any { it.extras.getString("android.title") == "Llamada entrante" }) {
            // The deadline is the earlier 20 s limit plus 10 s more.
            check(System.currentTimeMillis() < limite + 10_000) { "La llamada siguió sonando" }
            Thread.sleep(100)
        }
    }

    @Test
    fun bloqueoSegundoTelefonoRechazosYLargoDelMensaje() {
        val mariana = Semilla.otroTelefono("Mariana Torres", "encino12")
        val lucia = Semilla.otroTelefono("Lucía Torres", "lucia12", true)
        val jorge = Semilla.otroTelefono("Jorge Ramírez", "encino15")
        val primera = jorge.crearResidente(1, 1)
        // Calling that house rings both phones signed in to it, the householder's and the
        // member's.
        assertEquals(setOf(mariana.chat.jid, lucia.chat.jid), primera.destinos.toSet())
        jorge.sdp(primera.id, primera.canal, MotorAudio(JSONArray()).oferta())
        mariana.aceptar(primera.id)
        // Once one phone has accepted, the other phone's accept must fail.
        assertTrue(mensaje { lucia.aceptar(primera.id) }.isNotEmpty())
        jorge.terminar(primera.id, primera.canal, "TERMINADA", "")

        val segunda = jorge.crearResidente(1, 1)
        jorge.sdp(segunda.id, segunda.canal, MotorAudio(JSONArray()).oferta())
        mariana.rechazar(segunda.id)
        // rechazoTotal stays false after one refusal and turns true once the second of the two
        // destinations refuses.
        assertTrue(!jorge.rechazoTotal(segunda.id, segunda.canal, 2))
        lucia.rechazar(segunda.id)
        assertTrue(jorge.rechazoTotal(segunda.id, segunda.canal, 2))

        // Each phone's block of house 2 drops that phone from the destinations. With both blocked,
        // creating the call fails.
        mariana.bloquearCasa(1, 2, true)
        assertEquals(listOf(lucia.chat.jid), jorge.crearResidente(1, 1).also { jorge.terminar(it.id, it.canal, "CANCELADA", "") }.destinos)
        lucia.bloquearCasa(1, 2, true)
        assertTrue(mensaje { jorge.crearResidente(1, 1) }.contains("no está disponible para recibir llamadas"))

        // A 2001-character message is over the limit of 2000 that the error states.
        assertTrue(mensaje { TelefonoChatRepo(jorge, 1, 1).enviar(UUID.randomUUID().toString().replace("-", ""), "x".repeat(2001)) }.contains("Escribe de 1 a 2000 caracteres"))
    }

    @Test
    fun vincularTelefonoAdministrativo() {
        mariana()
        val directorio = Robolectric.buildActivity(TelefonoDirectorioActivity::class.java).setup().get()
        Pantalla.esperar(directorio, "Vincular teléfono administrativo")
        Pantalla.tocar(directorio, "Vincular teléfono administrativo")
        val dialogo = Pantalla.dialogo()!!
        // A typed linking code. Once accepted, the directory reports this phone as administrative
        // and still lists other houses.
        Pantalla.vistas(dialogo.window!!.decorView).filterIsInstance<EditText>().single().setText("ECTEL1:1:1:0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF")
        Pantalla.aceptar()
        Pantalla.esperar(directorio, "Este teléfono es administrativo: Administración · oficina")
        assertTrue(Pantalla.textos(directorio).contains("Llamar a Casa 15"))
        // The link is also stored as one ADMIN device row.
        Semilla.esperarSql("SELECT COUNT(*) FROM cotos_telefono_dispositivos WHERE tipo='ADMIN';", "1")
    }
}

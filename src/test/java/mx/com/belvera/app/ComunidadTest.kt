/*
 * Exercises community sections served from web pages: neighbour classifieds and the technicians
 * directory through the ComunidadLocal bridge, and the real-estate and services portal through the
 * EasyInmuebles bridge. Tests call bridge methods with a request id, then read the reply from the
 * last script the shadow WebView evaluated. The signed-in account is switched by rewriting the
 * Vault between steps. Semilla.nuevoDispositivo is used so that messages and notifications pass
 * between two accounts.
 */
package mx.com.belvera.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ComunidadTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun semilla() { Semilla.cargar() }

    /**
     * Stores the seeded connection and the given name and key in Vault, so each step changes the
     * account without the login screen.
     */
    private fun como(nombre: String, clave: String) = Vault(app).apply { guardar(Semilla.conexion()); guardarAcceso(Semilla.conexion(), nombre, clave, false, false) }

    /**
     * Keeps each built activity's controller so a later step can deliver newIntent to that same
     * instance.
     */
    private val controles = mutableMapOf<ComunidadActivity, org.robolectric.android.controller.ActivityController<ComunidadActivity>>()

    private fun seccion(tipo: String) =
        Robolectric.buildActivity(ComunidadActivity::class.java, Intent(app, ComunidadActivity::class.java).putExtra("tipo", tipo)).setup().let { controles[it.get()] = it; it.get() }

    /**
     * What the page receives for its request id, as window.respuestaLocal(id, r).
     */
    private fun respuesta(web: WebView, id: String): JSONObject {
        // The loop idles the main looper every 50 ms for up to 30 seconds until the last evaluated
        // script starts with the quoted id, then parses the JSON between the prefix and the
        // closing parenthesis.
        val prefijo = "window.respuestaLocal(${JSONObject.quote(id)},"
        val limite = System.currentTimeMillis() + 30_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val js = shadowOf(web).lastEvaluatedJavascript.orEmpty()
            if (js.startsWith(prefijo)) return JSONObject(js.removePrefix(prefijo).removeSuffix(")"))
            check(System.currentTimeMillis() < limite) { "Sin respuesta para $id: $js" }
            Thread.sleep(50)
        }
    }

    /**
     * The bridge is taken from the WebView's registered interfaces, so tests call it as the page
     * would.
     */
    private fun puente(activity: ComunidadActivity) = shadowOf(activity.web).getJavascriptInterface("ComunidadLocal") as ComunidadLocalBridge

    @Test
    fun entreVecinosPublicarListarYConversar() {
        como("Mariana Torres", "encino12")
        val mariana = seccion("VECINO")
        assertEquals("https://appassets.androidplatform.net/assets/comunidad-local/index.html", shadowOf(mariana.web).lastLoadedUrl)
        // The photo is the app's own icon, Base64 encoded and sent as the foto field.
        val foto = java.util.Base64.getEncoder().encodeToString(java.io.File(Semilla.raiz, "src/main/res/drawable/ic_belvera.png").readBytes())
        puente(mariana).publicar("1", JSONObject().put("titulo", "Vendo bicicleta").put("descripcion", "Rodada 26, poco uso.").put("telefono", "3312345678").put("foto", foto).toString())
        // The publish reply's datos is the new entry's id, which the second account later uses to
        // open a conversation.
        val entrada = respuesta(mariana.web, "1").getLong("datos")
        puente(mariana).listar("2")
        val lista = respuesta(mariana.web, "2").getJSONArray("datos")
        assertEquals("Vendo bicicleta", lista.getJSONObject(0).getString("titulo"))
        assertTrue(lista.getJSONObject(0).getString("foto").isNotEmpty())
        // A chat for this phone is started with mantener on a background thread and joined before
        // continuing, and is closed after the exchange.
        val telefono = ChatCoto(app, Vault(app))
        Thread { telefono.mantener() }.apply { start(); join() }

        // Jorge writes from another phone: its own device id and chat account.
        Semilla.nuevoDispositivo()
        como("Jorge Ramírez", "encino15")
        val jorge = seccion("VECINO")
        puente(jorge).conversacion("1", entrada.toString())
        val conversacion = respuesta(jorge.web, "1").getString("datos")
        puente(jorge).enviar("2", conversacion, "¿Sigue disponible?")
        assertTrue(respuesta(jorge.web, "2").getBoolean("ok"))
        val gestor = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The reply must raise one notification titled Nuevo mensaje with the listing title as its
        // text; replaying its content intent asks the page to open that conversation once loading
        // finishes.
        val llegado = Pantalla.notificacion("Nuevo mensaje")
        assertEquals("Vendo bicicleta", llegado.extras.getString("android.text"))
        assertEquals(1, shadowOf(gestor).allNotifications.size)
        val abierta = Robolectric.buildActivity(ComunidadActivity::class.java, shadowOf(llegado.contentIntent).savedIntent).setup().get()
        shadowOf(abierta.web).webViewClient.onPageFinished(abierta.web, shadowOf(abierta.web).lastLoadedUrl)
        assertEquals("window.abrirConversacionLocal&&window.abrirConversacionLocal(\"$conversacion\")", shadowOf(abierta.web).lastEvaluatedJavascript)
        // Clearing notifications and closing the chat before switching back means the notification
        // checked next comes after the listing.
        gestor.cancelAll()
        telefono.cerrar()

        como("Mariana Torres", "encino12")
        val otra = seccion("VECINO")
        puente(otra).listar("1")
        respuesta(otra.web, "1")
        // After the first account lists again, exactly one notification carries the listing title,
        // and mensajes returns the question that was sent.
        val aviso = shadowOf(gestor).allNotifications.single()
        assertEquals("Vendo bicicleta", aviso.extras.getString("android.text"))
        puente(otra).mensajes("2", conversacion)
        assertEquals("¿Sigue disponible?", respuesta(otra.web, "2").getJSONObject("datos").getJSONArray("mensajes").getJSONObject(0).getString("texto"))
        // A newIntent with a conversation extra on an open activity asks its page to open that
        // conversation.
        controles.getValue(otra).newIntent(Intent().putExtra("conversacion", conversacion))
        assertEquals("window.abrirConversacionLocal&&window.abrirConversacionLocal(\"$conversacion\")", shadowOf(otra.web).lastEvaluatedJavascript)
    }

    @Test
    fun directorioCuentaCambiadaYConversacionInvalida() {
        como("Mariana Torres", "encino12")
        val vecinos = seccion("VECINO")
        // A classified is published first, so the directory listing shows it holds technicians
        // only.
        puente(vecinos).publicar("1", JSONObject().put("titulo", "Vendo bicicleta").toString())
        respuesta(vecinos.web, "1")
        val directorio = seccion("TECNICO")
        puente(directorio).publicar("1", JSONObject().put("titulo", "Plomero Juan").put("telefono", "3311112222").toString())
        respuesta(directorio.web, "1")
        puente(directorio).listar("2")
        val tecnicos = respuesta(directorio.web, "2").getJSONArray("datos")
        assertEquals(listOf("Plomero Juan"), (0 until tecnicos.length()).map { tecnicos.getJSONObject(it).getString("titulo") })

        // Switching the stored account under an open section makes its next call fail with ok
        // false and a 'Cambió la cuenta' message.
        como("Jorge Ramírez", "encino15")
        puente(directorio).listar("3")
        val rechazo = respuesta(directorio.web, "3")
        assertFalse(rechazo.getBoolean("ok"))
        assertTrue(rechazo.getString("mensaje").contains("Cambió la cuenta"))

        // An id that isn't valid still gets an answer through respuestaLocal.
        controles.getValue(directorio).newIntent(Intent().putExtra("conversacion", "no-es-un-id"))
        assertTrue(shadowOf(directorio.web).lastEvaluatedJavascript.startsWith("window.respuestaLocal"))
    }

    @Test
    fun bienesRaicesYServicios() {
        como("Mariana Torres", "encino12")
        val portal = Robolectric.buildActivity(InmueblesComunidadActivity::class.java).setup().get()
        val web = Pantalla.vistas(portal.window.decorView).filterIsInstance<WebView>().single()
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://portal-vecinal.example/api/inmuebles/app/?modo=residente"))
        val puente = shadowOf(web).getJavascriptInterface("EasyInmuebles")
        // Calls a bridge method by name through reflection.
        fun llamar(metodo: String, vararg args: String) = puente.javaClass.methods.single { it.name == metodo }.invoke(puente, *args)
        // listo makes the portal post window.entrarResidente(json) with name, chat address and a
        // 64-hex-digit owner value; the helper then blanks the last script so the next wait sees a
        // new call.
        fun residente(): JSONObject {
            llamar("listo")
            val limite = System.currentTimeMillis() + 30_000
            while (!shadowOf(web).lastEvaluatedJavascript.orEmpty().startsWith("window.entrarResidente(")) {
                check(System.currentTimeMillis() < limite) { shadowOf(web).lastEvaluatedJavascript.orEmpty() }
                ShadowLooper.idleMainLooper(); Thread.sleep(50)
            }
            return JSONObject(shadowOf(web).lastEvaluatedJavascript.removePrefix("window.entrarResidente(").removeSuffix(")")).also { web.evaluateJavascript("", null) }
        }
        val primero = residente()
        assertEquals("Mariana Torres", primero.getString("nombre"))
        assertTrue(primero.getString("jid").endsWith("@mensajeria.example"))
        assertTrue(primero.getString("propietario").matches(Regex("[0-9a-f]{64}")))
        // A second entry returns the same owner value, and the configuration table still has one
        // row.
        assertEquals(primero.getString("propietario"), residente().getString("propietario"))
        assertEquals("1", Semilla.sql("SELECT COUNT(*) FROM cotos_publicidad_configuracion;").trim())

        // After a malformed call, registrarAvisos still posts window.avisosRegistrados,
        // guardarRegistro keeps the JSON under registro in inmuebles_avisos, and cerrarAvisos
        // empties those preferences.
        llamar("registrarAvisos", "{roto")
        llamar("registrarAvisos", primero.getString("jid"))
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("window.avisosRegistrados"))
        llamar("guardarRegistro", """{"suscripcion":"s-1"}""")
        val prefs = app.getSharedPreferences("inmuebles_avisos", Context.MODE_PRIVATE)
        assertEquals("""{"suscripcion":"s-1"}""", prefs.getString("registro", null))
        llamar("cerrarAvisos")
        assertTrue(prefs.all.isEmpty())

        // The services entry only starts the portal activity with seccion set to servicios, whose
        // page URL then carries that section.
        val servicios = Robolectric.buildActivity(ServiciosComunidadActivity::class.java).setup().get()
        val abierto = shadowOf(servicios).nextStartedActivity
        assertEquals("servicios", abierto.getStringExtra("seccion"))
        val seccion = Robolectric.buildActivity(InmueblesComunidadActivity::class.java, abierto).setup().get()
        assertTrue(shadowOf(Pantalla.vistas(seccion.window.decorView).filterIsInstance<WebView>().single()).lastLoadedUrl.contains("seccion=servicios"))

        // A notice that names only the type reaches the open section's page in place.
        val vecinos = Robolectric.buildActivity(InmueblesComunidadActivity::class.java, Intent(app, InmueblesComunidadActivity::class.java).putExtra("tipo", "VECINO")).setup()
        val paginaVecinos = shadowOf(Pantalla.vistas(vecinos.get().window.decorView).filterIsInstance<WebView>().single())
        // The loaded URL stays on seccion=vecinos while the conversation goes to
        // window.conversacionNotificada.
        vecinos.newIntent(Intent().putExtra("tipo", "VECINO").putExtra("conversacion", "0123456789abcdef0123456789abcdef"))
        assertTrue(paginaVecinos.lastEvaluatedJavascript.orEmpty().startsWith("window.conversacionNotificada"))
        assertTrue(paginaVecinos.lastLoadedUrl.endsWith("seccion=vecinos"))
    }
}

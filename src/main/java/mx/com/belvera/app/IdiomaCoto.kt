/*
 * Keeps the language choice (Spanish by default, or English) in shared preferences and swaps
 * interface texts through a fixed Spanish-to-English table. interfaz translates one string while a
 * screen is being built. pantalla and configurar walk a view tree that is already laid out and
 * replace TextView texts that match, in either direction. Texts registered through proteger are
 * never swapped. preferencia takes the language from the host database only until the user chooses
 * on this phone, and the two web helpers pass the language to a WebView.
 */
package mx.com.belvera.app

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject

/**
 * The language of the interface and of content: Spanish, the app's own, or English, which it can
 * show for the texts of its table below; any other text stays in Spanish. Texts that name people
 * or places (proteger) are never translated.
 */
object IdiomaCoto {
    /**
     * linkedMapOf keeps insertion order, so the dialog lists Español first and an option's index
     * maps back to its code.
     */
    val idiomas = linkedMapOf("es" to "Español", "en" to "English")
    /**
     * Wrapped with synchronizedSet so that adds and lookups from different threads are each done
     * under one lock.
     */
    private val protegidos = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Keys are exact Spanish strings, so a text matches only when it is identical, including its
     * punctuation and the '‹ ' prefix.
     */
    private val ingles = mapOf(
        "Entendido" to "Got it", "Volver" to "Back", "‹ Volver" to "‹ Back", "Cancelar" to "Cancel", "Conectar" to "Connect",
        "Configuración" to "Settings", "Idioma" to "Language", "Conexión con mi comunidad" to "Connection with my community",
        "Sonido de avisos" to "Notice sound", "Buscar actualizaciones" to "Check for updates", "Cerrar sesión" to "Sign out",
        "Participar en emergencias" to "Take part in emergencies", "Manual de BelveRa" to "BelveRa manual",
        "Tiempo para activar SOS" to "Time to trigger SOS", "Salir de la demostración" to "Leave the demo",
        "Bienvenido a BelveRa" to "Welcome to BelveRa", "Escanear QR" to "Scan QR", "Leer licencia · código de conexión" to "Read licence · connection code",
        "Explorar demostración" to "Explore the demo", "Acceso de residentes" to "Residents' sign-in", "Entrar a BelveRa" to "Sign in to BelveRa",
        "MI COMUNIDAD" to "MY COMMUNITY", "Reservar área" to "Book an area", "Pases temporales" to "Temporary passes",
        "Abrir acceso" to "Open a gate", "Solicitar apertura" to "Request opening", "Avisos de caseta" to "Gatehouse notices",
        "Estado de cuenta de mi casa" to "My house's account", "Mejoras de mi comunidad" to "My community's improvements",
        "Soporte BelveRa" to "BelveRa support", "Reglamento" to "Rules", "Acuerdos de asamblea" to "Assembly agreements",
        "Asambleas y votaciones" to "Assemblies and votes", "Miembros y credenciales" to "Members and credentials",
        "Mis vehículos" to "My vehicles", "Teléfono de caseta" to "Gatehouse phone", "Bienes raíces" to "Real estate",
        "Directorio" to "Directory", "Servicios BelveRa" to "BelveRa services", "Entre vecinos" to "Between neighbours",
        "Resumen contable del coto" to "Community accounting summary",
        "No pudimos continuar" to "We couldn't continue", "Detalle" to "Details", "Revisa tus datos" to "Check your details",
        "No pudimos completar la operación. Revisa tu conexión o consulta a la administración." to "We couldn't complete the operation. Check your connection or ask the administration.",
        "No se pudo completar la operación." to "The operation could not be completed.",
        "Horario ocupado" to "Time taken", "Elige otro horario o día." to "Choose another time or day.",
        "Sin casa disponible" to "No house available", "Consulta a la administración." to "Ask the administration.",
        "El idioma de BelveRa cambió." to "BelveRa's language changed.",
        "Los conceptos del recibo se muestran como los registró la administración, sin traducir." to "The receipt's items are shown as the administration recorded them, untranslated.",
    )
    /**
     * associate keeps the last entry when a value repeats; each English text here appears once, so
     * every pair reverses.
     */
    private val espanol = ingles.entries.associate { it.value to it.key }

    private fun prefs(context: Context) = context.getSharedPreferences("belvera_idioma", Context.MODE_PRIVATE)

    /**
     * The default is 'es' when nothing is saved, and orEmpty turns a stored null into an empty
     * string.
     */
    private fun idioma(context: Context) = prefs(context).getString("idioma", "es").orEmpty()

    /**
     * With 'en' chosen, 'Volver' becomes 'Back'; a text outside the table or in protegidos comes
     * back unchanged.
     */
    fun interfaz(context: Context, texto: String) =
        if (idioma(context) == "es" || texto in protegidos) texto else ingles[texto] ?: texto

    fun contenido(context: Context) = idioma(context)

    fun proteger(texto: String) {
        protegidos += texto
    }

    /**
     * Translates the texts of the screen being built, once it is laid out.
     */
    fun pantalla(activity: Activity, id: String) {
        // A Spanish screen is already built in Spanish, so nothing is walked.
        if (idioma(activity) == "es") return
        // Posting to the decor view defers the walk until the screen's views have been added.
        activity.window.decorView.post { traducir(activity, activity.window.decorView) }
    }

    /**
     * Shows the texts of the table in the chosen language, from either language.
     */
    private fun traducir(context: Context, v: View) {
        // Under 'en', Spanish texts map to English; under 'es', English texts map back. A text
        // missing from the table in use stays as it is, so 'Back' is left alone under 'en'.
        if (v is TextView && v.text.toString() !in protegidos) v.text.toString().let { t -> (if (idioma(context) == "es") espanol[t] else ingles[t])?.let { v.text = it } }
        // The recursion reaches every descendant, buttons included, since they are TextViews.
        if (v is ViewGroup) (0 until v.childCount).forEach { traducir(context, v.getChildAt(it)) }
    }

    fun configurar(activity: Activity) {
        // Option i matches codigos[i] because both come from the same ordered map.
        val codigos = idiomas.keys.toList()
        DialogoTarjetas(activity).setTitle(interfaz(activity, "Idioma"))
            .opcionesTarjetas(idiomas.values.toTypedArray(), codigos.indexOf(idioma(activity))) { dialogo, i ->
                dialogo.dismiss()
                // elegido marks an explicit choice, after which preferencia no longer overwrites
                // the language from the database.
                prefs(activity).edit().putString("idioma", codigos[i]).putBoolean("elegido", true).apply()
                // This dialog is built after saving, so interfaz already shows it in the new
                // language.
                DialogoTarjetas(activity).setTitle(interfaz(activity, "Idioma")).setMessage(interfaz(activity, "El idioma de BelveRa cambió."))
                    .setPositiveButton(interfaz(activity, "Entendido"), null).show()
                // Walks the current screen again so it switches language without being rebuilt.
                activity.window.decorView.post { traducir(activity, activity.window.decorView) }
            }.show()
    }

    /**
     * The titular's language as the host keeps it (clientes.idioma, where the host has that
     * column) applies until the user chooses one on this phone.
     */
    fun preferencia(context: Context, sql: CotoSql, titular: Long, nombre: String) {
        // The name is protected before the early returns, so it is never translated, even if it
        // equals an entry of the table.
        proteger(nombre)
        if (prefs(context).getBoolean("elegido", false)) return
        // The column check comes first, so a host without clientes.idioma is skipped before its
        // column is queried.
        if (sql.query("SELECT 1 AS existe FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='clientes' AND COLUMN_NAME='idioma'").isEmpty()) return
        // A stored 'EN' is lowercased to 'en' and adopted; a missing row or a code outside idiomas
        // changes nothing.
        val guardado = sql.query("SELECT idioma FROM clientes WHERE id=%s", listOf(titular)).firstOrNull()?.texto("idioma").orEmpty().lowercase()
        if (guardado in idiomas) prefs(context).edit().putString("idioma", guardado).apply()
    }

    fun prepararWeb(activity: Activity, web: WebView) {
        // Appends an idioma token carrying the code to the user agent, which the pages loaded in
        // this view receive.
        web.settings.userAgentString = "${web.settings.userAgentString} BelveRa-idioma/${idioma(activity)}"
    }

    fun aplicarWeb(activity: Activity, web: WebView) {
        // JSONObject.quote makes the code a quoted script string, so the page's lang attribute
        // becomes, for example, "en".
        web.evaluateJavascript("document.documentElement.lang=${JSONObject.quote(idioma(activity))}", null)
    }
}

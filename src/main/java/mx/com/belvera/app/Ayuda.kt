/*
 * Builds the support and manual screens from JSON arrays bundled as assets. pantallaSimple sets up
 * a back button, title and subtitle inside a scroll view and returns the column that each activity
 * fills. asset reads a whole asset file into a JSONArray. The support screen adds one card per
 * contact, whose button opens a chat link. The manual screen redraws its cards on every keystroke,
 * matching an accent- and case-folded query against each topic's title and text.
 */
package mx.com.belvera.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import java.text.Normalizer
import org.json.JSONArray

/**
 * A plain screen of the app: a title with a way back, and a scrolling column.
 */
internal fun ComponentActivity.pantallaSimple(titulo: String, subtitulo: String): LinearLayout {
    window.statusBarColor = Ui.dark
    val columna = Ui.col(this).apply { setPadding(Ui.dp(context, 22), Ui.dp(context, 20), Ui.dp(context, 22), Ui.dp(context, 24)) }
    // The back button finishes the activity.
    Ui.item(columna, Ui.button(this, "‹ Volver", true) { finish() }, 0)
    Ui.item(columna, Ui.text(this, titulo, 27f, Ui.ink, true), 16)
    Ui.item(columna, Ui.text(this, subtitulo, 15f, Ui.muted), 6)
    // The scroll view becomes the content, and the returned column is its only child, so callers
    // add their views below the subtitle.
    setContentView(ScrollView(this).apply { setBackgroundColor(Ui.bg); fitsSystemWindows = true; addView(columna) })
    return columna
}

/**
 * Reads the whole file as text; a missing asset or invalid JSON throws and onCreate fails.
 */
private fun ComponentActivity.asset(nombre: String) = JSONArray(assets.open(nombre).bufferedReader().use { it.readText() })

/**
 * BelveRa's support contacts (asset soporte.json), each reached by WhatsApp.
 */
class SoporteActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val columna = pantallaSimple("Soporte BelveRa", "Escríbenos por WhatsApp; te respondemos en el horario de cada contacto.")
        val contactos = asset("soporte.json")
        // Each object needs nombre, tema, horario and whatsapp, because getString throws when any
        // of them is missing.
        for (i in 0 until contactos.length()) {
            val c = contactos.getJSONObject(i)
            val tarjeta = Ui.card(this)
            tarjeta.addView(Ui.text(this, c.getString("nombre"), 19f, Ui.ink, true))
            Ui.item(tarjeta, Ui.text(this, c.getString("tema"), 14f, Ui.muted), 6)
            Ui.item(tarjeta, Ui.text(this, c.getString("horario"), 13f, Ui.green), 6)
            Ui.item(tarjeta, Ui.button(this, "Escribir por WhatsApp") { whatsapp(c.getString("whatsapp"), c.getString("tema")) }, 12)
            Ui.item(columna, tarjeta, 16)
        }
    }

    private fun whatsapp(numero: String, tema: String) {
        val mensaje = Uri.encode("Hola, necesito ayuda con BelveRa: $tema.")
        // The number goes into the link as given, and the message is URL-encoded.
        val abrir = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$numero?text=$mensaje"))
        try {
            // Tries the WhatsApp app first by limiting the intent to its package; if it is not
            // installed, the same link goes to whatever handles it.
            startActivity(Intent(abrir).setPackage("com.whatsapp"))
        } catch (_: ActivityNotFoundException) {
            startActivity(abrir)
        }
    }
}

/**
 * BelveRa's manual: the topics that ship with the app (asset manual.json), with a search that
 * ignores accents and letter case.
 */
class ManualCotoActivity : ComponentActivity() {
    /**
     * NFD splits accented letters into a base letter plus combining marks, which \p{M} then
     * removes, so "Cámara" becomes "camara".
     */
    private fun simple(texto: String) = Normalizer.normalize(texto, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val columna = pantallaSimple("Manual de BelveRa", "Busca un tema para saber cómo usar la app.")
        // Topics are read once, and every search filters this same list.
        val temas = asset("manual.json").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val busqueda = Ui.input(this, "Buscar en el manual")
        val lista = Ui.col(this)
        Ui.item(columna, busqueda, 16)
        Ui.item(columna, lista, 4)
        // Clears and rebuilds the list on every call.
        fun pintar() {
            lista.removeAllViews()
            val buscado = simple(busqueda.text.toString().trim())
            // The title and text are joined with a space and folded the same way as the query, so
            // a match can span both.
            val vistos = temas.filter { simple(it.getString("titulo") + " " + it.getString("texto")).contains(buscado) }
            vistos.forEach { t ->
                val tarjeta = Ui.card(this)
                tarjeta.addView(Ui.text(this, t.getString("titulo"), 18f, Ui.ink, true))
                Ui.item(tarjeta, Ui.text(this, t.getString("texto"), 15f, Ui.muted), 6)
                Ui.item(lista, tarjeta, 12)
            }
            if (vistos.isEmpty()) Ui.item(lista, Ui.text(this, "No encontramos temas con esa búsqueda.", 15f, Ui.muted), 12)
        }
        busqueda.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            // Only onTextChanged redraws; the other two callbacks do nothing.
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = pintar()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Draws once before anything is typed.
        pintar()
    }
}

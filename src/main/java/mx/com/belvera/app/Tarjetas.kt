package mx.com.belvera.app

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.Spinner
import androidx.activity.ComponentActivity

/**
 * The app's dialogs, their title and options in the chosen language (IdiomaCoto). setTitle keeps
 * the builder's own type so that opcionesTarjetas can follow it.
 */
class DialogoTarjetas(context: Context) : AlertDialog.Builder(context) {
    override fun setTitle(title: CharSequence?): DialogoTarjetas = apply { super.setTitle(title?.let { IdiomaCoto.interfaz(context, it.toString()) }) }

    /**
     * A list of options. With a checked index the list keeps the choice marked and the caller
     * closes the dialog; without one, a tap closes it.
     */
    fun opcionesTarjetas(opciones: Array<String>, marcada: Int = -1, elegir: (DialogInterface, Int) -> Unit): DialogoTarjetas = apply {
        val opciones = opciones.map { IdiomaCoto.interfaz(context, it) }.toTypedArray()
        if (marcada >= 0) setSingleChoiceItems(opciones, marcada) { d, i -> elegir(d, i) }
        else setItems(opciones) { d, i -> elegir(d, i) }
    }
}

class SelectorTarjetas(context: Context) : Spinner(context) {
    init { background = Ui.shape(android.graphics.Color.WHITE, Ui.dp(context, 12), Ui.green) }
}

class OpcionTarjeta(context: Context) : RadioButton(context) {
    init { textSize = 16f; setTextColor(Ui.ink) }
}

open class ChromeTarjetas : WebChromeClient()

/**
 * Screens that show personal data keep them out of screenshots and the recent-apps preview.
 */
object PantallaSegura {
    fun dialogo(dialogo: android.app.Dialog) {
        dialogo.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

/**
 * Asks the page to go back with script. When the page does not answer true within 800 ms, as
 * when it is still loading or hung, otherwise runs instead.
 */
internal fun regresarWebSinBloqueo(activity: ComponentActivity, web: WebView, script: String, otherwise: () -> Unit) {
    var resuelto = false
    val terminar = { atendido: Boolean ->
        if (!resuelto) {
            resuelto = true
            if (!atendido && !activity.isFinishing) otherwise()
        }
    }
    web.evaluateJavascript(script) { terminar(it == "true") }
    web.postDelayed({ terminar(false) }, 800)
}

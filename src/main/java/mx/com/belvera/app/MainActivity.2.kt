package mx.com.belvera.app

import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.shared.Area

class MainActivity : ComponentActivity() {
    private var repo: CotoRepository? = null
    private var cfg: ConexionMovil? = null
    private var demo = false
    private var page = "registro"
    private var areas: List<Area> = emptyList()
    private var area: Area? = null
    private lateinit var frame: FrameLayout
    private lateinit var body: LinearLayout
    private lateinit var veil: LinearLayout
    private var chatLoop: Job? = null

    // Refreshes the chat in the background every 45 seconds while the activity is alive.
    private fun iniciarChat() {
        // Calling this again while the loop is still running does nothing, so only one refresh
        // loop exists at a time.
        if (chatLoop?.isActive == true) return
        // lifecycleScope cancels this coroutine when the activity is destroyed, which ends the
        // loop at the next check or during the delay. The first refresh runs at once, and the
        // 45-second wait comes after each one.
        chatLoop = lifecycleScope.launch {
            while (isActive) {
                // The refresh runs on the IO dispatcher so it never blocks the main thread.
                withContext(Dispatchers.IO) { refrescarChat(this@MainActivity) }
                delay(45_000L)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // body is only set by screen(), so a configuration change before the first screen would
        // otherwise throw.
        if (::body.isInitialized) {
            // This must match the width rule in screen(): above 760dp the content is a centred
            // 720dp column, otherwise it fills the width.
            body.layoutParams = LinearLayout.LayoutParams(
                if (newConfig.screenWidthDp > 760) d(720) else ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun screen(id: String, title: String, subtitle: String, canGoBack: Boolean = true) {
        page = id
        IdiomaCoto.pantalla(this, id)
        IdiomaCoto.proteger(subtitle)
        // Every screen build clears FLAG_SECURE, so a screen that needs it must set it again after
        // calling screen().
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Each call builds a new view tree and replaces the whole content view.
        frame = FrameLayout(this).apply {
            setBackgroundColor(Ui.green); setPadding(Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3))
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
                // The bottom uses the larger of the system bar and the keyboard so content stays
                // above the keyboard without counting both. For example, a 48px bar and an 800px
                // keyboard give 3dp plus 800px.
                view.setPadding(
                    d(3) + system.left,
                    d(3) + system.top,
                    d(3) + system.right,
                    d(3) + maxOf(system.bottom, keyboard.bottom)
                )
                insets
            }
        }
        val shell = Ui.col(this).apply { setBackgroundColor(Ui.bg) }
        shell.addView(Ui.row(this).apply {
            setBackgroundColor(Ui.dark); setPadding(d(18), d(18), d(18), d(18))
            val logo = ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.ic_belvera)
                contentDescription = "BelveRa"
            }
            addView(logo, LinearLayout.LayoutParams(d(44), d(44)))
            addView(Ui.col(this@MainActivity).apply {
                setPadding(d(12), 0, d(8), 0)
                addView(Ui.text(context, "BELVERA", 20f, Color.WHITE, true))
                addView(Ui.text(context, "COMUNIDAD CONECTADA", 10f, Color.rgb(173, 220, 186)).apply {
                    letterSpacing = 0.12f
                })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (canGoBack) Ui.button(this@MainActivity, "‹ Volver", true) { back() }.also {
                it.contentDescription = "Volver"
                addView(it, LinearLayout.LayoutParams(d(95), d(44)))
            }
            Ui.button(this@MainActivity, "⋮", true) { mostrarConfiguracion(this@apply) }.also {
                it.contentDescription = "Configuración"
                addView(it, LinearLayout.LayoutParams(d(48), d(44)))
            }
        })
        // indexOfFirst gives -1 when no area is selected, so no option starts checked.
        if (id == "reservas") shell.addView(Ui.button(this, "Área: ${area?.nombre.orEmpty()} ▾", true) {
            DialogoTarjetas(this@MainActivity).setTitle("Selecciona el área común")
                .opcionesTarjetas(areas.map { it.nombre }.toTypedArray(), areas.indexOfFirst { it.id == area?.id }) { dialog, value ->
                    area = areas[value]; dialog.dismiss(); loadMonth()
                }
                .setNegativeButton("Volver", null).show()
        }.apply {
            contentDescription = "Área seleccionada: ${area?.nombre.orEmpty()}. Cambiar área"
        }, LinearLayout.LayoutParams(-1, d(52)))
        val scroll = ScrollView(this).apply { isFillViewport = true; clipToPadding = false }
        body = Ui.col(this).apply { setPadding(d(22), d(24), d(22), d(26)) }
        scroll.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(body, LinearLayout.LayoutParams(
                if (resources.configuration.screenWidthDp > 760) d(720) else ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        })
        // Height 0 with weight 1 makes the scroll area take all the space between the header and
        // the footer.
        shell.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        shell.addView(Ui.row(this).apply {
            setPadding(d(20), d(12), d(20), d(12)); setBackgroundColor(Color.WHITE)
            // Demo mode takes priority over a signed-in user.
            val mode = when {
                demo -> "●  DEMOSTRACIÓN · sin datos reales"
                repo?.usuario != null -> "●  ${if (cfg?.protegida == true) "Nube" else "Servidor local"} · ${repo?.usuario?.nombre}"
                else -> "●  BelveRa · acceso con tu usuario"
            }
            addView(Ui.text(this@MainActivity, mode, 11f, Ui.muted), LinearLayout.LayoutParams(0, -2, 1f))
            addView(Ui.text(this@MainActivity, "v${packageManager.getPackageInfo(packageName, 0).versionName}", 11f, Ui.muted))
        })
        frame.addView(shell, FrameLayout.LayoutParams(-1, -1))
        // This overlay starts hidden. It is clickable so that, when shown, it takes the touches
        // meant for the screen underneath.
        veil = Ui.col(this).apply {
            gravity = Gravity.CENTER; setPadding(d(30), d(30), d(30), d(30))
            setBackgroundColor(0xEDFFFFFF.toInt()); isClickable = true; visibility = View.GONE
        }
        frame.addView(veil, FrameLayout.LayoutParams(-1, -1))
        setContentView(frame)
        body.addView(Ui.text(this, title, 29f, Ui.ink, true))
        with(Ui) { body.item(Ui.text(this@MainActivity, subtitle, 15f, Ui.muted), 8) }
    }

    private fun d(v: Int) = Ui.dp(this, v)
    private fun label(text: String) {
        with(Ui) { body.item(Ui.text(this@MainActivity, text, 13f, Ui.muted, true), 20) }
    }
    private fun note(text: String, color: Int = Ui.muted) {
        with(Ui) { body.item(Ui.text(this@MainActivity, text, 13f, color), 12) }
    }
    private fun notice(title: String, text: String) = DialogoTarjetas(this)
        .setTitle(IdiomaCoto.interfaz(this, title)).setMessage(IdiomaCoto.interfaz(this, text)).setPositiveButton(IdiomaCoto.interfaz(this, "Entendido"), null).show()
    private fun confirm(title: String, text: String, positivo: String = "Sí, continuar", action: () -> Unit) {
        DialogoTarjetas(this).setTitle(title).setMessage(text)
            .setNegativeButton("Volver", null).setPositiveButton(positivo) { _, _ -> action() }.show()
    }
}

package mx.com.belvera.app

import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanOptions
import java.sql.SQLException
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.shared.Area
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.Propiedad

class MainActivity : ComponentActivity() {

    private lateinit var vault: Vault
    internal var manager = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(producto = true)))
    private var repo: CotoRepository? = null
    private var demo = false
    private var cotos: List<Coto> = emptyList()
    private var elegido: Coto? = null
    private var areas: List<Area> = emptyList()
    private var propiedades: List<Propiedad> = emptyList()
    private var busy = false
    private var company = ""

    private var page = ""
    private var cfg: ConexionMovil? = null

    private lateinit var veil: LinearLayout
    private lateinit var body: LinearLayout
    internal lateinit var chatCoto: ChatCoto

    private lateinit var scanner: ActivityResultLauncher<ScanOptions>

    /**
     * Runs one background task at a time behind a full-screen veil. A call made while another task
     * runs is dropped, not queued, so callers must not rely on their work running.
     */
    private fun <T> job(text: String, work: () -> T, done: (T) -> Unit) {
        if (busy) return
        busy = true
        veil.removeAllViews(); veil.addView(ProgressBar(this))
        Ui.item(veil, Ui.text(this, text, 17f, Ui.green, true), top = 18)
        veil.keepScreenOn = true; veil.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // work() runs on the IO dispatcher, and done() runs back on the main thread, so
                // done may touch views but work must not.
                val value = withContext(Dispatchers.IO) { work() }
                // If the activity closed while work ran, the result is discarded and the veil is
                // never reset.
                if (isFinishing || isDestroyed) return@launch
                busy = false; veil.visibility = View.GONE
                done(value)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isFinishing || isDestroyed) return@launch
                busy = false; veil.visibility = View.GONE
                // A suspended-access error goes to VigilanciaAccesoCoto.bloquear instead of the
                // notice dialog and ends the task there.
                if (error is AccesoCotoSuspendido) {
                    VigilanciaAccesoCoto.bloquear(
                        this@MainActivity,
                        error.message.orEmpty(),
                        error is EmpleadoCotoBloqueadoException,
                    )
                    return@launch
                }
                // The raw message is capped at 400 characters before it is shown, and a null
                // message becomes empty.
                val real = error.message?.take(400).orEmpty()
                val message =
                    if (error is SQLException || error is SqlMovilException) {
                        IdiomaCoto.interfaz(
                            this@MainActivity,
                            "No pudimos completar la operación. Revisa tu conexión o consulta a la administración.",
                        ) +
                            if (real.isNotBlank()) {
                                "\n\n${IdiomaCoto.interfaz(this@MainActivity, "Detalle")}: " +
                                    IdiomaCoto.interfaz(this@MainActivity, real)
                            } else ""
                    } else IdiomaCoto.interfaz(this@MainActivity, real.ifBlank { "No se pudo completar la operación." })
                notice(
                    "No pudimos continuar",
                    message,
                )
            }
        }
    }

    // ─── Navegación ──────────────────────────────────────────────────────────

    private fun back() {
        // Back presses are ignored while a task holds the veil.
        if (busy) return
        when (page) {
            "inicio" -> finish()
            "login" -> finish()
            "conexion" -> if (repo?.usuario != null) home() else finish()
            "recibo-cuenta" -> openAccount()
            else -> home()
        }
    }

    private fun logout() {
        TelefonoPush.baja(this)
        if (!demo) EstrellaDocumentos.abrir = null
        vault.borrarAcceso()
        repo?.salir()
        elegido = null; areas = emptyList(); propiedades = emptyList(); cotos = emptyList()
        // A demo session has no saved connection, so it drops the repository and returns to the
        // connection screen instead of login.
        if (demo) { repo = null; demo = false; connection() } else login()
    }

    private fun scanConnection() {
        val options = ScanOptions()
            .setCaptureActivity(QrCaptureActivity::class.java)
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("Escanea el QR de tu comunidad")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
        scanner.launch(options)
    }

    private fun leerLicencia() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(10))
            hint = "Código de 10 dígitos"
        }
        val dialog = DialogoTarjetas(this).setTitle("Leer licencia")
            .setMessage("Solicita el código de conexión a la administración. Es permanente. " +
                "Después iniciarás sesión con tu usuario y clave.")
            .setView(input).setNegativeButton("Cancelar", null)
            .setPositiveButton("Conectar", null).create()
        // The Conectar listener is set after the dialog is shown, so invalid input keeps the
        // dialog open with an error.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val code = input.text.toString().trim()
                // LengthFilter only caps the input at 10 characters; this check also rejects
                // shorter codes.
                if (!code.matches(Regex("[0-9]{10}"))) {
                    input.error = "Escribe 10 dígitos"
                    return@setOnClickListener
                }
                dialog.dismiss()
                job("Recuperando conexión…",
                    { ActivacionServidor().canjear(code, chatCoto.licencia) },
                    { conexion -> connectSaved(conexion) },
                )
            }
        }
        dialog.show()
    }

    private fun connection() {
        // The connection screen offers a way back only when a user is already signed in.
        val returnable = repo?.usuario != null
        screen("conexion", if (cfg == null) "Bienvenido a BelveRa" else "Servidores",
            "Escanea el QR que te proporciona la administración. La conexión se recordará automáticamente.",
            returnable)
        Ui.item(
            body,
            Ui.button(this, "Escanear QR") { scanConnection() },
            top = 24,
        )
        Ui.item(
            body,
            Ui.button(this, "Leer licencia · código de conexión") {
                leerLicencia()
            },
            top = 12,
        )
        val saved = cfg
        if (saved != null) {
            note("Tienes una conexión guardada.")
            Ui.item(body, Ui.button(this, "Reintentar conexión", secondary = true) {
                connectSaved(saved)
            })
            Ui.item(body, Ui.button(this, "Eliminar conexión", secondary = true) {
                confirm("Eliminar conexión", "Necesitarás escanear nuevamente el QR de tu comunidad.") {
                    vault.borrar(); repo?.salir(); repo = null; manager.detener()
                    cfg = null; demo = false; elegido = null; connection()
                }
            })
        }
        Ui.item(body, Ui.button(this, "Explorar demostración", secondary = true) {
            // list.first() throws if the demo has no communities; job() reports that as a failure.
            job("Preparando tu recorrido…", { CotoRepository(DemoSql()).let { r ->
                r.entrar("Demostración", "1234"); r to r.cotos()
            } }) { (r, list) ->
                repo = r; demo = true; cotos = list; elegido = list.first()
                company = "Tu comunidad, más cerca"
                home()
            }
        })
    }

    // ─── Conexión y autenticación ────────────────────────────────────────────

    private fun connectSaved(c: ConexionMovil) {
        job("Conectando con tu comunidad…", {
            // A fresh manager is tried on the IO thread, so the current manager and repository
            // stay in use until the new one connects.
            val candidate = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(producto = true)))
            if (!candidate.iniciar(c)) {
                // Una comunidad bloqueada conserva su conexión guardada.
                candidate.ultimoBloqueo?.let { bloqueo ->
                    vault.guardar(c)
                    throw bloqueo
                }
                throw IllegalStateException(
                    "No pudimos conectar con tu comunidad.\n" +
                        "${candidate.ultimoError.orEmpty()}\nDestino leído del QR: ${c.host}:${c.puerto}"
                )
            }
            // The connection is saved only after iniciar succeeds; the new manager is returned to
            // done().
            vault.guardar(c); candidate
        }) { candidate ->
            repo?.salir(); manager.detener()
            cfg = c; manager = candidate
            repo = CotoRepository(SqlServidor(manager), ZoneId.of(c.zonaHoraria))
            demo = false; elegido = null; cotos = emptyList(); areas = emptyList(); propiedades = emptyList()
            iniciarChat()
            login()
            // Saved credentials for this connection sign the user in at once; without them the
            // login screen stays.
            vault.cargarAcceso(c)?.let { acceso ->
                acceder(acceso.nombre, acceso.clave, acceso.miembro, acceso.administracion)
            }
        }
    }

}

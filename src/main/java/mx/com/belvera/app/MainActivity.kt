/*
 * Runs the whole resident app inside one activity that rebuilds its screen in code on every
 * navigation step: screen() replaces the view tree and records page, and the caller then fills
 * body. Server work goes through job(), which covers the screen with a veil, runs the call on the
 * IO dispatcher and hands the result back on the main thread. As a result, busy, page, repo,
 * elegido and the loaded lists are the shared state that every screen reads. A connection comes
 * from a scanned QR or a ten-digit licence code. connectSaved() starts a server manager and a
 * CotoRepository, acceder() signs the user in, and home() builds the feature menu allowed by the
 * user type and the community's settings. From home the code serves gate openings, caseta notices,
 * account statements and receipts, area reservations and temporary QR passes, and hands other
 * features to separate screens and activities.
 */
package mx.com.belvera.app

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.math.BigDecimal
import java.sql.SQLException
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.app.Ui.item
import mx.com.belvera.shared.Area
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.CotoRules
import mx.com.belvera.shared.FuncionesComunidad
import mx.com.belvera.shared.HorarioReserva
import mx.com.belvera.shared.HorariosReserva
import mx.com.belvera.shared.Propiedad
import mx.com.belvera.shared.Reserva

/**
 * Keeps all navigation and session state in mutable fields that are read and written on the main
 * thread. Server calls run inside job(), lifecycleScope coroutines or plain threads, and their
 * results are applied back on the main thread.
 */
class MainActivity : ComponentActivity() {
    // ---------- estado ----------
    private lateinit var vault: Vault
    /**
     * The saved connection, loaded from the vault at start. Only a successful connectSaved
     * replaces it, and it is null until a connection exists, which makes connection() show the
     * welcome title.
     */
    private var cfg: ConexionMovil? = null
    /**
     * Created in onCreate together with the vault. Its jid is sent with opening requests and new
     * passes, and esperarPase compares it to tell which passes this device created.
     */
    internal lateinit var chatCoto: ChatCoto
    /**
     * Starts as a manager that has not been started, so onDestroy and the delete-connection action
     * can always call detener(). connectSaved swaps in an already started candidate and stops the
     * previous one.
     */
    private var manager = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(true)))

    /**
     * Null before a connection exists. Background results compare it by identity (===) with the
     * value they captured, so they can detect that the session changed while they were running.
     */
    private var repo: CotoRepository? = null
    /**
     * Handle of the chat refresh loop, kept so iniciarChat can avoid starting a second loop and
     * onDestroy can cancel it.
     */
    private var chatLoop: Job? = null
    /**
     * True while the repository is backed by DemoSql. The flag hides server-only features and
     * skips loading community functions, logos and emergency widgets.
     */
    private var demo = false
    /**
     * Set by job() while its veil is up. While it is true, further job() calls and back() do
     * nothing, so only one covered operation runs at a time.
     */
    private var busy = false
    /**
     * Id of the screen last built by screen(). back(), onResume and late background results read
     * it to decide whether to redraw or where to go.
     */
    private var page = "conexion"

    private var cotos: List<Coto> = emptyList()
    private var areas: List<Area> = emptyList()
    private var propiedades: List<Propiedad> = emptyList()
    private var accesosQr: List<AccesoQr> = emptyList()
    private var reservas: List<Reserva> = emptyList()
    /**
     * The selected community. Sign-in sets it to the first coto returned, and every connection
     * change or logout clears it.
     */
    private var elegido: Coto? = null
    /**
     * The reservation area in use. openReservations keeps it if the reloaded list still has an
     * area with the same id.
     */
    private var area: Area? = null
    /**
     * Always the first day of the displayed month, so plusMonths, minusMonths and lengthOfMonth
     * work on whole months in calendar().
     */
    private var mes = LocalDate.now().withDayOfMonth(1)
    /**
     * The day selected in the calendar. It is reset to the server's today whenever reservations
     * are opened.
     */
    private var fecha = LocalDate.now()

    /**
     * Replaced by the server's date in openReservations, so the reservation window follows the
     * server rather than the device clock.
     */
    private var hoy = LocalDate.now()
    /**
     * Subtitle used by several screens. It is set to the first coto's name after sign-in, with the
     * slogan as fallback.
     */
    private var company = "Tu comunidad, más cerca"
    private val es = Locale("es", "MX")
    /**
     * Long Spanish date format used in the calendar, in reservation dialogs and in accessibility
     * descriptions.
     */
    private val bonito = DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", es)

    // Caché de las funciones cargadas por comunidad
    private var funcionesCoto = 0L
    /**
     * Time of the last completed load of hidden functions. Together with funcionesRepo and
     * funcionesCoto it decides in home() when to query again.
     */
    private var funcionesHora = 0L
    private var funcionesRepo: CotoRepository? = null
    /**
     * Stays true while a load of hidden functions is in flight, so repeated home() calls do not
     * start overlapping queries.
     */
    private var funcionesCargando = false

    // Caché del logo de inicio por comunidad
    private var logoInicio: Bitmap? = null
    /**
     * Millisecond time of the last logo load. crearTarjetaComunidad reuses the cached bitmap
     * without a new query for 60 000 ms.
     */
    private var logoInicioActualizado = 0L
    private var logoInicioCoto = 0L
    /**
     * The repository that produced the cached logo. It is compared by identity so a logo is never
     * shown for a different session.
     */
    private var logoInicioRepo: CotoRepository? = null

    // ---------- vistas ----------
    private lateinit var body: LinearLayout
    /**
     * Full-screen overlay created by screen() and filled by job(). It must exist before any job
     * runs.
     */
    private lateinit var veil: LinearLayout
    private lateinit var frame: FrameLayout

    // ---------- cargas de datos ----------
    private var pantallaVehiculos: PantallaVehiculos? = null

    /**
     * Opens the vehicle screen for the selected community and returns silently without a coto or
     * repository. The first callback takes a photo, asking for camera permission first when it is
     * missing. The trailing callback opens the image-only picker. Storing the screen in
     * pantallaVehiculos lets the launcher results below reach it.
     */
    private fun abrirVehiculosPropietario() {
        val coto = elegido ?: return
        val repo = repo ?: return
        val pantalla =
            PantallaVehiculos(this, repo.vehiculosPropietario(coto.id), {
                // If the camera permission is already granted, the camera opens directly.
                // Otherwise the permission launcher asks first and opens the camera on grant.
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) fotoVehiculo.launch(
                    null,
                ) else permisoFotoVehiculo.launch(Manifest.permission.CAMERA)
            }) {
                galeriaVehiculo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        pantalla.mostrar()
        pantallaVehiculos = pantalla
    }

    /**
     * TakePicturePreview returns a small Bitmap, or null when cancelled. It goes to whichever
     * vehicle screen was opened last.
     */
    private val fotoVehiculo =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) {
            pantallaVehiculos?.recibirFoto(it)
        }
    /**
     * PickVisualMedia returns a content Uri, or null when nothing was chosen. It is handed to the
     * last vehicle screen.
     */
    private val galeriaVehiculo =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) {
            pantallaVehiculos?.recibirGaleria(it)
        }
    /**
     * After the user answers the camera prompt, a grant starts the camera and a refusal only shows
     * a notice.
     */
    private val permisoFotoVehiculo =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) fotoVehiculo.launch(null) else notice("Fotografía", "Permite usar la cámara para tomar la fotografía del vehículo.")
        }
    private var pantallaMiembros: PantallaMiembros? = null

    /**
     * Opens members and credentials for the selected community. autorizado is true only for
     * TITULAR and ADMIN users, and a missing user gives false. Photo and gallery results reach the
     * screen through pantallaMiembros, as they do for vehicles.
     */
    private fun abrirMiembrosCredenciales() {
        val coto = elegido ?: return
        val repo = repo ?: return
        val autorizado = repo.usuario?.tipo in setOf("TITULAR", "ADMIN")
        val pantalla =
            PantallaMiembros(this, repo.miembrosCredenciales(coto.id), coto.id, autorizado, {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) fotoMiembro.launch(null) else permisoFotoMiembro.launch(Manifest.permission.CAMERA)
            }) { galeriaMiembro.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        pantalla.mostrar()
        pantallaMiembros = pantalla
    }

    /**
     * Photo results for the members screen. A cancelled capture arrives as null.
     */
    private val fotoMiembro =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) {
            pantallaMiembros?.recibirFoto(it)
        }
    private val galeriaMiembro =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) {
            pantallaMiembros?.recibirGaleria(it)
        }
    /**
     * Camera permission answer for the members screen. Only a grant launches the camera.
     */
    private val permisoFotoMiembro =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) fotoMiembro.launch(null) else notice("Fotografía", "Permite usar la cámara para tomar la fotografía.")
        }
    private var pantallaAdminDocumentos: PantallaAdminDocumentos? = null

    /**
     * Needs a selected coto, a repository and the connection id, because documents are requested
     * per community and connection. The callback opens the system document picker limited to text,
     * PDF, JPEG and PNG.
     */
    private fun abrirAdminDocumentos() {
        val coto = elegido ?: return
        val repo = repo ?: return
        val configuracion = cfg?.id ?: return
        val pantalla =
            PantallaAdminDocumentos(this, repo.documentosComunidad(coto.id, configuracion)) {
                archivoDocumento.launch(arrayOf("text/plain", "application/pdf", "image/jpeg", "image/png"))
            }
        pantalla.mostrar()
        pantallaAdminDocumentos = pantalla
    }

    /**
     * Read-only document list filtered by the category string, for example "REGLAMENTO" or
     * "ASAMBLEA".
     */
    private fun abrirDocumentosCoto(categoria: String) {
        val coto = elegido ?: return
        val repo = repo ?: return
        val configuracion = cfg?.id ?: return
        PantallaDocumentos(this, repo.documentosComunidad(coto.id, configuracion), categoria).mostrar()
    }

    /**
     * Opens the assemblies and voting screen for the selected community. It does nothing without a
     * coto or repository.
     */
    private fun abrirAsambleas() {
        val coto = elegido ?: return
        val repo = repo ?: return
        PantallaAsambleas(this, repo.asambleasComunidad(coto.id)).mostrar()
    }

    /**
     * OpenDocument returns the chosen Uri, or null. The result goes to the admin documents screen
     * opened last.
     */
    private val archivoDocumento =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) {
            pantallaAdminDocumentos?.recibir(it)
        }
    private val permisoTelefono =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) registrarTelefono() else notice("Teléfono BelveRa", "Las notificaciones están deshabilitadas. Actívalas para recibir llamadas.")
        }

    /**
     * Launched once by habilitarAvisos. On a grant it registers for push messages, and a refusal
     * is not reported.
     */
    private val permisoAvisos =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) TelefonoPush.registrar(this)
        }

    // Lee el QR de conexión, lo descifra y sólo acepta servidores protegidos de la nube compatible
    private val scanner =
        registerForActivityResult(ScanContract()) { resultado ->
            val contenido = resultado.contents ?: return@registerForActivityResult
            // Decryption, parsing and the host check run on the IO dispatcher inside job. A
            // protected connection must point to a host that RutaServidor accepts, and unprotected
            // ones are not checked. On success the result goes to connectSaved, which can start
            // its own job because job clears busy before calling done.
            job("Leyendo conexión…", {
                val texto = ConexionQrCrypto.desencriptar(contenido)
                val conexion = ConexionQrCrypto.interpretar(texto)
                require(!conexion.protegida || RutaServidor.esEasyCajaCloud(conexion.host)) {
                    "El servidor de este QR no corresponde a una nube EasyCaja compatible."
                }
                conexion
            }) { c -> connectSaved(c) }
        }

    /**
     * Starts as FuncionesComunidad.opcionales and is reset to it whenever the repository or coto
     * changes. home() filters the menu with this list until the community's own list arrives.
     */
    private var funcionesOcultas: List<String> = FuncionesComunidad.opcionales

    /**
     * Lazy because filesDir needs the activity's base context, which is not attached while
     * property initialisers run.
     */
    private val recibosGuardados by lazy { ReciboArchivoCache(File(filesDir, "recibos_guardados")) }

    /**
     * Asks for the notification permission at most once per install. The request is made only on
     * API 33 or later, when the permission is missing and no earlier request was recorded.
     */
    private fun habilitarAvisos() {
        val preferencias = getSharedPreferences("cotos_avisos", MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !preferencias.getBoolean("permiso_solicitado", false)
        ) {
            // The flag is written before launching, so a dismissed or refused prompt is never
            // shown again automatically.
            preferencias.edit().putBoolean("permiso_solicitado", true).apply()
            permisoAvisos.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    /**
     * Registers the phone feature for push and shows any message it reports, unless the activity
     * is already finishing.
     */
    private fun registrarTelefono() {
        TelefonoPush.registrar(this) { mensaje ->
            if (!isFinishing) notice("Teléfono BelveRa", mensaje)
        }
    }

    // ---------- ciclo de vida ----------

    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters. The intent is normalised first, then the vault, chat and saved
        // connection are loaded, then the first screen is built, and only then can a saved
        // connection start connecting.
        super.onCreate(savedInstanceState)
        // Normalised before anything else, so a later abrirAvisoPendiente sees the internal
        // action.
        normalizarIntentAviso()
        vault = Vault(this)
        chatCoto = ChatCoto(this, vault)
        cfg = vault.cargar()
        window.statusBarColor = Ui.dark
        window.navigationBarColor = Ui.bg

        // Routes the system back gesture to back(), which ignores it while a job is running.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = back()
            },
        )
        // connection() builds the first screen, including veil. It must run before connectSaved
        // because job() writes to veil.
        connection()
        // Si ya hay una conexión guardada, se conecta con ella de inmediato.
        cfg?.let { connectSaved(it) }
    }

    /**
     * When returning to the foreground on the home page with a session, home is rebuilt. This also
     * reloads hidden functions if their minute has passed.
     */
    override fun onResume() {
        super.onResume()
        // Al volver a primer plano se comprueba de inmediato si hay actualización.
        ActualizacionCoto.comprobar(this)
        if (page == "inicio" && repo?.usuario != null) home()
    }

    // Un toque en un aviso con la actividad ya abierta llega aquí en lugar de en onCreate.
    override fun onNewIntent(nuevoIntent: Intent) {
        // setIntent makes intent return the new one, so normalizarIntentAviso and
        // abrirAvisoPendiente read the tapped notice and not the launch intent.
        super.onNewIntent(nuevoIntent)
        setIntent(nuevoIntent)
        normalizarIntentAviso()
        abrirAvisoPendiente()
    }

    // Un aviso que llega como mensaje "#ec-coto-aviso:<coto>:<solicitud>" se
    // normaliza a la acción interna.
    private fun normalizarIntentAviso() {
        // An intent that already carries the internal action is left as it is.
        if (intent.action == "BELVERA_CASETA_AVISO") return
        val mensaje = intent.getStringExtra("mensaje").orEmpty()
        // Accepts a positive coto number without a leading zero, then a request id of 32 lowercase
        // hex digits or the hyphenated 8-4-4-4-12 form. The pattern is anchored only at the start,
        // so trailing text is ignored.
        val patron =
            Regex(
                "^#ec-coto-aviso:([1-9][0-9]*):" +
                    "((?:[0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}))",
            )
        // Messages that do not match leave the intent untouched, and nothing is opened later.
        val resultado = patron.find(mensaje) ?: return
        // The two captured groups become the extras coto and solicitud that abrirAvisoPendiente
        // reads.
        intent.action = "BELVERA_CASETA_AVISO"
        intent.putExtra("coto", resultado.groupValues[1])
        intent.putExtra("solicitud", resultado.groupValues[2])
    }

    /**
     * Opens a pending caseta notice only when no job is running, outside demo, with a signed-in
     * user and a selected coto. Otherwise it returns with the intent intact, so the call at the
     * end of home() can try again.
     */
    private fun abrirAvisoPendiente() {
        if (intent.action != "BELVERA_CASETA_AVISO" ||
            busy ||
            demo ||
            repo?.usuario == null ||
            elegido == null
        ) {
            return
        }
        // A missing or non-numeric coto gives null, which never equals the selected id and leads
        // to the other-community notice.
        val cotoNotificado = intent.getStringExtra("coto")?.toLongOrNull()
        val solicitud = intent.getStringExtra("solicitud").orEmpty()
        // El aviso se entrega una sola vez.
        intent.action = null
        intent.removeExtra("solicitud")
        intent.removeExtra("coto")
        if (cotoNotificado != elegido?.id) {
            notice(
                "Aviso de caseta",
                "El aviso corresponde a otra comunidad. Abre la sesión de esa comunidad para consultarlo.",
            )
            return
        }
        // The id is validated again because an intent that already had the internal action skipped
        // the pattern check in normalizarIntentAviso.
        if (!Regex("(?:[0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})").matches(solicitud)) return
        openCasetaNotices(solicitud)
    }

    /**
     * Stops the chat refresh loop, then closes the chat and the SQL manager on their own threads,
     * so the main thread does not wait for them.
     */
    override fun onDestroy() {
        chatLoop?.cancel()
        // The isInitialized check avoids touching chatCoto if onCreate ended before assigning it.
        if (::chatCoto.isInitialized) Thread { chatCoto.cerrar() }.start()
        Thread(manager::detener, "Coto-Cerrar-SQL").start()
        super.onDestroy()
    }

    // Refreshes the chat in the background every 45 seconds while the activity is alive.
    private fun iniciarChat() {
        // A second call while the loop is active is ignored, so only one refresh loop exists.
        if (chatLoop?.isActive == true) return
        // Launched in lifecycleScope, so the loop stops when the activity is destroyed. Each
        // refresh runs on the IO dispatcher.
        chatLoop = lifecycleScope.launch {
            while (isActive) {
                withContext(Dispatchers.IO) { refrescarChat(this@MainActivity) }
                delay(45_000L)
            }
        }
    }

    /**
     * Called only for configuration changes that the activity handles itself. It applies the same
     * width rule as screen(): a 720 dp column when the screen is wider than 760 dp, and full width
     * otherwise.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (::body.isInitialized) {
            body.layoutParams = LinearLayout.LayoutParams(
                if (newConfig.screenWidthDp > 760) d(720) else ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Rebuilds the whole window and sets it as content. The layout has a header with logo,
     * optional back button and settings button, an area chooser only on the reservations page, a
     * scrolling body, a footer with session mode and app version, and the veil on top. Views and
     * listeners from the previous screen are dropped. The title and subtitle become the first two
     * body items, and callers add everything else afterwards.
     */
    private fun screen(id: String, title: String, subtitle: String, canGoBack: Boolean = true) {
        page = id
        IdiomaCoto.pantalla(this, id)
        IdiomaCoto.proteger(subtitle)
        // FLAG_SECURE is cleared on every screen, so a screen that needs it must set it after
        // calling screen().
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        frame = FrameLayout(this).apply {
            setBackgroundColor(Ui.green); setPadding(Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3), Ui.dp(context, 3))
            // Pads the frame by 3 dp plus the system bars. The bottom uses the larger of the
            // navigation bar and the keyboard, so the footer stays above the keyboard. The insets
            // are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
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
            // The back button is shown only when canGoBack is true; home passes false.
            if (canGoBack) Ui.button(this@MainActivity, "‹ Volver", true) { back() }.also {
                it.contentDescription = "Volver"
                addView(it, LinearLayout.LayoutParams(d(95), d(44)))
            }
            Ui.button(this@MainActivity, "⋮", true) { mostrarConfiguracion(this@apply) }.also {
                it.contentDescription = "Configuración"
                addView(it, LinearLayout.LayoutParams(d(48), d(44)))
            }
        })
        // Only on the reservations page. Choosing an area in the dialog updates area and reloads
        // the month for it.
        if (id == "reservas") shell.addView(Ui.button(this, "Área: ${area?.nombre.orEmpty()} ▾", true) {
            DialogoTarjetas(this@MainActivity).setTitle("Selecciona el área común")
                .opcionesTarjetas(areas.map { it.nombre }.toTypedArray(), areas.indexOfFirst { it.id == area?.id }) { dialog, value ->
                    area = areas[value]; dialog.dismiss(); loadMonth()
                }
                .setNegativeButton("Volver", null).show()
        }.apply {
            contentDescription = "Área seleccionada: ${area?.nombre.orEmpty()}. Cambiar área"
        }, LinearLayout.LayoutParams(-1, d(52)))
        // isFillViewport lets short content fill the height. The body sits inside a horizontally
        // centred row so the width cap from onConfigurationChanged centres it.
        val scroll = ScrollView(this).apply { isFillViewport = true; clipToPadding = false }
        body = Ui.col(this).apply { setPadding(d(22), d(24), d(22), d(26)) }
        scroll.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(body, LinearLayout.LayoutParams(
                if (resources.configuration.screenWidthDp > 760) d(720) else ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        })
        shell.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        shell.addView(Ui.row(this).apply {
            setPadding(d(20), d(12), d(20), d(12)); setBackgroundColor(Color.WHITE)
            // The footer shows demo mode first, then the signed-in user with "Nube" or "Servidor
            // local" depending on cfg.protegida, and otherwise a generic line.
            val mode = when {
                demo -> "●  DEMOSTRACIÓN · sin datos reales"
                repo?.usuario != null -> "●  ${if (cfg?.protegida == true) "Nube" else "Servidor local"} · ${repo?.usuario?.nombre}"
                else -> "●  BelveRa · acceso con tu usuario"
            }
            addView(Ui.text(this@MainActivity, mode, 11f, Ui.muted), LinearLayout.LayoutParams(0, -2, 1f))
            addView(Ui.text(this@MainActivity, "v${packageManager.getPackageInfo(packageName, 0).versionName}", 11f, Ui.muted))
        })
        frame.addView(shell, FrameLayout.LayoutParams(-1, -1))
        // Nearly opaque white, clickable so touches do not reach the screen below, and hidden
        // until job() shows it.
        veil = Ui.col(this).apply {
            gravity = Gravity.CENTER; setPadding(d(30), d(30), d(30), d(30))
            setBackgroundColor(0xEDFFFFFF.toInt()); isClickable = true; visibility = View.GONE
        }
        frame.addView(veil, FrameLayout.LayoutParams(-1, -1))
        setContentView(frame)
        body.addView(Ui.text(this, title, 29f, Ui.ink, true))
        with(Ui) { body.item(Ui.text(this@MainActivity, subtitle, 15f, Ui.muted), 8) }
    }

    /**
     * Converts dp to pixels for this activity.
     */
    private fun d(v: Int) = Ui.dp(this, v)
    private fun label(text: String) {
        // Section labels are bold 13 sp muted text with 20 dp above.
        with(Ui) { body.item(Ui.text(this@MainActivity, text, 13f, Ui.muted, true), 20) }
    }
    private fun note(text: String, color: Int = Ui.muted) {
        with(Ui) { body.item(Ui.text(this@MainActivity, text, 13f, color), 12) }
    }
    /**
     * Title, message and button text are passed through IdiomaCoto.interfaz before showing, unlike
     * confirm().
     */
    private fun notice(title: String, text: String) = DialogoTarjetas(this)
        .setTitle(IdiomaCoto.interfaz(this, title)).setMessage(IdiomaCoto.interfaz(this, text)).setPositiveButton(IdiomaCoto.interfaz(this, "Entendido"), null).show()
    /**
     * action runs only from the positive button. "Volver" simply closes the dialog.
     */
    private fun confirm(title: String, text: String, positivo: String = "Sí, continuar", action: () -> Unit) {
        DialogoTarjetas(this).setTitle(title).setMessage(text)
            .setNegativeButton("Volver", null).setPositiveButton(positivo) { _, _ -> action() }.show()
    }

    /**
     * Runs work on the IO dispatcher behind the veil, then calls done on the main thread. Errors
     * are turned into a notice or a block screen. A call made while busy is ignored, and its
     * callbacks never run.
     */
    private fun <T> job(text: String, work: () -> T, done: (T) -> Unit) {
        if (busy) return
        busy = true
        veil.removeAllViews(); veil.addView(ProgressBar(this))
        Ui.item(veil, Ui.text(this, text, 17f, Ui.green, true), top = 18)
        // Keeps the screen on while the veil is visible, so long operations are not interrupted by
        // the display timing out.
        veil.keepScreenOn = true; veil.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val value = withContext(Dispatchers.IO) { work() }
                // If the activity is finishing or destroyed, the result is dropped without
                // touching any views.
                if (isFinishing || isDestroyed) return@launch
                // busy is cleared before done runs, so done can start another job, as the scanner
                // and connectSaved do.
                busy = false; veil.visibility = View.GONE
                // Exceptions thrown by done are caught by the handlers below as well and are shown
                // as a notice.
                done(value)
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation, for example when lifecycleScope ends, is not
                // shown as an error.
                throw error
            } catch (error: Exception) {
                if (isFinishing || isDestroyed) return@launch
                busy = false; veil.visibility = View.GONE
                // A suspended-access error hands control to VigilanciaAccesoCoto. The third
                // argument says whether the error is the employee-blocked subtype, and no notice
                // is shown.
                if (error is AccesoCotoSuspendido) {
                    VigilanciaAccesoCoto.bloquear(
                        this@MainActivity,
                        error.message.orEmpty(),
                        error is EmpleadoCotoBloqueadoException,
                    )
                    return@launch
                }
                // The raw message is cut to 400 characters so a long server error cannot flood the
                // dialog.
                val real = error.message?.take(400).orEmpty()
                // SQL errors show a generic translated sentence with the detail appended when it
                // is not blank. Other errors show their own message, or a generic fallback when it
                // is blank.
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
        // Back is ignored while a job is running. Home, login and the first connection screen
        // close the app, the receipt view returns to the account, and any other page returns home.
        if (busy) return
        when (page) {
            "inicio" -> finish()
            "login" -> finish()
            "conexion" -> if (repo?.usuario != null) home() else finish()
            "recibo-cuenta" -> openAccount()
            else -> home()
        }
    }

    /**
     * Unregisters push, drops the documents shortcut outside demo, deletes the saved credentials
     * and ends the repository session. A demo returns to the connection screen; a real session
     * stays connected and shows login.
     */
    private fun logout() {
        TelefonoPush.baja(this)
        if (!demo) EstrellaDocumentos.abrir = null
        vault.borrarAcceso()
        repo?.salir()
        elegido = null; areas = emptyList(); propiedades = emptyList(); cotos = emptyList()
        if (demo) { repo = null; demo = false; connection() } else login()
    }

    private fun scanConnection() {
        // Uses the app's own capture activity and reads only QR codes, with the beep off and the
        // orientation unlocked.
        val options = ScanOptions()
            .setCaptureActivity(QrCaptureActivity::class.java)
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("Escanea el QR de tu comunidad")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
        scanner.launch(options)
    }

    /**
     * Asks for the ten-digit connection code in a dialog. The code is exchanged on the IO
     * dispatcher for a connection, which then goes to connectSaved.
     */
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
        // The positive button's listener is replaced after the dialog is shown, so invalid input
        // keeps the dialog open with an error instead of closing it.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val code = input.text.toString().trim()
                // Exactly ten ASCII digits are required. For example, "123456789" gives the error
                // and "1234567890" continues.
                if (!code.matches(Regex("[0-9]{10}"))) {
                    input.error = "Escribe 10 dígitos"
                    return@setOnClickListener
                }
                dialog.dismiss()
                // The exchange sends the code together with chatCoto.licencia.
                job("Recuperando conexión…",
                    { ActivacionServidor().canjear(code, chatCoto.licencia) },
                    { conexion -> connectSaved(conexion) },
                )
            }
        }
        dialog.show()
    }

    /**
     * Builds the connection screen. The back button appears only when a user is signed in, so back
     * can return home; otherwise back closes the app.
     */
    private fun connection() {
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
        // The retry and delete options appear only when a connection is saved.
        val saved = cfg
        if (saved != null) {
            note("Tienes una conexión guardada.")
            Ui.item(body, Ui.button(this, "Reintentar conexión", secondary = true) {
                connectSaved(saved)
            })
            Ui.item(body, Ui.button(this, "Eliminar conexión", secondary = true) {
                confirm("Eliminar conexión", "Necesitarás escanear nuevamente el QR de tu comunidad.") {
                    // Deleting clears the vault, ends the session, stops the manager and resets
                    // all state before the screen is redrawn.
                    vault.borrar(); repo?.salir(); repo = null; manager.detener()
                    cfg = null; demo = false; elegido = null; connection()
                }
            })
        }
        Ui.item(body, Ui.button(this, "Explorar demostración", secondary = true) {
            // The demo signs into DemoSql with fixed sample credentials and selects the first
            // coto. demo is set only after that succeeds.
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
        // Starts a fresh manager on the IO dispatcher. Only after it connects is the current
        // session replaced, so a failed attempt leaves the previous connection working.
        job("Conectando con tu comunidad…", {
            val candidate = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(conservarEntreOperaciones = true)))
            // When iniciar fails, a recorded block is thrown as it is, and any other failure
            // becomes a message with the manager's last error and the host and port read from the
            // QR.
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
            // The connection is saved only after the manager has started.
            vault.guardar(c); candidate
        }) { candidate ->
            repo?.salir(); manager.detener()
            cfg = c; manager = candidate
            repo = CotoRepository(SqlServidor(manager), ZoneId.of(c.zonaHoraria))
            // Everything loaded for the previous connection is cleared so no screen shows data
            // from another community.
            demo = false; elegido = null; cotos = emptyList(); areas = emptyList(); propiedades = emptyList()
            iniciarChat()
            // The login screen is built first. If credentials are stored for this connection,
            // acceder then signs in over it automatically.
            login()
            vault.cargarAcceso(c)?.let { acceso ->
                acceder(acceso.nombre, acceso.clave, acceso.miembro, acceso.administracion)
            }
        }
    }

    /**
     * Signs in as resident, family member or administration, then loads the user's communities.
     * paso records the current step so an interrupted connection can name what failed.
     */
    private fun acceder(nombre: String, clave: String, miembro: Boolean, administracion: Boolean) {
        job("Abriendo tu comunidad…", {
            var paso = "comprobar usuario y clave"
            try {
                // repo is non-null here because acceder is only reached after connectSaved or from
                // the login screen of a live connection.
                if (administracion) repo!!.entrarAdministracion(nombre, clave)
                else repo!!.entrar(nombre, clave, miembro)
                paso = "cargar tu comunidad"
                val result = repo!!.cotos()
                // company is set from the first community's name, and the slogan is used when the
                // list is empty.
                company = result.firstOrNull()?.nombre ?: "Tu comunidad, más cerca"
                // Credentials are stored only after both sign-in and the coto query succeed, so
                // automatic sign-in never reuses rejected ones.
                cfg?.let { vault.guardarAcceso(it, nombre, clave, miembro, administracion) }
                result
            } catch (e: Exception) {
                // A cut connection is rewrapped as SqlMovilException, so job shows the generic
                // text plus this detail, which tells the user that rescanning is not needed.
                if (LecturaSqlRecuperable.esCorte(e)) throw SqlMovilException(
                    "No se pudo $paso porque se interrumpió la comunicación. " +
                        "Reintenta el acceso; no necesitas volver a escanear el QR.", e)
                throw e
            }
        }) {
            // Selects the first community, draws home, then asks for notification permission and
            // registers for push.
            cotos = it
            elegido = it.firstOrNull()
            home()
            habilitarAvisos()
            TelefonoPush.registrar(this)
            // Idioma y preferencias llegan aparte y no retrasan el inicio.
            Thread(
                { runCatching {
                    repo?.usuario?.let {
                        IdiomaCoto.preferencia(
                            this,
                            SqlServidor(manager),
                            it.titular,
                            it.nombre,
                        )
                    }
                } },
                "Coto-Acceso-Complementos",
            ).start()
        }
    }

    /**
     * The login form. The role spinner decides both the hint and the flags passed to acceder.
     */
    private fun login() {
        screen("login", "Acceso de residentes", "Escribe tu nombre o nombre fiscal y tu clave de acceso.")
        val tarjeta = Ui.card(this)
        val redActual = cfg
        tarjeta.addView(
            Ui.text(
                this,
                if (redActual?.protegida == true) {
                    "☁  Nube conectada"
                } else {
                    "●  Servidor local conectado"
                },
                17f,
                Ui.green,
                true,
            ),
        )
        Ui.item(body, tarjeta, 24)
        val fila = SelectorTarjetas(this)
        // Spinner positions are fixed: 0 for the main account holder, 1 for a family member and 2
        // for administration.
        fila.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(
                "Cliente titular",
                "Miembro de la familia",
                "Administración",
            ),
        )
        fila.setSelection(0)
        label("ENTRAR COMO")
        Ui.item(body, fila, 6, d(52))
        val nombre = Ui.input(this, "Nombre o nombre fiscal")
        val clave = Ui.input(this, "Tu clave de acceso")
        clave.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Position 2 switches the name hint to the administration e-mail; the other positions use
        // the name hint.
        fila.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                nombre.hint =
                    if (position == 2) "Correo de administración" else "Nombre o nombre fiscal"
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        label("NOMBRE REGISTRADO")
        Ui.item(body, nombre, 8)
        label("CLAVE DE ACCESO A APPS")
        Ui.item(body, clave, 8)
        Ui.item(body, Ui.button(this, "Entrar a BelveRa") {
            val nom = nombre.text.toString(); val pass = clave.text.toString()
            // CotoRules.validarAcceso checks the fields locally. Its message is shown and no
            // network call is made when it fails.
            runCatching { CotoRules.validarAcceso(nom, pass) }
                .onFailure { notice("Revisa tus datos", it.message ?: ""); return@button }
            // Position 1 sets miembro and position 2 sets administracion. Position 0 leaves both
            // false.
            acceder(nom, pass, fila.selectedItemPosition == 1, fila.selectedItemPosition == 2)
        }, 26)
        note("Usa la clave que te proporcionó la administración. No se distinguen mayúsculas y minúsculas.")
    }

    /**
     * Builds the green welcome card with the community logo on the right. The logo comes from a
     * one-minute cache or from a background query that only updates the card if the session and
     * community are unchanged.
     */
    private fun crearTarjetaComunidad(): LinearLayout {
        val tarjeta = Ui.card(this)
        tarjeta.background = Ui.shape(Ui.dark, d(22))
        val fila = Ui.row(this); fila.gravity = Gravity.CENTER_VERTICAL
        val col = Ui.col(this)
        Ui.item(col, Ui.text(this, "VIVE TU COMUNIDAD", 10f, 0xFFA3E4B5.toInt(), true).also { it.letterSpacing = 0.12f }, 0)
        Ui.item(col, Ui.text(this, "Tu comunidad, en tus manos.", 20f, Color.WHITE, true), 8)
        Ui.item(col, Ui.text(this, "Espacios e invitados, desde tu celular.", 13f, 0xFFD7EADB.toInt()), 8)
        fila.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        val contenedorLogo = FrameLayout(this).apply {
            background = Ui.shape(Color.WHITE, d(14))
            setPadding(d(8), d(8), d(8), d(8))
            // INVISIBLE keeps the logo's space while loading. mostrarLogo later makes it VISIBLE,
            // or GONE when there is no image.
            visibility = View.INVISIBLE
        }
        val logo = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Logo de ${elegido?.nombre ?: "tu comunidad"}"
        }
        contenedorLogo.addView(logo, FrameLayout.LayoutParams(-1, -1))
        fila.addView(contenedorLogo, LinearLayout.LayoutParams(0, d(160), 1f).apply {
            leftMargin = d(12)
        })
        tarjeta.addView(fila)
        val origen = repo
        val cotoId = elegido?.id
        // Demo mode and a missing session or coto never query, and the logo box collapses.
        if (demo || origen == null || cotoId == null) {
            mostrarLogo(logo, contenedorLogo, null)
            return tarjeta
        }
        // El logo guardado se reutiliza durante un minuto antes de volver a cargarlo.
        if (logoInicioRepo === origen && logoInicioCoto == cotoId &&
            System.currentTimeMillis() - logoInicioActualizado < 60_000L
        ) {
            mostrarLogo(logo, contenedorLogo, logoInicio)
            return tarjeta
        }
        // A stale cache for the same session is shown at once while the new query runs, to avoid
        // an empty box.
        if (logoInicioRepo === origen && logoInicioCoto == cotoId) {
            mostrarLogo(logo, contenedorLogo, logoInicio)
        }
        lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) { origen.logoComunidad(cotoId) }
            // The result is dropped if the repository or community changed during the query.
            if (repo !== origen || elegido?.id != cotoId) return@launch
            logoInicioRepo = origen
            logoInicioCoto = cotoId
            logoInicio = data
            logoInicioActualizado = System.currentTimeMillis()
            // The bitmap is cached in any case but painted only if the home page is still showing.
            if (page == "inicio") mostrarLogo(logo, contenedorLogo, data)
        }
        return tarjeta
    }

    private fun mostrarLogo(logo: ImageView, contenedor: FrameLayout, data: Bitmap?) {
        logo.setImageBitmap(data)
        // A null bitmap removes the box entirely instead of leaving an empty white frame.
        contenedor.visibility = if (data == null) View.GONE else View.VISIBLE
    }

    /**
     * Removes menu entries whose id FuncionesComunidad marks as hidden by the current
     * funcionesOcultas list.
     */
    private fun accesosVisibles(accesos: List<AccesoInicio>): List<AccesoInicio> =
        accesos.filter {
            FuncionesComunidad.visible(it.id, funcionesOcultas)
        }

    /**
     * Builds the home menu. Hidden functions are reloaded in the background when needed, the
     * documents shortcut is set, then the entry list is chosen by role: administrators get their
     * own list and return early, and residents get theirs plus shared entries. The final list is
     * filtered by hidden functions and drawn by InicioPersonalizable under a key per connection,
     * role and user.
     */
    private fun home() {
        val homeRepo = repo
        val homeCoto = elegido?.id
        // Refresh the visible functions when the repository or coto changed, or after a minute.
        if (!demo && homeRepo != null && homeCoto != null && !funcionesCargando &&
            (funcionesRepo !== homeRepo ||
                funcionesCoto != homeCoto ||
                System.currentTimeMillis() - funcionesHora > 60_000)
        ) {
            // A new repository or community resets to the default list at once, so another
            // community's settings are never applied while loading.
            if (funcionesRepo !== homeRepo ||
                funcionesCoto != homeCoto
            ) {
                funcionesOcultas = FuncionesComunidad.opcionales
            }
            funcionesCargando = true
            lifecycleScope.launch {
                val respuesta = withContext(Dispatchers.IO) {
                    runCatching { homeRepo.funcionesOcultas(homeCoto) }
                }
                // funcionesCargando is cleared before the staleness check, so a discarded result
                // does not block the next load.
                funcionesCargando = false
                if (repo !== homeRepo || elegido?.id != homeCoto) return@launch
                funcionesRepo = homeRepo
                funcionesCoto = homeCoto
                // The timestamp is written even when the query fails, so a failed load is retried
                // only after another minute.
                funcionesHora = System.currentTimeMillis()
                respuesta.onSuccess { funcionesOcultas = it }
                    .onFailure { Log.w("BelveRa", "No se pudieron consultar las funciones visibles") }
                // Repaint the home screen with the refreshed settings.
                if (page == "inicio") home()
            }
        }
        // Posted so the documents shortcut is shown after the new screen is laid out.
        window.decorView.post { EstrellaDocumentos.mostrar(this) }
        val cotoDocumentos = elegido
        val repoDocumentos = repo
        val servidorDocumentos = cfg?.id
        // The callback keeps the coto, repository and connection id read now, not values changed
        // later. It is null in demo mode or when any of them is missing.
        EstrellaDocumentos.abrir = if (!demo && cotoDocumentos != null &&
            repoDocumentos != null && servidorDocumentos != null) {
            { activity: ComponentActivity, titulo: String ->
                PantallaDocumentos(
                    activity,
                    repoDocumentos.documentosComunidad(cotoDocumentos.id, servidorDocumentos),
                    titulo
                ).mostrar(true)
            }
        } else null

        val usuario = repo?.usuario
        val nombreHogar = usuario?.nombre ?: "bienvenido"
        // Home has no back button; back from here closes the app.
        screen("inicio", "Hola, $nombreHogar", company, false)
        Ui.item(body, crearTarjetaComunidad(), 24)

        // The emergency widget is mounted only outside demo and only when community, connection
        // and user are all present.
        if (!demo) {
            val casaEmergencia = elegido
            val cfgEmergencia = cfg
            val usuarioEmergencia = repo?.usuario
            if (casaEmergencia != null && cfgEmergencia != null && usuarioEmergencia != null) {
                EmergenciasInicio.montar(
                    this,
                    body,
                    cfgEmergencia,
                    casaEmergencia.id,
                    usuarioEmergencia
                )
            }
        }

        if (elegido == null) {
            note("No se encontraron los datos de esta comunidad. La administración debe completar su registro.")
        } else {
            label("MI COMUNIDAD")
            Ui.item(
                body,
                Ui.text(this, elegido!!.nombre, 18f, Ui.ink, true),
                6
            )
        }

        // Entries are added in display order. Their ids are what accesosVisibles and
        // InicioPersonalizable work with.
        val accesos = mutableListOf<AccesoInicio>()
        accesos += AccesoInicio(
            "manual",
            "📖",
            "Manual de BelveRa",
            "Busca temas y aprende a usar la app."
        ) { startActivity(Intent(this@MainActivity, ManualCotoActivity::class.java)) }
        if (!demo) {
            accesos += AccesoInicio(
                "mejoras",
                "🏗",
                "Mejoras de mi comunidad",
                "Proyectos, avances y antes y después."
            ) {
                val casa = elegido
                val repositorio = repo
                if (casa != null && repositorio != null) {
                    PantallaMejoras(this, repositorio, casa.id).mostrar()
                }
            }
        }
        accesos += AccesoInicio(
            "soporte",
            "💬",
            "Soporte BelveRa",
            "Contactos y ayuda por WhatsApp."
        ) { startActivity(Intent(this@MainActivity, SoporteActivity::class.java)) }

        // The community accounting summary is offered to TITULAR and ADMIN users outside demo.
        if (!demo && repo?.usuario?.tipo in setOf("TITULAR", "ADMIN")) {
            accesos += AccesoInicio(
                "resumen-coto",
                "▤",
                "Resumen contable del coto",
                "Cobros, medios de pago, gastos y fondo de la comunidad."
            ) {
                val casa = elegido
                val repositorio = repo
                if (casa != null && repositorio != null) {
                    PantallaResumenCoto(this, repositorio, casa.id).mostrar()
                }
            }
        }

        // Administrators get management entries and return here, so none of the resident entries
        // below are added for them.
        if (repo?.usuario?.tipo == "ADMIN") {
            accesos += AccesoInicio(
                "miembros",
                "👥",
                "Miembros y personal",
                "Todas las casas del coto."
            ) { abrirMiembrosCredenciales() }
            accesos += AccesoInicio(
                "vehiculos",
                "🚗",
                "Vehículos del coto",
                "Administrar vehículos de las casas."
            ) { abrirVehiculosPropietario() }
            accesos += AccesoInicio(
                "avisos",
                "📣",
                "Avisos generales",
                "Avisos dirigidos a todo el coto."
            ) { openCasetaNotices() }
            accesos += AccesoInicio(
                "documentos-admin",
                "📚",
                "Administrar documentos",
                "Publicar reglamento y acuerdos."
            ) { abrirAdminDocumentos() }
            accesos += AccesoInicio(
                "reglamento",
                "📖",
                "Reglamento",
                "Consultar documentos oficiales."
            ) { abrirDocumentosCoto("REGLAMENTO") }
            accesos += AccesoInicio(
                "asamblea",
                "📋",
                "Acuerdos de asamblea",
                "Consultar acuerdos."
            ) { abrirDocumentosCoto("ASAMBLEA") }
            accesos += AccesoInicio(
                "votaciones",
                "🗳",
                "Asambleas y votaciones",
                "Convocatorias, votos y asistencia."
            ) { abrirAsambleas() }
            accesos += AccesoInicio(
                "telefono",
                "☎",
                "Teléfono del coto",
                "Llamar a las casas."
            ) {
                startActivity(Intent(this, TelefonoDirectorioActivity::class.java))
            }
            // Includes the ADMIN role so the administrator's layout is stored apart from the
            // resident layouts.
            val keyAdmin = "${cfg?.id}:ADMIN:${repo?.usuario?.id}"
            val visiblesAdmin = accesosVisibles(accesos)
            Ui.item(
                body,
                InicioPersonalizable(this, keyAdmin, visiblesAdmin).crear(),
                18
            )
            return
        }

        // Resident-only entries, none of which exist in demo because each needs a live server.
        if (!demo) {
            accesos += AccesoInicio(
                "abrir-acceso",
                "🔓",
                "Abrir acceso",
                "Elige una pluma o puerta y solicita su apertura directa."
            ) { abrirAccesoDirecto() }
            accesos += AccesoInicio(
                "apertura",
                "🚪",
                "Solicitar apertura",
                "Solicita autorización a caseta."
            ) { solicitarApertura() }
            accesos += AccesoInicio(
                "pases",
                "QR",
                "Pases temporales",
                "Invita y comparte un pase QR."
            ) { openQr() }
            if (repo?.usuario?.tipo == "TITULAR") {
                accesos += AccesoInicio(
                    "vehiculos",
                    "🚗",
                    "Mis vehículos",
                    "Autos y motos de tus casas."
                ) { abrirVehiculosPropietario() }
            }
            accesos += AccesoInicio(
                "reglamento",
                "📖",
                "Reglamento",
                "Consulta el reglamento de tu comunidad."
            ) { abrirDocumentosCoto("REGLAMENTO") }
            accesos += AccesoInicio(
                "asamblea",
                "📋",
                "Acuerdos de asamblea",
                "Documentos y resúmenes de acuerdos."
            ) { abrirDocumentosCoto("ASAMBLEA") }
            accesos += AccesoInicio(
                "votaciones",
                "🗳",
                "Asambleas y votaciones",
                "Convocatorias, votos y asistencia."
            ) { abrirAsambleas() }
            // Account holders manage their household's credentials; other users only see their own
            // credential.
            val tituloCredenciales = if (repo?.usuario?.tipo == "TITULAR") {
                "Miembros y credenciales"
            } else {
                "Mi credencial"
            }
            accesos += AccesoInicio(
                "miembros",
                "👥",
                tituloCredenciales,
                "Familia y personal de tu casa."
            ) { abrirMiembrosCredenciales() }
            accesos += AccesoInicio(
                "telefono",
                "☎",
                "Teléfono de caseta",
                "Llama o escribe a caseta y casas."
            ) {
                startActivity(Intent(this, TelefonoDirectorioActivity::class.java))
            }
            accesos += AccesoInicio(
                "avisos",
                "📣",
                "Avisos de caseta",
                "Llegadas y avisos de tu comunidad."
            ) { openCasetaNotices() }
            // The account statement is offered only to TITULAR users, and openAccountReceipt
            // enforces the same rule.
            if (repo?.usuario?.tipo == "TITULAR") {
                accesos += AccesoInicio(
                    "cuenta",
                    "▤",
                    "Estado de cuenta de mi casa",
                    "Cargos, abonos, saldos y recibos de mi propiedad."
                ) { openAccount() }
            }
        }
        // Reservations are the one data feature that also works in demo.
        accesos += AccesoInicio(
            "reservas",
            "▦",
            "Reservar área",
            "Consulta fechas y disponibilidad."
        ) { openReservations() }
        if (!demo) {
            accesos += AccesoInicio(
                "inmuebles",
                "🏠",
                "Bienes raíces",
                "Ventas y rentas."
            ) { startActivity(Intent(this, InmueblesComunidadActivity::class.java)) }
            accesos += AccesoInicio(
                "tecnicos",
                "📇",
                "Directorio",
                "Técnicos recomendados."
            ) {
                startActivity(Intent(this, ComunidadActivity::class.java).putExtra("tipo", "TECNICO"))
            }
            accesos += AccesoInicio(
                "servicios",
                "🛠",
                "Servicios BelveRa",
                "Cotiza servicios."
            ) { startActivity(Intent(this, ServiciosComunidadActivity::class.java)) }
            accesos += AccesoInicio(
                "vecinos",
                "🛍",
                "Entre vecinos",
                "Ofertas de tu comunidad."
            ) {
                startActivity(Intent(this, ComunidadActivity::class.java).putExtra("tipo", "VECINO"))
            }
        }
        // Stores layout preferences per connection, user type and user id, so two accounts on one
        // device keep separate home layouts.
        val key = "${cfg?.id}:${repo?.usuario?.tipo}:${repo?.usuario?.id}"
        val visibles = accesosVisibles(accesos)

        Ui.item(
            body,
            InicioPersonalizable(this, key, visibles).crear(),
            18
        )
        if (demo) note("Estás en una demostración. Los datos desaparecen al salir.")
        // A notice tapped before sign-in finished is opened now that home exists.
        abrirAvisoPendiente()
    }

    /**
     * Shows the settings list. The index passed to the callback maps to the fixed order of
     * opciones.
     */
    private fun mostrarConfiguracion(ancla: View) {
        val opciones = mutableListOf(
            "Conexión con mi comunidad",
            "Idioma",
            "Sonido de avisos",
            "Buscar actualizaciones",
            "Participar en emergencias",
            "Manual de BelveRa",
            "Tiempo para activar SOS"
        )
        // The eighth option, index 7, exists only with a session or in demo, so the "in 7..7"
        // branch is reachable only then.
        if (repo?.usuario != null || demo) opciones.add(if (demo) "Salir de la demostración" else "Cerrar sesión")
        DialogoTarjetas(this)
            .setTitle("Configuración")
            .opcionesTarjetas(opciones.toTypedArray()) { _, idx ->
                when (idx) {
                    0 -> connection()
                    1 -> IdiomaCoto.configurar(this)
                    2 -> AvisoCasetaPush.configurarSonido(this)
                    3 -> ActualizacionCoto.comprobar(this, true)
                    4 -> elegido?.let {
                        // Emergency preferences need a selected community and redraw home when
                        // they change.
                        PreferenciasEmergencia.mostrar(this, it.id) { home() }
                    }
                    5 -> startActivity(Intent(this, ManualCotoActivity::class.java))
                    6 -> TiempoPanico.elegir(this) { home() }
                    in 7..7 -> confirm("Cerrar sesión", "¿Quieres cerrar tu sesión?") { logout() }
                }
            }
            .setNegativeButton("Volver", null)
            .show()
    }

    /**
     * Loads the user's houses and the gates allowed for remote opening, then continues with the
     * door choice.
     */
    private fun abrirAccesoDirecto() {
        val coto = elegido ?: return
        job("Consultando accesos…", {
            val casas = repo!!.propiedades(coto.id)
            val accesos = repo!!.accesosApertura(coto.id)
            casas to accesos
        }) { (casas, accesos) ->
            if (casas.isEmpty() || accesos.isEmpty()) notice("Sin accesos disponibles", "Consulta a la administración de tu comunidad.") else if (casas.size == 1) {
                elegirPuerta(accesos, coto, casas.single())
            } else {
                DialogoTarjetas(this)
                    .setTitle("Elige tu casa")
                    .opcionesTarjetas(casas.map { "Casa ${it.numeroCasa.ifBlank { it.id.toString() }}" }.toTypedArray()) { _, i ->
                        elegirPuerta(accesos, coto, casas[i])
                    }
                    .setNegativeButton("Volver", null)
                    .show()
            }
        }
    }

    /**
     * Lets the user pick a door, confirms it, then stores an opening request and polls the server
     * for its outcome.
     */
    private fun elegirPuerta(
        accesos: List<AccesoApertura>,
        coto: Coto,
        propiedad: Propiedad
    ) {
        seleccionarPuertaApertura(accesos) { acceso ->
            confirm(
                "Abrir acceso",
                "${acceso.nombre}\nPuerta ${acceso.puerta}\nCasa ${propiedad.numeroCasa.ifBlank { propiedad.id.toString() }}",
                "Abrir"
            ) {
                // A random UUID identifies this request. The notice to caseta and every poll use
                // it.
                val id = UUID.randomUUID().toString()
                job(
                    "Enviando solicitud de apertura…",
                    {
                        chatCoto.mantener()
                        val computadoras = repo!!.computadorasSaludo()
                        // Without a registered caseta computer no request is stored, and job shows
                        // this message.
                        if (computadoras.isEmpty()) {
                            throw IllegalArgumentException("No hay una computadora de caseta configurada para recibir la solicitud.")
                        }
                        repo!!.solicitarApertura(
                            coto.id,
                            propiedad.id,
                            acceso,
                            chatCoto.jid,
                            id
                        )
                        // A failed chat notice is ignored, because the request is already stored
                        // and the polling below still reports its state.
                        runCatching { chatCoto.avisarApertura(id, computadoras) }
                        // Poll for up to 35 seconds while the order is still in progress.
                        var resultado = repo!!.resultadoApertura(coto.id, id)
                        // With a 700 ms pause and a 35 s limit, about fifty polls run at most
                        // before the last known state is returned.
                        val limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(35)
                        while (resultado.estado in listOf("PENDIENTE", "PROCESANDO", "ENVIANDO") &&
                            System.nanoTime() < limite
                        ) {
                            Thread.sleep(700)
                            resultado = repo!!.resultadoApertura(coto.id, id)
                        }
                        resultado
                    },
                    { resultado ->
                        mostrarResultadoApertura(coto.id, acceso, resultado)
                    }
                )
            }
        }
    }

    /**
     * Shows one large button per gate inside a scroll view. The scroll's height is capped once the
     * dialog is shown, and the chosen gate goes to seleccionar.
     */
    private fun seleccionarPuertaApertura(
        accesos: List<AccesoApertura>,
        seleccionar: (AccesoApertura) -> Unit
    ) {
        val contenido = Ui.col(this)
        contenido.setPadding(d(20), d(8), d(20), d(16))
        contenido.item(
            Ui.text(
                this,
                "Toca el botón del acceso que quieres abrir. Después podrás confirmar.",
                15f,
                Ui.muted
            ),
            top = 0
        )
        val lista = Ui.col(this)
        val scroll = ScrollView(this).apply {
            isFillViewport = false
            addView(lista)
        }
        contenido.item(scroll, top = 8)

        val dialogo = DialogoTarjetas(this)
            .setTitle("¿Qué puerta quieres abrir?")
            .setView(contenido)
            .setNegativeButton("Volver", null)
            .create()
        // The label is the gate name before " · ". If that label is just "Puerta N" for the same
        // door, the equipment name is used instead; for example "Puerta 2 · Norte" with puerta 2
        // shows the equipment name.
        accesos.forEach { acceso ->
            val textoEquipo = acceso.nombre.substringBefore(" · ").trim()
                .let { if (it.equals("Puerta ${acceso.puerta}", true)) acceso.equipo else it }
            val boton = Ui.button(
                this,
                "$textoEquipo\n${if (textoEquipo == acceso.equipo) "" else "${acceso.equipo}\n"}Puerta ${acceso.puerta}   ›",
                true
            ) {
                // The dialog closes before the callback, so the confirmation dialog opened by the
                // callback is not stacked on top of it.
                dialogo.dismiss()
                seleccionar(acceso)
            }.apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                textSize = 18f
                minHeight = d(100)
                setPadding(d(18), d(16), d(18), d(16))
                background = Ui.shape(Color.rgb(235, 246, 238), d(16), Ui.green)
                contentDescription = "Seleccionar $textoEquipo, equipo ${acceso.equipo}, puerta ${acceso.puerta}. Requiere confirmación."
            }
            lista.item(boton, top = 12)
        }
        // Cap the list height at 55% of the screen once the dialog is laid out.
        dialogo.setOnShowListener {
            // 55% of the display height. For example, on a 2 000-pixel-high display a list taller
            // than 1 100 px is limited to 1 100 px.
            val altura = (resources.displayMetrics.heightPixels * 0.55f).toInt()
            scroll.post {
                if (scroll.height > altura) {
                    val parametros = scroll.layoutParams
                    parametros.height = altura
                    scroll.layoutParams = parametros
                }
            }
        }
        dialogo.show()
    }

    /**
     * Shows the final or last known state of an opening. For states other than ACEPTADA and
     * DENEGADA it offers a manual re-check, which calls this method again with the new result.
     */
    private fun mostrarResultadoApertura(
        coto: Long,
        acceso: AccesoApertura,
        resultado: ResultadoApertura
    ) {
        val titulo = when (resultado.estado) {
            "ACEPTADA" -> "Orden aceptada por el equipo"
            "DENEGADA" -> "No se abrió el acceso"
            else -> "Apertura sin confirmar"
        }
        // An empty server detail is replaced by text saying that no automatic second opening will
        // be sent.
        val mensaje = resultado.detalle.ifBlank {
            "No se confirmó la respuesta de caseta. No se enviará otra apertura automáticamente."
        }
        val dialogo = DialogoTarjetas(this)
            .setTitle(titulo)
            .setMessage("${acceso.nombre} · Puerta ${acceso.puerta}\n\n$mensaje")
            .setNegativeButton("Cerrar", null)
        if (resultado.estado !in listOf("ACEPTADA", "DENEGADA")) {
            dialogo.setPositiveButton("Consultar resultado") { _, _ ->
                job("Consultando resultado…", { repo!!.resultadoApertura(coto, resultado.id) }) {
                    mostrarResultadoApertura(coto, acceso, it)
                }
            }
        }
        dialogo.show()
    }

    /**
     * Asks caseta for authorisation instead of opening directly. It uses the same house choice,
     * with the name shown when the house number is blank.
     */
    private fun solicitarApertura() {
        val coto = elegido ?: return
        job("Preparando solicitud…", { repo!!.propiedades(coto.id) }) { casas ->
            if (casas.size == 1) confirmarSolicitud(coto, casas.single()) else if (casas.isEmpty()) notice("Sin casa disponible", "Consulta a la administración.") else DialogoTarjetas(this)
                .setTitle("Elige tu casa")
                .opcionesTarjetas(casas.map { if (it.numeroCasa.isNotBlank()) "Casa ${it.numeroCasa}" else it.nombre }.toTypedArray()) { _, i ->
                    confirmarSolicitud(coto, casas[i])
                }
                .setNegativeButton("Volver", null).show()
        }
    }

    private fun confirmarSolicitud(coto: Coto, propiedad: Propiedad) {
        val nombre = if (propiedad.numeroCasa.isNotBlank()) "Casa ${propiedad.numeroCasa}" else propiedad.nombre
        confirm("Solicitar apertura", "$nombre\nSe enviará una solicitud a caseta para que autorice la apertura.", "Continuar") {
            // Opens the phone chat with caseta. casa 0L is sent as the destination, the user's
            // house goes in casa_propia, and the flag and draft text prefill the request.
            startActivity(
                Intent(this, TelefonoChatActivity::class.java)
                    .putExtra("coto", coto.id)
                    .putExtra("casa", 0L)
                    .putExtra("casa_propia", propiedad.id)
                    .putExtra("solicitud_apertura", true)
                    .putExtra("borrador", "Solicito autorización para abrir el acceso de $nombre, por favor.")
            )
        }
    }

    private fun feature(
        simbolo: String,
        titulo: String,
        descripcion: String,
        textoBoton: String,
        color: Int,
        accion: () -> Unit
    ) {
        val tarjeta = Ui.card(this)
        tarjeta.setPadding(d(16), d(16), d(16), d(16))
        val fila = Ui.row(this)
        val circulo = Ui.text(this, simbolo, 30f, color, true).apply {
            gravity = Gravity.CENTER
            background = Ui.shape(Color.rgb(235, 245, 237), d(16))
        }
        fila.addView(circulo, LinearLayout.LayoutParams(d(48), d(48)))
        val textos = Ui.text(this, titulo, 21f, Ui.ink, true).apply {
            setPadding(d(16), 0, 0, 0)
        }
        fila.addView(textos, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        tarjeta.addView(fila)
        tarjeta.item(Ui.text(this, descripcion, 14f, Ui.muted), top = 12)
        tarjeta.item(Ui.button(this, textoBoton) { accion() }.apply {
            background = Ui.shape(color, d(13))
        }, top = 14)
        body.item(tarjeta, top = 16)
    }

    /**
     * Loads caseta notices for one day, one month or the last 30 days. The default date is today
     * in the connection's zone. solicitud narrows the view to one notice, and the start time is
     * taken before the job so the displayed time includes the query.
     */
    internal fun openCasetaNotices(
        solicitud: String? = null,
        fecha: LocalDate = LocalDate.now(ZoneId.of(cfg?.zonaHoraria ?: "America/Mexico_City")),
        periodo: PeriodoAvisos = PeriodoAvisos.DIA,
        grupoInicial: String = "TODOS"
    ) {
        val coto = elegido ?: return
        val inicio = System.nanoTime()
        job("Consultando avisos de caseta…", {
            repo!!.avisosCaseta(coto.id, solicitud.orEmpty(), fecha, periodo)
        }) { avisos ->
            openCasetaNoticesCargados(inicio, periodo, solicitud, grupoInicial, fecha, coto, avisos)
        }
    }

    private fun openCasetaNoticesCargados(
        inicio: Long,
        periodo: PeriodoAvisos,
        solicitud: String?,
        grupo: String,
        fecha: LocalDate,
        coto: Coto,
        rows: List<Map<String, Any?>>,
    ) {
        // Elapsed nanoseconds become seconds, for example 840 000 000 ns gives 0.84.
        val segundos = (System.nanoTime() - inicio) / 1e9
        // The photo cache lives as long as these redraws, so switching tabs does not reload
        // photos.
        val fotos = LinkedHashMap<Long, Map<String, String>>()
        val prefs = getSharedPreferences("belvera_avisos_ocultos", Context.MODE_PRIVATE)
        // Hidden notices are kept per connection, user type and user id
        val claveOcultos = "${cfg?.id}:${repo?.usuario?.tipo}:${repo?.usuario?.id}"
        val ocultos = prefs.getStringSet(claveOcultos, emptySet()).orEmpty().toMutableSet()
        val seleccion = LinkedHashSet<String>()
        // Prune hidden ids only when the query returned the complete, unfiltered list
        if (periodo == PeriodoAvisos.TODOS && solicitud.isNullOrBlank() && rows.size < 100) {
            ocultos.retainAll(rows.map { texto(it, "id") }.toSet())
            prefs.edit().putStringSet(claveOcultos, ocultos).apply()
        }
        openCasetaNoticesMostrar(solicitud, fecha, periodo, rows, segundos, ocultos, seleccion, prefs, claveOcultos, fotos, coto, grupo)
    }

    /**
     * Draws the notices screen from the already loaded rows. Tabs, selection and hiding redraw by
     * calling this method again with the same lists and sets, without a new query. Changing the
     * date, period or "Actualizar" goes back through openCasetaNotices.
     */
    private fun openCasetaNoticesMostrar(
        solicitud: String?,
        fecha: LocalDate,
        periodo: PeriodoAvisos,
        avisos: List<Map<String, Any?>>,
        segundos: Double,
        ocultos: MutableSet<String>,
        seleccion: MutableSet<String>,
        prefs: SharedPreferences,
        claveOcultos: String,
        fotos: MutableMap<Long, Map<String, String>>,
        coto: Coto,
        grupo: String,
    ) {
        screen("avisos-caseta", "Mensajes de caseta", company)
        val context: Context = this
        with(Ui) {
            body.item(button(context, "🔔 Sonido de los avisos", true) { AvisoCasetaPush.configurarSonido(context) }, 8)
            val bar = row(context)
            // When a single notice is targeted, the date and period bar is hidden.
            if (!solicitud.isNullOrBlank()) bar.visibility = View.GONE
            // "Hoy" reloads with the default date and period but keeps the current group.
            bar.addView(button(context, "Hoy", true) { openCasetaNotices(grupoInicial = grupo) }, LinearLayout.LayoutParams(0, d(54), 1f))
            bar.addView(button(context, fecha.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), true) {
                // DatePickerDialog months are 0-based, hence month + 1 in the callback and
                // monthValue - 1 for the initial value.
                val picker = DatePickerDialog(context, { _, year, month, day ->
                    openCasetaNotices(null, LocalDate.of(year, month + 1, day), periodo, grupo)
                }, fecha.year, fecha.monthValue - 1, fecha.dayOfMonth)
                picker.show()
            }, LinearLayout.LayoutParams(0, d(54), 2f))
            // Spinner position i corresponds to PeriodoAvisos.values()[i], so the enum order must
            // match Día, Mes and Últimos 30 días.
            val rango = SelectorTarjetas(context).apply {
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("Día", "Mes", "Últimos 30 días"))
                setSelection(periodo.ordinal)
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                        val nuevo = PeriodoAvisos.values()[pos]
                        // The spinner reports its initial selection too, and the comparison stops
                        // that from reloading the screen endlessly.
                        if (nuevo != periodo) openCasetaNotices(null, fecha, nuevo, grupo)
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
            bar.addView(rango, LinearLayout.LayoutParams(0, d(54), 2f))
            body.item(bar, 12)
            val tituloRango = when (periodo) {
                PeriodoAvisos.DIA -> "Mensajes del ${fecha.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}"
                PeriodoAvisos.MES -> "Mensajes de ${fecha.format(DateTimeFormatter.ofPattern("MM/yyyy"))}"
                PeriodoAvisos.TODOS -> "Últimos 30 días"
            }
            // Locale.ROOT keeps a dot as decimal separator, for example "… · 12 · 0.84 s".
            note("$tituloRango · ${avisos.size} · %.2f s".format(Locale.ROOT, segundos))
            val tabs = row(context)
            // Tab switches only filter the loaded rows. The active group's button is drawn with
            // the secondary flag false, the others with true.
            listOf("TODOS" to "Todos", "GENERALES" to "Generales", "VISITAS" to "Visitas").forEach { (codigo, texto) ->
                val b = button(context, texto, codigo != grupo) {
                    openCasetaNoticesMostrar(solicitud, fecha, periodo, avisos, segundos, ocultos, seleccion, prefs, claveOcultos, fotos, coto, codigo)
                }
                tabs.addView(b, LinearLayout.LayoutParams(0, d(54), 1f))
            }
            if (solicitud.isNullOrBlank()) body.item(tabs, 12)
            body.item(button(context, "Actualizar mensajes") { openCasetaNotices(solicitud, fecha, periodo, grupo) }, 10)
            // The targeted notice was not among the rows returned for this session's community.
            if (!solicitud.isNullOrBlank() && avisos.none { texto(it, "solicitud") == solicitud }) {
                note("No se encontró este aviso en la comunidad de tu sesión actual.")
            }
            // When nothing came back, or the target is missing, connection-check and licence
            // buttons are offered to reach the server where caseta stored the notice.
            if (avisos.isEmpty() || (!solicitud.isNullOrBlank() && avisos.none { texto(it, "solicitud") == solicitud })) {
                body.item(button(context, "Revisar conexión del servidor", true) {
                    notice("Conexión de esta app", "${company}\n\n${cfg?.resumen ?: ""}\n\nDebe ser la misma conexión donde caseta guardó el aviso.")
                }, 10)
                body.item(button(context, "Leer licencia · conectar al servidor correcto", true) { leerLicencia() }, 8)
            }
            val vistos = avisos.filter { texto(it, "id") !in ocultos && (solicitud.isNullOrBlank() || texto(it, "solicitud") == solicitud) && (grupo == "TODOS" || texto(it, "categoria") == grupo) }
            if (!solicitud.isNullOrBlank()) {
                body.item(button(context, "Ver bandeja de mensajes", true) { openCasetaNotices() }, 10)
            }
            if (vistos.isEmpty()) note("No hay mensajes de este grupo para tu casa en esta comunidad.")
            note("Se conservan 30 días. Se muestran hasta 100 avisos por consulta.")
            val acciones = row(context)
            val todos = CheckBox(context).apply {
                text = "Seleccionar todos"
                setOnCheckedChangeListener { _, marcado -> if (marcado) seleccion.addAll(vistos.map { texto(it, "id") }) else seleccion.removeAll(vistos.map { texto(it, "id") }); openCasetaNoticesMostrar(solicitud, fecha, periodo, avisos, segundos, ocultos, seleccion, prefs, claveOcultos, fotos, coto, grupo) }
                // Set the initial state without firing the listener
                setOnCheckedChangeListener(null)
                isChecked = vistos.isNotEmpty() && vistos.all { texto(it, "id") in seleccion }
                setOnCheckedChangeListener { _, marcado -> if (marcado) seleccion.addAll(vistos.map { texto(it, "id") }) else seleccion.removeAll(vistos.map { texto(it, "id") }); openCasetaNoticesMostrar(solicitud, fecha, periodo, avisos, segundos, ocultos, seleccion, prefs, claveOcultos, fotos, coto, grupo) }
            }
            acciones.addView(todos, LinearLayout.LayoutParams(0, d(54), 1f))
            // Marked ids join the hidden set, which is stored per user under claveOcultos; the
            // selection is then cleared and the screen redrawn.
            acciones.addView(button(context, "🗑 Quitar marcados", true) {
                ocultos.addAll(seleccion)
                prefs.edit().putStringSet(claveOcultos, ocultos).apply()
                seleccion.clear()
                openCasetaNoticesMostrar(solicitud, fecha, periodo, avisos, segundos, ocultos, seleccion, prefs, claveOcultos, fotos, coto, grupo)
            }, LinearLayout.LayoutParams(0, d(54), 1f))
            body.item(acciones, 12)
            var enfoque: (() -> Unit)? = null
            vistos.forEach { a ->
                val card = card(context)
                val check = CheckBox(context).apply {
                    text = "Seleccionar aviso"
                    isChecked = texto(a, "id") in seleccion
                    setOnCheckedChangeListener { _, marcado -> if (marcado) seleccion += texto(a, "id") else seleccion -= texto(a, "id") }
                }
                card.addView(check)
                val esEste = texto(a, "solicitud") == solicitud && !solicitud.isNullOrBlank()
                // The targeted notice gets a light green background.
                if (esEste) card.background = shape(0xFFE0F1E6.toInt(), d(18))
                card.addView(text(context, texto(a, "titulo").uppercase(Locale.ROOT), 20f, ink, true))
                // idpropiedad "0" marks a notice for the whole community; any other value shows
                // the house number.
                val casa = if (texto(a, "idpropiedad") == "0") "TODA LA COMUNIDAD" else "CASA ${texto(a, "casa").uppercase(Locale.ROOT)}"
                card.item(text(context, "${texto(a, "alias_caseta")} · ${texto(a, "categoria")} · $casa", 12f, green, true), 8)
                card.item(text(context, texto(a, "creado"), 13f, muted), 6)
                card.item(text(context, texto(a, "mensaje"), 17f, ink), 12)
                // Only notices linked to a positive event id offer photos.
                val evento = texto(a, "idevento").toLongOrNull() ?: 0L
                if (evento > 0L) {
                    val fotoBox = col(context)
                    card.item(fotoBox, 12)
                    val clave = texto(a, "id").toLong()
                    // Loads photos on a plain thread, caching them per notice id with getOrPut,
                    // and paints them on the UI thread.
                    val cargarFotos: () -> Unit = {
                        thread {
                            val lista = fotos.getOrPut(clave) { repo!!.fotosAvisoCaseta(coto.id, clave) }
                            runOnUiThread {
                                fotoBox.removeAllViews()
                                pintarFotos(fotoBox, this@MainActivity, lista)
                            }
                        }
                    }
                    card.item(button(context, "Ver fotografías") { cargarFotos() }, 12)
                    // The targeted notice's photos are loaded automatically once the list is
                    // built.
                    if (esEste) enfoque = cargarFotos
                }
                body.item(card, 12)
            }
            body.item(button(context, "Volver a mi comunidad", true) { home() }, 16)
            enfoque?.invoke()
        }
    }

    private fun elegirFecha(
        activity: MainActivity,
        actual: LocalDate,
        periodo: PeriodoAvisos,
        grupoInicial: String
    ) =
        DatePickerDialog(
            activity,
            { _, year, month0, day ->
                activity.openCasetaNotices(null, LocalDate.of(year, month0 + 1, day), if (periodo == PeriodoAvisos.TODOS) PeriodoAvisos.DIA else periodo, grupoInicial)
            },
            actual.year,
            actual.monthValue - 1,
            actual.dayOfMonth
        ).show()

    private fun reabrirAvisos(
        estadoRespuesta: String,
        activity: MainActivity,
        coto: String,
        fecha: LocalDate,
        periodo: PeriodoAvisos,
        candidatos: List<Map<String, Any?>>,
        totalGeneral: Double,
        pendientes: MutableSet<String>,
        validandoIds: MutableSet<String>,
        prefs: android.content.SharedPreferences,
        ocultosKey: String,
        respuestas: Map<String, String>,
        activeCoto: Coto
    ) = openCasetaNoticesMostrar(
        null, fecha, periodo, candidatos, totalGeneral, pendientes,
        validandoIds, prefs, ocultosKey, LinkedHashMap(), activeCoto, estadoRespuesta
    )

    private fun seleccionarTodos(
        pendientes: MutableSet<String>,
        candidatos: List<Map<String, Any?>>,
        estadoRespuesta: String,
        activity: MainActivity,
        coto: String,
        fecha: LocalDate,
        periodo: PeriodoAvisos,
        visibles: List<Map<String, Any?>>,
        totalGeneral: Double,
        validandoIds: MutableSet<String>,
        prefs: android.content.SharedPreferences,
        ocultosKey: String,
        respuestas: Map<String, String>,
        activeCoto: Coto,
        btn: CompoundButton,
        checked: Boolean
    ) {
        pendientes.clear()
        if (checked) {
            pendientes.addAll(candidatos.map { texto(it, "id") })
        }
        reabrirAvisos(
            estadoRespuesta, activity, coto, fecha, periodo, visibles, totalGeneral,
            validandoIds, pendientes, prefs, ocultosKey, respuestas, activeCoto
        )
    }

    private fun alternarTodos(
        pendientes: MutableSet<String>,
        candidatos: List<Map<String, Any?>>,
        estadoRespuesta: String,
        activity: MainActivity,
        coto: String,
        fecha: LocalDate,
        periodo: PeriodoAvisos,
        visibles: List<Map<String, Any?>>,
        totalGeneral: Double,
        validandoIds: MutableSet<String>,
        prefs: android.content.SharedPreferences,
        ocultosKey: String,
        respuestas: Map<String, String>,
        activeCoto: Coto,
        btn: CompoundButton,
        checked: Boolean
    ) {
        pendientes.clear()
        if (checked) {
            pendientes.addAll(candidatos.map { texto(it, "id") })
        }
        reabrirAvisos(
            estadoRespuesta, activity, coto, fecha, periodo, visibles, totalGeneral,
            validandoIds, pendientes, prefs, ocultosKey, respuestas, activeCoto
        )
    }

    private fun confirmarQuitar(
        pendientes: MutableSet<String>,
        activity: MainActivity,
        validandoIds: MutableSet<String>,
        prefs: android.content.SharedPreferences,
        ocultosKey: String,
        estadoRespuesta: String,
        coto: String,
        fecha: LocalDate,
        periodo: PeriodoAvisos,
        candidatos: List<Map<String, Any?>>,
        totalGeneral: Double,
        respuestas: Map<String, String>,
        activeCoto: Coto
    ) {
        if (pendientes.isEmpty()) {
            Toast.makeText(activity, "Selecciona uno o varios avisos", Toast.LENGTH_SHORT).show()
        } else {
            activity.confirm(
                "Quitar de mi bandeja",
                "¿Quitar ${pendientes.size} aviso(s) de tu bandeja?"
            ) {
                quitarAvisos(
                    validandoIds, pendientes, prefs, ocultosKey, estadoRespuesta, activity,
                    coto, fecha, periodo, candidatos, totalGeneral, respuestas, activeCoto
                )
            }
        }
    }

    // Moves the selected notices into the hidden set stored in preferences, then redraws the inbox.
    private fun quitarAvisos(
        pendientes: MutableSet<String>,
        validandoIds: MutableSet<String>,
        prefs: android.content.SharedPreferences,
        ocultosKey: String,
        estadoRespuesta: String,
        activity: MainActivity,
        coto: String,
        fecha: LocalDate,
        periodo: PeriodoAvisos,
        candidatos: List<Map<String, Any?>>,
        totalGeneral: Double,
        respuestas: Map<String, String>,
        activeCoto: Coto
    ) {
        pendientes.addAll(validandoIds)
        prefs.edit().putStringSet(ocultosKey, pendientes).apply()
        validandoIds.clear()
        reabrirAvisos(
            estadoRespuesta, activity, coto, fecha, periodo, candidatos, totalGeneral,
            pendientes, validandoIds, prefs, ocultosKey, respuestas, activeCoto
        )
    }

    private fun alMarcarAviso(
        pendientes: MutableSet<String>,
        registro: Map<String, Any?>,
        btn: CompoundButton,
        checked: Boolean
    ) {
        if (checked) pendientes.add(texto(registro, "id")) else pendientes.remove(texto(registro, "id"))
    }

    /**
     * Clears the box and shows either an empty message or each labelled photo in order. Entries
     * that are not valid Base64 or not a decodable image are skipped without a label.
     */
    private fun pintarFotos(box: LinearLayout, activity: MainActivity, fotos: Map<String, String>) {
        box.removeAllViews()
        if (fotos.isEmpty()) {
            Ui.item(
                box,
                Ui.text(activity, "No hay fotografías disponibles para este registro.", 13f, Ui.muted),
                6
            )
            return
        }
        fotos.forEach { (etiqueta, imagen) ->
            // Photos arrive Base64-encoded; entries that fail to decode are skipped.
            val imageBytes = runCatching { Base64.decode(imagen, Base64.DEFAULT) }.getOrNull()
            val bitmap = imageBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (bitmap != null) {
                Ui.item(
                    box,
                    Ui.text(activity, etiqueta.uppercase(), 14f, Ui.green, true),
                    12
                )
                val visor = ImageView(activity).apply {
                    setImageBitmap(bitmap)
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = etiqueta
                }
                Ui.item(
                    box,
                    visor,
                    8
                )
            }
        }
    }

    private fun mostrarFotos(
        cache: MutableMap<Long, Map<String, String>>,
        avisoId: Long,
        activity: MainActivity,
        box: LinearLayout,
        activeCoto: Coto
    ) {
        val actuales = cache[avisoId]
        if (actuales != null) {
            pintarFotos(box, activity, actuales)
            return
        }
        activity.job(
            text = "Consultando fotografías de la visita…",
            work = { activity.repo!!.fotosAvisoCaseta(activeCoto.id, avisoId) },
            done = { fotos ->
                cache[avisoId] = fotos
                pintarFotos(box, activity, fotos)
            }
        )
    }


    /**
     * Reads an amount field as BigDecimal. Blank or non-numeric text counts as zero, for example
     * "" gives 0.
     */
    private fun importeCuenta(registro: Map<String, Any?>, campo: String): BigDecimal =
        texto(registro, campo).toBigDecimalOrNull() ?: BigDecimal.ZERO

    /**
     * Formats with the es-MX currency format.
     */
    private fun dineroCuenta(valor: BigDecimal): String =
        NumberFormat.getCurrencyInstance(es).format(valor)

    /**
     * One label and amount line. destacado enlarges both and makes them bold.
     */
    private fun filaCuenta(
        caja: LinearLayout,
        concepto: String,
        valor: BigDecimal,
        destacado: Boolean = false
    ) {
        val fila = Ui.row(this)
        fila.addView(
            Ui.text(
                this, concepto, if (destacado) 18f else 15f,
                Ui.ink, destacado
            ),
            LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1f
            )
        )
        fila.addView(
            Ui.text(
                this, dineroCuenta(valor), if (destacado) 20f else 15f,
                Ui.green, destacado
            )
        )
        Ui.item(caja, fila, 10)
    }

    /**
     * Shows the already loaded statement as a wide table without a new query. A horizontal scroll
     * lets all seven columns fit.
     */
    private fun abrirCuentaContable(cuenta: CuentaPropietario) {
        screen("estado-cuenta", "Estado de cuenta contable", company)
        Ui.item(
            body,
            Ui.button(this, "Ver resumen y recibos", true) { openAccount() },
            10
        )
        val desplazamiento = HorizontalScrollView(this)
        val tabla = Ui.col(this)

        // Adds one table row; the header row is highlighted.
        fun fila(caja: LinearLayout, campos: List<String>, encabezado: Boolean = false) {
            val renglon = Ui.row(this)
            campos.forEach { campo ->
                renglon.addView(
                    Ui.text(this, campo, 13f, if (encabezado) Ui.green else Ui.ink, encabezado),
                    LinearLayout.LayoutParams(136, WRAP_CONTENT).apply {
                        marginEnd = 5
                    }
                )
            }
            caja.addView(renglon)
        }

        // Header captions are plural, while the data keys read below are Descuento and Abono.
        fila(tabla, listOf("Casa", "Periodo", "Cuota", "Recargos", "Descuentos", "Abonos", "Saldo"), true)
        cuenta.meses.forEach { item ->
            fila(
                tabla,
                listOf(
                    texto(item, "Casa"), texto(item, "Mes")
                ) + listOf("Cuota", "Recargos", "Descuento", "Abono", "Saldo").map { campo ->
                    NumberFormat.getCurrencyInstance(
                        Locale("es", "MX")
                    ).format(importeCuenta(item, campo))
                }
            )
        }
        desplazamiento.addView(tabla)
        Ui.item(body, desplazamiento, 12)
        if (cuenta.meses.isEmpty()) note("No hay movimientos registrados.")
    }

    /**
     * Queries the statement, then draws a summary card and one card per month with its amounts and
     * receipt buttons.
     */
    private fun openAccount() {
        val coto = elegido ?: return
        job(
            text = "Consultando tu estado de cuenta…",
            work = { repo!!.estadoCuenta(coto.id) },
            done = { cuenta ->
                screen("estado-cuenta", "Mi estado de cuenta", company)
                Ui.item(
                    body,
                    Ui.button(this, "Actualizar estado de cuenta") {
                        openAccount()
                    },
                    12
                )
                Ui.item(
                    body,
                    Ui.button(this, "Ver estado de cuenta contable") {
                        abrirCuentaContable(cuenta)
                    },
                    10
                )
                val resumen = Ui.card(this)
                var saldoPendiente = BigDecimal.ZERO
                cuenta.meses.forEach { item ->
                    val saldo = importeCuenta(item, "Saldo")
                    // The pending balance is the sum of every month's Saldo, so negative months
                    // reduce it; for example 100 and -50 give 50.
                    saldoPendiente = saldoPendiente.add(saldo)
                }
                resumen.addView(
                    Ui.text(
                        this, "RESUMEN DE TU CUENTA", 14f, Ui.green,
                        true
                    )
                )
                filaCuenta(resumen, "Saldo pendiente", saldoPendiente, destacado = true)
                filaCuenta(resumen, "Saldo a favor disponible", cuenta.saldoFavor)
                Ui.item(body, resumen, 14)
                if (cuenta.meses.isEmpty()) {
                    note(
                        "Aún no tienes movimientos registrados. Si esperabas ver un cargo, consulta a la administración."
                    )
                }
                cuenta.meses.forEach { item ->
                    val tarjetaMes = Ui.card(this)
                    val saldo = importeCuenta(item, "Saldo")
                    tarjetaMes.addView(
                        Ui.text(
                            this,
                            texto(item, "Mes"),
                            19f,
                            Ui.ink,
                            true
                        )
                    )
                    val filaCasa = Ui.row(this)
                    filaCasa.addView(Ui.text(this, "Casa", 15f, Ui.muted))
                    filaCasa.addView(Ui.text(this, "  ${texto(item, "Casa")}", 15f, Ui.muted))
                    Ui.item(tarjetaMes, filaCasa, 8)
                    filaCuenta(
                        tarjetaMes,
                        "Cuota",
                        importeCuenta(item, "Cuota")
                    )
                    filaCuenta(
                        tarjetaMes,
                        "Cargos adicionales",
                        importeCuenta(item, "Recargos")
                    )
                    filaCuenta(
                        tarjetaMes,
                        "Descuentos y bonificaciones",
                        importeCuenta(item, "Descuento")
                    )
                    filaCuenta(
                        tarjetaMes,
                        "Pagos registrados",
                        importeCuenta(item, "Abono")
                    )
                    filaCuenta(
                        tarjetaMes,
                        if (saldo.signum() > 0) "Pendiente" else "Sin saldo pendiente",
                        saldo,
                        destacado = true
                    )
                    // FolioUnico holds a comma-separated list of receipt folios; empty placeholders are skipped.
                    val folios = texto(item, "FolioUnico")
                        .split(',')
                        .map(String::trim)
                        .filter { folio ->
                            folio.isNotBlank() && folio != "{}" && folio != "null"
                        }
                        .distinct()
                    // For example "A1, A1, {}, null" yields one button for A1.
                    folios.forEach { folio ->
                        Ui.item(
                            tarjetaMes,
                            Ui.button(this, "Ver recibo", true) {
                                openAccountReceipt(coto.id, folio)
                            },
                            10
                        )
                        Ui.item(tarjetaMes, Ui.text(this, folio, 12f, Ui.muted), 2)
                    }
                    Ui.item(body, tarjetaMes, 14)
                }
                note(
                    "Los movimientos y recibos corresponden a lo registrado por la administración. El saldo a favor se utiliza en próximos cobros; no es un descuento adicional."
                )
            }
        )
    }

    /**
     * Loads areas, houses and the server's date together, resets the calendar to the server's
     * month and keeps the previous area when it still exists.
     */
    private fun openReservations() {
        val cotoSeleccionado = elegido ?: run {
            notice(
                "Datos de la comunidad pendientes",
                "La conexión está establecida, pero aún no se han cargado los datos de la comunidad. Vuelve a entrar o consulta a la administración.",
            )
            return
        }
        job("Buscando áreas y propietarios…", {
            val cliente = repo!!
            Triple(cliente.areas(cotoSeleccionado.id), cliente.propiedades(cotoSeleccionado.id), cliente.hoy())
        }) { (a, p, h) ->
            areas = a
            propiedades = p
            hoy = h
            fecha = h
            mes = h.withDayOfMonth(1)
            if (a.isEmpty()) {
                notice("Aún no hay áreas", "La administración todavía no ha habilitado áreas para reservar.")
            } else {
                // Keep the previously selected area when it is still available
                area = area?.let { anterior ->
                    a.find { it.id == anterior.id }
                } ?: a.first()
                loadMonth()
            }
        }
    }

    /**
     * Queries the selected area's reservations for mes and redraws the calendar. It does nothing
     * without a coto or area.
     */
    private fun loadMonth() {
        val cotoSeleccionado = elegido ?: return
        val areaSeleccionada = area ?: return
        job("Consultando disponibilidad…", { repo!!.mes(cotoSeleccionado.id, areaSeleccionada.id, mes) }) { resultado ->
            reservas = resultado
            calendar()
        }
    }

    /**
     * Opens a receipt as an HTML file for TITULAR users only. It uses, in order, the signed cache,
     * an older shared copy whose visible text matches the receipt's signature, or a freshly built
     * receipt that is then cached.
     */
    private fun openAccountReceipt(coto: Long, folio: String) {
        val local = cfg ?: return
        val cliente = repo ?: return
        val usuario = cliente.usuario
        if (usuario == null || usuario.tipo != "TITULAR") return
        val idioma = IdiomaCoto.contenido(this)
        // Characters outside letters, digits, underscore and hyphen become underscores, for
        // example "F-12/3" becomes "F-12_3".
        val nombreArchivo = "Recibo-${folio.replace(Regex("[^A-Za-z0-9_-]"), "_")}-$idioma.html"
        // The NUL-joined identity ties a cached file to this connection, user, house, coto, folio
        // and language, so it is never served to another account.
        val identidadCotoOriginal = listOf(
            local.id,
            local.tipo,
            local.host.lowercase(),
            local.puerto.toString(),
            local.grupo.toString(),
            local.baseDatos,
            usuario.tipo,
            usuario.id.toString(),
            usuario.titular.toString(),
            usuario.propiedad.toString(),
            coto.toString(),
            folio,
            idioma,
        ).joinToString("\u0000")
        // Uppercases and collapses whitespace, for example " a  b " gives "A B", so names compare
        // the same way as the visible HTML.
        fun normalizarTexto(value: String): String =
            value.uppercase().replace(Regex("\\s+"), " ").trim()
        job("Abriendo recibo guardado…", {
            recibosGuardados.leer(identidadCotoOriginal, nombreArchivo)?.let {
                return@job ArchivoReciboListo(it)
            }

            // An older cached copy is reused only if its visible text matches the receipt's signature
            val antiguoSinFirma = File(
                File(cacheDir, "recibos_compartidos"),
                nombreArchivo,
            )
            // Only non-empty files up to 7 000 000 bytes are considered.
            if (antiguoSinFirma.isFile && antiguoSinFirma.length() in 1L..7_000_000L) {
                val firma = repo!!.firmaReciboGuardado(coto, folio)
                val htmlOriginal = antiguoSinFirma.readText(Charsets.UTF_8)
                val htmlVisible = Html.fromHtml(htmlOriginal, Html.FROM_HTML_MODE_LEGACY).toString()
                    .uppercase()
                    .replace(Regex("\\s+"), " ")
                val empresaOriginal = normalizarTexto(texto(firma, "empresa"))
                val poseedores = listOf(texto(firma, "nombrefactura"), texto(firma, "nombre"))
                    .map(::normalizarTexto)
                    .filter { it.length >= 3 }
                // The old copy must show the folio, a company name of at least three characters
                // and one of the holder names before it is trusted and moved into the cache.
                val coincide = normalizarTexto(folio) in htmlVisible &&
                    empresaOriginal.length >= 3 &&
                    empresaOriginal in htmlVisible &&
                    poseedores.any { it in htmlVisible }
                if (coincide) {
                    recibosGuardados.guardar(
                        identidadCotoOriginal,
                        nombreArchivo,
                        htmlOriginal,
                    )?.let { return@job ArchivoReciboListo(it) }
                }
            }

            // The repository supplies the receipt's location, and the data lambda is passed for
            // ReciboCartaMovil to use.
            val recibo = ReciboCartaMovil.obtener(
                this,
                repo!!.ubicacionReciboCarta(coto, folio),
                idioma,
            ) { repo!!.datosReciboCarta(coto, folio) }
            ArchivoReciboListo(
                recibosGuardados.guardar(
                    if (recibo.aviso.isBlank()) {
                        // A receipt returned with a notice is stored under an identity ending in
                        // "|original-sin-traducir". The lookup at the top never matches that
                        // identity, so the next open fetches the receipt again.
                        identidadCotoOriginal
                    } else {
                        "$identidadCotoOriginal|original-sin-traducir"
                    },
                    nombreArchivo,
                    recibo.html,
                ),
                recibo.aviso,
            )
        }) { recibo ->
            if (recibo.aviso.isNotBlank()) {
                Toast.makeText(this, recibo.aviso, Toast.LENGTH_LONG).show()
            }
            // Any notice is shown as a toast, then the file opens through ReciboNavegadorService.
            ReciboNavegadorService.abrir(this, recibo.archivo)
        }
    }

    /**
     * Draws the month grid from reservas and the detail card for fecha. Changing the day only
     * redraws, while changing the month or area queries again.
     */
    private fun calendar() {
        screen("reservas", "Reserva tu espacio", elegido?.nombre ?: "")
        note(
            "Reservas ${if (area?.porHoras == true) "por horario" else "por día completo"}. " +
                "Hasta ${area?.diasAnticipacion ?: 30} días de anticipación."
        )
        val card = Ui.card(this)
        val controls = Ui.row(this)
        controls.addView(Ui.button(this, "‹", true) {
            // Moving to another month selects its first day.
            mes = mes.minusMonths(1)
            fecha = mes
            loadMonth()
        }.apply { contentDescription = "Mes anterior" }, LinearLayout.LayoutParams(d(44), d(44)))
        val title = mes.format(DateTimeFormatter.ofPattern("MMMM yyyy", es))
            .replaceFirstChar { it.uppercase() }
        controls.addView(Ui.text(this, title, 19f, Ui.ink, true).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        controls.addView(Ui.button(this, "›", true) {
            mes = mes.plusMonths(1)
            fecha = mes
            loadMonth()
        }.apply { contentDescription = "Mes siguiente" }, LinearLayout.LayoutParams(d(44), d(44)))
        card.addView(controls)
        val grid = GridLayout(this).apply {
            columnCount = 7
            useDefaultMargins = false
        }
        listOf("L", "M", "M", "J", "V", "S", "D").forEachIndexed { index, label ->
            grid.addView(Ui.text(this, label, 12f, Ui.muted, true).apply {
                gravity = Gravity.CENTER
            }, GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(index, 1f)).apply {
                width = 0
                height = d(40)
            })
        }
        // Weeks start on Monday; the grid is padded to whole weeks
        val first = mes.dayOfWeek.value - 1
        // Cells are padded to whole weeks, for example a 31-day month starting on Wednesday gives
        // first 2 and (2 + 31 + 6) / 7 * 7 = 35 cells.
        val cells = ((first + mes.lengthOfMonth() + 6) / 7) * 7
        for (i in 0 until cells) {
            // Cells before day 1 get day 0 or less and cells after the last day exceed the month,
            // so both stay empty.
            val day = i - first + 1
            val valid = day in 1..mes.lengthOfMonth()
            val current = if (valid) mes.withDayOfMonth(day) else null
            // This local busy means the day has at least one blocking reservation. It hides the
            // activity field of the same name within the loop.
            val busy = valid && reservas.any { it.fecha == current.toString() && CotoRules.bloquea(it.estado) }
            val selected = current == fecha
            // Days before hoy or more than diasAnticipacion days after it, 30 by default, are
            // greyed.
            val outside = current != null &&
                (current < hoy || current > hoy.plusDays((area?.diasAnticipacion ?: 30).toLong()))
            // Text colour precedence is selected, then out of range, then occupied, then normal.
            val cell = Ui.text(
                this, if (valid) day.toString() else "", 16f,
                when {
                    selected -> Color.WHITE
                    outside -> 0xFFB7C0BA.toInt()
                    busy -> 0xFF9D5D0B.toInt()
                    else -> Ui.ink
                },
                selected
            ).apply {
                gravity = Gravity.CENTER
                if (valid) {
                    background = Ui.shape(
                        when {
                            selected -> Ui.green
                            busy -> 0xFFFFEDD0.toInt()
                            else -> Color.TRANSPARENT
                        }, d(12)
                    )
                    val date = current!!
                    contentDescription = date.format(bonito) + ", " +
                        if (busy) "ocupado" else "disponible"
                    // Tapping a day only redraws with the new fecha; no query is made.
                    setOnClickListener {
                        fecha = date
                        calendar()
                    }
                }
            }
            grid.addView(cell, GridLayout.LayoutParams(
                GridLayout.spec(i / 7 + 1),
                GridLayout.spec(i % 7, 1f)
            ).apply {
                width = 0
                height = d(43)
                setMargins(d(2), d(2), d(2), d(2))
            })
        }
        with(Ui) {
            card.item(grid, 12)
            card.item(Ui.text(this@MainActivity, "● Libre    ● Con reservas    ● Seleccionado", 12f, Ui.muted), 14)
            body.item(card, 18)
        }

        val reservasDia = reservas.filter { it.fecha == fecha.toString() && CotoRules.bloquea(it.estado) }
        val day = Ui.card(this)
        day.addView(Ui.text(this, fecha.format(bonito), 20f, Ui.ink, true))
        // Past dates and dates beyond the advance limit are read-only.
        val locked = fecha < hoy || fecha > hoy.plusDays((area?.diasAnticipacion ?: 30).toLong())
        // Past dates are checked before the advance limit, so a past day shows the more specific
        // message.
        val status = when {
            fecha < hoy -> "Fecha pasada · solo consulta"
            locked -> "Fuera del plazo de anticipación permitido"
            area?.porHoras == true -> "Consulta los horarios disponibles"
            reservasDia.isEmpty() -> "Disponible para reservar"
            else -> "Día reservado"
        }
        with(Ui) { day.item(Ui.text(this@MainActivity, status, 14f, Ui.green), 8) }
        reservasDia.forEach { r ->
            val label = buildString {
                if (r.porHoras) append("${HorariosReserva.texto(r.inicio)} a ${HorariosReserva.texto(r.fin)}")
                else append("Día completo")
                append(" · ${CotoRules.etiquetaEstado(r.estado)}")
                append("\n${r.cliente}")
            }
            with(Ui) { day.item(Ui.text(this@MainActivity, label, 14f, Ui.muted)) }
            val user = repo?.usuario
            // Only the account holder who owns the reservation can cancel it, and only while it is
            // PENDIENTE or CONFIRMADA.
            if (user != null && r.idCliente == user.titular &&
                r.estado in listOf("PENDIENTE", "CONFIRMADA")
            ) {
                with(Ui) {
                    day.item(Ui.button(this@MainActivity, "Cancelar reserva #${r.id}", true) {
                        confirm(
                            "Cancelar reserva",
                            "${area?.nombre}\n${fecha.format(bonito)}\nSe liberará este horario."
                        ) {
                            job("Cancelando reserva…",
                                { repo!!.cancelar(elegido!!.id, area!!.id, r.id) }) { loadMonth() }
                        }
                    })
                }
            }
        }
        // Hourly areas always offer the form on an open day; full-day areas only when no blocking
        // reservation exists.
        if (!locked && (area?.porHoras == true || reservasDia.isEmpty())) {
            with(Ui) {
                day.item(Ui.button(
                    this@MainActivity,
                    if (area?.porHoras == true) "Elegir horario" else "Reservar este día"
                ) { reservationForm() })
            }
        }
        with(Ui) {
            body.item(day, 16)
            body.item(Ui.button(this@MainActivity, "Actualizar disponibilidad", true) { loadMonth() })
        }

        // Keeps the reservations whose ISO date starts with the same year-month as mes.
        val movimientos = reservas.filter { it.fecha.take(7) == mes.toString().take(7) }
        if (movimientos.isNotEmpty()) {
            label("MOVIMIENTOS DEL MES")
            movimientos.forEach { r ->
                val detalle = r.fecha.takeLast(2) + " · " + CotoRules.etiquetaEstado(r.estado) +
                    " · " + r.cliente + if (r.porHoras)
                        " · ${HorariosReserva.texto(r.inicio)} a ${HorariosReserva.texto(r.fin)}" else ""
                with(Ui) { body.item(Ui.text(this@MainActivity, detalle, 13f, Ui.muted), 10) }
            }
        }
    }

    /**
     * Asks the server for the day's allowed hours, then opens the form with a house selector and,
     * for hourly areas, start and end selectors.
     */
    private fun reservationForm() {
        val a = area ?: return
        val coto = elegido ?: return
        val day = fecha
        if (propiedades.isEmpty()) {
            notice("Sin casa disponible", "Consulta a la administración.")
            return
        }
        job("Consultando horarios…", { repo!!.horarioReserva(coto.id, a.id, day.toString()) }, { h ->
            if (!h.habilitado) {
                notice(
                    "Día no disponible", h.motivo.ifBlank { "Este día no está habilitado para reservar." }
                )
                return@job
            }
            val form = Ui.col(this).apply {
                setPadding(d(22), d(8), d(22), d(12))
                addView(Ui.text(this@MainActivity, a.nombre + "\n" + day.format(bonito), 18f, Ui.ink, true))
                with(Ui) {
                    item(Ui.text(
                        this@MainActivity,
                        "Horario permitido: ${HorariosReserva.texto(h.abre)} a ${HorariosReserva.texto(h.cierra)}",
                        14f, Ui.muted
                    ))
                }
            }
            val selectorCasa = SelectorTarjetas(this).also { spinner ->
                spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                    propiedades.map { p -> "Casa " + p.numeroCasa.ifBlank { p.id.toString() } })
                with(Ui) { form.item(spinner, 10, this@MainActivity.d(52)) }
            }
            // Slots run from abre to cierra in steps of 15. For example 480 to 540 gives 480, 495,
            // 510, 525 and 540.
            val slots = (h.abre..h.cierra step 15).toList()
            val selectorInicio = if (h.porHoras)
                // Start options drop the last slot and end options drop the first, so the end is
                // always later than the earliest start.
                reservationSelector(form, this@MainActivity, "Desde", slots.dropLast(1)) else null
            val selectorFin = if (h.porHoras) {
                reservationSelector(form, this@MainActivity, "Hasta", slots.drop(1)).apply {
                    // With five slots the end defaults to index max(min(4, 4) - 1, 0) = 3, that is
                    // 540; with two slots it is index 0.
                    setSelection(max(min(4, slots.size - 1) - 1, 0))
                }
            } else null

            val dialog = DialogoTarjetas(this).setTitle("Nueva reserva")
                .setView(ScrollView(this).apply { addView(form) })
                .setNegativeButton("Volver", null)
                .setPositiveButton("Continuar", null)
                .create()
            dialog.setOnShowListener {
                // Setting the listener after show replaces the default one that would close the
                // dialog, so it stays open until reservationConfirm decides.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
                    reservationConfirm(
                        selectorInicio, h, selectorFin, this, selectorCasa, dialog, a, day, slots,
                        coto, view
                    )
                }
            }
            dialog.show()
        })
    }

    /**
     * Requires a community and a live server, then loads houses and QR-enabled gates before
     * drawing the form.
     */
    private fun openQr() {
        val coto = elegido ?: run { notice("Datos de la comunidad pendientes","La conexión está establecida, pero aún no se han cargado los datos de la comunidad. Vuelve a entrar o consulta a la administración."); return }
        if(demo){ notice("Conecta tu comunidad","Los pases requieren una conexión real con tu comunidad."); return }
        job("Preparando invitación…",{Pair(repo!!.propiedades(coto.id),repo!!.accesosQr(coto.id))}){(p,a)->propiedades=p;accesosQr=a;qrForm()}
    }
    /**
     * Builds the pass form: guest, inviting house, the single gate, and validity either as a
     * number of hours from now or as an explicit start and end.
     */
    private fun qrForm() {
        screen("qr", "Una visita, bien recibida", "Prepara un QR temporal para tu invitado.")
        Ui.item(body,Ui.button(this,"Mis invitaciones",true){misPases()},16)
        note("El pase se activa cuando el acceso confirma el registro. La computadora de la comunidad debe estar encendida.")
        val name = Ui.input(this,"Nombre del invitado"); val phone = Ui.input(this,"Teléfono (opcional)",true)
        label("TU INVITADO"); Ui.item(body,name,8); Ui.item(body,phone)
        val prop = SelectorTarjetas(this); prop.adapter=ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,propiedades.map{"Casa ${it.numeroCasa.ifBlank{it.id.toString()}}"})
        label("CASA QUE INVITA"); Ui.item(body,prop,8,d(54))
        // The first gate is preselected, and the chooser changes it along with both labels.
        var acceso = accesosQr.firstOrNull(); label("ACCESO VÁLIDO DEL PASE")
        val accessButton = Ui.button(this,"✓ ${acceso?.nombre ?: "Seleccionar acceso"}",true){}
        val validity = Ui.text(this,"Válido únicamente en: ${acceso?.nombre ?: "Sin acceso disponible"}",15f,Ui.ink)
        accessButton.setOnClickListener { DialogoTarjetas(this).setTitle("Elige un solo acceso").opcionesTarjetas(accesosQr.map{it.nombre}.toTypedArray(), accesosQr.indexOf(acceso)) { dialog, which ->
            acceso = accesosQr[which]; accessButton.text = "✓ ${acceso!!.nombre}"; validity.text = "Válido únicamente en: ${acceso!!.nombre}"; dialog.dismiss()
        }.setNegativeButton("Volver",null).show() }
        Ui.item(body,accessButton,8); Ui.item(body,validity,8)
        val modes = RadioGroup(this); val hours = OpcionTarjeta(this).apply{text="Durante un número de horas"; id=View.generateViewId()}; val range = OpcionTarjeta(this).apply{text="Entre dos fechas y horas"; id=View.generateViewId()}
        modes.addView(hours); modes.addView(range); modes.check(hours.id); Ui.item(body,modes)
        val time = Ui.input(this,"Horas de vigencia",true).apply{setText("4")}; Ui.item(body,time)
        // Times are taken in the community's zone, not the device's, and the default window is
        // four hours.
        var start = LocalDateTime.now(zonaCoto()).withSecond(0).withNano(0); var end = start.plusHours(4)
        val startButton = Ui.button(this,"Desde: ${formatTime(start)}",true){}; val endButton = Ui.button(this,"Hasta: ${formatTime(end)}",true){}
        startButton.setOnClickListener{pickTime(start){start=it;startButton.text="Desde: ${formatTime(it)}"}}; endButton.setOnClickListener{pickTime(end){end=it;endButton.text="Hasta: ${formatTime(it)}"}}
        Ui.item(body,startButton); Ui.item(body,endButton); startButton.visibility = View.GONE; endButton.visibility = View.GONE
        // Hour mode shows the hours field. Range mode shows the start and end buttons instead.
        modes.setOnCheckedChangeListener { _, id -> val manual=id!=hours.id; time.visibility = if(manual) View.GONE else View.VISIBLE; startButton.visibility=if(manual) View.VISIBLE else View.GONE; endButton.visibility=startButton.visibility }
        Ui.item(body,Ui.button(this,"Generar pase QR"){
            val nombre=name.text.toString().trim(); val property=propiedades.getOrNull(prop.selectedItemPosition)
            // Names must be 2 to 180 characters after trimming.
            if(nombre.length !in 2..180){name.error="Escribe el nombre del invitado";return@button}
            if(property==null){notice("Falta una propiedad","Solicita a la administración que vincule tu cuenta con una propiedad.");return@button}
            try{
                // In hour mode the window is recomputed at the moment of the tap, so the pass
                // starts now. For example, 4 hours gives end = start + 4 h.
                if(modes.checkedRadioButtonId==hours.id){val h=time.text.toString().toIntOrNull()?:0; CotoRules.validarHoras(h); start=LocalDateTime.now(zonaCoto()).withSecond(0).withNano(0); end=start.plusHours(h.toLong())}
                require(end>start){"El vencimiento debe ser posterior al inicio."}
                require(end>LocalDateTime.now(zonaCoto())){"El vencimiento debe estar en el futuro."}
                // Years outside 2000 to 2037 are rejected before anything is sent.
                require(start.year>=2000&&end.year<=2037){"Para esta integración utiliza fechas hasta 2037."}
                val exit=acceso ?: error("La administración debe registrar un acceso para tu comunidad.")
                // A fresh UUID is passed to crearPase as its first argument.
                val idPase=UUID.randomUUID().toString()
                job("Guardando y activando tu pase…",{buildPase(exit,nombre,property,start,end,idPase,phone)}){verPase(it)}
            }catch(error:Exception){notice("Revisa la vigencia",error.message?:"Datos inválidos")}
        },24)
        note("Zona horaria del coto: ${zonaCoto().id}. Vigencia máxima: 30 días desde hoy. El QR corresponde al acceso seleccionado.")
    }

    companion object {
        /**
         * Adds a caption and a spinner of formatted times to the form and returns the spinner so
         * its position can be read later.
         */
        private fun reservationSelector(root: LinearLayout, host: MainActivity, caption: String, options: List<Int>): Spinner {
            Ui.item(root, Ui.text(host, caption, 14f, Ui.ink, true), 8)
            return SelectorTarjetas(host).apply {
                adapter = ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, options.map(HorariosReserva::texto))
                Ui.item(root, this, 4, host.d(48))
            }
        }

        /**
         * Validates the chosen times, checks them against loaded reservations, then confirms and
         * stores the reservation. Full-day areas pass null spinners and use the day's full opening
         * hours.
         */
        private fun reservationConfirm(start: Spinner?, slot: HorarioReserva, end: Spinner?, host: MainActivity, space: SelectorTarjetas, form: AlertDialog, area: Area, date: LocalDate, options: List<Int>, coto: Coto, root: View) {
            val start = start?.let { options[it.selectedItemPosition] } ?: slot.abre
            // The end spinner shows slots.drop(1), so its position plus one is the index into
            // options. For example position 0 is options[1].
            val end = end?.let { options[it.selectedItemPosition + 1] } ?: slot.cierra
            val property = host.propiedades.getOrNull(space.selectedItemPosition) ?: return
            try {
                HorariosReserva.validar(slot, start, end)
            } catch (error: Exception) {
                host.notice("Revisa el horario", error.message ?: "")
                return
            }
            // A conflict is a blocking reservation on the same date that is full-day, or in a
            // full-day area, or whose hours cross the chosen range.
            val occupied = host.reservas.any { reservation ->
                reservation.fecha == date.toString() &&
                    CotoRules.bloquea(reservation.estado) &&
                    (!reservation.porHoras || !slot.porHoras || HorariosReserva.cruza(start, end, reservation.inicio, reservation.fin))
            }
            if (occupied) {
                host.notice("Horario ocupado", "Elige otro horario o día.")
                return
            }
            // The form closes only after validation passes; errors leave it open.
            form.dismiss()
            // The id is a UUID without hyphens, 32 hex characters.
            val id = UUID.randomUUID().toString().replace("-", "")
            host.confirm(
                "Confirmar reserva",
                "${area.nombre}\n${date.format(host.bonito)}\nCasa ${property.numeroCasa.ifBlank{property.id.toString()}}\n${HorariosReserva.texto(start)} a ${HorariosReserva.texto(end)}",
                "Continuar",
            ) {
                host.job(
                    "Registrando reserva…",
                    { host.repo!!.reservar(coto.id, area.id, property.id, date.toString(), start, end, id) },
                ) {
                    host.loadMonth()
                    Toast.makeText(host, "Reserva registrada", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun formatTime(t: LocalDateTime) = t.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", es))
    /**
     * Demo passes use a fixed zone. Otherwise the connection's zone is used, with the same zone as
     * fallback.
     */
    private fun zonaCoto(): ZoneId = if (demo) ZoneId.of("America/Mexico_City") else ZoneId.of(cfg?.zonaHoraria ?: "America/Mexico_City")

    /**
     * Lists the user's passes newest data as returned. Each button reopens the pass through
     * verPase without creating a new one.
     */
    private fun misPases() = job("Consultando tus invitaciones…", { repo!!.pases() }) { pases ->
        screen("pases", "Mis invitaciones", "Consulta o vuelve a compartir tus pases sin generar duplicados.")
        if (pases.isEmpty()) note("Todavía no has creado invitaciones.")
        with(Ui) {
            pases.forEach { pase -> body.item(button(this@MainActivity, "${pase.invitado} · ${pase.estado.lowercase(es)}\nHasta ${formatTime(pase.fin)}", true) { verPase(pase) }, 12) }
            body.item(button(this@MainActivity, "Nueva invitación") { openQr() }, 20)
        }
    }

    private fun pickTime(initial: LocalDateTime, done: (LocalDateTime) -> Unit) {
        // A date picker first, then a 24-hour time picker. The picked month is 0-based, so m + 1
        // is used.
        DatePickerDialog(this, { _, y, m, d -> TimePickerDialog(this, { _, h, min -> done(LocalDateTime.of(y, m + 1, d, h, min)) }, initial.hour, initial.minute, true).show() }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }

    /**
     * Creates the pass on the server with the chat jid as sender, then waits for its activation.
     */
    private fun buildPase(qr: AccesoQr, invitado: String, propiedad: Propiedad, inicio: LocalDateTime, fin: LocalDateTime, camara: String, telefono: EditText) =
        esperarPase(
            repo!!.crearPase(camara, elegido!!.id, propiedad, qr.id, invitado, telefono.text.toString().trim(), inicio, fin, zonaCoto().id, chatCoto.jid)
        )

    /**
     * Espera hasta 40 s a que el pase quede ACTIVO o en ERROR, consultando el
     * backend cada 1.5 s. Solo espera pases no activos creados por este chat.
     */
    private fun esperarPase(p: PaseQr): PaseQr {
        // Active passes and passes created by another chat return at once without polling.
        if (p.estado == "ACTIVO" || p.remitente != chatCoto.jid) return p
        // Si el primer aviso falla, se devuelve el estado actual del pase.
        val remotos = repo!!.computadorasSaludo()
        runCatching { chatCoto.avisarPase(p.id, remotos) }.onFailure { return repo!!.pase(p.id) }
        val limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(40)
        var intento = 0
        var estado = p
        // With 1.5 s pauses and a 40 s limit, about 26 polls run before the last state is
        // returned.
        while (System.nanoTime() < limite) {
            Thread.sleep(1500)
            estado = repo!!.pase(p.id)
            if (estado.estado == "ACTIVO" || estado.estado == "ERROR") break
            // Cada 5 consultas (~7.5 s) se reenvía el aviso; los fallos se ignoran.
            if (++intento % 5 == 0) runCatching { chatCoto.avisarPase(p.id, remotos) }
        }
        return estado
    }

    /**
     * A ready receipt file plus an optional notice shown as a toast when opened.
     */
    private data class ArchivoReciboListo(
        val archivo: File,
        val aviso: String = ""
    )


    /**
     * Shows a pending or expired pass with a re-check option, or renders the QR off the main
     * thread and shows the shareable pass with help and route links.
     */
    private fun verPase(p: PaseQr) {
        /**
         * Validity is checked with the device clock in the pass's zone.
         */
        val vigente = p.fin.isAfter(LocalDateTime.now(ZoneId.of(p.zona)))
        if (p.estado != "ACTIVO" || p.qr.isBlank() || !vigente) {
            screen(
                "pase-pendiente",
                if (!vigente) "Pase vencido" else "Invitación guardada",
                p.invitado
            )
            note(
                "Válido únicamente en: ${p.acceso}\n${p.propiedad}\n" +
                    "Desde ${formatTime(p.inicio)}\nHasta ${formatTime(p.fin)}"
            )
            note(
                when {
                    !vigente -> "Esta invitación ya terminó."
                    p.detalle.isNotBlank() -> p.detalle
                    else ->
                        "Esperando al acceso. Verifica que la computadora de la comunidad " +
                            "esté encendida y conectada. La invitación está guardada; no " +
                            "necesitas crear otra."
                }
            )

            // The re-check button is offered only while the pass is still valid. It reloads the
            // pass and waits again through esperarPase.
            if (vigente) Ui.item(
                body,
                Ui.button(
                    this@MainActivity,
                    "Consultar / reintentar esta invitación"
                ) {
                    job(
                        "Consultando confirmación del acceso…",
                        {
                            val consultado = repo!!.pase(p.id)
                            esperarPase(consultado)
                        }
                    ) { resultado -> verPase(resultado) }
                },
                20
            )
            Ui.item(body, Ui.button(this@MainActivity, "Mis invitaciones", true) { misPases() }, 12)
            return
        }

        job(
            "Preparando tu pase…",
            {
                // Encodes a 720 x 720 QR with low error correction and a four-module quiet zone.
                val matriz = QRCodeWriter().encode(
                    p.qr,
                    BarcodeFormat.QR_CODE,
                    720,
                    720,
                    mapOf(
                        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
                        EncodeHintType.MARGIN to 4
                    )
                )
                // RGB_565 is enough for black and white and halves the memory used by ARGB_8888.
                val imagen = Bitmap.createBitmap(720, 720, Bitmap.Config.RGB_565)
                for (y in 0 until 720) {
                    for (x in 0 until 720) {
                        imagen.setPixel(
                            x, y,
                            if (matriz[x, y]) Color.BLACK else Color.WHITE
                        )
                    }
                }
                // A failed logo load leaves the pass without a logo instead of failing the job.
                val logo = runCatching { repo!!.logoPase() }.getOrNull()
                // The server's current instant is used for the remaining-time text, not the device
                // clock.
                Triple(imagen, logo, repo!!.instantePase())
            }
        ) { (imagen, logo, ahora) ->
            screen("qr-pase", "Tu pase está listo", "Confirmado por ${p.acceso}")
            val tarjeta = Ui.card(this@MainActivity)
            logo?.let {
                Ui.item(
                    tarjeta,
                    ImageView(this@MainActivity).apply {
                        setImageBitmap(it)
                        adjustViewBounds = true
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = "Logo de la comunidad"
                    },
                    8, d(80)
                )
            }
            tarjeta.addView(
                Ui.text(this@MainActivity, p.invitado.uppercase(), 25f, Ui.ink, true)
            )
            Ui.item(
                tarjeta,
                Ui.text(this@MainActivity, p.comunidad, 16f, Ui.muted),
                8
            )
            Ui.item(
                tarjeta,
                ImageView(this@MainActivity).apply {
                    setImageBitmap(imagen)
                    adjustViewBounds = true
                    contentDescription = "Pase QR temporal"
                },
                18, d(280)
            )
            Ui.item(
                tarjeta,
                Ui.text(
                    this@MainActivity,
                    "Válido únicamente en: ${p.acceso}\n${p.propiedad}\n" +
                        "Desde ${formatTime(p.inicio)}\nHasta ${formatTime(p.fin)}",
                    15f,
                    Ui.ink
                ),
                14
            )
            Ui.item(body, tarjeta, 22)
            // The token line appears only when MensajeInvitacion.token returns text for this pass.
            val acceso = MensajeInvitacion.token(p)
            if (acceso.isNotEmpty()) {
                Ui.item(
                    tarjeta,
                    Ui.text(
                        this@MainActivity,
                        "Token de ingreso: $acceso\n" +
                            MensajeInvitacion.restante(p, ahora),
                        21f,
                        Ui.ink,
                        true
                    ),
                    12
                )
            }
            // Empty help or route links hide their buttons.
            val urlAyuda = MensajeInvitacion.enlace(p.urlAyuda)
            val urlLlegada = MensajeInvitacion.enlace(p.urlGps)
            if (urlAyuda.isNotEmpty()) {
                Ui.item(
                    body,
                    Ui.button(this@MainActivity, "▶ Cómo ingresar con tu pase", true) {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(urlAyuda))
                        )
                    },
                    12
                )
            }
            if (urlLlegada.isNotEmpty()) {
                Ui.item(
                    body,
                    Ui.button(this@MainActivity, "📍 Cómo llegar", true) {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(urlLlegada))
                        )
                    },
                    12
                )
            }
            Ui.item(
                body,
                Ui.button(this@MainActivity, "Enviar pase por WhatsApp") {
                    job(
                        "Verificando y preparando invitación…",
                        {
                            // Re-reads the pass so a replaced or expired one is never shared.
                            val confirmado = repo!!.pase(p.id)
                            val instanteActual = repo!!.instantePase()
                            // Sharing stops if the pass is no longer active, its QR text changed,
                            // or its end is not after the server's current instant.
                            if (
                                confirmado.estado != "ACTIVO" ||
                                confirmado.qr != p.qr ||
                                !confirmado.fin.atZone(ZoneId.of(confirmado.zona)).toInstant()
                                    .isAfter(instanteActual)
                            ) {
                                throw IllegalArgumentException(
                                    "El pase cambió o ya venció. Consulta tus invitaciones."
                                )
                            }
                            val mensaje = MensajeInvitacion.texto(
                                confirmado, instanteActual
                            )
                            val invitacion =
                                CompartirInvitacion.imagen(
                                    imagen,
                                    confirmado.comunidad,
                                    confirmado.invitado,
                                    confirmado.propiedad,
                                    formatTime(confirmado.inicio),
                                    formatTime(confirmado.fin),
                                    confirmado.zona,
                                    confirmado.acceso,
                                    logo,
                                    acceso = MensajeInvitacion.token(confirmado),
                                    restante = MensajeInvitacion.restante(
                                        confirmado, instanteActual
                                    ),
                                    incluirAyuda =
                                        MensajeInvitacion.enlace(confirmado.urlAyuda)
                                            .isNotEmpty(),
                                    incluirLlegada =
                                        MensajeInvitacion.enlace(confirmado.urlGps)
                                            .isNotEmpty()
                                )
                            // The composed bitmap is recycled in finally, whether saving succeeds
                            // or throws.
                            try {
                                CompartirInvitacion.guardar(
                                    this@MainActivity,
                                    invitacion
                                ) to mensaje
                            } finally {
                                invitacion.recycle()
                            }
                        }
                    ) { (uri, mensaje) ->
                        CompartirInvitacion.whatsapp(this@MainActivity, uri, mensaje)
                    }
                },
                20
            )
            Ui.item(
                body,
                Ui.button(this@MainActivity, "Mis invitaciones", true) { misPases() }
            )
            note(
                "WhatsApp te permite elegir el destinatario y confirmar el envío. " +
                    "Válido únicamente durante el periodo indicado."
            )
        }
    }
}

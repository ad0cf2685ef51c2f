package mx.com.belvera.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.Job
import mx.com.belvera.shared.Area
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.FuncionesComunidad
import mx.com.belvera.shared.Propiedad
import mx.com.belvera.shared.Reserva
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class MainActivity : ComponentActivity() {
    // ---------- estado ----------
    private lateinit var vault: Vault
    private var cfg: ConexionMovil? = null
    private lateinit var chatCoto: ChatCoto
    private var manager = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(true)))

    private var repo: CotoRepository? = null
    private var chatLoop: Job? = null
    private var demo = false
    private var busy = false
    private var page = "conexion"

    private var cotos: List<Coto> = emptyList()
    private var areas: List<Area> = emptyList()
    private var propiedades: List<Propiedad> = emptyList()
    private var accesosQr: List<AccesoQr> = emptyList()
    private var reservas: List<Reserva> = emptyList()
    private var elegido: Coto? = null
    private var area: Area? = null
    /**
     * This holds the first day of the current month.
     */
    private var mes = LocalDate.now().withDayOfMonth(1)
    private var fecha = LocalDate.now()

    private var hoy = LocalDate.now()
    private var company = "Tu comunidad, más cerca"
    private val es = Locale("es", "MX")
    private val bonito = DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", es)

    // Caché de las funciones cargadas por comunidad
    private var funcionesCoto = 0L
    private var funcionesHora = 0L
    private var funcionesRepo: CotoRepository? = null
    private var funcionesCargando = false

    // Caché del logo de inicio por comunidad
    private var logoInicio: Bitmap? = null
    private var logoInicioActualizado = 0L
    private var logoInicioCoto = 0L
    private var logoInicioRepo: CotoRepository? = null

    // ---------- vistas ----------
    private var body: LinearLayout? = null
    private var veil: LinearLayout? = null
    private var frame: FrameLayout? = null

    // ---------- cargas de datos ----------
    private var pantallaVehiculos: PantallaVehiculos? = null

    private fun abrirVehiculosPropietario() {
        val coto = elegido ?: return
        val repo = repo ?: return
        val pantalla =
            PantallaVehiculos(this, repo.vehiculosPropietario(coto.id), {
                // Without camera permission, the request is made first and permisoFotoVehiculo
                // launches the camera once it is granted.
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
     * Launchers are created as property initializers because they must be registered before the
     * activity reaches STARTED.
     */
    private val fotoVehiculo =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) {
            pantallaVehiculos?.recibirFoto(it)
        }
    private val galeriaVehiculo =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) {
            pantallaVehiculos?.recibirGaleria(it)
        }
    private val permisoFotoVehiculo =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) fotoVehiculo.launch(null) else notice("Fotografía", "Permite usar la cámara para tomar la fotografía del vehículo.")
        }
    private var pantallaMiembros: PantallaMiembros? = null

    private fun abrirMiembrosCredenciales() {
        val coto = elegido ?: return
        val repo = repo ?: return
        // Only TITULAR and ADMIN users are authorized. With no user, the result is false.
        val autorizado = repo.usuario?.tipo in setOf("TITULAR", "ADMIN")
        val pantalla =
            PantallaMiembros(this, repo.miembrosCredenciales(coto.id), coto.id, autorizado, {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) fotoMiembro.launch(null) else permisoFotoMiembro.launch(Manifest.permission.CAMERA)
            }) { galeriaMiembro.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        pantalla.mostrar()
        pantallaMiembros = pantalla
    }

    private val fotoMiembro =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) {
            pantallaMiembros?.recibirFoto(it)
        }
    private val galeriaMiembro =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) {
            pantallaMiembros?.recibirGaleria(it)
        }
    private val permisoFotoMiembro =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) fotoMiembro.launch(null) else notice("Fotografía", "Permite usar la cámara para tomar la fotografía.")
        }
    private var pantallaAdminDocumentos: PantallaAdminDocumentos? = null

    private fun abrirAdminDocumentos() {
        val coto = elegido ?: return
        val repo = repo ?: return
        // Without a saved configuration id, the documents screen does not open.
        val configuracion = cfg?.id ?: return
        val pantalla =
            PantallaAdminDocumentos(this, repo.documentosComunidad(coto.id, configuracion)) {
                archivoDocumento.launch(arrayOf("text/plain", "application/pdf", "image/jpeg", "image/png"))
            }
        pantalla.mostrar()
        pantallaAdminDocumentos = pantalla
    }

    private fun abrirDocumentosCoto(categoria: String) {
        val coto = elegido ?: return
        val repo = repo ?: return
        val configuracion = cfg?.id ?: return
        PantallaDocumentos(this, repo.documentosComunidad(coto.id, configuracion), categoria).mostrar()
    }

    private fun abrirAsambleas() {
        val coto = elegido ?: return
        val repo = repo ?: return
        PantallaAsambleas(this, repo.asambleasComunidad(coto.id)).mostrar()
    }

    private val archivoDocumento =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) {
            pantallaAdminDocumentos?.recibir(it)
        }
    private val permisoTelefono =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) registrarTelefono() else notice("Teléfono BelveRa", "Las notificaciones están deshabilitadas. Actívalas para recibir llamadas.")
        }

    private val permisoAvisos =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) TelefonoPush.registrar(this)
        }

    // Lee el QR de conexión, lo descifra y sólo acepta servidores protegidos de la nube compatible
    private val scanner =
        registerForActivityResult(ScanContract()) { resultado ->
            val contenido = resultado.contents ?: return@registerForActivityResult
            job("Leyendo conexión…", {
                val texto = ConexionQrCrypto.desencriptar(contenido)
                val conexion = ConexionQrCrypto.interpretar(texto)
                // When protegida is false, any host is accepted. The host check applies only to
                // protected connections, and a failed check stops the job before connectSaved
                // runs.
                require(!conexion.protegida || RutaServidor.esEasyCajaCloud(conexion.host)) {
                    "El servidor de este QR no corresponde a una nube EasyCaja compatible."
                }
                conexion
            }) { c -> connectSaved(c) }
        }

    private var funcionesOcultas: List<String> = FuncionesComunidad.opcionales

    private val recibosGuardados by lazy { ReciboArchivoCache(File(filesDir, "recibos_guardados")) }

    private fun habilitarAvisos() {
        val preferencias = getSharedPreferences("cotos_avisos", MODE_PRIVATE)
        // Below API 33 the notification permission is not requested at runtime. The flag is saved
        // before launching, so the user is asked at most once, whatever the answer.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !preferencias.getBoolean("permiso_solicitado", false)
        ) {
            preferencias.edit().putBoolean("permiso_solicitado", true).apply()
            permisoAvisos.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    private fun registrarTelefono() {
        TelefonoPush.registrar(this) { mensaje ->
            if (!isFinishing) notice("Teléfono BelveRa", mensaje)
        }
    }

    // ---------- ciclo de vida ----------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The notification intent is normalized before anything else so that later checks see only
        // the internal action.
        normalizarIntentAviso()
        vault = Vault(this)
        chatCoto = ChatCoto(this, vault)
        cfg = vault.cargar()
        window.statusBarColor = Ui.dark
        window.navigationBarColor = Ui.bg

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = back()
            },
        )
        connection()
        // Si ya hay una conexión guardada, se conecta con ella de inmediato.
        cfg?.let { connectSaved(it) }
    }

    override fun onResume() {
        super.onResume()
        // Al volver a primer plano se comprueba de inmediato si hay actualización.
        ActualizacionCoto.comprobar(this)
        // The home screen is refreshed only when it is the current page and a user is signed in.
        if (page == "inicio" && repo?.usuario != null) home()
    }

    // Un toque en un aviso con la actividad ya abierta llega aquí en lugar de en onCreate.
    override fun onNewIntent(nuevoIntent: Intent) {
        super.onNewIntent(nuevoIntent)
        // Without setIntent, the two calls below would read the intent that first started the
        // activity.
        setIntent(nuevoIntent)
        normalizarIntentAviso()
        abrirAvisoPendiente()
    }

    // Un aviso que llega como mensaje "#ec-coto-aviso:<coto>:<solicitud>" se
    // normaliza a la acción interna.
    private fun normalizarIntentAviso() {
        // An intent that already carries the internal action is left untouched, so its "coto" and
        // "solicitud" extras are not overwritten.
        if (intent.action == "BELVERA_CASETA_AVISO") return
        val mensaje = intent.getStringExtra("mensaje").orEmpty()
        val patron =
            Regex(
                "^#ec-coto-aviso:([1-9][0-9]*):" +
                    "((?:[0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}))",
            )
        // When the text does not match, the intent is left as is. The pattern is anchored only at
        // the start, so text after the request id is ignored. The coto must be a positive number
        // with no leading zero. The request must be 32 lowercase hex digits or the hyphenated
        // 8-4-4-4-12 form, in lowercase only.
        val resultado = patron.find(mensaje) ?: return
        intent.action = "BELVERA_CASETA_AVISO"
        intent.putExtra("coto", resultado.groupValues[1])
        intent.putExtra("solicitud", resultado.groupValues[2])
    }

    private fun abrirAvisoPendiente() {
        // Returning here leaves the action and extras in place, so the notice stays pending until
        // a later call finds a user and a chosen community.
        if (intent.action != "BELVERA_CASETA_AVISO" ||
            busy ||
            demo ||
            repo?.usuario == null ||
            elegido == null
        ) {
            return
        }
        // A missing or non-numeric "coto" gives null, which never equals the chosen id, so it
        // falls into the other-community message.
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
        // The id is checked again because an intent that arrives with the internal action already
        // set skips normalization.
        if (!Regex("(?:[0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})").matches(solicitud)) return
        openCasetaNotices(solicitud)
    }

    override fun onDestroy() {
        chatLoop?.cancel()
        // chatCoto is lateinit and can be uninitialized if onCreate stopped early. Closing and
        // stopping run on their own threads so onDestroy does not wait for them.
        if (::chatCoto.isInitialized) Thread { chatCoto.cerrar() }.start()
        Thread(manager::detener, "Coto-Cerrar-SQL").start()
        super.onDestroy()
    }
}

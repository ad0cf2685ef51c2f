package mx.com.belvera.app

import android.content.Intent
import android.util.Log
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.FuncionesComunidad

class MainActivity : ComponentActivity() {

    private var cfg: ConexionMovil? = null
    private var repo: CotoRepository? = null
    private var elegido: Coto? = null
    private var demo = false

    private lateinit var body: LinearLayout
    private var page: String? = null
    private var company: String? = null

    /**
     * Cache of the function list from funcionesComunidad, valid for the repository and coto id
     * below, with the time of the last answer.
     */
    private var funcionesOcultas: List<String>? = null
    private var funcionesCotoConsultado = 0L
    private var funcionesRepositorioConsultado: CotoRepository? = null
    private var funcionesConsultadoAt = 0L
    private var funcionesConsultando = false

    private fun home() {
        val homeRepo = repo
        val homeCoto = elegido?.id
        // Refresh the visible functions when the repository or coto changed, or after a minute.
        if (!demo && homeRepo != null && homeCoto != null && !funcionesConsultando &&
            (funcionesRepositorioConsultado !== homeRepo ||
                funcionesCotoConsultado != homeCoto ||
                System.currentTimeMillis() - funcionesConsultadoAt > 60_000)
        ) {
            // Only a change of repository or coto resets the list to FuncionesComunidad.opcionales
            // until the answer arrives; a refresh after the minute keeps the previous list on
            // screen.
            if (funcionesRepositorioConsultado !== homeRepo ||
                funcionesCotoConsultado != homeCoto
            ) {
                funcionesOcultas = FuncionesComunidad.opcionales
            }
            // Blocks a second query while one is running, because home() repaints itself when the
            // answer arrives and may be called again meanwhile.
            funcionesConsultando = true
            lifecycleScope.launch {
                // The network call runs off the main thread, and runCatching turns any exception
                // into a failure result so the coroutine still reaches the reset below.
                val respuesta = withContext(Dispatchers.IO) {
                    runCatching { homeRepo.funcionesComunidad(homeCoto) }
                }
                funcionesConsultando = false
                // The query may finish after the user switched repository or coto, so a stale
                // answer is dropped here. The flag is cleared first so a later home() call can
                // start a new query.
                if (repo !== homeRepo || elegido?.id != homeCoto) return@launch
                // The repository, coto and time are recorded even when the query failed, so a
                // failure waits the same minute before retrying unless the repository or coto
                // changes.
                funcionesRepositorioConsultado = homeRepo
                funcionesCotoConsultado = homeCoto
                funcionesConsultadoAt = System.currentTimeMillis()
                respuesta.onSuccess { funcionesOcultas = it }
                    .onFailure { Log.w("BelveRa", "No se pudieron consultar las funciones visibles") }
                // Repaint the home screen with the refreshed settings.
                if (page == "inicio") home()
            }
        }
        val decor = window.decorView
        // Posted so it runs on a later turn of the main loop, after screen() has rebuilt the body.
        decor.post { EstrellaDocumentos.mostrar(this) }
        val homeCoto2 = elegido
        val homeRepo2 = repo
        val homeCfg = cfg
        val homeUsuario = homeCfg?.id
        // The callback keeps the coto, repository and user id read now, not values changed later.
        // It is null in demo mode or when any of them is missing.
        EstrellaDocumentos.abrir = if (!demo && homeCoto2 != null &&
            homeRepo2 != null && homeUsuario != null) {
            { activity: ComponentActivity, titulo: String ->
                PantallaDocumentos(
                    activity,
                    homeRepo2.documentosComunidad(homeCoto2.id, homeUsuario),
                    titulo
                ).mostrar(true)
            }
        } else null

        val usuario = repo?.usuario
        // Falls back to a generic greeting when no user is loaded, for example in demo mode.
        val nombreHogar = usuario?.nombre ?: "bienvenido"
        screen("inicio", "Hola, $nombreHogar", company, false)
        Ui.item(body, crearTarjetaComunidad(), 24)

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

        // With no coto chosen the screen still shows the generic entries, but every coto-specific
        // action does nothing when tapped.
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
                // Coto and repository are read at tap time, not when the list was built, and the
                // tap does nothing if either is null by then.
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

        // A null user type is not in the set, so the entry is hidden when no user is loaded.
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

        // Administrators get their own list and return early, so they never get the resident
        // entries, "reservas", the demo note or abrirAvisoPendiente().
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
            // Layout key per connection and user. The literal "ADMIN" keeps it apart from resident
            // keys, and a missing part prints as "null".
            val keyAdmin = "${cfg?.id}:ADMIN:${repo?.usuario?.id}"
            val visiblesAdmin = accesosVisibles(accesos)
            Ui.item(
                body,
                InicioPersonalizable(this, keyAdmin, visiblesAdmin).crear(),
                18
            )
            return
        }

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
            // Only here or in the admin branch is "vehiculos" added, and the admin branch returns
            // first, so the id occurs at most once per list.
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
            // Titulares manage the whole household. Everyone else sees only their own credential
            // under this id.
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
            if (repo?.usuario?.tipo == "TITULAR") {
                accesos += AccesoInicio(
                    "cuenta",
                    "▤",
                    "Estado de cuenta de mi casa",
                    "Cargos, abonos, saldos y recibos de mi propiedad."
                ) { openAccount() }
            }
        }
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
        // The user type is part of the key, so a titular and a resident sharing one id keep
        // separate layouts.
        val key = "${cfg?.id}:${repo?.usuario?.tipo}:${repo?.usuario?.id}"
        val visibles = accesosVisibles(accesos)

        Ui.item(
            body,
            InicioPersonalizable(this, key, visibles).crear(),
            18
        )
        if (demo) note("Estás en una demostración. Los datos desaparecen al salir.")
        abrirAvisoPendiente()
    }
}

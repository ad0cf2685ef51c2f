package mx.com.belvera.app

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.TimeUnit
import mx.com.belvera.app.Ui.item
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.Propiedad

class MainActivity : ComponentActivity() {
    private var repo: CotoRepository? = null
    private var cfg: ConexionMovil? = null
    private var demo = false

    private lateinit var body: LinearLayout

    private var elegido: Coto? = null
    private var propiedades: List<Propiedad> = emptyList()
    private lateinit var chatCoto: ChatCoto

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
        // The eighth option exists only with a signed-in user or in demo mode, so index 7 is
        // reachable only then. Both labels end in logout().
        if (repo?.usuario != null || demo) opciones.add(if (demo) "Salir de la demostración" else "Cerrar sesión")
        DialogoTarjetas(this)
            .setTitle("Configuración")
            .opcionesTarjetas(opciones.toTypedArray()) { _, idx ->
                when (idx) {
                    0 -> connection()
                    1 -> IdiomaCoto.configurar(this)
                    2 -> AvisoCasetaPush.configurarSonido(this)
                    3 -> ActualizacionCoto.comprobar(this, true)
                    // Does nothing while no coto is chosen.
                    4 -> elegido?.let {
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

    private fun abrirAccesoDirecto() {
        val coto = elegido ?: return
        // Both queries run in the same job, so the result handler receives them together as a
        // pair.
        job("Consultando accesos…", {
            val casas = repo!!.propiedades(coto.id)
            val accesos = repo!!.accesosApertura(coto.id)
            casas to accesos
        }) { (casas, accesos) ->
            if (casas.isEmpty() || accesos.isEmpty()) notice("Sin accesos disponibles", "Consulta a la administración de tu comunidad.") else if (casas.size == 1) {
                elegirPuerta(accesos, coto, casas.single())
            } else {
                // A house with a blank numeroCasa is labelled by its id.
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
                // One id per confirmed tap. It tags the request, the chat notice and every later
                // status query, so re-checking never creates a second opening.
                val id = UUID.randomUUID().toString()
                job(
                    "Enviando solicitud de apertura…",
                    {
                        // Runs before chatCoto.jid is read for the request.
                        chatCoto.mantener()
                        val computadoras = repo!!.computadorasSaludo()
                        // Fails before anything is sent, so no request is left without a caseta
                        // computer to notify.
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
                        // A failed chat notice does not abort. The request is already stored, so
                        // polling still runs.
                        runCatching { chatCoto.avisarApertura(id, computadoras) }
                        // Poll for up to 35 seconds while the order is still in progress.
                        var resultado = repo!!.resultadoApertura(coto.id, id)
                        // Waits at most 35 s, polling about every 700 ms (roughly 50 queries). The
                        // loop ends early on any state outside the three in-progress ones. On
                        // timeout, the last pending result is still shown.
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
        // The label is the part of nombre before " · ". If that is only "Puerta N" (any case),
        // equipo is shown instead. The equipo line is omitted when it equals the label. Example:
        // nombre "Entrada · Norte", equipo "E1", puerta 2 gives "Entrada\nE1\nPuerta 2   ›".
        accesos.forEach { acceso ->
            val textoEquipo = acceso.nombre.substringBefore(" · ").trim()
                .let { if (it.equals("Puerta ${acceso.puerta}", true)) acceso.equipo else it }
            val boton = Ui.button(
                this,
                "$textoEquipo\n${if (textoEquipo == acceso.equipo) "" else "${acceso.equipo}\n"}Puerta ${acceso.puerta}   ›",
                true
            ) {
                // The picker closes before the confirmation opens, so the two dialogs never stack.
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
            val altura = (resources.displayMetrics.heightPixels * 0.55f).toInt()
            // Posted so scroll.height is the laid-out height. The list is only shrunk, never
            // enlarged. Example: heightPixels 2000 caps it at 1100 px.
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
        // A blank detalle falls back to a message saying no retry is sent automatically.
        val mensaje = resultado.detalle.ifBlank {
            "No se confirmó la respuesta de caseta. No se enviará otra apertura automáticamente."
        }
        val dialogo = DialogoTarjetas(this)
            .setTitle(titulo)
            .setMessage("${acceso.nombre} · Puerta ${acceso.puerta}\n\n$mensaje")
            .setNegativeButton("Cerrar", null)
        // Only non-final states get the re-check button. It queries the same request and reopens
        // this dialog with the new result, without sending another opening.
        if (resultado.estado !in listOf("ACEPTADA", "DENEGADA")) {
            dialogo.setPositiveButton("Consultar resultado") { _, _ ->
                job("Consultando resultado…", { repo!!.resultadoApertura(coto, resultado.id) }) {
                    mostrarResultadoApertura(coto, acceso, it)
                }
            }
        }
        dialogo.show()
    }

    private fun solicitarApertura() {
        val coto = elegido ?: return
        // Same branching as the direct opening, except that blank house numbers fall back to
        // nombre here instead of the id.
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
        // Zero width with weight 1 lets the title fill whatever the 48 dp symbol leaves.
        fila.addView(textos, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        tarjeta.addView(fila)
        tarjeta.item(Ui.text(this, descripcion, 14f, Ui.muted), top = 12)
        tarjeta.item(Ui.button(this, textoBoton) { accion() }.apply {
            background = Ui.shape(color, d(13))
        }, top = 14)
        body.item(tarjeta, top = 16)
    }

    internal fun openCasetaNotices(
        solicitud: String? = null,
        fecha: LocalDate = LocalDate.now(ZoneId.of(cfg?.zonaHoraria ?: "America/Mexico_City")),
        periodo: PeriodoAvisos = PeriodoAvisos.DIA,
        grupoInicial: String = "TODOS"
    ) {
        val coto = elegido ?: return
        // Taken before the query starts, so the time handed to the result includes the network
        // call.
        val inicio = System.nanoTime()
        job("Consultando avisos de caseta…", {
            repo!!.avisosCaseta(coto.id, solicitud.orEmpty(), fecha, periodo)
        }) { avisos ->
            openCasetaNoticesResult(inicio, this, periodo, solicitud, grupoInicial, fecha, coto, avisos)
        }
    }
}

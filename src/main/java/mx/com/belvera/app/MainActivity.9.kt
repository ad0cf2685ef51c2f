package mx.com.belvera.app

import android.text.Html
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.io.File
import java.time.LocalDate
import mx.com.belvera.shared.Area
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.Propiedad
import mx.com.belvera.shared.Reserva

class MainActivity : ComponentActivity() {
    private var hoy = LocalDate.now()
    private var mes: LocalDate = LocalDate.now().withDayOfMonth(1)
    private var fecha = LocalDate.now()
    private var areas = listOf<Area>()
    private var propiedades = listOf<Propiedad>()
    private var reservas = listOf<Reserva>()
    private var area: Area? = null
    private var cfg: ConexionMovil? = null
    private var repo: CotoRepository? = null
    private var elegido: Coto? = null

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
            // The selected date and month follow the date returned by the repository, not the
            // device clock.
            fecha = h
            mes = h.withDayOfMonth(1)
            // With no areas, the month is not loaded and the previous area stays as it was.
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

    private fun loadMonth() {
        val cotoSeleccionado = elegido ?: return
        val areaSeleccionada = area ?: return
        job("Consultando disponibilidad…", { repo!!.mes(cotoSeleccionado.id, areaSeleccionada.id, mes) }) { resultado ->
            reservas = resultado
            calendar()
        }
    }

    private fun openAccountReceipt(coto: Long, folio: String) {
        val local = cfg ?: return
        val cliente = repo ?: return
        val usuario = cliente.usuario
        if (usuario == null || usuario.tipo != "TITULAR") return
        val idioma = IdiomaCoto.contenido(this)
        // Characters outside A-Z, a-z, 0-9, _ and - become "_", e.g. "A/12 3" becomes "A_12_3".
        val nombreArchivo = "Recibo-${folio.replace(Regex("[^A-Za-z0-9_-]"), "_")}-$idioma.html"
        // Fields are joined with NUL so adjacent values cannot run together into the same key, and
        // the language is part of it, so each language is stored separately.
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
        fun normalizarTexto(value: String): String =
            value.uppercase().replace(Regex("\\s+"), " ").trim()
        job("Abriendo recibo guardado…", {
            getRecibosGuardados().leer(identidadCotoOriginal, nombreArchivo)?.let {
                return@job ArchivoReciboListo(it)
            }

            // An older cached copy is reused only if its visible text matches the receipt's signature
            val antiguoSinFirma = File(
                File(cacheDir, "recibos_compartidos"),
                nombreArchivo,
            )
            // Empty files and files over 7,000,000 bytes are skipped before being read fully into
            // memory.
            if (antiguoSinFirma.isFile && antiguoSinFirma.length() in 1L..7_000_000L) {
                val firma = repo!!.firmaReciboGuardado(coto, folio)
                val htmlOriginal = antiguoSinFirma.readText(Charsets.UTF_8)
                // Matching runs on rendered text with tags stripped, uppercased and whitespace
                // collapsed like normalizarTexto, so markup and line breaks do not prevent a
                // match.
                val htmlVisible = Html.fromHtml(htmlOriginal, Html.FROM_HTML_MODE_LEGACY).toString()
                    .uppercase()
                    .replace(Regex("\\s+"), " ")
                val empresaOriginal = normalizarTexto(texto(firma, "empresa"))
                // Names under 3 characters are dropped so a short fragment cannot match almost any
                // receipt.
                val poseedores = listOf(texto(firma, "nombrefactura"), texto(firma, "nombre"))
                    .map(::normalizarTexto)
                    .filter { it.length >= 3 }
                // The old copy is accepted only if the folio, the company name and at least one
                // holder name all appear in the rendered text.
                val coincide = normalizarTexto(folio) in htmlVisible &&
                    empresaOriginal.length >= 3 &&
                    empresaOriginal in htmlVisible &&
                    poseedores.any { it in htmlVisible }
                if (coincide) {
                    getRecibosGuardados().guardar(
                        identidadCotoOriginal,
                        nombreArchivo,
                        htmlOriginal,
                    )?.let { return@job ArchivoReciboListo(it) }
                }
            }

            val recibo = ReciboCartaMovil.obtener(
                this,
                repo!!.ubicacionReciboCarta(coto, folio),
                idioma,
            ) { repo!!.datosReciboCarta(coto, folio) }
            ArchivoReciboListo(
                getRecibosGuardados().guardar(
                    if (recibo.aviso.isBlank()) {
                        // A receipt that came back with a notice is stored under a separate key,
                        // so it is never served later as the normal copy.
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
            ReciboNavegadorService.abrir(this, recibo.archivo)
        }
    }
}

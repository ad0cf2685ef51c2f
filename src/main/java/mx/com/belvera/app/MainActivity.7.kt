package mx.com.belvera.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread
import mx.com.belvera.shared.Coto

class MainActivity : ComponentActivity() {
    private var repo: CotoRepository? = null

    private var cfg: ConexionMovil? = null

    private lateinit var body: LinearLayout

    private var company = ""

    private fun openCasetaNoticesCargados(
        inicio: Long,
        periodo: PeriodoAvisos,
        solicitud: String?,
        grupo: String,
        fecha: LocalDate,
        coto: Coto,
        rows: List<Map<String, Any?>>,
    ) {
        // Elapsed time since the query began, in seconds; e.g. 1_250_000_000 ns gives 1.25.
        val segundos = (System.nanoTime() - inicio) / 1e9
        val fotos = LinkedHashMap<Long, Map<String, String>>()
        val prefs = getSharedPreferences("belvera_avisos_ocultos", Context.MODE_PRIVATE)
        // Hidden notices are kept per connection, user type and user id
        val claveOcultos = "${cfg?.id}:${repo?.usuario?.tipo}:${repo?.usuario?.id}"
        // The set from getStringSet must not be modified, so a mutable copy is edited and written
        // back whole.
        val ocultos = prefs.getStringSet(claveOcultos, emptySet()).orEmpty().toMutableSet()
        val seleccion = LinkedHashSet<String>()
        // Prune hidden ids only when the query returned the complete, unfiltered list
        if (periodo == PeriodoAvisos.TODOS && solicitud.isNullOrBlank() && rows.size < 100) {
            // Drop hidden ids the server no longer returns so the stored set does not grow
            // forever. At 100 rows the list may be cut off at the per-query cap, and pruning then
            // could unhide notices that still exist.
            ocultos.retainAll(rows.map { texto(it, "id") }.toSet())
            prefs.edit().putStringSet(claveOcultos, ocultos).apply()
        }
        openCasetaNoticesMostrar(solicitud, fecha, periodo, rows, segundos, ocultos, seleccion, prefs, claveOcultos, fotos, coto, grupo)
    }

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
            if (!solicitud.isNullOrBlank()) bar.visibility = View.GONE
            bar.addView(button(context, "Hoy", true) { openCasetaNotices(grupoInicial = grupo) }, LinearLayout.LayoutParams(0, d(54), 1f))
            bar.addView(button(context, fecha.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), true) {
                // DatePickerDialog months are 0-based and LocalDate months 1-based, hence the -1
                // here and +1 in the callback.
                val picker = DatePickerDialog(context, { _, year, month, day ->
                    openCasetaNotices(null, LocalDate.of(year, month + 1, day), periodo, grupo)
                }, fecha.year, fecha.monthValue - 1, fecha.dayOfMonth)
                picker.show()
            }, LinearLayout.LayoutParams(0, d(54), 2f))
            val rango = SelectorTarjetas(context).apply {
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("Día", "Mes", "Últimos 30 días"))
                // The spinner labels must stay in the same order as PeriodoAvisos, because ordinal
                // and position are used as each other.
                setSelection(periodo.ordinal)
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                        val nuevo = PeriodoAvisos.values()[pos]
                        // Setting the selection fires this listener once, so only a real change of
                        // period reloads; otherwise the screen would reload endlessly.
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
            // Locale.ROOT keeps a dot as the decimal mark, e.g. "Día · 12 · 0.84 s".
            note("$tituloRango · ${avisos.size} · %.2f s".format(Locale.ROOT, segundos))
            val tabs = row(context)
            listOf("TODOS" to "Todos", "GENERALES" to "Generales", "VISITAS" to "Visitas").forEach { (codigo, texto) ->
                val b = button(context, texto, codigo != grupo) {
                    // Changing the tab redraws from the rows already loaded, without a new query,
                    // and keeps the selection and hidden set.
                    openCasetaNoticesMostrar(solicitud, fecha, periodo, avisos, segundos, ocultos, seleccion, prefs, claveOcultos, fotos, coto, codigo)
                }
                tabs.addView(b, LinearLayout.LayoutParams(0, d(54), 1f))
            }
            if (solicitud.isNullOrBlank()) body.item(tabs, 12)
            body.item(button(context, "Actualizar mensajes") { openCasetaNotices(solicitud, fecha, periodo, grupo) }, 10)
            if (!solicitud.isNullOrBlank() && avisos.none { texto(it, "solicitud") == solicitud }) {
                note("No se encontró este aviso en la comunidad de tu sesión actual.")
            }
            // Offer connection help when nothing came back or the requested notice is not in the
            // results.
            if (avisos.isEmpty() || (!solicitud.isNullOrBlank() && avisos.none { texto(it, "solicitud") == solicitud })) {
                body.item(button(context, "Revisar conexión del servidor", true) {
                    notice("Conexión de esta app", "${company}\n\n${cfg?.resumen ?: ""}\n\nDebe ser la misma conexión donde caseta guardó el aviso.")
                }, 10)
                body.item(button(context, "Leer licencia · conectar al servidor correcto", true) { leerLicencia() }, 8)
            }
            // A card is shown only if it is not hidden, matches the requested notice when there is
            // one, and belongs to the chosen tab.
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
            acciones.addView(button(context, "🗑 Quitar marcados", true) {
                // Hidden ids are saved under the same key, so they stay hidden in later visits
                // with this connection and user.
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
                if (esEste) card.background = shape(0xFFE0F1E6.toInt(), d(18))
                card.addView(text(context, texto(a, "titulo").uppercase(Locale.ROOT), 20f, ink, true))
                // An idpropiedad of "0" marks a notice sent to the whole community, not one house.
                val casa = if (texto(a, "idpropiedad") == "0") "TODA LA COMUNIDAD" else "CASA ${texto(a, "casa").uppercase(Locale.ROOT)}"
                card.item(text(context, "${texto(a, "alias_caseta")} · ${texto(a, "categoria")} · $casa", 12f, green, true), 8)
                card.item(text(context, texto(a, "creado"), 13f, muted), 6)
                card.item(text(context, texto(a, "mensaje"), 17f, ink), 12)
                // A missing or non-numeric idevento counts as 0, and then no photo section is
                // added.
                val evento = texto(a, "idevento").toLongOrNull() ?: 0L
                if (evento > 0L) {
                    val fotoBox = col(context)
                    card.item(fotoBox, 12)
                    val clave = texto(a, "id").toLong()
                    val cargarFotos: () -> Unit = {
                        thread {
                            // Photos are fetched off the main thread and cached by notice id, so a
                            // second tap does not fetch again; views are changed only on the UI
                            // thread.
                            val lista = fotos.getOrPut(clave) { AvisoCasetaArchivos.fotos(context, coto, clave) }
                            runOnUiThread {
                                fotoBox.removeAllViews()
                                AvisoCasetaArchivos.pintarFotos(context, fotoBox, lista)
                            }
                        }
                    }
                    card.item(button(context, "Ver fotografías") { cargarFotos() }, 12)
                    // Remember the loader of the requested notice so its photos open on their own.
                    if (esEste) enfoque = cargarFotos
                }
                body.item(card, 12)
            }
            body.item(button(context, "Volver a mi comunidad", true) { home() }, 16)
            // Runs after every card is added, so the loading starts only once the whole list is
            // built.
            enfoque?.invoke()
        }
    }
}

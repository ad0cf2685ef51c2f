package mx.com.belvera.app

import android.app.DatePickerDialog
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CompoundButton
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import mx.com.belvera.shared.Coto

class MainActivity : ComponentActivity() {
    private var repo: CotoRepository? = null
    private var elegido: Coto? = null
    private var company: String? = null
    /**
     * Created on first use without synchronisation, so it must only be touched from one thread.
     */
    private val recibosGuardados by lazy(LazyThreadSafetyMode.NONE) { ReciboArchivoCache() }
    private lateinit var body: LinearLayout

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
    ) = mostrarAvisos(
        activity, coto, fecha, periodo, candidatos, totalGeneral, pendientes,
        validandoIds, prefs, ocultosKey, respuestas, activeCoto, estadoRespuesta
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
        // The set is cleared first so unchecking leaves nothing selected. Checking fills it from
        // candidatos, not from visibles, so ids hidden from the current view are selected too.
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
        // With nothing selected only a toast is shown and the confirm dialog is never opened.
        if (pendientes.isEmpty()) {
            Toast.makeText(activity, "Selecciona uno o varios avisos", Toast.LENGTH_SHORT).show()
        } else {
            activity.confirm(
                "Quitar de mi bandeja",
                "¿Quitar ${pendientes.size} aviso(s) de tu bandeja?"
            ) {
                // Removal is handed to confirm as its block instead of running here.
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
        // The second set is merged in before saving, so the stored set holds the ids from both
        // sets.
        pendientes.addAll(validandoIds)
        prefs.edit().putStringSet(ocultosKey, pendientes).apply()
        // Cleared only after the merged set has been written.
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
        // Ids live in a set, so checking an already selected notice adds no duplicate.
        if (checked) pendientes.add(texto(registro, "id")) else pendientes.remove(texto(registro, "id"))
    }

    private fun pintarFotos(box: LinearLayout, activity: MainActivity, fotos: Map<String, String>) {
        // Clearing first keeps a repaint of the same box from stacking photos twice.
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
            // If every entry fails to decode, the box is left empty without the "no photos" text.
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
                    // Uses the label as given, while the visible heading is upper-cased.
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
        // A cached result, even an empty map, is painted without another request.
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

    private val es = Locale("es", "MX")

    private fun importeCuenta(registro: Map<String, Any?>, campo: String): BigDecimal =
        texto(registro, campo).toBigDecimalOrNull() ?: BigDecimal.ZERO

    private fun dineroCuenta(valor: BigDecimal): String =
        NumberFormat.getCurrencyInstance(es).format(valor)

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

    private fun abrirCuentaContable(cuenta: CuentaPropietario) {
        screen("estado-cuenta", "Estado de cuenta contable", company)
        Ui.item(
            body,
            Ui.button(this, "Ver resumen y recibos", true) { openAccount() },
            10
        )
        // Seven fixed columns of 136 plus a margin of 5 come to 987 px, usually wider than the
        // screen, hence the horizontal scroll.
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

        // Header labels "Descuentos" and "Abonos" show the fields "Descuento" and "Abono". The
        // header and the rows must keep the same seven columns in the same order.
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
        // The header row is still shown above this note when there are no months.
        if (cuenta.meses.isEmpty()) note("No hay movimientos registrados.")
    }

    private fun openAccount() {
        // With no coto selected the screen is left unchanged.
        val coto = elegido ?: return
        job(
            text = "Consultando tu estado de cuenta…",
            work = { repo!!.estadoCuenta(coto.id) },
            done = { cuenta ->
                screen("estado-cuenta", "Mi estado de cuenta", company)
                Ui.item(
                    body,
                    Ui.button(this, "Actualizar estado de cuenta") {
                        // Rebuilds the whole screen from a fresh query.
                        openAccount()
                    },
                    12
                )
                Ui.item(
                    body,
                    Ui.button(this, "Ver estado de cuenta contable") {
                        // Passes the statement already loaded, so the table does not query again.
                        abrirCuentaContable(cuenta)
                    },
                    10
                )
                val resumen = Ui.card(this)
                var saldoPendiente = BigDecimal.ZERO
                cuenta.meses.forEach { item ->
                    val saldo = importeCuenta(item, "Saldo")
                    // Negative balances are included. For example, months of 500 and -200 give a
                    // pending balance of 300.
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
                    // distinct() keeps a folio listed twice in one month to a single button. An
                    // empty field yields no buttons.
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
}

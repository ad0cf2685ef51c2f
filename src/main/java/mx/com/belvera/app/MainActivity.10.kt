package mx.com.belvera.app

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import mx.com.belvera.shared.Area
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.CotoRules
import mx.com.belvera.shared.HorariosReserva
import mx.com.belvera.shared.Propiedad
import mx.com.belvera.shared.Reserva

class MainActivity : ComponentActivity() {
    private var repo: CotoRepository? = null
    private lateinit var body: LinearLayout
    private var elegido: Coto? = null
    private var area: Area? = null
    private var propiedades: List<Propiedad> = emptyList()
    private var reservas: List<Reserva> = emptyList()
    private var mes: LocalDate = LocalDate.now()
    private var fecha: LocalDate = LocalDate.now()
    private var hoy: LocalDate = LocalDate.now()
    private val es = Locale("es")
    private val bonito = DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", es)

    private fun calendar() {
        screen("reservas", "Reserva tu espacio", elegido?.nombre ?: "")
        note(
            "Reservas ${if (area?.porHoras == true) "por horario" else "por día completo"}. " +
                "Hasta ${area?.diasAnticipacion ?: 30} días de anticipación."
        )
        val card = Ui.card(this)
        val controls = Ui.row(this)
        controls.addView(Ui.button(this, "‹", true) {
            mes = mes.minusMonths(1)
            // The selection follows the month change; plusMonths/minusMonths clamp the day, so 31
            // March becomes 30 April.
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
        // Example: first = 2 and 31 days gives (2 + 31 + 6) / 7 = 5 rows, so 35 cells.
        val cells = ((first + mes.lengthOfMonth() + 6) / 7) * 7
        for (i in 0 until cells) {
            // Cells before the first weekday give day ≤ 0 and trailing cells exceed the month
            // length; both render blank and get no click handler.
            val day = i - first + 1
            val valid = day in 1..mes.lengthOfMonth()
            val current = if (valid) mes.withDayOfMonth(day) else null
            // Dates are matched as ISO strings, and only states that CotoRules.bloquea accepts
            // mark a day busy.
            val busy = valid && reservas.any { it.fecha == current.toString() && CotoRules.bloquea(it.estado) }
            val selected = current == fecha
            // Shaded cells are those before today or more than diasAnticipacion days ahead,
            // defaulting to 30 when no area is set.
            val outside = current != null &&
                (current < hoy || current > hoy.plusDays((area?.diasAnticipacion ?: 30).toLong()))
            val cell = Ui.text(
                this, if (valid) day.toString() else "", 16f,
                when {
                    // Selection wins over the shaded and busy colours.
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
                    // valid guarantees current is non-null here.
                    val date = current!!
                    contentDescription = date.format(bonito) + ", " +
                        if (busy) "ocupado" else "disponible"
                    setOnClickListener {
                        // Selecting a day only redraws from the cached reservas; nothing is
                        // reloaded.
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
        // Same window as the shaded cells in the grid.
        val locked = fecha < hoy || fecha > hoy.plusDays((area?.diasAnticipacion ?: 30).toLong())
        val status = when {
            // Past dates are checked before the advance window so they get their own message.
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
            // Cancel is offered only on the user's own reservations that are still PENDIENTE or
            // CONFIRMADA.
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
        // Hourly areas can still be booked on a day with reservations; full-day areas only when
        // the day is empty.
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

        // The first seven characters of an ISO date are yyyy-MM, so this keeps the shown month's
        // entries.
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

    private fun reservationForm() {
        // Area, coto and day are captured before the async call, so later navigation does not
        // change what is booked.
        val a = area ?: return
        val coto = elegido ?: return
        val day = fecha
        // Without a house to book for, the schedule is never requested.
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
            // Both ends are inclusive; abre 480 and cierra 600 give 9 slots, 480 to 600.
            val slots = (h.abre..h.cierra step 15).toList()
            val selectorInicio = if (h.porHoras)
                // A start can never be the closing slot and an end never the opening slot.
                reservationFormSelector(form, this@MainActivity, "Desde", slots.dropLast(1)) else null
            val selectorFin = if (h.porHoras) {
                reservationFormSelector(form, this@MainActivity, "Hasta", slots.drop(1)).apply {
                    // The end list is slots shifted by one, so index 3 is slots[4], four steps
                    // after opening; with 9 slots that is 540. Short lists fall back to index 0.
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
                // dialog, so it stays open until reservationFormPick decides.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
                    reservationFormPick(
                        selectorInicio, h, selectorFin, this, selectorCasa, dialog, a, day, slots,
                        coto, view
                    )
                }
            }
            dialog.show()
        })
    }
}

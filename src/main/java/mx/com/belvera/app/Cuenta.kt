/*
 * Builds what a titular sees of their account. A SQL statement groups quota movements by house and
 * month. A receipt is rendered as letter-size HTML, and a built receipt can be stored on disk and
 * handed to a browser. The community's accounting summary screen shows either a year's HTML report
 * or a date range's totals. The receipt's folio and community fallback come from ubicacion, while
 * every other value comes from what datos returns. ReciboArchivoCache and ReciboNavegadorService
 * work as a pair: a file that guardar writes or leer finds is the one abrir shares.
 */
package mx.com.belvera.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest
import java.text.NumberFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import mx.com.belvera.shared.GastosCoto

/**
 * The titular's statement: one row per house and month of the quota movements, with the receipts'
 * folios of the month joined by commas. Values: coto, titular, propiedad, propiedad.
 */
internal object ConsultasCuentaCoto {
    /**
     * Values bind in order: coto, titular, then the house id twice. A house id of 0 makes (%s=0 OR
     * p.id=%s) true for every active house of the titular. Saldo is computed per group, so cuota
     * 500, recargos 50, descuento 0 and abono 300 give 250. NULLIF drops blank folios before
     * GROUP_CONCAT, and COALESCE turns a month without folios into ''. Rows are ordered by
     * year-month, newest first, because Mes in mm/yyyy would not sort by date.
     */
    const val estado =
        "SELECT COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS Casa,DATE_FORMAT(m.periodo,'%m/%Y') AS Mes,SUM(m.cuota) AS Cuota," +
            "SUM(m.recargos) AS Recargos,SUM(m.descuento) AS Descuento,SUM(m.abono) AS Abono,SUM(m.cuota+m.recargos-m.descuento-m.abono) AS Saldo," +
            "COALESCE(GROUP_CONCAT(NULLIF(TRIM(m.folio_unico),'') ORDER BY m.id SEPARATOR ','),'') AS FolioUnico " +
            "FROM cotos_cuotas_movimientos m JOIN cotos_propiedades p ON p.id=m.idpropiedad AND p.idcoto=m.idcoto " +
            "WHERE m.idcoto=%s AND p.idcliente=%s AND p.activo=1 AND (%s=0 OR p.id=%s) " +
            "GROUP BY p.id,Casa,DATE_FORMAT(m.periodo,'%Y-%m'),Mes ORDER BY DATE_FORMAT(m.periodo,'%Y-%m') DESC,Casa"
}

/**
 * A receipt as a letter-size HTML document, in the language of content. Its concepts stay as the
 * administration registered them; aviso says so when the document is in another language.
 */
object ReciboCartaMovil {
    class Recibo(val html: String, val aviso: String)

    /**
     * Each list is read by position (l[0] to l[11]), so both languages must keep the same order
     * and length.
     */
    private val etiquetas = mapOf(
        "es" to listOf("Recibo", "Fecha", "Estado", "Cliente", "Titular", "Concepto", "Cantidad", "Precio", "Importe", "Total", "Equivalente en", "Cajero"),
        "en" to listOf("Receipt", "Date", "Status", "Customer", "Owner", "Item", "Quantity", "Price", "Amount", "Total", "Equivalent in", "Cashier"),
    )

    /**
     * Escapes &, <, > and " so that community, customer and concept text cannot alter the markup.
     * The & goes first so that the entities it produces are not escaped again. Null becomes an
     * empty string.
     */
    private fun h(texto: Any?) = texto?.toString().orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun obtener(context: android.content.Context, ubicacion: DatosReciboCarta, idioma: String, datos: () -> DatosReciboCarta): Recibo {
        /**
         * A language without labels falls back to Spanish labels, but aviso below is still set
         * because idioma is not "es".
         */
        val l = etiquetas[idioma] ?: etiquetas.getValue("es")
        val d = datos()
        val dinero = NumberFormat.getCurrencyInstance(Locale("es", "MX"))
        /**
         * A missing or non-numeric amount counts as zero rather than failing the whole receipt.
         */
        fun numero(fila: Map<String, Any?>, campo: String) = texto(fila, campo).toBigDecimalOrNull() ?: BigDecimal.ZERO
        /**
         * The total is the sum of the concepts' importe, not a stored header total.
         */
        val total = d.recibo.conceptos.fold(BigDecimal.ZERO) { suma, c -> suma + numero(c, "importe") }
        val filas = d.recibo.conceptos.joinToString("") { c ->
            "<tr><td>${h(texto(c, "descripcion"))}</td><td>${h(numero(c, "cantidad").stripTrailingZeros().toPlainString())}</td>" +
                "<td>${dinero.format(numero(c, "precio"))}</td><td>${dinero.format(numero(c, "importe"))}</td></tr>"
        }
        /**
         * The equivalent is only shown when a quotation row exists and its price is positive,
         * which avoids dividing by zero. For example, a total of 1000 at a price of 17.5 shows
         * 57.14, rounded half up.
         */
        val divisa = d.cotizacion.takeIf { it.isNotEmpty() }?.let { q ->
            val precio = numero(q, "precio")
            if (precio.signum() > 0) "<p>${l[10]} ${h(texto(q, "clave"))}: ${total.divide(precio, 2, java.math.RoundingMode.HALF_UP).toPlainString()}</p>" else ""
        }.orEmpty()
        /**
         * The invoicing name wins; the plain name is used only when it is blank.
         */
        val cliente = texto(d.cliente, "nombrefactura").ifBlank { texto(d.cliente, "nombre") }
        val html = "<!DOCTYPE html><html lang=\"${h(idioma)}\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>${l[0]} ${h(ubicacion.recibo.folio)}</title><style>@page{size:letter;margin:16mm}body{font-family:sans-serif;color:#17211b;max-width:216mm;margin:auto;padding:12px}" +
            "table{border-collapse:collapse;width:100%}th,td{border-bottom:1px solid #d6e4db;padding:6px;text-align:right}th:first-child,td:first-child{text-align:left}" +
            "h1{color:#0b3d26;margin-bottom:0}.total{font-size:1.3em;text-align:right}</style></head><body>" +
            "<h1>${h(texto(d.empresa, "empresa").ifBlank { ubicacion.recibo.comunidad })}</h1>" +
            "<p>${h(texto(d.empresa, "titulo"))}<br>${h(texto(d.empresa, "direccion"))} ${h(texto(d.empresa, "cp"))}<br>RFC ${h(texto(d.empresa, "rfc"))} · ${h(texto(d.empresa, "email"))}</p>" +
            "<h2>${l[0]} ${h(ubicacion.recibo.folio)}</h2>" +
            "<p>${l[1]}: ${h(texto(d.cabecera, "fechahoraventa"))} · ${l[2]}: ${h(texto(d.cabecera, "estadoventa"))}</p>" +
            "<p>${l[3]}: ${h(cliente)}<br>${l[4]}: ${h(d.recibo.nombre)}</p>" +
            "<table><tr><th>${l[5]}</th><th>${l[6]}</th><th>${l[7]}</th><th>${l[8]}</th></tr>$filas</table>" +
            "<p class=\"total\">${l[9]}: ${dinero.format(total)} MXN</p>$divisa" +
            "<p>${l[11]}: ${h(texto(d.cabecera, "cajero"))}</p></body></html>"
        /**
         * A Spanish receipt has no notice, since its concepts are already in the document's
         * language.
         */
        val aviso = if (idioma == "es") "" else IdiomaCoto.interfaz(context, "Los conceptos del recibo se muestran como los registró la administración, sin traducir.")
        return Recibo(html, aviso)
    }
}

/**
 * The receipts already built, one folder per identity (connection, user, folio and language).
 */
class ReciboArchivoCache(private val carpeta: File) {
    /**
     * The folder name is the first 32 hex characters of the SHA-256 of the identity. The same
     * identity therefore always maps to the same folder, whatever characters it contains.
     */
    private fun de(identidad: String) =
        File(carpeta, MessageDigest.getInstance("SHA-256").digest(identidad.toByteArray()).joinToString("") { "%02x".format(it) }.take(32))

    /**
     * An empty file counts as missing, so an interrupted write is rebuilt instead of shown.
     */
    fun leer(identidad: String, nombre: String): File? = File(de(identidad), nombre).takeIf { it.isFile && it.length() > 0 }

    /**
     * mkdirs creates the identity's folder on first save. A later save with the same name
     * overwrites the file.
     */
    fun guardar(identidad: String, nombre: String, html: String): File =
        File(de(identidad).apply { mkdirs() }, nombre).apply { writeText(html, Charsets.UTF_8) }
}

/**
 * Hands a stored receipt to an app that shows web pages.
 */
object ReciboNavegadorService {
    fun abrir(activity: Activity, archivo: File) {
        // The file is shared through a content URI from the app's FileProvider, and the intent
        // grants the chosen app read access only.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.invitaciones", archivo)
        val vista = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(Intent.createChooser(vista, "Abrir recibo"))
        } catch (_: ActivityNotFoundException) {
            // When no app can show HTML, a dialog explains this instead of the app crashing.
            DialogoTarjetas(activity).setTitle("Abrir recibo").setMessage("Instala un navegador para ver el recibo.").setPositiveButton("Entendido", null).show()
        }
    }
}

/**
 * "Resumen contable del coto": the accounting summary of a year (an HTML report), or what was
 * collected in a date range by means of payment and month, its expenses by concept and its fund.
 */
class PantallaResumenCoto(activity: ComponentActivity, private val repo: CotoRepository, private val coto: Long) : PantallaCompleta(activity, {}, {}) {
    private val formato = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    fun mostrar() {
        // Dates are taken in Mexico City time, so "today" matches the community's calendar rather
        // than the device's zone.
        val hoy = LocalDate.now(ZoneId.of("America/Mexico_City"))
        // Years run from the current one down to 2000, so selector position 0 is the current year.
        val anios = (hoy.year downTo 2000).toList()
        abrir("Resumen contable del coto") {
            val selector = selector(this, anios.map { it.toString() }, 0)
            Ui.item(this, Ui.button(activity, "Ver año") { verAnio(anios[selector.selectedItemPosition]) }, 8)
            var desde = hoy.withDayOfMonth(1)
            var hasta = hoy
            val fechas = Ui.row(activity)
            // The buttons are declared lateinit because each date picker's callback relabels its
            // own button.
            lateinit var botonDesde: android.widget.Button
            lateinit var botonHasta: android.widget.Button
            botonDesde = Ui.button(activity, "Desde ${desde.format(formato)}", true) {
                // DatePickerDialog months are zero-based, hence the m + 1 here and the monthValue
                // - 1 when seeding the dialog.
                DatePickerDialog(activity, { _, a, m, d -> desde = LocalDate.of(a, m + 1, d); botonDesde.text = "Desde ${desde.format(formato)}" }, desde.year, desde.monthValue - 1, desde.dayOfMonth).show()
            }
            botonHasta = Ui.button(activity, "Hasta ${hasta.format(formato)}", true) {
                DatePickerDialog(activity, { _, a, m, d -> hasta = LocalDate.of(a, m + 1, d); botonHasta.text = "Hasta ${hasta.format(formato)}" }, hasta.year, hasta.monthValue - 1, hasta.dayOfMonth).show()
            }
            fechas.addView(botonDesde, LinearLayout.LayoutParams(0, -2, 1f))
            fechas.addView(botonHasta, LinearLayout.LayoutParams(0, -2, 1f))
            Ui.item(this, fechas, 10)
            // The button reads desde and hasta when pressed, so it uses the latest dates picked.
            Ui.item(this, Ui.button(activity, "Ver periodo", true) { verPeriodo(desde, hasta) }, 8)
        }
        // The screen opens already showing the current year's report.
        verAnio(hoy.year)
    }

    private fun verAnio(anio: Int) = tarea({ repo.resumenContableCoto(coto, anio) }) { html ->
        lista.removeAllViews()
        // The report HTML is loaded with no base URL into a 420 dp tall view, replacing whatever
        // the list held.
        Ui.item(lista, WebView(activity).apply { loadDataWithBaseURL(null, html, "text/html", "utf-8", null) }, 8, Ui.dp(activity, 420))
    }

    private fun verPeriodo(desde: LocalDate, hasta: LocalDate) = tarea({ repo.transparenciaCoto(coto, desde, hasta) }) { datos ->
        lista.removeAllViews()
        val dinero = NumberFormat.getCurrencyInstance(Locale("es", "MX"))
        // An amount that is missing or non-numeric shows as zero pesos.
        fun importe(fila: Map<String, String>, campo: String) = dinero.format(fila[campo]?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
        Ui.item(lista, Ui.text(activity, "${datos.comunidad}\n${datos.desde} a ${datos.hasta}", 16f, Ui.ink, true), 8)
        Ui.item(lista, Ui.text(activity, "COBROS POR MEDIO DE PAGO", 13f, Ui.muted, true), 16)
        datos.reporte.forEach { Ui.item(lista, Ui.text(activity, "${it["medio"]} · ${it["operaciones"]} operación(es) · ${importe(it, "total")}", 15f), 6) }
        if (datos.reporte.isEmpty()) Ui.item(lista, Ui.text(activity, "Sin cobros en el periodo.", 15f, Ui.muted), 6)
        Ui.item(lista, Ui.text(activity, "CUOTAS POR MES", 13f, Ui.muted, true), 16)
        datos.meses.forEach { Ui.item(lista, Ui.text(activity, "${it["mes"]} · cobrado ${importe(it, "cobrado")} · pendiente ${importe(it, "pendiente")}", 15f), 6) }
        Ui.item(lista, Ui.text(activity, "GASTOS POR CONCEPTO", 13f, Ui.muted, true), 16)
        datos.gastos.forEach { Ui.item(lista, Ui.text(activity, "${it["concepto"]} · ${importe(it, "total")}", 15f), 6) }
        if (datos.gastos.isEmpty()) Ui.item(lista, Ui.text(activity, "Sin gastos en el periodo.", 15f, Ui.muted), 6)
        Ui.item(lista, Ui.text(activity, "FONDO DEL PERIODO", 13f, Ui.muted, true), 16)
        // GastosCoto.fondo derives the fund from the same payment and expense rows listed above.
        Ui.item(lista, Ui.text(activity, "Cobrado menos gastos: ${dinero.format(GastosCoto.fondo(datos.reporte, datos.gastos))}", 15f, Ui.ink, true), 6)
    }
}

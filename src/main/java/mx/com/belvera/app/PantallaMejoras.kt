/*
 * Shows a full-screen dialog listing the published improvements of one coto, then a detail dialog
 * per improvement, and opens any attached file in another app. mostrar builds the list screen and
 * calls cargar, which stores the rows in filas and has pintar draw cards from them. A card's
 * button calls detalle, which queries that improvement's files and builds the second dialog;
 * tapping a thumbnail or file name calls abrir, which fetches the file, writes it to the cache and
 * hands it to a viewer. cargar, detalle and abrir all run through tarea and share its busy flag,
 * so a tap made while another load is running does nothing.
 */
package mx.com.belvera.app

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mx.com.belvera.shared.MejorasComunidad

class PantallaMejoras(
    private val activity: ComponentActivity,
    private val repo: CotoRepository,
    private val coto: Long
) {
    private val dialog = Dialog(activity)
    private val root = Ui.col(activity)
    private val cards = Ui.col(activity)
    private val search = EditText(activity)
    /**
     * Rows from the last cargar, keyed by the SQL column aliases. pintar filters this list in
     * memory, so typing or changing the stage filter never queries again.
     */
    private var filas = emptyList<Map<String, Any?>>()
    private var estado = "TODOS"
    private var busy = false

    fun mostrar() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Padding values are raw pixels, not dp.
        root.setBackgroundColor(Ui.bg); root.setPadding(16, 16, 16, 12)
        Ui.item(root, Ui.text(activity, "Mejoras de mi comunidad", 24f, Ui.dark, true))
        search.hint = "Buscar proyecto o mejora"; search.isSingleLine = true
        Ui.item(root, search)
        // Every keystroke calls pintar, which redraws the list against the current text.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) = pintar()
            override fun afterTextChanged(s: Editable?) {}
        })
        val filtros = Ui.row(activity)
        listOf("TODOS", "PROXIMAMENTE", "EN_PROCESO", "TERMINADO").forEach {
            filtros.addView(Ui.button(activity, if (it == "TODOS") "Todos" else MejorasComunidad.estado(it), true) {
                estado = it; pintar()
            }.apply { textSize = 12f }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        Ui.item(root, filtros)
        // Height 0 with weight 1 lets the scroll area take whatever space is left between the
        // filters and the button row.
        root.addView(android.widget.ScrollView(activity).apply { addView(cards) }, LinearLayout.LayoutParams(-1, 0, 1f))
        val fila = Ui.row(activity)
        fila.addView(Ui.button(activity, "Actualizar", true) { cargar() }, LinearLayout.LayoutParams(0, -2, 1f))
        fila.addView(Ui.button(activity, "Volver", true) { dialog.dismiss() }, LinearLayout.LayoutParams(0, -2, 1f))
        Ui.item(root, fila)
        dialog.setContentView(root)
        dialog.show()
        // Setting both dimensions to match parent (-1) after show makes the dialog fill the
        // screen.
        dialog.window?.setLayout(-1, -1)
        PantallaSegura.dialogo(dialog)
        // The first load starts only after the whole view tree exists, because pintar writes into
        // cards and reads search.
        cargar()
    }

    // Runs one background job at a time; further requests are ignored while busy. A failure is
    // shown to the user.
    private fun tarea(work: suspend () -> Unit) {
        if (busy) return; busy = true
        activity.lifecycleScope.launch {
            try { work() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                DialogoTarjetas(activity).setTitle("No pudimos continuar").setMessage(IdiomaCoto.interfaz(activity, e.message?.take(400).orEmpty().ifBlank { "No se pudo completar la operación." })).setPositiveButton("Entendido", null).show()
            } finally { busy = false }
        }
    }
    /**
     * Runs the repository query on the IO dispatcher and resumes on the caller's context. Each
     * call here passes one value in p per %s marker, in the same order.
     */
    private suspend fun leer(sql: String, p: List<Any?>) = withContext(Dispatchers.IO) { repo.mejorasLeer(coto, sql, p) }
    /**
     * Fetches at most 100 active, published rows, most recently updated first, with dates already
     * formatted as day/month/year. If the dialog was closed before the query finished, filas is
     * still updated but nothing is drawn.
     */
    private fun cargar() = tarea {
        filas = leer("SELECT id,titulo,descripcion,etapa,DATE_FORMAT(fecha_inicio,'%d/%m/%Y') inicio,DATE_FORMAT(fecha_fin,'%d/%m/%Y') fin,DATE_FORMAT(actualizado_utc,'%d/%m/%Y') actualizado FROM cotos_mejoras WHERE idcoto=%s AND activo=1 AND publicado=1 ORDER BY actualizado_utc DESC LIMIT 100", listOf(coto))
        if (dialog.isShowing) pintar()
    }
    // Missing values and the literal text "null" read as empty.
    private fun t(r: Map<String, Any?>, k: String) = r[k]?.toString().orEmpty().takeIf { it != "null" } ?: ""

    private fun pintar() {
        cards.removeAllViews()
        val q = search.text.toString().trim()
        val visibles = filas.filter { (estado == "TODOS" || t(it, "etapa") == estado) && (t(it, "titulo") + " " + t(it, "descripcion")).contains(q, true) }
        visibles.forEach { m ->
            val c = Ui.card(activity)
            Ui.item(c, Ui.text(activity, t(m, "titulo"), 20f, Ui.dark, true))
            Ui.item(c, Ui.text(activity, MejorasComunidad.estado(t(m, "etapa")), 14f, Ui.green, true))
            Ui.item(c, Ui.text(activity, t(m, "descripcion"), 15f).apply { maxLines = 4; ellipsize = TextUtils.TruncateAt.END })
            Ui.item(c, Ui.button(activity, "Ver avance y fotografías") { detalle(m) }, 10)
            Ui.item(cards, c, 10)
        }
        if (visibles.isEmpty()) Ui.item(cards, Ui.text(activity, "No hay mejoras publicadas para esta consulta.", 16f, Ui.muted))
    }

    /**
     * The query returns only files of this improvement that are listed in its archivo_ids and
     * whose improvement is still active and published.
     */
    private fun detalle(r: Map<String, Any?>) = tarea {
        val id = t(r, "id")
        val archivos = leer("SELECT a.id,a.nombre,a.mime,a.tipo,TO_BASE64(a.miniatura) miniatura FROM cotos_mejoras_archivos a JOIN cotos_mejoras m ON m.id=a.idmejora AND m.idcoto=a.idcoto WHERE a.idcoto=%s AND a.idmejora=%s AND m.activo=1 AND m.publicado=1 AND JSON_CONTAINS(m.archivo_ids,JSON_QUOTE(a.id)) ORDER BY a.creado_utc,a.id", listOf(coto, id))
        val d = Dialog(activity); d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val col = Ui.col(activity).apply { setPadding(16, 16, 16, 12); setBackgroundColor(Ui.bg) }
        Ui.item(col, Ui.text(activity, t(r, "titulo"), 23f, Ui.dark, true))
        val cont = Ui.col(activity); col.addView(ScrollView(activity).apply { addView(cont) }, LinearLayout.LayoutParams(-1, 0, 1f))
        Ui.item(cont, Ui.text(activity, MejorasComunidad.estado(t(r, "etapa")), 16f, Ui.green, true))
        Ui.item(cont, Ui.text(activity, t(r, "descripcion"), 17f))
        // Only dates that are present are joined. With just a finish date the line reads
        // "Finalización: …" without the separator, and with neither date the line is skipped.
        val fechas = listOf("inicio" to "Inicio", "fin" to "Finalización").filter { t(r, it.first).isNotBlank() }.joinToString(" · ") { "${it.second}: ${t(r, it.first)}" }
        if (fechas.isNotEmpty()) Ui.item(cont, Ui.text(activity, fechas, 14f, Ui.muted))
        // Groups appear in this fixed order. Files whose tipo is not one of these four are not
        // shown. "DESPUES" becomes the heading "Despues", and "DOCUMENTO" becomes "Documentos".
        listOf("ANTES", "DURANTE", "DESPUES", "DOCUMENTO").forEach { tipo ->
            val grupo = archivos.filter { t(it, "tipo") == tipo }
            if (grupo.isNotEmpty()) {
                Ui.item(cont, Ui.text(activity, if (tipo == "DOCUMENTO") "Documentos" else tipo.lowercase().replaceFirstChar { it.uppercase() }, 19f, Ui.dark, true), 16)
                grupo.forEach { m ->
                    val box = Ui.card(activity)
                    // A thumbnail is drawn only when its Base64 text is 1 to 600,000 characters
                    // long. Otherwise the card shows just the file-name button.
                    t(m, "miniatura").takeIf { it.length in 1..600_000 }?.let {
                        // Flag 0 is Base64.DEFAULT.
                        val bytes = android.util.Base64.decode(it, 0)
                        Ui.item(box, ImageView(activity).apply { setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)); adjustViewBounds = true; setOnClickListener { abrir(id, t(m, "id")) } })
                    }
                    Ui.item(box, Ui.button(activity, t(m, "nombre"), true) { abrir(id, t(m, "id")) })
                    Ui.item(cont, box, 8)
                }
            }
        }
        // This closes only the detail dialog; the list dialog stays open under it.
        Ui.item(col, Ui.button(activity, "Volver", true) { d.dismiss() })
        d.setContentView(col); d.show(); d.window?.setLayout(-1, -1); PantallaSegura.dialogo(d)
    }

    private fun abrir(mejoraId: String, archivoId: String) = tarea {
        // The file is queried again under the same active, published and listed conditions. Zero
        // matching rows, or more than one, end the task with "No disponible".
        val row = leer("SELECT a.nombre,a.mime,TO_BASE64(a.datos) datos FROM cotos_mejoras_archivos a JOIN cotos_mejoras m ON m.id=a.idmejora AND m.idcoto=a.idcoto WHERE a.idcoto=%s AND a.idmejora=%s AND a.id=%s AND m.activo=1 AND m.publicado=1 AND JSON_CONTAINS(m.archivo_ids,JSON_QUOTE(a.id))", listOf(coto, mejoraId, archivoId)).singleOrNull() ?: error("No disponible")
        val mime = t(row, "mime")
        // Only these six MIME types can be opened. Any other type aborts with "Formato no
        // compatible" before the data is decoded.
        val ext = mapOf("application/pdf" to "pdf", "application/msword" to "doc", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx", "text/plain" to "txt", "image/jpeg" to "jpg", "image/png" to "png")[mime] ?: error("Formato no compatible")
        // The decoded file must hold 1 to 10 MiB (10 × 1024 × 1024 = 10,485,760 bytes). An empty
        // or larger file aborts here, and tarea shows the error.
        val bytes = android.util.Base64.decode(t(row, "datos"), 0); require(bytes.size in 1..10 * 1024 * 1024) { "Archivo no disponible" }
        val dir = File(activity.cacheDir, "invitaciones_compartidas").apply { mkdirs() }
        // A random UUID in the name means each open writes a new file instead of overwriting an
        // earlier one.
        val archivo = File(dir, "Mejora-${UUID.randomUUID()}.$ext")
        withContext(Dispatchers.IO) { archivo.writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.invitaciones", archivo)
        // The read-grant flag lets the chosen viewer read the content URI, which another app could
        // not otherwise open.
        val vista = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // When no installed app handles the type, a message is shown instead of the error from
        // tarea.
        try { activity.startActivity(Intent.createChooser(vista, "Ver archivo de la mejora")) } catch (_: ActivityNotFoundException) { DialogoTarjetas(activity).setTitle("Abrir documento").setMessage("Instala una aplicación que permita abrir este tipo de archivo.").setPositiveButton("Entendido", null).show() }
    }
}

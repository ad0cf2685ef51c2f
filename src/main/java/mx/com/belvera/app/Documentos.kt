/*
 * Publishes, lists and serves community documents stored as blobs, and shows them to residents and
 * the administration. Every repository call first passes through solicitud, which reads the
 * caller's identity, enforces the administration requirement where asked and creates the table if
 * needed. Files are fetched one at a time as base64 only when opened. Plain text is shown in a
 * dialog, and any other type is written to a cache file and offered to another app. The
 * administration screen receives the picked file, resolves its name and type, asks for a title and
 * category, then reads the bytes and publishes.
 */
package mx.com.belvera.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import mx.com.belvera.shared.Usuario
import org.json.JSONObject

/**
 * The community's documents (rules and assembly agreements) in cotos_documentos, which the app
 * creates. identidad, built and checked by CotoRepository for each request, says who asks: only
 * the administration publishes or withdraws.
 */
class DocumentosRepository(private val db: CotoSql, private val coto: Long, private val validar: () -> Usuario, private val identidad: () -> JSONObject) {
    companion object {
        /**
         * The map keeps insertion order, so a selector built from its values lines up position by
         * position with its keys.
         */
        val categorias = linkedMapOf("REGLAMENTO" to "Reglamento", "ASAMBLEA" to "Acuerdo de asamblea")
        /**
         * Maps each accepted MIME type to the extension used for cache files. It is also read in
         * reverse to guess a type from a file's extension.
         */
        val tipos = mapOf("text/plain" to "txt", "application/pdf" to "pdf", "image/jpeg" to "jpg", "image/png" to "png")
    }

    /**
     * Runs before every operation. It checks the administration flag before touching the database,
     * then issues CREATE TABLE IF NOT EXISTS so that the first request of any kind creates the
     * table. The returned identity supplies persona and servidor to publicar.
     */
    private fun solicitud(administracion: Boolean = false): JSONObject {
        val quien = identidad()
        require(!administracion || quien.optBoolean("administracion")) { "Solo la administración publica o retira documentos." }
        db.execute(
            "CREATE TABLE IF NOT EXISTS cotos_documentos(id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,idcoto bigint NOT NULL,categoria varchar(12) NOT NULL," +
                "titulo varchar(150) NOT NULL,nombre varchar(150) NOT NULL,mime varchar(40) NOT NULL,datos longblob NOT NULL,activo tinyint NOT NULL DEFAULT 1," +
                "publicado datetime NOT NULL,idpersona bigint NOT NULL,servidor varchar(80) NOT NULL,KEY(idcoto,categoria)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
        )
        return quien
    }

    fun lista(categoria: String? = null): List<Map<String, Any?>> {
        solicitud()
        // A null category is passed as '' for both placeholders, which makes the filter match
        // every category. At most the 200 newest documents are returned.
        return db.query(
            "SELECT id,categoria,titulo,nombre,mime,DATE_FORMAT(publicado,'%d/%m/%Y') AS publicado FROM cotos_documentos WHERE idcoto=%s AND activo=1 AND (%s='' OR categoria=%s) ORDER BY publicado DESC,id DESC LIMIT 200",
            listOf(coto, categoria.orEmpty(), categoria.orEmpty()),
        )
    }

    fun publicar(categoria: String, titulo: String, nombre: String, mime: String, datos: ByteArray): Long {
        // Checks run in order: administration, category, type, size, then title. The first that
        // fails is the message the user sees.
        val quien = solicitud(true)
        require(categoria in categorias) { "Elige reglamento o acuerdo de asamblea." }
        require(mime in tipos) { "Solo se publican textos, PDF, JPEG o PNG." }
        // The size must be from 1 byte to 15 MiB, which is 15,728,640 bytes, so an empty file is
        // rejected.
        require(datos.size in 1..15 * 1024 * 1024) { "El archivo debe pesar hasta 15 MB." }
        require(titulo.trim().length in 2..150) { "Escribe el título del documento." }
        return db.execute(
            "INSERT INTO cotos_documentos(idcoto,categoria,titulo,nombre,mime,datos,publicado,idpersona,servidor) VALUES(%s,%s,%s,%s,%s,%s,UTC_TIMESTAMP(),%s,%s)",
            listOf(coto, categoria, titulo.trim(), nombre.take(150), mime, datos, quien.getLong("persona"), quien.getString("servidor")),
        ).insertID
    }

    fun retirar(id: Long) {
        solicitud(true)
        // Withdrawal only sets activo to 0. Exactly one row must change, so an id that is already
        // withdrawn or belongs to another community fails.
        require(db.execute("UPDATE cotos_documentos SET activo=0 WHERE id=%s AND idcoto=%s AND activo=1", listOf(id, coto)).filas == 1) { "El documento ya no está publicado." }
    }

    fun archivo(id: Long): Map<String, Any?> {
        solicitud()
        // The blob arrives as base64 text. A missing or withdrawn document raises an error instead
        // of returning an empty row.
        return db.query("SELECT nombre,mime,TO_BASE64(datos) AS datos FROM cotos_documentos WHERE id=%s AND idcoto=%s AND activo=1", listOf(id, coto)).singleOrNull()
            ?: error("El documento ya no está publicado.")
    }
}

/**
 * Opens a document: text is shown in the app; any other type goes to an app that shows it.
 */
private fun PantallaCompleta.verDocumento(activity: ComponentActivity, fila: Map<String, Any?>) {
    val bytes = android.util.Base64.decode(texto(fila, "datos"), android.util.Base64.DEFAULT)
    val mime = texto(fila, "mime")
    if (mime == "text/plain") {
        DialogoTarjetas(activity).setTitle(texto(fila, "nombre")).setMessage(String(bytes, Charsets.UTF_8)).setPositiveButton("Volver", null).show()
        return
    }
    // Each opening writes a new file with a random name, so two documents with the same title
    // never overwrite each other.
    val archivo = File(File(activity.cacheDir, "invitaciones_compartidas").apply { mkdirs() }, "Documento-${UUID.randomUUID()}.${DocumentosRepository.tipos[mime]}")
    archivo.writeBytes(bytes)
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.invitaciones", archivo)
    try {
        // The viewer app gets read permission for this URI only. A missing viewer is caught and
        // explained in a dialog.
        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Abrir documento"))
    } catch (_: ActivityNotFoundException) {
        DialogoTarjetas(activity).setTitle("Abrir documento").setMessage("Instala una aplicación que abra este tipo de archivo.").setPositiveButton("Entendido", null).show()
    }
}

/**
 * "Reglamento" or "Acuerdos de asamblea": the published documents of one category.
 */
class PantallaDocumentos(activity: ComponentActivity, private val repo: DocumentosRepository, private val categoria: String) : PantallaCompleta(activity, {}, {}) {
    fun mostrar(atajo: Boolean = false) {
        abrir("${if (atajo) "★ " else ""}${if (categoria == "ASAMBLEA") "Acuerdos de asamblea" else "Reglamento"}") {}
        // Only titles and metadata are loaded here. Each Leer button fetches its own file when
        // pressed.
        tarea({ repo.lista(categoria) }) { filas ->
            filas.forEach { d ->
                val tarjeta = Ui.card(activity)
                tarjeta.addView(Ui.text(activity, texto(d, "titulo"), 18f, Ui.ink, true))
                Ui.item(tarjeta, Ui.text(activity, "${texto(d, "nombre")} · ${texto(d, "publicado")}", 13f, Ui.muted), 4)
                Ui.item(tarjeta, Ui.button(activity, "Leer ${texto(d, "titulo")}", true) { tarea({ repo.archivo(texto(d, "id").toLong()) }) { verDocumento(activity, it) } }, 10)
                Ui.item(lista, tarjeta, 12)
            }
            if (filas.isEmpty()) Ui.item(lista, Ui.text(activity, "Aún no hay documentos publicados.", 15f, Ui.muted), 12)
        }
    }
}

/**
 * "Administrar documentos": publishing a picked file as rules or an assembly agreement, and
 * withdrawing what is published.
 */
class PantallaAdminDocumentos(activity: ComponentActivity, private val repo: DocumentosRepository, private val elegir: () -> Unit) : PantallaCompleta(activity, {}, {}) {
    fun mostrar() {
        abrir("Administrar documentos") { Ui.item(this, Ui.button(activity, "Publicar documento") { elegir() }, 12) }
        cargar()
    }

    // The Unit type is declared explicitly because cargar calls itself from the withdraw callback,
    // and Kotlin cannot infer the type of a recursive expression body.
    private fun cargar(): Unit = tarea({ repo.lista() }) { filas ->
        lista.removeAllViews()
        filas.forEach { d ->
            val tarjeta = Ui.card(activity)
            tarjeta.addView(Ui.text(activity, texto(d, "titulo"), 18f, Ui.ink, true))
            Ui.item(tarjeta, Ui.text(activity, "${DocumentosRepository.categorias[texto(d, "categoria")]} · ${texto(d, "nombre")} · ${texto(d, "publicado")}", 13f, Ui.muted), 4)
            Ui.item(tarjeta, Ui.button(activity, "Retirar ${texto(d, "titulo")}", true) { tarea({ repo.retirar(texto(d, "id").toLong()) }) { cargar() } }, 10)
            Ui.item(lista, tarjeta, 12)
        }
        if (filas.isEmpty()) Ui.item(lista, Ui.text(activity, "No hay documentos publicados.", 15f, Ui.muted), 12)
    }

    /**
     * The file the document picker gave: its name and type, then its category and title.
     */
    fun recibir(uri: Uri?) {
        // Returns without opening the form when the picker gave no file.
        uri ?: return
        // If the provider cannot be queried or has no display name, the last path segment of the
        // URI is used instead.
        val nombre = runCatching {
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        val mime = activity.contentResolver.getType(uri)
            ?: nombre.substringAfterLast('.', "").lowercase().replace("jpeg", "jpg").let { ext -> DocumentosRepository.tipos.entries.firstOrNull { it.value == ext }?.key.orEmpty() }
        val formulario = Ui.col(activity).apply { setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), Ui.dp(activity, 8)) }
        Ui.item(formulario, Ui.text(activity, nombre, 15f, Ui.muted), 4)
        // The suggested title is the name without its extension, so acta.pdf gives acta.
        val titulo = campo(formulario, "Título del documento", nombre.substringBeforeLast('.'))
        val categoria = selector(formulario, DocumentosRepository.categorias.values.toList(), 0)
        formulario("Publicar documento", formulario) {
            val elegida = DocumentosRepository.categorias.keys.toList()[categoria.selectedItemPosition]
            tarea({
                // The bytes are read inside the task, not when the form opens. A stream that
                // cannot be opened stops the publication with an error.
                val datos = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("No se pudo leer el archivo.")
                repo.publicar(elegida, titulo.text.toString(), nombre, mime, datos)
            }) { cargar() }
        }
    }
}

/*
 * Lists and edits the members and staff of a community's houses, inside a full-screen dialog that
 * other screens can reuse. Every repository call first checks the session again, then builds a SQL
 * filter from the user's type: administrators reach every active house, titulars the houses of
 * their account, and members only their own record. PantallaMiembros opens the dialog and loads
 * the list off the main thread through tarea. For an authorised user it also opens a form whose
 * save calls guardar and then reloads the list. Camera and gallery images reach recibirFoto, which
 * shrinks them and encodes them as JPEG before they are stored.
 */
package mx.com.belvera.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.shared.Usuario

/**
 * Which houses a session reaches: the administration, every house of the community; a titular,
 * those of their account (or the one of their access).
 */
internal fun casasVisibles(u: Usuario, coto: Long): Pair<String, List<Any?>> =
    if (u.tipo == "ADMIN") "p.idcoto=%s AND p.activo=1" to listOf(coto)
    else "p.idcoto=%s AND p.activo=1 AND p.idcliente=%s AND (%s=0 OR p.id=%s)" to listOf(coto, u.titular, u.propiedad, u.propiedad)

/**
 * Users who are neither TITULAR nor ADMIN get an IllegalArgumentException with this message.
 */
private fun exigirEditor(u: Usuario) = require(u.tipo == "TITULAR" || u.tipo == "ADMIN") { "Solo el titular o la administración pueden hacer cambios." }

/**
 * The members and staff of the houses (host table cotos_miembros, with the credential's photo).
 * Every call checks the session again through validar.
 */
class MiembrosRepository(private val db: CotoSql, private val coto: Long, private val validar: () -> Usuario) {
    fun lista(): List<Map<String, Any?>> {
        val u = validar()
        // A member sees only their own row; anyone else gets casasVisibles, where a titular whose
        // propiedad is 0 reaches every house of the account and otherwise only that one.
        val (filtro, valores) = if (u.tipo == "MIEMBRO") "m.id=%s" to listOf(u.id) else casasVisibles(u, coto)
        // The join also requires the house's client to equal the member's principal client. A
        // blank numero_casa falls back to lote, a missing photo comes back as '', and at most 500
        // rows are returned.
        return db.query(
            "SELECT m.id,m.nombre,m.grupo_persona AS tipo,m.idpropiedad,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS casa,COALESCE(TO_BASE64(m.foto_credencial),'') AS foto " +
                "FROM cotos_miembros m JOIN cotos_propiedades p ON p.id=m.idpropiedad AND p.idcliente=m.idcliente_principal WHERE m.activo=1 AND $filtro ORDER BY casa,m.nombre LIMIT 500",
            valores,
        )
    }

    fun casas(): List<Map<String, Any?>> {
        val u = validar()
        // Users who are neither titulars nor administrators get no houses, so their form would
        // offer none.
        if (u.tipo != "TITULAR" && u.tipo != "ADMIN") return emptyList()
        val (filtro, valores) = casasVisibles(u, coto)
        return db.query("SELECT p.id,p.idcliente,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS casa FROM cotos_propiedades p WHERE $filtro ORDER BY casa", valores)
    }

    /**
     * Adds (id null) or edits a member of one of the reachable houses; a blank key keeps the one
     * it has, and a null photo keeps its photo.
     */
    fun guardar(id: Long?, nombre: String, tipo: String, casa: Long, clave: String, foto: ByteArray?) {
        val u = validar()
        exigirEditor(u)
        // The trimmed name must be 2 to 150 characters long.
        require(nombre.trim().length in 2..150) { "Escribe el nombre completo." }
        require(tipo in listOf("FAMILIA_INTERNA", "PERSONAL")) { "Elige si es familia o personal." }
        // The house must be one the user can reach, and its owning client is stored as
        // idcliente_principal, which keeps the join in lista matching.
        val dueno = casas().firstOrNull { texto(it, "id").toLong() == casa }?.let { texto(it, "idcliente").toLong() }
            ?: throw IllegalArgumentException("Elige una casa de tu cuenta.")
        if (id == null) {
            // Only a new member needs a key of at least 4 characters; on an edit a blank key is
            // accepted.
            require(clave.length >= 4) { "La clave debe tener al menos 4 caracteres." }
            db.execute(
                "INSERT INTO cotos_miembros(nombre,idcliente_principal,idpropiedad,grupo_persona,activo,clave_movil,foto_credencial) VALUES(%s,%s,%s,%s,1,AES_ENCRYPT(%s,'YOUR_AES_KEY'),%s)",
                listOf(nombre.trim(), dueno, casa, tipo, clave, foto),
            )
        } else {
            // Editing is limited to ids in the user's own lista, so an id from another house or
            // account is rejected before any update.
            require(lista().any { texto(it, "id").toLong() == id }) { "Este miembro no pertenece a tus casas." }
            // clave fills both placeholders: an empty string keeps clave_movil, and any other
            // value is encrypted again; a null photo keeps the stored one through COALESCE.
            val filas = db.execute(
                "UPDATE cotos_miembros SET nombre=%s,idcliente_principal=%s,idpropiedad=%s,grupo_persona=%s," +
                    "clave_movil=IF(%s='',clave_movil,AES_ENCRYPT(%s,'YOUR_AES_KEY')),foto_credencial=COALESCE(%s,foto_credencial) WHERE id=%s",
                listOf(nombre.trim(), dueno, casa, tipo, clave, clave, foto, id),
            ).filas
            // More than one affected row fails require with an IllegalArgumentException.
            require(filas <= 1)
        }
    }
}

/**
 * A full-screen dialog with a list, forms (with a photo where one is taken) and the work that runs
 * off the main thread, shared by the screens that open over home.
 */
abstract class PantallaCompleta(protected val activity: ComponentActivity, private val camara: () -> Unit, private val galeria: () -> Unit) {
    /**
     * Each screen object has one Dialog, which abrir sets up and shows.
     */
    private val dialogo = Dialog(activity)
    protected val lista: LinearLayout = Ui.col(activity)
    private var vistaPrevia: ImageView? = null
    /**
     * foto and vistaPrevia belong to the form that is open: campoFoto resets them and recibirFoto
     * fills them.
     */
    protected var foto: ByteArray? = null

    /**
     * trabajo runs on Dispatchers.IO, and the result comes back in lifecycleScope, where listo
     * runs or, on failure, a dialog shows the exception's message; the coroutine is cancelled when
     * the activity is destroyed.
     */
    protected fun <T> tarea(trabajo: () -> T, listo: (T) -> Unit) {
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching(trabajo) }
                .onSuccess(listo)
                .onFailure { DialogoTarjetas(activity).setTitle("No pudimos continuar").setMessage(it.message).setPositiveButton("Entendido", null).show() }
        }
    }

    protected fun abrir(titulo: String, acciones: LinearLayout.() -> Unit) {
        // requestWindowFeature has to be called before setContentView.
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val raiz = Ui.col(activity).apply { setBackgroundColor(Ui.bg); setPadding(Ui.dp(activity, 16), Ui.dp(activity, 16), Ui.dp(activity, 16), Ui.dp(activity, 12)) }
        Ui.item(raiz, Ui.text(activity, titulo, 24f, Ui.dark, true), 0)
        raiz.acciones()
        // The scroll area takes the remaining height through weight 1, which keeps the Volver
        // button below it on screen.
        raiz.addView(ScrollView(activity).apply { addView(lista) }, LinearLayout.LayoutParams(-1, 0, 1f))
        Ui.item(raiz, Ui.button(activity, "Volver", true) { dialogo.dismiss() }, 8)
        dialogo.setContentView(raiz)
        dialogo.show()
        // The window is sized to fill the screen after show.
        dialogo.window?.setLayout(-1, -1)
        PantallaSegura.dialogo(dialogo)
    }

    protected fun tarjeta(titulo: String, detalle: String, fotoBase64: String, editar: (() -> Unit)?) {
        val tarjeta = Ui.card(activity)
        // Invalid Base64 gives null through runCatching, and an empty or undecodable image adds no
        // picture; the card is still shown.
        val bytes = runCatching { Base64.decode(fotoBase64, Base64.DEFAULT) }.getOrNull()
        bytes?.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let {
            tarjeta.addView(ImageView(activity).apply { setImageBitmap(it); adjustViewBounds = true; contentDescription = "Fotografía de $titulo" }, LinearLayout.LayoutParams(Ui.dp(activity, 96), Ui.dp(activity, 96)))
        }
        Ui.item(tarjeta, Ui.text(activity, titulo, 18f, Ui.ink, true), 6)
        Ui.item(tarjeta, Ui.text(activity, detalle, 14f, Ui.muted), 4)
        // Without editar the card has no edit button.
        if (editar != null) Ui.item(tarjeta, Ui.button(activity, "Editar $titulo", true) { editar() }, 10)
        Ui.item(lista, tarjeta, 12)
    }

    /**
     * The photo part of a form: its preview and the camera and gallery buttons.
     */
    protected fun campoFoto(formulario: LinearLayout) {
        // Every new form starts without a photo, so an earlier form's photo is not saved with it.
        foto = null
        vistaPrevia = ImageView(activity).apply { visibility = View.GONE; adjustViewBounds = true; contentDescription = "Fotografía elegida" }
        Ui.item(formulario, vistaPrevia!!, 10, Ui.dp(activity, 120))
        val fila = Ui.row(activity)
        fila.addView(Ui.button(activity, "Tomar foto", true) { camara() }, LinearLayout.LayoutParams(0, -2, 1f))
        fila.addView(Ui.button(activity, "Galería", true) { galeria() }, LinearLayout.LayoutParams(0, -2, 1f))
        Ui.item(formulario, fila, 8)
    }

    protected fun formulario(titulo: String, contenido: LinearLayout, guardar: () -> Unit) {
        val d = DialogoTarjetas(activity).setTitle(titulo).setView(ScrollView(activity).apply { addView(contenido) })
            .setNegativeButton("Volver", null).setPositiveButton("Guardar", null).create()
        // getButton returns the button only after the dialog is shown, so the listener is set in
        // onShow. The dialog closes right after guardar returns, while the save runs later in
        // tarea and reports any failure there.
        d.setOnShowListener { d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { guardar(); d.dismiss() } }
        d.show()
    }

    fun recibirFoto(imagen: Bitmap?) {
        imagen ?: return
        // The longer side is capped at 800 px and images are never enlarged: 4000 × 3000 gives a
        // factor of 0.2 and becomes 800 × 600, while 640 × 480 stays as it is.
        val escala = minOf(1f, 800f / maxOf(imagen.width, imagen.height))
        // maxOf(1, …) keeps a very thin image from shrinking to zero width or height.
        val reducida = Bitmap.createScaledBitmap(imagen, maxOf(1, (imagen.width * escala).toInt()), maxOf(1, (imagen.height * escala).toInt()), true)
        // The JPEG bytes at quality 85 are what guardar later stores as the photo.
        foto = ByteArrayOutputStream().also { reducida.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        vistaPrevia?.apply { setImageBitmap(reducida); visibility = View.VISIBLE }
    }

    fun recibirGaleria(uri: Uri?) {
        uri ?: return
        // If the stream cannot be opened or decoded, null is passed, and recibirFoto ignores it.
        recibirFoto(activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) })
    }

    protected fun campo(formulario: LinearLayout, etiqueta: String, valor: String): EditText =
        Ui.input(activity, etiqueta).apply { setText(valor) }.also { Ui.item(formulario, it, 8) }

    protected fun selector(formulario: LinearLayout, opciones: List<String>, elegida: Int) = SelectorTarjetas(activity).apply {
        adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, opciones)
        // A missing match (-1 from indexOfFirst) selects the first option.
        setSelection(maxOf(0, elegida))
        Ui.item(formulario, this, 8, Ui.dp(activity, 52))
    }
}

/**
 * "Miembros y credenciales": a titular's family and staff, every house's for the administration,
 * and only one's own credential for anyone else. Only autorizado adds or edits.
 */
class PantallaMiembros(
    activity: ComponentActivity, private val repo: MiembrosRepository, private val coto: Long, private val autorizado: Boolean,
    camara: () -> Unit, galeria: () -> Unit,
) : PantallaCompleta(activity, camara, galeria) {
    /**
     * Each pair links a database code with its label, and the list order sets the positions in the
     * selector.
     */
    private val tipos = listOf("FAMILIA_INTERNA" to "Familia", "PERSONAL" to "Personal")

    fun mostrar() {
        // autorizado sets only the title and the add button; guardar still checks exigirEditor on
        // its own.
        abrir(if (autorizado) "Miembros y credenciales" else "Mi credencial") {
            if (autorizado) Ui.item(this, Ui.button(activity, "Agregar miembro") { editar(null) }, 12)
        }
        cargar()
    }

    /**
     * Each load redraws the whole list, and type codes without a label are shown as they are.
     */
    private fun cargar(): Unit = tarea({ repo.lista() }) { filas ->
        lista.removeAllViews()
        filas.forEach { m ->
            val tipo = tipos.firstOrNull { it.first == texto(m, "tipo") }?.second ?: texto(m, "tipo")
            // Users who are not authorised see the credential note and no edit button.
            tarjeta(texto(m, "nombre"), "$tipo · Casa ${texto(m, "casa")}${if (autorizado) "" else " · Credencial de residente"}", texto(m, "foto"), if (autorizado) ({ editar(m) }) else null)
        }
        if (filas.isEmpty()) Ui.item(lista, Ui.text(activity, "No hay miembros registrados.", 15f, Ui.muted), 12)
    }

    /**
     * The houses are fetched before the form opens; a null m adds a member, and otherwise m is
     * edited.
     */
    private fun editar(m: Map<String, Any?>?): Unit = tarea({ repo.casas() }) { casas ->
        val formulario = Ui.col(activity).apply { setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), Ui.dp(activity, 8)) }
        val nombre = campo(formulario, "Nombre completo", m?.let { texto(it, "nombre") }.orEmpty())
        // For a new member nothing matches, so the type starts at Familia and the house at the
        // first one.
        val tipo = selector(formulario, tipos.map { it.second }, tipos.indexOfFirst { it.first == m?.let { f -> texto(f, "tipo") } })
        val casa = selector(formulario, casas.map { "Casa ${texto(it, "casa")}" }, casas.indexOfFirst { texto(it, "id") == m?.let { f -> texto(f, "idpropiedad") } })
        // On an edit the key is optional, and leaving it blank keeps the stored key.
        val clave = campo(formulario, if (m == null) "Clave de acceso a la app" else "Nueva clave (opcional)", "")
        campoFoto(formulario)
        formulario(if (m == null) "Agregar miembro" else "Editar miembro", formulario) {
            // When no house can be selected the id is 0, which guardar rejects as not among the
            // user's houses.
            val elegida = casas.getOrNull(casa.selectedItemPosition)?.let { texto(it, "id").toLong() } ?: 0L
            // foto is copied into a local before the save starts, because a later campoFoto resets
            // the field.
            val imagen = foto
            // A successful save reloads the list; a failure shows tarea's error dialog.
            tarea({ repo.guardar(m?.let { texto(it, "id").toLong() }, nombre.text.toString(), tipos[tipo.selectedItemPosition].first, elegida, clave.text.toString(), imagen) }) { cargar() }
        }
    }
}

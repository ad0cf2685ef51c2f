/*
 * Shows the home shortcuts as cards in a per-user order, saved as a comma-separated id list in
 * shared preferences. Each draw reads the saved order, sorts the given shortcuts by it and
 * rebuilds the whole column. A card's ▲ saves the current order with that card moved one place up,
 * then draws again. EstrellaDocumentos separately floats a documents button over the activity
 * content once a handler has been set.
 */
package mx.com.belvera.app

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentActivity

/**
 * The home tiles in the user's own order, saved under clave (connection, user type and user). A
 * tile's ▲ moves it one place up; tiles never ordered keep their given order after the others.
 */
class InicioPersonalizable(private val activity: ComponentActivity, private val clave: String, private val accesos: List<AccesoInicio>) {
    private val prefs = activity.getSharedPreferences("belvera_inicio", Context.MODE_PRIVATE)

    private fun ordenados(): List<AccesoInicio> {
        // A missing or empty value splits into one empty string, which matches no id.
        val guardado = prefs.getString(clave, "").orEmpty().split(',')
        // sortedBy is stable, so unsaved ids all get Int.MAX_VALUE and keep their given order at
        // the end; a saved 'b,a' with shortcuts a,b,c gives b,a,c.
        return accesos.sortedBy { guardado.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    }

    fun crear(): LinearLayout = Ui.col(activity).also { pintar(it) }

    private fun pintar(caja: LinearLayout) {
        // Everything is removed and rebuilt, so every redraw shows the order just saved.
        caja.removeAllViews()
        val lista = ordenados()
        lista.forEachIndexed { i, acceso ->
            val tarjeta = Ui.row(activity).apply {
                background = Ui.card(activity).background
                setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12))
                isClickable = true
                setOnClickListener { acceso.accion() }
            }
            tarjeta.addView(Ui.text(activity, acceso.icono, 22f, Ui.green, true).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)))
            tarjeta.addView(Ui.col(activity).apply {
                setPadding(Ui.dp(activity, 10), 0, 0, 0)
                addView(Ui.text(activity, acceso.titulo, 17f, Ui.ink, true))
                addView(Ui.text(activity, acceso.descripcion, 13f, Ui.muted))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // The first card gets no ▲ because it cannot move up.
            if (i > 0) tarjeta.addView(Ui.button(activity, "▲", true) {
                val ids = lista.map { it.id }.toMutableList()
                // The whole current order is saved, including tiles that were never ordered; for
                // ids a,b,c and i = 2 the result is a,c,b.
                ids.add(i - 1, ids.removeAt(i))
                prefs.edit().putString(clave, ids.joinToString(",")).apply()
                pintar(caja)
            }.apply { contentDescription = "Subir ${acceso.titulo}" }, FrameLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 44)))
            Ui.item(caja, tarjeta, 10)
        }
    }
}

/**
 * The home screen's shortcut to the community's documents, while home has set abrir (a signed-in
 * session outside the demo).
 */
object EstrellaDocumentos {
    /**
     * When this is null, mostrar adds nothing.
     */
    var abrir: ((ComponentActivity, String) -> Unit)? = null

    fun mostrar(activity: ComponentActivity) {
        val accion = abrir ?: return
        // Without the activity's content frame there is nothing to float the button over.
        val contenido = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val boton = Ui.button(activity, "★ Documentos") {
            DialogoTarjetas(activity).setTitle("Documentos de tu comunidad")
                .opcionesTarjetas(arrayOf("Reglamento", "Acuerdos de asamblea")) { _, i -> accion(activity, if (i == 0) "REGLAMENTO" else "ASAMBLEA") }
                .setNegativeButton("Volver", null).show()
        }
        val margen = Ui.dp(activity, 18)
        // Placed at the bottom end, with a 64 dp bottom margin and 18 dp on the other sides.
        contenido.addView(boton, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply { setMargins(margen, margen, margen, Ui.dp(activity, 64)) })
    }
}

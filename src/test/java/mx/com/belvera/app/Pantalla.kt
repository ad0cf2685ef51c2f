package mx.com.belvera.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper

/**
 * Test helpers: what the screen shows, and a tap on a view that shows a text.
 */
object Pantalla {
    fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    fun textos(activity: Activity): List<String> {
        ShadowLooper.idleMainLooper()
        return vistas(activity.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }
    }

    fun tocar(activity: Activity, texto: String) {
        ShadowLooper.idleMainLooper()
        val vista = vistas(activity.window.decorView).firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == texto }
            ?: throw AssertionError("No se ve \"$texto\" en ${textos(activity)}")
        vista.performClick()
        ShadowLooper.idleMainLooper()
    }
}

package mx.com.belvera.app

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import mx.com.belvera.shared.Usuario

/**
 * The SOS control of a signed-in resident's home screen: held for TiempoPanico's seconds, it sends
 * the community's emergency alert; a shorter touch sends nothing.
 */
object EmergenciasInicio {
    @SuppressLint("ClickableViewAccessibility")
    fun montar(activity: ComponentActivity, body: LinearLayout, conexion: ConexionMovil, coto: Long, usuario: Usuario) {
        val segundos = TiempoPanico.segundos(activity)
        val boton = Ui.button(activity, "SOS · mantén presionado $segundos s") {}
        boton.background = Ui.shape(Color.rgb(178, 34, 34), Ui.dp(activity, 16))
        boton.setTextColor(Color.WHITE)
        boton.contentDescription = "Emergencia. Mantén presionado $segundos segundos para enviar la alerta."
        var desde = 0L
        boton.setOnTouchListener { _, evento ->
            when (evento.actionMasked) {
                MotionEvent.ACTION_DOWN -> desde = SystemClock.uptimeMillis()
                MotionEvent.ACTION_UP -> if (desde > 0 && SystemClock.uptimeMillis() - desde >= segundos * 1000L) enviar(activity, conexion, coto, usuario)
                MotionEvent.ACTION_CANCEL -> desde = 0L
            }
            true
        }
        Ui.item(body, boton, 18, Ui.dp(activity, 56))
    }

    private fun enviar(activity: ComponentActivity, conexion: ConexionMovil, coto: Long, usuario: Usuario): Unit = TODO("Emergencies, support and manual")
}

package mx.com.easycaja.inmueblespush

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import org.json.JSONObject

/**
 * The community portal's notices on this phone: their channel, the registration that the
 * portal's page asks for and keeps, and closing them.
 */
object InmueblesPush {
    private const val CANAL = "inmuebles_avisos"

    private fun prefs(context: Context) = context.getSharedPreferences("inmuebles_avisos", Context.MODE_PRIVATE)

    fun canales(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel(CANAL, "Bienes raíces y servicios", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Tells the page where this phone receives the notices (its chat address) and what it
     * registered before, if anything.
     */
    fun registrar(activity: Activity, web: WebView, jid: String) {
        prefs(activity).edit().putString("jid", jid).apply()
        val registro = JSONObject().put("jid", jid).put("canal", CANAL).put("registro", prefs(activity).getString("registro", null)?.let { JSONObject(it) } ?: JSONObject.NULL)
        web.evaluateJavascript("window.avisosRegistrados&&window.avisosRegistrados($registro)", null)
    }

    fun recibirRegistro(context: Context, raw: String) {
        prefs(context).edit().putString("registro", JSONObject(raw).toString()).apply()
    }

    fun cerrar(context: Context) {
        prefs(context).edit().clear().apply()
        val gestor = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        gestor.activeNotifications.filter { it.notification.channelId == CANAL }.forEach { gestor.cancel(it.id) }
    }
}

package mx.com.easycaja.inmueblespush

import android.app.Activity
import android.content.Context
import android.webkit.WebView

object InmueblesPush {
    fun canales(context: Context): Unit = TODO("Community web sections")
    fun registrar(activity: Activity, web: WebView, jid: String): Unit = TODO("Community web sections")
    fun recibirRegistro(context: Context, raw: String): Unit = TODO("Community web sections")
    fun cerrar(context: Context): Unit = TODO("Community web sections")
}

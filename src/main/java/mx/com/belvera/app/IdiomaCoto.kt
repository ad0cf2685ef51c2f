package mx.com.belvera.app

import android.app.Activity
import android.content.Context
import android.webkit.WebView

/**
 * The language of the interface and of content. Spanish is the app's own language.
 */
object IdiomaCoto {
    fun pantalla(activity: Activity, id: String) = Unit
    fun proteger(texto: String) = Unit
    fun interfaz(context: Context, texto: String) = texto
    fun contenido(context: Context) = "es"
    fun configurar(activity: Activity): Unit = TODO("Home, settings, language and improvements")
    fun preferencia(context: Context, sql: CotoSql, titular: Long, nombre: String) = Unit
    fun prepararWeb(activity: Activity, web: WebView) = Unit
    fun aplicarWeb(activity: Activity, web: WebView) = Unit
}

package mx.com.belvera.app

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.IBinder
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import java.io.File
import java.time.Instant
import mx.com.belvera.shared.Usuario
import org.json.JSONObject



class TelefonoDirectorioActivity : ComponentActivity()
class TelefonoChatActivity : ComponentActivity()
class TelefonoActivity : ComponentActivity() {
    val llamadaId: String get() = TODO("Telephone and chat")
    companion object { var actual: TelefonoActivity? = null }
}

object TelefonoChatAvisos {
    fun recibir(context: Context, coto: Long, id: String, remitente: String): Unit = TODO("Telephone and chat")
}

class CotoConnectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    companion object { fun terminar(llamada: String): Unit = TODO("Telephone and chat") }
}



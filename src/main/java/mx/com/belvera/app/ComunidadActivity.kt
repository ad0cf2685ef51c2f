/*
 * Hosts the community section as a bundled web page in a WebView and connects it to a local server
 * session. onCreate configures the WebView, limits navigation to the asset host and registers
 * ComunidadLocalBridge as "ComunidadLocal". preparar opens the server session and fills
 * managerLocal, datos, avisos and validar, which stay null until it succeeds. Answers go back to
 * the page through reply, which calls window.respuestaLocal. onNewIntent and onPageFinished both
 * pass a conversation id from the intent to the page.
 */
package mx.com.belvera.app

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ComunidadActivity : ComponentActivity() {
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor()
    internal lateinit var web: WebView
    internal var managerLocal: ServidorMovilManager? = null; internal var datos: ComunidadLocalRepository? = null; internal var avisos: ComunidadAvisos? = null; internal var validar: (() -> Unit)? = null
    private var upload: ValueCallback<Array<Uri>>? = null
    /**
     * Empty selections are reported as null, which the WebView treats as a cancelled chooser; the
     * callback is then cleared so it is answered only once.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> upload?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray()); upload = null }
    override fun onCreate(b: Bundle?) {
        super.onCreate(b); window.statusBarColor = Color.rgb(7,92,55); web = WebView(this); IdiomaCoto.prepararWeb(this, web)
        // File access is off while content access stays on, so content URIs returned by the
        // document picker can still be read.
        web.settings.javaScriptEnabled = true; web.settings.domStorageEnabled = false; web.settings.allowFileAccess = false; web.settings.allowContentAccess = true; web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        val loader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        // Only the bundled asset host may be navigated to inside the WebView
        web.webViewClient = object : WebViewClient() { override fun onPageFinished(v: WebView, u: String) { IdiomaCoto.aplicarWeb(this@ComunidadActivity, v); abrirConversacion(intent) }; override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) = loader.shouldInterceptRequest(r.url); override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = r.url.host != "appassets.androidplatform.net" }
        // Any chooser still waiting is answered with null before being replaced, because a WebView
        // callback left unanswered can stop later choosers from opening.
        web.webChromeClient = object : ChromeTarjetas() { override fun onShowFileChooser(v: WebView, c: ValueCallback<Array<Uri>>, p: WebChromeClient.FileChooserParams): Boolean { upload?.onReceiveValue(null); upload = c; picker.launch(arrayOf("image/*")); return true } }
        web.addJavascriptInterface(ComunidadLocalBridge(this), "ComunidadLocal")
        val root = FrameLayout(this).apply { addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        // Pads the root by the system bar insets so the page is not drawn under the status or
        // navigation bar; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v,i -> val s=i.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(s.left,s.top,s.right,s.bottom); i }; setContentView(root)
        // Back is passed to the page's regresarComunidad through regresarWebSinBloqueo, with
        // finish() handed over as the lambda.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { regresarWebSinBloqueo(this@ComunidadActivity, web, "window.regresarComunidad&&window.regresarComunidad()") { finish() } } })
        // On API 33 and later, notification permission is requested with request code 705 if not
        // yet granted.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"),705)
        web.loadUrl("https://appassets.androidplatform.net/assets/comunidad-local/index.html")
    }
    internal fun preparar() {
        // error() throws IllegalStateException, so preparar stops at the first missing server,
        // login or connection.
        val vault = Vault(this); val server = vault.cargar() ?: error("Selecciona el servidor del fraccionamiento.")
        val access = vault.cargarAcceso(server) ?: error("Inicia sesión en BelveRa.")
        managerLocal = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(true)))
        val manager = managerLocal!!; if (!manager.iniciar(server)) error("No se pudo conectar con el host.")
        manager.enOperacion {
            val db = SqlServidor(manager); val zone = ZoneId.of(server.zonaHoraria)
            val users = CotoRepository(db, zone); val session = users.entrarComunidad(access.nombre, access.clave, access.miembro)
            // Identity joins type and id, e.g. type "A" and id 7 give "A:7"; validar compares
            // against this string.
            val identidad = "${session.first.tipo}:${session.first.id}"
            val chat = ChatCoto(this, vault)
            // Role is "TECNICO" only when the extra is exactly that text; a missing or other value
            // gives "VECINO".
            datos = ComunidadLocalRepository(db, session.second, identidad, session.first.nombre, chat.jid, if (intent.getStringExtra("tipo") == "TECNICO") "TECNICO" else "VECINO", chat)
            // Rejects requests once the stored server or account has changed since the section was opened
            validar = { require(vault.cargar() == server && vault.cargarAcceso(server) == access) { "Cambió la cuenta. Vuelve a abrir esta sección." }; val actual = users.validarComunidad(session.second); require("${actual.tipo}:${actual.id}" == identidad) }
            avisos = ComunidadAvisos(this, db, session.second, session.first, chat, vault)
        }
    }
    /**
     * Runs on the UI thread as evaluateJavascript requires, and does nothing once the activity is
     * finishing or destroyed; the id is quoted as a JS string, while r is inserted as a JSON
     * literal.
     */
    internal fun reply(id: String, r: JSONObject) { runOnUiThread { if (isDestroyed || isFinishing) return@runOnUiThread; web.evaluateJavascript("window.respuestaLocal(${JSONObject.quote(id)},$r)",null) } }
    /**
     * setIntent makes a later onPageFinished read this newer intent.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); abrirConversacion(intent) }
    /**
     * The conversation that a notice opens, once the page is loaded or when the notice reaches the
     * open section. Only a 32-character lowercase hex id reaches the script, so no other text is
     * injected.
     */
    private fun abrirConversacion(intent: Intent) { val id = intent.getStringExtra("conversacion").orEmpty(); if (Regex("[a-f0-9]{32}").matches(id)) web.evaluateJavascript("window.abrirConversacionLocal&&window.abrirConversacionLocal(${JSONObject.quote(id)})",null) }
    /**
     * The pending chooser is cancelled and the worker interrupted; detener runs on its own thread
     * so onDestroy does not wait for it.
     */
    override fun onDestroy() { upload?.onReceiveValue(null); worker.shutdownNow(); Thread({ managerLocal?.detener() },"Coto-Comunidad-Cerrar").start(); web.destroy(); super.onDestroy() }
}

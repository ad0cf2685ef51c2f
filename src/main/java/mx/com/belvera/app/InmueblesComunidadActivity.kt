/*
 * Hosts the community web app in a WebView and connects it to native account, database and push
 * code. onCreate sets up the WebView and keeps in-view navigation on the portal's app path,
 * sending pop-ups and other links through abrir. It also exposes a JavaScript object whose listo
 * call runs datosResidente on a single background thread, with preparando allowing one run at a
 * time, and returns the result to the page through window.entrarResidente. datosResidente signs
 * into the community and creates the advertising configuration and user rows if they are missing.
 * The starting section and conversation come from the intent, both at launch and in onNewIntent.
 */
package mx.com.belvera.app

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import mx.com.easycaja.inmueblespush.InmueblesPush

import org.json.JSONObject

class InmueblesComunidadActivity : ComponentActivity() {
    private lateinit var web: WebView
    /**
     * One worker thread, so listo jobs never overlap and the network and SQL work stays off the UI
     * thread; onDestroy shuts it down.
     */
    private val validacion = Executors.newSingleThreadExecutor()
    /**
     * listo sets this with compareAndSet and the job's finally clears it, so listo calls made
     * while a validation is running are dropped, not queued.
     */
    private val preparando = AtomicBoolean(false)
    /**
     * The file chooser callback still waiting for an answer; it is answered once and then cleared.
     */
    private var upload: ValueCallback<Array<Uri>>? = null
    /**
     * An empty selection is passed as null, which the WebView takes as a cancel; the callback is
     * cleared after it is answered.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { u -> upload?.onReceiveValue(if (u.isEmpty()) null else u.toTypedArray()); upload = null }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(7, 92, 55)
        window.navigationBarColor = Color.rgb(7, 92, 55)
        web = WebView(this)
        IdiomaCoto.prepararWeb(this, web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = true
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // With multiple windows on, target=_blank links and window.open go to onCreateWindow
        // instead of loading in this view.
        web.settings.setSupportMultipleWindows(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String) {
                // Runs after every finished page load, so each new document gets IdiomaCoto's
                // changes, not only the first.
                IdiomaCoto.aplicarWeb(this@InmueblesComunidadActivity, v)
            }

            // Only the community app stays inside the WebView; any other link is handed to abrir().
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val url = r.url
                // Example: an https URL on the portal host with path /api/inmuebles/app/ stays
                // here, while the same host with path /login goes to abrir, which opens it outside
                // because that host is on abrir's list.
                if (url.scheme == "https" && url.host == "portal-vecinal.example" &&
                    (url.path ?: "").startsWith("/api/inmuebles/")
                ) return false
                abrir(url)
                return true
            }
        }
        web.webChromeClient = object : ChromeTarjetas() {
            override fun onCreateWindow(v: WebView, dialog: Boolean, gesture: Boolean, result: Message): Boolean {
                // Returning false refuses the window, so window.open called from script without a
                // user gesture does nothing.
                if (!gesture) return false
                // This view is never shown: it only catches the first URL the new window loads,
                // passes it to abrir and then destroys itself.
                val secundaria = WebView(this@InmueblesComunidadActivity)
                secundaria.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(vista: WebView, peticion: WebResourceRequest): Boolean {
                        abrir(peticion.url)
                        secundaria.destroy()
                        return true
                    }
                }
                (result.obj as WebView.WebViewTransport).webView = secundaria
                result.sendToTarget()
                return true
            }

            override fun onShowFileChooser(
                v: WebView,
                cb: ValueCallback<Array<Uri>>,
                params: WebChromeClient.FileChooserParams,
            ): Boolean {
                // A callback that was never answered gets null first; the page would otherwise
                // keep waiting on it.
                upload?.onReceiveValue(null)
                upload = cb
                // Only image types are offered, whatever accept types the page asked for in
                // params.
                picker.launch(arrayOf("image/*"))
                return true
            }
        }

        web.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun listo() {
                // Calls that arrive while the activity is closing are ignored, and compareAndSet
                // lets only one caller move from false to true.
                if (isFinishing || isDestroyed || !preparando.compareAndSet(false, true)) return
                validacion.execute {
                    try {
                        val datos = datosResidente()
                        runOnUiThread {
                            if (!isFinishing && !isDestroyed) {
                                // The JSONObject turns into a JSON literal, which is a valid
                                // object expression passed straight to the page function.
                                web.evaluateJavascript("window.entrarResidente($datos)", null)
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            if (!isFinishing && !isDestroyed) {
                                // The same error text goes to a toast and to window.message;
                                // JSONObject.quote escapes it so it is a safe JS string literal.
                                Toast.makeText(
                                    this@InmueblesComunidadActivity,
                                    e.message ?: "No se pudo validar tu cuenta de BelveRa.",
                                    Toast.LENGTH_LONG,
                                ).show()
                                web.evaluateJavascript(
                                    "window.message(${JSONObject.quote(e.message ?: "No se pudo validar tu cuenta.")})",
                                    null,
                                )
                            }
                        }
                    } finally {
                        // Cleared on success and on failure alike, so the page can call listo
                        // again to retry.
                        preparando.set(false)
                    }
                }
            }

            @JavascriptInterface
            fun registrarAvisos(jid: String) {
                // JavascriptInterface methods run on a WebView background thread, so the call that
                // takes the WebView is moved to the UI thread.
                runOnUiThread { InmueblesPush.registrar(this@InmueblesComunidadActivity, web, jid) }
            }

            @JavascriptInterface
            fun guardarRegistro(raw: String) {
                InmueblesPush.recibirRegistro(this@InmueblesComunidadActivity, raw)
            }

            @JavascriptInterface
            fun cerrarAvisos() {
                InmueblesPush.cerrar(this@InmueblesComunidadActivity)
            }
        }, "EasyInmuebles")
        InmueblesPush.canales(this)
        // Notification permission is a runtime request only from API 33 on, so older versions skip
        // it.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 704)
        }

        // The root uses the bar color and is padded by the system bar insets, so the 48dp back
        // button and the WebView below it stay clear of the bars.
        val raiz = FrameLayout(this).apply { setBackgroundColor(Color.rgb(7, 92, 55)) }
        val pagina = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                Ui.button(this@InmueblesComunidadActivity, "‹ Volver a BelveRa", true) { finish() },
                LinearLayout.LayoutParams(-1, Ui.dp(this@InmueblesComunidadActivity, 48)),
            )
            // Height 0 with weight 1 lets the WebView fill all the space under the button.
            addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        raiz.addView(pagina, FrameLayout.LayoutParams(-1, -1))
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { v, insets ->
            val barras = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(barras.left, barras.top, barras.right, barras.bottom)
            insets
        }
        setContentView(raiz)
        // False makes the status bar icons light, to show against the dark background.
        WindowInsetsControllerCompat(window, raiz).isAppearanceLightStatusBars = false
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The script gives false when the page has no cerrarCuadroActual; the lambda is
                // the fallback, which goes back in WebView history or finishes at its start.
                regresarWebSinBloqueo(this@InmueblesComunidadActivity, web, "(window.cerrarCuadroActual&&window.cerrarCuadroActual())||false") {
                    if (web.canGoBack()) web.goBack() else finish()
                }
            }
        })
        val seccion = seccion(intent)
        // Only exactly 32 lowercase hex characters are kept; "ABC" or an uppercase id becomes
        // null, and no conversacion parameter is added.
        val conversacion = intent.getStringExtra("conversacion").orEmpty()
            .takeIf { it.matches(Regex("[a-f0-9]{32}")) }
        web.loadUrl(
            "https://portal-vecinal.example/api/inmuebles/app/?modo=residente&seccion=$seccion" +
                conversacion?.let { "&conversacion=$it" }.orEmpty(),
        )
    }

    /**
     * A non-blank seccion extra wins; otherwise tipo VECINO gives vecinos, TECNICO gives
     * directorio, and anything else gives an empty section.
     */
    private fun seccion(i: Intent) = i.getStringExtra("seccion").orEmpty().ifBlank {
        when (i.getStringExtra("tipo")) {
            "VECINO" -> "vecinos"
            "TECNICO" -> "directorio"
            else -> ""
        }
    }

    /**
     * tel links always open; https opens only for the listed hosts or subdomains of one payment
     * domain. Any other scheme or host, plain http included, is dropped without notice.
     */
    private fun abrir(u: Uri) {
        val host = u.host.orEmpty()
        if (u.scheme == "tel" || (u.scheme == "https" &&
                (host == "portal-vecinal.example" || host == "www.google.com" || host == "maps.google.com" || host == "wa.me" || host == "mercadopago.com.mx" || host.endsWith(".mercadopago.com.mx") || host == "sandbox.mercadopago.com.mx"))) {
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, u))
            }.onFailure { Toast.makeText(this, "No hay una aplicación disponible para abrir el enlace.", Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Runs on the validacion thread. error and check throw with messages meant for the user, which
     * listo's catch shows.
     */
    private fun datosResidente(): JSONObject {
        val vault = Vault(this)
        val movil = vault.cargar() ?: error("Selecciona tu servidor.")
        val acceso = vault.cargarAcceso(movil) ?: error("Inicia sesión en BelveRa.")
        // A new connection is made on every call and stopped in the finally, even when iniciar
        // fails or a query throws.
        val servidor = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(true)))
        try {
            check(servidor.iniciar(movil)) { "No se pudo conectar con tu comunidad." }
            return servidor.enOperacion {
                val sql = SqlServidor(servidor)
                val repositorio = CotoRepository(sql, ZoneId.of(movil.zonaHoraria))
                val (actor, idcoto) = repositorio.entrarComunidad(acceso.nombre, acceso.clave, acceso.miembro)
                // Reads which of the two tables exist in the current schema. If either is missing
                // both statements run, and IF NOT EXISTS leaves a table that is already there
                // unchanged.
                val tablas = sql.query(
                    "SELECT TABLE_NAME AS tabla FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME IN ('cotos_publicidad_configuracion','cotos_publicidad_usuarios')"
                ).map { it.texto("tabla") }.toSet()
                // Create the advertising tables on first use.
                if (tablas.size < 2) {
                    sql.execute(
                        "CREATE TABLE IF NOT EXISTS cotos_publicidad_configuracion(" +
                            "idcoto bigint NOT NULL PRIMARY KEY," +
                            "comunidad char(32) NOT NULL," +
                            "moderacion char(64) NOT NULL," +
                            "creado datetime NOT NULL" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
                    )
                    sql.execute(
                        "CREATE TABLE IF NOT EXISTS cotos_publicidad_usuarios(" +
                            "idcoto bigint NOT NULL," +
                            "tipo varchar(16) NOT NULL," +
                            "idusuario bigint NOT NULL," +
                            "propietario char(64) NOT NULL," +
                            "creado datetime NOT NULL," +
                            "PRIMARY KEY(idcoto,tipo,idusuario)" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
                    )
                }
                // With the LEFT JOIN, a configuration without this user's row still gives one row,
                // with a blank propietario; a missing configuration gives no row. Both cases take
                // the setup branch.
                var fila = sql.query(
                    "SELECT c.comunidad,u.propietario FROM cotos_publicidad_configuracion c LEFT JOIN cotos_publicidad_usuarios u ON u.idcoto=c.idcoto AND u.tipo=%s AND u.idusuario=%s WHERE c.idcoto=%s",
                    listOf(actor.tipo, actor.id, idcoto),
                ).singleOrNull()
                if (fila == null || fila.texto("propietario").isBlank()) {
                    // A UUID without dashes is 32 hex characters, matching char(32); two joined
                    // make 64, matching the char(64) columns.
                    val comunidad = UUID.randomUUID().toString().replace("-", "")
                    val moderacion = UUID.randomUUID().toString().replace("-", "") +
                        UUID.randomUUID().toString().replace("-", "")
                    // INSERT IGNORE keeps any row that already exists for the key, so a
                    // configuration made by another client stays and the values generated here may
                    // be thrown away.
                    sql.execute(
                        "INSERT IGNORE INTO cotos_publicidad_configuracion(idcoto,comunidad,moderacion,creado) VALUES(%s,%s,%s,UTC_TIMESTAMP())",
                        listOf(idcoto, comunidad, moderacion),
                    )
                    val propietario = UUID.randomUUID().toString().replace("-", "") +
                        UUID.randomUUID().toString().replace("-", "")
                    sql.execute(
                        "INSERT IGNORE INTO cotos_publicidad_usuarios(idcoto,tipo,idusuario,propietario,creado) VALUES(%s,%s,%s,%s,UTC_TIMESTAMP())",
                        listOf(idcoto, actor.tipo, actor.id, propietario),
                    )
                    // The inner JOIN reads back what is actually stored; single() throws unless
                    // there is exactly one row, which sends the error to listo.
                    fila = sql.query(
                        "SELECT c.comunidad,u.propietario FROM cotos_publicidad_configuracion c JOIN cotos_publicidad_usuarios u ON u.idcoto=c.idcoto AND u.tipo=%s AND u.idusuario=%s WHERE c.idcoto=%s",
                        listOf(actor.tipo, actor.id, idcoto),
                    ).single()
                }
                val comunidad = fila.texto("comunidad")
                val propietario = fila.texto("propietario")
                val chat = ChatCoto(this@InmueblesComunidadActivity, vault)
                // The object passed to window.entrarResidente in the page.
                JSONObject()
                    .put("jid", chat.jid)
                    .put("clave_chat", vault.claveChat())
                    .put("propietario", propietario)
                    .put("comunidad", comunidad)
                    .put("nombre", actor.nombre)
            }
        } finally {
            servidor.detener()
        }
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Replacing the stored intent lets later intent reads see the newest notice.
        intent = i
        val conversacion = i.getStringExtra("conversacion").orEmpty()
        // The section is worked out as in onCreate, so a notice with only tipo finds the open page.
        val seccion = seccion(i)
        // An intent without a valid 32-character hex conversation changes nothing on the page.
        if (conversacion.matches(Regex("[a-f0-9]{32}"))) {
            // If the open page shows another section, the app URL is reloaded. Otherwise the id is
            // put into the running page and kept on window.conversacionNotificada, even when
            // abrirConversacion is not defined yet.
            val actual = Uri.parse(web.url).getQueryParameter("seccion").orEmpty()
            if (actual != seccion) {
                web.loadUrl(
                    "https://portal-vecinal.example/api/inmuebles/app/?modo=residente&seccion=" +
                        "$seccion&conversacion=$conversacion",
                )
            } else {
                web.evaluateJavascript(
                    "window.conversacionNotificada=${JSONObject.quote(conversacion)};" +
                        "if(window.abrirConversacion)window.abrirConversacion(window.conversacionNotificada);",
                    null,
                )
            }
        }
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running validation; the isDestroyed checks stop it from
        // touching the page afterwards.
        validacion.shutdownNow()
        // A chooser that is still open is answered with null, so the page does not wait on it
        // forever.
        upload?.onReceiveValue(null)
        web.destroy()
        super.onDestroy()
    }
}

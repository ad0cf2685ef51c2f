package mx.com.belvera.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Test helpers: what the screen and the latest dialog show, taps and typing, and waiting for the
 * app's background work.
 */
object Pantalla {
    fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    fun textos(activity: Activity): List<String> {
        ShadowLooper.idleMainLooper()
        return vistas(activity.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }
    }

    /**
     * Taps the view that shows texto, or the nearest clickable view around it.
     */
    fun tocar(activity: Activity, texto: String) {
        val vista = vistas(activity.window.decorView).firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == texto }
            ?: throw AssertionError("No se ve \"$texto\" en ${textos(activity)}")
        generateSequence(vista) { it.parent as? View }.first { it.isClickable || it.parent !is View }.performClick()
        ShadowLooper.idleMainLooper()
    }

    fun escribir(activity: Activity, indice: Int, texto: String) {
        ShadowLooper.idleMainLooper()
        vistas(activity.window.decorView).filterIsInstance<EditText>().filter { it.isShown }[indice].setText(texto)
    }

    /**
     * Waits up to 40 s, running the main looper, until the screen shows a text that contains texto
     * and no work is in progress behind MainActivity's veil (its spinner).
     */
    fun esperar(activity: Activity, texto: String): List<String> {
        val limite = System.currentTimeMillis() + 40_000
        while (true) {
            val vistos = textos(activity)
            val ocupada = vistas(activity.window.decorView).any { it is android.widget.ProgressBar && it.isShown }
            if (!ocupada && vistos.any { texto in it }) return vistos
            if (System.currentTimeMillis() > limite) throw AssertionError("No apareció \"$texto\" en $vistos · aviso: ${aviso()}")
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Waits until a view under raiz shows a text that contains texto; gives the texts shown.
     */
    fun esperarEn(raiz: () -> View, texto: String): List<String> {
        val limite = System.currentTimeMillis() + 40_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val vistos = vistas(raiz()).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }
            if (vistos.any { texto in it }) return vistos
            if (System.currentTimeMillis() > limite) throw AssertionError("No apareció \"$texto\" en $vistos")
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }

    fun tocarEn(raiz: View, texto: String) {
        val vista = vistas(raiz).first { it.isShown && (it as? TextView)?.text?.toString() == texto }
        generateSequence(vista) { it.parent as? View }.first { it.isClickable || it.parent !is View }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Picks an option of the latest list dialog.
     */
    fun elegir(opcion: String) {
        val lista = dialogo()!!.listView
        val i = (0 until lista.adapter.count).first { lista.adapter.getItem(it) == opcion }
        lista.performItemClick(lista.getChildAt(i), i, i.toLong())
        ShadowLooper.idleMainLooper()
    }

    /**
     * Waits for the app's notification titled titulo and gives it.
     */
    fun notificacion(titulo: String): android.app.Notification {
        val gestor = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)
        val limite = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(gestor).allNotifications.firstOrNull { it.extras.getString("android.title") == titulo }?.let { return it }
            check(System.currentTimeMillis() < limite) { "Sin notificación \"$titulo\"" }
            ShadowLooper.idleMainLooper(); Thread.sleep(100)
        }
    }

    fun dialogo(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /**
     * The title and message of the latest dialog still showing, or "".
     */
    fun aviso(): String {
        ShadowLooper.idleMainLooper()
        val d = dialogo() ?: return ""
        return "${shadowOf(d).title}\n${shadowOf(d).message}"
    }

    fun esperarAviso(texto: String): String {
        val limite = System.currentTimeMillis() + 40_000
        while (true) {
            val visto = aviso()
            if (texto in visto) return visto
            if (System.currentTimeMillis() > limite) throw AssertionError("No apareció el aviso \"$texto\"; se ve: $visto")
            Thread.sleep(50)
        }
    }

    /**
     * Fills the latest form dialog's fields in order and presses its positive button.
     */
    fun guardarFormulario(textos: List<String>) {
        val formulario = dialogo()!!
        vistas(formulario.window!!.decorView).filterIsInstance<EditText>().zip(textos).forEach { (campo, texto) -> campo.setText(texto) }
        formulario.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun aceptar() {
        dialogo()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }
}

/**
 * The database stand-in: loads the seed again, runs statements as root, and reads the seed's QR.
 */
object Semilla {
    val raiz: File = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/belvera.sql").exists() }

    /**
     * The seed database again, and a new phone for the test: its own ANDROID_ID, so that its chat
     * account is its own.
     */
    fun cargar() {
        mysql(File(raiz, "stubs/belvera.sql").readText())
        // FileProvider keeps its roots in a static cache, and each test has its own data folder.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        android.provider.Settings.Secure.putString(
            org.robolectric.RuntimeEnvironment.getApplication().contentResolver, android.provider.Settings.Secure.ANDROID_ID,
            java.util.UUID.randomUUID().toString().replace("-", "").take(16),
        )
    }

    fun sql(sentencias: String) = mysql("USE belvera_coto;\n$sentencias")

    private fun mysql(entrada: String): String {
        val p = ProcessBuilder("mysql", "-uroot", "-N").redirectErrorStream(true).start()
        p.outputStream.use { it.write(entrada.toByteArray()) }
        val salida = String(p.inputStream.readBytes())
        check(p.waitFor() == 0) { salida }
        return salida
    }

    /**
     * Waits until the gatehouse stand-in has received a message that contains texto.
     */
    fun esperarCaseta(texto: String) {
        val registro = File(raiz, "stubs/run/caseta.log")
        val limite = System.currentTimeMillis() + 30_000
        while (!registro.readText().contains(texto)) {
            check(System.currentTimeMillis() < limite) { "La caseta no recibió \"$texto\": ${registro.readText().takeLast(500)}" }
            Thread.sleep(100)
        }
    }

    val qr: String get() = File(raiz, "stubs/run/conexion-qr.txt").readText().trim()

    /**
     * A QR as the host prints it, for another connection JSON.
     */
    fun qr(json: String): String {
        val p = ProcessBuilder("java", File(raiz, "stubs/QrConexion.java").path, json).redirectErrorStream(true).start()
        val salida = String(p.inputStream.readBytes()).trim()
        check(p.waitFor() == 0) { salida }
        return salida
    }

    fun conexion(puerto: Int = 3306) = ConexionMovil(
        "encinos-caja", "LOCAL", "caja.encinos.example", puerto, "belvera", "encinos-2026", "belvera_coto", 1L, false, "America/Mexico_City",
    )

    /**
     * A repository signed in against the database stand-in, as MainActivity joins one.
     */
    fun repositorio(nombre: String, clave: String, miembro: Boolean = false, administracion: Boolean = false): CotoRepository {
        val manager = ServidorMovilManager(SqlDirectoAndroid(SqlDirectoNativo()))
        check(manager.iniciar(conexion())) { manager.ultimoError.orEmpty() }
        return CotoRepository(SqlServidor(manager)).apply { if (administracion) entrarAdministracion(nombre, clave) else entrar(nombre, clave, miembro) }
    }

    /**
     * Another phone in this test process, signed in as nombre and registered to receive calls: its
     * own device id and chat account (connected). The first phone's chat identity is kept.
     */
    fun otroTelefono(nombre: String, clave: String, miembro: Boolean = false): TelefonoRepo {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val ajustes = app.contentResolver
        val chat = app.getSharedPreferences("belvera_chat", android.content.Context.MODE_PRIVATE)
        val propio = chat.all.toMap()
        val dispositivo = android.provider.Settings.Secure.getString(ajustes, android.provider.Settings.Secure.ANDROID_ID)
        nuevoDispositivo()
        val otro = ChatCoto(app, Vault(app))
        Thread { otro.mantener() }.apply { start(); join() }
        chat.edit().clear().apply { propio.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) } }.commit()
        android.provider.Settings.Secure.putString(ajustes, android.provider.Settings.Secure.ANDROID_ID, dispositivo)
        val manager = ServidorMovilManager(SqlDirectoAndroid(SqlDirectoNativo(true)))
        check(manager.iniciar(conexion()))
        val db = SqlServidor(manager)
        return TelefonoRepo(db, otro, Vault(app), CotoRepository(db).apply { entrar(nombre, clave, miembro) }, null).apply {
            preparar(app); registrar()
        }
    }

    /**
     * This test phone becomes another device: its own ANDROID_ID, and a chat account not yet
     * registered.
     */
    fun nuevoDispositivo() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.getSharedPreferences("belvera_chat", android.content.Context.MODE_PRIVATE).edit().clear().commit()
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, java.util.UUID.randomUUID().toString().take(12))
    }

    /**
     * Waits until sql, run as root, answers valor.
     */
    fun esperarSql(sql: String, valor: String) {
        val limite = System.currentTimeMillis() + 30_000
        while (runCatching { sql(sql).trim() }.getOrNull() != valor) {
            check(System.currentTimeMillis() < limite) { "$sql no llegó a $valor: ${runCatching { sql(sql) }}" }
            Thread.sleep(100)
        }
    }

    /**
     * Hands the scanner's result to MainActivity, as the capture screen would.
     */
    fun escanear(activity: MainActivity, contenido: String) {
        Pantalla.tocar(activity, "Escanear QR")
        val pedido = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contenido))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Signs in from the login screen: tipo is the position in "ENTRAR COMO".
     */
    /**
     * A new MainActivity connected to the seed community and signed in.
     */
    fun sesion(nombre: String, clave: String, tipo: Int = 0): MainActivity {
        Vault(org.robolectric.RuntimeEnvironment.getApplication()).apply { guardar(conexion()); borrarAcceso() }
        val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        entrar(activity, nombre, clave, tipo)
        Pantalla.esperar(activity, "Hola, ")
        return activity
    }

    fun entrar(activity: MainActivity, nombre: String, clave: String, tipo: Int = 0) {
        Pantalla.esperar(activity, "Entrar a BelveRa")
        Pantalla.vistas(activity.window.decorView).filterIsInstance<SelectorTarjetas>().first().setSelection(tipo)
        Pantalla.escribir(activity, 0, nombre)
        Pantalla.escribir(activity, 1, clave)
        Pantalla.tocar(activity, "Entrar a BelveRa")
    }
}

package mx.com.belvera.app

import android.app.Activity
import android.view.Gravity
import com.journeyapps.barcodescanner.CaptureActivity

/**
 * Sign-in and recheck of an administration account (table empleados of the community). The key
 * is compared the way the given SQL compares residents' keys.
 */
internal object ConsultasEmpleadoCoto {
    private const val CAMPOS =
        "SELECT e.id,e.nombre,COALESCE(e.activo,0) AS activo,IF(BINARY LOWER(CONVERT(AES_DECRYPT(e.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)),1,0) AS clave_correcta FROM empleados e WHERE e.empresa=%s"

    fun entrar(correo: String, clave: String, comunidad: Long) =
        ParametrosSql("$CAMPOS AND LOWER(TRIM(e.email))=LOWER(TRIM(%s)) LIMIT 2", listOf(clave, comunidad, correo.trim()))

    fun revalidar(id: Long, clave: String, comunidad: Long) =
        ParametrosSql("$CAMPOS AND e.id=%s LIMIT 2", listOf(clave, comunidad, id))

    /**
     * The single account whose key matched; a blocked one throws EmpleadoCotoBloqueadoException.
     */
    fun exigir(filas: List<Map<String, Any?>>): Map<String, Any?> {
        val fila = filas.singleOrNull()?.takeIf { it.entero("clave_correcta") == 1 }
            ?: throw IllegalArgumentException("No se encontró una cuenta de administración con ese correo y clave.")
        if (fila.entero("activo") != 1) throw EmpleadoCotoBloqueadoException("Tu cuenta de administración está bloqueada. Consulta a la administración de tu comunidad.")
        return fila
    }
}

/**
 * The screen that stays when a community's access is suspended or an administration account is
 * blocked: it replaces the activity's content and leaves only closing the app.
 */
object VigilanciaAccesoCoto {
    fun bloquear(activity: Activity, mensaje: String, empleado: Boolean) {
        val d = { v: Int -> Ui.dp(activity, v) }
        val columna = Ui.col(activity).apply {
            gravity = Gravity.CENTER; setBackgroundColor(Ui.bg); setPadding(d(28), d(28), d(28), d(28))
        }
        Ui.item(columna, Ui.text(activity, if (empleado) "Cuenta de administración bloqueada" else "Acceso suspendido", 26f, Ui.dark, true), 0)
        Ui.item(columna, Ui.text(activity, mensaje, 16f, Ui.ink), 16)
        Ui.item(columna, Ui.button(activity, "Cerrar BelveRa") { activity.finishAffinity() }, 28)
        activity.setContentView(columna)
    }
}

/**
 * The scanner's capture screen.
 */
class QrCaptureActivity : CaptureActivity()

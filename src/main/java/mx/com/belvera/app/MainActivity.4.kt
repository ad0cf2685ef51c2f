package mx.com.belvera.app

import android.graphics.Bitmap
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.CotoRules
import mx.com.belvera.shared.FuncionesComunidad

class MainActivity : ComponentActivity() {
    private lateinit var vault: Vault
    private lateinit var body: LinearLayout
    private var page: String? = null

    lateinit var manager: ServidorMovilManager
    private var repo: CotoRepository? = null
    private var cfg: ConexionMovil? = null
    private var demo = false
    private var cotos: List<Coto> = emptyList()
    private var elegido: Coto? = null
    private var company = "BelveRa"
    private var funcionesOcultas: List<String> = emptyList()
    /**
     * logoInicioRepo starts null, so the cache cannot match before the first successful load, even
     * though logoInicioCoto starts at 0.
     */
    private var logoInicioRepo: CotoRepository? = null
    private var logoInicioCoto = 0L
    private var logoInicio: Bitmap? = null
    private var logoInicioActualizado = 0L

    private fun acceder(nombre: String, clave: String, miembro: Boolean, administracion: Boolean) {
        job("Abriendo tu comunidad…", {
            // paso names the step in progress so a cut connection can say whether login or loading
            // the community failed.
            var paso = "comprobar usuario y clave"
            try {
                if (administracion) repo!!.entrarAdministracion(nombre, clave)
                else repo!!.entrar(nombre, clave, miembro)
                paso = "cargar tu comunidad"
                val result = repo!!.cotos()
                company = result.firstOrNull()?.nombre ?: "Tu comunidad, más cerca"
                // Credentials are stored only after login and the community list both succeed.
                cfg?.let { vault.guardarAcceso(it, nombre, clave, miembro, administracion) }
                result
            } catch (e: Exception) {
                // Only connection cuts are rewrapped with a retry hint; every other error reaches
                // the caller unchanged.
                if (LecturaSqlRecuperable.esCorte(e)) throw SqlMovilException(
                    "No se pudo $paso porque se interrumpió la comunicación. " +
                        "Reintenta el acceso; no necesitas volver a escanear el QR.", e)
                throw e
            }
        }) {
            cotos = it
            // An empty list leaves no community selected.
            elegido = it.firstOrNull()
            home()
            habilitarAvisos()
            TelefonoPush.registrar(this)
            // Idioma y preferencias llegan aparte y no retrasan el inicio.
            Thread(
                { runCatching {
                    // Failures here are ignored so they never affect the session that is already
                    // open.
                    repo?.usuario?.let {
                        IdiomaCoto.preferencia(
                            this,
                            SqlServidor(manager),
                            it.titular,
                            it.nombre,
                        )
                    }
                } },
                "Coto-Acceso-Complementos",
            ).start()
        }
    }

    private fun login() {
        screen("login", "Acceso de residentes", "Escribe tu nombre o nombre fiscal y tu clave de acceso.")
        val tarjeta = Ui.card(this)
        val redActual = cfg
        tarjeta.addView(
            Ui.text(
                this,
                if (redActual?.protegida == true) {
                    "☁  Nube conectada"
                } else {
                    "●  Servidor local conectado"
                },
                17f,
                Ui.green,
                true,
            ),
        )
        Ui.item(body, tarjeta, 24)
        val fila = SelectorTarjetas(this)
        fila.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(
                "Cliente titular",
                "Miembro de la familia",
                "Administración",
            ),
        )
        fila.setSelection(0)
        label("ENTRAR COMO")
        Ui.item(body, fila, 6, d(52))
        val nombre = Ui.input(this, "Nombre o nombre fiscal")
        val clave = Ui.input(this, "Tu clave de acceso")
        clave.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        fila.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                nombre.hint =
                    if (position == 2) "Correo de administración" else "Nombre o nombre fiscal"
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        label("NOMBRE REGISTRADO")
        Ui.item(body, nombre, 8)
        label("CLAVE DE ACCESO A APPS")
        Ui.item(body, clave, 8)
        Ui.item(body, Ui.button(this, "Entrar a BelveRa") {
            val nom = nombre.text.toString(); val pass = clave.text.toString()
            // Input is checked before any network call; a failure shows its message and stops
            // here.
            runCatching { CotoRules.validarAcceso(nom, pass) }
                .onFailure { notice("Revisa tus datos", it.message ?: ""); return@button }
            // Position 1 signs in as a family member and position 2 as administration; position 0,
            // the account holder, passes false for both.
            acceder(nom, pass, fila.selectedItemPosition == 1, fila.selectedItemPosition == 2)
        }, 26)
        note("Usa la clave que te proporcionó la administración. No se distinguen mayúsculas y minúsculas.")
    }

    private fun crearTarjetaComunidad(): LinearLayout {
        val tarjeta = Ui.card(this)
        tarjeta.background = Ui.shape(Ui.dark, d(22))
        val fila = Ui.row(this); fila.gravity = Gravity.CENTER_VERTICAL
        val col = Ui.col(this)
        Ui.item(col, Ui.text(this, "VIVE TU COMUNIDAD", 10f, 0xFFA3E4B5.toInt(), true).also { it.letterSpacing = 0.12f }, 0)
        Ui.item(col, Ui.text(this, "Tu comunidad, en tus manos.", 20f, Color.WHITE, true), 8)
        Ui.item(col, Ui.text(this, "Espacios e invitados, desde tu celular.", 13f, 0xFFD7EADB.toInt()), 8)
        fila.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        val contenedorLogo = FrameLayout(this).apply {
            background = Ui.shape(Color.WHITE, d(14))
            setPadding(d(8), d(8), d(8), d(8))
            // INVISIBLE keeps the logo's space in the row until mostrarLogo decides; it then
            // becomes GONE when there is no image.
            visibility = View.INVISIBLE
        }
        val logo = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Logo de ${elegido?.nombre ?: "tu comunidad"}"
        }
        contenedorLogo.addView(logo, FrameLayout.LayoutParams(-1, -1))
        // Weight 1, the same as the text column, gives the logo half the row's width at a fixed
        // 160dp height.
        fila.addView(contenedorLogo, LinearLayout.LayoutParams(0, d(160), 1f).apply {
            leftMargin = d(12)
        })
        tarjeta.addView(fila)
        val origen = repo
        val cotoId = elegido?.id
        // Demo mode, or no repository or selected community, means there is nothing to load, so
        // the logo box is hidden.
        if (demo || origen == null || cotoId == null) {
            mostrarLogo(logo, contenedorLogo, null)
            return tarjeta
        }
        // El logo guardado se reutiliza durante un minuto antes de volver a cargarlo.
        if (logoInicioRepo === origen && logoInicioCoto == cotoId &&
            System.currentTimeMillis() - logoInicioActualizado < 60_000L
        ) {
            mostrarLogo(logo, contenedorLogo, logoInicio)
            return tarjeta
        }
        // A cached logo older than a minute for the same repository and community is still shown
        // at once, then replaced when the reload below finishes.
        if (logoInicioRepo === origen && logoInicioCoto == cotoId) {
            mostrarLogo(logo, contenedorLogo, logoInicio)
        }
        lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) { cargarLogoComunidad(origen, cotoId) }
            // The load can finish after the user has switched community or repository; in that
            // case the result is dropped so one community's logo is never cached or shown for
            // another.
            if (repo !== origen || elegido?.id != cotoId) return@launch
            logoInicioRepo = origen
            logoInicioCoto = cotoId
            logoInicio = data
            logoInicioActualizado = System.currentTimeMillis()
            // The cache is always updated, but the view is touched only while the home page is
            // showing, because this card may already be off screen.
            if (page == "inicio") mostrarLogo(logo, contenedorLogo, data)
        }
        return tarjeta
    }

    private fun mostrarLogo(logo: ImageView, contenedor: FrameLayout, data: Bitmap?) {
        logo.setImageBitmap(data)
        contenedor.visibility = if (data == null) View.GONE else View.VISIBLE
    }

    private fun accesosVisibles(accesos: List<AccesoInicio>): List<AccesoInicio> =
        accesos.filter {
            FuncionesComunidad.visible(it.id, funcionesOcultas)
        }

}

/*
 * Tests how MainActivity connects to a community and signs users in. The cases are the seeded QR,
 * a connection code, an unreachable saved connection, suspension, a blocked administration
 * account, protected cloud connections and a link cut during login. Each test builds a fresh
 * activity, uses Semilla to scan and enter credentials, and checks text or dialogs through
 * Pantalla. Vault is inspected to see whether a connection was kept.
 */
package mx.com.belvera.app

import android.content.DialogInterface
import android.widget.EditText
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ConexionTest {
    @Before
    fun semilla() { Semilla.cargar() }

    private fun iniciar() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun qrConectaYElTitularEntraYVuelveAEntrarSolo() {
        val activity = iniciar()
        Semilla.escanear(activity, Semilla.qr)
        Pantalla.esperar(activity, "Servidor local conectado")
        Semilla.entrar(activity, "Mariana Torres", "encino12")
        Pantalla.esperar(activity, "Hola, Mariana Torres")
        // A second activity opens already signed in, so the saved session is reused without the
        // login screen.
        val otra = iniciar()
        assertTrue(Pantalla.esperar(otra, "Hola, Mariana Torres").contains("Residencial Los Encinos"))
    }

    @Test
    fun miembroYAdministracionEntran() {
        val activity = iniciar()
        Semilla.escanear(activity, Semilla.qr)
        // The member's key is typed in upper case and is still accepted.
        Semilla.entrar(activity, "Lucía Torres", "LUCIA12", 1)
        Pantalla.esperar(activity, "Hola, Lucía Torres")
        Pantalla.tocar(activity, "⋮")
        shadowClick(Pantalla.dialogo()!!, "Cerrar sesión")
        Pantalla.aceptar()
        Semilla.entrar(activity, "admin@encinos.example", "admin-encinos", 2)
        Pantalla.esperar(activity, "Hola, Administración Los Encinos")
    }

    /**
     * Finds the list item whose adapter value equals the option, clicks it, then idles the looper
     * so the handler runs.
     */
    private fun shadowClick(dialogo: android.app.AlertDialog, opcion: String) {
        val lista = dialogo.listView
        val i = (0 until lista.adapter.count).first { lista.adapter.getItem(it) == opcion }
        lista.performItemClick(lista.getChildAt(i), i, i.toLong())
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun datosIncorrectos() {
        val activity = iniciar()
        Semilla.escanear(activity, Semilla.qr)
        Semilla.entrar(activity, "Mariana Torres", "")
        assertTrue(Pantalla.esperarAviso("Revisa tus datos").contains("clave"))
        Pantalla.dialogo()!!.dismiss()
        Semilla.entrar(activity, "Mariana Torres", "otra-clave")
        Pantalla.esperarAviso("No se encontró una cuenta con ese nombre y clave")
        Pantalla.dialogo()!!.dismiss()
        // Input full of quotes and an always-true comparison is rejected like any wrong name and
        // key.
        Semilla.entrar(activity, "x' OR '1'='1", "x' OR '1'='1")
        Pantalla.esperarAviso("No se encontró una cuenta con ese nombre y clave")
    }

    @Test
    fun codigoDeConexion() {
        val activity = iniciar()
        Pantalla.tocar(activity, "Leer licencia · código de conexión")
        val dialogo = Pantalla.dialogo()!!
        val campo = Pantalla.vistas(dialogo.window!!.decorView).filterIsInstance<EditText>().single()
        // Fewer than 10 digits sets a field error and keeps the dialog open; a well-formed but
        // inactive code ends in a not-active dialog.
        campo.setText("123")
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Escribe 10 dígitos", campo.error?.toString())
        campo.setText("4815162342")
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Pantalla.esperarAviso("El código 4815162342 no está activo")
    }

    @Test
    fun conexionGuardadaQueFallaSeReintentaOSeElimina() {
        // Binds a free port and closes it at once, so the saved connection points at a port
        // nothing listens on.
        val muerto = ServerSocket(0).use { it.localPort }
        Vault(RuntimeEnvironment.getApplication()).guardar(Semilla.conexion(muerto))
        val activity = iniciar()
        Pantalla.esperarAviso("No pudimos conectar con tu comunidad")
        Pantalla.dialogo()!!.dismiss()
        Pantalla.tocar(activity, "Reintentar conexión")
        Pantalla.esperarAviso("No pudimos conectar con tu comunidad")
        Pantalla.dialogo()!!.dismiss()
        Pantalla.tocar(activity, "Eliminar conexión")
        Pantalla.aceptar()
        Pantalla.esperar(activity, "Bienvenido a BelveRa")
        // Deleting the connection returns to the welcome screen and leaves nothing saved in Vault.
        assertEquals(null, Vault(activity).cargar())
    }

    @Test
    fun comunidadSuspendidaYAdministracionBloqueada() {
        Semilla.sql("UPDATE generales SET acceso_suspendido=1, motivo_suspension='Pago de licencia pendiente.';")
        val activity = iniciar()
        Semilla.escanear(activity, Semilla.qr)
        assertTrue(Pantalla.esperar(activity, "Acceso suspendido").contains("Pago de licencia pendiente."))
        Semilla.sql("UPDATE generales SET acceso_suspendido=0;")
        val otra = iniciar()
        // With the suspension lifted, the auxiliary administration account still gets the
        // blocked-account screen.
        Semilla.entrar(otra, "auxiliar@encinos.example", "auxiliar", 2)
        Pantalla.esperar(otra, "Cuenta de administración bloqueada")
    }

    @Test
    fun qrProtegidoDeLaNubeConectaConTls() {
        val activity = iniciar()
        // A protected connection to a cloud host must use TLS: the Ssl_accepts counter, read from
        // the last field of SHOW STATUS, must be above zero.
        Semilla.escanear(activity, Semilla.qr(Semilla.conexion().copy(host = "db.nube.example", protegida = true).json().toString()))
        Pantalla.esperar(activity, "☁  Nube conectada")
        Semilla.entrar(activity, "Mariana Torres", "encino12")
        assertTrue(Pantalla.esperar(activity, "Hola, Mariana Torres").any { it.startsWith("●  Nube · Mariana Torres") })
        assertTrue(Semilla.sql("SHOW STATUS LIKE 'Ssl_accepts';").trim().split(Regex("\\s+")).last().toInt() > 0)
    }

    @Test
    fun qrProtegidoFueraDeLaNubeSeRechaza() {
        val activity = iniciar()
        // The same protected flag on the default host is refused as not a cloud host, and nothing
        // is saved.
        Semilla.escanear(activity, Semilla.qr(Semilla.conexion().copy(protegida = true).json().toString()))
        Pantalla.esperarAviso("no corresponde a una nube")
        assertEquals(null, Vault(activity).cargar())
    }

    @Test
    fun corteDuranteElAcceso() {
        // A relay on a free port forwards each accepted socket to local port 3306, with one copy
        // thread per direction, and keeps both sockets so they can be closed.
        val servidor = ServerSocket(0)
        val abiertos = mutableListOf<Socket>()
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val cliente = servidor.accept()
                    val base = Socket("127.0.0.1", 3306)
                    synchronized(abiertos) { abiertos += listOf(cliente, base) }
                    thread(isDaemon = true) { runCatching { cliente.getInputStream().copyTo(base.getOutputStream()) } }
                    thread(isDaemon = true) { runCatching { base.getInputStream().copyTo(cliente.getOutputStream()) } }
                }
            }
        }
        Vault(RuntimeEnvironment.getApplication()).guardar(Semilla.conexion(servidor.localPort))
        val activity = iniciar()
        Pantalla.esperar(activity, "Servidor local conectado")
        // Once the app reports connected, closing the listener and every relayed socket cuts the
        // link, so the login fails with the interrupted-communication message.
        servidor.close()
        synchronized(abiertos) { abiertos.forEach { it.close() } }
        Semilla.entrar(activity, "Mariana Torres", "encino12")
        Pantalla.esperarAviso("No se pudo comprobar usuario y clave porque se interrumpió la comunicación")
    }
}

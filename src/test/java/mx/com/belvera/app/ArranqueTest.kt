/*
 * Starts MainActivity with no setup and asserts that the welcome screen offers QR scanning, the
 * license code and the demo.
 */
package mx.com.belvera.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Test
    fun muestraLaPantallaDeConexion() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val textos = Pantalla.textos(activity)
        // The full text list is the failure message, so a missing option shows what was on screen.
        assertTrue(textos.toString(), textos.containsAll(listOf("Bienvenido a BelveRa", "Escanear QR", "Leer licencia · código de conexión", "Explorar demostración")))
    }
}

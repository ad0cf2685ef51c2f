package mx.com.belvera.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity in Robolectric, its host here, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class EjemploInicio {
    @Test
    fun iniciar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("── BelveRa ──")
        Pantalla.textos(activity).forEach(::println)
    }
}

/*
 * Drives the app through Robolectric against the seed database to check who may manage household
 * members and vehicles. Each test reloads the seed first. The first two sign in through
 * MainActivity, open a list dialog, add an entry from a form dialog with a photo supplied through
 * responder, and reread the list dialog they kept for the new row. The last test skips the screens
 * and calls CotoRepository directly. It checks which names each role lists and which error
 * messages refuse a save.
 */
package mx.com.belvera.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MiembrosVehiculosTest {
    /**
     * Runs before every test, so rows added by one test never reach the next, and grants CAMERA to
     * the application before any activity is built.
     */
    @Before
    fun semilla() {
        Semilla.cargar()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Returns the root view of whichever dialog was shown last. It is a function rather than a
     * value because each tap can open a new dialog, and esperarEn calls it again on every poll.
     */
    private fun pantalla() = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Answers the camera or gallery that the screen started, as the device would.
     */
    private fun responder(activity: MainActivity, resultado: Intent) {
        // Idling first lets the pick dialog's click finish starting its request, so the request is
        // recorded before it is read.
        ShadowLooper.idleMainLooper()
        val pedido = shadowOf(activity).nextStartedActivityForResult
        // RESULT_OK with the given Intent is the user's choice: a bitmap in the "data" extra for
        // the camera, or a file Uri for the gallery. The second idle runs the work the result
        // posts before the caller fills the form.
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, resultado)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun titularAgregaUnMiembroConFotoYElMiembroVeSuCredencial() {
        // Signs in as the householder with the default sign-in type, position 0.
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "Miembros y credenciales")
        Pantalla.esperarEn(::pantalla, "Lucía Torres")
        // Keeps a handle on the list dialog. The form and pick dialogs opened next become the
        // latest dialog, and pantalla() would no longer point at the list.
        val lista = ShadowDialog.getLatestDialog()
        Pantalla.tocarEn(pantalla(), "Agregar miembro")
        Pantalla.esperarAviso("Agregar miembro")
        Pantalla.tocarEn(Pantalla.dialogo()!!.window!!.decorView, "Tomar foto")
        // A 64×48 solid-blue bitmap in the "data" extra, the shape a camera thumbnail result
        // takes.
        responder(activity, Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }))
        // Fills the form's EditTexts in order, name then password, and presses its positive
        // button. Fields beyond the two given keep their text.
        Pantalla.guardarFormulario(listOf("Luis Pérez", "luis2026"))
        Pantalla.esperarEn({ lista.window!!.decorView }, "Luis Pérez")
        // The photo taken above must reach the new row as a view whose content description names
        // the member.
        assertTrue(Pantalla.vistas(lista.window!!.decorView).any { it.contentDescription == "Fotografía de Luis Pérez" })

        // Type 1 signs in through the second entry of the sign-in selector, here as a household
        // member.
        val miembro = Semilla.sesion("Lucía Torres", "lucia12", 1)
        Pantalla.tocar(miembro, "Mi credencial")
        val vistos = Pantalla.esperarEn(::pantalla, "Lucía Torres")
        assertTrue(vistos.contains("Familia · Casa 12 · Credencial de residente"))
        // A member sees only their own credential: not the member just added, not the add button,
        // and no edit action.
        assertFalse(vistos.contains("Luis Pérez") || vistos.contains("Agregar miembro") || vistos.any { it.startsWith("Editar") })
    }

    @Test
    fun vehiculosDelTitularYDelCoto() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "Mis vehículos")
        // The seed has no vehicles for this householder, so the empty message is what marks the
        // list as loaded.
        Pantalla.esperarEn(::pantalla, "No hay vehículos registrados.")
        val lista = ShadowDialog.getLatestDialog()
        Pantalla.tocarEn(pantalla(), "Agregar vehículo")
        Pantalla.esperarAviso("Agregar vehículo")
        Pantalla.tocarEn(Pantalla.dialogo()!!.window!!.decorView, "Galería")
        val imagen = File(activity.cacheDir, "auto.png")
        // Writes a 40×30 red PNG into the cache folder so the gallery answer can point at a real
        // file through a file Uri.
        imagen.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        responder(activity, Intent().setData(Uri.fromFile(imagen)))
        // The plate is typed in lower case, and the wait below expects JAL-123-A in upper case.
        Pantalla.guardarFormulario(listOf("jal-123-a", "Sedán gris"))
        Pantalla.esperarEn({ lista.window!!.decorView }, "JAL-123-A")
        assertTrue(Pantalla.vistas(lista.window!!.decorView).any { it.contentDescription == "Fotografía de JAL-123-A" })

        // Adds a second vehicle straight to the table under idpropiedad 2, so the administration's
        // list must show rows from more than one property.
        Semilla.sql("INSERT INTO cotos_vehiculos(idcoto, idpropiedad, placa, descripcion, actualizado) VALUES (1, 2, 'JKL-987-B', 'Camioneta blanca', UTC_TIMESTAMP());")
        // Type 2 is the third sign-in entry, which opens the community's vehicle list.
        val admin = Semilla.sesion("admin@encinos.example", "admin-encinos", 2)
        Pantalla.tocar(admin, "Vehículos del coto")
        // Waiting on the SQL-inserted plate and then finding the app-added one proves both rows
        // appear in one list.
        assertTrue(Pantalla.esperarEn(::pantalla, "JKL-987-B").contains("JAL-123-A"))
    }

    @Test
    fun quienVeYQuienEdita() {
        // miembro = true signs the repository in as a member.
        val miembro = Semilla.repositorio("Lucía Torres", "lucia12", true).miembrosCredenciales(1)
        assertEquals(listOf("Lucía Torres"), miembro.lista().map { texto(it, "nombre") })
        // A member may read the list, but any save is refused with the owner-or-administration
        // message.
        assertTrue(runCatching { miembro.guardar(1, "Lucía T.", "FAMILIA_INTERNA", 1, "", null) }.exceptionOrNull()!!.message!!.contains("Solo el titular o la administración"))

        val titular = Semilla.repositorio("Mariana Torres", "encino12")
        assertEquals(listOf("Lucía Torres"), titular.miembrosCredenciales(1).lista().map { texto(it, "nombre") })
        // Casa 2 is not one of this householder's houses, so both a member save and a vehicle save
        // naming it are refused.
        assertTrue(runCatching { titular.miembrosCredenciales(1).guardar(null, "Intruso", "FAMILIA_INTERNA", 2, "clave1", null) }.exceptionOrNull()!!.message!!.contains("Elige una casa de tu cuenta"))
        assertTrue(runCatching { titular.vehiculosPropietario(1).guardar(null, "ABC-111", "", 2, null) }.exceptionOrNull()!!.message!!.contains("Elige una casa de tu cuenta"))

        // administracion = true calls entrarAdministracion instead of entrar. This account sees
        // the members of every house and both house ids in the vehicle form.
        val admin = Semilla.repositorio("admin@encinos.example", "admin-encinos", administracion = true)
        assertEquals(listOf("Lucía Torres", "Rosa Soto"), admin.miembrosCredenciales(1).lista().map { texto(it, "nombre") })
        assertEquals(listOf(1L, 2L), admin.vehiculosPropietario(1).casas().map { texto(it, "id").toLong() })
    }
}

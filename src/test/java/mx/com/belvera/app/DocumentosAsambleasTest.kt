/*
 * Tests document publishing and assemblies with votes and attendance, first through the UI and
 * then through the repository. Each test starts from the data loaded by Semilla.cargar. The UI
 * tests open an administration session and a titular session in the same process and check,
 * through dialogs, that what one publishes the other sees. The rule test checks who may publish,
 * which file types are accepted, how repeated votes count and that voting ends once an assembly
 * closes.
 */
package mx.com.belvera.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DocumentosAsambleasTest {
    @Before
    fun semilla() { Semilla.cargar() }

    /**
     * Returns the thrown message, or "" when nothing is thrown.
     */
    private fun mensaje(accion: () -> Unit) = runCatching(accion).exceptionOrNull()?.message.orEmpty()

    @Test
    fun publicarLeerYRetirarDocumentos() {
        val admin = Semilla.sesion("admin@encinos.example", "admin-encinos", 2)
        Pantalla.tocar(admin, "Administrar documentos")
        val pantalla = ShadowDialog.getLatestDialog()
        Pantalla.esperarEn({ pantalla.window!!.decorView }, "No hay documentos publicados.")
        Pantalla.tocarEn(pantalla.window!!.decorView, "Publicar documento")
        // The file must exist before the picker result is delivered, because the result carries
        // its file Uri.
        val archivo = File(admin.cacheDir, "Reglamento 2026.txt").apply { writeText("Artículo 1. Se respetan los horarios de las áreas comunes.") }
        // Takes the picker request the app started and answers it with RESULT_OK.
        val pedido = shadowOf(admin).nextStartedActivityForResult
        shadowOf(admin).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))
        Pantalla.esperarAviso("Publicar documento")
        // Saves the form without typing anything. The next wait expects the title taken from the
        // file name without ".txt".
        Pantalla.guardarFormulario(emptyList())
        Pantalla.esperarEn({ pantalla.window!!.decorView }, "Retirar Reglamento 2026")

        val titular = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(titular, "Reglamento")
        val lista = ShadowDialog.getLatestDialog()
        Pantalla.esperarEn({ lista.window!!.decorView }, "Leer Reglamento 2026")
        Pantalla.tocarEn(lista.window!!.decorView, "Leer Reglamento 2026")
        assertTrue(Pantalla.esperarAviso("Reglamento 2026.txt").contains("Artículo 1."))
        Pantalla.dialogo()!!.dismiss()
        lista.dismiss()
        // The starred shortcut must open the chosen category. After logout,
        // EstrellaDocumentos.abrir must be cleared.
        Pantalla.tocar(titular, "★ Documentos")
        Pantalla.elegir("Reglamento")
        Pantalla.esperarEn({ ShadowDialog.getLatestDialog().window!!.decorView }, "★ Reglamento")
        ShadowDialog.getLatestDialog().dismiss()
        Pantalla.tocar(titular, "⋮")
        Pantalla.elegir("Cerrar sesión")
        Pantalla.aceptar()
        assertNull(EstrellaDocumentos.abrir)

        // The administration dialog from the first session still works after the titular session
        // ends.
        Pantalla.tocarEn(pantalla.window!!.decorView, "Retirar Reglamento 2026")
        Pantalla.esperarEn({ pantalla.window!!.decorView }, "No hay documentos publicados.")
    }

    @Test
    fun asambleaVotoYAsistencia() {
        val admin = Semilla.sesion("admin@encinos.example", "admin-encinos", 2)
        Pantalla.tocar(admin, "Asambleas y votaciones")
        val deAdmin = ShadowDialog.getLatestDialog()
        Pantalla.esperarEn({ deAdmin.window!!.decorView }, "Nueva asamblea")
        Pantalla.tocarEn(deAdmin.window!!.decorView, "Nueva asamblea")
        // Field values in order: title, date and place, convocation text and one agenda point.
        Pantalla.guardarFormulario(listOf("Asamblea ordinaria 2026", "20 de diciembre, casa club", "Se convoca a todos los condóminos.", "Aprobar el presupuesto 2027"))
        Pantalla.esperarEn({ deAdmin.window!!.decorView }, "1. Aprobar el presupuesto 2027")

        val titular = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(titular, "Asambleas y votaciones")
        val pantalla = ShadowDialog.getLatestDialog()
        Pantalla.esperarEn({ pantalla.window!!.decorView }, "1. Aprobar el presupuesto 2027")
        Pantalla.tocarEn(pantalla.window!!.decorView, "A favor")
        Pantalla.esperarEn({ pantalla.window!!.decorView }, "Tu voto: A favor")
        // Tapping the same option again leaves a single vote, so the count stays at 1.
        Pantalla.tocarEn(pantalla.window!!.decorView, "A favor")
        Pantalla.esperarEn({ pantalla.window!!.decorView }, "A favor 1 · En contra 0 · Abstención 0 · Tu voto: A favor")
        Pantalla.tocarEn(pantalla.window!!.decorView, "Registrar asistencia")
        val vistos = Pantalla.esperarEn({ pantalla.window!!.decorView }, "1 asistente(s)")
        // Once attendance is registered, its button disappears.
        assertFalse(vistos.contains("Registrar asistencia"))
    }

    @Test
    fun reglasDePublicacionYVotacion() {
        val titular = Semilla.repositorio("Mariana Torres", "encino12")
        val admin = Semilla.repositorio("admin@encinos.example", "admin-encinos", administracion = true)
        val docs = admin.documentosComunidad(1, "encinos-caja")
        // A non-administration account cannot publish, and HTML is refused. The PDF that follows
        // is accepted.
        assertTrue(mensaje { titular.documentosComunidad(1, "encinos-caja").publicar("REGLAMENTO", "Reglamento", "r.txt", "text/plain", "x".toByteArray()) }.contains("Solo la administración"))
        assertTrue(mensaje { docs.publicar("REGLAMENTO", "Página", "p.html", "text/html", "<p>".toByteArray()) }.contains("Solo se publican"))
        docs.publicar("ASAMBLEA", "Acta de octubre", "acta.pdf", "application/pdf", "%PDF-1.4".toByteArray())
        // Listing filters by category, so the ASSEMBLY document does not appear under REGLAMENTO.
        assertEquals(listOf("Acta de octubre"), titular.documentosComunidad(1, "encinos-caja").lista("ASAMBLEA").map { texto(it, "titulo") })
        assertTrue(titular.documentosComunidad(1, "encinos-caja").lista("REGLAMENTO").isEmpty())

        val asamblea = admin.asambleasComunidad(1).crear("Extraordinaria", "Convocatoria", "Hoy", listOf("Cambiar de vigilancia"))
        val punto = texto(titular.asambleasComunidad(1).puntos(asamblea).single(), "id").toLong()
        // A second vote replaces the first, so CONTRA then FAVOR leaves favor 1, contra 0 and mio
        // FAVOR.
        titular.asambleasComunidad(1).votar(punto, "CONTRA")
        titular.asambleasComunidad(1).votar(punto, "FAVOR")
        val conteo = titular.asambleasComunidad(1).puntos(asamblea).single()
        assertEquals(listOf(1, 0, "FAVOR"), listOf(entero(conteo, "favor"), entero(conteo, "contra"), texto(conteo, "mio")))
        admin.asambleasComunidad(1).cerrar(asamblea)
        // After cerrar, any further vote is refused.
        assertTrue(mensaje { titular.asambleasComunidad(1).votar(punto, "CONTRA") }.contains("ya cerró"))
    }
}

/*
 * Robolectric tests for a household's account statement, its receipts and the accounting summary.
 * Each test starts from the data loaded by Semilla.cargar, then either logs in through
 * Semilla.sesion and drives the screens with Pantalla, or calls the repository from
 * Semilla.repositorio directly. Between steps, Semilla.sql changes the database, and the tests
 * check what the screen or the repository shows afterwards. Receipts are checked by reading the
 * file the app saved, which is found through the chooser intent it starts.
 */
package mx.com.belvera.app

import android.content.Intent
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CuentaTest {
    /**
     * Dates use the Mexico City zone. Taking the first seven characters of an ISO date gives the
     * month prefix, for example 2025-03-14 gives "2025-03".
     */
    private val hoy = LocalDate.now(ZoneId.of("America/Mexico_City"))

    @Before
    fun semilla() { Semilla.cargar() }

    /**
     * Returns the thrown message, or "" when the action succeeds or the message is null, so a
     * contains() check on the result fails if nothing was thrown.
     */
    private fun mensaje(accion: () -> Unit) = runCatching(accion).exceptionOrNull()?.message.orEmpty()

    /**
     * Idles the main looper and polls every 50 ms, for up to 20 s, until the next started activity
     * is a chooser. It then unwraps the inner intent, checks its type and returns the text of the
     * single file under recibos_guardados whose name matches the intent's last path segment.
     */
    private fun reciboAbierto(activity: MainActivity): String {
        val limite = System.currentTimeMillis() + 20_000
        var abierto: Intent? = null
        // nextStartedActivity removes each intent it returns, so intents that are not choosers are
        // discarded while the loop waits.
        while (abierto?.action != Intent.ACTION_CHOOSER && System.currentTimeMillis() < limite) {
            ShadowLooper.idleMainLooper(); Thread.sleep(50)
            abierto = shadowOf(activity).nextStartedActivity
        }
        val vista = abierto!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/html", vista.type)
        // single throws if no file, or more than one file, matches.
        val archivo = File(activity.filesDir, "recibos_guardados").walk().single { it.isFile && it.name == vista.data!!.lastPathSegment }
        return archivo.readText()
    }

    @Test
    fun estadoDeCuentaRecibosYContable() {
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "Estado de cuenta de mi casa")
        val vistos = Pantalla.esperar(activity, "RESUMEN DE TU CUENTA")
        // Each amount is the text right after its label, so indexOf(label) + 1 reads the value.
        assertEquals("$1,500.00", vistos[vistos.indexOf("Saldo pendiente") + 1])
        assertEquals("$200.00", vistos[vistos.indexOf("Saldo a favor disponible") + 1])
        assertEquals(listOf("F-100"), vistos.filter { it.startsWith("F-") })

        Pantalla.tocar(activity, "Ver recibo")
        val html = reciboAbierto(activity)
        assertTrue(html.contains("Residencial Los Encinos") && html.contains("Titular: Mariana Torres") && html.contains("Recibo F-100") && html.contains("size:letter"))
        // The second receipt must equal the first even after the row for F-100 is removed from
        // ventas2.
        Semilla.sql("DELETE FROM ventas2 WHERE foliounico = 'F-100';")
        Pantalla.tocar(activity, "Ver recibo")
        assertEquals(html, reciboAbierto(activity))

        Pantalla.tocar(activity, "Ver estado de cuenta contable")
        val tabla = Pantalla.esperar(activity, "Descuentos")
        assertTrue(tabla.containsAll(listOf("Casa", "Periodo", "Cuota", "Recargos", "Abonos", "Saldo")))
    }

    @Test
    fun resumenContableParaTitularYAdministracion() {
        // The same checks run for the titular (type 0) and for the administration account (type
        // 2).
        for ((nombre, clave, tipo) in listOf(Triple("Mariana Torres", "encino12", 0), Triple("admin@encinos.example", "admin-encinos", 2))) {
            val activity = Semilla.sesion(nombre, clave, tipo)
            Pantalla.tocar(activity, Pantalla.esperar(activity, "Resumen contable del coto").first { it == "Resumen contable del coto" })
            val limite = System.currentTimeMillis() + 20_000
            var html: String? = null
            // Polls for up to 20 s for the data last loaded into the WebView of the latest dialog.
            while (html == null && System.currentTimeMillis() < limite) {
                ShadowLooper.idleMainLooper(); Thread.sleep(50)
                html = Pantalla.vistas(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.webkit.WebView>().firstOrNull()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
            }
            assertTrue(html!!.contains("Resumen contable") && html.contains("Residencial Los Encinos") && html.contains(hoy.toString().take(7)))
            val resumen = ShadowDialog.getLatestDialog()
            // The start button shows the first of the month as dd/MM/yyyy, for example "Desde
            // 01/03/2025".
            Pantalla.tocarEn(resumen.window!!.decorView, "Desde ${hoy.withDayOfMonth(1).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))}")
            (ShadowDialog.getLatestDialog() as android.app.DatePickerDialog).apply {
                // DatePicker months are zero-based, hence monthValue - 1; the range moves to the
                // first day of the previous month.
                updateDate(hoy.minusMonths(1).year, hoy.minusMonths(1).monthValue - 1, 1); getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
            }
            Pantalla.tocarEn(resumen.window!!.decorView, "Ver periodo")
            val periodo = Pantalla.esperarEn({ resumen.window!!.decorView }, "Cobrado menos gastos")
            // The listed expenses add up to $2,950.00 (1,600 + 900 + 450).
            assertTrue(periodo.toString(), periodo.containsAll(listOf("GASTOS POR CONCEPTO", "Jardinería · $1,600.00", "Vigilancia · $900.00", "Luz de áreas comunes · $450.00", "Cobrado menos gastos: $200.00")))
            resumen.dismiss()
        }
    }

    @Test
    fun saldosFoliosRecibosAjenosDivisaYAnios() {
        val mes = hoy.withDayOfMonth(1)
        // Adds three movements two months back: 1500 owed against 1700 paid under F-300, a zero
        // row that repeats F-300, and a zero row for F-301.
        Semilla.sql(
            "INSERT INTO cotos_cuotas_movimientos(idcoto, idpropiedad, periodo, cuota, abono, folio_unico) VALUES " +
                "(1, 1, '${mes.minusMonths(2)}', 1500, 1700, 'F-300'), (1, 1, '${mes.minusMonths(2)}', 0, 0, 'F-300'), (1, 1, '${mes.minusMonths(2)}', 0, 0, 'F-301');",
        )
        val repo = Semilla.repositorio("Mariana Torres", "encino12")
        val cuenta = repo.estadoCuenta(1)
        // The last month's saldo is 1500 - 1700 = -200. Its folio field keeps the repeated F-300.
        assertEquals(listOf("1500.00", "0.00", "-200.00"), cuenta.meses.map { texto(it, "Saldo") })
        assertEquals("F-300,F-300,F-301", texto(cuenta.meses.last(), "FolioUnico"))
        val activity = Semilla.sesion("Mariana Torres", "encino12")
        Pantalla.tocar(activity, "Estado de cuenta de mi casa")
        val vistos = Pantalla.esperar(activity, "RESUMEN DE TU CUENTA")
        // The pending balance falls from 1,500.00 to 1,300.00 because the 200 overpaid offsets it.
        // The screen then lists each folio once, with one receipt button per folio.
        assertEquals("$1,300.00", vistos[vistos.indexOf("Saldo pendiente") + 1])
        assertEquals(listOf("F-100", "F-300", "F-301"), vistos.filter { it.startsWith("F-") })
        assertEquals(3, vistos.count { it == "Ver recibo" })

        // F-200 is not in this account, so the receipt is refused.
        assertTrue(mensaje { repo.ubicacionReciboCarta(1, "F-200") }.contains("no pertenece a tu cuenta"))
        // With the document currency set to USD, a receipt is refused until divisaactiva has a USD
        // quote.
        Semilla.sql("UPDATE clientes SET divisa_documentos = 'USD' WHERE id = 1;")
        assertTrue(mensaje { repo.datosReciboCarta(1, "F-100") }.contains("no tiene cotización activa"))
        Semilla.sql("INSERT INTO divisaactiva(clave, precio, interno) VALUES ('USD', 18.5, 0);")
        assertEquals("USD", texto(repo.datosReciboCarta(1, "F-100").cotizacion, "clave"))

        // Both 1999 and next year are rejected.
        assertTrue(mensaje { repo.resumenContableCoto(1, 1999) }.contains("Selecciona un año válido"))
        assertTrue(mensaje { repo.resumenContableCoto(1, hoy.year + 1) }.contains("Selecciona un año válido"))
        val anterior = repo.resumenContableCoto(1, hoy.year - 1)
        // Last year's summary never includes the current month. It includes the previous month
        // only when that month falls in last year, which is the case only in January.
        assertFalse(anterior.contains(mes.toString().take(7)))
        assertEquals(mes.minusMonths(1).year == hoy.year - 1, anterior.contains(mes.minusMonths(1).toString().take(7)))
    }
}

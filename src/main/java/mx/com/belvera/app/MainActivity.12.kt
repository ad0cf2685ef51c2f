package mx.com.belvera.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.Propiedad

class MainActivity : ComponentActivity() {

    private lateinit var body: LinearLayout
    private var repo: CotoRepository? = null
    private var cfg: ConexionMovil? = null
    private var elegido: Coto? = null
    lateinit var chatCoto: ChatCoto
    private var demo = false
    private val es: Locale

    private fun formatTime(t: LocalDateTime) = t.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", es))
    /**
     * Falls back to Mexico City when there is no config or it has no zone. Demo mode always uses
     * it.
     */
    private fun zonaCoto(): ZoneId = if (demo) ZoneId.of("America/Mexico_City") else ZoneId.of(cfg?.zonaHoraria ?: "America/Mexico_City")

    private fun misPases() = job("Consultando tus invitaciones…", { repo!!.pases() }) { pases ->
        screen("pases", "Mis invitaciones", "Consulta o vuelve a compartir tus pases sin generar duplicados.")
        if (pases.isEmpty()) note("Todavía no has creado invitaciones.")
        with(Ui) {
            pases.forEach { pase -> body.item(button(this@MainActivity, "${pase.invitado} · ${pase.estado.lowercase(es)}\nHasta ${formatTime(pase.fin)}", true) { verPase(pase) }, 12) }
            body.item(button(this@MainActivity, "Nueva invitación") { openQr() }, 20)
        }
    }

    private fun pickTime(initial: LocalDateTime, done: (LocalDateTime) -> Unit) {
        // DatePickerDialog months are zero-based, hence the -1 here and +1 on the result. The time
        // picker opens only after a date is chosen, in 24-hour mode.
        DatePickerDialog(this, { _, y, m, d -> TimePickerDialog(this, { _, h, min -> done(LocalDateTime.of(y, m + 1, d, h, min)) }, initial.hour, initial.minute, true).show() }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }

    private fun buildPase(qr: AccesoQr, invitado: String, propiedad: Propiedad, inicio: LocalDateTime, fin: LocalDateTime, camara: String, telefono: EditText) =
        esperarPase(
            repo!!.crearPase(invitado, elegido!!.id, propiedad, qr.id, camara, telefono.text.toString().trim(), inicio, fin, zonaCoto().id, chatCoto.jid)
        )

    /**
     * Espera hasta 40 s a que el pase quede ACTIVO o en ERROR, consultando el
     * backend cada 1.5 s. Solo espera pases no activos creados por este chat.
     */
    private fun esperarPase(p: PaseQr): PaseQr {
        if (p.estado == "ACTIVO" || p.remitente != chatCoto.jid) return p
        // Si el primer aviso falla, se devuelve el estado actual del pase.
        val remotos = repo!!.computadorasSaludo()
        runCatching { chatCoto.avisarPase(p.id, remotos) }.onFailure { return repo!!.pase(p.id) }
        // nanoTime is monotonic, so clock changes on the device do not stretch or cut the 40 s
        // wait.
        val limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(40)
        var intento = 0
        var estado = p
        while (System.nanoTime() < limite) {
            Thread.sleep(1500)
            estado = repo!!.pase(p.id)
            if (estado.estado == "ACTIVO" || estado.estado == "ERROR") break
            // Cada 5 consultas (~7.5 s) se reenvía el aviso; los fallos se ignoran.
            if (++intento % 5 == 0) runCatching { chatCoto.avisarPase(p.id, remotos) }
        }
        // If 40 s pass with no terminal state, this is the last polled pase, which may still be
        // pending. At least one poll always runs.
        return estado
    }
}

/*
 * Builds what is shared for a guest pass: MensajeInvitacion writes the message text, and
 * CompartirInvitacion draws the pass image, saves it as a PNG in the cache and sends the content
 * URI with the text. An empty token or a link that is not https drops its line. To share, callers
 * run imagen, then guardar, then whatsapp with the text from texto.
 */
package mx.com.belvera.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * The texts of a guest pass: its entry token, the time it has left, its links and the invitation
 * that goes with the image.
 */
object MensajeInvitacion {
    /**
     * The token for entering without the QR, once the gatehouse confirmed it; "" before.
     */
    fun token(p: PaseQr) = p.pinIngreso.trim()

    /**
     * The end of the pass is a local time in the pass's zone, converted to an instant before it is
     * compared with ahora.
     */
    fun restante(p: PaseQr, ahora: Instant): String {
        val falta = Duration.between(ahora, p.fin.atZone(ZoneId.of(p.zona)).toInstant())
        // Zero or negative time left is reported as an expired pass.
        if (falta.isNegative || falta.isZero) return "Pase vencido"
        // 1 d 2 h 5 min left gives 'Vence en 1 d 2 h 5 min'; 40 min gives 'Vence en 40 min'; 1 d 0
        // h 3 min keeps '0 h' because days are shown.
        val dias = falta.toDays()
        val horas = falta.toHours() % 24
        val minutos = falta.toMinutes() % 60
        return "Vence en " + listOfNotNull(
            if (dias > 0) "$dias d" else null,
            if (dias > 0 || horas > 0) "$horas h" else null,
            "$minutos min",
        ).joinToString(" ")
    }

    /**
     * Only a web address (https) is offered as a link; anything else gives "".
     */
    fun enlace(url: String) = url.trim().takeIf { Regex("https://[^\\s]+").matches(it) }.orEmpty()

    fun texto(p: PaseQr, ahora: Instant): String {
        // The dates are formatted without a zone; the zone name appears once, in parentheses,
        // after the end date.
        val formato = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        return buildString {
            append("Hola ${p.invitado}, te comparto tu pase de visita a ${p.comunidad}.\n")
            append("Válido únicamente en: ${p.acceso}\n${p.propiedad}\n")
            append("Desde ${p.inicio.format(formato)}\nHasta ${p.fin.format(formato)} (${p.zona})\n")
            // The token line appears only when pinIngreso is not blank.
            token(p).takeIf { it.isNotEmpty() }?.let { append("Token de ingreso: $it\n") }
            append(restante(p, ahora)).append('\n')
            // The help and map lines appear only when enlace accepts their address as https.
            enlace(p.urlAyuda).takeIf { it.isNotEmpty() }?.let { append("Cómo ingresar: $it\n") }
            enlace(p.urlGps).takeIf { it.isNotEmpty() }?.let { append("Cómo llegar: $it\n") }
            append("Muestra el QR de la imagen en el acceso.")
        }
    }
}

/**
 * The pass as an image to share: drawn, kept in the cache folder that the FileProvider serves,
 * and handed to WhatsApp.
 */
object CompartirInvitacion {
    fun imagen(
        qr: Bitmap, comunidad: String, invitado: String, propiedad: String, desde: String, hasta: String, zona: String,
        entrada: String, logo: Bitmap?, acceso: String = "", restante: String = "", incluirAyuda: Boolean = false, incluirLlegada: Boolean = false,
    ): Bitmap {
        val ancho = 1080
        // listOfNotNull drops optional lines: the token line when acceso is empty, the time left
        // when it is empty, and each link hint whose flag is false.
        val lineas = listOfNotNull(
            "Válido únicamente en: $entrada", propiedad, "Desde $desde", "Hasta $hasta ($zona)",
            acceso.takeIf { it.isNotEmpty() }?.let { "Token de ingreso: $it" }, restante.takeIf { it.isNotEmpty() },
            if (incluirAyuda) "Cómo ingresar: ver el enlace del mensaje" else null, if (incluirLlegada) "Cómo llegar: ver el enlace del mensaje" else null,
        )
        // With 6 lines, the bitmap is 1080 × (1420 + 6 × 56) = 1756 px.
        val imagen = Bitmap.createBitmap(ancho, 1420 + lineas.size * 56, Bitmap.Config.ARGB_8888)
        val lienzo = Canvas(imagen)
        lienzo.drawColor(Color.WHITE)
        val pintura = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.dark; textAlign = Paint.Align.CENTER }
        // A dark band 200 px high across the top, behind the logo.
        lienzo.drawRect(0f, 0f, ancho.toFloat(), 200f, Paint().apply { color = Ui.dark })
        var y = 250f
        // The logo is scaled into a 160 × 160 box centred in the band.
        logo?.let { lienzo.drawBitmap(it, null, Rect(ancho / 2 - 80, 20, ancho / 2 + 80, 180), null) }
        pintura.textSize = 46f; pintura.typeface = Typeface.DEFAULT_BOLD
        lienzo.drawText(comunidad, ancho / 2f, y, pintura); y += 80
        pintura.textSize = 60f
        lienzo.drawText(invitado.uppercase(), ancho / 2f, y, pintura); y += 30
        // The QR is an 800 px square from x 140 to 940, starting at y 360; the first text line
        // then sits at y 1220.
        lienzo.drawBitmap(qr, null, Rect(140, y.toInt(), ancho - 140, y.toInt() + ancho - 280), null); y += ancho - 280 + 60
        pintura.textSize = 36f; pintura.typeface = Typeface.DEFAULT; pintura.color = Ui.ink
        lineas.forEach { lienzo.drawText(it, ancho / 2f, y, pintura); y += 56 }
        return imagen
    }

    fun guardar(context: Context, imagen: Bitmap): Uri {
        // mkdirs creates the folder when it is missing, and the random UUID name keeps one share
        // from overwriting another.
        val carpeta = File(context.cacheDir, "invitaciones_compartidas").apply { mkdirs() }
        val archivo = File(carpeta, "Pase-${UUID.randomUUID()}.png")
        // A false result from compress becomes an IllegalStateException with the given message.
        archivo.outputStream().use { check(imagen.compress(Bitmap.CompressFormat.PNG, 100, it)) { "No se pudo guardar la imagen del pase." } }
        return FileProvider.getUriForFile(context, "${context.packageName}.invitaciones", archivo)
    }

    /**
     * WhatsApp gets the image and the text; where it is not installed, the user picks the app.
     */
    fun whatsapp(activity: Activity, uri: Uri, texto: String) {
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the image at the content URI.
        val envio = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, texto)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // A copy restricted to the com.whatsapp package throws ActivityNotFoundException when
            // that app is not installed.
            activity.startActivity(Intent(envio).setPackage("com.whatsapp"))
        } catch (_: ActivityNotFoundException) {
            // The chooser gets the original intent, which has no package restriction.
            activity.startActivity(Intent.createChooser(envio, "Enviar pase"))
        }
    }
}

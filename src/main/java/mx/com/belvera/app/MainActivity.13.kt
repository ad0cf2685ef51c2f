package mx.com.belvera.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

class MainActivity : ComponentActivity() {
    private lateinit var body: LinearLayout
    private var repo: CotoRepository? = null

    private data class ArchivoReciboListo(
        val archivo: File,
        val aviso: String = ""
    )


    /**
     * Shows a pass: a status screen while it cannot be used, otherwise the QR card with its
     * sharing actions.
     */
    private fun verPase(p: PaseQr) {
        /**
         * The end time is a wall-clock time in the pass's own zone, so "now" is taken in that same
         * zone rather than the device zone.
         */
        val vigente = p.fin.isAfter(LocalDateTime.now(ZoneId.of(p.zona)))
        /**
         * A blank QR string cannot be encoded, so it is treated like an inactive or expired pass
         * and no QR is drawn.
         */
        if (p.estado != "ACTIVO" || p.qr.isBlank() || !vigente) {
            screen(
                "pase-pendiente",
                if (!vigente) "Pase vencido" else "Invitación guardada",
                p.invitado
            )
            note(
                "Válido únicamente en: ${p.acceso}\n${p.propiedad}\n" +
                    "Desde ${formatTime(p.inicio)}\nHasta ${formatTime(p.fin)}"
            )
            note(
                when {
                    // Expiry takes precedence over any detail the server sent.
                    !vigente -> "Esta invitación ya terminó."
                    p.detalle.isNotBlank() -> p.detalle
                    else ->
                        "Esperando al acceso. Verifica que la computadora de la comunidad " +
                            "esté encendida y conectada. La invitación está guardada; no " +
                            "necesitas crear otra."
                }
            )

            // Retrying an expired pass cannot make it valid, so the button appears only while the
            // pass is still within its period.
            if (vigente) Ui.item(
                body,
                Ui.button(
                    this@MainActivity,
                    "Consultar / reintentar esta invitación"
                ) {
                    job(
                        "Consultando confirmación del acceso…",
                        {
                            val consultado = repo!!.pase(p.id)
                            // The result goes back through verPase, so a pass that has become
                            // active now renders its QR.
                            esperarPase(consultado)
                        }
                    ) { resultado -> verPase(resultado) }
                },
                20
            )
            Ui.item(body, Ui.button(this@MainActivity, "Mis invitaciones", true) { misPases() }, 12)
            return
        }

        job(
            "Preparando tu pase…",
            {
                // Margin 4 keeps the standard quiet zone around the code. Level L gives the least
                // redundancy and so the largest modules for this size.
                val matriz = QRCodeWriter().encode(
                    p.qr,
                    BarcodeFormat.QR_CODE,
                    720,
                    720,
                    mapOf(
                        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
                        EncodeHintType.MARGIN to 4
                    )
                )
                // The code is pure black and white, so no alpha is needed. 720 × 720 × 2 bytes is
                // about 1 MB, half of ARGB_8888.
                val imagen = Bitmap.createBitmap(720, 720, Bitmap.Config.RGB_565)
                for (y in 0 until 720) {
                    for (x in 0 until 720) {
                        imagen.setPixel(
                            x, y,
                            if (matriz[x, y]) Color.BLACK else Color.WHITE
                        )
                    }
                }
                // A missing or failing logo must not block the pass; null just leaves the logo row
                // out.
                val logo = runCatching { repo!!.logoPase() }.getOrNull()
                // One time reading is used for the remaining-time text on this screen.
                Triple(imagen, logo, repo!!.instantePase())
            }
        ) { (imagen, logo, ahora) ->
            screen("qr-pase", "Tu pase está listo", "Confirmado por ${p.acceso}")
            val tarjeta = Ui.card(this@MainActivity)
            logo?.let {
                Ui.item(
                    tarjeta,
                    ImageView(this@MainActivity).apply {
                        setImageBitmap(it)
                        adjustViewBounds = true
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = "Logo de la comunidad"
                    },
                    8, d(80)
                )
            }
            tarjeta.addView(
                Ui.text(this@MainActivity, p.invitado.uppercase(), 25f, Ui.ink, true)
            )
            Ui.item(
                tarjeta,
                Ui.text(this@MainActivity, p.comunidad, 16f, Ui.muted),
                8
            )
            Ui.item(
                tarjeta,
                ImageView(this@MainActivity).apply {
                    setImageBitmap(imagen)
                    adjustViewBounds = true
                    contentDescription = "Pase QR temporal"
                },
                18, d(280)
            )
            Ui.item(
                tarjeta,
                Ui.text(
                    this@MainActivity,
                    "Válido únicamente en: ${p.acceso}\n${p.propiedad}\n" +
                        "Desde ${formatTime(p.inicio)}\nHasta ${formatTime(p.fin)}",
                    15f,
                    Ui.ink
                ),
                14
            )
            Ui.item(body, tarjeta, 22)
            // The token line is shown only when there is a token for this pass.
            val acceso = MensajeInvitacion.token(p)
            if (acceso.isNotEmpty()) {
                Ui.item(
                    tarjeta,
                    Ui.text(
                        this@MainActivity,
                        "Token de ingreso: $acceso\n" +
                            MensajeInvitacion.restante(p, ahora),
                        21f,
                        Ui.ink,
                        true
                    ),
                    12
                )
            }
            val urlAyuda = MensajeInvitacion.enlace(p.urlAyuda)
            val urlLlegada = MensajeInvitacion.enlace(p.urlGps)
            if (urlAyuda.isNotEmpty()) {
                Ui.item(
                    body,
                    Ui.button(this@MainActivity, "▶ Cómo ingresar con tu pase", true) {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(urlAyuda))
                        )
                    },
                    12
                )
            }
            if (urlLlegada.isNotEmpty()) {
                Ui.item(
                    body,
                    Ui.button(this@MainActivity, "📍 Cómo llegar", true) {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(urlLlegada))
                        )
                    },
                    12
                )
            }
            Ui.item(
                body,
                Ui.button(this@MainActivity, "Enviar pase por WhatsApp") {
                    job(
                        "Verificando y preparando invitación…",
                        {
                            // Re-reads the pass so a replaced or expired one is never shared.
                            val confirmado = repo!!.pase(p.id)
                            // The validity check uses the repository's time and converts the end
                            // time to an instant in the pass's zone.
                            val instanteActual = repo!!.instantePase()
                            // The bitmap being shared was drawn from p.qr, so a changed QR would
                            // make the image stale even if the pass is still active.
                            if (
                                confirmado.estado != "ACTIVO" ||
                                confirmado.qr != p.qr ||
                                !confirmado.fin.atZone(ZoneId.of(confirmado.zona)).toInstant()
                                    .isAfter(instanteActual)
                            ) {
                                // Throwing ends the job before any image is built or saved, so
                                // nothing is shared.
                                throw IllegalArgumentException(
                                    "El pase cambió o ya venció. Consulta tus invitaciones."
                                )
                            }
                            // Text and image are built from the re-read pass, not the one first
                            // shown.
                            val mensaje = MensajeInvitacion.texto(
                                confirmado, instanteActual
                            )
                            val invitacion =
                                CompartirInvitacion.imagen(
                                    imagen,
                                    confirmado.comunidad,
                                    confirmado.invitado,
                                    confirmado.propiedad,
                                    formatTime(confirmado.inicio),
                                    formatTime(confirmado.fin),
                                    confirmado.zona,
                                    confirmado.acceso,
                                    logo,
                                    acceso = MensajeInvitacion.token(confirmado),
                                    restante = MensajeInvitacion.restante(
                                        confirmado, instanteActual
                                    ),
                                    incluirAyuda =
                                        MensajeInvitacion.enlace(confirmado.urlAyuda)
                                            .isNotEmpty(),
                                    incluirLlegada =
                                        MensajeInvitacion.enlace(confirmado.urlGps)
                                            .isNotEmpty()
                                )
                            // The composed invitation is needed only until it is saved, so it is
                            // recycled even if saving throws. The on-screen QR bitmap is left
                            // alone because it is still displayed.
                            try {
                                CompartirInvitacion.guardar(
                                    this@MainActivity,
                                    invitacion
                                ) to mensaje
                            } finally {
                                invitacion.recycle()
                            }
                        }
                    ) { (uri, mensaje) ->
                        CompartirInvitacion.whatsapp(this@MainActivity, uri, mensaje)
                    }
                },
                20
            )
            Ui.item(
                body,
                Ui.button(this@MainActivity, "Mis invitaciones", true) { misPases() }
            )
            note(
                "WhatsApp te permite elegir el destinatario y confirmar el envío. " +
                    "Válido únicamente durante el periodo indicado."
            )
        }
    }
}

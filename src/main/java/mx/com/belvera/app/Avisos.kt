/*
 * Manages the gatehouse notice channel and the update check. AvisoCasetaPush keeps the chosen
 * sound in shared preferences; canal reads it, deletes the other channels with the gatehouse
 * prefix and creates the one for that sound. configurarSonido saves a new choice and calls canal
 * at once, so the channel always matches the setting. ActualizacionCoto posts the package name to
 * the store address on a background thread and shows its dialog back on the main thread.
 */
package mx.com.belvera.app

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * The notification channel of gatehouse notices. A channel keeps the sound it was made with, so
 * each choice has a channel of its own and the others are removed.
 */
object AvisoCasetaPush {
    /**
     * The keys are stored in preferences and appear lowercased in channel ids; the values are the
     * dialog labels, in display order.
     */
    private val sonidos = linkedMapOf("PREDETERMINADO" to "Sonido de notificación", "TIMBRE" to "Timbre", "SILENCIO" to "Sin sonido")

    fun canal(context: Context): String {
        // PREDETERMINADO is used when nothing has been chosen; that default is what the !! relies
        // on.
        val elegido = context.getSharedPreferences("belvera_avisos_sonido", Context.MODE_PRIVATE).getString("sonido", "PREDETERMINADO")!!
        // For example, TIMBRE gives avisos_caseta_timbre.
        val id = "avisos_caseta_${elegido.lowercase()}"
        // Channels exist only from API 26; on older versions the id is returned without creating
        // anything.
        if (Build.VERSION.SDK_INT >= 26) {
            val gestor = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Deletes every other channel with this prefix, so only the current sound's channel
            // remains.
            gestor.notificationChannels.filter { it.id.startsWith("avisos_caseta_") && it.id != id }.forEach { gestor.deleteNotificationChannel(it.id) }
            gestor.createNotificationChannel(NotificationChannel(id, "Avisos de caseta", NotificationManager.IMPORTANCE_HIGH).apply {
                // SILENCIO passes a null sound, which makes the channel silent. Any unknown choice
                // falls back to the notification sound.
                val sonido: Uri? = when (elegido) {
                    "TIMBRE" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    "SILENCIO" -> null
                    else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }
                setSound(sonido, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            })
        }
        return id
    }

    fun configurarSonido(context: Context) {
        val prefs = context.getSharedPreferences("belvera_avisos_sonido", Context.MODE_PRIVATE)
        // The preselected index is the saved key's position, or -1 if the saved key is not in the
        // map.
        val claves = sonidos.keys.toList()
        DialogoTarjetas(context).setTitle("Sonido de los avisos de caseta")
            .opcionesTarjetas(sonidos.values.toTypedArray(), claves.indexOf(prefs.getString("sonido", "PREDETERMINADO"))) { dialogo, i ->
                prefs.edit().putString("sonido", claves[i]).apply()
                // Recreates the channel right away so the next notice uses the new sound.
                canal(context)
                dialogo.dismiss()
            }
            .setNegativeButton("Volver", null).show()
    }
}

/**
 * Compares the installed version with the one the app store publishes. On return to the
 * foreground it speaks only when there is a newer one; the manual check always answers.
 */
object ActualizacionCoto {
    var tienda = "https://tienda.example/api/version"

    /**
     * With manual true, a dialog appears for every outcome; otherwise it appears only when a newer
     * version exists.
     */
    fun comprobar(context: Context, manual: Boolean = false) {
        val app = context.applicationContext
        // Read on the calling thread, before the network thread starts.
        val instalada = app.packageManager.getPackageInfo(app.packageName, 0)
        Thread({
            // Any failure is kept as a failed result instead of being thrown, and it ends in the
            // "could not check" message.
            val respuesta = runCatching { HttpJsonUrl().post(tienda, JSONObject().put("paquete", app.packageName), 10_000) }
            Handler(Looper.getMainLooper()).post {
                // Skips the dialog if the activity finished while the request was running.
                if (context is Activity && (context.isFinishing || context.isDestroyed)) return@post
                val publicada = respuesta.getOrNull()
                // The version counts as newer only if the published codigo exceeds the installed
                // versionCode; a missing codigo reads as 0. For example, published 42 against
                // installed 40 counts as newer.
                val nueva = publicada != null && publicada.optLong("codigo") > instalada.longVersionCode
                if (!manual && !nueva) return@post
                val dialogo = DialogoTarjetas(context).setTitle("Buscar actualizaciones")
                when {
                    // An answer without codigo, including the empty object produced from a blank
                    // body, is treated as a failed check.
                    publicada == null || !publicada.has("codigo") -> dialogo.setMessage("No pudimos consultar la tienda de aplicaciones. Inténtalo más tarde.")
                    nueva -> dialogo.setMessage("Hay una versión nueva de BelveRa (${publicada.optString("version")}). Actualízala desde la tienda.")
                        .setNegativeButton("Más tarde", null)
                        .setPositiveButton("Abrir la tienda") { _, _ ->
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}"))) }
                        }
                    else -> dialogo.setMessage("BelveRa está actualizada (versión ${instalada.versionName}).")
                }
                // Every outcome that is not newer gets a single acknowledge button; the newer case
                // already has its two buttons.
                if (!nueva) dialogo.setPositiveButton("Entendido", null)
                dialogo.show()
            }
        }, "Coto-Actualizacion").start()
    }
}

package mx.com.belvera.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * This phone's registration to receive calls, kept in cotos_telefono_dispositivos.
 */
object TelefonoPush {
    /**
     * Registers in the background; a failure reaches aviso, on the main thread, when one is given.
     */
    fun registrar(context: Context, aviso: ((String) -> Unit)? = null) {
        val app = context.applicationContext
        Thread({
            runCatching { TelefonoRepo.paraRecibir(app).usar { preparar(app); registrar() } }.onFailure { e ->
                if (aviso != null) Handler(Looper.getMainLooper()).post { aviso(e.message ?: "No se pudo registrar este teléfono.") }
            }
        }, "Coto-Telefono-Registro").start()
    }

    /**
     * Stops ringing this phone. The connection is read now, before a logout erases the access.
     */
    fun baja(context: Context) {
        val vault = Vault(context)
        val conexion = vault.cargar() ?: return
        val chat = ChatCoto(context, vault)
        Thread({
            val manager = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo()))
            runCatching { if (manager.iniciar(conexion)) TelefonoRepo(SqlServidor(manager), chat, vault, null, null).usar { desregistrar() } }
            manager.detener()
        }, "Coto-Telefono-Baja").start()
    }

    /**
     * A call announced through the chat: when it is still ringing for this phone (and its house
     * is not blocked), CotoConnectionService rings it.
     */
    fun trabajo(context: Context, llamada: String) {
        val app = context.applicationContext
        Thread({
            runCatching {
                val fila = TelefonoRepo.paraRecibir(app).usar { entrante(llamada) }
                val quien = texto(fila, "nombre_origen").ifBlank { if (texto(fila, "origen_tipo") == "CASETA") "Caseta" else "Casa ${texto(fila, "casa_origen")}" }
                app.startService(Intent(app, CotoConnectionService::class.java).putExtra("llamada", llamada).putExtra("quien", quien))
            }
        }, "Coto-Telefono-Llamada").start()
    }

    /**
     * The call was taken or ended elsewhere: its ringing notice goes away.
     */
    fun cancelar(context: Context, llamada: String) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).cancel(llamada.hashCode())
    }
}

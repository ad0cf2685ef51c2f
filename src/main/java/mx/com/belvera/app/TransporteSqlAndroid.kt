/*
 * Carries raw MySQL protocol bytes for a Plataforma client over a plain or TLS socket, taking JSON
 * payloads with Base64 data and returning JSON strings. The single socket field is replaced by
 * mysqlOpen and mysqlTls and cleared by mysqlClose or a timeout. Meanwhile etapa follows the
 * stages of opening, greeting, login and queries, so errors name where the connection stopped.
 */
package mx.com.belvera.app

import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import mx.com.belvera.app.sql.Plataforma

import org.json.JSONObject

internal class TransporteSqlAndroid : Plataforma {
  private var socket: Socket? = null
  private var etapa = "abrir la conexión TCP"

  /**
   * True only while a socket exists, is connected and is not closed.
   */
  val abierto: Boolean get() = socket?.let { it.isConnected && !it.isClosed } == true

  /**
   * Runs the client's check with a 2.5 s read timeout and restores the previous timeout
   * afterwards, even if the check throws; without a socket the setters do nothing.
   */
  fun comprobar(cliente: MySqlAndroidClient): Boolean {
    val espera = socket?.soTimeout ?: 30_000
    socket?.soTimeout = 2_500
    try {
      return cliente.comprobar()
    } finally {
      socket?.soTimeout = espera
    }
  }

  override fun call(operation: String, payload: String): String {
    val parametros = JSONObject(payload)
    return try {
      when (operation) {
        "mysqlOpen" -> {
          // Any earlier connection is closed first; connect waits up to 10 s and later reads up to
          // 30 s.
          runCatching { socket?.close() }; socket = null; etapa = "abrir la conexión TCP"
          Socket().also { socket = it; it.tcpNoDelay = true; it.keepAlive = true }.connect(InetSocketAddress(parametros.getString("host"), parametros.getInt("port")), 10_000); socket!!.soTimeout = 30_000; etapa = "recibir el saludo de MySQL"; "{}"
        }
        "mysqlWrite" -> { if (etapa == "recibir el saludo de MySQL") etapa = "confirmar el acceso a MySQL"; val bytes = Base64.getDecoder().decode(parametros.getString("data")); socket?.getOutputStream()?.apply { write(bytes); flush() } ?: error("Conexión SQL cerrada"); "{}" }
        "mysqlAuthenticated" -> { etapa = "consultar la base de datos"; "{}" }
        "mysqlRead" -> {
          val count = parametros.getInt("count"); require(count in 0 until 0x1000000)
          val bytes = ByteArray(count); var offset = 0
          val input = socket?.getInputStream() ?: error("Conexión SQL cerrada")
          // Loops because read may return fewer bytes than asked; count 0 yields empty data, and
          // an end of stream throws with the current stage.
          while (offset < count) { val read = input.read(bytes, offset, count - offset); if (read <= 0) throw EOFException("MySQL cerró la conexión durante $etapa"); offset += read }
          JSONObject().put("data", Base64.getEncoder().encodeToString(bytes)).toString()
        }
        "mysqlTls" -> {
          val conectado = socket ?: error("Conexión SQL cerrada")
          // Wraps the connected socket so that closing it also closes the TCP one, and enables
          // hostname checking against host before the handshake.
          val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(conectado, parametros.getString("host"), conectado.port, true) as SSLSocket
          val parametro = tls.sslParameters; parametro.endpointIdentificationAlgorithm = "HTTPS"; tls.sslParameters = parametro
          // socket is replaced before startHandshake, so a handshake timeout closes the TLS
          // socket.
          tls.soTimeout = 30_000; socket = tls; tls.startHandshake(); "{}"
        }
        "digest" -> JSONObject().put("data", Base64.getEncoder().encodeToString(MessageDigest.getInstance(parametros.getString("algorithm")).digest(Base64.getDecoder().decode(parametros.getString("data")))))
          .toString()
        "mysqlClose" -> { runCatching { socket?.close() }; socket = null; "{}" }
        else -> error("Operación de transporte SQL desconocida")
      }
    } catch (e: SocketTimeoutException) {
      // Only timeouts drop the connection; other exceptions propagate and leave the socket as it
      // was.
      runCatching { socket?.close() }; socket = null
      throw SocketTimeoutException("El servidor no respondió al $etapa.")
    }
  }
}

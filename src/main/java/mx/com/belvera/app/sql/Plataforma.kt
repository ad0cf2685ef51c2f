package mx.com.belvera.app.sql

/**
 * The socket, TLS and digest operations that the MySQL client asks of its platform. Payloads and
 * answers are JSON objects; byte data travels as Base64 in "data".
 */
interface Plataforma {
    fun call(operation: String, payload: String): String
}

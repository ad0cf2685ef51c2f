// Stand-in for the call audio engine (a phone's WebRTC stack), which can't run here: it produces
// and accepts the offer, answer and ICE candidates that the call's signalling carries, in the
// shapes a WebRTC engine gives them, and reports the audio connected once both descriptions are
// set and a remote candidate has arrived. No sound flows. Built with the app (pom.xml).
package mx.com.belvera.app

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class MotorAudio(private val servidores: JSONArray) {
    private val azar = SecureRandom()
    private val usuario = aleatorio(8)
    private val clave = aleatorio(24)
    private var local: JSONObject? = null
    private var remota: JSONObject? = null
    private val remotos = mutableListOf<JSONObject>()

    private fun aleatorio(n: Int) = (1..n).map { "abcdefghijklmnopqrstuvwxyz0123456789"[azar.nextInt(36)] }.joinToString("")

    private fun descripcion(tipo: String) = JSONObject().put("type", tipo).put(
        "sdp",
        "v=0\r\no=- ${azar.nextInt(Int.MAX_VALUE)} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:$usuario\r\na=ice-pwd:$clave\r\na=setup:${if (tipo == "offer") "actpass" else "active"}\r\na=mid:0\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n",
    ).also { local = it }.toString()

    fun oferta() = descripcion("offer")

    fun responder(oferta: String): String {
        remota = JSONObject(oferta).also { require(it.getString("type") == "offer" && it.getString("sdp").startsWith("v=0")) }
        return descripcion("answer")
    }

    fun aceptar(respuesta: String) {
        remota = JSONObject(respuesta).also { require(it.getString("type") == "answer" && it.getString("sdp").startsWith("v=0")) }
    }

    /**
     * A host candidate, and a relay one for each TURN server with credentials.
     */
    fun candidatos(): List<String> {
        val lista = mutableListOf("candidate:1 1 udp 2122260223 127.0.0.1 ${40000 + azar.nextInt(20000)} typ host ufrag $usuario")
        for (i in 0 until servidores.length()) {
            val s = servidores.getJSONObject(i)
            if (s.optString("username").isEmpty()) continue
            val url = s.getJSONArray("urls").getString(0).substringAfter(':').substringBefore('?')
            lista += "candidate:2 1 udp 41885439 ${url.substringBefore(':')} ${url.substringAfter(':', "3478")} typ relay raddr 0.0.0.0 rport 0 ufrag $usuario"
        }
        return lista.map { JSONObject().put("candidate", it).put("sdpMid", "0").put("sdpMLineIndex", 0).toString() }
    }

    fun agregarCandidato(candidato: String) {
        remotos += JSONObject(candidato).also { require(it.getString("candidate").startsWith("candidate:")) }
    }

    val conectado get() = local != null && remota != null && remotos.isNotEmpty()

    fun cerrar() {
        local = null; remota = null; remotos.clear()
    }
}

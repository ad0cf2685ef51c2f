/*
 * Handles one chat conversation between the caller's house and a fixed destination inside a coto:
 * zero is titled Caseta, positive ids are properties and negative ids are administrative contacts.
 * Every public method first runs contexto, which resolves the caller's identity and checks both
 * ends, before it reads or writes rows keyed by the ordered pair of houses. The companion aviso
 * checks a stored message again against the sender of an incoming notice.
 */
package mx.com.belvera.app

import mx.com.belvera.shared.Usuario

class TelefonoChatRepo(
  private val tel: TelefonoRepo, private val coto: Long, private val destino: Long,
  private val propia: Long = 0,
) {
  /**
   * Own house id from the last successful contexto call; it stays 0 until one runs.
   */
  var casaActiva: Long = 0; private set
  /**
   * Returns the triple from tel.identidadChat, whose first item is the caller's house (negative
   * for administrative callers); each failed check throws IllegalArgumentException with the
   * message the user sees.
   */
  private fun contexto(): Triple<Long, String, Usuario> {
    require(coto > 0)
    val id = tel.identidadChat(coto, propia)
    // A negative own id is accepted only when the coto's administrative chat setting is 1.
    require(id.first >= 0 || entero(TelefonoAdministrativo.validar(tel, coto), "chat") == 1) { "El host deshabilitó el chat de este teléfono." }
    if (destino < 0) TelefonoAdministrativo.destino(tel, coto, -destino, "chat")
    require(destino != id.first) { "Elige otra casa." }
    // A positive destination must match exactly one active property of this coto; zero and
    // negative ids skip this lookup.
    require(destino <= 0 || tel.db.query("SELECT id FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1", listOf(destino, coto)).size == 1) { "La casa ya no está disponible." }
    casaActiva = id.first; return id
  }
  fun titulo(): String { contexto(); return if (destino < 0) texto(TelefonoAdministrativo.destino(tel, coto, -destino, "chat"), "nombre") else if (destino == 0L) "Caseta" else "Casa " + texto(tel.db.query("SELECT numero_casa FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1", listOf(destino, coto)).single(), "numero_casa") }

  fun mensajes(ultimo: Long = 0): List<Map<String, Any?>> {
    val (casa) = contexto()
    // Both sides store rows under (smaller, larger) id, so house 5 writing to 3 and house 3
    // writing to 5 share casa_menor 3, casa_mayor 5. With ultimo 0 the newest 100 are taken in
    // descending order, otherwise the next 100 after ultimo; in both cases the result is sorted
    // again by ascending secuencia.
    return tel.db.query("SELECT * FROM cotos_telefono_mensajes WHERE idcoto=%s AND casa_menor=%s AND casa_mayor=%s AND secuencia>%s ORDER BY secuencia ${if (ultimo == 0L) "DESC" else "ASC"} LIMIT 100", listOf(coto, minOf(casa, destino), maxOf(casa, destino), ultimo)).sortedBy { texto(it, "secuencia").toLong() }
  }

  fun enviar(id: String, texto: String): String {
    // The client-supplied id must be 32 lowercase hex characters.
    val (casa, cuenta, u) = contexto(); require(id.matches(Regex("[a-f0-9]{32}")))
    val cuerpo = texto.trim(); require(cuerpo.isNotEmpty() && cuerpo.length <= 2000) { "Escribe de 1 a 2000 caracteres." }
    // INSERT IGNORE makes a resend with the same id a no-op; the author label is cut to 180
    // characters.
    tel.db.execute("INSERT IGNORE INTO cotos_telefono_mensajes(id,idcoto,casa_menor,casa_mayor,origen_casa,autor_tipo,autor_id,autor_nombre,autor_jid,texto,creado) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,UTC_TIMESTAMP(6))", listOf(id, coto, minOf(casa, destino), maxOf(casa, destino), casa, u.tipo, u.id, (if (casa >= 0) "Casa $cuenta · ${u.nombre}" else cuenta).take(180), tel.chat.jid, cuerpo))
    // Confirms that the row with this id has this author and text, so a retry with identical
    // content passes while an id already used for other content fails.
    require(tel.db.query("SELECT id FROM cotos_telefono_mensajes WHERE id=%s AND idcoto=%s AND origen_casa=%s AND autor_tipo=%s AND autor_id=%s AND texto=%s", listOf(id, coto, casa, u.tipo, u.id, cuerpo)).size == 1) { "No se pudo confirmar el mensaje. Conserva el texto." }
    // Recipient JIDs come from the administrative targets, the coto's gatehouse chat logins, or
    // unexpired devices of the property's holder or its active internal family members.
    val destinos = if (destino < 0) TelefonoAdministrativo.destinos(tel, coto, -destino, "chat").map { mapOf("jid" to it) }
      else if (destino == 0L) tel.db.query("SELECT TRIM(loginchat) AS jid FROM generalescaja WHERE idempresa=%s AND TRIM(COALESCE(loginchat,''))<>''", listOf(coto))
      else tel.db.query("SELECT DISTINCT d.jid FROM cotos_telefono_dispositivos d JOIN cotos_propiedades p ON p.id=%s AND p.idcoto=d.idcoto AND p.idcliente=d.idcliente AND p.activo=1 WHERE d.idcoto=%s AND (d.idpropiedad=0 OR d.idpropiedad=p.id) AND d.vigente>UTC_TIMESTAMP() AND (d.tipo='TITULAR' AND d.idusuario=p.idcliente OR d.tipo='MIEMBRO' AND EXISTS(SELECT 1 FROM cotos_miembros m WHERE m.id=d.idusuario AND m.idpropiedad=p.id AND m.idcliente_principal=p.idcliente AND m.activo=1 AND m.grupo_persona='FAMILIA_INTERNA' AND COALESCE(m.caseta_solo_control,0)=0))", listOf(destino, coto))
    // Resources after '/' are dropped, bare names get a domain and duplicates are removed; any
    // exception from avisarChat counts as zero sent, because the message is already stored.
    val sent = runCatching { tel.chat.avisarChat(coto, id, destinos.map { texto(it, "jid").substringBefore('/').let { jid -> if ('@' in jid) jid else "$jid@mensajeria.example" } }.distinct()) }.getOrDefault(0)
    return if (sent > 0) "Guardado · aviso enviado. No confirma lectura." else "Guardado en el historial · aviso inmediato pendiente. No lo repitas."
  }

  companion object {
    fun aviso(tel: TelefonoRepo, coto: Long, id: String, remitente: String): Triple<Map<String, Any?>, Long, Long> {
      require(id.matches(Regex("[a-f0-9]{32}"))); tel.identidadChat(coto)
      val mensaje = tel.db.query("SELECT * FROM cotos_telefono_mensajes WHERE id=%s AND idcoto=%s", listOf(id, coto)).singleOrNull() ?: error("Mensaje no disponible para esta casa.")
      // The recipient is whichever side of the pair is not the origin: menor -4, mayor 7 and
      // origen 7 give destino -4.
      val origen = texto(mensaje, "origen_casa").toLong(); val destino = (if (texto(mensaje, "casa_menor").toLong() == origen) texto(mensaje, "casa_mayor") else texto(mensaje, "casa_menor")).toLong()
      // Notices to the gatehouse are rejected, and the sender's bare JID must equal the stored
      // author JID, ignoring case.
      require(destino != 0L && texto(mensaje, "autor_jid").equals(remitente.substringBefore('/'), true)) { "Remitente no válido." }
      tel.identidadChat(coto, destino)
      // An administrative origin must still be active, have chat enabled and match the JID
      // exactly, case included.
      require(origen >= 0 || tel.db.query("SELECT id FROM cotos_telefono_administrativos WHERE id=%s AND idcoto=%s AND activo=1 AND chat=1 AND BINARY jid=BINARY %s", listOf(-origen, coto, remitente.substringBefore('/'))).size == 1) { "Remitente administrativo desactivado." }
      require(destino >= 0 || entero(TelefonoAdministrativo.validar(tel, coto), "chat") == 1)
      return Triple(mensaje, origen, destino)
    }
  }
}

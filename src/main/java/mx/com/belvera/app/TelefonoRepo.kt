/*
 * Runs voice-call signalling between a gate station (CASETA), administrative staff and residents
 * of one community, keeping calls, ICE candidates, rejections, house blocks and registered devices
 * in SQL tables. Each repo is built by a companion factory for either a resident (residente) or an
 * employee (empleado), and most methods branch on which one is present, handing administrative
 * employees to TelefonoAdministrativo. A caller opens a call with crear or crearResidente and gets
 * back an id, a channel token and the chat JIDs to notify. The receiver then goes through entrante
 * and aceptar or rechazar, both sides exchange SDP and candidates, send latido heartbeats, flag
 * audio with conectada and finish with terminar. Each step re-reads the call through validar or
 * origen before writing, and the state-changing UPDATEs restate the allowed source states
 * (LLAMANDO, CONECTANDO, EN_CURSO), so a finished call is never revived.
 */
package mx.com.belvera.app

import android.content.Context
import java.time.ZoneId
import java.util.UUID
import mx.com.belvera.shared.Usuario
import org.json.JSONException
import org.json.JSONObject

/**
 * The companion factories set exactly one of residente and empleado. Every branch checks empleado
 * first, so an employee path would win if both were set.
 */
class TelefonoRepo(
    val db: CotoSql,
    val chat: ChatCoto,
    val vault: Vault,
    internal val residente: CotoRepository?,
    internal val empleado: Empleado?,
) {
    /**
     * empresa is used as the coto id: validarEmpleado rejects any coto that differs from it. clave
     * is kept so the operator can be re-checked on every call.
     */
    data class Empleado(
        val id: Long,
        val empresa: Long,
        val nombre: String,
        val clave: String,
        val administrativo: Boolean = false,
    )

    /**
     * canal is a 32-hex token (a UUID without dashes) that the caller must present later to pass
     * origen. destinos are the chat JIDs to notify.
     */
    data class Saliente(val id: String, val canal: String, val destinos: List<String>)

    /**
     * This is the device key in cotos_telefono_dispositivos and the value stored as
     * origen_dispositivo.
     */
    val dispositivo: String
        get() = chat.licencia
    /**
     * Marks this endpoint in the receptor column. For example, operator 7 on device D gives
     * "CASETA:7:D". A resident gives "<tipo>:<id>:D".
     */
    val receptor: String
        get() = empleado?.let {
            "${if (it.administrativo) "ADMIN" else "CASETA"}:${it.id}:$dispositivo"
        } ?: "${residente?.usuario?.tipo}:${residente?.usuario?.id}:$dispositivo"

    /**
     * Throws for employee accesses. Residents get the per-coto user whose titular, tipo, id and
     * propiedad drive the queries below.
     */
    internal fun usuario(coto: Long) = (residente ?: error("Este acceso es de caseta.")).telefonoUsuario(coto)

    /**
     * The schema counts as complete only when all four tables exist and cotos_telefono_llamadas
     * has the destino_tipo column. Otherwise the bundled script runs.
     */
    fun preparar(context: Context) {
        val completo = db.query(
            "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME " +
                "IN ('cotos_telefono_llamadas','cotos_telefono_ice','cotos_telefono_dispositivos','cotos_telefono_rechazos')"
        ).size == 4 && db.query(
            "SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() " +
                "AND TABLE_NAME='cotos_telefono_llamadas' AND COLUMN_NAME='destino_tipo'"
        ).isNotEmpty()
        if (completo) return
        // The whole script runs even when only one piece is missing, so each statement has to cope
        // with objects that already exist. The split on ';' also means no statement may contain a
        // semicolon inside a literal.
        context.assets.open("telefono.sql").bufferedReader().use { it.readText() }
            .split(';').filter { it.isNotBlank() }.forEach { db.execute(it) }
    }

    fun registrar() {
        // Administrative staff register through their own path and skip the CASETA row below.
        if (empleado?.administrativo == true) return TelefonoAdministrativo.registrar(this)
        if (empleado != null) {
            validarEmpleado(empleado.empresa)
            // The upsert re-registers the same device by refreshing it, which extends vigente by
            // another 30 days. idcliente and idpropiedad 0 mark a gate terminal rather than a
            // house.
            db.execute(
                "INSERT INTO cotos_telefono_dispositivos" +
                    "(dispositivo,idcoto,idcliente,idusuario,tipo,idpropiedad,jid,vigente,actualizado) " +
                    "VALUES(%s,%s,0,%s,'CASETA',0,%s,DATE_ADD(UTC_TIMESTAMP(),INTERVAL 30 DAY),UTC_TIMESTAMP()) " +
                    "ON DUPLICATE KEY UPDATE idcliente=0,idusuario=VALUES(idusuario),tipo='CASETA'," +
                    "idpropiedad=0,jid=VALUES(jid),vigente=VALUES(vigente),actualizado=VALUES(actualizado)",
                listOf(dispositivo, empleado.empresa, empleado.id, chat.jid)
            )
            return
        }
        // An access with neither role registers nothing.
        val repositorio = residente ?: return
        // One row is written per coto the resident belongs to. When usuario.propiedad is 0, crear
        // and crearResidente match the row for any house of the titular.
        repositorio.cotos().forEach { coto ->
            val usuario = usuario(coto.id)
            db.execute(
                "INSERT INTO cotos_telefono_dispositivos" +
                    "(dispositivo,idcoto,idcliente,idusuario,tipo,idpropiedad,jid,vigente,actualizado) " +
                    "VALUES(%s,%s,%s,%s,%s,%s,%s,DATE_ADD(UTC_TIMESTAMP(),INTERVAL 30 DAY),UTC_TIMESTAMP()) " +
                    "ON DUPLICATE KEY UPDATE idcliente=VALUES(idcliente),idusuario=VALUES(idusuario)," +
                    "tipo=VALUES(tipo),idpropiedad=VALUES(idpropiedad),jid=VALUES(jid),vigente=VALUES(vigente)," +
                    "actualizado=VALUES(actualizado)",
                listOf(dispositivo, coto.id, usuario.titular, usuario.id, usuario.tipo, usuario.propiedad, chat.jid)
            )
        }
    }

    /**
     * Setting vigente to now removes this device from every query that requires
     * vigente>UTC_TIMESTAMP(), in all cotos at once.
     */
    fun desregistrar() {
        db.execute(
            "UPDATE cotos_telefono_dispositivos SET vigente=UTC_TIMESTAMP() WHERE dispositivo=%s",
            listOf(dispositivo)
        )
    }

    /**
     * Returns the call row with the SELECT_ESTADO columns, and only if this access may see it.
     * With propia=true the device must also be the destination that accepted the call.
     */
    fun validar(id: String, propia: Boolean = false): Map<String, Any?> {
        // The round trip accepts only the canonical lowercase form. An upper-case UUID fails here,
        // and malformed text makes fromString throw.
        require(UUID.fromString(id).toString() == id)
        // The coto is read first so the role checks below can be scoped to it.
        val coto = db.query("SELECT idcoto FROM cotos_telefono_llamadas WHERE id=%s", listOf(id))
            .singleOrNull()?.texto("idcoto")?.toLong() ?: error("La llamada ya no está disponible.")
        val llamada = (if (empleado?.administrativo == true) TelefonoAdministrativo.leerLlamada(this, id, coto, SELECT_ESTADO)
        else empleado?.let {
            validarEmpleado(coto)
            // The gate sees calls its operator placed, plus every call whose destination is
            // CASETA. soy_destino is 1 for all of the latter.
            db.query(
                "SELECT l.*,COALESCE(p.numero_casa,'') AS numero_casa,COALESCE(p.numero_casa,'') AS casa_origen," +
                    "IF(l.destino_tipo='CASETA',1,0) AS soy_destino,$SELECT_ESTADO FROM cotos_telefono_llamadas l " +
                    "LEFT JOIN cotos_propiedades p ON p.id=l.origen_casa AND p.idcoto=l.idcoto " +
                    "WHERE l.id=%s AND l.idcoto=%s AND ((l.origen_tipo='CASETA' AND l.idoperador=%s) OR l.destino_tipo='CASETA')",
                listOf(id, coto, it.id)
            )
        } ?: usuario(coto).let {
            // A resident sees calls placed from this exact device, or RESIDENTE calls to a house
            // of their titular. A nonzero propiedad restricts this to that one house. The eleven
            // parameters follow placeholder order: three for soy_destino, then id and coto, the
            // origin triple, and the same three destination values again.
            db.query(
                "SELECT l.*,COALESCE(p.numero_casa,'') AS numero_casa," +
                    "COALESCE(o.numero_casa,'CASETA') AS casa_origen," +
                    "IF(l.destino_tipo='RESIDENTE' AND p.idcliente=%s AND (%s=0 OR p.id=%s),1,0) AS soy_destino,$SELECT_ESTADO " +
                    "FROM cotos_telefono_llamadas l LEFT JOIN cotos_propiedades p ON p.id=l.idpropiedad " +
                    "AND p.idcoto=l.idcoto AND p.activo=1 LEFT JOIN cotos_propiedades o ON o.id=l.origen_casa AND o.idcoto=l.idcoto " +
                    "WHERE l.id=%s AND l.idcoto=%s AND ((l.origen_tipo=%s AND l.origen_id=%s " +
                    "AND l.origen_dispositivo=%s) OR (l.destino_tipo='RESIDENTE' AND p.idcliente=%s " +
                    "AND (%s=0 OR p.id=%s)))",
                listOf(
                    it.titular,
                    it.propiedad,
                    it.propiedad,
                    id,
                    coto,
                    it.tipo,
                    it.id,
                    dispositivo,
                    it.titular,
                    it.propiedad,
                    it.propiedad
                )
            )
        }).singleOrNull() ?: error("Esta llamada no está autorizada para tu cuenta.")
        TelefonoAdministrativo.validarParticipantes(this, llamada)
        // Once aceptar has stored a receptor, only a destination whose receptor string equals this
        // one passes. A second phone of the same household is refused.
        require(!propia || (llamada.entero("soy_destino") == 1 && llamada.texto("receptor") == receptor)) {
            "La llamada fue atendida en otro dispositivo."
        }
        // The administrator name is added only for ADMIN origins. It falls back to an empty string
        // when that administrator is inactive or absent.
        if (llamada.texto("origen_tipo") == "ADMIN") {
            val nombre = db.query(
                "SELECT nombre FROM cotos_telefono_administrativos WHERE id=%s AND idcoto=%s AND activo=1",
                listOf(llamada.texto("origen_id"), coto)
            ).singleOrNull()?.texto("nombre").orEmpty()
            return llamada + ("nombre_origen" to nombre)
        }
        return llamada
    }

    // Comprueba que la llamada fue creada por este mismo acceso y canal.
    private fun origen(id: String, canal: String, llamada: Map<String, Any?> = validar(id)): Map<String, Any?> {
        // A matching channel token is what proves the caller created the call.
        require(llamada.texto("canal") == canal)
        // require returns Unit, so each let yields a non-null value and the elvis chain falls
        // through only when that role is absent. Administrators and residents must match id and
        // device, while an operator is matched by idoperador alone.
        empleado?.takeIf { it.administrativo }?.let {
            require(
                llamada.texto("origen_tipo") == "ADMIN" &&
                    llamada.texto("origen_id") == it.id.toString() &&
                    llamada.texto("origen_dispositivo") == dispositivo
            )
        } ?: empleado?.let {
            require(
                llamada.texto("origen_tipo") == "CASETA" &&
                    llamada.texto("idoperador") == it.id.toString()
            )
        } ?: run {
            val usuario = checkNotNull(residente?.usuario)
            require(
                llamada.texto("origen_tipo") == usuario.tipo &&
                    llamada.texto("origen_id") == usuario.id.toString() &&
                    llamada.texto("origen_dispositivo") == dispositivo
            )
        }
        return llamada
    }

    /**
     * Confirms that a call can still be offered to this device and returns its row.
     */
    fun entrante(id: String): Map<String, Any?> {
        val llamada = validar(id)
        // Blocks apply only to calls from houses. The refusal is recorded before throwing so the
        // caller's rechazoTotal count still advances.
        if (llamada.texto("origen_tipo") != "CASETA" && casaBloqueada(
                llamada.texto("idcoto").toLong(), llamada.texto("origen_casa").toLong()
            )
        ) {
            db.execute(
                "INSERT IGNORE INTO cotos_telefono_rechazos(llamada,dispositivo,creado) VALUES(%s,%s,UTC_TIMESTAMP())",
                listOf(id, dispositivo)
            )
            error("Las llamadas de esta casa están bloqueadas para tu cuenta.")
        }
        // All four conditions must hold: this device is a destination, the call is still ringing,
        // the 35 s window has not passed, and the caller has already posted its SDP offer.
        val ofreciendo = llamada.entero("soy_destino") == 1 && llamada.texto("estado") == "LLAMANDO" &&
            llamada.entero("vencida") == 0 && llamada.texto("oferta").isNotBlank()
        require(ofreciendo) { "Esta llamada ya terminó o fue atendida." }
        return llamada
    }

    fun aceptar(id: String) {
        val llamada = entrante(id)
        // The UPDATE acts as a compare-and-set. Only the first device to run it while receptor is
        // NULL and the call is still ringing gets 1 row back. It then has 60 seconds to connect.
        val filas = db.execute(
            "UPDATE cotos_telefono_llamadas SET receptor=%s,estado='CONECTANDO'," +
                "vence=DATE_ADD(UTC_TIMESTAMP(6),INTERVAL 60 SECOND),latido_destino=UTC_TIMESTAMP(6) WHERE id=%s AND idcoto=%s AND " +
                "receptor IS NULL AND estado='LLAMANDO' AND vence>=UTC_TIMESTAMP(6)",
            listOf(receptor, id, llamada.texto("idcoto"))
        ).filas
        require(filas == 1) { "Otro residente ya contestó esta llamada." }
    }

    fun rechazar(id: String) {
        // entrante runs first so only a live, offered call can be rejected. The inserted row feeds
        // the rechazos count.
        entrante(id)
        db.execute(
            "INSERT IGNORE INTO cotos_telefono_rechazos(llamada,dispositivo,creado) VALUES(%s,%s,UTC_TIMESTAMP())",
            listOf(id, dispositivo)
        )
    }

    /**
     * total is the number of destinations notified. For example, with 3 JIDs and 3 rejection rows
     * the call becomes RECHAZADA; with 2 it keeps ringing and false is returned.
     */
    fun rechazoTotal(id: String, canal: String, total: Int): Boolean {
        require(total > 0)
        val llamada = origen(id, canal)
        db.execute(
            "UPDATE cotos_telefono_llamadas l SET l.estado='RECHAZADA',l.motivo=" +
                "'Los teléfonos rechazaron la llamada',l.slot=NULL,l.fin=UTC_TIMESTAMP(6) " +
                "WHERE l.id=%s AND l.idcoto=%s AND l.canal=%s AND l.estado='LLAMANDO' AND l.receptor IS NULL " +
                "AND (SELECT COUNT(*) FROM cotos_telefono_rechazos rr WHERE rr.llamada=l.id)>=%s",
            listOf(id, llamada.texto("idcoto"), canal, total)
        )
        // The call is re-read so the result reflects the stored state even when the UPDATE matched
        // nothing.
        return validar(id).texto("estado") == "RECHAZADA"
    }

    @Throws(JSONException::class)
    fun sdp(id: String, canal: String?, sdp: String) {
        if (canal != null) origen(id, canal) else validar(id, true)
        // The object is built only to reject text that is not a JSON object. The raw string is
        // what gets stored.
        JSONObject(sdp)
        db.execute(
            if (canal != null) "UPDATE cotos_telefono_llamadas SET oferta=%s WHERE id=%s AND canal=%s " +
                "AND estado IN ('LLAMANDO','CONECTANDO','EN_CURSO')"
            else "UPDATE cotos_telefono_llamadas SET respuesta=%s WHERE id=%s AND receptor=%s " +
                "AND estado IN ('CONECTANDO','EN_CURSO')",
            listOf(sdp, id, canal ?: receptor)
        )
    }

    @Throws(JSONException::class)
    fun candidato(id: String, canal: String?, sdp: String) {
        if (canal != null) origen(id, canal) else validar(id, true)
        JSONObject(sdp)
        // The INSERT…SELECT writes nothing once the call has left the active states. The caller is
        // stored as emisor ORIGEN and the receiver under its receptor string.
        db.execute(
            "INSERT INTO cotos_telefono_ice(llamada,emisor,candidato,creado) SELECT id,%s,%s,UTC_TIMESTAMP(6) " +
                "FROM cotos_telefono_llamadas WHERE id=%s AND estado IN ('LLAMANDO','CONECTANDO','EN_CURSO')",
            listOf(if (canal != null) "ORIGEN" else receptor, sdp, id)
        )
    }

    /**
     * Polls the other side's candidates with ids above ultimo, in id order, so passing the last id
     * seen returns only new rows.
     */
    fun candidatos(id: String, ultimo: Long, origen: Boolean): List<Map<String, Any?>> {
        // The row read by validar is handed to origen, which saves a second read and supplies the
        // channel stored on the call.
        val llamada = if (origen) validar(id).let { origen(id, it.texto("canal"), it) } else validar(id, true)
        return db.query(
            "SELECT id,candidato FROM cotos_telefono_ice WHERE llamada=%s AND id>%s AND emisor=%s ORDER BY id",
            listOf(id, ultimo, if (origen) llamada.texto("receptor") else "ORIGEN")
        )
    }

    /**
     * Heartbeats keep a call alive. SELECT_ESTADO flags desconectada after 45 s of silence, and
     * the cleanup in crear and crearResidente fails the call after 90 s.
     */
    fun latido(id: String, canal: String?) {
        if (canal != null) origen(id, canal) else validar(id, true)
        db.execute(
            "UPDATE cotos_telefono_llamadas SET ${if (canal != null) "latido_origen" else "latido_destino"}=" +
                "UTC_TIMESTAMP(6) WHERE id=%s AND ${if (canal != null) "canal" else "receptor"}=%s",
            listOf(id, canal ?: receptor)
        )
    }

    /**
     * Each side sets its own audio flag first. The second UPDATE then promotes CONECTANDO to
     * EN_CURSO only after both flags are 1.
     */
    fun conectada(id: String, canal: String?) {
        if (canal != null) origen(id, canal) else validar(id, true)
        db.execute(
            "UPDATE cotos_telefono_llamadas SET ${if (canal != null) "audio_origen" else "audio_destino"}=1 " +
                "WHERE id=%s AND ${if (canal != null) "canal" else "receptor"}=%s",
            listOf(id, canal ?: receptor)
        )
        // COALESCE keeps the first start time, so a repeated call never resets the talk-time
        // limit.
        db.execute(
            "UPDATE cotos_telefono_llamadas SET estado='EN_CURSO',inicio=COALESCE(inicio,UTC_TIMESTAMP(6)) " +
                "WHERE id=%s AND estado='CONECTANDO' AND audio_origen=1 AND audio_destino=1",
            listOf(id)
        )
    }

    fun terminar(id: String, canal: String?, estado: String, motivo: String) {
        // estado must be one of the five final states. Only active calls are closed, so a second
        // terminar changes nothing.
        if (canal != null) origen(id, canal) else validar(id, true)
        require(
            estado in setOf(
                "TERMINADA",
                "CANCELADA",
                "FALLIDA",
                "SIN_RESPUESTA",
                "RECHAZADA"
            )
        )
        // motivo is cut to 190 characters. slot is cleared together with the final state.
        db.execute(
            "UPDATE cotos_telefono_llamadas SET estado=%s,motivo=%s,fin=UTC_TIMESTAMP(6),slot=NULL " +
                "WHERE id=%s AND ${if (canal != null) "canal" else "receptor"}=%s AND " +
                "estado IN ('LLAMANDO','CONECTANDO','EN_CURSO')",
            listOf(estado, motivo.take(190), id, canal ?: receptor)
        )
    }

    /**
     * Fetches the audio server settings using the chat account's local part and the stored chat
     * key. Any reply without ok=true throws.
     */
    fun ice(): JSONObject {
        chat.mantener()
        return HttpJsonUrl().post(
            "https://enlace.example/api/cotos_telefono_ice.php", JSONObject()
                .put("usuario", chat.jid.substringBefore('@'))
                .put("clave", vault.claveChat()), 15_000
        ).also { require(it.optBoolean("ok")) { "El servidor no autorizó el audio." } }
    }

    /**
     * Administrators are checked by TelefonoAdministrativo. An operator must belong to this coto,
     * and the credentials are queried again on every call.
     */
    internal fun validarEmpleado(coto: Long) {
        checkNotNull(empleado)
        if (empleado.administrativo) {
            TelefonoAdministrativo.validar(this, coto)
            return
        }
        if (empleado.empresa != coto) {
            throw EmpleadoCotoBloqueadoException("El empleado no pertenece a esta comunidad.")
        }
        val consulta = ConsultasEmpleadoCoto.revalidar(empleado.id, empleado.clave, coto)
        ConsultasEmpleadoCoto.exigir(db.query(consulta.sql, consulta.parametros))
    }

    /**
     * Returns the chat id, name and user for this access. Administrators use the negated id (for
     * example id 4 gives -4), which keeps them apart from house ids; elegida must be 0 or that
     * value. Residents get the lowest-id active house that fits both the propiedad restriction and
     * elegida, where 0 means any.
     */
    internal fun identidadChat(coto: Long, elegida: Long = 0L): Triple<Long, String, Usuario> {
        empleado?.takeIf { it.administrativo }?.let {
            val admin = TelefonoAdministrativo.validar(this, coto)
            require(elegida == 0L || elegida == -it.id) { "Conversación de otro teléfono." }
            return Triple(
                -it.id,
                admin.texto("nombre"),
                Usuario(it.id, admin.texto("nombre"), coto, tipo = "ADMIN")
            )
        }
        val usuario = usuario(coto)
        val propiedad = db.query(
            "SELECT id,numero_casa FROM cotos_propiedades WHERE idcoto=%s AND idcliente=%s AND activo=1 " +
                "AND (%s=0 OR id=%s) AND (%s=0 OR id=%s) ORDER BY id LIMIT 1",
            listOf(coto, usuario.titular, usuario.propiedad, usuario.propiedad, elegida, elegida)
        ).singleOrNull() ?: error("Tu cuenta no tiene una casa activa.")
        return Triple(propiedad.texto("id").toLong(), propiedad.texto("numero_casa"), usuario)
    }

    /**
     * Returns the coto, the peer's chat id and this access's own chat id. Administrators on either
     * end are represented by negated ids.
     */
    fun chatLlamada(id: String): Triple<Long, Long, Long> {
        val llamada = validar(id)
        if (llamada.texto("origen_tipo") == "ADMIN" || llamada.texto("destino_tipo") == "ADMIN") {
            val coto = llamada.texto("idcoto").toLong()
            // A resident's own identity is the call's house, which need not be the lowest-id one.
            val propia = identidadChat(coto, if (llamada.entero("soy_destino") == 1) llamada.texto("destino_tipo").let {
                if (it != "ADMIN") llamada.texto("idpropiedad").toLong() else 0L
            } else llamada.texto("origen_tipo").let { if (it != "ADMIN") llamada.texto("origen_casa").toLong() else 0L }).first
            return Triple(
                coto,
                if (llamada.entero("soy_destino") == 1) llamada.texto("origen_tipo").let {
                    if (it != "ADMIN") llamada.texto("origen_casa").toLong() else -llamada.texto("origen_id").toLong()
                } else llamada.texto("destino_tipo").let {
                    if (it != "ADMIN") llamada.texto("idpropiedad").toLong() else -llamada.texto("idoperador").toLong()
                },
                propia
            )
        }
        // Own house is the destination house when this access is the destination, otherwise the
        // origin house. identidadChat throws if the resident does not hold it.
        val coto = llamada.texto("idcoto").toLong()
        val casa = (if (llamada.entero("soy_destino") == 1) llamada.texto("idpropiedad")
            else llamada.texto("origen_casa")).toLong()
        identidadChat(coto, casa)
        // For a house-to-house call the peer is the other house: with origin 12, destination 30
        // and casa 30 the result is 12. It is 0 whenever the gate is on either end.
        val destino = if (llamada.texto("destino_tipo") != "CASETA" && llamada.texto("origen_tipo") != "CASETA")
            (if (llamada.texto("origen_casa").toLong() == casa) llamada.texto("idpropiedad") else llamada.texto("origen_casa")).toLong()
        else 0L
        return Triple(coto, destino, casa)
    }

    /**
     * Employees are never blocked but are still validated. Casa 0, the gate, is never blocked.
     */
    fun casaBloqueada(coto: Long, casa: Long): Boolean {
        empleado?.let {
            validarEmpleado(coto)
            return false
        }
        if (casa == 0L) return false
        val usuario = usuario(coto)
        return db.query(
            "SELECT 1 AS bloqueada FROM cotos_telefono_bloqueos WHERE idcoto=%s AND tipo_persona=%s " +
                "AND idpersona=%s AND idcasa_bloqueada=%s",
            listOf(coto, usuario.tipo, usuario.id, casa)
        ).isNotEmpty()
    }

    /**
     * Adds or removes the block for this resident. The house must be active in the coto, and
     * INSERT IGNORE makes repeated blocks harmless.
     */
    fun bloquearCasa(coto: Long, casa: Long, bloquear: Boolean) {
        require(casa > 0L) { "No se puede bloquear a caseta." }
        val usuario = usuario(coto)
        require(db.query("SELECT id FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1", listOf(casa, coto)).size == 1) {
            "La casa no está disponible."
        }
        db.execute(
            if (bloquear) "INSERT IGNORE INTO cotos_telefono_bloqueos" +
                    "(idcoto,tipo_persona,idpersona,idcasa_bloqueada,creado) VALUES(%s,%s,%s,%s,UTC_TIMESTAMP(6))"
            else "DELETE FROM cotos_telefono_bloqueos WHERE idcoto=%s AND tipo_persona=%s AND idpersona=%s AND idcasa_bloqueada=%s",
            listOf(coto, usuario.tipo, usuario.id, casa)
        )
    }

    /**
     * Only employees may list houses. The order is numeric first and then textual, so "9" comes
     * before "10".
     */
    fun casas(): List<Map<String, Any?>> {
        val coto = checkNotNull(empleado)
        validarEmpleado(coto.empresa)
        return db.query(
            "SELECT p.id,p.idcoto,p.numero_casa,c.nombre FROM cotos_propiedades p " +
                    "JOIN clientes c ON c.id=p.idcliente WHERE p.idcoto=%s AND p.activo=1 " +
                    "ORDER BY CAST(p.numero_casa AS UNSIGNED),p.numero_casa", listOf(coto.empresa)
        )
    }

    /**
     * Creates a call from a gate operator to a house and returns the JIDs of that house's
     * registered devices.
     */
    fun crear(coto: Long, propiedad: Long): Saliente {
        if (empleado?.administrativo == true) return TelefonoAdministrativo.crear(this, coto, propiedad)
        validarEmpleado(coto)
        // This sweep covers active calls in every coto. A call fails if either heartbeat is older
        // than 90 s or its talk time exceeds 1200 s.
        db.execute(
            "UPDATE cotos_telefono_llamadas SET estado='FALLIDA',slot=NULL,fin=UTC_TIMESTAMP(6)," +
                "motivo='Se perdió la comunicación' WHERE estado IN ('LLAMANDO','CONECTANDO','EN_CURSO') " +
                "AND (TIMESTAMPDIFF(SECOND,latido_origen,UTC_TIMESTAMP(6))>90 " +
                "OR (latido_destino IS NOT NULL AND TIMESTAMPDIFF(SECOND,latido_destino,UTC_TIMESTAMP(6))>90) " +
                "OR (inicio IS NOT NULL AND TIMESTAMPDIFF(SECOND,inicio,UTC_TIMESTAMP(6))>1200))"
        )
        // Calls still ringing or connecting after their vence deadline are closed as
        // SIN_RESPUESTA.
        db.execute(
            "UPDATE cotos_telefono_llamadas SET estado='SIN_RESPUESTA'," +
                "fin=UTC_TIMESTAMP(6),slot=NULL WHERE estado IN ('LLAMANDO','CONECTANDO') AND vence<UTC_TIMESTAMP(6)"
        )
        val cliente = db.query(
            "SELECT idcliente FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1", listOf(propiedad, coto)
        ).singleOrNull() ?: error("La propiedad ya no está disponible.")
        // Devices registered to the whole titular (idpropiedad 0) are included with those of this
        // house. Only JIDs matching the fixed device pattern are kept.
        val residentes = db.query(
            "SELECT DISTINCT jid FROM cotos_telefono_dispositivos WHERE idcoto=%s AND idcliente=%s AND " +
                "(idpropiedad=0 OR idpropiedad=%s) AND vigente>UTC_TIMESTAMP()", listOf(coto, cliente.texto("idcliente"), propiedad)
        ).map { it.texto("jid") }.filter { it.matches(Regex("cel[0-9a-f]{12}@mensajeria\\.example")) }
        require(residentes.isNotEmpty()) { "No hay residentes con el teléfono registrado en esta propiedad." }
        val id = UUID.randomUUID().toString()
        val canal = UUID.randomUUID().toString().replace("-", "")
        // The call rings for 35 s. slot is "coto:propiedad", and terminal states reset it to NULL.
        db.execute(
            "INSERT INTO cotos_telefono_llamadas(id,idcoto,idpropiedad,idcliente,idoperador,canal,slot,creado,vence,latido_origen) " +
                "VALUES(%s,%s,%s,%s,%s,%s,%s,UTC_TIMESTAMP(6),DATE_ADD(UTC_TIMESTAMP(6),INTERVAL 35 SECOND),UTC_TIMESTAMP(6))",
            listOf(id, coto, propiedad, cliente.texto("idcliente"), empleado!!.id, canal, "$coto:$propiedad")
        )
        return Saliente(id, canal, residentes)
    }

    /**
     * Employees get their own coto's active houses. Residents must belong to exactly one coto,
     * otherwise single() throws, and telefonoUsuario runs as a check before the list is read.
     */
    fun directorio(): Pair<Long, List<Map<String, Any?>>> = empleado?.let {
        validarEmpleado(it.empresa)
        it.empresa to db.query(
            "SELECT id,numero_casa FROM cotos_propiedades WHERE idcoto=%s AND activo=1 " +
                "ORDER BY CAST(numero_casa AS UNSIGNED),numero_casa", listOf(it.empresa)
        )
    } ?: checkNotNull(residente).let {
        val coto = it.cotos().single().id
        it.telefonoUsuario(coto)
        coto to db.query(
            "SELECT p.id,p.numero_casa FROM cotos_propiedades p WHERE p.idcoto=%s AND p.activo=1 " +
                "ORDER BY CAST(p.numero_casa AS UNSIGNED),p.numero_casa", listOf(coto)
        )
    }

    fun crearResidente(coto: Long, casa: Long): Saliente {
        // A negative casa is a negated administrator id, as produced by identidadChat, so it goes
        // to TelefonoAdministrativo. Operators use crear.
        if (casa < 0 || empleado?.administrativo == true) return TelefonoAdministrativo.crear(this, coto, casa)
        empleado?.let { return crear(coto, casa) }
        val usuario = usuario(coto)
        val propia = db.query(
            "SELECT id FROM cotos_propiedades WHERE idcoto=%s AND activo=1 AND idcliente=%s " +
                "AND (%s=0 OR id=%s) ORDER BY id LIMIT 1",
            listOf(coto, usuario.titular, usuario.propiedad, usuario.propiedad)
        ).singleOrNull()?.texto("id")?.toLong() ?: error("Tu cuenta no tiene una casa activa.")
        // Casa 0 means calling the gate, and the caller's own house cannot be dialled.
        val llamarCaseta = casa == 0L
        require(llamarCaseta || casa != propia) { "Elige otra casa para llamar." }
        val destino = if (llamarCaseta) mapOf("idcliente" to usuario.titular)
        else db.query(
            "SELECT idcliente FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1", listOf(casa, coto)
        ).singleOrNull() ?: error("La casa ya no está disponible.")
        // Gate targets combine configured chat logins (resource stripped, domain added when
        // missing) and valid CASETA devices. House targets exclude this device and any device
        // whose owner has blocked the caller's house.
        val jids = (if (llamarCaseta) db.query(
            "SELECT DISTINCT TRIM(loginchat) AS jid FROM generalescaja WHERE idempresa=%s AND TRIM(COALESCE(loginchat,''))<>'' " +
                "UNION SELECT jid FROM cotos_telefono_dispositivos WHERE idcoto=%s AND tipo='CASETA' AND vigente>UTC_TIMESTAMP()",
            listOf(coto, coto)
        ).map { it.texto("jid").substringBefore('/').let { jid -> if ('@' in jid) jid else "$jid@mensajeria.example" } }
        else db.query(
            "SELECT DISTINCT jid FROM cotos_telefono_dispositivos WHERE idcoto=%s AND idcliente=%s AND " +
                "(idpropiedad=0 OR idpropiedad=%s) AND vigente>UTC_TIMESTAMP() AND dispositivo<>%s " +
                "AND NOT EXISTS(SELECT 1 FROM cotos_telefono_bloqueos b WHERE b.idcoto=cotos_telefono_dispositivos.idcoto " +
                "AND BINARY b.tipo_persona=BINARY cotos_telefono_dispositivos.tipo AND b.idpersona=cotos_telefono_dispositivos.idusuario " +
                "AND b.idcasa_bloqueada=%s)",
            listOf(coto, destino["idcliente"], casa, dispositivo, propia)
        ).map { it.texto("jid") }).filter { it.matches(Regex("[a-zA-Z0-9_-]{1,100}@mensajeria\\.example")) }.distinct()
        require(jids.isNotEmpty()) {
            if (llamarCaseta) "No hay una terminal de caseta disponible."
            else "Esta casa no está disponible para recibir llamadas en este momento."
        }
        // Unlike crear, the stale-call sweeps here are limited to this coto.
        db.execute(
            "UPDATE cotos_telefono_llamadas SET estado='FALLIDA',slot=NULL,fin=UTC_TIMESTAMP(6)," +
                "motivo='Se perdió la comunicación' WHERE idcoto=%s AND estado IN ('LLAMANDO','CONECTANDO','EN_CURSO') " +
                "AND (TIMESTAMPDIFF(SECOND,latido_origen,UTC_TIMESTAMP(6))>90 " +
                "OR (latido_destino IS NOT NULL AND TIMESTAMPDIFF(SECOND,latido_destino,UTC_TIMESTAMP(6))>90) " +
                "OR (inicio IS NOT NULL AND TIMESTAMPDIFF(SECOND,inicio,UTC_TIMESTAMP(6))>1200))",
            listOf(coto)
        )
        db.execute(
            "UPDATE cotos_telefono_llamadas SET estado='SIN_RESPUESTA',slot=NULL,fin=UTC_TIMESTAMP(6) " +
                "WHERE idcoto=%s AND estado IN ('LLAMANDO','CONECTANDO') AND vence<UTC_TIMESTAMP(6)", listOf(coto)
        )
        val id = UUID.randomUUID().toString()
        val canal = UUID.randomUUID().toString().replace("-", "")
        // For a call to the gate, idpropiedad is the caller's own house. origen_casa always
        // records the caller's house, which chatLlamada and the block checks read.
        db.execute(
            "INSERT INTO cotos_telefono_llamadas(id,idcoto,idpropiedad,idcliente,idoperador,canal,slot," +
                "creado,vence,latido_origen,origen_tipo,origen_id,origen_dispositivo,origen_casa,destino_tipo) " +
                "VALUES(%s,%s,%s,%s,0,%s,%s,UTC_TIMESTAMP(6),DATE_ADD(UTC_TIMESTAMP(6),INTERVAL 35 SECOND),UTC_TIMESTAMP(6),%s,%s,%s,%s,%s)",
            listOf(
                id,
                coto,
                if (llamarCaseta) propia else casa,
                destino["idcliente"],
                canal,
                "$coto:${if (llamarCaseta) "CASETA" else casa}",
                usuario.tipo,
                usuario.id,
                dispositivo,
                propia,
                if (llamarCaseta) "CASETA" else "RESIDENTE"
            )
        )
        return Saliente(id, canal, jids)
    }

    /**
     * SELECT_ESTADO flags vencida after vence, limite after 1200 s of talk, and desconectada after
     * 45 s without a heartbeat. The destination heartbeat is used once it exists, the origin
     * heartbeat before that.
     */
    companion object {
        // Columnas de estado comunes a todas las lecturas de una llamada.
        private const val SELECT_ESTADO =
            "(SELECT COUNT(*) FROM cotos_telefono_rechazos rr WHERE rr.llamada=l.id) AS rechazos," +
                "COALESCE(TIMESTAMPDIFF(SECOND,l.inicio,UTC_TIMESTAMP(6)),0) AS segundos," +
                "IF(l.vence<UTC_TIMESTAMP(6),1,0) AS vencida," +
                "IF(l.inicio IS NOT NULL AND TIMESTAMPDIFF(SECOND,l.inicio,UTC_TIMESTAMP(6))>1200,1,0) AS limite," +
                "IF(TIMESTAMPDIFF(SECOND,COALESCE(l.latido_destino,l.latido_origen),UTC_TIMESTAMP(6))>45,1,0) AS desconectada"

        /**
         * Precedence is a stored administrative phone first, then a stored employee, then the
         * resident access.
         */
        fun paraRecibir(context: Context): TelefonoRepo {
            val vault = Vault(context)
            val servidor = vault.cargar() ?: error("Selecciona tu servidor.")
            if (vault.cargarTelefono(servidor) != null) return TelefonoAdministrativo.abrir(context)
            vault.cargarEmpleado(servidor)?.let { return empleado(context, it.nombre, it.clave) }
            return residente(context)
        }

        /**
         * Connects to the selected server, then becomes an employee repo when the access is
         * administrative. Otherwise it logs the resident in.
         */
        fun residente(context: Context): TelefonoRepo {
            val vault = Vault(context)
            val servidor = vault.cargar() ?: error("Abre BelveRa y selecciona tu servidor.")
            val acceso = vault.cargarAcceso(servidor) ?: error("Entra a BelveRa para recibir llamadas.")
            val manager = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(true)))
            // A recorded block is thrown as-is. Otherwise the manager's last error, or a generic
            // message, is wrapped in IllegalStateException.
            if (!manager.iniciar(servidor)) throw (manager.ultimoBloqueo
                ?: IllegalStateException(manager.ultimoError ?: "No se pudo conectar con tu comunidad."))
            val db = SqlServidor(manager)
            if (acceso.administracion) return empleado(context, acceso.nombre, acceso.clave)
            val repositorio = CotoRepository(db, ZoneId.of(servidor.zonaHoraria)).apply {
                entrar(acceso.nombre, acceso.clave, acceso.miembro)
            }
            return TelefonoRepo(db, ChatCoto(context, vault), vault, repositorio, null)
        }

        /**
         * The operator's coto is the server's community id. The clave is kept in Empleado so later
         * validarEmpleado calls can re-check it.
         */
        fun empleado(context: Context, nombre: String, clave: String): TelefonoRepo {
            val vault = Vault(context)
            val servidor = vault.cargar() ?: error("Selecciona primero el servidor.")
            val manager = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(true)))
            if (!manager.iniciar(servidor)) throw (manager.ultimoBloqueo
                ?: IllegalStateException(manager.ultimoError ?: "No se pudo conectar con tu comunidad."))
            val db = SqlServidor(manager)
            val consulta = ConsultasEmpleadoCoto.entrar(nombre, clave, manager.idComunidad)
            val empleado = ConsultasEmpleadoCoto.exigir(db.query(consulta.sql, consulta.parametros))
            return TelefonoRepo(
                db,
                ChatCoto(context, vault),
                vault,
                null,
                Empleado(empleado.texto("id").toLong(), manager.idComunidad, empleado.texto("nombre"), clave)
            )
        }
    }
}

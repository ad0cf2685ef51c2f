/*
 * Links this phone to an administrative phone entry of a coto and checks again, on each operation,
 * that the entry is still active and bound to this device. activar parses a pasted code, connects
 * through conectar, claims the row with an UPDATE and confirms it with a SELECT, then stores the
 * code in the Vault; abrir reloads the stored code and runs validar. validar compares the secret's
 * SHA-256 and the device on every call, so a deactivation or reassignment made on the host makes
 * later calls throw. directorio, destino and destinos decide who can be reached, crear closes
 * stale calls and inserts a new one, and leerLlamada and validarParticipantes read a call again
 * and recheck its parties.
 */
package mx.com.belvera.app

import android.content.Context

import java.util.UUID

import mx.com.belvera.shared.Usuario

object TelefonoAdministrativo {
    /**
     * Parts of a linking code; secreto stays as hex text and is only compared inside SQL through
     * SHA2(secreto,256) against clave_hash.
     */
    data class Codigo(val coto: Long, val id: Long, val secreto: String)

    /**
     * True only when the app runs under exactly this package name.
     */
    fun soloApp(c: Context) = c.packageName == "mx.com.belvera.telefono"

    // Formato esperado: ECTEL1:<coto>:<id>:<secreto de 48 caracteres hexadecimales>
    fun codigo(texto: String): Codigo {
        // For example "ECTEL1:5:12:" followed by 48 hex characters splits into four parts; any
        // extra colon makes more than four parts and the require below fails.
        val p = texto.trim().split(':')
        // The pattern accepts only uppercase hex, so a lowercase secret is rejected with
        // IllegalArgumentException carrying this message.
        require(p.size == 4 && p[0] == "ECTEL1" && p[3].matches(Regex("[A-F0-9]{48}"))) {
            "Pega el código de vinculación generado en el host."
        }
        // toLong throws NumberFormatException on non-numeric text, and require rejects a coto or
        // id of zero or less.
        return Codigo(p[1].toLong().also { require(it > 0) }, p[2].toLong().also { require(it > 0) }, p[3])
    }

    /**
     * Throws the manager's recorded block exception when there is one, otherwise an
     * IllegalStateException with its last error; the Vault and connection are returned too so
     * callers can save or load phone data for that connection.
     */
    fun conectar(c: Context): Triple<Vault, ConexionMovil, SqlServidor> {
        val v = Vault(c)
        val con = v.cargar() ?: error("Escribe el código de conexión.")
        val manager = ServidorMovilManager(sql = SqlDirectoAndroid(SqlDirectoNativo(true)))
        if (!manager.iniciar(con)) throw manager.ultimoBloqueo ?: IllegalStateException(manager.ultimoError ?: "No se pudo conectar.")
        return Triple(v, con, SqlServidor(manager))
    }

    fun activar(c: Context, texto: String): TelefonoRepo {
        val cod = codigo(texto)
        val (v, con, sql) = conectar(c)
        val chat = ChatCoto(c, v)
        // Binds the row to this device only when the secret hash matches and the row is unbound or
        // already bound to this same licencia, so a phone bound to another device is not taken
        // over; the affected-row count is ignored and the SELECT below decides.
        sql.execute(
            "UPDATE cotos_telefono_administrativos SET dispositivo=%s,jid=%s,actualizado=UTC_TIMESTAMP() WHERE id=%s AND idcoto=%s AND activo=1 AND BINARY clave_hash=BINARY SHA2(%s,256) AND (dispositivo IS NULL OR BINARY dispositivo=BINARY %s)",
            listOf(chat.licencia, chat.jid, cod.id, cod.coto, cod.secreto, chat.licencia))
        // Succeeds for both a fresh claim and a repeated activation on the same device, because it
        // only requires the row to be bound to this licencia now.
        val row = sql.query(
            "SELECT nombre FROM cotos_telefono_administrativos WHERE id=%s AND idcoto=%s AND activo=1 AND BINARY clave_hash=BINARY SHA2(%s,256) AND BINARY dispositivo=BINARY %s",
            listOf(cod.id, cod.coto, cod.secreto, chat.licencia)).singleOrNull()
            ?: throw IllegalStateException("Código inválido, desactivado o vinculado a otro equipo. Revísalo en el host.")
        // Runs only after the confirming SELECT, so a rejected code is never stored.
        v.guardarTelefono(con, cod.coto, cod.id, cod.secreto)
        return TelefonoRepo(sql, chat, v, null,
            TelefonoRepo.Empleado(cod.id, cod.coto, row.texto("nombre"), cod.secreto, true))
    }

    fun abrir(c: Context): TelefonoRepo {
        val (v, con, sql) = conectar(c)
        // error throws IllegalStateException when no phone was stored for this connection.
        val acceso = v.cargarTelefono(con) ?: error("Vincula este teléfono desde el host.")
        val repo = TelefonoRepo(sql, ChatCoto(c, v), v, null,
            TelefonoRepo.Empleado(acceso.id, acceso.coto, "Teléfono", acceso.secreto, true))
        // Validates as soon as the repo opens, so a phone that was deactivated fails here; the
        // returned row is discarded.
        validar(repo, acceso.coto)
        return repo
    }

    /**
     * Returns the row with the llamadas, chat and visible flags; a non-administrative empleado or
     * a different coto fails require, and a missing row throws EmpleadoCotoBloqueadoException.
     */
    fun validar(t: TelefonoRepo, coto: Long): Map<String, Any?> {
        val e = checkNotNull(t.empleado)
        require(e.administrativo && e.empresa == coto)
        return t.db.query(
            "SELECT id,nombre,rol,llamadas,chat,visible FROM cotos_telefono_administrativos WHERE id=%s AND idcoto=%s AND activo=1 AND BINARY clave_hash=BINARY SHA2(%s,256) AND BINARY dispositivo=BINARY %s",
            listOf(e.id, coto, e.clave, t.dispositivo)).singleOrNull()
            ?: throw EmpleadoCotoBloqueadoException("Este teléfono fue desactivado o reasignado desde el host.")
    }

    fun registrar(t: TelefonoRepo) {
        val e = checkNotNull(t.empleado)
        validar(t, e.empresa)
        // On a duplicate key the existing row is overwritten with ADMIN values, so each call
        // pushes vigente 30 days past now.
        t.db.execute(
            "INSERT INTO cotos_telefono_dispositivos(dispositivo,idcoto,idcliente,idusuario,tipo,idpropiedad,jid,vigente,actualizado) VALUES(%s,%s,0,%s,'ADMIN',0,%s,DATE_ADD(UTC_TIMESTAMP(),INTERVAL 30 DAY),UTC_TIMESTAMP()) ON DUPLICATE KEY UPDATE idcliente=0,idusuario=VALUES(idusuario),tipo='ADMIN',idpropiedad=0,jid=VALUES(jid),vigente=VALUES(vigente),actualizado=VALUES(actualizado)",
            listOf(t.dispositivo, e.empresa, e.id, t.chat.jid))
    }

    fun directorio(t: TelefonoRepo, coto: Long): List<Map<String, Any?>> {
        val e = t.empleado
        // A non-administrative empleado is checked and then always gets an empty directory.
        if (e != null && !e.administrativo) { t.validarEmpleado(coto); return emptyList() }
        if (e?.administrativo == true) validar(t, coto) else t.usuario(coto)
        // Returns an empty list when the table does not exist in the current schema, instead of
        // letting the query fail.
        if (t.db.query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='cotos_telefono_administrativos'").isEmpty())
            return emptyList()
        // Administrators pass 1 and see every bound active entry; other callers pass 0 and see
        // only entries with visible=1.
        return t.db.query(
            "SELECT id,nombre,rol,llamadas,chat FROM cotos_telefono_administrativos WHERE idcoto=%s AND activo=1 AND (%s=1 OR visible=1) AND dispositivo IS NOT NULL ORDER BY nombre,id",
            listOf(coto, if (e?.administrativo == true) 1L else 0L))
    }

    fun destino(t: TelefonoRepo, coto: Long, id: Long, permiso: String): Map<String, Any?> {
        // permiso is inserted into the SQL as a column name, so it must be limited to these two
        // values.
        require(id > 0 && permiso in setOf("chat", "llamadas"))
        val e = t.empleado
        val idcliente = if (e?.administrativo == true) 0L else t.identidadChat(coto).first
        // A hidden entry is still reachable by a non-administrator when that admin has already
        // sent this client a message; for admin id 7 the message row has casa_menor=-7,
        // origen_casa=-7 and casa_mayor equal to the client's id.
        return t.db.query(
            "SELECT id,nombre,dispositivo FROM cotos_telefono_administrativos a WHERE id=%s AND idcoto=%s AND activo=1 AND $permiso=1 AND (%s=1 OR visible=1 OR EXISTS(SELECT 1 FROM cotos_telefono_mensajes m WHERE m.idcoto=a.idcoto AND m.casa_menor=-a.id AND m.casa_mayor=%s AND m.origen_casa=-a.id)) AND dispositivo IS NOT NULL",
            listOf(id, coto, if (e?.administrativo == true) 1L else 0L, idcliente)).singleOrNull()
            ?: throw IllegalStateException("Este teléfono no está disponible o no permite esta comunicación.")
    }

    fun destinos(t: TelefonoRepo, coto: Long, id: Long, permiso: String): List<String> {
        // Called only for its check: it throws when the target may not be reached.
        destino(t, coto, id, permiso)
        // Only ADMIN device rows bound to the same device as the admin entry and still valid
        // count; after the pattern filter and distinct the list can still be empty.
        return t.db.query(
            "SELECT d.jid FROM cotos_telefono_dispositivos d JOIN cotos_telefono_administrativos a ON a.idcoto=d.idcoto AND a.id=d.idusuario AND BINARY a.dispositivo=BINARY d.dispositivo WHERE a.id=%s AND a.idcoto=%s AND a.activo=1 AND d.tipo='ADMIN' AND d.vigente>UTC_TIMESTAMP()",
            listOf(id, coto)).map { it.texto("jid") }.filter { it.matches(Regex("cel[0-9a-f]{12}@mensajeria\\.example")) }.distinct()
    }

    fun leerLlamada(t: TelefonoRepo, id: String, coto: Long, columnas: String): List<Map<String, Any?>> {
        val e = checkNotNull(t.empleado)
        // Calls must be enabled for this phone, and columnas is inserted into the SELECT as is.
        require(validar(t, coto).entero("llamadas") == 1) { "El host deshabilitó las llamadas de este teléfono." }
        // Rows come back only when this phone placed the call from this same device or is its
        // destination operator; soy_destino is 1 in the latter case, and any other call gives an
        // empty list.
        return t.db.query(
            "SELECT l.*,COALESCE(p.numero_casa,'') numero_casa,COALESCE(p.numero_casa,'') casa_origen,COALESCE(o.nombre,'') nombre_origen,IF(l.destino_tipo='ADMIN' AND l.idoperador=%s,1,0) soy_destino,$columnas FROM cotos_telefono_llamadas l " +
                "LEFT JOIN cotos_propiedades p ON p.id=l.origen_casa AND p.idcoto=l.idcoto " +
                "LEFT JOIN cotos_telefono_administrativos o ON o.id=l.origen_id AND o.idcoto=l.idcoto AND l.origen_tipo='ADMIN' " +
                "WHERE l.id=%s AND l.idcoto=%s AND ((l.origen_tipo='ADMIN' AND l.origen_id=%s AND BINARY l.origen_dispositivo=BINARY %s) OR (l.destino_tipo='ADMIN' AND l.idoperador=%s))",
            listOf(e.id, id, coto, e.id, t.dispositivo, e.id))
    }

    fun validarParticipantes(t: TelefonoRepo, r: Map<String, Any?>) {
        // toLong throws when idcoto is not numeric.
        val coto = r.texto("idcoto").toLong()
        // A resident's call to an admin needs exactly one still-valid device row: a TITULAR who
        // owns the property, or a MIEMBRO who is an active FAMILIA_INTERNA member not limited to
        // caseta control.
        if (r.texto("destino_tipo") == "ADMIN" && r.texto("origen_tipo") != "ADMIN") require(
            t.db.query(
                "SELECT d.dispositivo FROM cotos_telefono_dispositivos d " +
                    "JOIN cotos_propiedades p ON p.id=%s AND p.idcoto=d.idcoto AND p.idcliente=d.idcliente AND p.activo=1 " +
                    "WHERE d.idcoto=%s AND BINARY d.dispositivo=BINARY %s AND d.idusuario=%s AND BINARY d.tipo=BINARY %s AND d.vigente>UTC_TIMESTAMP() " +
                    "AND (d.tipo='TITULAR' AND d.idusuario=p.idcliente OR d.tipo='MIEMBRO' AND EXISTS(" +
                    "SELECT 1 FROM cotos_miembros m WHERE m.id=d.idusuario AND m.idpropiedad=p.id AND m.idcliente_principal=p.idcliente " +
                    "AND m.activo=1 AND m.grupo_persona='FAMILIA_INTERNA' AND COALESCE(m.caseta_solo_control,0)=0))",
                listOf(r.texto("origen_casa"), coto, r.texto("origen_dispositivo"), r.texto("origen_id"), r.texto("origen_tipo"))
            ).size == 1
        ) { "El residente que llamó ya no está autorizado." }
        // An admin caller must still be active, have calls enabled and use the same device.
        if (r.texto("origen_tipo") == "ADMIN") require(
            t.db.query("SELECT id FROM cotos_telefono_administrativos WHERE id=%s AND idcoto=%s AND activo=1 AND llamadas=1 AND BINARY dispositivo=BINARY %s",
            listOf(r.texto("origen_id"), coto, r.texto("origen_dispositivo"))).size == 1
        ) { "El teléfono que llamó ya no está autorizado." }
        // The destination admin only needs to be active with calls enabled; its device is not
        // compared.
        if (r.texto("destino_tipo") == "ADMIN") require(
            t.db.query("SELECT id FROM cotos_telefono_administrativos WHERE id=%s AND idcoto=%s AND activo=1 AND llamadas=1",
            listOf(r.texto("idoperador"), coto)).size == 1
        ) { "El teléfono de destino fue desactivado." }
    }

    // casa < 0 apunta a otro teléfono administrativo (-id); casa > 0 a una propiedad del coto.
    fun crear(t: TelefonoRepo, coto: Long, casa: Long): TelefonoRepo.Saliente {
        val admin = t.empleado?.administrativo == true
        // Admins get idcliente 0 and a Usuario built from the validated row; other callers take
        // the first and third values of identidadChat.
        val (idcliente, chat) = if (admin) {
            val r = validar(t, coto)
            require(r.entero("llamadas") == 1)
            0L to Usuario(t.empleado!!.id, r.texto("nombre"), coto, tipo = "ADMIN")
        } else t.identidadChat(coto).let { it.first to it.third }
        require(casa != 0L) { "Selecciona un teléfono administrativo del directorio." }
        // Stops an admin from calling itself: empleado id 7 with casa -7 fails.
        require(!admin || casa >= 0 || -casa != t.empleado!!.id) { "Selecciona otro teléfono." }
        // For casa -7 the operator is 7; when calling a property it is the caller's own id, or 0
        // without an empleado.
        val idoperador = if (casa < 0) -casa else t.empleado?.id ?: 0L
        val (titular, destinos) = if (casa < 0) {
            val destinos = destinos(t, coto, -casa, "llamadas")
            chat.titular to destinos
        } else {
            // Only administrators can call a property.
            require(admin)
            val p = t.db.query("SELECT idcliente FROM cotos_propiedades WHERE id=%s AND idcoto=%s AND activo=1", listOf(casa, coto)).singleOrNull()
                ?: error("La casa no está disponible.")
            // titular becomes the property owner's idcliente; the destinations are valid devices
            // of that owner, either not tied to a property (idpropiedad 0) or tied to this one.
            p.texto("idcliente").toLong() to t.db.query(
                "SELECT DISTINCT d.jid FROM cotos_telefono_dispositivos d " +
                    "JOIN cotos_propiedades p ON p.idcoto=d.idcoto AND p.idcliente=d.idcliente AND p.id=%s AND p.activo=1 " +
                    "WHERE d.idcoto=%s AND d.vigente>UTC_TIMESTAMP() AND (d.idpropiedad=0 OR d.idpropiedad=p.id) " +
                    "AND (d.tipo='TITULAR' AND d.idusuario=p.idcliente OR d.tipo='MIEMBRO' AND EXISTS(" +
                    "SELECT 1 FROM cotos_miembros m WHERE m.id=d.idusuario AND m.idpropiedad=p.id AND m.idcliente_principal=p.idcliente " +
                    "AND m.activo=1 AND m.grupo_persona='FAMILIA_INTERNA' AND COALESCE(m.caseta_solo_control,0)=0))",
                listOf(casa, coto)
            ).map { it.texto("jid") }.filter { it.matches(Regex("cel[0-9a-f]{12}@mensajeria\\.example")) }.distinct()
        }
        require(destinos.isNotEmpty()) { "No hay un teléfono disponible para recibir esta llamada." }
        // Marks live calls in this coto as FALLIDA when a heartbeat is over 90 seconds old or more
        // than 1200 seconds have passed since inicio, and clears their slot.
        t.db.execute(
            "UPDATE cotos_telefono_llamadas SET estado='FALLIDA',slot=NULL,fin=UTC_TIMESTAMP(6),motivo='Se perdió la comunicación' " +
                "WHERE idcoto=%s AND estado IN ('LLAMANDO','CONECTANDO','EN_CURSO') AND (TIMESTAMPDIFF(SECOND,latido_origen,UTC_TIMESTAMP(6))>90 " +
                "OR (latido_destino IS NOT NULL AND TIMESTAMPDIFF(SECOND,latido_destino,UTC_TIMESTAMP(6))>90) " +
                "OR (inicio IS NOT NULL AND TIMESTAMPDIFF(SECOND,inicio,UTC_TIMESTAMP(6))>1200))",
            listOf(coto))
        // Calls still ringing past vence become SIN_RESPUESTA; vence is set 35 seconds after
        // creation by the insert below.
        t.db.execute(
            "UPDATE cotos_telefono_llamadas SET estado='SIN_RESPUESTA',slot=NULL,fin=UTC_TIMESTAMP(6) " +
                "WHERE idcoto=%s AND estado IN ('LLAMANDO','CONECTANDO') AND vence<UTC_TIMESTAMP(6)",
            listOf(coto))
        val id = UUID.randomUUID().toString()
        // The channel is a random UUID with its dashes removed, so 32 hex characters.
        val canal = UUID.randomUUID().toString().replace("-", "")
        // idpropiedad stores idcliente when the target is an admin and casa otherwise; with coto 3
        // the slot is "3:ADMIN:7" for admin 7 or "3:CASA:40" for property 40, and origen_casa gets
        // idcliente, which is 0 for an admin caller.
        t.db.execute(
            "INSERT INTO cotos_telefono_llamadas(id,idcoto,idpropiedad,idcliente,idoperador,canal,slot,creado,vence,latido_origen,origen_tipo,origen_id,origen_dispositivo,origen_casa,destino_tipo) VALUES(%s,%s,%s,%s,%s,%s,%s,UTC_TIMESTAMP(6),DATE_ADD(UTC_TIMESTAMP(6),INTERVAL 35 SECOND),UTC_TIMESTAMP(6),%s,%s,%s,%s,%s)",
            buildList { addAll(listOf(id, coto, if (casa < 0) idcliente else casa, titular, idoperador, canal, "$coto:${if (casa < 0) "ADMIN:${-casa}" else "CASA:$casa"}", chat.tipo, chat.id, t.dispositivo, idcliente, if (casa < 0) "ADMIN" else "RESIDENTE")) })
        // Returns the call id, the channel and the device jids the caller has to ring.
        return TelefonoRepo.Saliente(id, canal, destinos)
    }
}

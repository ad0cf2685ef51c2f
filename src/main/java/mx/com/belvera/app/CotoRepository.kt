/*
 * Logs a titular, member or administrator into a community database through CotoSql, keeps that
 * identity and the entered key in memory, and checks them again against the database before almost
 * every read or write. The guard methods coto, sesion, validarComunidad and validarAdmin run
 * first. Several readers call the guard a second time after querying, so data is not returned once
 * access has been withdrawn. Reservations, QR passes and door-opening requests carry a caller-side
 * id. After a failed insert the row is looked up by that id, so a repeated request returns the
 * existing row instead of creating a second one. Helper repositories receive lambdas that run
 * validarComunidad, so they share the same session state.
 */
package mx.com.belvera.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import mx.com.belvera.shared.Area
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.CotoRules
import mx.com.belvera.shared.HorarioReserva
import mx.com.belvera.shared.HorariosReserva
import mx.com.belvera.shared.Propiedad
import mx.com.belvera.shared.Reserva
import mx.com.belvera.shared.ResultadoReserva
import mx.com.belvera.shared.GastosCoto
import mx.com.belvera.shared.ResumenContableCoto
import mx.com.belvera.shared.TransparenciaCoto
import mx.com.belvera.shared.Usuario
import org.json.JSONObject

/**
 * The zone turns the server's UTC clock into the community's local date for reservation limits and
 * for hoy.
 */
class CotoRepository(
    private val db: CotoSql,
    private val zone: ZoneId = ZoneId.of("America/Mexico_City")
) {
    /**
     * Null when nobody is logged in. Every successful revalidation replaces it with the freshly
     * read row, so name or property changes made in the database show up on the next check.
     */
    var usuario: Usuario? = null
        private set
    /**
     * Key typed at login. Every revalidation query compares it with the stored encrypted key, and
     * crearPase and solicitarApertura mix it into their SHA-256 authorization hashes. salir clears
     * it.
     */
    private var pin = ""
    /**
     * Caches which optional columns of cotos_caseta_avisos exist. It is filled on the first
     * avisosCaseta call and kept for the life of the instance; salir does not reset it.
     */
    private var columnasAvisos:Set<String>?=null

    /**
     * The trailing lambda reads pin each time it is invoked, so the repository sees the key from
     * the current login rather than the one in place when it was built.
     */
    internal fun asambleasComunidad(coto:Long)=AsambleasRepository(db,coto,{validarComunidad(coto)}){pin}
    /**
     * Returns the revalidated user after confirming that the community row exists.
     */
    internal fun telefonoUsuario(coto:Long)=coto(coto)
    internal fun vehiculosPropietario(coto:Long)=VehiculosRepository(db,coto){validarComunidad(coto)}
    internal fun miembrosCredenciales(coto:Long)=MiembrosRepository(db,coto){validarComunidad(coto)}
    /**
     * The second lambda revalidates on every call before building the JSON, so the person id, role
     * flags and key always come from the current session.
     */
    internal fun documentosComunidad(coto:Long,servidor:String)=DocumentosRepository(db,coto,{validarComunidad(coto)}){
        val actual=validarComunidad(coto)
        JSONObject()
            .put("servidor",servidor)
            .put("coto",coto)
            .put("persona",actual.id)
            .put("miembro",actual.tipo=="MIEMBRO")
            .put("administracion",actual.tipo=="ADMIN")
            .put("clave",pin)
    }
    /**
     * Validates both before and after the caller's query. If the session is revoked while the
     * query runs, the second check throws and the rows are discarded.
     */
    internal fun mejorasLeer(coto:Long,sql:String,p:List<Any?>):List<Map<String,Any?>>{
        validarComunidad(coto)
        val resultado=db.query(sql,p)
        validarComunidad(coto)
        return resultado
    }

    /**
     * Logs out first, so a failed attempt never leaves the previous session active.
     * ConsultasEmpleadoCoto builds the query and checks the row it returns; the community is taken
     * from generales and not chosen by the caller.
     */
    internal fun entrarAdministracion(nombre:String,clave:String):Usuario{
        salir()
        // LIMIT 2 is enough to tell one row from several: a second community row makes the size
        // check fail.
        val generales=db.query("SELECT id,COALESCE(NULLIF(TRIM(empresa),''),'Mi comunidad') AS nombre FROM generales ORDER BY id LIMIT 2")
        require(generales.size==1){"Revisa la comunidad de esta conexión."}
        val comunidad=generales.single().texto("id").toLong()
        val consulta=ConsultasEmpleadoCoto.entrar(nombre,clave,comunidad)
        val fila=ConsultasEmpleadoCoto.exigir(db.query(consulta.sql,consulta.parametros))
        // An administrator is tied to the community, not to a client or a house, so titular and
        // propiedad are both 0.
        val admin=Usuario(fila.texto("id").toLong(),fila.texto("nombre"),comunidad,tipo="ADMIN",titular=0L,propiedad=0L)
        usuario=admin
        pin=clave
        return admin
    }

    /**
     * Rejects a community other than the one the administrator logged into, then checks the stored
     * key again through the employee query. When coto is omitted it defaults to the
     * administrator's own community.
     */
    private fun validarAdmin(usuario:Usuario,coto:Long=usuario.empresa):Usuario{
        require(usuario.empresa==coto){"La administración no pertenece a esta comunidad."}
        val consulta=ConsultasEmpleadoCoto.revalidar(usuario.id,pin,coto)
        ConsultasEmpleadoCoto.exigir(db.query(consulta.sql,consulta.parametros))
        return usuario
    }

    /**
     * Returns the names marked visible=0 for this community. The table's presence is checked on
     * every call, and a missing table yields an empty list instead of a query error.
     */
    fun funcionesOcultas(coto:Long):List<String>{
        validarComunidad(coto)
        // La tabla de funciones es opcional en bases anteriores
        return if(db.query("SELECT 1 AS existe FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='cotos_apk_funciones'").isEmpty())
            emptyList()
        else
            db.query("SELECT funcion FROM cotos_apk_funciones WHERE idcoto=%s AND visible=0",listOf(coto)).map{it.texto("funcion")}
    }

    fun salir(){
        usuario=null
        pin=""
    }

    /**
     * A member matches on its own name and must be active. A titular matches on either nombre or
     * nombrefactura, which is why the trimmed name is bound twice. The key comparison lowercases
     * both the decrypted stored value and the input.
     */
    fun entrar(nombre: String, clave: String, esMiembro: Boolean = false): Usuario {
        salir()
        CotoRules.validarAcceso(nombre,clave)
        val sql=if(esMiembro)
            "SELECT m.id,m.nombre,'MIEMBRO' AS tipo,m.idcliente_principal AS titular,COALESCE(m.idpropiedad,0) AS propiedad FROM cotos_miembros m JOIN clientes c ON c.id=m.idcliente_principal WHERE m.activo=1 AND LOWER(TRIM(m.nombre))=LOWER(TRIM(%s)) AND BINARY LOWER(CONVERT(AES_DECRYPT(m.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 2"
        else
            "SELECT c.id,c.nombre,'TITULAR' AS tipo,c.id AS titular,0 AS propiedad FROM clientes c WHERE (LOWER(TRIM(c.nombre))=LOWER(TRIM(%s)) OR LOWER(TRIM(c.nombrefactura))=LOWER(TRIM(%s))) AND BINARY LOWER(CONVERT(AES_DECRYPT(c.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 2"
        // Parameter order must follow the placeholders: name and key for members, or name, name
        // and key for titulars.
        val resultado=db.query(sql,if(esMiembro)listOf(nombre.trim(),clave)else listOf(nombre.trim(),nombre.trim(),clave))
        // LIMIT 2 makes duplicate accounts detectable. Two rows fail here, zero rows fail on the
        // next check, and only exactly one row logs in.
        require(resultado.size<2){"Hay más de una cuenta con esos datos. Solicita a la administración que revise tu acceso."}
        require(resultado.size==1){"No se encontró una cuenta con ese nombre y clave. Revisa que seleccionaste Cliente titular o Miembro según corresponda."}
        usuario=resultado.single().identidad()
        pin=clave
        return usuario!!
    }

    /**
     * Uses the same account query wrapped in a CROSS JOIN with generales, so every matching
     * account is paired with every community row. Requiring one row means one account and one
     * community. For example, one account and two community rows give two rows and the login is
     * rejected.
     */
    internal fun entrarComunidad(nombre: String, clave: String, esMiembro: Boolean = false): Pair<Usuario,Long> {
        salir()
        CotoRules.validarAcceso(nombre,clave)
        val sql=if(esMiembro)
            "SELECT m.id,m.nombre,'MIEMBRO' AS tipo,m.idcliente_principal AS titular,COALESCE(m.idpropiedad,0) AS propiedad FROM cotos_miembros m JOIN clientes c ON c.id=m.idcliente_principal WHERE m.activo=1 AND LOWER(TRIM(m.nombre))=LOWER(TRIM(%s)) AND BINARY LOWER(CONVERT(AES_DECRYPT(m.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 2"
        else
            "SELECT c.id,c.nombre,'TITULAR' AS tipo,c.id AS titular,0 AS propiedad FROM clientes c WHERE (LOWER(TRIM(c.nombre))=LOWER(TRIM(%s)) OR LOWER(TRIM(c.nombrefactura))=LOWER(TRIM(%s))) AND BINARY LOWER(CONVERT(AES_DECRYPT(c.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 2"
        val resultado=db.query(
            "SELECT s.*,g.id AS comunidad_id FROM ($sql) s CROSS JOIN generales g LIMIT 2",
            if(esMiembro)listOf(nombre.trim(),clave)else listOf(nombre.trim(),nombre.trim(),clave)
        )
        require(resultado.size==1){"Revisa tu cuenta y la comunidad asignada a esta conexión."}
        val persona=resultado.single()
        val actual=persona.identidad()
        usuario=actual
        pin=clave
        return actual to persona.texto("comunidad_id").toLong()
    }

    /**
     * Administrators are checked by validarAdmin. Everyone else is looked up again by id and
     * stored key, and the join on generales confirms the community still exists. No row clears the
     * session before throwing, so the next call reports that nobody is logged in.
     */
    internal fun validarComunidad(id:Long):Usuario{
        val actual=usuario?:error("Inicia sesión para continuar.")
        if(actual.tipo=="ADMIN")return validarAdmin(actual,id)
        val sql=if(actual.tipo=="MIEMBRO")
            "SELECT m.id,m.nombre,'MIEMBRO' AS tipo,m.idcliente_principal AS titular,COALESCE(m.idpropiedad,0) AS propiedad FROM cotos_miembros m JOIN clientes c ON c.id=m.idcliente_principal WHERE m.id=%s AND m.activo=1 AND BINARY LOWER(CONVERT(AES_DECRYPT(m.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 1"
        else
            "SELECT c.id,c.nombre,'TITULAR' AS tipo,c.id AS titular,0 AS propiedad FROM clientes c WHERE c.id=%s AND BINARY LOWER(CONVERT(AES_DECRYPT(c.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 1"
        // Bound in order: person id, key, community id. The first two fill the inner query and the
        // last fills the join.
        val revalidado=db.query("SELECT s.* FROM ($sql) s JOIN generales g ON g.id=%s",listOf(actual.id,pin,id)).singleOrNull()
            ?: run{
                salir()
                error("Tu sesión o comunidad ya no está autorizada. Vuelve a entrar.")
            }
        return revalidado.identidad().also{usuario=it}
    }

    /**
     * Same revalidation as validarComunidad but without any community check. It also clears the
     * session on failure and refreshes usuario on success.
     */
    private fun sesion(): Usuario {
        val actual=usuario?:error("Inicia sesión para continuar.")
        if(actual.tipo=="ADMIN")return validarAdmin(actual)
        val sql=if(actual.tipo=="MIEMBRO")
            "SELECT m.id,m.nombre,'MIEMBRO' AS tipo,m.idcliente_principal AS titular,COALESCE(m.idpropiedad,0) AS propiedad FROM cotos_miembros m JOIN clientes c ON c.id=m.idcliente_principal WHERE m.id=%s AND m.activo=1 AND BINARY LOWER(CONVERT(AES_DECRYPT(m.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 1"
        else
            "SELECT c.id,c.nombre,'TITULAR' AS tipo,c.id AS titular,0 AS propiedad FROM clientes c WHERE c.id=%s AND BINARY LOWER(CONVERT(AES_DECRYPT(c.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 1"
        val revalidado=db.query(sql,listOf(actual.id,pin)).singleOrNull()
            ?: run{
                salir()
                error("Tu sesión ya no está autorizada. Vuelve a entrar.")
            }
        return revalidado.identidad().also{usuario=it}
    }

    /**
     * Builds a Usuario from a row returned by the login or revalidation queries. A propiedad that
     * does not parse as a number becomes 0, meaning no specific house.
     */
    private fun Map<String,Any?>.identidad()=Usuario(
        texto("id").toLong(),texto("nombre"),tipo=texto("tipo"),
        titular=texto("titular").toLong(),propiedad=texto("propiedad").toLongOrNull()?:0L
    )

    /**
     * Fetches at most 65 distinct chat logins and accepts only fewer than 65, so 64 is the most
     * allowed. Each login is trimmed, cut before the first '/', lowercased, and given the fixed
     * messaging domain if it has no '@'. For example, " Caja1/Movil" becomes "caja1" plus that
     * domain. Only identifiers matching the pattern are kept, so logins under other domains are
     * dropped. distinct runs again because different raw values can normalize to the same
     * identifier.
     */
    fun computadorasSaludo():List<String>{
        sesion()
        val filas=db.query("SELECT DISTINCT TRIM(loginchat) AS usuario FROM generalescaja WHERE loginchat IS NOT NULL AND TRIM(loginchat)<>'' LIMIT 65")
        require(filas.size<65){"Hay demasiadas computadoras registradas. Solicita a la administración que revise la configuración."}
        return filas.mapNotNull {
            val login=it.texto("usuario").trim().substringBefore('/').lowercase()
            val identificador=if('@' in login)login else "$login@mensajeria.example"
            identificador.takeIf{dato->dato.matches(Regex("[a-z0-9_-]{1,100}@mensajeria\\.example"))}
        }.distinct().also{require(it.isNotEmpty()){"No hay una computadora registrada para recibir el saludo. Abre PuntoDemo actualizado en la computadora de tu comunidad y vuelve a intentar."}}
    }

    /**
     * Returns an empty list or exactly one community; two rows mean the connection holds several
     * communities and the call throws.
     */
    fun cotos(): List<Coto> {
        sesion()
        val generales=db.query("SELECT id,COALESCE(NULLIF(TRIM(empresa),''),'Mi comunidad') AS nombre FROM generales ORDER BY id LIMIT 2")
        require(generales.size<=1){"Esta conexión contiene más de una comunidad. Solicita a la administración que revise la conexión asignada a tu cuenta."}
        return generales.map { Coto(it.texto("id").toLong(), it.texto("nombre")) }
    }

    /**
     * Revalidates the session and then requires the community row to exist. Most public methods
     * start here and use the returned user for ownership filters.
     */
    private fun coto(id:Long):Usuario{
        val actual=sesion()
        require(db.query("SELECT id FROM generales WHERE id=%s",listOf(id)).size==1){
            "Tu comunidad no está disponible en este momento. Consulta a la administración."
        }
        return actual
    }

    /**
     * Administrators get community-wide notices with idpropiedad 0 from the last 30 days. A
     * non-blank solicitud filters by request and takes precedence over the period. Other users go
     * through ConsultasAvisosCaseta, which receives the cached optional column set.
     */
    fun avisosCaseta(id:Long,solicitud:String="",fecha:LocalDate=LocalDate.now(zone),periodo:PeriodoAvisos=PeriodoAvisos.DIA):List<Map<String,Any?>>{
        val actual=usuario?:error("Inicia sesión para continuar.")
        val opcionales=columnasAvisos?:db.query(
            "SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='cotos_caseta_avisos' AND COLUMN_NAME IN ('categoria','idevento','alias_caseta')"
        ).map{it.texto("COLUMN_NAME").lowercase()}.toSet().also{columnasAvisos=it}
        if(actual.tipo=="ADMIN"){
            validarComunidad(id)
            val parametros=mutableListOf<Any?>(id)
            var fechaInicio=fecha
            val condicion=if(solicitud.isNotBlank()){
                    parametros.add(solicitud)
                    " AND a.solicitud=%s"
                }
                else if(periodo!=PeriodoAvisos.TODOS){
                    // MES widens the range to whole months. For example, the 15th of a month
                    // becomes from the 1st of that month to the 1st of the next. DIA covers the
                    // given day up to the next midnight.
                    if(periodo==PeriodoAvisos.MES)fechaInicio=fechaInicio.withDayOfMonth(1)
                    val fin=if(periodo==PeriodoAvisos.MES)fechaInicio.plusMonths(1)else fechaInicio.plusDays(1)
                    parametros.add("$fechaInicio 00:00:00")
                    parametros.add("$fin 00:00:00")
                    " AND a.creado>=%s AND a.creado<%s"
                }else""
            // Constant columns give administrator rows the same shape as the per-house query. The
            // 30-day window applies on top of any period, and the result is capped at the 100
            // newest rows.
            return db.query("""SELECT a.id,a.titulo,a.mensaje,a.creado,a.solicitud,a.idpropiedad,a.idoperador,'GENERALES' AS categoria,0 AS idevento,'CASETA' AS alias_caseta,'' AS casa FROM cotos_caseta_avisos a WHERE a.idcoto=%s AND a.idpropiedad=0 AND a.creado>=DATE_SUB(NOW(),INTERVAL 30 DAY)$condicion ORDER BY a.creado DESC,a.id DESC LIMIT 100""",parametros)
        }
        val consulta=ConsultasAvisosCaseta.preparar(
            actual.tipo=="MIEMBRO",actual.id,pin,id,
            opcionales,fecha,periodo,solicitud
        )
        val resultado=db.query(consulta.sql,consulta.parametros)
        // An empty result is treated as a failed revalidation, so the session is cleared.
        if(resultado.isEmpty()){
            salir()
            error("Tu sesión o comunidad ya no está disponible. Vuelve a entrar.")
        }
        // La consulta también revalida la sesión y devuelve sus datos en cada fila
        val fila=resultado.first()
        // Refreshes the session from the first row, as validarComunidad would.
        usuario=Usuario(
            fila.texto("sesion_id").toLong(),fila.texto("sesion_nombre"),tipo=fila.texto("sesion_tipo"),
            titular=fila.texto("sesion_titular").toLong(),propiedad=fila.texto("sesion_propiedad").toLongOrNull()?:0L
        )
        // Rows with a blank id carry only session data and are dropped, so a valid session with no
        // notices returns an empty list.
        return resultado.filter{it.texto("id").isNotBlank()}
    }

    /**
     * Joins the notice to its event and property, restricted to the titular's active properties.
     * The pattern (%s=0 OR p.id=%s) narrows to the session's house when propiedad is non-zero. The
     * person photo prefers foto_persona encoded as base64 and falls back to foto_identificacion.
     * The roster photo is read only for staff-type events. No matching row gives an empty map.
     */
    fun fotosAvisoCaseta(id:Long,aviso:Long):Map<String,String>{
        val actual=coto(id)
        val fila=db.query(
            "SELECT e.foto_placa,e.foto_auto,COALESCE(NULLIF(TO_BASE64(e.foto_persona),''),e.foto_identificacion,'') AS foto_identificacion,CASE WHEN UPPER(TRIM(e.tipo)) IN ('PERSONAL','EMPLEADO','EMPLEADOS','TRABAJADORES','TRABAJADOR_TEMPORAL') THEN COALESCE(TO_BASE64(m.foto_credencial),'') ELSE '' END AS foto_padron FROM cotos_caseta_avisos a JOIN cotos_caseta_eventos e ON e.id=a.idevento AND e.idcoto=a.idcoto AND e.idpropiedad=a.idpropiedad JOIN cotos_propiedades p ON p.id=a.idpropiedad AND p.idcoto=a.idcoto LEFT JOIN cotos_miembros m ON m.id=e.idmiembro AND m.idpropiedad=p.id AND m.idcliente_principal=p.idcliente WHERE a.id=%s AND a.idcoto=%s AND p.idcliente=%s AND p.activo=1 AND (%s=0 OR p.id=%s) LIMIT 1",
            listOf(aviso,id,actual.titular,actual.propiedad,actual.propiedad)
        ).singleOrNull()?:return emptyMap()
        // A linkedMapOf keeps the labels in display order, and filterValues drops photos that are
        // missing.
        return linkedMapOf(
            "Persona / identificación" to fila.texto("foto_identificacion"),
            "Placas" to fila.texto("foto_placa"),
            "Vehículo" to fila.texto("foto_auto"),
            "Foto del padrón (referencia)" to fila.texto("foto_padron")
        ).filterValues{it.isNotBlank()}
    }

    /**
     * Returns only the vehicle photo, or an empty string when there is none.
     */
    fun fotoAvisoCaseta(id:Long,aviso:Long):String=fotosAvisoCaseta(id,aviso)["Vehículo"].orEmpty()

    /**
     * Revalidates and then rejects members and administrators; account data is only for titulars.
     */
    private fun titularCuenta(coto:Long):Usuario{
        val actual=coto(coto)
        require(actual.tipo=="TITULAR"){
            "El estado de cuenta sólo está disponible para el propietario titular."
        }
        return actual
    }

    /**
     * Titulars need at least one active house, while administrators are exempt. The end date is
     * made exclusive by adding one day. The monthly summary covers whole months: from the 1st of
     * desde's month to the 1st of the month after hasta. Every value is turned into a string, with
     * null becoming "".
     */
    fun transparenciaCoto(id:Long,desde:LocalDate,hasta:LocalDate):DatosTransparenciaCoto{
        val actual=coto(id)
        require(actual.tipo=="TITULAR"||actual.tipo=="ADMIN"){
            "La contabilidad global está disponible para propietarios y Administración."
        }
        require(actual.tipo=="ADMIN"||propiedades(id).isNotEmpty()){"No tienes una casa activa en esta comunidad."}
        require(!hasta.isBefore(desde)){"Revisa las fechas del reporte."}
        val reporte=db.query(TransparenciaCoto.consulta(id,desde.toString(),hasta.plusDays(1).toString())).map{fila->fila.mapValues{(_,v)->v?.toString().orEmpty()}}
        val meses=db.query(ResumenContableCoto.consulta(id,desde.withDayOfMonth(1).toString(),hasta.withDayOfMonth(1).plusMonths(1).toString())).map{fila->fila.mapValues{(_,v)->v?.toString().orEmpty()}}
        val gastos=db.query(GastosCoto.consulta(id,desde.toString(),hasta.plusDays(1).toString())).map{fila->fila.mapValues{(_,v)->v?.toString().orEmpty()}}
        // single throws if the community row disappeared after the earlier check.
        val comunidad=db.query("SELECT empresa FROM generales WHERE id=%s",listOf(id)).single().texto("empresa")
        // Revalidates after the reads, so the report is not returned if access was revoked while
        // it was being built.
        coto(id)
        return DatosTransparenciaCoto(comunidad,desde.toString(),hasta.toString(),reporte,meses,gastos)
    }

    /**
     * Uses the server's date. The year must be between 2000 and the current year. The current year
     * ends today; earlier years end on 31 December.
     */
    fun resumenContableCoto(id:Long,year:Int):String{
        val hoy=hoy()
        require(year in 2000..hoy.year){"Selecciona un año válido."}
        val desde=LocalDate.of(year,1,1)
        return resumenContableCoto(id,desde,if(year==hoy.year)hoy else LocalDate.of(year,12,31))
    }

    /**
     * Widens the range to whole months in the same way as transparenciaCoto and revalidates before
     * rendering the HTML.
     */
    fun resumenContableCoto(id:Long,desde:LocalDate,hasta:LocalDate):String{
        val usuario=coto(id)
        require(usuario.tipo=="ADMIN"||propiedades(id).isNotEmpty()){"No tienes una casa activa en esta comunidad."}
        require(!hasta.isBefore(desde)){"Revisa las fechas del reporte."}
        val inicio=desde.withDayOfMonth(1)
        val fin=hasta.withDayOfMonth(1).plusMonths(1)
        val meses=db.query(
            ResumenContableCoto.consulta(id,inicio.toString(),fin.toString())
        ).map{fila->fila.mapValues{(_,v)->v?.toString().orEmpty()}}
        val comunidad=db.query("SELECT empresa FROM generales WHERE id=%s",listOf(id)).single()
            .texto("empresa")
        coto(id)
        return ResumenContableCoto.html(comunidad,meses)
    }

    /**
     * Restricted to titulars. The credit balance is saldo minus reservado, never below 0. A
     * missing table, missing row or unparsable value all give BigDecimal.ZERO.
     */
    fun estadoCuenta(coto:Long):CuentaPropietario{
        val actual=titularCuenta(coto)
        val filas=db.query(
            ConsultasCuentaCoto.estado,
            listOf(coto,actual.titular,actual.propiedad,actual.propiedad)
        )
        val tablaFavor=db.query(
            "SELECT 1 AS existe FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='cotos_saldos_favor'"
        )
        val favor=if(tablaFavor.isEmpty())null else db.query(
            "SELECT GREATEST(saldo-reservado,0) AS disponible FROM cotos_saldos_favor WHERE idcoto=%s AND idcliente=%s",
            listOf(coto,actual.titular)
        ).firstOrNull()?.texto("disponible")?.toBigDecimalOrNull()
        return CuentaPropietario(filas,favor?:BigDecimal.ZERO)
    }

    /**
     * The folio must have 1 to 150 characters and must match a movement on one of the titular's
     * properties, narrowed to the session's house when propiedad is non-zero. Every receipt method
     * authorizes through this check first.
     */
    private fun autorizarRecibo(coto:Long,folio:String):Usuario{
        val actual=titularCuenta(coto)
        require(folio.isNotBlank()&&folio.length<=150){"El recibo no es válido."}
        require(db.query(
            "SELECT m.id FROM cotos_cuotas_movimientos m JOIN cotos_propiedades p ON p.id=m.idpropiedad AND p.idcoto=m.idcoto WHERE m.idcoto=%s AND p.idcliente=%s AND (%s=0 OR p.id=%s) AND m.folio_unico=%s LIMIT 1",
            listOf(coto,actual.titular,actual.propiedad,actual.propiedad,folio)
        ).isNotEmpty()){"Este recibo no pertenece a tu cuenta o ya no está disponible."}
        return actual
    }

    /**
     * Reads lines from ventas2 and falls back to ventas2archivo only when the first table has
     * none.
     */
    fun reciboCuenta(coto: Long, folio: String): ReciboPropietario {
        val actual=autorizarRecibo(coto,folio)
        val lineas=leerLineasRecibo(coto,actual,folio,"ventas2").ifEmpty {
            leerLineasRecibo(coto,actual,folio,"ventas2archivo")
        }
        require(lineas.isNotEmpty()){"La administración necesita revisar la copia de este recibo."}
        val comunidad=db.query("SELECT empresa FROM generales WHERE id=%s",listOf(coto)).single().texto("empresa")
        return ReciboPropietario(folio,actual.nombre,comunidad,lineas)
    }

    /**
     * The table name is interpolated into the SQL; here it is always one of the two receipt
     * tables. The concept is servicioespecial when not blank, otherwise the catalog name,
     * otherwise the code. importe is cantidad times preciovendido.
     */
    private fun leerLineasRecibo(coto:Long,actual:Usuario,folio:String,tabla:String):List<Map<String,Any?>> =
        db.query(
            "SELECT v.codigo,IF(TRIM(COALESCE(v.servicioespecial,''))<>'',v.servicioespecial,COALESCE(a.nombre,v.codigo)) AS concepto,v.cantidad,v.preciovendido AS precio,v.cantidad*v.preciovendido AS importe FROM $tabla v LEFT JOIN almacen a ON a.codigo=v.codigo WHERE v.idempresa=%s AND v.clavecliente=%s AND v.foliounico=%s ORDER BY v.id",
            listOf(coto,actual.titular,folio)
        )

    /**
     * Returns the community name together with the titular's nombre and nombrefactura for the
     * receipt signature.
     */
    fun firmaReciboGuardado(coto:Long,folio:String):Map<String,Any?>{
        val actual=autorizarRecibo(coto,folio)
        return db.query(
            "SELECT g.empresa,c.nombre,c.nombrefactura FROM generales g JOIN clientes c ON c.id=%s WHERE g.id=%s",
            listOf(actual.titular,coto)
        ).single()
    }

    /**
     * Builds a receipt shell with no lines and empty data maps, carrying only the owner groups and
     * the current database name. Any error from the group query yields an empty list.
     */
    fun ubicacionReciboCarta(coto:Long,folio:String):DatosReciboCarta{
        val actual=autorizarRecibo(coto,folio)
        val comunidad=db.query("SELECT empresa FROM generales WHERE id=%s",listOf(coto)).single().texto("empresa")
        val grupos=runCatching {
            db.query(
                "SELECT DISTINCT UPPER(TRIM(id_grupo_propietario)) AS grupo FROM licencias_tv WHERE TRIM(COALESCE(id_grupo_propietario,''))<>'' LIMIT 2"
            ).map{it.texto("grupo")}
        }.getOrDefault(emptyList())
        return DatosReciboCarta(
            ReciboPropietario(folio,actual.nombre,comunidad,emptyList()),
            emptyMap(),emptyMap(),emptyMap(),grupos,
            db.query("SELECT DATABASE() AS nombrebase").single().texto("nombrebase")
        )
    }

    /**
     * reciboCuenta authorizes and confirms that lines exist. The remaining reads gather header,
     * company, client, branch and currency data for the printed receipt.
     */
    fun datosReciboCarta(coto:Long,folio:String):DatosReciboCarta{
        val recibo=reciboCuenta(coto,folio)
        val actual=titularCuenta(coto)
        var tabla="ventas2"
        // tabla is reassigned inside the fallback so that the header query below reads the same
        // table the lines came from.
        val conceptos=leerLineasCarta(coto,actual,folio,tabla).ifEmpty {
            tabla="ventas2archivo"
            leerLineasCarta(coto,actual,folio,tabla)
        }
        require(conceptos.isNotEmpty()){"El recibo no tiene conceptos disponibles."}
        val cabecera=db.query(
            """SELECT v.clavecliente,v.identrega,
        CONCAT(IFNULL(DATE_FORMAT(v.fecha,'%d/%m/%Y'),''),' ',IFNULL(TIME_FORMAT(v.hora,'%r'),'')) AS fechahoraventa,
        IF(IFNULL(v.ticketcancelado,0)=1,'CANCELADA','ACTIVA') AS estadoventa,
        IFNULL((SELECT e.nombre FROM empleados e WHERE e.id=v.clavevendedor LIMIT 1),'') AS vendedor,
        IFNULL((SELECT e.nombre FROM empleados e WHERE e.id=v.clavecajero LIMIT 1),'') AS cajero
        FROM $tabla v WHERE v.idempresa=%s AND v.clavecliente=%s AND v.foliounico=%s ORDER BY v.id LIMIT 1""",
            listOf(coto,actual.titular,folio)
        ).single()
        val empresa=db.query("SELECT empresa,titulo,servicios,direccion,email,rfc,representante,regimenfiscal,claveregimenfiscal,cp,eslogan2,logo FROM generales WHERE id=%s",listOf(coto)).single()
        val cliente=db.query("SELECT * FROM clientes WHERE id=%s",listOf(actual.titular)).single()
        val grupos=runCatching {
            db.query(
                "SELECT DISTINCT UPPER(TRIM(id_grupo_propietario)) AS grupo FROM licencias_tv WHERE TRIM(COALESCE(id_grupo_propietario,''))<>'' LIMIT 2"
            ).map{it.texto("grupo")}
        }.getOrDefault(emptyList())
        val baseActual=db.query("SELECT DATABASE() AS nombrebase").single().texto("nombrebase")
        val sucursales=runCatching {
            db.query(
                "SELECT id,nombre_obra,direccion,referencia,atencion,numint,numext,colonia,cp,telefonos,email FROM direcciones WHERE idcliente=%s ORDER BY id DESC",
                listOf(actual.titular)
            )
        }.getOrDefault(emptyList())
        // A blank currency means MXN. Any other currency needs exactly one active, non-internal
        // rate, otherwise the document is refused.
        val divisaDocumento=cliente.texto("divisa_documentos").ifBlank{"MXN"}.uppercase()
        val cotizacion=if(divisaDocumento=="MXN")emptyMap()else db.query(
            "SELECT UPPER(TRIM(clave)) AS clave,precio,pcte FROM divisaactiva WHERE interno=0 AND UPPER(TRIM(clave))=%s",
            listOf(divisaDocumento)
        ).singleOrNull()?:error("La divisa elegida no tiene cotización activa. Revisa Divisas antes de generar el documento.")
        // Revalidates after all the reads before returning the assembled data.
        titularCuenta(coto)
        return DatosReciboCarta(recibo.copy(conceptos=conceptos),empresa,cliente,cabecera,grupos,baseActual,sucursales,cotizacion)
    }

    /**
     * Each tax rate uses the sale row's rate when it is above 0 and the catalog rate otherwise.
     * The SAT keys prefer non-empty sale values. The currency falls back from nombremoneda to
     * moneda to MXN.
     */
    private fun leerLineasCarta(coto:Long,actual:Usuario,folio:String,tabla:String)=db.query(
        """SELECT v.codigo,IFNULL(a.kgmpza,'') AS unidad,
        IF(TRIM(IFNULL(v.servicioespecial,''))<>'',v.servicioespecial,IFNULL(a.nombre,v.codigo)) AS descripcion,
        v.cantidad,v.preciovendido AS precio,v.cantidad*v.preciovendido AS importe,
        IF(IFNULL(v.tasaactual,0)>0,v.tasaactual,IFNULL(a.tiva,0)) AS tasa_iva_catalogo,
        IF(IFNULL(v.tasaieps,0)>0,v.tasaieps,IFNULL(a.ieps,0)) AS tasa_ieps_catalogo,
        IF(IFNULL(v.tasaisr,0)>0,v.tasaisr,IFNULL(a.tasaisr,0)) AS tasa_isr_catalogo,
        IFNULL((SELECT l.nombre FROM linea l WHERE l.id=a.linea LIMIT 1),'') AS linea,
        IFNULL((SELECT m.nombre FROM marca m WHERE m.id=a.marca LIMIT 1),'') AS modelo,
        IFNULL(a.presentacion,'') AS presentacion,IFNULL(a.link,'') AS link,IFNULL(a.objetoimpuesto,'') AS objetoimpuesto,
        IFNULL(NULLIF(v.claveproductosat,''),a.claveproductosat) AS claveproductosat,
        IFNULL(NULLIF(v.claveunidadmedidasat,''),a.clavedeunidadsat) AS claveunidadmedidasat,
        IFNULL(NULLIF(v.nombremoneda,''),IFNULL(NULLIF(v.moneda,''),'MXN')) AS moneda
        FROM $tabla v LEFT JOIN almacen a ON a.codigo=v.codigo
        WHERE v.idempresa=%s AND v.clavecliente=%s AND v.foliounico=%s ORDER BY v.id""",
        listOf(coto,actual.titular,folio)
    )

    /**
     * Lists active areas sorted by name; reserva_por_horas equal to 1 marks an area booked by time
     * slot.
     */
    fun areas(id: Long): List<Area> {
        coto(id)
        return db.query("SELECT id,nombre,reserva_por_horas,dias_anticipacion FROM cotos_areas_comunes WHERE idcoto=%s AND activo=1 ORDER BY nombre",listOf(id))
            .map{ Area(it.texto("id").toLong(),it.texto("nombre"),it.entero("reserva_por_horas")==1,it.entero("dias_anticipacion")) }
    }

    /**
     * Lists the titular's active houses; a non-zero session propiedad limits the list to that
     * house. The house number falls back to lote when blank.
     */
    fun propiedades(id: Long): List<Propiedad> {
        val actual=coto(id)
        return db.query(
            "SELECT p.id,p.idcliente,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS numero_casa,CONCAT(COALESCE(cl.nombre,''),' · ',COALESCE(p.calle,''),' ',COALESCE(p.numero_casa,p.lote,''),' · Mz ',COALESCE(p.manzana,''),' Lt ',p.lote) AS nombre FROM cotos_propiedades p JOIN clientes cl ON cl.id=p.idcliente WHERE p.idcoto=%s AND p.activo=1 AND p.idcliente=%s AND (%s=0 OR p.id=%s) ORDER BY cl.nombre,p.lote LIMIT 1000",
            listOf(id,actual.titular,actual.propiedad,actual.propiedad)
        ).map{ Propiedad(it.texto("id").toLong(),it.texto("idcliente").toLong(),it.texto("nombre"),it.texto("numero_casa")) }
    }

    /**
     * Covers the half-open month from the 1st to the 1st of the next month. Other clients'
     * reservations show "Ocupado" instead of a name. The minute values can come back as decimals,
     * so they are parsed as doubles and truncated. Missing values become 0 and 1440, a full day.
     */
    fun mes(coto: Long, area: Long, fecha: LocalDate): List<Reserva> {
        val actual=coto(coto)
        val primero = fecha.withDayOfMonth(1)
        return db.query(
            "SELECT r.id,r.idarea,TIME_TO_SEC(r.hora_inicio)/60 AS inicio,TIME_TO_SEC(r.hora_fin)/60 AS fin,r.por_horas,DATE_FORMAT(r.fecha,'%Y-%m-%d') AS fecha,r.idcliente,COALESCE(c.nombre,'Locatario') AS cliente,r.estado FROM cotos_reservas_areas r LEFT JOIN clientes c ON c.id=r.idcliente WHERE r.idcoto=%s AND r.idarea=%s AND r.fecha>=%s AND r.fecha<%s ORDER BY r.fecha,r.id DESC LIMIT 500",
            listOf(coto,area,primero.toString(),primero.plusMonths(1).toString())
        ).map{ Reserva(it.texto("id").toLong(),it.texto("idarea").toLong(),it.texto("fecha").take(10),if(it.texto("idcliente").toLongOrNull()==actual.titular)it.texto("cliente")else"Ocupado",it.texto("estado"),it.texto("idcliente").toLong(),it.texto("inicio").toDoubleOrNull()?.toInt()?:0,it.texto("fin").toDoubleOrNull()?.toInt()?:1440,it.entero("por_horas")==1) }
    }

    /**
     * Uses the database server's UTC clock, not the device clock. The formatted text is parsed as
     * a local date-time and read as UTC.
     */
    private fun ahoraUtc() = LocalDateTime.parse(db.query("SELECT DATE_FORMAT(UTC_TIMESTAMP(),'%Y-%m-%dT%H:%i:%S') AS ahora").single().texto("ahora")).toInstant(ZoneOffset.UTC)

    /**
     * The server's current date in the configured zone.
     */
    fun hoy(): LocalDate = ahoraUtc().atZone(zone).toLocalDate()

    /**
     * One query combines the area settings, that weekday's schedule and any block on the exact
     * date or on the same month and day of an annual block. With no schedule row the area counts
     * as enabled from 0 to 1440 minutes. The date is bound four times, followed by area and
     * community.
     */
    fun horarioReserva(coto:Long,area:Long,fecha:String):HorarioReserva{
        coto(coto)
        CotoRules.validarFecha(fecha)
        val r=db.query(
            "SELECT a.dias_anticipacion,a.reserva_por_horas,COALESCE(h.habilitado,1) AS habilitado,COALESCE(TIME_TO_SEC(h.abre)/60,0) AS abre,COALESCE(TIME_TO_SEC(h.cierra)/60,1440) AS cierra,COALESCE((SELECT CONCAT('Fecha no disponible: ',b.motivo) FROM cotos_areas_fechas_bloqueadas b WHERE b.idarea=a.id AND (b.fecha=%s OR (b.anual=1 AND MONTH(b.fecha)=MONTH(%s) AND DAY(b.fecha)=DAY(%s))) LIMIT 1),'') AS motivo FROM cotos_areas_comunes a LEFT JOIN cotos_areas_horarios h ON h.idarea=a.id AND h.dia_semana=WEEKDAY(%s) WHERE a.id=%s AND a.idcoto=%s AND a.activo=1",
            listOf(fecha,fecha,fecha,fecha,area,coto)
        ).singleOrNull()?:error("El área no está disponible.")
        val bloqueo=r.texto("motivo")
        // The slot is available only when the schedule is enabled and no block reason was found.
        return HorarioReserva(
            r.entero("reserva_por_horas")==1,
            r.entero("habilitado")==1&&bloqueo.isBlank(),
            r.texto("abre").toDouble().toInt(),
            r.texto("cierra").toDouble().toInt(),
            bloqueo,
            r.entero("dias_anticipacion")
        )
    }

    /**
     * All three named triggers must exist before a reservation is inserted.
     */
    private fun verificarIndice(){
        val r=db.query("SELECT (SELECT COUNT(*) FROM information_schema.TRIGGERS WHERE TRIGGER_SCHEMA=DATABASE() AND TRIGGER_NAME IN ('cotos_reserva_ocupa_insert','cotos_reserva_libera_update','cotos_reserva_ocupa_update')) AS protecciones").single()
        require(r.entero("protecciones")==3){"La administración debe actualizar la configuración de reservas antes de continuar."}
    }

    /**
     * solicitud must be 32 lowercase hex characters; the default is a UUID without dashes. Dates
     * are compared with the server's date in the zone. For example, with diasAnticipacion 7 and
     * today the 10th, the 17th is the latest allowed day. Missing times default to the area's
     * opening and closing.
     */
    fun reservar(coto: Long, area: Long, propiedad: Long, fecha: String, inicio: Int? = null, fin: Int? = null, solicitud: String = UUID.randomUUID().toString().replace("-", "")): ResultadoReserva {
        val actual=coto(coto)
        CotoRules.validarFecha(fecha)
        require(solicitud.matches(Regex("[a-f0-9]{32}")))
        val ahora=ahoraUtc()
        require(LocalDate.parse(fecha)>=ahora.atZone(zone).toLocalDate()){"No puedes reservar una fecha pasada."}
        val p=propiedades(coto).singleOrNull{it.id==propiedad}?:error("Selecciona una propiedad activa de tu cuenta.")
        val horario=horarioReserva(coto,area,fecha)
        require(LocalDate.parse(fecha)<=ahora.atZone(zone).toLocalDate().plusDays(horario.diasAnticipacion.toLong())){"Puedes reservar como máximo con ${horario.diasAnticipacion} días de anticipación."}
        val horaInicio=inicio?:horario.abre
        val horaFin=fin?:horario.cierra
        HorariosReserva.validar(horario,horaInicio,horaFin)
        verificarIndice()
        // Una solicitud repetida devuelve la reserva ya creada
        leerReserva(solicitud,coto,actual,p)?.let{return ResultadoReserva(it.texto("id").toLong(),false)}
        // A full-day reservation, or a full-day area, conflicts with any active row on that date.
        // Time slots overlap when the existing start is before the new end and the existing end is
        // after the new start. So 600–720 followed by 720–780 does not conflict.
        val ocupado=db.query(
            "SELECT id FROM cotos_reservas_areas WHERE idcoto=%s AND idarea=%s AND fecha=%s AND estado IN ('PENDIENTE','CONFIRMADA','FINALIZADA') AND (por_horas=0 OR %s=0 OR (hora_inicio<%s AND hora_fin>%s)) LIMIT 1",
            listOf(coto,area,fecha,if(horario.porHoras)1 else 0,HorariosReserva.texto(horaFin),HorariosReserva.texto(horaInicio))
        ).isNotEmpty()
        require(!ocupado){"Ese horario ya está reservado. Elige otro horario o día."}
        var conflictoServidor:Exception?=null
        try{
            // INSERT ... SELECT writes zero rows if the area is inactive or the house is not an
            // active property of this titular; the row count check turns that into an error.
            val fila=db.execute(
                "INSERT INTO cotos_reservas_areas(idcoto,idarea,idcliente,idpropiedad,fecha,estado,hora_inicio,hora_fin,por_horas,solicitud_uid) SELECT a.idcoto,a.id,p.idcliente,p.id,%s,'PENDIENTE',%s,%s,%s,%s FROM cotos_areas_comunes a JOIN generales c ON c.id=a.idcoto JOIN cotos_propiedades p ON p.idcoto=c.id WHERE a.id=%s AND a.idcoto=%s AND a.activo=1 AND p.idcliente=%s AND p.id=%s AND p.activo=1",
                listOf(fecha,HorariosReserva.texto(horaInicio),HorariosReserva.texto(horaFin),if(horario.porHoras)1 else 0,solicitud,area,coto,actual.titular,p.id)
            )
            require(fila.filas==1){"El área o la casa dejaron de estar disponibles."}
        }catch(e:Exception){
            conflictoServidor=e
        }
        // true marks a newly created reservation; its id is read back by solicitud.
        if(conflictoServidor==null)return ResultadoReserva(leerReserva(solicitud,coto,actual,p)?.texto("id")?.toLong()?:error("No se pudo confirmar la reserva. Actualiza antes de repetir."),true)
        // Si la inserción falló pero la reserva sí quedó guardada, se devuelve la existente
        runCatching{leerReserva(solicitud,coto,actual,p)}.getOrNull()?.let{return ResultadoReserva(it.texto("id").toLong(),false)}
        val mensaje=conflictoServidor.message.orEmpty()
        // Server messages containing these codes or "Duplicate" become a slot-taken error, and
        // constraint messages become a policy error. Any other failure is rethrown unchanged.
        when{
            "1062" in mensaje||mensaje.contains("Duplicate",ignoreCase=true)||"1213" in mensaje->error("Ese horario acaba de ocuparse. Actualiza y elige otro.")
            "ck_reserva_politica" in mensaje||"4025" in mensaje->error("La fecha o el horario ya no están permitidos. Actualiza la disponibilidad.")
            else->throw conflictoServidor
        }
    }

    /**
     * singleOrNull returns null when no row, or more than one row, matches the request id.
     */
    private fun leerReserva(solicitud:String,coto:Long,actual:Usuario,propiedad: Propiedad)=db.query(
        "SELECT id,estado FROM cotos_reservas_areas WHERE solicitud_uid=%s AND idcoto=%s AND idcliente=%s AND idpropiedad=%s",
        listOf(solicitud,coto,actual.titular,propiedad.id)
    ).singleOrNull()

    /**
     * The server's current UTC time as an Instant.
     */
    fun instantePase(): Instant = ahoraUtc().atOffset(ZoneOffset.UTC).toInstant()

    /**
     * The server returns NULL for logos above the byte limit, and encoded text above 6,000,000
     * characters is skipped. The MIME decoder accepts line breaks in the base64 text. Any decoding
     * failure returns null.
     */
    fun logoComunidad(id:Long):Bitmap?{
        coto(id)
        val genericas=db.query("SELECT CASE WHEN OCTET_LENGTH(logo)<=4194304 THEN TO_BASE64(logo) ELSE NULL END AS logo FROM generales WHERE id=%s LIMIT 1",listOf(id))
        val codificada=genericas.firstOrNull()?.texto("logo").orEmpty()
        if(codificada.isBlank()||codificada.length>6_000_000)return null
        return runCatching {
            val imagen=Base64.getMimeDecoder().decode(codificada)
            val medidas=BitmapFactory.Options().apply{inJustDecodeBounds=true}
            BitmapFactory.decodeByteArray(imagen,0,imagen.size,medidas)
            // The first decode reads only the bounds. A size of zero or less means the bytes are
            // not an image.
            if(medidas.outWidth<=0||medidas.outHeight<=0)return null
            // Reduce la imagen a potencias de dos hasta que su lado mayor quede en 512 px o menos
            val opciones=BitmapFactory.Options().apply{
                // For example, 1500×1000 gives 1500, then 750, then 375, so inSampleSize ends at
                // 4.
                inSampleSize=1
                while(maxOf(medidas.outWidth,medidas.outHeight)/inSampleSize>512)inSampleSize*=2
            }
            BitmapFactory.decodeByteArray(imagen,0,imagen.size,opciones)
        }.getOrNull()
    }

    /**
     * Reads the logo from the first community row, not by id, and applies the same size caps and
     * down-sampling. Decoding errors are not caught here.
     */
    fun logoPase(): Bitmap? {
        sesion()
        val codificada=db.query("SELECT TO_BASE64(logo) AS logo FROM generales LIMIT 1").firstOrNull()?.texto("logo").orEmpty()
        if (codificada.isBlank()||codificada.length>6_000_000) return null
        val imagen=android.util.Base64.decode(codificada,android.util.Base64.DEFAULT)
        val medidas=BitmapFactory.Options().apply{inJustDecodeBounds=true}
        BitmapFactory.decodeByteArray(imagen,0,imagen.size,medidas)
        if(medidas.outWidth<=0||medidas.outHeight<=0)return null
        val opciones=BitmapFactory.Options().apply{
            inSampleSize=1
            while(maxOf(medidas.outWidth,medidas.outHeight)/inSampleSize>512)inSampleSize*=2
        }
        return BitmapFactory.decodeByteArray(imagen,0,imagen.size,opciones)
    }

    /**
     * Lists active access devices sorted by name; crearPase accepts only ids from this list.
     */
    fun accesosQr(coto:Long):List<AccesoQr>{
        coto(coto)
        return db.query("SELECT id,nombre FROM cotos_acceso_dispositivos WHERE idcoto=%s AND activo=1 ORDER BY nombre",listOf(coto))
            .map{AccesoQr(it.texto("id").toLong(),it.texto("nombre"))}
    }

    /**
     * The end must be after the start, after the current time and no more than 30 days ahead, all
     * measured in the given zone. Invitado must have 2 to 180 characters and telefono at most 30.
     * The authorization is the SHA-256 of the lowercased key, pass id and jid, written as 64 hex
     * characters.
     */
    fun crearPase(id:String,coto:Long,p:Propiedad,equipo:Long,invitado:String,telefono:String,inicio:LocalDateTime,fin:LocalDateTime,zona:String,jid:String):PaseQr{
        val actual=coto(coto)
        require(propiedades(coto).any{it.id==p.id}){"Tu cuenta ya no tiene acceso a esta propiedad."}
        require(accesosQr(coto).any{it.id==equipo}){"Selecciona un acceso disponible."}
        val hoy=ahoraUtc().atZone(ZoneId.of(zona)).toLocalDateTime()
        require(fin>inicio&&fin>hoy&&fin<=hoy.plusDays(30)){"La vigencia debe terminar dentro de los próximos 30 días."}
        require(invitado.length in 2..180&&telefono.length<=30)
        val autorizacion=MessageDigest.getInstance("SHA-256").digest("${pin.lowercase()}:$id:$jid".toByteArray()).joinToString("") { "%02x".format(it) }
        val formato=DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        try{
            val fila=db.execute(
                "INSERT INTO cotos_pases_qr(id,idcoto,idpropiedad,idcliente,idmiembro,iddispositivo,invitado,telefono,inicio,fin,zona,remitente,autorizacion) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)",
                listOf(id,coto,p.id,actual.titular,if(actual.tipo=="MIEMBRO")actual.id else 0L,equipo,invitado,telefono,inicio.format(formato),fin.format(formato),zona,jid,autorizacion)
            )
            require(fila.filas==1){"No se guardó la invitación."}
        }catch(e:Exception){
            // If the insert failed but a pass with this id is readable by the account, that pass
            // is returned; otherwise the original error is rethrown.
            return runCatching{pase(id)}.getOrNull()?:throw e
        }
        return pase(id)
    }

    /**
     * A titular sees only passes with idmiembro 0, and a member sees only passes carrying their
     * own id. The property must still belong to the titular. With an id the query filters on it;
     * without one it returns the 40 newest. The manual PIN is decrypted only once confirmed.
     */
    private fun filasPases(id:String?=null):List<PaseQr>{
        val actual=sesion()
        val suffix=if(id!=null)" AND q.id=%s"else " ORDER BY q.creado DESC LIMIT 40"
        val sql="SELECT q.id,q.invitado,q.telefono,q.zona,q.estado,q.qr,q.detalle,q.remitente,CASE WHEN q.pin_manual_confirmado=1 THEN CONVERT(AES_DECRYPT(q.pin_manual,'YOUR_AES_KEY') USING utf8mb4) ELSE '' END AS pin_ingreso,c.url_gps,c.url_ayuda_qr,DATE_FORMAT(q.inicio,'%Y-%m-%dT%H:%i:%S') AS desde,DATE_FORMAT(q.fin,'%Y-%m-%dT%H:%i:%S') AS hasta,d.nombre AS acceso,CONCAT('Casa ',COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote,'')) AS propiedad,c.empresa AS comunidad FROM cotos_pases_qr q JOIN cotos_propiedades p ON p.id=q.idpropiedad AND p.idcoto=q.idcoto JOIN generales c ON c.id=q.idcoto JOIN cotos_acceso_dispositivos d ON d.id=q.iddispositivo AND d.idcoto=q.idcoto WHERE q.idcliente=%s AND q.idmiembro=%s AND p.idcliente=%s$suffix"
        val parametros=mutableListOf<Any?>(actual.titular,if(actual.tipo=="MIEMBRO")actual.id else 0L,actual.titular)
        // The id is bound last, matching the placeholder appended in suffix.
        if(id!=null)parametros.add(id)
        return db.query(sql,parametros).map{PaseQr(it.texto("id"),it.texto("invitado"),it.texto("telefono"),it.texto("comunidad"),it.texto("propiedad"),it.texto("acceso"),LocalDateTime.parse(it.texto("desde")),LocalDateTime.parse(it.texto("hasta")),it.texto("zona"),it.texto("estado"),it.texto("qr"),it.texto("detalle"),it.texto("remitente"),it.texto("pin_ingreso"),it.texto("url_gps"),it.texto("url_ayuda_qr"))}
    }

    fun pases():List<PaseQr> = filasPases()

    /**
     * Throws when the pass is missing or belongs to another account.
     */
    fun pase(id:String):PaseQr = filasPases(id).singleOrNull()?:error("La invitación no pertenece a tu cuenta o ya no está disponible.")

    /**
     * Expands each device into doors 1 to N using a four-row numbers table, so N is capped at 4. N
     * is 2 for one specific model, otherwise s.puerta or 1.
     */
    fun accesosApertura(id:Long):List<AccesoApertura>{
        coto(id)
        return db.query("SELECT d.id,d.nombre,n.puerta,CASE WHEN n.puerta=1 THEN COALESCE(s.sentido1,'') ELSE COALESCE(s.sentido2,'') END AS sentido FROM cotos_acceso_dispositivos d LEFT JOIN cotos_tags_sdk_dispositivos s ON s.iddispositivo=d.id AND s.idcoto=d.idcoto JOIN (SELECT 1 AS puerta UNION ALL SELECT 2 UNION ALL SELECT 3 UNION ALL SELECT 4) n ON n.puerta<=CASE WHEN s.modelo='DS-K2812' THEN 2 ELSE COALESCE(s.puerta,1) END WHERE d.idcoto=%s AND d.activo=1 ORDER BY d.nombre,n.puerta LIMIT 100",listOf(id))
            .map{
                val puerta=it.entero("puerta")
                val nombre=it.texto("nombre")
                // Only ENTRADA or SALIDA become the label. For example, "Entrada · name"; any
                // other value gives "Puerta 2 · name".
                val sentido=it.texto("sentido").takeIf{valor->valor=="ENTRADA"||valor=="SALIDA"}
                val prefijo=sentido?.lowercase()?.replaceFirstChar{caracter->caracter.uppercase()}?:"Puerta $puerta"
                AccesoApertura(it.texto("id").toLong(),puerta,nombre,"$prefijo · $nombre")
            }
    }

    /**
     * The id must already be in canonical lowercase UUID form, so an uppercase id fails the
     * round-trip check. jid must be "cel" plus 12 hex characters at the fixed domain. The hash
     * also covers community, house, device and door. The database sets the expiry 30 seconds after
     * creation.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun solicitarApertura(
        coto:Long,propiedad:Long,e:AccesoApertura,jid:String,
        id:String=java.util.UUID.randomUUID().toString()
    ):String{
        val actual=coto(coto)
        require(java.util.UUID.fromString(id).toString()==id)
        require(jid.matches(Regex("""cel[0-9a-f]{12}@mensajeria\.example""")))
        require(propiedades(coto).any{it.id==propiedad}){"La casa ya no pertenece a tu cuenta."}
        require(accesosApertura(coto).any{it.equipoId==e.equipoId&&it.puerta==e.puerta}){"Este acceso ya no está disponible."}
        val autorizacion=MessageDigest.getInstance("SHA-256").digest(
            "${pin.lowercase()}:$id:$jid:$coto:$propiedad:${e.equipoId}:${e.puerta}".toByteArray()
        ).joinToString(""){"%02x".format(it)}
        try{
            val fila=db.execute(
                "INSERT INTO cotos_app_aperturas(id,idcoto,idpropiedad,idcliente,idmiembro,iddispositivo,puerta,remitente,autorizacion,creado,vence,actualizado) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,UTC_TIMESTAMP(6),UTC_TIMESTAMP(6)+INTERVAL 30 SECOND,UTC_TIMESTAMP(6))",
                listOf(id,coto,propiedad,actual.titular,if(actual.tipo=="MIEMBRO")actual.id else 0L,e.equipoId,e.puerta,jid,autorizacion)
            )
            require(fila.filas==1){"No se confirmó la solicitud. Consulta su resultado antes de repetir."}
        }catch(e:Exception){
            // If a row with this id already belongs to the account, the request counts as sent;
            // otherwise the insert error is rethrown.
            runCatching{resultadoApertura(coto,id)}.getOrNull()?:throw e
        }
        return id
    }

    /**
     * Reads the cached user without revalidating and filters on the same ownership columns as the
     * insert. A PENDIENTE request past its expiry is reported as SIN_RESPUESTA.
     */
    fun resultadoApertura(coto:Long,id:String):ResultadoApertura{
        val sesion=usuario?:error("Inicia sesión para consultar tu solicitud.")
        val fila=db.query(
            "SELECT id,estado,detalle,IF(vence<=UTC_TIMESTAMP(6),1,0) AS vencida FROM cotos_app_aperturas WHERE id=%s AND idcoto=%s AND idcliente=%s AND idmiembro=%s",
            listOf(id,coto,sesion.titular,if(sesion.tipo=="MIEMBRO")sesion.id else 0L)
        ).singleOrNull()?:error("La solicitud no pertenece a tu cuenta.")
        val estado=if(fila.texto("estado")=="PENDIENTE"&&fila.entero("vencida")==1)"SIN_RESPUESTA"else fila.texto("estado")
        return ResultadoApertura(id,estado,fila.texto("detalle"))
    }

    /**
     * Only the titular's PENDIENTE or CONFIRMADA reservations in that area can be cancelled. Any
     * count other than one updated row means the reservation changed, and the call throws.
     */
    fun cancelar(coto: Long, area: Long, id: Long) {
        val actual=coto(coto)
        val fila=db.execute(
            "UPDATE cotos_reservas_areas SET estado='CANCELADA' WHERE id=%s AND idcoto=%s AND idarea=%s AND idcliente=%s AND estado IN ('PENDIENTE','CONFIRMADA')",
            listOf(id,coto,area,actual.titular)
        )
        require(fila.filas==1){"La reserva cambió o ya no se puede cancelar. Actualiza el calendario."}
    }
}

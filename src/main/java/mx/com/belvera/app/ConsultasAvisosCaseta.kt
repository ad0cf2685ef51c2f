package mx.com.belvera.app

import java.time.LocalDate

/**
 * The resident's gatehouse notices in one query: the session is checked again inside it (same
 * key and account as the sign-in), and every row carries the session's columns. The session row
 * is joined to the notices with a LEFT JOIN, so a valid session gives at least one row, with a
 * blank id when there are no notices; an invalid one gives none. A member sees their house and the
 * community-wide notices; a titular, the houses of their account.
 */
internal object ConsultasAvisosCaseta {
    fun preparar(
        miembro: Boolean, id: Long, clave: String, coto: Long, opcionales: Set<String>,
        fecha: LocalDate, periodo: PeriodoAvisos, solicitud: String,
    ): ParametrosSql {
        val sesion = if (miembro)
            "SELECT m.id,m.nombre,'MIEMBRO' AS tipo,m.idcliente_principal AS titular,COALESCE(m.idpropiedad,0) AS propiedad FROM cotos_miembros m JOIN clientes c ON c.id=m.idcliente_principal WHERE m.id=%s AND m.activo=1 AND BINARY LOWER(CONVERT(AES_DECRYPT(m.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 1"
        else
            "SELECT c.id,c.nombre,'TITULAR' AS tipo,c.id AS titular,0 AS propiedad FROM clientes c WHERE c.id=%s AND BINARY LOWER(CONVERT(AES_DECRYPT(c.clave_movil,'YOUR_AES_KEY') USING utf8mb4))=BINARY LOWER(CONVERT(%s USING utf8mb4)) LIMIT 1"
        val parametros = mutableListOf<Any>(id, clave, coto)
        val condicion = when {
            solicitud.isNotBlank() -> { parametros += solicitud; " AND a.solicitud=%s" }
            periodo == PeriodoAvisos.TODOS -> ""
            else -> {
                val inicio = if (periodo == PeriodoAvisos.MES) fecha.withDayOfMonth(1) else fecha
                val fin = if (periodo == PeriodoAvisos.MES) inicio.plusMonths(1) else inicio.plusDays(1)
                parametros.addAll(listOf("$inicio 00:00:00", "$fin 00:00:00"))
                " AND a.creado>=%s AND a.creado<%s"
            }
        }
        val categoria = if ("categoria" in opcionales) "COALESCE(NULLIF(a.categoria,''),IF(a.idpropiedad=0,'GENERALES','VISITAS'))" else "IF(a.idpropiedad=0,'GENERALES','VISITAS')"
        val evento = if ("idevento" in opcionales) "COALESCE(a.idevento,0)" else "0"
        val alias = if ("alias_caseta" in opcionales) "COALESCE(NULLIF(a.alias_caseta,''),'CASETA')" else "'CASETA'"
        return ParametrosSql(
            "SELECT s.id AS sesion_id,s.nombre AS sesion_nombre,s.tipo AS sesion_tipo,s.titular AS sesion_titular,s.propiedad AS sesion_propiedad," +
                "a.id,a.titulo,a.mensaje,DATE_FORMAT(a.creado,'%d/%m/%Y %H:%i') AS creado,a.solicitud,a.idpropiedad,a.idoperador," +
                "$categoria AS categoria,$evento AS idevento,$alias AS alias_caseta,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote,'') AS casa " +
                "FROM ($sesion) s JOIN generales g ON g.id=%s " +
                "LEFT JOIN cotos_caseta_avisos a ON a.idcoto=g.id AND a.creado>=DATE_SUB(NOW(),INTERVAL 30 DAY)$condicion " +
                "AND (a.idpropiedad=0 OR a.idpropiedad IN (SELECT q.id FROM cotos_propiedades q WHERE q.idcoto=g.id AND q.idcliente=s.titular AND q.activo=1 AND (s.propiedad=0 OR q.id=s.propiedad))) " +
                "LEFT JOIN cotos_propiedades p ON p.id=a.idpropiedad AND p.idcoto=a.idcoto " +
                "ORDER BY a.creado DESC,a.id DESC LIMIT 100",
            parametros,
        )
    }
}

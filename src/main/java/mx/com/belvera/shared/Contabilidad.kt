package mx.com.belvera.shared

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

/**
 * The community's accounting summary by month, from the quota movements of its houses. consulta
 * gives the SQL with its values; desde is inclusive and hasta exclusive (yyyy-MM-dd).
 */
object ResumenContableCoto {
    fun consulta(coto: Long, desde: String, hasta: String): Pair<String, List<Any?>> =
        "SELECT DATE_FORMAT(m.periodo,'%Y-%m') AS mes,SUM(m.cuota) AS cuotas,SUM(m.recargos) AS recargos,SUM(m.descuento) AS descuentos," +
            "SUM(m.abono) AS cobrado,SUM(m.cuota+m.recargos-m.descuento-m.abono) AS pendiente,COUNT(DISTINCT m.idpropiedad) AS casas " +
            "FROM cotos_cuotas_movimientos m WHERE m.idcoto=%s AND m.periodo>=%s AND m.periodo<%s GROUP BY DATE_FORMAT(m.periodo,'%Y-%m') ORDER BY mes" to
            listOf(coto, desde, hasta)

    private val columnas = listOf("cuotas" to "Cuotas", "recargos" to "Recargos", "descuentos" to "Descuentos", "cobrado" to "Cobrado", "pendiente" to "Pendiente")

    private fun escapar(texto: String) = texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun html(comunidad: String, meses: List<Map<String, String>>): String {
        val dinero = NumberFormat.getCurrencyInstance(Locale("es", "MX"))
        fun importe(fila: Map<String, String>, campo: String) = fila[campo]?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val filas = meses.joinToString("") { fila ->
            "<tr><td>${escapar(fila["mes"].orEmpty())}</td>" + columnas.joinToString("") { "<td>${dinero.format(importe(fila, it.first))}</td>" } + "</tr>"
        }
        val totales = columnas.joinToString("") { (campo, _) -> "<td><b>${dinero.format(meses.fold(BigDecimal.ZERO) { suma, fila -> suma + importe(fila, campo) })}</b></td>" }
        return "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>Resumen contable</title>" +
            "<style>body{font-family:sans-serif;color:#17211b}table{border-collapse:collapse;width:100%}td,th{border:1px solid #cfd8d2;padding:6px;text-align:right}td:first-child,th:first-child{text-align:left}</style></head><body>" +
            "<h1>${escapar(comunidad)}</h1><h2>Resumen contable</h2>" +
            (if (meses.isEmpty()) "<p>No hay movimientos en este periodo.</p>" else
                "<table><tr><th>Mes</th>${columnas.joinToString("") { "<th>${it.second}</th>" }}</tr>$filas<tr><td><b>Total</b></td>$totales</tr></table>") +
            "</body></html>"
    }
}

/**
 * What the community collected in a period, by means of payment, from the point of sale's sales
 * (current and archived), cancelled tickets aside.
 */
object TransparenciaCoto {
    fun consulta(coto: Long, desde: String, hasta: String): Pair<String, List<Any?>> =
        "SELECT COALESCE(NULLIF(TRIM(v.formapago),''),'OTRO') AS medio,COUNT(DISTINCT v.foliounico) AS operaciones,SUM(v.cantidad*v.preciovendido) AS total " +
            "FROM (SELECT formapago,foliounico,cantidad,preciovendido,fecha,idempresa,ticketcancelado FROM ventas2 " +
            "UNION ALL SELECT formapago,foliounico,cantidad,preciovendido,fecha,idempresa,ticketcancelado FROM ventas2archivo) v " +
            "WHERE v.idempresa=%s AND v.fecha>=%s AND v.fecha<%s AND IFNULL(v.ticketcancelado,0)=0 GROUP BY medio ORDER BY total DESC" to
            listOf(coto, desde, hasta)
}

/**
 * The community's expenses in a period as the office program records them, summed by concept,
 * cancelled ones aside; and the period's fund: what was collected less what was spent.
 */
object GastosCoto {
    fun consulta(coto: Long, desde: String, hasta: String): Pair<String, List<Any?>> =
        "SELECT concepto,SUM(importe) AS total FROM gastos WHERE idempresa=%s AND fecha>=%s AND fecha<%s AND IFNULL(cancelado,0)=0 GROUP BY concepto ORDER BY total DESC" to
            listOf(coto, desde, hasta)

    private fun suma(filas: List<Map<String, String>>) = filas.fold(BigDecimal.ZERO) { suma, fila -> suma + (fila["total"]?.toBigDecimalOrNull() ?: BigDecimal.ZERO) }

    fun fondo(cobros: List<Map<String, String>>, gastos: List<Map<String, String>>): BigDecimal = suma(cobros) - suma(gastos)
}

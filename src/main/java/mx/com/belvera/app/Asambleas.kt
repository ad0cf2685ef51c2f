/*
 * Stores and shows a community's assemblies. The repository creates its four tables whenever a
 * session is checked, reads assemblies with attendance counts and per-point vote tallies, and
 * writes new assemblies, closings, votes and attendance, each limited to the community id it was
 * built with. PantallaAsambleas loads the list and every assembly's points in the background
 * through tarea, draws one card per assembly, and reloads everything through cargar after each
 * vote, attendance, closing or creation. Every public repository method except administracion
 * calls sesion first, so validar runs before any query.
 */
package mx.com.belvera.app

import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import java.security.MessageDigest
import mx.com.belvera.shared.Usuario

/**
 * Assemblies with their call, their points, the residents' votes and attendance, in tables the
 * app creates. Each vote carries the SHA-256 of the voter's key with what was voted, as passes
 * and door requests do; one vote per person and point, and none once the assembly is closed.
 */
class AsambleasRepository(private val db: CotoSql, private val coto: Long, private val validar: () -> Usuario, private val clave: () -> String) {
    companion object {
        /**
         * The keys are the values stored in the voto column and counted by the SUM expressions in
         * puntos. The values are the labels for the buttons and results, and the linked map's
         * insertion order sets the order of the vote buttons.
         */
        val votos = linkedMapOf("FAVOR" to "A favor", "CONTRA" to "En contra", "ABSTENCION" to "Abstención")
    }

    /**
     * Validation runs before the CREATE TABLE statements, so a failed check stops before any SQL
     * runs. The statements run again on every call. The primary keys on votes and attendance
     * (point or assembly, tipo, idpersona) allow one row per person.
     */
    private fun sesion(): Usuario {
        val u = validar()
        listOf(
            "CREATE TABLE IF NOT EXISTS cotos_asambleas(id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,idcoto bigint NOT NULL,titulo varchar(150) NOT NULL,convocatoria text NOT NULL,fecha varchar(40) NOT NULL,estado varchar(10) NOT NULL DEFAULT 'ABIERTA',creado datetime NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
            "CREATE TABLE IF NOT EXISTS cotos_asambleas_puntos(id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,idasamblea bigint NOT NULL,orden int NOT NULL,texto varchar(250) NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
            "CREATE TABLE IF NOT EXISTS cotos_asambleas_votos(idpunto bigint NOT NULL,tipo varchar(10) NOT NULL,idpersona bigint NOT NULL,voto varchar(10) NOT NULL,autorizacion char(64) NOT NULL,creado datetime NOT NULL,PRIMARY KEY(idpunto,tipo,idpersona)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
            "CREATE TABLE IF NOT EXISTS cotos_asambleas_asistencia(idasamblea bigint NOT NULL,tipo varchar(10) NOT NULL,idpersona bigint NOT NULL,nombre varchar(150) NOT NULL,registrado datetime NOT NULL,PRIMARY KEY(idasamblea,tipo,idpersona)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
        ).forEach { db.execute(it) }
        return u
    }

    /**
     * Calls validar directly, not sesion, so it creates no tables.
     */
    fun administracion() = validar().tipo == "ADMIN"

    /**
     * asistentes counts every attendance row of the assembly. asisto counts only this user's row
     * by tipo and id, so the primary key keeps it at 0 or 1. Only the 50 newest assemblies by id
     * are returned.
     */
    fun lista(): List<Map<String, Any?>> {
        val u = sesion()
        return db.query(
            "SELECT a.id,a.titulo,a.convocatoria,a.fecha,a.estado,(SELECT COUNT(*) FROM cotos_asambleas_asistencia s WHERE s.idasamblea=a.id) AS asistentes," +
                "(SELECT COUNT(*) FROM cotos_asambleas_asistencia s WHERE s.idasamblea=a.id AND s.tipo=%s AND s.idpersona=%s) AS asisto FROM cotos_asambleas a WHERE a.idcoto=%s ORDER BY a.id DESC LIMIT 50",
            listOf(u.tipo, u.id, coto),
        )
    }

    /**
     * The LEFT JOIN keeps points that have no votes; for those points the SUMs are NULL rather
     * than 0. mio picks this user's vote through MAX over the IF, because the key allows at most
     * one match, and it is NULL if the user has not voted. For example, votes FAVOR, FAVOR, CONTRA
     * give favor 2, contra 1 and abstencion NULL.
     */
    fun puntos(asamblea: Long): List<Map<String, Any?>> {
        val u = sesion()
        return db.query(
            "SELECT p.id,p.orden,p.texto,SUM(v.voto='FAVOR') AS favor,SUM(v.voto='CONTRA') AS contra,SUM(v.voto='ABSTENCION') AS abstencion," +
                "MAX(IF(v.tipo=%s AND v.idpersona=%s,v.voto,NULL)) AS mio FROM cotos_asambleas_puntos p JOIN cotos_asambleas a ON a.id=p.idasamblea AND a.idcoto=%s " +
                "LEFT JOIN cotos_asambleas_votos v ON v.idpunto=p.id WHERE p.idasamblea=%s GROUP BY p.id,p.orden,p.texto ORDER BY p.orden",
            listOf(u.tipo, u.id, coto, asamblea),
        )
    }

    fun crear(titulo: String, convocatoria: String, fecha: String, puntos: List<String>): Long {
        // Only the ADMIN tipo may convene an assembly, and sesion runs before this check.
        require(sesion().tipo == "ADMIN") { "Solo la administración convoca asambleas." }
        // Points are trimmed and blank ones dropped, so the pieces "a", " ", "b" give two points.
        // The title must be 3 to 150 characters after trimming.
        val textos = puntos.map { it.trim() }.filter { it.isNotEmpty() }
        require(titulo.trim().length in 3..150 && textos.isNotEmpty()) { "Escribe el título y al menos un punto." }
        val id = db.execute(
            "INSERT INTO cotos_asambleas(idcoto,titulo,convocatoria,fecha,creado) VALUES(%s,%s,%s,%s,UTC_TIMESTAMP())", listOf(coto, titulo.trim(), convocatoria.trim(), fecha.trim()),
        ).insertID
        // The assembly is inserted first because its insertID becomes each point's idasamblea.
        // Points are numbered from 1 in the order given and cut to 250 characters to fit the
        // column.
        textos.forEachIndexed { i, texto -> db.execute("INSERT INTO cotos_asambleas_puntos(idasamblea,orden,texto) VALUES(%s,%s,%s)", listOf(id, i + 1, texto.take(250))) }
        return id
    }

    fun cerrar(asamblea: Long) {
        require(sesion().tipo == "ADMIN") { "Solo la administración cierra asambleas." }
        // Because of the idcoto condition, an unknown id, another community's id or an already
        // closed assembly changes no rows and raises no error.
        db.execute("UPDATE cotos_asambleas SET estado='CERRADA' WHERE id=%s AND idcoto=%s", listOf(asamblea, coto))
    }

    /**
     * For a missing assembly or one from another community, singleOrNull gives null, so the result
     * is false and callers reject it the same way as a closed assembly.
     */
    private fun abierta(asamblea: Long) =
        db.query("SELECT estado FROM cotos_asambleas WHERE id=%s AND idcoto=%s", listOf(asamblea, coto)).singleOrNull()?.texto("estado") == "ABIERTA"

    fun votar(punto: Long, voto: String) {
        val u = sesion()
        // Administration accounts are refused, and the screen likewise shows vote buttons only to
        // non-admins.
        require(u.tipo != "ADMIN") { "Votan los residentes." }
        require(voto in votos) { "Elige tu voto." }
        // Finds the point's assembly within this community. An unknown point fails through error
        // (IllegalStateException), while the require checks throw IllegalArgumentException.
        val asamblea = db.query(
            "SELECT p.idasamblea FROM cotos_asambleas_puntos p JOIN cotos_asambleas a ON a.id=p.idasamblea WHERE p.id=%s AND a.idcoto=%s", listOf(punto, coto),
        ).singleOrNull()?.texto("idasamblea")?.toLong() ?: error("El punto no existe.")
        // The open state is checked through the point's assembly, so voting on any point of a
        // closed assembly is refused.
        require(abierta(asamblea)) { "La votación de esta asamblea ya cerró." }
        // Hashes the lowercased key, point, tipo, id and vote joined by colons, then writes the
        // digest as 64 lowercase hex characters to fit the char(64) column. For example, point 7,
        // id 15 and FAVOR hash "<key>:7:<tipo>:15:FAVOR".
        val autorizacion = MessageDigest.getInstance("SHA-256").digest("${clave().lowercase()}:$punto:${u.tipo}:${u.id}:$voto".toByteArray()).joinToString("") { "%02x".format(it) }
        // Because the primary key is (idpunto, tipo, idpersona), a second vote by the same person
        // replaces the first, with a new hash and time, instead of adding a row.
        db.execute(
            "INSERT INTO cotos_asambleas_votos(idpunto,tipo,idpersona,voto,autorizacion,creado) VALUES(%s,%s,%s,%s,%s,UTC_TIMESTAMP()) " +
                "ON DUPLICATE KEY UPDATE voto=VALUES(voto),autorizacion=VALUES(autorizacion),creado=VALUES(creado)",
            listOf(punto, u.tipo, u.id, voto, autorizacion),
        )
    }

    fun asistir(asamblea: Long) {
        val u = sesion()
        // A missing or closed assembly is rejected the same way.
        require(abierta(asamblea)) { "La asamblea ya cerró." }
        // INSERT IGNORE turns a repeated registration into a no-op instead of a key error. The
        // stored name is the session's name at the time of registering.
        db.execute(
            "INSERT IGNORE INTO cotos_asambleas_asistencia(idasamblea,tipo,idpersona,nombre,registrado) VALUES(%s,%s,%s,%s,UTC_TIMESTAMP())", listOf(asamblea, u.tipo, u.id, u.nombre),
        )
    }
}

/**
 * "Asambleas y votaciones": the calls with their points; residents vote and register their
 * attendance, the administration convenes and closes.
 */
class PantallaAsambleas(activity: ComponentActivity, private val repo: AsambleasRepository) : PantallaCompleta(activity, {}, {}) {
    fun mostrar() {
        // Opens the frame first, then fills it through cargar.
        abrir("Asambleas y votaciones") {}
        cargar()
    }

    // The background part fetches the admin flag, the assemblies and one puntos query per
    // assembly. The callback removes every view and rebuilds the whole list, and every action
    // button calls cargar again when its task finishes.
    private fun cargar(): Unit = tarea({ repo.administracion() to repo.lista().map { it to repo.puntos(texto(it, "id").toLong()) } }) { (admin, asambleas) ->
        lista.removeAllViews()
        // Only the administration sees the button for a new assembly.
        if (admin) Ui.item(lista, Ui.button(activity, "Nueva asamblea", true) { nueva() }, 12)
        asambleas.forEach { (a, puntos) ->
            val id = texto(a, "id").toLong()
            // Any estado other than ABIERTA is shown as closed and gets no action buttons.
            val abierta = texto(a, "estado") == "ABIERTA"
            val tarjeta = Ui.card(activity)
            tarjeta.addView(Ui.text(activity, texto(a, "titulo"), 19f, Ui.ink, true))
            Ui.item(tarjeta, Ui.text(activity, "${texto(a, "fecha")} · ${if (abierta) "Votación abierta" else "Cerrada"} · ${texto(a, "asistentes")} asistente(s)", 13f, Ui.green, true), 4)
            Ui.item(tarjeta, Ui.text(activity, texto(a, "convocatoria"), 15f, Ui.muted), 6)
            puntos.forEach { p ->
                Ui.item(tarjeta, Ui.text(activity, "${texto(p, "orden")}. ${texto(p, "texto")}", 16f, Ui.ink, true), 12)
                // Turns the stored key, such as CONTRA, into its label. A value that is not a key
                // gives null, so no "Tu voto" part is shown.
                val mio = AsambleasRepository.votos[texto(p, "mio")]
                Ui.item(tarjeta, Ui.text(activity, "A favor ${entero(p, "favor")} · En contra ${entero(p, "contra")} · Abstención ${entero(p, "abstencion")}${mio?.let { " · Tu voto: $it" }.orEmpty()}", 13f, Ui.muted), 4)
                if (abierta && !admin) {
                    val fila = Ui.row(activity)
                    // The third argument is false only for the button of the vote already cast.
                    // Width 0 with weight 1 splits the row into three equal columns.
                    AsambleasRepository.votos.forEach { (voto, etiqueta) ->
                        fila.addView(Ui.button(activity, etiqueta, voto != texto(p, "mio")) { tarea({ repo.votar(texto(p, "id").toLong(), voto) }) { cargar() } }, LinearLayout.LayoutParams(0, -2, 1f))
                    }
                    Ui.item(tarjeta, fila, 6)
                }
            }
            // Shown only while asisto is 0, so the button disappears once attendance is
            // registered.
            if (abierta && !admin && entero(a, "asisto") == 0) Ui.item(tarjeta, Ui.button(activity, "Registrar asistencia", true) { tarea({ repo.asistir(id) }) { cargar() } }, 12)
            // Closing is offered only to the administration, and only on open assemblies.
            if (abierta && admin) Ui.item(tarjeta, Ui.button(activity, "Cerrar votación", true) { tarea({ repo.cerrar(id) }) { cargar() } }, 8)
            Ui.item(lista, tarjeta, 12)
        }
        // Message shown when the query returned no assemblies.
        if (asambleas.isEmpty()) Ui.item(lista, Ui.text(activity, "No hay asambleas convocadas.", 15f, Ui.muted), 12)
    }

    private fun nueva() {
        val formulario = Ui.col(activity).apply { setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), Ui.dp(activity, 8)) }
        val titulo = campo(formulario, "Título", "")
        val fecha = campo(formulario, "Fecha y lugar", "")
        val convocatoria = campo(formulario, "Convocatoria", "")
        val puntos = campo(formulario, "Puntos a votar, separados por punto y coma", "")
        formulario("Nueva asamblea", formulario) {
            // The points field is split on semicolons, so "Cuotas; Obras;" gives three pieces, and
            // crear drops the empty last one.
            tarea({ repo.crear(titulo.text.toString(), convocatoria.text.toString(), fecha.text.toString(), puntos.text.toString().split(';')) }) { cargar() }
        }
    }
}

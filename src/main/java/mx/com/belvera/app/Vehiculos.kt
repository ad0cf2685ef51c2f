/*
 * Stores each house's vehicles and shows them on a full screen. Every public repository call first
 * runs sesion, which checks the user and ensures the table exists. casas lists the houses the user
 * may see; lista returns only vehicles on those houses; guardar accepts a house or vehicle only if
 * it appears in those results. The screen runs repository calls through tarea and handles each
 * result in a callback. Saving reloads the list, and opening the form loads the houses first.
 */
package mx.com.belvera.app

import androidx.activity.ComponentActivity
import mx.com.belvera.shared.Usuario

/**
 * The vehicles of the houses, in cotos_vehiculos, which the app creates: plate, description and
 * photo. A titular reaches their houses; the administration, all of them.
 */
class VehiculosRepository(private val db: CotoSql, private val coto: Long, private val validar: () -> Usuario) {
    private fun sesion(): Usuario {
        val u = validar()
        // The role is checked before the CREATE TABLE, so a rejected user never runs the DDL.
        require(u.tipo == "TITULAR" || u.tipo == "ADMIN") { "Solo el titular o la administración pueden consultar los vehículos." }
        // IF NOT EXISTS makes this a no-op after the first call. On a fresh database, the first
        // call by a permitted user creates the table.
        db.execute(
            "CREATE TABLE IF NOT EXISTS cotos_vehiculos(id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,idcoto bigint NOT NULL,idpropiedad bigint NOT NULL," +
                "placa varchar(12) NOT NULL,descripcion varchar(150) NOT NULL,foto mediumblob NULL,actualizado datetime NOT NULL,KEY(idcoto,idpropiedad)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
        )
        return u
    }

    /**
     * The label falls back to lote when numero_casa is blank: ' ' trims to '', NULLIF turns it
     * into NULL, and COALESCE picks lote.
     */
    private fun casas(u: Usuario) = casasVisibles(u, coto).let { (filtro, valores) ->
        db.query("SELECT p.id,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS casa FROM cotos_propiedades p WHERE $filtro ORDER BY casa", valores)
    }

    fun casas() = casas(sesion())

    fun lista(): List<Map<String, Any?>> {
        val ids = casas().map { texto(it, "id").toLong() }
        // With no houses, the IN list would be empty and the SQL invalid, so the method returns an
        // empty list without querying.
        if (ids.isEmpty()) return emptyList()
        // One %s per id, after coto's: ids [4, 9] give "IN (%s,%s)" with values [coto, 4, 9]. A
        // missing photo comes back as ''.
        return db.query(
            "SELECT v.id,v.placa,v.descripcion,v.idpropiedad,COALESCE(NULLIF(TRIM(p.numero_casa),''),p.lote) AS casa,COALESCE(TO_BASE64(v.foto),'') AS foto " +
                "FROM cotos_vehiculos v JOIN cotos_propiedades p ON p.id=v.idpropiedad WHERE v.idcoto=%s AND v.idpropiedad IN (${ids.joinToString(",") { "%s" }}) ORDER BY casa,v.placa",
            listOf<Any?>(coto) + ids,
        )
    }

    fun guardar(id: Long?, placa: String, descripcion: String, casa: Long, foto: ByteArray?) {
        val limpia = placa.trim().uppercase()
        // After trimming and upper-casing, the plate must be 3 to 12 characters, which fits
        // varchar(12). It must start and end with a letter or digit, with spaces or hyphens
        // allowed only inside: " abc-123 " becomes "ABC-123" and passes, while "A-" fails.
        require(Regex("[A-Z0-9][A-Z0-9 -]{1,10}[A-Z0-9]").matches(limpia)) { "Escribe las placas del vehículo." }
        require(descripcion.trim().length <= 150)
        // A house id of 0, which the form sends when nothing is chosen, is never a listed house
        // and fails here.
        require(casas().any { texto(it, "id").toLong() == casa }) { "Elige una casa de tu cuenta." }
        if (id == null) db.execute(
            "INSERT INTO cotos_vehiculos(idcoto,idpropiedad,placa,descripcion,foto,actualizado) VALUES(%s,%s,%s,%s,%s,UTC_TIMESTAMP())",
            listOf(coto, casa, limpia, descripcion.trim(), foto),
        ) else {
            // Editing requires the vehicle to appear in lista, which covers only the user's
            // houses. The UPDATE then also restricts the row to this coto.
            require(lista().any { texto(it, "id").toLong() == id }) { "Este vehículo no pertenece a tus casas." }
            // COALESCE keeps the stored photo when foto is null, so saving without a new picture
            // does not erase it.
            db.execute(
                "UPDATE cotos_vehiculos SET idpropiedad=%s,placa=%s,descripcion=%s,foto=COALESCE(%s,foto),actualizado=UTC_TIMESTAMP() WHERE id=%s AND idcoto=%s",
                listOf(casa, limpia, descripcion.trim(), foto, id, coto),
            )
        }
    }
}

class PantallaVehiculos(
    activity: ComponentActivity, private val repo: VehiculosRepository, camara: () -> Unit, galeria: () -> Unit,
) : PantallaCompleta(activity, camara, galeria) {
    fun mostrar() {
        abrir("Vehículos") { Ui.item(this, Ui.button(activity, "Agregar vehículo") { editar(null) }, 12) }
        cargar()
    }

    /**
     * cargar and editar call each other, and Kotlin needs an explicit return type on recursive
     * expression-bodied functions.
     */
    private fun cargar(): Unit = tarea({ repo.lista() }) { filas ->
        lista.removeAllViews()
        filas.forEach { v -> tarjeta(texto(v, "placa"), "${texto(v, "descripcion")} · Casa ${texto(v, "casa")}", texto(v, "foto")) { editar(v) } }
        if (filas.isEmpty()) Ui.item(lista, Ui.text(activity, "No hay vehículos registrados.", 15f, Ui.muted), 12)
    }

    private fun editar(v: Map<String, Any?>?): Unit = tarea({ repo.casas() }) { casas ->
        val formulario = Ui.col(activity).apply { setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), Ui.dp(activity, 8)) }
        val placa = campo(formulario, "Placas", v?.let { texto(it, "placa") }.orEmpty())
        val descripcion = campo(formulario, "Marca, modelo y color", v?.let { texto(it, "descripcion") }.orEmpty())
        val casa = selector(formulario, casas.map { "Casa ${texto(it, "casa")}" }, casas.indexOfFirst { texto(it, "id") == v?.let { f -> texto(f, "idpropiedad") } })
        campoFoto(formulario)
        formulario(if (v == null) "Agregar vehículo" else "Editar vehículo", formulario) {
            // If no position maps to a house, the id becomes 0L, which guardar rejects with its
            // house message.
            val elegida = casas.getOrNull(casa.selectedItemPosition)?.let { texto(it, "id").toLong() } ?: 0L
            val imagen = foto
            tarea({ repo.guardar(v?.let { texto(it, "id").toLong() }, placa.text.toString(), descripcion.text.toString(), elegida, imagen) }) { cargar() }
        }
    }
}

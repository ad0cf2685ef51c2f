package mx.com.belvera.app

import android.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import mx.com.belvera.shared.Area
import mx.com.belvera.shared.Coto
import mx.com.belvera.shared.CotoRules
import mx.com.belvera.shared.HorarioReserva
import mx.com.belvera.shared.HorariosReserva
import mx.com.belvera.shared.Propiedad
import mx.com.belvera.shared.Reserva

class MainActivity : ComponentActivity() {

    private var repo: CotoRepository? = null
    private var elegido: Coto? = null
    private var demo = false

    private var propiedades: List<Propiedad> = emptyList()
    private var reservas: List<Reserva> = emptyList()
    private var accesosQr: List<AccesoQr> = emptyList()

    private lateinit var body: LinearLayout
    private val bonito = DateTimeFormatter.ofPattern("d 'de' MMMM, yyyy", Locale("es", "MX"))

    private fun openQr() {
        val coto = elegido ?: run { notice("Datos de la comunidad pendientes","La conexión está establecida, pero aún no se han cargado los datos de la comunidad. Vuelve a entrar o consulta a la administración."); return }
        if(demo){ notice("Conecta tu comunidad","Los pases requieren una conexión real con tu comunidad."); return }
        // Both lists are loaded before the form is built, because qrForm reads propiedades and
        // accesosQr directly. Demo mode returns before any repository call.
        job("Preparando invitación…",{Pair(repo!!.propiedades(coto.id),repo!!.accesosQr(coto.id))}){(p,a)->propiedades=p;accesosQr=a;qrForm()}
    }
    private fun qrForm() {
        screen("qr", "Una visita, bien recibida", "Prepara un QR temporal para tu invitado.")
        Ui.item(body,Ui.button(this,"Mis invitaciones",true){misPases()},16)
        note("El pase se activa cuando el acceso confirma el registro. La computadora de la comunidad debe estar encendida.")
        val name = Ui.input(this,"Nombre del invitado"); val phone = Ui.input(this,"Teléfono (opcional)",true)
        label("TU INVITADO"); Ui.item(body,name,8); Ui.item(body,phone)
        // Spinner positions line up with propiedades, so the selected position indexes the list at
        // submit. A blank numeroCasa shows the property id instead.
        val prop = SelectorTarjetas(this); prop.adapter=ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,propiedades.map{"Casa ${it.numeroCasa.ifBlank{it.id.toString()}}"})
        label("CASA QUE INVITA"); Ui.item(body,prop,8,d(54))
        var acceso = accesosQr.firstOrNull(); label("ACCESO VÁLIDO DEL PASE")
        val accessButton = Ui.button(this,"✓ ${acceso?.nombre ?: "Seleccionar acceso"}",true){}
        val validity = Ui.text(this,"Válido únicamente en: ${acceso?.nombre ?: "Sin acceso disponible"}",15f,Ui.ink)
        // indexOf gives -1 when no acceso is set, so no option starts checked.
        accessButton.setOnClickListener { DialogoTarjetas(this).setTitle("Elige un solo acceso").opcionesTarjetas(accesosQr.map{it.nombre}.toTypedArray(), accesosQr.indexOf(acceso)) { dialog, which ->
            acceso = accesosQr[which]; accessButton.text = "✓ ${acceso!!.nombre}"; validity.text = "Válido únicamente en: ${acceso!!.nombre}"; dialog.dismiss()
        }.setNegativeButton("Volver",null).show() }
        Ui.item(body,accessButton,8); Ui.item(body,validity,8)
        val modes = RadioGroup(this); val hours = OpcionTarjeta(this).apply{text="Durante un número de horas"; id=View.generateViewId()}; val range = OpcionTarjeta(this).apply{text="Entre dos fechas y horas"; id=View.generateViewId()}
        modes.addView(hours); modes.addView(range); modes.check(hours.id); Ui.item(body,modes)
        val time = Ui.input(this,"Horas de vigencia",true).apply{setText("4")}; Ui.item(body,time)
        // Picker defaults are in the coto's zone, cut to the minute, with end four hours later to
        // match the preset "4".
        var start = LocalDateTime.now(zonaCoto()).withSecond(0).withNano(0); var end = start.plusHours(4)
        val startButton = Ui.button(this,"Desde: ${formatTime(start)}",true){}; val endButton = Ui.button(this,"Hasta: ${formatTime(end)}",true){}
        startButton.setOnClickListener{pickTime(start){start=it;startButton.text="Desde: ${formatTime(it)}"}}; endButton.setOnClickListener{pickTime(end){end=it;endButton.text="Hasta: ${formatTime(it)}"}}
        Ui.item(body,startButton); Ui.item(body,endButton); startButton.visibility = View.GONE; endButton.visibility = View.GONE
        modes.setOnCheckedChangeListener { _, id -> val manual=id!=hours.id; time.visibility = if(manual) View.GONE else View.VISIBLE; startButton.visibility=if(manual) View.VISIBLE else View.GONE; endButton.visibility=startButton.visibility }
        Ui.item(body,Ui.button(this,"Generar pase QR"){
            val nombre=name.text.toString().trim(); val property=propiedades.getOrNull(prop.selectedItemPosition)
            // The name is trimmed first, so a name of only spaces fails the 2..180 check.
            if(nombre.length !in 2..180){name.error="Escribe el nombre del invitado";return@button}
            if(property==null){notice("Falta una propiedad","Solicita a la administración que vincule tu cuenta con una propiedad.");return@button}
            try{
                // Hours mode ignores the picker values and restarts from now at submit.
                // Non-numeric input becomes 0, and validarHoras decides whether that is accepted.
                if(modes.checkedRadioButtonId==hours.id){val h=time.text.toString().toIntOrNull()?:0; CotoRules.validarHoras(h); start=LocalDateTime.now(zonaCoto()).withSecond(0).withNano(0); end=start.plusHours(h.toLong())}
                require(end>start){"El vencimiento debe ser posterior al inicio."}
                require(end>LocalDateTime.now(zonaCoto())){"El vencimiento debe estar en el futuro."}
                // Both ends must fall within the years 2000 to 2037.
                require(start.year>=2000&&end.year<=2037){"Para esta integración utiliza fechas hasta 2037."}
                val exit=acceso ?: error("La administración debe registrar un acceso para tu comunidad.")
                // A fresh pass id is drawn on every tap, so two taps create two passes.
                val idPase=UUID.randomUUID().toString()
                job("Guardando y activando tu pase…",{repo!!.createPass(idPase,PaseQr(repo!!.newId(),elegido!!.id,nombre,phone.text.toString().trim().ifBlank{null},property.id,exit.id,"cuenta_procable",end.toOffsetFixed()),PaseInicial(repo!!.newId(),idPase,"CPN","v3",start.toOffsetFixed(),end.toOffsetFixed()))}){verPase(it)}
            }catch(error:Exception){notice("Revisa la vigencia",error.message?:"Datos inválidos")}
        },24)
        note("Zona horaria del coto: ${zonaCoto().id}. Vigencia máxima: 30 días desde hoy. El QR corresponde al acceso seleccionado.")
    }

    companion object {
        private fun reservationSelector(root: LinearLayout, host: MainActivity, caption: String, options: List<Int>): Spinner {
            Ui.item(root, Ui.text(host, caption, 14f, Ui.ink, true), 8)
            return SelectorTarjetas(host).apply {
                adapter = ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, options.map(HorariosReserva::texto))
                Ui.item(root, this, 4, host.d(48))
            }
        }

        private fun reservationConfirm(start: Spinner?, slot: HorarioReserva, end: Spinner?, host: MainActivity, space: SelectorTarjetas, form: AlertDialog, area: Area, date: LocalDate, options: List<Int>, coto: Coto, root: View) {
            // A null selector means the slot's own bounds are used, which reserves the whole slot.
            val start = start?.let { options[it.selectedItemPosition] } ?: slot.abre
            // End position 0 maps to options[1], so the end can never be the first option. An end
            // spinner holding every option would throw on its last item.
            val end = end?.let { options[it.selectedItemPosition + 1] } ?: slot.cierra
            // With no property selected, this returns without any notice.
            val property = host.propiedades.getOrNull(space.selectedItemPosition) ?: return
            try {
                HorariosReserva.validar(slot, start, end)
            } catch (error: Exception) {
                host.notice("Revisa el horario", error.message ?: "")
                return
            }
            // A reservation on the same date blocks it when its state blocks. If either side is
            // not hourly, the whole day conflicts; otherwise only an overlapping range does.
            val occupied = host.reservas.any { reservation ->
                reservation.fecha == date.toString() &&
                    CotoRules.bloquea(reservation.estado) &&
                    (!reservation.porHoras || !slot.porHoras || HorariosReserva.cruza(start, end, reservation.inicio, reservation.fin))
            }
            if (occupied) {
                host.notice("Horario ocupado", "Elige otro horario o día.")
                return
            }
            // The form closes only after every check passes, so a rejected time leaves it open for
            // correction.
            form.dismiss()
            // The id is fixed before confirmation, so the job always sends this value. With the
            // dashes removed it is 32 hex characters.
            val id = UUID.randomUUID().toString().replace("-", "")
            host.confirm(
                "Confirmar reserva",
                "${area.nombre}\n${date.format(host.bonito)}\nCasa ${property.numeroCasa.ifBlank{property.id.toString()}}\n${HorariosReserva.texto(start)} a ${HorariosReserva.texto(end)}",
                "Continuar",
            ) {
                host.job(
                    "Registrando reserva…",
                    { host.repo!!.reservar(coto.id, area.id, property.id, date.toString(), start, end, id) },
                ) {
                    host.loadMonth()
                    Toast.makeText(host, "Reserva registrada", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}

#!/usr/bin/python3
# Stand-in for the gatehouse computer, a host that commands the access controllers. It logs into
# the messaging service as the account that generalescaja.loginchat names and does the host's part
# in the community's database: it answers greetings, decides each door request and activates each
# guest pass by recomputing its authorization hash from the stored key, and records emergencies it
# is told of. setup.sh makes its account (password CLAVE_CUENTA). Every message it receives goes to stubs/run/caseta.log.
import hashlib, logging, secrets, sys
import pymysql, slixmpp

BASE = dict(host='127.0.0.1', user='belvera', password='encinos-2026', database='belvera_coto', charset='utf8mb4', autocommit=True)
CLAVE_CUENTA = 'caseta-encinos'
registro = open(sys.argv[1] + '/caseta.log', 'a', buffering=1)


def consulta(sql, *valores):
    with pymysql.connect(**BASE) as conexion, conexion.cursor(pymysql.cursors.DictCursor) as cursor:
        cursor.execute(sql, valores)
        return cursor.fetchall()


def clave(idcliente, idmiembro):
    if idmiembro:
        filas = consulta("SELECT CONVERT(AES_DECRYPT(clave_movil,'YOUR_AES_KEY') USING utf8mb4) AS clave FROM cotos_miembros WHERE id=%s AND idcliente_principal=%s AND activo=1", idmiembro, idcliente)
    else:
        filas = consulta("SELECT CONVERT(AES_DECRYPT(clave_movil,'YOUR_AES_KEY') USING utf8mb4) AS clave FROM clientes WHERE id=%s", idcliente)
    return (filas[0]['clave'] or '') if filas else None


def sha(texto):
    return hashlib.sha256(texto.encode()).hexdigest()


def apertura(id, remitente):
    filas = consulta("SELECT *, vence<=UTC_TIMESTAMP(6) AS vencida FROM cotos_app_aperturas WHERE id=%s AND estado='PENDIENTE'", id)
    if not filas:
        return
    a = filas[0]
    pin = clave(a['idcliente'], a['idmiembro'])
    esperado = pin is not None and sha(f"{pin.lower()}:{a['id']}:{a['remitente']}:{a['idcoto']}:{a['idpropiedad']}:{a['iddispositivo']}:{a['puerta']}")
    if a['vencida']:
        estado, detalle = 'DENEGADA', 'La solicitud llegó vencida; no se abrió el acceso.'
    elif remitente != a['remitente'] or esperado != a['autorizacion']:
        estado, detalle = 'DENEGADA', 'La autorización de la solicitud no es válida; no se abrió el acceso.'
    else:
        estado, detalle = 'ACEPTADA', 'El equipo recibió la orden de abrir la puerta %s.' % a['puerta']
    consulta("UPDATE cotos_app_aperturas SET estado=%s, detalle=%s, actualizado=UTC_TIMESTAMP(6) WHERE id=%s", estado, detalle, id)


def pase(id, remitente):
    filas = consulta("SELECT * FROM cotos_pases_qr WHERE id=%s AND estado='PENDIENTE'", id)
    if not filas:
        return
    p = filas[0]
    pin = clave(p['idcliente'], p['idmiembro'])
    if pin is not None and remitente == p['remitente'] and sha(f"{pin.lower()}:{p['id']}:{p['remitente']}") == p['autorizacion']:
        consulta("UPDATE cotos_pases_qr SET estado='ACTIVO', qr=%s, detalle='', pin_manual=AES_ENCRYPT(%s,'YOUR_AES_KEY'), pin_manual_confirmado=1 WHERE id=%s",
                 'BVPASE:%s:%s' % (id, secrets.token_hex(8)), '%06d' % secrets.randbelow(1000000), id)
    else:
        consulta("UPDATE cotos_pases_qr SET estado='ERROR', detalle='La autorización del pase no es válida.' WHERE id=%s", id)


def emergencia(coto, id):
    if consulta("SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='cotos_emergencias'"):
        consulta("UPDATE cotos_emergencias SET recibida_caseta=UTC_TIMESTAMP() WHERE id=%s AND idcoto=%s", id, coto)


class Caseta(slixmpp.ClientXMPP):
    def __init__(self, jid):
        super().__init__(jid, CLAVE_CUENTA)
        self.add_event_handler('session_start', lambda _: self.send_presence())
        self.add_event_handler('message', self.mensaje)

    def mensaje(self, m):
        cuerpo, remitente = m['body'], m['from'].bare
        registro.write('%s %s\n' % (remitente, cuerpo))
        try:
            if cuerpo.startswith('#ec-coto-saludo:'):
                self.send_message(mto=m['from'], mbody='#ec-coto-saludo-ok:' + cuerpo.split(':', 1)[1], mtype='chat')
            elif cuerpo.startswith('#ec-coto-apertura:'):
                apertura(cuerpo.split(':', 1)[1], remitente)
            elif cuerpo.startswith('#ec-coto-pase:'):
                pase(cuerpo.split(':', 1)[1], remitente)
            elif cuerpo.startswith('#ec-coto-emergencia:'):
                _, coto, id = cuerpo.split(':')
                emergencia(coto, id)
        except Exception as error:
            registro.write('error %s\n' % error)


logging.basicConfig(level=logging.WARNING)
login = consulta("SELECT TRIM(loginchat) AS login FROM generalescaja WHERE TRIM(COALESCE(loginchat,''))<>'' ORDER BY id LIMIT 1")[0]['login'].lower()
caseta = Caseta(login + '@mensajeria.example')
caseta.ca_certs = sys.argv[1] + '/ca.pem'
caseta.connect(('127.0.0.1', 5222))
caseta.process(forever=True)

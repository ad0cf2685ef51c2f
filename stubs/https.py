#!/usr/bin/env python3
# HTTPS stand-ins for the servers BelveRa calls that can't be had here, on this machine's port 443
# (the *.example names point here through /etc/hosts). The activation server is a licence server:
# it refuses every connection code. The app store publishes the version given in stubs/run/tienda.json
# (the installed one when that file is absent). The call relay's credentials service (enlace.example)
# gives time-limited TURN credentials in the usual REST form: user "<expiry>:<name>", key the
# Base64 HMAC-SHA1 of it with the relay's secret.
import base64, hashlib, hmac, json, secrets, ssl, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SECRETO_TURN = secrets.token_bytes(32)

class Atender(BaseHTTPRequestHandler):
    def responder(self, estado, datos):
        cuerpo = json.dumps(datos).encode()
        self.send_response(estado)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)

    def do_POST(self):
        largo = int(self.headers.get('Content-Length') or 0)
        peticion = json.loads(self.rfile.read(largo) or b'{}')
        host = (self.headers.get('Host') or '').split(':')[0]
        if host == 'activacion.example' and self.path == '/api/conexion':
            return self.responder(403, {'ok': False, 'mensaje': 'El código %s no está activo. Solicita uno nuevo a la administración.' % peticion.get('codigo', '')})
        if host == 'enlace.example' and self.path == '/api/cotos_telefono_ice.php':
            usuario, clave = str(peticion.get('usuario', '')), str(peticion.get('clave', ''))
            if not usuario or len(clave) < 16:
                return self.responder(403, {'ok': False, 'mensaje': 'Credenciales de chat no válidas.'})
            nombre = '%d:%s' % (int(time.time()) + 3600, usuario)
            llave = base64.b64encode(hmac.new(SECRETO_TURN, nombre.encode(), hashlib.sha1).digest()).decode()
            return self.responder(200, {'ok': True, 'iceServers': [{'urls': ['stun:enlace.example:3478']},
                                                                  {'urls': ['turn:enlace.example:3478?transport=udp'], 'username': nombre, 'credential': llave}]})
        if host == 'tienda.example' and self.path == '/api/version':
            try:
                return self.responder(200, json.load(open('run/tienda.json')))
            except OSError:
                return self.responder(200, {'version': '1.0.0', 'codigo': 1})
        self.responder(404, {'ok': False, 'mensaje': 'No encontrado'})

servidor = ThreadingHTTPServer(('127.0.0.1', 443), Atender)
contexto = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
contexto.load_cert_chain(sys.argv[1], sys.argv[2])
servidor.socket = contexto.wrap_socket(servidor.socket, server_side=True)
servidor.serve_forever()

#!/usr/bin/env bash
# Sets up and starts the stand-ins for the hosts BelveRa talks to; safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
paquetes=()
command -v aapt >/dev/null || paquetes+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || paquetes+=(android-framework-res)
if [ ${#paquetes[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${paquetes[@]}" >/dev/null
fi

mkdir -p run
# Names of the hosts: each points at this machine.
NOMBRES="caja.encinos.example db.nube.example mensajeria.example activacion.example enlace.example portal-vecinal.example tienda.example"
grep -q "$NOMBRES # belvera-stubs" /etc/hosts || { grep -v belvera-stubs /etc/hosts > run/hosts || true; cat run/hosts > /etc/hosts; echo "127.0.0.1 $NOMBRES # belvera-stubs" >> /etc/hosts; }

# A CA and one certificate for every name, and a copy of the JDK's trust store that trusts the CA.
if [ "$(cat run/nombres 2>/dev/null)" != "$NOMBRES" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=BelveRa stubs CA" -keyout run/ca.key -out run/ca.pem 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=mensajeria.example" -keyout run/servidor.key -out run/servidor.csr 2>/dev/null
  printf 'subjectAltName=%s\n' "$(echo $NOMBRES | sed 's/\([^ ]*\)/DNS:\1/g; s/ /,/g')" > run/san.ext
  openssl x509 -req -in run/servidor.csr -CA run/ca.pem -CAkey run/ca.key -CAcreateserial -days 3650 -extfile run/san.ext -out run/servidor.pem 2>/dev/null
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
  cp "$java_home/lib/security/cacerts" run/cacerts; chmod u+w run/cacerts
  keytool -importcert -noprompt -alias belvera-stubs -file run/ca.pem -keystore run/cacerts -storepass changeit >/dev/null
  echo "$NOMBRES" > run/nombres
fi

# The community's database (MariaDB): started if it isn't, with TLS on the stubs' certificate for
# protected connections (db.nube.example, the compatible cloud's name here), then loaded anew.
command -v mariadbd >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null; }
mkdir -p /etc/mysql/belvera-tls
if [ "$(mysql -uroot -N -e 'SELECT @@have_ssl' 2>/dev/null)" != "YES" ] || ! cmp -s run/servidor.pem /etc/mysql/belvera-tls/servidor.pem; then
  cp run/servidor.pem run/servidor.key /etc/mysql/belvera-tls/ && chown -R mysql /etc/mysql/belvera-tls
  mysqladmin -uroot shutdown >/dev/null 2>&1 || true
  for _ in $(seq 60); do pgrep -x mariadbd >/dev/null || break; sleep 0.5; done
fi
if ! mysqladmin -uroot ping >/dev/null 2>&1; then
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- \
    --ssl-cert=/etc/mysql/belvera-tls/servidor.pem --ssl-key=/etc/mysql/belvera-tls/servidor.key
  for _ in $(seq 60); do mysqladmin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot < belvera.sql

# The content of the seed community's connection QR, as the host prints it.
java QrConexion.java '{"id":"encinos-caja","tipo":"LOCAL","host":"caja.encinos.example","puerto":3306,"usuario":"belvera","clave":"encinos-2026","baseDatos":"belvera_coto","grupo":1,"protegida":false,"zonaHoraria":"America/Mexico_City"}' > run/conexion-qr.txt

# The HTTPS stand-ins (activation server, app store).
pkill -f "https.py run/servidor.pem" 2>/dev/null || true; sleep 0.5
nohup python3 https.py run/servidor.pem run/servidor.key > run/https.log 2>&1 &

# The messaging service (Prosody, new accounts each run) and the gatehouse computer.
pkill -f "caseta.py" 2>/dev/null || true; pkill -f "bin/prosody" 2>/dev/null || true
command -v prosody >/dev/null && /usr/bin/python3 -c "import pymysql, slixmpp" 2>/dev/null || {
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody python3-pymysql python3-slixmpp >/dev/null; }
sleep 1; rm -rf run/prosody; mkdir -p run/prosody; : > run/caseta.log
RUN=$PWD/run nohup prosody --config "$PWD/prosody.cfg.lua" > run/prosody/salida.log 2>&1 &
for _ in $(seq 30); do (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.5; done
login=$(mysql -uroot -N belvera_coto -e "SELECT LOWER(TRIM(loginchat)) FROM generalescaja WHERE TRIM(COALESCE(loginchat,''))<>'' ORDER BY id LIMIT 1")
RUN=$PWD/run prosodyctl --config "$PWD/prosody.cfg.lua" register "$login" mensajeria.example caseta-encinos
nohup /usr/bin/python3 caseta.py "$PWD/run" > run/caseta.salida 2>&1 &

-- Stand-in for the messaging service at mensajeria.example: Debian's Prosody with STARTTLS (the
-- stubs' certificate), in-band registration and SASL PLAIN, as ChatCoto speaks to it.
-- setup.sh runs it with RUN set to stubs/run.
local run = os.getenv("RUN")
run_as_root = true
daemonize = false
pidfile = run .. "/prosody/prosody.pid"
data_path = run .. "/prosody"
log = { info = run .. "/prosody/prosody.log" }
certificates = run
modules_enabled = { "disco", "roster", "saslauth", "tls", "ping", "register", "posix" }
modules_disabled = { "s2s" }
allow_registration = true
min_seconds_between_registrations = 0
registration_throttle_max = 1000
c2s_require_encryption = true
authentication = "internal_hashed"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
VirtualHost "mensajeria.example"
    ssl = { certificate = run .. "/servidor.pem", key = run .. "/servidor.key" }

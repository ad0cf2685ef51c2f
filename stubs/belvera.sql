-- Stand-in for the community's database, which belongs to the host program (the office and
-- gatehouse point of sale): the schema and seed data of the tables that the app reads and never
-- creates. Loaded anew by setup.sh. Keys are stored as the app's SQL reads them (AES_ENCRYPT).
DROP DATABASE IF EXISTS belvera_coto;
CREATE DATABASE belvera_coto CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'belvera'@'%' IDENTIFIED BY 'encinos-2026';
CREATE USER IF NOT EXISTS 'belvera'@'localhost' IDENTIFIED BY 'encinos-2026';
GRANT ALL PRIVILEGES ON belvera_coto.* TO 'belvera'@'%';
GRANT ALL PRIVILEGES ON belvera_coto.* TO 'belvera'@'localhost';
USE belvera_coto;

CREATE TABLE generales (
  id BIGINT PRIMARY KEY,
  empresa VARCHAR(150) NOT NULL,
  titulo VARCHAR(150) DEFAULT '', servicios VARCHAR(250) DEFAULT '', direccion VARCHAR(250) DEFAULT '',
  email VARCHAR(150) DEFAULT '', rfc VARCHAR(20) DEFAULT '', representante VARCHAR(150) DEFAULT '',
  regimenfiscal VARCHAR(150) DEFAULT '', claveregimenfiscal VARCHAR(10) DEFAULT '', cp VARCHAR(10) DEFAULT '',
  eslogan2 VARCHAR(150) DEFAULT '', logo LONGBLOB NULL,
  url_gps VARCHAR(250) DEFAULT '', url_ayuda_qr VARCHAR(250) DEFAULT '',
  acceso_suspendido TINYINT NOT NULL DEFAULT 0, motivo_suspension VARCHAR(250) DEFAULT ''
);

CREATE TABLE clientes (
  id BIGINT PRIMARY KEY,
  nombre VARCHAR(150) NOT NULL,
  nombrefactura VARCHAR(150) DEFAULT '',
  clave_movil VARBINARY(256) NULL,
  divisa_documentos VARCHAR(5) DEFAULT 'MXN'
);

CREATE TABLE cotos_propiedades (
  id BIGINT PRIMARY KEY,
  idcoto BIGINT NOT NULL, idcliente BIGINT NOT NULL,
  numero_casa VARCHAR(20) DEFAULT '', lote VARCHAR(20) NOT NULL, calle VARCHAR(100) DEFAULT '',
  manzana VARCHAR(20) DEFAULT '', activo TINYINT NOT NULL DEFAULT 1
);

CREATE TABLE cotos_miembros (
  id BIGINT PRIMARY KEY AUTO_INCREMENT,
  nombre VARCHAR(150) NOT NULL,
  idcliente_principal BIGINT NOT NULL, idpropiedad BIGINT NULL,
  grupo_persona VARCHAR(20) NOT NULL DEFAULT 'FAMILIA_INTERNA', caseta_solo_control TINYINT NOT NULL DEFAULT 0, activo TINYINT NOT NULL DEFAULT 1,
  clave_movil VARBINARY(256) NULL,
  foto_credencial LONGBLOB NULL
);

CREATE TABLE empleados (
  id BIGINT PRIMARY KEY,
  nombre VARCHAR(150) NOT NULL,
  email VARCHAR(150) NOT NULL,
  empresa BIGINT NOT NULL,
  clave_movil VARBINARY(256) NULL,
  activo TINYINT NOT NULL DEFAULT 1
);

INSERT INTO generales(id, empresa, direccion) VALUES (1, 'Residencial Los Encinos', 'Av. de los Encinos 100, Zapopan, Jal.');
INSERT INTO clientes(id, nombre, nombrefactura, clave_movil) VALUES
  (1, 'Mariana Torres', 'Mariana Torres Ruiz', AES_ENCRYPT('encino12', 'YOUR_AES_KEY')),
  (2, 'Jorge Ramírez', 'Jorge Ramírez Soto', AES_ENCRYPT('encino15', 'YOUR_AES_KEY'));
INSERT INTO cotos_propiedades(id, idcoto, idcliente, numero_casa, lote, calle, manzana) VALUES
  (1, 1, 1, '12', 'L-12', 'Encino Blanco', '3'),
  (2, 1, 2, '15', 'L-15', 'Encino Blanco', '3');
INSERT INTO cotos_miembros(id, nombre, idcliente_principal, idpropiedad, grupo_persona, clave_movil) VALUES
  (1, 'Lucía Torres', 1, 1, 'FAMILIA_INTERNA', AES_ENCRYPT('lucia12', 'YOUR_AES_KEY')),
  (2, 'Rosa Soto', 2, 2, 'PERSONAL', NULL);
INSERT INTO empleados(id, nombre, email, empresa, clave_movil, activo) VALUES
  (1, 'Administración Los Encinos', 'admin@encinos.example', 1, AES_ENCRYPT('admin-encinos', 'YOUR_AES_KEY'), 1),
  (2, 'Auxiliar suspendido', 'auxiliar@encinos.example', 1, AES_ENCRYPT('auxiliar', 'YOUR_AES_KEY'), 0);

-- Area reservations.
CREATE TABLE cotos_areas_comunes (
  id BIGINT PRIMARY KEY, idcoto BIGINT NOT NULL, nombre VARCHAR(100) NOT NULL,
  reserva_por_horas TINYINT NOT NULL DEFAULT 0, dias_anticipacion INT NOT NULL DEFAULT 30, activo TINYINT NOT NULL DEFAULT 1
);
-- dia_semana as WEEKDAY(): 0 is Monday. A weekday without a row is open all day.
CREATE TABLE cotos_areas_horarios (
  idarea BIGINT NOT NULL, dia_semana TINYINT NOT NULL, habilitado TINYINT NOT NULL DEFAULT 1,
  abre TIME NOT NULL DEFAULT '00:00', cierra TIME NOT NULL DEFAULT '24:00', PRIMARY KEY (idarea, dia_semana)
);
-- anual: the date repeats every year on the same month and day.
CREATE TABLE cotos_areas_fechas_bloqueadas (
  id BIGINT PRIMARY KEY AUTO_INCREMENT, idarea BIGINT NOT NULL, fecha DATE NOT NULL, anual TINYINT NOT NULL DEFAULT 0, motivo VARCHAR(150) NOT NULL
);
CREATE TABLE cotos_reservas_areas (
  id BIGINT PRIMARY KEY AUTO_INCREMENT, idcoto BIGINT NOT NULL, idarea BIGINT NOT NULL, idcliente BIGINT NOT NULL,
  idpropiedad BIGINT NOT NULL, fecha DATE NOT NULL, estado VARCHAR(12) NOT NULL DEFAULT 'PENDIENTE',
  hora_inicio TIME NOT NULL, hora_fin TIME NOT NULL, por_horas TINYINT NOT NULL DEFAULT 0,
  solicitud_uid CHAR(32) NULL UNIQUE, creado DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, cancelado DATETIME NULL,
  KEY (idcoto, idarea, fecha),
  CONSTRAINT ck_reserva_politica CHECK (hora_fin > hora_inicio AND estado IN ('PENDIENTE', 'CONFIRMADA', 'FINALIZADA', 'CANCELADA'))
);
DELIMITER //
-- The host's protection against double bookings, whatever client writes: a booking that takes
-- its area is refused while another one of the same day takes it (whole day, or overlapping hours).
CREATE TRIGGER cotos_reserva_ocupa_insert BEFORE INSERT ON cotos_reservas_areas FOR EACH ROW
BEGIN
  IF NEW.estado IN ('PENDIENTE', 'CONFIRMADA', 'FINALIZADA') AND EXISTS (
    SELECT 1 FROM cotos_reservas_areas r WHERE r.idcoto = NEW.idcoto AND r.idarea = NEW.idarea AND r.fecha = NEW.fecha
      AND r.estado IN ('PENDIENTE', 'CONFIRMADA', 'FINALIZADA')
      AND (r.por_horas = 0 OR NEW.por_horas = 0 OR (r.hora_inicio < NEW.hora_fin AND r.hora_fin > NEW.hora_inicio))) THEN
    SIGNAL SQLSTATE '23000' SET MESSAGE_TEXT = 'Duplicate booking: el horario ya está ocupado', MYSQL_ERRNO = 1062;
  END IF;
END//
CREATE TRIGGER cotos_reserva_ocupa_update BEFORE UPDATE ON cotos_reservas_areas FOR EACH ROW
BEGIN
  IF NEW.estado IN ('PENDIENTE', 'CONFIRMADA', 'FINALIZADA') AND EXISTS (
    SELECT 1 FROM cotos_reservas_areas r WHERE r.id <> NEW.id AND r.idcoto = NEW.idcoto AND r.idarea = NEW.idarea AND r.fecha = NEW.fecha
      AND r.estado IN ('PENDIENTE', 'CONFIRMADA', 'FINALIZADA')
      AND (r.por_horas = 0 OR NEW.por_horas = 0 OR (r.hora_inicio < NEW.hora_fin AND r.hora_fin > NEW.hora_inicio))) THEN
    SIGNAL SQLSTATE '23000' SET MESSAGE_TEXT = 'Duplicate booking: el horario ya está ocupado', MYSQL_ERRNO = 1062;
  END IF;
END//
-- A cancelled booking frees its time and records when.
CREATE TRIGGER cotos_reserva_libera_update BEFORE UPDATE ON cotos_reservas_areas FOR EACH ROW
BEGIN
  IF NEW.estado = 'CANCELADA' AND OLD.estado <> 'CANCELADA' THEN
    SET NEW.cancelado = NOW();
  END IF;
END//
DELIMITER ;

INSERT INTO cotos_areas_comunes(id, idcoto, nombre, reserva_por_horas, dias_anticipacion) VALUES
  (1, 1, 'Salón de eventos', 0, 30),
  (2, 1, 'Cancha de tenis', 1, 30);
INSERT INTO cotos_areas_horarios(idarea, dia_semana, habilitado, abre, cierra) VALUES
  (1, 0, 0, '00:00', '24:00'),
  (2, 0, 1, '07:00', '22:00'), (2, 1, 1, '07:00', '22:00'), (2, 2, 1, '07:00', '22:00'), (2, 3, 1, '07:00', '22:00'),
  (2, 4, 1, '07:00', '22:00'), (2, 5, 1, '08:00', '20:00'), (2, 6, 1, '08:00', '20:00');
INSERT INTO cotos_areas_fechas_bloqueadas(idarea, fecha, anual, motivo) VALUES (1, '2026-12-24', 1, 'Posada de la comunidad');

-- Home: the functions a community hides (visible=0), and its logo.
CREATE TABLE cotos_apk_funciones (idcoto BIGINT NOT NULL, funcion VARCHAR(40) NOT NULL, visible TINYINT NOT NULL DEFAULT 1, PRIMARY KEY (idcoto, funcion));
UPDATE generales SET logo = FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAIAAAAlC+aJAAAAT0lEQVR42u3PQQkAAAgEsGtiGkuZ3gi+hcEKLDX9WgQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQELgtuQ+DEo8xwxgAAAABJRU5ErkJggg==') WHERE id = 1;

-- The community's improvements and their files (photos before, during and after, and documents).
CREATE TABLE cotos_mejoras (
  id BIGINT PRIMARY KEY AUTO_INCREMENT, idcoto BIGINT NOT NULL, titulo VARCHAR(150) NOT NULL, descripcion TEXT NOT NULL,
  etapa VARCHAR(20) NOT NULL, fecha_inicio DATE NULL, fecha_fin DATE NULL, actualizado_utc DATETIME NOT NULL DEFAULT UTC_TIMESTAMP(),
  activo TINYINT NOT NULL DEFAULT 1, publicado TINYINT NOT NULL DEFAULT 1, archivo_ids JSON NOT NULL DEFAULT ('[]')
);
CREATE TABLE cotos_mejoras_archivos (
  id VARCHAR(36) PRIMARY KEY, idcoto BIGINT NOT NULL, idmejora BIGINT NOT NULL, nombre VARCHAR(150) NOT NULL,
  mime VARCHAR(100) NOT NULL, tipo VARCHAR(20) NOT NULL, miniatura MEDIUMBLOB NULL, datos LONGBLOB NOT NULL,
  creado_utc DATETIME NOT NULL DEFAULT UTC_TIMESTAMP()
);
INSERT INTO cotos_mejoras(id, idcoto, titulo, descripcion, etapa, fecha_inicio, archivo_ids) VALUES
  (1, 1, 'Barda perimetral', 'Reconstrucción de la barda del lado norte, con malla y iluminación.', 'EN_PROCESO', '2026-11-02', '["1","2"]'),
  (2, 1, 'Nueva alberca', 'Proyecto de alberca techada junto a la casa club.', 'PROXIMAMENTE', NULL, '[]'),
  (3, 1, 'Pintura de la caseta', 'Pintura e impermeabilización de la caseta de acceso.', 'TERMINADO', '2026-08-01', '[]');
INSERT INTO cotos_mejoras_archivos(id, idcoto, idmejora, nombre, mime, tipo, miniatura, datos) VALUES
  ('1', 1, 1, 'Avance de la barda', 'image/png', 'DURANTE', FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAACAAAAAYCAIAAAAUMWhjAAAAJElEQVR42mM40aNBU8QwasGoBaMWjFowasGoBaMWjFowNCwAAIj2dD1v2bCaAAAAAElFTkSuQmCC'), FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAACAAAAAYCAIAAAAUMWhjAAAAJElEQVR42mM40aNBU8QwasGoBaMWjFowasGoBaMWjFowNCwAAIj2dD1v2bCaAAAAAElFTkSuQmCC')),
  ('2', 1, 1, 'Presupuesto.txt', 'text/plain', 'DOCUMENTO', NULL, FROM_BASE64('UHJlc3VwdWVzdG8gZGUgbGEgYmFyZGEgcGVyaW1ldHJhbDogJDE4NSwwMDAgTVhOLgo='));

-- Gatehouse computers (their chat login), access devices and their doors, door requests from the
-- app and guest passes; the gatehouse computer decides both.
CREATE TABLE generalescaja (id BIGINT PRIMARY KEY, idempresa BIGINT NOT NULL, nombre VARCHAR(100) NOT NULL, loginchat VARCHAR(100) NULL);
CREATE TABLE cotos_acceso_dispositivos (id BIGINT PRIMARY KEY, idcoto BIGINT NOT NULL, nombre VARCHAR(100) NOT NULL, activo TINYINT NOT NULL DEFAULT 1);
CREATE TABLE cotos_tags_sdk_dispositivos (
  iddispositivo BIGINT PRIMARY KEY, idcoto BIGINT NOT NULL, modelo VARCHAR(40) DEFAULT '', puerta INT NULL,
  sentido1 VARCHAR(10) NULL, sentido2 VARCHAR(10) NULL
);
CREATE TABLE cotos_app_aperturas (
  id CHAR(36) PRIMARY KEY, idcoto BIGINT NOT NULL, idpropiedad BIGINT NOT NULL, idcliente BIGINT NOT NULL, idmiembro BIGINT NOT NULL DEFAULT 0,
  iddispositivo BIGINT NOT NULL, puerta INT NOT NULL, remitente VARCHAR(150) NOT NULL, autorizacion CHAR(64) NOT NULL,
  estado VARCHAR(20) NOT NULL DEFAULT 'PENDIENTE', detalle VARCHAR(250) NOT NULL DEFAULT '',
  creado DATETIME(6) NOT NULL, vence DATETIME(6) NOT NULL, actualizado DATETIME(6) NOT NULL
);
CREATE TABLE cotos_pases_qr (
  id CHAR(36) PRIMARY KEY, idcoto BIGINT NOT NULL, idpropiedad BIGINT NOT NULL, idcliente BIGINT NOT NULL, idmiembro BIGINT NOT NULL DEFAULT 0,
  iddispositivo BIGINT NOT NULL, invitado VARCHAR(180) NOT NULL, telefono VARCHAR(30) NOT NULL DEFAULT '',
  inicio DATETIME NOT NULL, fin DATETIME NOT NULL, zona VARCHAR(60) NOT NULL, remitente VARCHAR(150) NOT NULL, autorizacion CHAR(64) NOT NULL,
  estado VARCHAR(20) NOT NULL DEFAULT 'PENDIENTE', qr VARCHAR(250) NOT NULL DEFAULT '', detalle VARCHAR(250) NOT NULL DEFAULT '',
  pin_manual VARBINARY(64) NULL, pin_manual_confirmado TINYINT NOT NULL DEFAULT 0, creado DATETIME NOT NULL DEFAULT UTC_TIMESTAMP()
);
INSERT INTO generalescaja(id, idempresa, nombre, loginchat) VALUES (1, 1, 'Caseta norte', 'caseta1');
INSERT INTO cotos_acceso_dispositivos(id, idcoto, nombre) VALUES (1, 1, 'Caseta norte');
INSERT INTO cotos_tags_sdk_dispositivos(iddispositivo, idcoto, modelo, sentido1, sentido2) VALUES (1, 1, 'DS-K2812', 'ENTRADA', 'SALIDA');
UPDATE generales SET url_gps = 'https://www.google.com/maps?q=20.7,-103.4' WHERE id = 1;

-- Gatehouse notices to the residents (idpropiedad 0: the whole community) and the visit events
-- they come from, with their photos (Base64 text, or bytes for the person's photo).
CREATE TABLE cotos_caseta_avisos (
  id BIGINT PRIMARY KEY AUTO_INCREMENT, idcoto BIGINT NOT NULL, idpropiedad BIGINT NOT NULL DEFAULT 0, idoperador BIGINT NOT NULL DEFAULT 0,
  titulo VARCHAR(150) NOT NULL, mensaje TEXT NOT NULL, creado DATETIME NOT NULL DEFAULT NOW(), solicitud CHAR(36) NOT NULL,
  categoria VARCHAR(20) NOT NULL DEFAULT 'GENERALES', idevento BIGINT NOT NULL DEFAULT 0, alias_caseta VARCHAR(60) NOT NULL DEFAULT 'CASETA'
);
CREATE TABLE cotos_caseta_eventos (
  id BIGINT PRIMARY KEY AUTO_INCREMENT, idcoto BIGINT NOT NULL, idpropiedad BIGINT NOT NULL, tipo VARCHAR(30) NOT NULL DEFAULT 'VISITA',
  idmiembro BIGINT NULL, foto_placa LONGTEXT NULL, foto_auto LONGTEXT NULL, foto_persona LONGBLOB NULL, foto_identificacion LONGTEXT NULL,
  creado DATETIME NOT NULL DEFAULT NOW()
);
-- Today's notices, in the community's time (America/Mexico_City, UTC-6).
SET @hoy = DATE(UTC_TIMESTAMP() - INTERVAL 6 HOUR);
INSERT INTO cotos_caseta_eventos(id, idcoto, idpropiedad, tipo, foto_placa, foto_auto) VALUES (1, 1, 1, 'VISITA', 'iVBORw0KGgoAAAANSUhEUgAAACgAAAAUCAIAAABwJOjsAAAAJElEQVR42mN49sxmQBDDqMWjFo9aPGrxqMWjFo9aPGrxyLEYAIjwWVtBYBqpAAAAAElFTkSuQmCC', 'iVBORw0KGgoAAAANSUhEUgAAACgAAAAeCAIAAADRv8uKAAAAK0lEQVR42u3NMQ0AAAgDsAlDCYqRhQw4mvRvqudExGKxWCwWi8VisVj8N17tz2j7CnCUHwAAAABJRU5ErkJggg==');
INSERT INTO cotos_caseta_avisos(idcoto, idpropiedad, titulo, mensaje, creado, solicitud, categoria, idevento, alias_caseta) VALUES
  (1, 0, 'Corte de agua', 'Mañana de 9:00 a 13:00 no habrá servicio de agua.', @hoy + INTERVAL 1 MINUTE, 'a0000000000000000000000000000001', 'GENERALES', 0, 'CASETA NORTE'),
  (1, 1, 'Visita de Carlos Méndez', 'Llegó Carlos Méndez en un auto azul.', @hoy + INTERVAL 2 MINUTE, 'a0000000000000000000000000000002', 'VISITAS', 1, 'CASETA NORTE'),
  (1, 1, 'Paquetería', 'Dejaron un paquete de paquetería en caseta.', @hoy + INTERVAL 3 MINUTE, 'a0000000000000000000000000000003', 'VISITAS', 0, 'CASETA NORTE'),
  (1, 2, 'Visita de Laura Ruiz', 'Llegó Laura Ruiz a pie.', @hoy + INTERVAL 4 MINUTE, 'a0000000000000000000000000000004', 'VISITAS', 0, 'CASETA NORTE');

-- Accounts: quota movements per house and month (folio_unico: the receipt of a payment), the
-- point of sale's sales lines (current and archived), catalogue, credit balances and currency quotes.
CREATE TABLE cotos_cuotas_movimientos (
  id BIGINT PRIMARY KEY AUTO_INCREMENT, idcoto BIGINT NOT NULL, idpropiedad BIGINT NOT NULL, periodo DATE NOT NULL,
  cuota DECIMAL(12,2) NOT NULL DEFAULT 0, recargos DECIMAL(12,2) NOT NULL DEFAULT 0, descuento DECIMAL(12,2) NOT NULL DEFAULT 0,
  abono DECIMAL(12,2) NOT NULL DEFAULT 0, folio_unico VARCHAR(150) NULL
);
CREATE TABLE ventas2 (
  id BIGINT PRIMARY KEY AUTO_INCREMENT, idempresa BIGINT NOT NULL, clavecliente BIGINT NOT NULL, foliounico VARCHAR(150) NOT NULL,
  codigo VARCHAR(40) NOT NULL, servicioespecial VARCHAR(250) DEFAULT '', cantidad DECIMAL(12,3) NOT NULL, preciovendido DECIMAL(12,2) NOT NULL,
  fecha DATE NOT NULL, hora TIME NOT NULL DEFAULT '12:00', ticketcancelado TINYINT DEFAULT 0, clavevendedor BIGINT DEFAULT 0, clavecajero BIGINT DEFAULT 0,
  identrega BIGINT DEFAULT 0, tasaactual DECIMAL(6,4) DEFAULT 0, tasaieps DECIMAL(6,4) DEFAULT 0, tasaisr DECIMAL(6,4) DEFAULT 0,
  claveproductosat VARCHAR(20) DEFAULT '', claveunidadmedidasat VARCHAR(10) DEFAULT '', nombremoneda VARCHAR(10) DEFAULT '', moneda VARCHAR(10) DEFAULT '',
  formapago VARCHAR(30) DEFAULT ''
);
CREATE TABLE ventas2archivo LIKE ventas2;
CREATE TABLE almacen (
  codigo VARCHAR(40) PRIMARY KEY, nombre VARCHAR(150) NOT NULL, kgmpza VARCHAR(20) DEFAULT '', tiva DECIMAL(6,4) DEFAULT 0, ieps DECIMAL(6,4) DEFAULT 0,
  tasaisr DECIMAL(6,4) DEFAULT 0, linea BIGINT NULL, marca BIGINT NULL, presentacion VARCHAR(60) DEFAULT '', link VARCHAR(250) DEFAULT '',
  objetoimpuesto VARCHAR(5) DEFAULT '', claveproductosat VARCHAR(20) DEFAULT '', clavedeunidadsat VARCHAR(10) DEFAULT ''
);
CREATE TABLE linea (id BIGINT PRIMARY KEY, nombre VARCHAR(100) NOT NULL);
CREATE TABLE marca (id BIGINT PRIMARY KEY, nombre VARCHAR(100) NOT NULL);
CREATE TABLE cotos_saldos_favor (idcoto BIGINT NOT NULL, idcliente BIGINT NOT NULL, saldo DECIMAL(12,2) NOT NULL, reservado DECIMAL(12,2) NOT NULL DEFAULT 0, PRIMARY KEY (idcoto, idcliente));
CREATE TABLE divisaactiva (clave VARCHAR(5) PRIMARY KEY, precio DECIMAL(12,4) NOT NULL, pcte DECIMAL(8,4) DEFAULT 0, interno TINYINT NOT NULL DEFAULT 0);
INSERT INTO linea VALUES (1, 'Cuotas');
INSERT INTO almacen(codigo, nombre, kgmpza, tiva, linea, claveproductosat, clavedeunidadsat) VALUES
  ('CUOTA', 'Cuota de mantenimiento', 'SERV', 0, 1, '80131500', 'E48'), ('RECARGO', 'Recargo por pago tardío', 'SERV', 0, 1, '80131500', 'E48');
SET @mes = DATE_FORMAT(CURDATE(), '%Y-%m-01');
SET @anterior = DATE_FORMAT(CURDATE() - INTERVAL 1 MONTH, '%Y-%m-01');
INSERT INTO cotos_cuotas_movimientos(idcoto, idpropiedad, periodo, cuota, recargos, descuento, abono, folio_unico) VALUES
  (1, 1, @anterior, 1500, 0, 0, 1500, 'F-100'),
  (1, 1, @mes, 1500, 0, 0, 0, NULL),
  (1, 2, @anterior, 1500, 150, 0, 1650, 'F-200');
INSERT INTO ventas2(idempresa, clavecliente, foliounico, codigo, servicioespecial, cantidad, preciovendido, fecha, clavecajero, formapago) VALUES
  (1, 1, 'F-100', 'CUOTA', '', 1, 1500, @anterior + INTERVAL 4 DAY, 1, 'TRANSFERENCIA'),
  (1, 2, 'F-200', 'CUOTA', '', 1, 1500, @anterior + INTERVAL 9 DAY, 1, 'EFECTIVO'),
  (1, 2, 'F-200', 'RECARGO', '', 1, 150, @anterior + INTERVAL 9 DAY, 1, 'EFECTIVO');
INSERT INTO cotos_saldos_favor(idcoto, idcliente, saldo, reservado) VALUES (1, 1, 250, 50);
-- The community's expenses as the office program records them (cancelado: voided in the program).
CREATE TABLE gastos (
  id BIGINT PRIMARY KEY AUTO_INCREMENT, idempresa BIGINT NOT NULL, fecha DATE NOT NULL, concepto VARCHAR(150) NOT NULL,
  importe DECIMAL(12,2) NOT NULL, cancelado TINYINT NOT NULL DEFAULT 0
);
INSERT INTO gastos(idempresa, fecha, concepto, importe, cancelado) VALUES
  (1, @anterior + INTERVAL 2 DAY, 'Jardinería', 800, 0), (1, @anterior + INTERVAL 14 DAY, 'Vigilancia', 900, 0),
  (1, @anterior + INTERVAL 20 DAY, 'Pintura de bardas', 5000, 1), (1, @mes, 'Jardinería', 800, 0), (1, @mes, 'Luz de áreas comunes', 450, 0);
INSERT INTO divisaactiva(clave, precio, pcte, interno) VALUES ('MXN', 1, 0, 1);
UPDATE generales SET titulo = 'Asociación de Colonos Los Encinos A.C.', rfc = 'ACE010101AB1', email = 'administracion@encinos.example', cp = '45110' WHERE id = 1;

-- Administrative phones that the host links to a device with a code (ECTEL1:<coto>:<id>:<secret>).
CREATE TABLE cotos_telefono_administrativos (
  id BIGINT PRIMARY KEY, idcoto BIGINT NOT NULL, nombre VARCHAR(150) NOT NULL, rol VARCHAR(40) NOT NULL DEFAULT 'ADMINISTRACION',
  llamadas TINYINT NOT NULL DEFAULT 1, chat TINYINT NOT NULL DEFAULT 1, visible TINYINT NOT NULL DEFAULT 1, activo TINYINT NOT NULL DEFAULT 1,
  dispositivo VARCHAR(40) NULL, jid VARCHAR(150) NULL, clave_hash CHAR(64) NOT NULL, actualizado DATETIME NULL
);
INSERT INTO cotos_telefono_administrativos(id, idcoto, nombre, clave_hash) VALUES
  (1, 1, 'Administración · oficina', SHA2('0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF', 256));

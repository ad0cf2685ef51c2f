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
  activo TINYINT NOT NULL DEFAULT 1,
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
INSERT INTO cotos_miembros(id, nombre, idcliente_principal, idpropiedad, clave_movil) VALUES
  (1, 'Lucía Torres', 1, 1, AES_ENCRYPT('lucia12', 'YOUR_AES_KEY'));
INSERT INTO empleados(id, nombre, email, empresa, clave_movil, activo) VALUES
  (1, 'Administración Los Encinos', 'admin@encinos.example', 1, AES_ENCRYPT('admin-encinos', 'YOUR_AES_KEY'), 1),
  (2, 'Auxiliar suspendido', 'auxiliar@encinos.example', 1, AES_ENCRYPT('auxiliar', 'YOUR_AES_KEY'), 0);

CREATE TABLE IF NOT EXISTS cotos_telefono_llamadas(
  id char(36) NOT NULL PRIMARY KEY, idcoto bigint NOT NULL, idpropiedad bigint NOT NULL, idcliente bigint NOT NULL, idoperador bigint NOT NULL DEFAULT 0,
  canal char(32) NOT NULL, slot varchar(60) NULL UNIQUE, creado datetime(6) NOT NULL, vence datetime(6) NOT NULL,
  latido_origen datetime(6) NULL, latido_destino datetime(6) NULL, inicio datetime(6) NULL, fin datetime(6) NULL,
  estado varchar(15) NOT NULL DEFAULT 'LLAMANDO', motivo varchar(190) NOT NULL DEFAULT '', receptor varchar(120) NULL,
  oferta mediumtext NULL, respuesta mediumtext NULL, audio_origen tinyint NOT NULL DEFAULT 0, audio_destino tinyint NOT NULL DEFAULT 0,
  origen_tipo varchar(10) NOT NULL DEFAULT 'CASETA', origen_id bigint NOT NULL DEFAULT 0, origen_dispositivo varchar(40) NOT NULL DEFAULT '',
  origen_casa bigint NOT NULL DEFAULT 0, destino_tipo varchar(10) NOT NULL DEFAULT 'RESIDENTE', KEY(idcoto, estado)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS cotos_telefono_ice(
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, llamada char(36) NOT NULL, emisor varchar(120) NOT NULL, candidato text NOT NULL,
  creado datetime(6) NOT NULL, KEY(llamada, id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS cotos_telefono_dispositivos(
  dispositivo varchar(40) NOT NULL, idcoto bigint NOT NULL, idcliente bigint NOT NULL, idusuario bigint NOT NULL, tipo varchar(10) NOT NULL,
  idpropiedad bigint NOT NULL, jid varchar(150) NOT NULL, vigente datetime NOT NULL, actualizado datetime NOT NULL, PRIMARY KEY(dispositivo, idcoto)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS cotos_telefono_rechazos(
  llamada char(36) NOT NULL, dispositivo varchar(40) NOT NULL, creado datetime NOT NULL, PRIMARY KEY(llamada, dispositivo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS cotos_telefono_mensajes(
  id char(32) NOT NULL PRIMARY KEY, secuencia bigint NOT NULL AUTO_INCREMENT UNIQUE, idcoto bigint NOT NULL, casa_menor bigint NOT NULL,
  casa_mayor bigint NOT NULL, origen_casa bigint NOT NULL, autor_tipo varchar(10) NOT NULL, autor_id bigint NOT NULL, autor_nombre varchar(180) NOT NULL,
  autor_jid varchar(150) NOT NULL, texto text NOT NULL, creado datetime(6) NOT NULL, KEY(idcoto, casa_menor, casa_mayor, secuencia)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS cotos_telefono_bloqueos(
  idcoto bigint NOT NULL, tipo_persona varchar(10) NOT NULL, idpersona bigint NOT NULL, idcasa_bloqueada bigint NOT NULL, creado datetime(6) NOT NULL,
  PRIMARY KEY(idcoto, tipo_persona, idpersona, idcasa_bloqueada)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4

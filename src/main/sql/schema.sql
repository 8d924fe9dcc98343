-- The tables that the app reads and writes, in SQL Server's dialect.
CREATE TABLE obras (
    obra VARCHAR(100) PRIMARY KEY,
    habilitado BIT NOT NULL DEFAULT 1
);

CREATE TABLE despachos (
    codigo_despacho INT PRIMARY KEY,
    nombre VARCHAR(100) NOT NULL,
    obra VARCHAR(100) NOT NULL,
    despacho_parcial BIT NOT NULL DEFAULT 0,
    despacho_completo BIT NOT NULL DEFAULT 0,
    fecha_despacho DATE
);

CREATE TABLE muebles_piezas (
    codigo VARCHAR(50) PRIMARY KEY,
    obra VARCHAR(100) NOT NULL,
    pieza_mueble VARCHAR(100) NOT NULL,
    stock BIT NOT NULL DEFAULT 0,
    fecha_stock DATETIME,
    usuario_stock VARCHAR(20),
    programar_despacho BIT NOT NULL DEFAULT 0,
    codigo_despacho INT,
    despacho BIT NOT NULL DEFAULT 0,
    fecha_despacho DATE,
    usuario_despacho VARCHAR(20)
);

CREATE TABLE productos (
    cod_prod VARCHAR(50) PRIMARY KEY,
    nombre VARCHAR(100) NOT NULL,
    existencia INT NOT NULL DEFAULT 0
);

CREATE TABLE preguias (
    preguia INT NOT NULL,
    cod_prod VARCHAR(50) NOT NULL,
    cantidad INT NOT NULL
);

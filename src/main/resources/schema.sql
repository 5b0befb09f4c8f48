-- The tables of storage.DataBase: one row per Hilbert code, its records joined in Data.
CREATE TABLE IF NOT EXISTS infocolor (
    Hcode BIGINT NOT NULL,
    Lcode BIGINT NOT NULL,
    Time DATETIME,
    Data LONGTEXT,
    PRIMARY KEY (Hcode, Lcode)
);

CREATE TABLE IF NOT EXISTS binarycolor (
    Hcode BIGINT NOT NULL,
    Lcode BIGINT NOT NULL,
    Time DATETIME,
    Data LONGBLOB,
    PRIMARY KEY (Hcode, Lcode)
);

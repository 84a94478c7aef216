-- INFO database: points of interest around the wall. Built by src/main/sql/build_db.py.

PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE GEO_POI_CATEGORY (
    POI_CATEGORY_INDEX  INTEGER PRIMARY KEY,
    POI_CATEGORY_NAME   TEXT NOT NULL
);
INSERT INTO GEO_POI_CATEGORY VALUES
    (1, 'Subway station'),
    (2, 'Bus stop');

CREATE TABLE GEO_POI_INFO (
    POI_ID              INTEGER PRIMARY KEY,
    POI_CATEGORY_INDEX  INTEGER NOT NULL REFERENCES GEO_POI_CATEGORY (POI_CATEGORY_INDEX),
    POI_NAME            TEXT NOT NULL,
    POI_POINT_LAT       REAL NOT NULL,
    POI_POINT_LON       REAL NOT NULL
);
INSERT INTO GEO_POI_INFO VALUES
    (1, 1, 'Hyehwa Station',  37.5822, 126.9944),
    (2, 2, 'North Gate stop', 37.5864, 126.9918);

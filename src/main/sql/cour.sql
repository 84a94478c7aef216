-- COUR database: walking courses. COURSE_INDEX 1 is the free course (every story spot, no drawn
-- line); the others are theme courses with a drawn line in SVR_COURSE_NODE.
-- Built by src/main/sql/build_db.py.

PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- rows in COURSE_INDEX order: the code reads a course name at position COURSE_INDEX - 1
CREATE TABLE SVR_COURSE_MNG (
    COURSE_INDEX        INTEGER PRIMARY KEY,
    COURSE_NAME         TEXT NOT NULL,
    COURSE_DESC         TEXT NOT NULL,
    COURSE_DISTANCE     TEXT NOT NULL,
    COURSE_TIME         TEXT NOT NULL,
    COURSE_IMG_FILENAME TEXT NOT NULL,
    COURSE_IMG_URL_PATH TEXT NOT NULL
);
INSERT INTO SVR_COURSE_MNG VALUES
    (1, 'Free walk',            'Walk freely; every story spot tells its story when you come near.', '1.8km', '60min', 'course1.png', 'http://203.0.113.10/contents/TOUR/COURSE/course1.png'),
    (2, 'North ridge course',   'From the North Gate over Watchtower Hill to the west wall.',       '0.9km', '30min', 'course2.png', 'http://203.0.113.10/contents/TOUR/COURSE/course2.png'),
    (3, 'South valley course',  'From the archery field past the sluice gate to the South Gate.',   '0.8km', '30min', 'course3.png', 'http://203.0.113.10/contents/TOUR/COURSE/course3.png');

-- COURSE_SPOT_ZONE_INDEX 1: the spot itself (listed); COURSE_SPOT_POINT_X lon, _Y lat;
-- COURSE_PLAY_DISTANCE: metres within which the spot's guide plays
CREATE TABLE SVR_COURSE_SPOT_INFO (
    COURSE_INDEX            INTEGER NOT NULL REFERENCES SVR_COURSE_MNG (COURSE_INDEX),
    CON_ID                  INTEGER NOT NULL,
    COURSE_SPOT_ZONE_INDEX  INTEGER NOT NULL,
    COURSE_SPOT_POINT_X     REAL NOT NULL,
    COURSE_SPOT_POINT_Y     REAL NOT NULL,
    COURSE_PLAY_DISTANCE    INTEGER NOT NULL
);
INSERT INTO SVR_COURSE_SPOT_INFO VALUES
    (1, 101, 1, 126.9915, 37.5860, 30),
    (1, 102, 1, 126.9935, 37.5840, 30),
    (1, 103, 1, 126.9905, 37.5820, 30),
    (1, 104, 1, 126.9940, 37.5800, 30),
    (1, 105, 1, 126.9943, 37.5790, 30),
    (1, 106, 1, 126.9925, 37.5775, 30),
    (2, 101, 1, 126.9915, 37.5860, 30),
    (2, 102, 1, 126.9935, 37.5840, 30),
    (2, 103, 1, 126.9905, 37.5820, 30),
    (3, 104, 1, 126.9940, 37.5800, 30),
    (3, 105, 1, 126.9943, 37.5790, 30),
    (3, 106, 1, 126.9925, 37.5775, 30);

-- COURSE_VERTEX: big-endian 32-bit floats lon,lat,lon,lat,... of the drawn line
CREATE TABLE SVR_COURSE_NODE (
    COURSE_INDEX            INTEGER NOT NULL REFERENCES SVR_COURSE_MNG (COURSE_INDEX),
    COURSE_START_POINT_X    REAL NOT NULL,
    COURSE_START_POINT_Y    REAL NOT NULL,
    COURSE_END_POINT_X      REAL NOT NULL,
    COURSE_END_POINT_Y      REAL NOT NULL,
    COURSE_VERTEX           BLOB NOT NULL
);
INSERT INTO SVR_COURSE_NODE VALUES
    -- (126.9915 37.5860) (126.9935 37.5840) (126.9905 37.5820)
    (2, 126.9915, 37.5860, 126.9905, 37.5820, X'42FDFBA64216581042FDFCAC4216560442FDFB23421653F8'),
    -- (126.9940 37.5800) (126.9943 37.5790) (126.9925 37.5775)
    (3, 126.9940, 37.5800, 126.9925, 37.5775, X'42FDFCEE421651EC42FDFD15421650E542FDFC2942164F5C');

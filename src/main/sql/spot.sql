-- SPOT database: spots (story spots CON_CATEGORY 0, searchable places 1..11), their guide texts,
-- gallery images, voices, movies and panoramas. Built by src/main/sql/build_db.py.
-- URL columns hold full file URLs on the content server (http://203.0.113.10/...); tests and the
-- start reach them through the stand-in (stubs.ContentServer), files under stubs/data/.
-- All points lie inside the map area (UTM-K 954732-955379, 1953246-1954365): about lon
-- 126.9874-126.9945, lat 37.5775-37.5876.

PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE CON_SPOT_CATEGORY (
    CON_CATEGORY_INDEX  INTEGER PRIMARY KEY,
    CON_CATEGORY_NAME   TEXT NOT NULL
);
INSERT INTO CON_SPOT_CATEGORY VALUES
    (0, 'Story spot'),
    (1, 'Gate'),
    (2, 'Wall section'),
    (3, 'Pavilion'),
    (4, 'Museum'),
    (5, 'Shrine'),
    (6, 'Park'),
    (7, 'Restroom'),
    (8, 'Parking'),
    (9, 'Tourist information'),
    (10, 'Restaurant'),
    (11, 'Convenience store');

CREATE TABLE CON_SPOT_CONTENT (
    CON_ID          INTEGER PRIMARY KEY,
    CON_CATEGORY    INTEGER NOT NULL REFERENCES CON_SPOT_CATEGORY (CON_CATEGORY_INDEX),
    CON_TITLE       TEXT NOT NULL,
    CON_POINT_LAT   REAL NOT NULL,
    CON_POINT_LON   REAL NOT NULL
);
-- story spots
INSERT INTO CON_SPOT_CONTENT VALUES
    (101, 0, 'North Gate',          37.5860, 126.9915),
    (102, 0, 'Watchtower Hill',     37.5840, 126.9935),
    (103, 0, 'West Wall Path',      37.5820, 126.9905),
    (104, 0, 'Old Archery Field',   37.5800, 126.9940),
    (105, 0, 'East Sluice Gate',    37.5790, 126.9943),
    (106, 0, 'South Gate',          37.5775, 126.9925);
-- searchable places and amenities: English name, then the Korean name (the name search matches
-- completed Hangul syllables)
INSERT INTO CON_SPOT_CONTENT VALUES
    (201, 1, 'Hyehwa Gate 혜화문', 37.5865, 126.9941),
    (202, 2, 'Inner Wall Section 안쪽 성곽', 37.5830, 126.9910),
    (203, 3, 'Ridge Pavilion 능선 정자', 37.5850, 126.9945),
    (204, 4, 'Fortress Wall Museum 성곽 박물관', 37.5810, 126.9930),
    (205, 5, 'Hillside Shrine 언덕 사당', 37.5795, 126.9908),
    (206, 6, 'Wall Park 성곽 공원', 37.5785, 126.9935),
    (207, 7, 'Restroom (North Gate) 북문 화장실', 37.5858, 126.9920),
    (208, 7, 'Restroom (South Gate) 남문 화장실', 37.5778, 126.9930),
    (209, 8, 'Parking (Museum) 박물관 주차장', 37.5805, 126.9938),
    (210, 8, 'Parking (Wall Park) 공원 주차장', 37.5782, 126.9942),
    (211, 9, 'Tourist Information (North) 북쪽 관광안내소', 37.5862, 126.9912),
    (212, 9, 'Tourist Information (South) 남쪽 관광안내소', 37.5778, 126.9920),
    (213, 10, 'Wall Side Restaurant 성곽 식당', 37.5815, 126.9944),
    (214, 11, 'Hilltop Convenience Store 언덕 편의점', 37.5845, 126.9939);

-- CON_IS_ADULT: 1 adult text, 2 child text. CON_TAG: ';'-separated tags ("more" spots share a tag)
CREATE TABLE CON_SPOT_CONTENT_TEXT (
    CON_ID          INTEGER NOT NULL REFERENCES CON_SPOT_CONTENT (CON_ID),
    CON_IS_ADULT    INTEGER NOT NULL,
    CON_GUIDE_TITLE TEXT NOT NULL,
    CON_GUIDE_TEXT  TEXT NOT NULL,
    CON_TAG         TEXT NOT NULL DEFAULT ''
);
INSERT INTO CON_SPOT_CONTENT_TEXT VALUES
    (101, 1, 'The north gate', 'The north gate was the main way out of the walled city towards the northern hills. Its stone arch dates from the first building of the wall.', 'gate;north'),
    (101, 2, 'A gate in the hills', 'Travellers going north walked through this big stone door in the wall.', 'gate;north'),
    (102, 1, 'Watching from the hill', 'From this hill the guards could see the whole northern valley and send fire signals to the palace.', 'north;tower'),
    (102, 2, 'The guards'' lookout', 'Guards stood here day and night and lit fires to send messages.', 'north;tower'),
    (103, 1, 'Along the west wall', 'The path follows the oldest part of the wall. Stones of three building periods can be told apart by their size and cut.', 'wall;west'),
    (103, 2, 'Big stones, small stones', 'Look at the stones: the big round ones are the oldest, the square ones were added later.', 'wall;west'),
    (104, 1, 'The archery field', 'Soldiers practised archery on this flat ground. Contests were held here on festival days.', 'south;soldier'),
    (104, 2, 'Bow and arrow practice', 'Soldiers came here to practise shooting arrows at targets.', 'south;soldier'),
    (105, 1, 'The sluice gate', 'Water from the valley left the city through the arches of this sluice gate under the wall.', 'gate;water'),
    (105, 2, 'A gate for water', 'This gate was not for people but for the stream that ran out of the city.', 'gate;water'),
    (106, 1, 'The south gate', 'The south gate opened towards the river road and the markets outside the wall.', 'gate;south'),
    (106, 2, 'The way to the river', 'Merchants came through this gate carrying goods from the river.', 'gate;south');

CREATE TABLE CON_IMAGE_GALLERY (
    CON_IMG_INDEX           INTEGER PRIMARY KEY,
    CON_ID                  INTEGER NOT NULL REFERENCES CON_SPOT_CONTENT (CON_ID),
    CON_IMG_NAME            TEXT NOT NULL,
    CON_IMG_FILENAME        TEXT NOT NULL,
    CON_IMG_URL_PATH        TEXT NOT NULL,
    CON_IMG_THUMB_FILENAME  TEXT NOT NULL,
    CON_IMG_THUMB_URL_PATH  TEXT NOT NULL
);
INSERT INTO CON_IMAGE_GALLERY VALUES
    (1,  101, 'North Gate arch',        'spot101_1.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot101_1.png', 'spot101_1_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot101_1_s.png'),
    (2,  101, 'North Gate roof',        'spot101_2.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot101_2.png', 'spot101_2_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot101_2_s.png'),
    (3,  102, 'View from the hill',     'spot102_1.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot102_1.png', 'spot102_1_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot102_1_s.png'),
    (4,  102, 'Signal fire place',      'spot102_2.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot102_2.png', 'spot102_2_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot102_2_s.png'),
    (5,  103, 'West wall stones',       'spot103_1.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot103_1.png', 'spot103_1_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot103_1_s.png'),
    (6,  103, 'West wall path',         'spot103_2.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot103_2.png', 'spot103_2_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot103_2_s.png'),
    (7,  104, 'Archery field',          'spot104_1.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot104_1.png', 'spot104_1_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot104_1_s.png'),
    (8,  104, 'Targets',                'spot104_2.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot104_2.png', 'spot104_2_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot104_2_s.png'),
    (9,  105, 'Sluice arches',          'spot105_1.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot105_1.png', 'spot105_1_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot105_1_s.png'),
    (10, 105, 'The stream',             'spot105_2.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot105_2.png', 'spot105_2_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot105_2_s.png'),
    (11, 106, 'South Gate',             'spot106_1.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot106_1.png', 'spot106_1_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot106_1_s.png'),
    (12, 106, 'River road',             'spot106_2.png', 'http://203.0.113.10/contents/TOUR/SPOT/image/spot106_2.png', 'spot106_2_s.png', 'http://203.0.113.10/contents/TOUR/SPOT/thumb/spot106_2_s.png');

CREATE TABLE CON_VOICE_MNG (
    CON_VOICE_INDEX     INTEGER PRIMARY KEY,
    CON_ID              INTEGER NOT NULL REFERENCES CON_SPOT_CONTENT (CON_ID),
    CON_IS_ADULT        INTEGER NOT NULL,
    CON_VOICE_FILENAME  TEXT NOT NULL,
    CON_VOICE_URL_PATH  TEXT NOT NULL
);
INSERT INTO CON_VOICE_MNG VALUES
    (1,  101, 1, 'spot101_adult.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot101_adult.mp3'),
    (2,  101, 2, 'spot101_child.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot101_child.mp3'),
    (3,  102, 1, 'spot102_adult.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot102_adult.mp3'),
    (4,  102, 2, 'spot102_child.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot102_child.mp3'),
    (5,  103, 1, 'spot103_adult.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot103_adult.mp3'),
    (6,  103, 2, 'spot103_child.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot103_child.mp3'),
    (7,  104, 1, 'spot104_adult.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot104_adult.mp3'),
    (8,  104, 2, 'spot104_child.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot104_child.mp3'),
    (9,  105, 1, 'spot105_adult.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot105_adult.mp3'),
    (10, 105, 2, 'spot105_child.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot105_child.mp3'),
    (11, 106, 1, 'spot106_adult.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot106_adult.mp3'),
    (12, 106, 2, 'spot106_child.mp3', 'http://203.0.113.10/contents/TOUR/SPOT/voice/spot106_child.mp3');

CREATE TABLE CON_MOVIE_MNG (
    CON_MOVIE_INDEX     INTEGER PRIMARY KEY,
    CON_ID              INTEGER REFERENCES CON_SPOT_CONTENT (CON_ID),
    CON_NAME            TEXT NOT NULL,
    CON_MOVIE_FILENAME  TEXT NOT NULL,
    CON_MOVIE_URL_PATH  TEXT NOT NULL
);
INSERT INTO CON_MOVIE_MNG VALUES
    (1, 101, 'The wall in four seasons', 'movie1.mp4', 'http://203.0.113.10/contents/TOUR/SPOT/movie/movie1.mp4'),
    (2, 103, 'Building the wall',        'movie2.mp4', 'http://203.0.113.10/contents/TOUR/SPOT/movie/movie2.mp4');

-- PANO_SVC_SPOT_CODE is the CON_ID of the spot the panorama belongs to; PANO_SVC_URL_PATH a web page
CREATE TABLE SVC_PANORAMA (
    PANO_INDEX              INTEGER PRIMARY KEY,
    PANO_SVC_SPOT_CODE      INTEGER REFERENCES CON_SPOT_CONTENT (CON_ID),
    PANO_NAME               TEXT NOT NULL,
    PANO_SVC_URL_PATH       TEXT NOT NULL,
    PANO_THUMB_IMG_URL      TEXT NOT NULL,
    PANO_THUMB_IMG_FILENAME TEXT NOT NULL
);
INSERT INTO SVC_PANORAMA VALUES
    (1, 101, 'North Gate panorama',      'http://203.0.113.10/contents/TOUR/PANO/pano1/index.html', 'http://203.0.113.10/contents/TOUR/PANO/thumb/pano1_s.png', 'pano1_s.png'),
    (2, 102, 'Watchtower Hill panorama', 'http://203.0.113.10/contents/TOUR/PANO/pano2/index.html', 'http://203.0.113.10/contents/TOUR/PANO/thumb/pano2_s.png', 'pano2_s.png'),
    (3, 104, 'Archery Field panorama',   'http://203.0.113.10/contents/TOUR/PANO/pano3/index.html', 'http://203.0.113.10/contents/TOUR/PANO/thumb/pano3_s.png', 'pano3_s.png');

CREATE TABLE SVC_PANORAMA_GALLERY (
    PANO_GALLERY_INDEX  INTEGER PRIMARY KEY,
    PANO_INDEX          INTEGER NOT NULL REFERENCES SVC_PANORAMA (PANO_INDEX),
    PANO_IMG_FILENAME   TEXT NOT NULL,
    PANO_IMG_URL_PATH   TEXT NOT NULL
);

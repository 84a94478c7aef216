#!/usr/bin/env python3
"""Builds the stand-in map tile database (BHMT_IMG_MAP: name "<minX>_<minY>.png", level, DATA)
served as contents/TOUR/ETC/1/mapData/en/1_img.sqlite and stored by the app as
MAP_DATA_PATH/img.sqlite, and the same tiles as files for MapTest's tile URL
(stubs/data/mapimage/cdx/<level>/<MMap.getPathRowCol>/<minX>_<minY>.png). One plain solid 256x256
PNG per tile of the guide area (MapTest's envelope, UTM-K metres) at each level of MapManager's
scales (level n: 0.25 * 2^(n-1) m/px).
Usage (from the repo root): python3 stubs/make_map_tiles.py"""
import os, shutil, sqlite3, sys

sys.path.insert(0, 'src/main/sql')
from build_db import png_data

OUT = 'stubs/data/contents/TOUR/ETC/1/mapData/en/1_img.sqlite'
MIN_X, MAX_X, MIN_Y, MAX_Y = 954732, 955379, 1953246, 1954365
TILE_DIR = 'stubs/data/mapimage/cdx'
LEVEL_COLOURS = {1: 'e8e0c8', 2: 'd8e8c8', 3: 'c8d8e8', 4: 'e0c8e0'}

os.makedirs(os.path.dirname(OUT), exist_ok=True)
if os.path.exists(OUT):
    os.remove(OUT)
shutil.rmtree(TILE_DIR, ignore_errors=True)
db = sqlite3.connect(OUT)
db.execute('CREATE TABLE android_metadata (locale TEXT)')
db.execute("INSERT INTO android_metadata VALUES ('en_US')")
db.execute('CREATE TABLE BHMT_IMG_MAP (name TEXT, level INTEGER, DATA BLOB)')
for level, colour in LEVEL_COLOURS.items():
    step = int(0.25 * 2 ** (level - 1) * 256)
    data = png_data(bytes.fromhex(colour), 256, 256)
    for x in range(MIN_X - MIN_X % step, MAX_X + 1, step):
        for y in range(MIN_Y - MIN_Y % step, MAX_Y + 1, step):
            db.execute('INSERT INTO BHMT_IMG_MAP VALUES (?, ?, ?)', ('%d_%d.png' % (x, y), level, data))
            folder = '%s/%d/%d/%d' % (TILE_DIR, level, x // 25600, y // 25600)
            os.makedirs(folder, exist_ok=True)
            with open('%s/%d_%d.png' % (folder, x, y), 'wb') as f:
                f.write(data)
db.commit()
db.close()

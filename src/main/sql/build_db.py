#!/usr/bin/env python3
"""Builds the app's databases from the SQL files here, and the content server stand-in's copies.

Run from the project root:  python3 src/main/sql/build_db.py

  src/main/assets/database/TYPE_VVVVVV.db   what the app ships (DatabaseManager copies them)
  stubs/data/api/db/TYPE_VVVVVV.db          what the stand-in offers (msg 101/201)

TYPE is SPOT/COUR/INFO (found by substring in the file name), VVVVVV the 6-digit version before
".db"; the stand-in answers it as "VV.VV.VV". The stand-in's SPOT is one version newer and has
spot_update.sql applied on top, so the splash sync replaces it. Afterwards every file URL found in
the databases (and the fixed map/gallery URLs of DownloadManager) gets a small placeholder under
stubs/data/<url path> unless a file is already there.
"""
import glob, os, re, sqlite3, struct, zlib

SQL = 'src/main/sql'
ASSETS = 'src/main/assets/database'
SERVER = 'stubs/data/api/db'
DATA = 'stubs/data'
# type: (sql files, assets version, server version, server extra sql files)
DBS = {
    'SPOT': (['spot.sql'], '100001', '100002', ['spot_update.sql']),
    'COUR': (['cour.sql'], '100001', '100001', []),
    'INFO': (['info.sql'], '100001', '100001', []),
}
HOST = 'http://203.0.113.10/'


def build(path, sql_files):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    for f in sql_files:
        db.executescript(open(os.path.join(SQL, f), encoding='utf-8').read())
    db.commit()
    db.execute('VACUUM')
    db.close()


def png_data(rgb, w, h):
    """A solid w x h PNG of colour rgb (3 bytes); stubs/make_map_tiles.py uses it too."""
    row = b'\0' + bytes(rgb) * w
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def png(path, rgb, w, h):
    open(path, 'wb').write(png_data(rgb, w, h))


def placeholder(url):
    if not url.startswith(HOST):
        return
    path = os.path.join(DATA, url[len(HOST):])
    if os.path.exists(path):
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    name = os.path.basename(path)
    if name.endswith('.png'):
        small = '_s.' in name
        colour = zlib.crc32(name.encode()) & 0xffffff
        png(path, colour.to_bytes(3, 'big'), 32 if small else 64, 24 if small else 48)
    elif name.endswith('.html'):
        open(path, 'w').write('<html><body><h1>%s</h1><p>panorama placeholder</p></body></html>\n' % name)
    elif name.endswith('.sqlite'):
        db = sqlite3.connect(path)
        db.executescript('CREATE TABLE BHMT_IMG_MAP (name TEXT, level INTEGER, DATA BLOB);')
        db.close()
    else:
        open(path, 'w').write('placeholder content file %s\n' % name)


def main():
    os.makedirs(ASSETS, exist_ok=True)
    os.makedirs(SERVER, exist_ok=True)
    for d in (ASSETS, SERVER):
        for old in glob.glob(os.path.join(d, '*.db')):
            os.remove(old)
    urls = set()
    for t, (files, v_app, v_srv, extra) in DBS.items():
        build(os.path.join(ASSETS, '%s_%s.db' % (t, v_app)), files)
        srv = os.path.join(SERVER, '%s_%s.db' % (t, v_srv))
        build(srv, files + extra)
        db = sqlite3.connect(srv)
        for (table,) in db.execute("SELECT name FROM sqlite_master WHERE type='table'").fetchall():
            cols = [c[1] for c in db.execute('PRAGMA table_info(%s)' % table)]
            for c in cols:
                if 'URL' in c:
                    urls.update(r[0] for r in db.execute('SELECT %s FROM %s' % (c, table)) if r[0])
        db.close()
    urls.add(HOST + 'contents/TOUR/ETC/1/mapData/en/1_img.sqlite')
    for i in range(1, 52):
        urls.add(HOST + 'contents/TOUR/ETC/1/galleryImages/gallery_sum/gallery_img%d_s.png' % i)
        urls.add(HOST + 'contents/TOUR/ETC/1/galleryImages/gallery_en/gallery_img%d.png' % i)
    for u in sorted(urls):
        placeholder(u)
    print('built', sorted(os.listdir(ASSETS)), sorted(os.listdir(SERVER)), len(urls), 'content URLs')


if __name__ == '__main__':
    main()

-- Applied on top of spot.sql for the content server's newer SPOT database only (see build_db.py):
-- the update the splash sync brings in.
INSERT INTO CON_SPOT_CONTENT VALUES
    (215, 7, 'Restroom (Archery Field)', 37.5803, 126.9945);

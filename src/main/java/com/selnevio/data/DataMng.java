/*
 * Supplies map tile bytes from one of two local SQLite files, normal or satellite, or names the
 * remote address, depending on connectMode. Callers register files or URLs, call setMap, then
 * setMode, which also prepares the map's on-disk tile cache. getBitMap reads the DATA blob of the
 * row matching the tile's name and level and records success on the tile. decode then turns those
 * bytes into a Bitmap.
 */
package com.selnevio.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selnevio.map.MMap;
import com.selnevio.map.Tile;

import java.io.ByteArrayInputStream;
import java.io.File;

public class DataMng {
	
	/**
	 * The DBMS modes read a local file; the URL modes only choose the address that getCurUrl
	 * returns.
	 */
	public final static int DBMS_NORMAL = 1;
	public final static int DBMS_SAT = 2;
	public final static int URL_NORMAL = 3;
	public final static int URL_SAT = 4;
	
	MMap map;
	int connectMode;
	
	String dbmsNormalFileName;
	String dbmsSatFileName;
	String urlNormalName;
	String urlSatName;
	
	String normalTableName = "BHMT_IMG_MAP";
	String satTableName = "BHMT_SAT_MAP";
	
	SQLiteDatabase dbNormalSQL = null;
	SQLiteDatabase dbSatSQL = null;
	
	public DataMng()
	{
		connectMode = URL_NORMAL;
	}

	public void setMap(MMap map){
		this.map = map;
	}
	
	/**
	 * Returns false when the file is missing or opening throws; this file opens read-write, while
	 * the satellite file opens read-only.
	 */
	public boolean setNormalDBMS(String fileName)
	{
		boolean result = false;
		
		dbmsNormalFileName = fileName;
		
		File dbfile = new File(dbmsNormalFileName);
		
		if (dbfile.exists()){
			try {
				dbNormalSQL = SQLiteDatabase.openDatabase(dbmsNormalFileName, null, SQLiteDatabase.OPEN_READWRITE);
				result = true;
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	
	public boolean setSatDBMS(String fileName)
	{
		// Starts true and drops to false on a missing file or a failed open, giving the same
		// outcome as setNormalDBMS.
		boolean result = true;
		
		dbmsSatFileName = fileName;
		
		File dbfile = new File(dbmsSatFileName);
		
		if (dbfile.exists()){
			try {
				dbSatSQL = SQLiteDatabase.openDatabase(dbmsSatFileName, null, SQLiteDatabase.OPEN_READONLY);
			} catch (Exception e) {
				result = false;
			}
		}else{
			result = false;
		}
		
		return result;
	}
	
	public boolean setNormalUrl(String url)
	{
		urlNormalName = url;
		return true;
	}
	
	public boolean setSatUrl(String url)
	{
		urlSatName = url;
		return true;
	}
	
	public void setMode(int mode)
	{
		connectMode = mode;
		// Needs setMap first, since map is read here. With a tile path set, it creates the
		// directory if needed and enables the static MMap.useFileSystem once the directory exists.
		// It then creates the cache file or resets the existing one, which discards tiles cached
		// earlier. The file name is appended directly, so the path needs a trailing separator to
		// place temp.data inside the directory.
		if(map.TILE_PATH_FILE != null){
			File basePath = new File(map.TILE_PATH_FILE);
			if(!basePath.exists()){
				if(basePath.mkdirs())
					MMap.useFileSystem = true;
			}else{
				MMap.useFileSystem = true;
			}
			if(map.fileStorage == null){
				map.fileStorage = new FileStorage(map.TILE_PATH_FILE + "temp.data");
			}else{
				map.fileStorage.init();
			}
		}
	}
	
	public int getMode()
	{
		return connectMode;
	}
	
	/**
	 * Returns null in either DBMS mode.
	 */
	public String getCurUrl()
	{
		String str = null;
		
		if (connectMode == URL_NORMAL)
			str = urlNormalName;
		else if (connectMode == URL_SAT)
			str = urlSatName;
		
		return str;
	}
	
	public byte[] getBitMap(Tile tile) throws Exception
	{
		byte[] data = null;
		
		String query = "";
		// Call only in a DBMS mode with that mode's database open; otherwise no query or cursor is
		// built.
		if (connectMode == DBMS_NORMAL)
			query = "select * from " + normalTableName + " where name like ? and level = " + tile.level;
		else if (connectMode == DBMS_SAT)
			query = "select * from " + satTableName + " where name like ? and level = " + tile.level;
		
		// tile name is bound as a parameter
		String[] args = new String[]{String.valueOf(tile.name)};
		
		Cursor curs = null;
		
		if (connectMode == DBMS_NORMAL)
			curs = dbNormalSQL.rawQuery(query, args);
		else if (connectMode == DBMS_SAT)
			curs = dbSatSQL.rawQuery(query, args);
		
		// Only the first matching row is read, and its DATA column supplies the bytes.
		if( curs.getCount() > 0 )
		{
			curs.moveToFirst();
			int dataIdx = curs.getColumnIndex("DATA");		
			data = curs.getBlob(dataIdx);
			curs.close();
			tile.setSuccessDown(true);
		}else{
			curs.close();
			tile.setSuccessDown(false);
		}
		
		return data;
    }
	
	/**
	 * BitmapFactory returns null when the bytes are not a decodable image.
	 */
	public Bitmap decode(byte[] data)
    {
		ByteArrayInputStream inn = new ByteArrayInputStream(data);
		return BitmapFactory.decodeStream(inn);
    }
	
	/**
	 * Each close clears its handle, so calling closeAll repeatedly is harmless.
	 */
	public void closeAll()
	{
		closeNormalDB();
		closeSatDB();
	}
	
	@Override
	public void finalize()
	{
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void closeNormalDB()
	{
		if (dbNormalSQL != null)
		{
			dbNormalSQL.close();
			dbNormalSQL = null;
		}
	}
	
	public void closeSatDB()
	{
		if (dbSatSQL != null)
		{
			dbSatSQL.close();
			dbSatSQL = null;
		}
	}
}

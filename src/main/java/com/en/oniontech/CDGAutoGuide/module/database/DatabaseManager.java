/*
 * Keeps the app's SQLite database files in the app's databases folder and runs queries on one open
 * database at a time. setDBFileCopy must run first: it stores the Context, copies the asset
 * databases when the folder check fails, and records the file name found for each type.
 * initDatabase then builds one helper per type from those names, and openDB, DBQuery and closeDB
 * work on the helper picked by type key. updateDatabaseFile replaces a type's file and its
 * recorded name.
 */
package com.en.oniontech.CDGAutoGuide.module.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.util.FileFilter;
import com.en.oniontech.common.util.StringFilter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public class DatabaseManager implements DBContext
{
	private final static String TAG = DatabaseManager.class.getSimpleName ();

	private static DatabaseManager Instance = null;
	private Context m_Context;
	private SQLiteDatabase m_CurrentDB;
	
	/**
	 * Maps a type key to its helper and is filled only by initDatabase; openDB with a key missing
	 * here leaves no usable database open.
	 */
	private Hashtable<String, DatabaseHelper> m_DataBaseList = null;
	/**
	 * Maps a type key to the bare file name without the folder; initDatabase, getDBVersion and
	 * updateDatabaseFile read it.
	 */
	private Hashtable<String, String> m_DataBaseCopyInfo = null;
	private boolean m_bLoaded = false;
	
	private DatabaseManager()
	{
		this.m_DataBaseList = new Hashtable<String, DatabaseHelper>();
	}

	// 초기 프로퍼티 설정용 싱글톤객체 얻어오는 메서드
	public static DatabaseManager getInstance ()
	{
		if (Instance == null)
		{
			Instance = new DatabaseManager ();
		}
		return Instance;
	}

	public void setDBFileCopy (Context con)
	{
		m_Context = con;
		
		// The asset folder named database is copied only when FileFilter.checkPath reports false
		// for the target; a failed copy is printed, and setup goes on with whatever files exist.
		if(!FileFilter.checkPath (false, "/data/data/com.en.oniontech.CDGAutoGuide/databases/"))
			try {
				FileFilter.copyFromAssetsFolderToSdCard (m_Context.getAssets(), "database", "/data/data/com.en.oniontech.CDGAutoGuide/databases/");
			} catch (IOException e) {
				e.printStackTrace ();
			}
		
		m_DataBaseCopyInfo = new Hashtable<String, String>();
		
		String[] path				= FileFilter.getFileList ("/data/data/com.en.oniontech.CDGAutoGuide/databases/");
		this.m_DataBaseCopyInfo.put (DBContext.DB_TYPE_SPOT, StringFilter.getSearchTextFromStringArray (path, DBContext.DB_TYPE_SPOT));
    	this.m_DataBaseCopyInfo.put (DBContext.DB_TYPE_COURSE, StringFilter.getSearchTextFromStringArray (path, DBContext.DB_TYPE_COURSE));
    	this.m_DataBaseCopyInfo.put (DBContext.DB_TYPE_FACILITY, StringFilter.getSearchTextFromStringArray (path, DBContext.DB_TYPE_FACILITY));
    	// Set to true even when the copy failed or a type had no matching file.
    	this.m_bLoaded 				= true;		
	}
	
	public void initDatabase ()
	{
    	this.m_DataBaseList.put (DBContext.DB_TYPE_SPOT, new DatabaseHelper (this.m_Context, "/data/data/com.en.oniontech.CDGAutoGuide/databases/" + this.m_DataBaseCopyInfo.get (DBContext.DB_TYPE_SPOT)));
    	this.m_DataBaseList.put (DBContext.DB_TYPE_COURSE, new DatabaseHelper (this.m_Context, "/data/data/com.en.oniontech.CDGAutoGuide/databases/" + this.m_DataBaseCopyInfo.get (DBContext.DB_TYPE_COURSE)));
    	this.m_DataBaseList.put (DBContext.DB_TYPE_FACILITY, new DatabaseHelper (this.m_Context, "/data/data/com.en.oniontech.CDGAutoGuide/databases/" + this.m_DataBaseCopyInfo.get (DBContext.DB_TYPE_FACILITY)));
	}
	
	public boolean isDBLoaded()
	{
		return this.m_bLoaded;
	}
	
	public void openDB(String DBId, boolean readable)
	{
		// Only one database is held at a time, so switching type closes the previous one first.
		if (m_CurrentDB != null && m_CurrentDB.isOpen ())
		{
			m_CurrentDB.close ();
		}

		DatabaseHelper helper	= m_DataBaseList.get (DBId);
		try
		{			
			// Exceptions from opening are printed, not thrown.
			m_CurrentDB = readable ? helper.getReadableDatabase () : helper.getWritableDatabase ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}
	
	public void closeDB()
	{
		m_CurrentDB.close ();
	}

	public Cursor DBQuery (DBContentQuery query)
	{
		return m_CurrentDB.query (query.getTableName (),
								  query.getColumns (),
								  query.getSelection (),
								  query.getSelectionValuse (),
								  query.getGroupBy(),
								  query.getHaving(),
								  query.getOrderBy ()
				);
	}
	
	public String getDBVersion(String DBId)
	{
		String name = this.m_DataBaseCopyInfo.get (DBId);
		// Same rule as DatabaseHelper: the six characters before the three-character extension,
		// e.g. abc_000012.db gives 000012.
		int filenameIndex= name.length()-3;
		return name.substring(filenameIndex-6, filenameIndex);
	}
	
	public void updateDatabaseFile (String DBId, String newDBName, byte[] updateInput) throws FileNotFoundException, IOException
	{
		// The old name is removed from the table before the delete, so the type has no recorded
		// file until the put below; if the copy throws, the entry stays missing. The helper built
		// by initDatabase keeps the old path until initDatabase runs again.
		boolean isFileDel = FileFilter.fileDelete ("/data/data/com.en.oniontech.CDGAutoGuide/databases/" + this.m_DataBaseCopyInfo.remove (DBId));
		LOG.Log_DEV (TAG, "File Delete ? " + isFileDel);
		
		FileFilter.copyFromNetworkFileToSdCard (updateInput, "/data/data/com.en.oniontech.CDGAutoGuide/databases/", newDBName);
		m_DataBaseCopyInfo.put (DBId, newDBName);
	}

	/**
	 * Closes any open database and drops both tables and the Context; the next getInstance returns
	 * a fresh manager that needs setDBFileCopy and initDatabase again.
	 */
	public void destroy ()
	{
		if (this.m_CurrentDB != null && this.m_CurrentDB.isOpen ())
		{
			this.m_CurrentDB.close ();
		}
		
		if(this.m_DataBaseList != null)
		{
			this.m_DataBaseList.clear ();
			this.m_DataBaseList = null;
		}
		
		if(this.m_DataBaseCopyInfo != null)
		{
			this.m_DataBaseCopyInfo.clear ();
			this.m_DataBaseCopyInfo = null;
		}
		
		this.m_Context = null;
		Instance = null;
	}
}

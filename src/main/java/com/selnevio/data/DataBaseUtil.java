/*
 * Wraps one SQLite database opened through MapotDBHelper: construct it with a context and file
 * name, call OpenDB, use the insert, update, delete and query helpers, then call CloseDB. Each
 * helper checks m_dbSQL first and returns a sentinel (false, -9 or null) while the database is not
 * open, so calls made before OpenDB or after CloseDB fail quietly instead of throwing.
 */
package com.selnevio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DataBaseUtil {

	/**
	 * OpenDB compares the mode by equality, so any value other than DB_OPEN_READWRITE opens the
	 * database read-only.
	 */
	public static final int DB_OPEN_READONLY		     = 0x01;
	public static final int DB_OPEN_READWRITE		     = 0x02;
	
	public SQLiteDatabase m_dbSQL = null;
	
	MapotDBHelper mHelper = null;
	
	public DataBaseUtil(Context context, String dbFile)
	{
		mHelper = new MapotDBHelper(context, dbFile);
	}
	
	public boolean OpenDB()	
	{
		return OpenDB(DB_OPEN_READWRITE);
	}

	/**
	 * Returns false only when opening throws SQLiteException; the stack trace is printed and
	 * m_dbSQL keeps its previous value.
	 */
	public boolean OpenDB(int openmode)	
	{
		boolean bRet = false;
		
		try {
			if (openmode == DB_OPEN_READWRITE)
				m_dbSQL = mHelper.getWritableDatabase();
			else
				m_dbSQL = mHelper.getReadableDatabase();
			    
			bRet = true;
			
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return bRet;
	} 	

	public void CloseDB()
	{
		// Clearing the handle sends later calls to the not-open guards and makes a second CloseDB
		// harmless.
		if (m_dbSQL != null) {
			m_dbSQL.close();
			m_dbSQL = null;
		}
	} 

	public SQLiteDatabase getDatabase()
	{		
		return m_dbSQL;
	}	 

	/**
	 * Any SQLiteException is swallowed and reported only as false.
	 */
	boolean execSQL(String sql)
	{
		boolean ret = false;

		if (m_dbSQL == null)
		{
			return ret;
		}

		try
		{
			m_dbSQL.execSQL (sql);
			ret = true;		
		}
		catch (SQLiteException e) {	
		}

		return ret;
	}

	public int Insert(String table, ContentValues values)
	{
		// -9 marks a database that is not open, distinct from the -1 that SQLiteDatabase.insert
		// returns on failure; otherwise the new row id is returned as an int.
		int nRet = -9;

		if (m_dbSQL == null)
			return nRet;
		
		nRet = (int) m_dbSQL.insert( table, null , values); //at this moment, when SQL error, return -1 without exception 

		return nRet;
	}	

	public int Update(String table, ContentValues values, String whereClause)
	{
		int nRet = -9;

		if (m_dbSQL == null)
			return nRet;

		// whereClause is used as written with no bound arguments; the result is the number of rows
		// changed.
		nRet = m_dbSQL.update(table, values, whereClause, null);		

		return nRet;
	}

	public int Delete (String table, String whereClause)
	{
		int nRet = -9;

		if (m_dbSQL == null)
			return nRet;

		nRet = m_dbSQL.delete(table, whereClause, null);		

		return nRet;	 
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor Select(String sql)
	{
		Cursor cursor = null ;

		if (m_dbSQL == null)
			return cursor;

		cursor = m_dbSQL.rawQuery(sql, null);

		return cursor;	 
	}

	public Cursor Query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy)
	{
		Cursor cursor = null ;

		if (m_dbSQL == null)
			return cursor;

		cursor = m_dbSQL.query(table, columns,
				selection, selectionArgs, groupBy, having, orderBy);

		return cursor;
	}

	public Cursor Query(String table, String[] columns)
	{
		return Query(table, columns, null, null, null, null, null);
	}	

	public Cursor Query(String table, String[] columns, String selection)
	{
		return Query(table, columns, selection, null, null, null, null);
	}	

	/**
	 * null columns selects every column of the table.
	 */
	public Cursor QueryAllColumns(String table, String selection)
	{
		return Query(table, null, selection, null, null, null, null);
	}	

	/**
	 * Returns the first column of the first matching row, or null when no row matches or the
	 * database is closed; the cursor is closed here.
	 */
	public String QueryStr(String table, String column, String selection)
	{
		String sRetValue = null;
		String[] sCols = {column};
		Cursor cursor = Query(table, sCols, selection);

		if (cursor != null) {
			if (cursor.moveToFirst())
				sRetValue = cursor.getString(0);
			cursor.close();
		}

		return sRetValue;
	}

	public int QueryInt(String table, String column, String selection)
	{
		// -1 stands for no row or a closed database, so a stored value of -1 cannot be told apart
		// from a miss.
		int nRetValue = -1;
		String[] sCols = {column};
		Cursor cursor = Query(table, sCols, selection);

		if (cursor != null) {
			if (cursor.moveToFirst())
				nRetValue = cursor.getInt(0);
			cursor.close();
		}

		return nRetValue;
	}
}

/*
 * Opens one database file at a full path through SQLiteOpenHelper and logs the version found in
 * its name; onCreate and onUpgrade are empty, so no schema is built or changed here.
 */
package com.en.oniontech.CDGAutoGuide.module.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.en.oniontech.common.lang.LOG;

final class DatabaseHelper extends SQLiteOpenHelper
{	
	private String m_strDBVersion;
	
	public DatabaseHelper(Context context, String path)
	{
		super(context, path, null, 1);
		
		
		// 파일명 확장자(".db") 앞의 6자리가 버전
		int filenameIndex= path.length()-3;
		m_strDBVersion= path.substring(filenameIndex-6, filenameIndex);
		LOG.Log_DEV("DatabaseHelper", "name : " + path + " Version : " + m_strDBVersion);
	}
			
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		
	}
	
	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}
}

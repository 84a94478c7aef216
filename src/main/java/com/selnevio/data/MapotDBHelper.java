/*
 * Minimal SQLiteOpenHelper behind DataBaseUtil that opens the named database at version 1. It
 * creates no tables and performs no upgrade, so the schema has to be created by other means.
 */
package com.selnevio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MapotDBHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    
    public MapotDBHelper(Context context, String dbfile) {
        super(context, dbfile, null, DB_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, and here it only logs.
        System.out.println("onCreate() -------  ");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

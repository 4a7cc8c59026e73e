/*
 * Opens the SQLite database scanpay.db at version 1; its onCreate makes a cfg table keyed by name.
 * The constructor opens it writable at once.
 */
package com.torranor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用数据库
 */
public class appDao extends SQLiteOpenHelper {

	public appDao(Context context) {
		super(context, "scanpay.db", null, 1);
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cfg (name TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

/*
 * Shares one DBUtils per application Context and rebuilds it when a different one is passed. It
 * writes name-value pairs into appDao's cfg table.
 */
package com.torranor.util;

import android.content.Context;

import com.torranor.database.appDao;

public class DBUtils {

	private static DBUtils instance;
	private Context context;
	private appDao dao;

	private DBUtils(Context context) {
		this.context = context;
		dao = new appDao(context);
	}

	public static synchronized DBUtils getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new DBUtils(app);
		}
		return instance;
	}

	/**
	 * 保存配置
	 */
	public void insertCfg(String key, String value) {
		// REPLACE overwrites the row with the same name, because name is the primary key.
		dao.getWritableDatabase().execSQL("REPLACE INTO cfg (name, value) VALUES (?, ?)",
				new Object[] { key, value });
	}

}

/*
 * Opens phone_parameter.db through SQLiteOpenHelper, which calls onCreate when the file is first
 * made and onUpgrade when DATABASE_VERSION exceeds the stored one.
 */
package com.elvotro.android.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds TB_PHONE_PARAMETER, creating the table and seeding it with
 * HUAWEI's rows on first use.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "phone_parameter.db";
	/**
	 * Raising this makes onUpgrade drop and rebuild the table, which discards its rows and seeds
	 * it again.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table TB_PHONE_PARAMETER (modelnumber text, OSname text, headlength text, "
				+ "isSoundeffect text, inSampleF text, outSampleF text, sendspeed text, pausestype text, "
				+ "lastreading text, oldInSampleF text, oldOutSampleF text, oldSendspeed text, "
				+ "streamVolume text, decodeprm text, playtime text, streamVolumeflags text)");
		// SQLiteOpenHelper runs onCreate inside a transaction, so a failing seed leaves no table
		// behind.
		HUAWEI.insert(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists TB_PHONE_PARAMETER");
		onCreate(db);
	}
}

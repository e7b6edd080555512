/*
 * Opens a SQLite file through the platform helper and defines one table that maps a user id to a
 * single message id; MessageDbHelper reads and writes it through the public column names.
 */
package com.twotoasters.hoot2tweet.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Provides access to database and provides methods to create the table
 *
 */
public class MessageDatabase extends SQLiteOpenHelper {
	
	static final String TAG = "MessageDatabase";
	
	private static final String DATABASE_NAME = "hootie.db";
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE = "messageList";
	public static final String COLUMN_USER_ID = "userId";
	public static final String COLUMN_MESSAGE_ID = "messageId";

	/**
	 * INTEGER PRIMARY KEY on userId allows one row per user, and UNIQUE on messageId makes storing
	 * an id already held by another user fail.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE " + TABLE + 
		" (" +
		COLUMN_USER_ID + " INTEGER PRIMARY KEY, " + 
		COLUMN_MESSAGE_ID + " INTEGER UNIQUE " + 
		")";
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public MessageDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
		Log.i(TAG, "Table has been created");
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table with every stored id, then onCreate rebuilds it
		// empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}

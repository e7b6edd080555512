package com.twotoasters.hoot2tweet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Hootie uses an sql lite database to store previously loaded message IDs.
 * This class is responsible for interfacing with the data stored through MessageDatabase.
 *
 */
public class MessageDbHelper {

	static final String TAG = "MessageDbHelper";
	
	SQLiteDatabase database;
  	SQLiteOpenHelper dbHelper;
	
	/**
	 * Queries return only the message id column.
	 */
	private static final String[] MESSAGE_IDS = {
	    MessageDatabase.COLUMN_MESSAGE_ID,
	};
  	
  	/**
  	 * Constructor
  	 * 
  	 * @param context
  	 */
  	public MessageDbHelper(Context context) {
	    dbHelper = new MessageDatabase(context);
  	}

  	/**
  	 * Gets a writable database
  	 */
  	public void open() {
  		Log.i(TAG, "Database opened");
  		// Must be called before any query, insert or drop, because database is null until then.
  		database = dbHelper.getWritableDatabase();
  	}

  	/**
  	 * Closes the database
  	 */
  	public void close() {
  		Log.i(TAG, "Database closed");
  		dbHelper.close();
  	}
  	
  	/**
  	 * Retrieves the latest message Id for the user and returns -1 if the user is not in the database
  	 * 
  	 * @param userId	Twitter ID of the user
  	 * @return	the latest message id or -1
  	 */
	public long getLatestMessageId(long userId){
	
		// Stays -1 when the user has no row.
		long messageID = -1;
		
	    Cursor cursor = database.query(
	    		MessageDatabase.TABLE, MESSAGE_IDS, MessageDatabase.COLUMN_USER_ID + "=" + userId, null, null, null, null);
	    	if (cursor.moveToNext()) {
	    		int index = cursor.getColumnIndex(MessageDatabase.COLUMN_MESSAGE_ID);
	    		messageID = cursor.getLong(index);
	    	}
	    	cursor.close();
	    return messageID;
	}
	
	/**
	 * Inserts or updates message ID for the user
	 * 
	 * @param userId	Twitter ID of the user
	 * @param messageId	message id from the users timeline
	 */
	public void insertMessageId(long userId, long messageId){
		ContentValues values = new ContentValues();
		values.put(MessageDatabase.COLUMN_USER_ID, userId);
	    values.put(MessageDatabase.COLUMN_MESSAGE_ID, messageId);
	    
	    long result = database.insertWithOnConflict(MessageDatabase.TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	    if (result == -1) {
	    	database.update(MessageDatabase.TABLE, values, MessageDatabase.COLUMN_USER_ID + "=" + userId, null);
	    }
	}
	
	/**
	 * Drops the messageList table
	 */
	public void dropTable() {
		database.execSQL("DROP TABLE IF EXISTS " + MessageDatabase.TABLE);
		// Builds an empty table again right away, so later queries still find it.
		dbHelper.onCreate(database);
	}
}

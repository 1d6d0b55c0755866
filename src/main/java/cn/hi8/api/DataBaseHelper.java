/*
 * Opens or creates the named SQLite database through SQLiteOpenHelper, whose onCreate runs the
 * Hint_User table script the first time the file is opened.
 */
package cn.hi8.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that keeps the last signed-in ID and password (table Hint_User).
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;

	private static final String SQL_CREATE_TABLE_HINT_USER = "CREATE TABLE IF NOT EXISTS Hint_User("
			+ "id INTEGER PRIMARY KEY," + "userID TEXT," + "userPWD TEXT);";

	public DataBaseHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE_HINT_USER);
	}

	/**
	 * With VERSION fixed at 1 this is not reached, and a raised VERSION would leave existing rows
	 * and columns as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

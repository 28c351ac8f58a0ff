/*
 * Keeps a search history of titles and active ids in an SQLite table, reached through one shared
 * helper from getInstance. onCreate builds the table on first open. onUpgrade drops and rebuilds
 * it, so a version bump discards every stored row. select returns the six newest rows. insert,
 * delete, update and deleteall change rows, and each one opens the database through the helper
 * when it is called.
 */
package com.cj.app.cg.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelperSearchr extends SQLiteOpenHelper{
	public static final String TABLE_NAME="history";
	
	public static final String FIELD_TITLE="Title1";
	public static final String FIELD_ACTIVEID="Activeid";
	public static final String FIELD_ID="_id";

	public static final String DATABASE_NAME="juhd";
	public static final int DATABASE_VERSION=1;
	private static DBHelperSearchr dbhelper=null;
	
	public DBHelperSearchr(Context context){
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one helper; the context passed on
	 * the first call is the one kept.
	 */
	public static synchronized DBHelperSearchr getInstance(Context context){
		if(dbhelper==null){
			dbhelper=new DBHelperSearchr(context);
		}
		return dbhelper;
	}
	public boolean deleteDatabase(Context context){
		return context.deleteDatabase(DATABASE_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The autoincrement _id grows with each insert, which lets select order by it to put the
		// newest rows first.
		String sql = "Create table "+TABLE_NAME+ "(" + FIELD_ID + " integer primary key autoincrement," +
				FIELD_TITLE + " text," +FIELD_ACTIVEID+" int"+");";

		db.execSQL(sql);
	}

	/**
	 * DROP TABLE IF EXISTS
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = " DROP TABLE IF EXISTS " + TABLE_NAME;

		db.execSQL(sql);
		onCreate(db);
	}
	/**
	 * SELECT
	 * return Cursor
	 */
	public Cursor select(){
		SQLiteDatabase db=this.getReadableDatabase();
		// The limit arguments 0 and 6 skip no rows and return at most six, newest first; the
		// caller owns the cursor and closes it.
		Cursor cursor=db.rawQuery("select * from "+TABLE_NAME+" order by "+FIELD_ID +" desc limit ?,?", new String[]{"0","6"});
		return cursor;
	}
	/**
	 * INSERT
	 * @return the Id of the row the record inserted,or minus if exception
	 */
	public long insert(String Title,String activeId){
		SQLiteDatabase db=this.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put(FIELD_TITLE, Title);
		cv.put(FIELD_ACTIVEID, activeId);
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted.
		long row=db.insert(TABLE_NAME, null, cv);
		return row;
	}
	/**
	 * DELETE BY id
	 */
	public void delete(int id){
		SQLiteDatabase db=this.getWritableDatabase();
		String where=FIELD_ID+"=?";
		String[] whereValue={Integer.toString(id)};
		// Deleting an id that does not exist changes no rows and raises no error.
		db.delete(TABLE_NAME, where, whereValue);
	}
	/**
	 * DELETE all rows from history
	 */
	public void deleteall(){
		SQLiteDatabase db=this.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);

		// Closing here ends the handle held by the shared helper; the next getReadableDatabase or
		// getWritableDatabase call opens it again.
		db.close();
	}
	public void update(int id,String Title){
		SQLiteDatabase db=this.getWritableDatabase();
		String where=FIELD_ID+"=?";
		String[] whereValue={Integer.toString(id)};
		ContentValues cv=new ContentValues();
		cv.put(FIELD_TITLE, Title);
		// Only the title changes; Activeid keeps its stored value.
		db.update(TABLE_NAME, cv, where, whereValue);
	}
}

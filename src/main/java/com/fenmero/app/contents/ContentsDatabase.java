/*
 * Stores one row per content item in a SQLite table keyed by a text contents ID, holding a version
 * number, a local contents location, an extracted path and creation and update times. Each write
 * (delete, save, set extracted path) runs in its own transaction on the writable database and
 * reports true only when exactly one row changed. Reads query the readable database and give null
 * or false when no row matches or the query throws. saveContents first calls hasContents to choose
 * between insert and update. The nested helper creates the table when the database file is first
 * made and accepts only schema version 1.
 */
package com.fenmero.app.contents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

class ContentsDatabase {
	private static final String logTag = "Fenmero_" + ContentsDatabase.class.getSimpleName();
	
	/**
	 * The helper opens "contents.db" on demand; every method asks it for a database handle on each
	 * call.
	 */
	private final DatabaseHelper dbHelper;
	
	ContentsDatabase(Context context) {
		dbHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Returns true only when exactly one row matched: an unknown ID gives 0, and a SQLiteException
	 * leaves affected at -1, so both give false.
	 */
	boolean deleteContents(String contentsId) {
		int affected = -1;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			affected = db.delete(
					"web_contents",
					"contents_id = ?",
					new String[] { contentsId });
			// Marking success before endTransaction is what commits the delete; if delete throws,
			// this line is skipped and the transaction rolls back.
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			db.endTransaction();
		}
		
		return 1 == affected ? true : false;
	}
	
	/**
	 * The existence check runs before and outside the write transaction. contents_id and
	 * created_on are put only for a new row, so an update keeps the original creation time. A null
	 * localContents is left out: an update keeps the stored column and an insert leaves it null.
	 */
	boolean saveContents(String contentsId, long localVersion, String localContents) {
		
		boolean isExsist = hasContents(contentsId);
		
		ContentValues values = new ContentValues();
		if (!isExsist) {
			values.put("contents_id", contentsId);
		}
		
		values.put("local_version", Long.valueOf(localVersion));
		if (localContents != null) {
			values.put("local_contents", localContents);
		}
		
		// One timestamp feeds both columns, so a new row starts with created_on equal to
		// updated_on.
		long now = System.currentTimeMillis();
		if (!isExsist) {
			values.put("created_on", Long.valueOf(now));
		}
		values.put("updated_on", Long.valueOf(now));
		
		int affected = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			if (!isExsist) {
					long rowId = db.insert(
						"web_contents",
						null,
						values);
					// insert returns -1 on failure, so only a positive row ID counts as one
					// affected row.
					if (0 < rowId) {
						affected = 1;
					}
			} else {
				affected = db.update(
						"web_contents",
						values,
						"contents_id = ?",
						new String[] { contentsId });
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			db.endTransaction();
		}
		
		return 1 == affected ? true : false;
	}
	
	/**
	 * Changes only extracted_contents and updated_on; returns false when no row has this ID.
	 */
	boolean setExtractedContents(String contentsId, String extractedPath) {
		
		ContentValues values = new ContentValues();
		values.put("extracted_contents", extractedPath);
		values.put("updated_on", Long.valueOf(System.currentTimeMillis()));
		
		int affected = -1;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			affected = db.update(
					"web_contents",
					values,
					"contents_id = ?",
					new String[] { contentsId });
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			db.endTransaction();
		}
		
		return 1 == affected ? true : false;
	}
	
	/**
	 * contents_id is UNIQUE, so at most one row matches and only the first is read. The -1 version
	 * placeholder is never returned, because a missing row or a thrown query gives null.
	 */
	ContentsInfo getContentsInfo(String contentsId) {
		Cursor cursor = null;
		long localVersion = -1;
		String localContents = null;
		String extractedPath = null;
		boolean isExist = false;
		
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query(
				"web_contents",
				new String[] { "local_version", "local_contents", "extracted_contents" },
				"contents_id = ?",
				new String[] { contentsId },
				null,
				null,
				null);
			if (null != cursor) {
				if (cursor.moveToNext()) {
					localVersion = cursor.getLong(cursor.getColumnIndex("local_version"));
					localContents = cursor.getString(cursor.getColumnIndex("local_contents"));
					extractedPath = cursor.getString(cursor.getColumnIndex("extracted_contents"));
					isExist = true;
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
		}
		
		if (!isExist) {
			return null;
		}else {
			return new ContentsInfo(contentsId, localVersion, localContents, extractedPath);
		}
	}
	
	/**
	 * contents_id is NOT NULL, so any matched row yields a non-null id and therefore true.
	 */
	boolean hasContents(String contentsId) {
		Cursor cursor = null;
		String id = null;
		
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query(
				"web_contents",
				new String[] { "contents_id" },
				"contents_id = ?",
				new String[] { contentsId },
				null,
				null,
				null);
			if (null != cursor) {
				if (cursor.moveToNext()) {
					id = cursor.getString(cursor.getColumnIndex("contents_id"));
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
		}
		
		return (null == id) ? false : true;
	}
	
	private final class DatabaseHelper extends SQLiteOpenHelper {
		private static final int VERSION = 1;
		
		DatabaseHelper(Context context) {
			super(context, "contents.db", null, VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
			// The version check also runs at creation, with 0 as the old version, so the rule in
			// validateUpgrade applies to fresh installs too.
			validateUpgrade(db, 0, VERSION);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			validateUpgrade(db, oldVersion, newVersion);
		}
		
		private void createTables(SQLiteDatabase db) {
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS web_contents"
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", contents_id TEXT NOT NULL UNIQUE"
				+ ", local_version INTEGER NOT NULL"
				+ ", local_contents TEXT"
				+ ", extracted_contents TEXT"
				+ ", project_id INTEGER"
				+ ", created_on INTEGER NOT NULL"
				+ ", updated_on INTEGER NOT NULL"
				+ ");");
		}
		
		/**
		 * Throws IllegalArgumentException unless the target version is 1 and the old version is at
		 * most 1. For example, (0, 1) passes, while (1, 2) or (2, 1) throws.
		 */
		private void validateUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (1 != newVersion) {
				throw new IllegalArgumentException();
			}
			
			if (1 < oldVersion) {
				throw new IllegalArgumentException();
			}
			
			// TODO 必要に応じアップグレードを実装する
		}
	}
}

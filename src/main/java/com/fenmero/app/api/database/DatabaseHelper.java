package com.fenmero.app.api.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database of the page in the app's database directory. The schema is whatever the page
 * creates with its own SQL, so creating and upgrading do nothing here.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(final Context context, final String name, final int version) {
        // A null factory gives the default cursors. The version passed here still triggers
        // onUpgrade, which leaves the schema unchanged.
        super(context, name, null, version);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
}

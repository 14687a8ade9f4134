/*
 * Tracks open SQLite databases through two maps: app id to a registered database name, and name to
 * the open connection. openDatabase opens by name after a path check, registerName links an app id
 * to a name, and getDatabase follows both maps. Closing removes entries, closes the connection and
 * sends a local DATABASE_CLOSED broadcast carrying the app id. The maps are plain HashMaps with no
 * locking.
 */
package com.fenmero.app.api.database;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DatabaseManager {

    private static final String TAG = "Fenmero_" + DatabaseManager.class.getSimpleName();

    private HashMap<String, String> idsByName = new HashMap<>();
    /**
     * Keyed by the name passed to openDatabase, so each name has at most one connection.
     */
    private HashMap<String, SQLiteDatabase> databasesById = new HashMap<>();

    // Singleton Pattern /////////////////////////////////////////////////////

    private DatabaseManager() {
    }

    public static DatabaseManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // Private Methods ///////////////////////////////////////////////////////

    private List<String> listNames() {
        final LinkedList<String> names = new LinkedList<>();
        for (final String name : idsByName.keySet()) {
            names.add(name);
        }
        return names;
    }

    private static boolean isInDatabaseDir(final Context context, final String name) {
        // Accepts only a bare file name inside the database directory: for "a/b.db" the file name
        // "b.db" does not resolve to the same canonical file, or resolution throws, so false;
        // "b.db" resolves to itself, so true. A null name passes.
        if (null == name) {
            return true;
        }
        final String fileName = new File(name).getName();
        if (fileName.isEmpty()) {
            return false;
        }
        try {
            final File target = context.getDatabasePath(name).getCanonicalFile();
            final File expected = context.getDatabasePath(fileName).getCanonicalFile();
            return target.equals(expected);
        } catch (final IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private void broadcastClosed(final Context context, final String name) {
        final Intent intent = new Intent("DATABASE_CLOSED");
        intent.putExtra("instanceId", name);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Public Methods ////////////////////////////////////////////////////////

    public SQLiteDatabase getDatabase(final String appId) {
        if (idsByName.containsKey(appId)) {
            final String id = idsByName.get(appId);
            return databasesById.get(id);
        }
        return null;
    }

    public void closeAll(final Context context) {
        for (final String id : databasesById.keySet()) {
            databasesById.get(id).close();
        }

        // Broadcasts go out per registered app id, not per connection, so a connection with no
        // registered app id closes without a broadcast.
        for (final String name : listNames()) {
            broadcastClosed(context, name);
        }

        databasesById.clear();
        idsByName.clear();
    }

    public void closeDatabase(final Context context, final String appId) {
        // Unlinks the app id first, then closes the connection its name mapped to, and broadcasts
        // with the app id.
        final String id = idsByName.remove(appId);
        databasesById.remove(id).close();
        broadcastClosed(context, appId);
    }

    public void registerName(final String appId, final String id) {
        idsByName.put(appId, id);
    }

    public void openDatabase(final Context context, final String name) {
        if (!isInDatabaseDir(context, name)) {
            throw new IllegalArgumentException("Invalid database name: " + name);
        }
        // A name already present keeps its existing connection, so repeated opens are no-ops.
        if (!databasesById.containsKey(name)) {
            final DatabaseHelper helper = new DatabaseHelper(context, name, 1);
            final SQLiteDatabase db = helper.getWritableDatabase();
            databasesById.put(name, db);
        }
    }

    // Private Class /////////////////////////////////////////////////////////

    private static final class InstanceHolder {
        private static final DatabaseManager INSTANCE = new DatabaseManager();
    }

}

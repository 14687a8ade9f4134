/*
 * Exercises the page's data calls (console, contacts, SQL databases and key-value storage) and the
 * one-time move of old settings into the app's preferences. Every call goes through page.exec and
 * is checked through its settled record: call() asserts that one exists, and result() also asserts
 * that it resolved and unwraps the result, turning JSON null into Java null. The contacts tests
 * install an in-memory SQLite provider under the contacts authority. The preferences test swaps in
 * an application subclass that writes the old settings before the base onCreate runs.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.BaseApplication;
import com.fenmero.app.R;
import com.fenmero.app.api.console.ConsoleLogActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The data JS APIs (J27–J31, J47) and the preferences (J58), called by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class DataApisTest {

    /**
     * Kept so the tests can read the activities that the app started.
     */
    private ActivityController<? extends Activity> controller;
    private Page page;

    @Before
    public void startOnTheStartPage() throws Exception {
        // Cleared before the launch and again after it, so the records that Page reads later hold
        // only this test's calls, not the start-up's.
        Page.Recorder.calls.clear();
        controller = AppHost.startLoaded(AppHost.launchIntent());
        page = new Page(controller.get());
        Page.Recorder.calls.clear();
    }

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    /**
     * Fails with a message naming the call when exec has no settled record, and otherwise returns
     * the record whatever its outcome.
     */
    private JSONObject call(String className, String method, JSONObject args, String instanceId) throws Exception {
        final JSONObject settled = Page.settled(page.exec(className, method, args, instanceId));
        assertNotNull(className + "." + method + " is answered", settled);
        return settled;
    }

    /**
     * Fails, printing the whole record, unless the outcome is nativeResolve; a JSON null result
     * becomes Java null, which the storage test compares against.
     */
    private Object result(String className, String method, JSONObject args, String instanceId) throws Exception {
        final JSONObject settled = call(className, method, args, instanceId);
        assertEquals(settled.toString(), "nativeResolve", settled.getString("outcome"));
        return settled.isNull("result") ? null : settled.get("result");
    }

    @Test
    public void consoleLinesAreListedOnTheConsoleScreenWhichClearsAndCloses() throws Exception {
        // The two args, a string and a boolean, end up joined by a newline, as the list row later
        // shows with "hello\ntrue".
        result("fenmero.console", "info", new JSONObject().put("args", new JSONArray().put("hello").put(true)), "fenmero.console");
        result("fenmero.console", "show", new JSONObject(), "fenmero.console");
        // show uses a plain startActivity, not a start for a result.
        final Intent shown = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ConsoleLogActivity.class.getName(), shown.getComponent().getClassName());

        final ConsoleLogActivity console = Robolectric.buildActivity(ConsoleLogActivity.class, shown).setup().visible().get();
        // The list fragment's root view is the RecyclerView itself.
        final RecyclerView list = (RecyclerView) console.getSupportFragmentManager().findFragmentById(R.id.fenmero_list_fragment).getView();
        assertEquals(1, list.getAdapter().getItemCount());
        // The list has no child views until it is measured and laid out; 320x400 leaves room for
        // the single row.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        assertEquals("hello\ntrue", ((TextView) list.getChildAt(0).findViewById(R.id.fenmero_log_message)).getText().toString());

        // Clear empties the adapter in place, and close finishes the screen.
        assertTrue(shadowOf(console).clickMenuItem(R.id.menu_clear));
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(shadowOf(console).clickMenuItem(R.id.menu_close));
        assertTrue(console.isFinishing());
    }

    /** The device's contacts provider, in memory: raw contacts and their data rows. */
    public static class ContactsStore extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens a database in memory only, so the data lasts no longer than this
            // provider.
            db = SQLiteDatabase.create(null);
            // The data table mirrors the platform layout: raw_contact_id, mimetype, is_primary,
            // photo_uri, and data1 through data15 from the loop.
            final StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, is_primary, photo_uri");
            for (int i = 1; i <= 15; i++) {
                data.append(", data").append(i);
            }
            db.execSQL(data.append(')').toString());
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type, account_name)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The last URI segment picks the view: "contacts" gives each raw contact its id and a
            // display_name taken from its structured-name row's data1; "data" gives every data
            // row; "phones" and "emails" keep only their MIME types, and any other segment falls
            // back to postal addresses. Every data view adds contact_id, copied from
            // raw_contact_id.
            final String kind = uri.getLastPathSegment();
            final String table = "contacts".equals(kind)
                    ? "(SELECT _id, (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id AND mimetype = '"
                            + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM raw_contacts)"
                    : "(SELECT *, raw_contact_id AS contact_id FROM data WHERE '" + kind + "' = 'data' OR mimetype = '"
                            + ("phones".equals(kind) ? CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                            : "emails".equals(kind) ? CommonDataKinds.Email.CONTENT_ITEM_TYPE : CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) + "')";
            // The caller's projection, selection and sort order are applied on top of that
            // subquery.
            return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert, update and delete use the last path segment as the table name, so only
            // "data" and "raw_contacts" URIs reach a table; insert answers with the new row id
            // appended to the URI.
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete(uri.getLastPathSegment(), selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void contactsAreSavedFoundAndRemovedOnTheProviderAndFindWaitsForItsPermission() throws Exception {
        // Registers the in-memory store under the contacts authority for this test only.
        Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
        // Contacts permission is not yet granted, so find waits on the READ_CONTACTS request;
        // answering it as denied settles the call as rejected.
        final String denied = page.exec("fenmero.contacts", "find", new JSONObject(), "fenmero.contacts");
        BridgeTest.answerPermissions(controller.get(), Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_DENIED);
        assertEquals("nativeReject", Page.settled(denied).getString("outcome"));

        shadowOf(AppHost.application()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // save under instance id "c1" writes a display name, a structured name and one mobile
        // number.
        result("fenmero.contact", "save", new JSONObject().put("displayName", "Ann Lee")
                .put("name", new JSONObject().put("givenName", "Ann").put("familyName", "Lee"))
                .put("phoneNumbers", new JSONArray().put(new JSONObject().put("type", "mobile").put("value", "0901"))), "c1");
        // Asks for three fields with a lowercase filter and multiple results; the saved contact is
        // still found, with its number in phoneNumbers.
        final JSONObject find = new JSONObject().put("fields", new JSONArray().put("id").put("displayName").put("phoneNumbers"))
                .put("filter", "ann").put("multiple", true);
        final JSONArray found = (JSONArray) result("fenmero.contacts", "find", find, "fenmero.contacts");
        assertEquals(1, found.length());
        assertEquals("Ann Lee", found.getJSONObject(0).getString("displayName"));
        assertEquals("0901", found.getJSONObject(0).getJSONArray("phoneNumbers").getJSONObject(0).getString("value"));

        // remove takes the numeric id that find returned, after which the same find gives an empty
        // array.
        result("fenmero.contact", "remove", new JSONObject().put("id", found.getJSONObject(0).getInt("id")), "c1");
        assertEquals(0, ((JSONArray) result("fenmero.contacts", "find", find, "fenmero.contacts")).length());
    }

    @Test
    public void savingAFoundContactAgainKeepsOneOfEachUrlAndPhoto() throws Exception {
        Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
        shadowOf(AppHost.application()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Saves one url and one base64 photo, then finds the contact with every field ("*") and
        // saves what came back unchanged.
        result("fenmero.contact", "save", new JSONObject().put("displayName", "Ann Lee")
                .put("urls", new JSONArray().put(new JSONObject().put("type", "home").put("value", "https://ann.example")))
                .put("photos", new JSONArray().put(new JSONObject().put("type", "base64").put("value", "aGVsbG8="))), "c1");
        final JSONObject find = new JSONObject().put("fields", new JSONArray().put("*"));
        result("fenmero.contact", "save", ((JSONArray) result("fenmero.contacts", "find", find, "fenmero.contacts")).getJSONObject(0), "c1");

        final JSONObject saved = ((JSONArray) result("fenmero.contacts", "find", find, "fenmero.contacts")).getJSONObject(0);
        // Saving the found contact again must leave one url and one photo, not duplicates.
        assertEquals(1, saved.getJSONArray("urls").length());
        assertEquals("https://ann.example", saved.getJSONArray("urls").getJSONObject(0).getString("value"));
        assertEquals(1, saved.getJSONArray("photos").length());
    }

    @Test
    public void databasesOpenRunSqlAndCloseInTheAppsDatabaseFolder() throws Exception {
        // The factory's name serves as both the class name and the instance id.
        final String factory = "fenmero.database.databasefactory";
        assertEquals("notes.db", ((JSONObject) result(factory, "open", new JSONObject().put("name", "notes.db"), factory)).getString("name"));
        // _jsConstructor binds instance "db1" to notes.db; every later call on "db1" runs against
        // that database.
        result("fenmero.database", "_jsConstructor", new JSONObject().put("name", "notes.db"), "db1");
        result("fenmero.database", "exec", new JSONObject().put("sql", "CREATE TABLE note (text)"), "db1");
        // Two inserts in one transaction: insertId is the last row's id, 2, and rowsAffected
        // counts both, 1 + 1 = 2.
        final JSONObject insert = (JSONObject) result("fenmero.database", "execTransaction",
                new JSONObject().put("sqls", new JSONArray().put("INSERT INTO note VALUES ('a')").put("INSERT INTO note VALUES ('b')")), "db1");
        assertEquals(2, insert.getInt("insertId"));
        assertEquals(2, insert.getInt("rowsAffected"));
        final JSONArray rows = ((JSONObject) result("fenmero.database", "query", new JSONObject().put("sql", "SELECT text FROM note"), "db1")).getJSONArray("rows");
        // The rows come back in insertion order here, so index 1 is "b".
        assertEquals("b", rows.getJSONObject(1).getString("text"));
        assertTrue(AppHost.application().getDatabasePath("notes.db").isFile());

        // A statement on a missing table answers with error code -1.
        final JSONObject bad = call("fenmero.database", "exec", new JSONObject().put("sql", "INSERT INTO none VALUES (1)"), "db1");
        assertEquals(-1, bad.getJSONObject("error").getInt("code"));
        // A name with "../" that would leave the database folder is rejected with the same code,
        // -1.
        final JSONObject outside = call(factory, "open", new JSONObject().put("name", "../notes.db"), factory);
        assertEquals("nativeReject", outside.getString("outcome"));
        assertEquals(-1, outside.getJSONObject("error").getInt("code"));

        result("fenmero.database", "close", new JSONObject(), "db1");
        // Closing "db1" sends the factory's onDatabaseClosed event to the page, naming that
        // instance.
        assertEquals("db1", Page.events(factory, "onDatabaseClosed").get(0).getJSONObject("args").getString("instanceId"));
        assertEquals(0, Page.take("nativeReject").size());
        result(factory, "closeAllDatabases", new JSONObject(), factory);
    }

    @Test
    public void aQueryGivesLongIntegersAndRealsWhole() throws Exception {
        final String factory = "fenmero.database.databasefactory";
        result(factory, "open", new JSONObject().put("name", "times.db"), factory);
        result("fenmero.database", "_jsConstructor", new JSONObject().put("name", "times.db"), "db1");
        result("fenmero.database", "exec", new JSONObject().put("sql", "CREATE TABLE t (at INTEGER, ratio REAL)"), "db1");
        // 1700000000123 does not fit in a 32-bit int, and the pi value needs all 16 digits; the
        // delta of 0 below requires both to come back exactly.
        result("fenmero.database", "exec", new JSONObject().put("sql", "INSERT INTO t VALUES (1700000000123, 3.141592653589793)"), "db1");
        final JSONObject row = ((JSONObject) result("fenmero.database", "query", new JSONObject().put("sql", "SELECT at, ratio FROM t"), "db1"))
                .getJSONArray("rows").getJSONObject(0);
        assertEquals(1700000000123L, row.getLong("at"));
        assertEquals(3.141592653589793, row.getDouble("ratio"), 0);
    }

    @Test
    public void simpleStorageSetsGetsRemovesAndClears() throws Exception {
        final String storage = "fenmero.simplestorage";
        result(storage, "set", new JSONObject().put("key", "a").put("value", "1"), storage);
        result(storage, "set", new JSONObject().put("key", "b").put("value", "2"), storage);
        assertEquals("1", result(storage, "get", new JSONObject().put("key", "a"), storage));
        result(storage, "remove", new JSONObject().put("key", "a"), storage);
        // After remove, get answers null rather than an error, and after clear the other key reads
        // null too.
        assertEquals(null, result(storage, "get", new JSONObject().put("key", "a"), storage));
        result(storage, "clear", new JSONObject(), storage);
        assertEquals(null, result(storage, "get", new JSONObject().put("key", "b"), storage));
    }

    /** The app (MyApplication adds nothing to BaseApplication) where an older version left its USER_SETTING. */
    public static class UpdatedApp extends BaseApplication {
        @Override
        public void onCreate() {
            // Written with commit before super.onCreate, so the old settings are on disk when the
            // base start-up moves them.
            getSharedPreferences("USER_SETTING", MODE_PRIVATE).edit().putInt("volume", 3).putString("name", "ann").commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = UpdatedApp.class)
    public void theLegacyUserSettingsMoveIntoTheAppsPreferencesOnceAtStart() throws Exception {
        // Read after start-up: the old values and the migrated flag must already be in the app's
        // preferences.
        final SharedPreferences prefs = AppHost.application().getSharedPreferences("fenmero", Context.MODE_PRIVATE);
        assertEquals(3, prefs.getInt("volume", 0));
        assertEquals("ann", prefs.getString("name", null));
        assertTrue(prefs.getBoolean("user_settings_migrated", false));
        // A later change to the old file is not copied: calling migrateUserSettings again returns
        // false, and volume stays 3 because the flag is set.
        AppHost.application().getSharedPreferences("USER_SETTING", Context.MODE_PRIVATE).edit().putInt("volume", 5).commit();
        assertFalse(BaseAppPreferences.getInstance().migrateUserSettings(AppHost.application()));
        assertEquals(3, prefs.getInt("volume", 0));
    }
}

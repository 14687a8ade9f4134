/*
 * Hosts the console log screen by inflating a layout that may hold a ConsoleLogFragment. When
 * started with ACTION_SHOW_CONSOLE, it hands that fragment the contents id from the intent so it
 * lists that contents' logs. The options menu clears those logs or closes the screen.
 */
package com.fenmero.app.api.console;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmero.app.R;

/**
 * コンテンツ毎のコンソール画面を表示するためのアクティビティ。
 *
 * @hide
 */
public final class ConsoleLogActivity extends AppCompatActivity {
    private static final String LOG_TAG = "Fenmero_" + ConsoleLogActivity.class.getSimpleName();

    /**
     * Must match the action set by Console.showConsole; onCreate ignores intents with any other
     * action.
     */
    public static final String ACTION_SHOW_CONSOLE = ".SHOW_CONSOLE";
    public static final String INTENT_STRING_EXTRA_KEY_CONTENTS_ID = "CONTENTS_ID";

    private ConsoleLogFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fenmero_activity_console_log);

        // Get the list fragment (optional)
        listFragment = (ConsoleLogFragment) getSupportFragmentManager().findFragmentById(R.id.fenmero_list_fragment);

        // The fragment lookup gives null when the layout has no such fragment, and then no logs
        // are shown.
        if (listFragment != null) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_SHOW_CONSOLE.equals(action)) {
                    // An absent extra gives null, which leaves the fragment's list empty.
                    String contentsId = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_CONTENTS_ID);
                    listFragment.showLogs(contentsId);
                }
            }
        }

        setTitle("Logs");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fenmero_console_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clearing removes this contents' stored logs from ConsoleLogManager through the
        // fragment's adapter.
        if (R.id.menu_clear == id) {
            listFragment.clearLogs();
            return true;
        } else if (R.id.menu_close == id) {
            finish();
            return true;
        }

        return false;
    }
}

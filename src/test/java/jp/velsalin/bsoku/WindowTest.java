/*
 * Writes a window config into the extracted contents, starts the activity and checks the resulting
 * window state. It checks portrait orientation, the keep-screen-on and translucent-status window
 * flags, and the system UI flags.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: orientation, keep-screen-on, status bar and system UI flags from the contents' config. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void theWindowFollowsTheConfig() throws Exception {
        // The config is written before the activity starts, the order the assertions rely on.
        AppHost.writeConfig(AppHost.extractedWebDir(), "SCREEN_ORIENTATION_LANDSCAPE", "false", "KEEP_SCREEN_ON", "true",
                "STATUS_BAR", "false", "SYSTEM_UI_NAVIGATION_BAR", "false", "SYSTEM_UI_KEEP_IMMERSIVE", "true",
                "STATUS_BAR_OVERLAY", "true");
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        final int flags = activity.getWindow().getAttributes().flags;
        // Each flag is masked out alone, so other window flags may also be set.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Exact equality: no system UI flag beyond these three may be set.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                activity.getWindow().getDecorView().getSystemUiVisibility());
    }
}

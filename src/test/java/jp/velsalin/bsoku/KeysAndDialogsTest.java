/*
 * Robolectric tests drive the main activity with back-key presses and dialog button clicks, then
 * check the web view's history, whether the activity finishes, which fragments are present, and
 * which key events are rebroadcast locally. Each test starts the app through AppHost.startLoaded.
 * Dialogs are found by their fragment tag and clicked through their AlertDialog buttons. The main
 * looper is idled after each key press and each click, so posted work and fragment transactions
 * run before the assertions.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.api.core.ApiKeyEvent;
import com.fenmero.app.contents.ContentsUpdateService;
import com.fenmero.app.ui.fragments.ContentsLoaderFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** J11 alert dialogs and J12 back key. */
@RunWith(RobolectricTestRunner.class)
public class KeysAndDialogsTest {

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    private static void pressBack(Activity activity) {
        // A full press needs both the down and the up event, and the broadcast test expects one
        // broadcast for each, in that order.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs what the key handling posted to the main thread, such as showing a dialog fragment,
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void press(Activity activity, String dialogTag, int button) {
        // The dialog must already be showing under this tag, or the lookup yields null and the
        // cast chain throws.
        final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag(dialogTag)).getDialog()).getButton(button).performClick();
        // Lets the click's effects, such as finishing the activity or committing a fragment, run
        // before the caller checks them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backGoesBackInHistoryThenAsksBeforeEndingTheAppAndEveryKeyIsBroadcast() throws Exception {
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        // Collects each broadcast key as action:code, e.g. 0:4 for back down, since ACTION_DOWN is
        // 0 and KEYCODE_BACK is 4.
        final List<String> keys = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ApiKeyEvent key = intent.getParcelableExtra(ApiBase.INTENT_PARCELABLE_KEY_EVENT);
                keys.add(key.action + ":" + key.code);
            }
        }, new IntentFilter(ApiBase.INTENT_ACTION_KEY_EVENT));
        final WebView webView = AppHost.findWebView(activity.getWindow().getDecorView());
        final ShadowWebView shadow = shadowOf(webView);
        // Two history entries give the web view a page to go back to, so the first press is spent
        // on history rather than on the exit prompt.
        shadow.pushEntryToHistory(webView.getUrl());
        shadow.pushEntryToHistory("https://example.com/second");

        pressBack(activity);
        assertEquals(1, shadow.getGoBackInvocations());
        // No terminate prompt after the first press, because that press went to the web view.
        assertNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("terminate_application"));

        // The second press shows the terminate prompt instead of ending at once; the activity
        // keeps running until OK is clicked.
        pressBack(activity);
        assertFalse(activity.isFinishing());
        press(activity, "terminate_application", DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        final String down = KeyEvent.ACTION_DOWN + ":" + KeyEvent.KEYCODE_BACK;
        final String up = KeyEvent.ACTION_UP + ":" + KeyEvent.KEYCODE_BACK;
        // Both presses were broadcast, including the one consumed by history, giving 0:4, 1:4,
        // 0:4, 1:4.
        assertEquals(Arrays.asList(down, up, down, up), keys);
    }

    @Test
    public void withoutConfirmOnExitBackEndsTheApp() throws Exception {
        // With CONFIRM_ON_EXIT false and no history pushed, a single back press finishes the
        // activity and shows no dialog.
        AppHost.writeConfig(AppHost.extractedWebDir(), "CONFIRM_ON_EXIT", "false");
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();

        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theContentsUpdatePromptStartsTheDownloadOnOk() throws Exception {
        AppHost.extractedWebDir();
        // The update check of this start stays unanswered, so the activity still listens for it.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();

        // Acts as the update service reporting new contents; the activity's receiver answers with
        // the contents_update dialog.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE)
                .putExtra(ContentsUpdateService.INTENT_INT_EXTRA_CONTENTS_UPDATE_STATE,
                        ContentsUpdateService.ContentsUpdateState.NEW_CONTENTS_AVAILABLE.value));
        ShadowLooper.idleMainLooper();
        press(activity, "contents_update", DialogInterface.BUTTON_POSITIVE);

        final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // OK swaps the container fragment for the contents loader, so the loader tag is present
        // and the container tag is gone.
        assertTrue(fm.findFragmentByTag("com.fenmero.fragment.contentsLoader") instanceof ContentsLoaderFragment);
        assertNull(fm.findFragmentByTag("com.fenmero.fragment.container"));
    }
}

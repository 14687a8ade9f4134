/*
 * Drives the app's online contents update end to end under Robolectric. Each test offers a
 * contents zip through ContentsUpdateStandIn and launches the app through AppHost. It then follows
 * the update through the ContentsUpdateState broadcasts, the update prompt fragment, the current
 * contents id held in preferences and the URL the web view loaded. The receiver registered in
 * setUp appends every broadcast state to the shared states list, which the helpers poll. Tests
 * clear that list between phases, so a state left from an earlier launch cannot satisfy the next
 * wait.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.FenmeroBuildConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.ContentsUpdateService;
import com.fenmero.app.contents.ContentsUpdateService.ContentsExtractState;
import com.fenmero.app.contents.ContentsUpdateService.ContentsUpdateState;
import com.fenmero.app.ui.fragments.ContentsLoaderFragment;
import com.fenmero.app.ui.fragments.WebViewFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.ContentsUpdateStandIn;

/** J04 online contents update, against the update API's stand-in (run under flock /tmp/https443.lock). */
@RunWith(RobolectricTestRunner.class)
public class ContentsUpdateTest {

    private ContentsUpdateStandIn standIn;
    /**
     * Every ContentsUpdateState broadcast, in arrival order, filled by the receiver registered in
     * setUp and never cleared by it.
     */
    private final List<ContentsUpdateState> states = new ArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        standIn = ContentsUpdateStandIn.start();
        // Registered before the test body launches anything, so the state broadcasts of the first
        // check are not missed.
        LocalBroadcastManager.getInstance(AppHost.application()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the state extra is read as value 0.
                states.add(ContentsUpdateState.fromValue(intent.getIntExtra(ContentsUpdateService.INTENT_INT_EXTRA_CONTENTS_UPDATE_STATE, 0)));
            }
        }, new IntentFilter(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE));
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.stop();
        AppHost.endProcess();
    }

    /** Contents of the given version: a start page that names it. */
    private static byte[] contentsZip(long version) throws Exception {
        // One entry at web/index.html whose body contains "version N", so a test can read back
        // from disk which version was extracted; for version 2 the page reads "version 2".
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("web/index.html"));
            out.write(("<html><body>version " + version + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        return zip.toByteArray();
    }

    /**
     * The contents id that preferences hold as current; it changes once an update is made current.
     */
    private static String currentId() {
        return BaseAppPreferences.getInstance().getCurrentContentsId(AppHost.application());
    }

    /**
     * The file URI of web/index.html inside the extracted directory of the given contents id, in
     * the same form that AppHost.loadedUrl reports.
     */
    private static String startPage(String contentsId) {
        return Uri.fromFile(new File(ContentsManager.getInstance().getExtractedDir(AppHost.application(), contentsId), "web/index.html")).toString();
    }

    /** The update prompt, once the check has answered. */
    private static DialogFragment prompt(Activity activity) throws Exception {
        // Polls for up to 20 seconds until a fragment tagged contents_update is added; the wait's
        // result is not asserted here, so on timeout the lookup below returns null.
        AppHost.runUntil(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("contents_update") != null,
                Duration.ofSeconds(20));
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("contents_update");
    }

    /**
     * Clicks the given dialog button, such as DialogInterface.BUTTON_POSITIVE, then idles the main
     * looper so work posted by the click runs before the caller checks anything.
     */
    private static void press(DialogFragment prompt, int button) {
        ((AlertDialog) prompt.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewerVersionIsPromptedDownloadedDecryptedAndShownInPlaceOfTheOld() throws Exception {
        AppHost.extractedWebDir();
        final String oldId = currentId();
        final File oldDir = ContentsManager.getInstance().getExtractedDir(AppHost.application(), oldId);
        // A per-contents preference stored under the old id, to check that the update carries it
        // to the new id and drops it from the old one.
        BaseAppPreferences.getInstance().putString(AppHost.application(), oldId, "tabFolder", "tab2");
        // Offers version 2 for this build's BUILD_UUID; its page reads "version 2".
        standIn.offer(FenmeroBuildConfig.BUILD_UUID, 2, contentsZip(2), false, false, true);

        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        // Until the prompt is answered, the old contents stay on screen.
        assertEquals(startPage(oldId), AppHost.loadedUrl(activity));
        final DialogFragment prompt = prompt(activity);
        assertTrue(prompt.getDialog().isShowing());
        // Records the fragments whose views are created from here on; it is registered after the
        // prompt appears, so only fragments shown by the update are counted.
        final List<String> shown = new ArrayList<>();
        ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                shown.add(f.getClass().getSimpleName());
            }
        }, false);
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        // Waits until the current id has moved off the old one and the web view has a URL again.
        assertTrue(AppHost.runUntil(() -> !oldId.equals(currentId()) && AppHost.loadedUrl(activity) != null, Duration.ofSeconds(20)));

        final String newId = currentId();
        assertEquals(startPage(newId), AppHost.loadedUrl(activity));
        // Reads the extracted page from disk to prove that the new directory holds version 2.
        assertTrue(new String(Files.readAllBytes(new File(Uri.parse(startPage(newId)).getPath()).toPath())).contains("version 2"));
        assertTrue(states.contains(ContentsUpdateState.DOWNLOADING));
        // The loader fragment's view is created first, then a web view fragment's, and no other
        // view in between or after.
        assertEquals(Arrays.asList(ContentsLoaderFragment.class.getSimpleName(), WebViewFragment.class.getSimpleName()), shown);
        // The old contents' extracted directory is deleted once the new contents are current.
        assertFalse(oldDir.exists());
        assertEquals("tab2", BaseAppPreferences.getInstance().getString(AppHost.application(), newId, "tabFolder", null));
        assertNull(BaseAppPreferences.getInstance().getString(AppHost.application(), oldId, "tabFolder", null));
    }

    /** Starts the app on its extracted contents and runs until the check has answered. */
    private Activity startChecked(ContentsUpdateState answer) throws Exception {
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        // Waits up to 20 seconds for the given state; the list keeps earlier states, so callers
        // clear it first whenever a previous launch may already hold this answer.
        assertTrue(AppHost.runUntil(() -> states.contains(answer), Duration.ofSeconds(20)));
        // Lets the UI react to the answer before the caller checks fragments.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * True when a fragment with the tag is present in the activity's support fragment manager.
     */
    private static boolean shows(Activity activity, String tag) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void theSameVersionOrTheContentsOfAnotherBuildAreNoUpdate() throws Exception {
        AppHost.extractedWebDir();
        final String id = currentId();
        // The same version 1 for this build is answered with NO_CONTENTS_UPDATE and shows no
        // prompt.
        standIn.offer(FenmeroBuildConfig.BUILD_UUID, 1, contentsZip(1), true, false, false);
        Activity activity = startChecked(ContentsUpdateState.NO_CONTENTS_UPDATE);
        assertFalse(shows(activity, "contents_update"));

        // Cleared so the NO_CONTENTS_UPDATE from the first launch cannot satisfy the next wait.
        states.clear();
        // A newer version 2 under a build id other than FenmeroBuildConfig.BUILD_UUID is also no
        // update; the id and the loaded page stay as they were.
        standIn.offer("0c7e5a4d-9d1b-4c55-8f3e-2a6b1d9e7f10", 2, contentsZip(2), true, false, false);
        activity = startChecked(ContentsUpdateState.NO_CONTENTS_UPDATE);
        assertFalse(shows(activity, "contents_update"));
        assertEquals(id, currentId());
        assertEquals(startPage(id), AppHost.loadedUrl(activity));
    }

    @Test
    public void aForcedUpdateIsPromptedWithoutCancelAndASilentOneIsNotPrompted() throws Exception {
        AppHost.extractedWebDir();
        final String id = currentId();
        // With the first flag set, version 2 brings a prompt that cannot be cancelled and whose
        // negative button is GONE.
        standIn.offer(FenmeroBuildConfig.BUILD_UUID, 2, contentsZip(2), true, false, false);
        final Activity forced = startChecked(ContentsUpdateState.NEW_CONTENTS_AVAILABLE);
        final DialogFragment prompt = prompt(forced);
        assertFalse(prompt.isCancelable());
        assertEquals(View.GONE, ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // With the second flag set, version 2 is applied without a prompt: the id changes and the
        // new start page loads.
        standIn.offer(FenmeroBuildConfig.BUILD_UUID, 2, contentsZip(2), false, true, false);
        final Activity silent = startChecked(ContentsUpdateState.NEW_CONTENTS_AVAILABLE);
        assertFalse(shows(silent, "contents_update"));
        assertTrue(AppHost.runUntil(() -> !id.equals(currentId()) && AppHost.loadedUrl(silent) != null, Duration.ofSeconds(20)));
        assertEquals(startPage(currentId()), AppHost.loadedUrl(silent));
    }

    /**
     * Waits until the download ends as DOWNLOAD_CANCELLED and a page is loaded. It then checks
     * that the loader fragment is gone and that the same contents id and start page remain.
     */
    private void assertKeepsContents(Activity activity, String id) throws Exception {
        assertTrue(AppHost.runUntil(() -> states.contains(ContentsUpdateState.DOWNLOAD_CANCELLED) && AppHost.loadedUrl(activity) != null,
                Duration.ofSeconds(20)));
        assertFalse(shows(activity, "com.fenmero.fragment.contentsLoader"));
        assertEquals(id, currentId());
        assertEquals(startPage(id), AppHost.loadedUrl(activity));
    }

    @Test
    public void aDownloadThatFailsAKeyThatDoesNotOpenItOrABrokenArchiveKeepsTheCurrentContentsOnScreen() throws Exception {
        AppHost.extractedWebDir();
        final String id = currentId();
        // Bytes that are not a zip archive: the download is cancelled and the old contents stay.
        standIn.offer(FenmeroBuildConfig.BUILD_UUID, 2, "not a zip".getBytes(StandardCharsets.UTF_8), false, false, false);
        final Activity broken = startChecked(ContentsUpdateState.NEW_CONTENTS_AVAILABLE);
        press(prompt(broken), DialogInterface.BUTTON_POSITIVE);
        assertKeepsContents(broken, id);

        // Cleared so that states from the previous phase, including its DOWNLOAD_CANCELLED, cannot
        // satisfy this phase's waits.
        states.clear();
        standIn.offer(FenmeroBuildConfig.BUILD_UUID, 2, contentsZip(2), false, false, true);
        final Activity failed = startChecked(ContentsUpdateState.NEW_CONTENTS_AVAILABLE);
        // Stopping it before the press makes the download fail; a new instance is started
        // afterwards, so @After has one to stop.
        standIn.stop();
        press(prompt(failed), DialogInterface.BUTTON_POSITIVE);
        standIn = ContentsUpdateStandIn.start();
        assertKeepsContents(failed, id);

        // Offered again after the check, the zip is served under a new key: the key of the check no longer opens it.
        states.clear();
        // This check is answered with one offer, and the zip is then offered again before the
        // press.
        standIn.offer(FenmeroBuildConfig.BUILD_UUID, 2, contentsZip(2), false, false, true);
        final Activity badKey = startChecked(ContentsUpdateState.NEW_CONTENTS_AVAILABLE);
        standIn.offer(FenmeroBuildConfig.BUILD_UUID, 2, contentsZip(2), false, false, true);
        press(prompt(badKey), DialogInterface.BUTTON_POSITIVE);
        assertKeepsContents(badKey, id);

        // An archive that opens, but whose page's data is damaged, fails to extract and is not made current.
        final List<ContentsExtractState> extracts = new ArrayList<>();
        // Collects ContentsExtractState broadcasts; this receiver is registered only for this last
        // phase.
        LocalBroadcastManager.getInstance(AppHost.application()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                extracts.add(ContentsExtractState.fromValue(intent.getIntExtra(ContentsUpdateService.INTENT_INT_EXTRA_CONTENTS_EXTRACT_STATE, 0)));
            }
        }, new IntentFilter(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT));
        final byte[] damaged = contentsZip(2);
        // Overwrites bytes 44 through 49 with 0xff, that is 30 + 14 up to 36 + 14 with the end
        // excluded. In the zip format these follow the 30-byte fixed local file header and the
        // 14-byte name web/index.html, so they are the first six bytes of the page's data.
        Arrays.fill(damaged, 30 + "web/index.html".length(), 36 + "web/index.html".length(), (byte) 0xff);
        standIn.offer(FenmeroBuildConfig.BUILD_UUID, 2, damaged, false, false, false);
        final Activity unextracted = startChecked(ContentsUpdateState.NEW_CONTENTS_AVAILABLE);
        press(prompt(unextracted), DialogInterface.BUTTON_POSITIVE);
        // Waits for either outcome, so the test moves on promptly whichever way extraction goes;
        // the asserts below then require that it was not EXTRACTED.
        assertTrue(AppHost.runUntil(() -> extracts.contains(ContentsExtractState.CANCELLED) || extracts.contains(ContentsExtractState.EXTRACTED),
                Duration.ofSeconds(20)));
        // Lets the UI handle the extract result before the fragment and page checks.
        ShadowLooper.idleMainLooper();
        assertFalse(extracts.contains(ContentsExtractState.EXTRACTED));
        assertFalse(shows(unextracted, "com.fenmero.fragment.contentsLoader"));
        assertEquals(id, currentId());
        assertEquals(startPage(id), AppHost.loadedUrl(unextracted));
    }
}

/*
 * Launches the app under Robolectric and checks its start-up path: a first start shows the splash,
 * extracts the bundled contents, shows ContentsLoaderFragment and then WebViewFragment, and loads
 * the extracted web/index.html. A second start in the same process must find those contents
 * already extracted and go straight to the web view. The recorder helpers return lists that fill
 * as callbacks arrive, so each must be registered before the launch it is meant to observe.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.ContentsUpdateService;
import com.fenmero.app.ui.fragments.ContentsLoaderFragment;
import com.fenmero.app.ui.fragments.SplashScreenFragment;
import com.fenmero.app.ui.fragments.WebViewFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit runs this after every test, pass or fail, and hands control to AppHost.endProcess.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    /**
     * The list fills in the order fragment views are created and is not recursive, so child
     * fragments are not recorded. Views created before this call are missed, which is why the
     * first test's expected list has no splash entry.
     */
    private static List<String> recordFragments(Activity activity) {
        final List<String> shown = new ArrayList<>();
        ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, android.view.View v, Bundle state) {
                        shown.add(f.getClass().getSimpleName());
                    }
                }, false);
        return shown;
    }

    /**
     * Registered on the application's LocalBroadcastManager, so it hears extract broadcasts from
     * any launch after this call. A broadcast without the state extra is recorded as -1.
     */
    private static List<Integer> recordExtractStates() {
        final List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppHost.application()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(ContentsUpdateService.INTENT_INT_EXTRA_CONTENTS_EXTRACT_STATE, -1));
            }
        }, new IntentFilter(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT));
        return states;
    }

    /**
     * Rebuilds the expected start page from the current contents id. The assertion makes a missing
     * extraction fail here, with the file path in the message, rather than as a URL mismatch.
     */
    private static String startPageOfCurrentContents(Context context) {
        final ContentsManager manager = ContentsManager.getInstance();
        final File extracted = manager.getExtractedDir(context, manager.getCurrentContents(context).getContentsId());
        final File index = new File(extracted, "web/index.html");
        assertTrue("extracted " + index, index.isFile());
        return Uri.fromFile(index).toString();
    }

    @Test
    public void startsOnTheStartPageOfTheExtractedBundledContentsAfterTheSplash() throws Exception {
        final List<Integer> extractStates = recordExtractStates();
        final ActivityController<? extends Activity> controller = AppHost.startLauncher();
        final Activity activity = controller.get();
        final List<String> shown = recordFragments(activity);
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("com.fenmero.fragment.splashScreen") instanceof SplashScreenFragment);
        // Right after launch the splash is added and the web view has loaded nothing yet.
        assertNull(AppHost.loadedUrl(activity));

        // Waits up to 30 seconds for a URL. The test fails here if runUntil returns false.
        assertTrue(AppHost.runUntil(() -> AppHost.loadedUrl(activity) != null, Duration.ofSeconds(30)));

        assertEquals(startPageOfCurrentContents(activity), AppHost.loadedUrl(activity));
        assertEquals(Arrays.asList(ContentsLoaderFragment.class.getSimpleName(), WebViewFragment.class.getSimpleName()), shown);
        // Uses contains rather than equals, because other extract states may be broadcast before
        // or after EXTRACTED.
        assertTrue(extractStates.contains(ContentsUpdateService.ContentsExtractState.EXTRACTED.value));
    }

    @Test
    public void aSecondStartFindsTheContentsExtractedAndDoesNotExtractThemAgain() throws Exception {
        final ActivityController<? extends Activity> first = AppHost.startLauncher();
        assertTrue(AppHost.runUntil(() -> AppHost.loadedUrl(first.get()) != null, Duration.ofSeconds(30)));
        final String contentsId = ContentsManager.getInstance().getCurrentContents(first.get()).getContentsId();
        // Tears down only the first activity. Files extracted on disk and the ContentsManager
        // singleton outlive it for the second start.
        first.pause().stop().destroy();

        // Registered after the first launch, so only broadcasts from the second start are counted.
        final List<Integer> extractStates = recordExtractStates();
        final ActivityController<? extends Activity> second = AppHost.startLauncher();
        assertTrue(AppHost.runUntil(() -> AppHost.loadedUrl(second.get()) != null, Duration.ofSeconds(30)));
        // A snapshot of the fragments still added once loading is done. Neither the splash nor the
        // loader may remain.
        final List<String> shown = new ArrayList<>();
        for (Fragment fragment : ((FragmentActivity) second.get()).getSupportFragmentManager().getFragments()) {
            shown.add(fragment.getClass().getSimpleName());
        }

        assertEquals(contentsId, ContentsManager.getInstance().getCurrentContents(second.get()).getContentsId());
        assertEquals(startPageOfCurrentContents(second.get()), AppHost.loadedUrl(second.get()));
        assertEquals(Arrays.asList(WebViewFragment.class.getSimpleName()), shown);
        // An empty list means the second start sent no extract broadcast at all.
        assertEquals(new ArrayList<Integer>(), extractStates);
    }
}

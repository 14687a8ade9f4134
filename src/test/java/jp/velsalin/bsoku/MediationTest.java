/*
 * Loads a forced-movie ad unit through the ad SDK on the launcher screen and checks which
 * mediation network shows it and which callbacks the host receives. load() starts the ad server
 * with an ad response naming four networks and the order given by the test. It registers one proxy
 * listener that records every callback's method name, and it waits for onReadyPlayMovie.
 * assertShows() then shows the ad and compares the exact callback sequence and the networks the
 * SDK's debug log says were asked to show. A test gives a network its ad before load(), so the ad
 * is there when mediation prepares it.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.jirbo.adcolony.AdColony;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.VunglePub;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ad.control.AdEventDispatcher;
import ads.ui.AdDisplayListener;
import ads.ui.AdEventListener;
import ads.ui.AdFullListener;
import ads.ui.AdLifecycleListener;
import ads.ui.AdManager;
import ads.ui.AdStateListener;
import standin.AdServer;

/**
 * The force movie's mediation on the started program's main screen: the stand-in ad server's init
 * names the networks with their ids (adns), its ad response orders them (ntwmo, 1 the SDK's own
 * movie), and each network's SDK stand-in has the ad that a test gives it. The host's listener
 * records the SDK's events by their callbacks' names; the SDK's debug log tells which networks
 * were asked to show.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {

    /**
     * The names of the listener callbacks that the proxy records in events.
     */
    private static final String SHOWN = "onSuccessShowAd";
    private static final String TAPPED = "onSuccessClickAd";
    private static final String REWARDED = "onCompletePlayMovie";
    private static final String CLOSED = "onCloseAd";
    private static final String FAILED = "onFailureShowAd";

    private AdServer server;
    private Activity activity;
    /**
     * Callback method names in the order the SDK invoked them; cleared once the movie is ready.
     */
    private final List<String> events = new ArrayList<>();

    /** Starts the app and loads the force movie with the networks in the order, until it is ready to play. */
    private void load(Integer... order) throws Exception {
        // The order arguments become ntwmo as given, so load(2, 1) sends [2, 1]. adns lists
        // networks 2, 3, 4 and 7 with their medId values, and network 2 also carries an untId. The
        // files map gives the server a body to serve at the movie's media path.
        server = AdServer.start(new JSONObject().put("movie", Ads.unit(AdManager.AdType.FORCE_MOVIE, new JSONObject().put("adId", 1)
                        .put("cttDt", "https://adserver.example/media/1.mp4").put("clcUrl", "https://adserver.example/click/1"))
                .put("files", new JSONObject().put("/media/1.mp4", "movie")).put("ntwmo", new JSONArray(List.of(order)))
                .put("adns", new JSONArray().put(network(2, "colony-app").put("untId", "colony-zone")).put(network(3, "lovin-key"))
                        .put(network(4, "unity-game")).put(network(7, "vungle-app")))));
        activity = AppHost.startLauncher().get();
        // Debug mode makes the SDK write the log lines that asked() reads.
        AdManager.setDebug(true);
        // A single proxy implements all four listener interfaces, and every method they declare
        // appends its name to events. Object's equals is answered by identity and hashCode by the
        // identity hash, so the proxy behaves as a distinct object when the dispatcher stores it
        // under "movie".
        AdEventDispatcher.setListener((AdEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AdDisplayListener.class,
                AdFullListener.class, AdStateListener.class, AdLifecycleListener.class}, (proxy, method, args) ->
                method.getDeclaringClass() != Object.class ? events.add(method.getName())
                        : method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy)), "movie");
        AdManager.register(activity, "movie", AdManager.AdType.FORCE_MOVIE, null);
        AdManager.load("movie");
        runUntil("ready to play", () -> events.contains("onReadyPlayMovie"));
        // Load-time callbacks are dropped so that assertShows compares only what happens on show.
        events.clear();
    }

    private static JSONObject network(int id, String mediationId) throws Exception {
        return new JSONObject().put("adnId", id).put("medId", mediationId);
    }

    /** Shows the movie: the network plays its ad to its close, with the events. */
    private void assertShows(String network, String... expected) throws Exception {
        AdManager.show("movie");
        runUntil("closed", () -> events.contains(CLOSED));
        // The whole list must match, so an extra or reordered callback fails the test.
        assertEquals(List.of(expected), events);
        assertEquals(List.of(network), asked());
    }

    /** The networks that the SDK's log tells were asked to show their ad. */
    private static List<String> asked() {
        // A line "PolyLog: X: show" maps to "X": the prefix and the ": show" suffix are cut off.
        return Ads.polyLog().stream().filter(line -> line.endsWith(": show"))
                .map(line -> line.substring("PolyLog: ".length(), line.length() - ": show".length())).toList();
    }

    private static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Fails with what as the message if done is not true within 20 seconds.
        assertTrue(what, AppHost.runUntil(done, Duration.ofSeconds(20)));
    }

    @After
    public void endProcess() throws Exception {
        // server stays null if a test failed before load() reached AdServer.start.
        if (server != null) {
            server.stop();
        }
        AppHost.endProcess();
    }

    @Test
    public void adColonyPlaysItsZonesAd() throws Exception {
        AdColony.giveAd("colony-zone");
        load(2, 1);
        assertShows("AdColony", SHOWN, REWARDED, CLOSED);
    }

    @Test
    public void appLovinPlaysItsAdTapped() throws Exception {
        AppLovinIncentivizedInterstitial.giveAd("lovin-key", true);
        load(3, 1);
        assertShows("AppLovin", SHOWN, TAPPED, REWARDED, CLOSED);
    }

    @Test
    public void unityAdsPlaysItsGamesAd() throws Exception {
        UnityAds.giveAd("unity-game");
        load(4, 1);
        assertShows("Unity Ads", SHOWN, REWARDED, CLOSED);
    }

    @Test
    public void vunglePlaysItsAdTapped() throws Exception {
        VunglePub.giveAd("vungle-app", true);
        load(7, 1);
        assertShows("Vungle", SHOWN, TAPPED, REWARDED, CLOSED);
    }

    @Test
    public void theFirstNetworkInTheResponsesOrderThatHasAnAdShows() throws Exception {
        UnityAds.giveAd("unity-game");
        VunglePub.giveAd("vungle-app", false);
        // Network 2 was given no ad, so mediation moves on to 7, which has one; 4 also has an ad
        // but is never asked. Vungle's false leaves out the tap callback.
        load(2, 7, 4, 1);
        assertShows("Vungle", SHOWN, REWARDED, CLOSED);
    }

    @Test
    public void withoutAnyNetworksAdTheSdksOwnMovieShows() throws Exception {
        // No network was given an ad, so none is asked and the SDK's own movie fragment appears;
        // only the shown callback has arrived when that screen is found.
        load(2, 3, 4, 7, 1);
        AdManager.show("movie");
        runUntil("movie screen", () -> activity.getFragmentManager().findFragmentByTag("fs_ad_view" + AdManager.AdType.FORCE_MOVIE.getId())
                .getChildFragmentManager().findFragmentByTag("force_movie_fragment") != null);
        assertEquals(List.of(SHOWN), events);
        assertEquals(List.of(), asked());
    }

    @Test
    public void aNetworkWhoseAdExpiredFailsToShowAndTheNextShows() throws Exception {
        UnityAds.giveAd("unity-game");
        VunglePub.giveAd("vungle-app", false);
        load(4, 7, 1);
        // Network 4 loses its ad after it was loaded, so showing it fails first, and the next
        // network in the order, 7, shows.
        UnityAds.giveAd(null);
        assertShows("Vungle", FAILED, SHOWN, REWARDED, CLOSED);
    }
}

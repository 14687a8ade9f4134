package jp.velsalin.bsoku;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The device's Google Play services, which Robolectric lacks, as far as the app asks it: the
 * advertising id, which AdvertisingIdClient gets (a Robolectric shadow of it, declared in
 * robolectric.properties). The device's id is made once for the process. For each test anew, as
 * Robolectric's device is new for each test, Play services is there and the user does not limit
 * ad tracking, unless the test says otherwise.
 */
@Implements(AdvertisingIdClient.class)
public final class PlayServices implements TestEnvironmentLifecyclePlugin {

    /**
     * Made once per process, so every test in a run sees the same id.
     */
    private static final String id = UUID.randomUUID().toString();
    private static boolean limitAdTracking;
    private static boolean absent;

    /** The user limits ad tracking. */
    static void limitAdTracking() {
        limitAdTracking = true;
    }

    /** The device has no Google Play services: getting the id fails as it does on such a device. */
    static void absent() {
        absent = true;
    }

    /**
     * Robolectric calls this before each test's application is set up. Resetting here keeps one
     * test's limitAdTracking() or absent() from reaching the next test.
     */
    @Override
    public void onSetupApplicationState() {
        limitAdTracking = false;
        absent = false;
    }

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesNotAvailableException {
        if (absent) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        // The id is the same in every test; only the limit flag changes.
        return new AdvertisingIdClient.Info(id, limitAdTracking);
    }
}

/*
 * Reads the device advertising ID and its limit-ad-tracking setting from Google Play services in
 * the background. It stores both in preferences under keys that AdInitializer resolved, then
 * either continues initialization through owner.sendInitRequest or dispatches
 * FAILURE_INIT_REQUEST. AdInitializer.checkPlayServicesAndFetchId starts this task. If the owner's
 * cancel flag is already set when the task starts, onPreExecute cancels it, and AsyncTask then
 * skips onPostExecute.
 */
package ad.control.view;

import android.os.AsyncTask;

import ad.control.AdEventDispatcher;
import ad.control.AdEventDispatcher.EventType;
import ads.util.PolyLogger;
import ads.util.PreferenceStore;
import app.ad.enums.ConsentStatus;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdIdFetchTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Supplies the context, the ad unit ID and the cancel flag; the preference keys are static
     * fields of AdInitializer.
     */
    final AdInitializer owner;

    AdIdFetchTask(AdInitializer owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (isCancelled()) {
            return false;
        }
        try {
            // This call blocks on Play services, which is why it runs in doInBackground rather
            // than on the main thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(owner.context);
            // The ID is saved before the init request is built because sendInitRequest and
            // sendAppList read it back from preferences rather than receiving it directly.
            PreferenceStore.putStringPref(owner.context, AdInitializer.idfaPrefKey, adInfo.getId());
            boolean optOut = adInfo.isLimitAdTrackingEnabled();
            int optFlag;
            // Limit-ad-tracking enabled maps to OPT_OUT, otherwise OPT_IN; the enum's int value is
            // what gets stored.
            if (optOut) {
                optFlag = ConsentStatus.OPT_OUT.getValue();
            } else {
                optFlag = ConsentStatus.OPT_IN.getValue();
            }
            PreferenceStore.putIntPref(owner.context, AdInitializer.optFlgPrefKey, optFlag);
        } catch (IOException e) {
            PolyLogger.logError(owner.context, e.getMessage());
            return false;
        } catch (GooglePlayServicesRepairableException e) {
            int idMsgGpsNotRepairable = owner.context.getResources().getIdentifier("error_msg_gps_not_repairable", "string", owner.context.getPackageName());
            PolyLogger.logErrorResource(owner.context, idMsgGpsNotRepairable);
            return false;
        } catch (GooglePlayServicesNotAvailableException e) {
            int idMsgGpsNotAvailable = owner.context.getResources().getIdentifier("error_msg_gps_not_available", "string", owner.context.getPackageName());
            PolyLogger.logErrorResource(owner.context, idMsgGpsNotAvailable);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // On failure the init request is never sent and the owner is not called back.
        if (!result) {
            AdEventDispatcher.sendEvent(owner.context, EventType.FAILURE_INIT_REQUEST, owner.adUnitId);
            return;
        }
        owner.sendInitRequest();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // cancel(true) here makes isCancelled() true at the top of doInBackground, so no Play
        // services call is made.
        if (owner.cancelRequested) {
            cancel(true);
        }
    }
}

/*
 * Posts the init parameters to the INIT endpoint in the background and turns the response into
 * owner messages. A missing response, a non-NORMAL state or a false isAuaf() sends 3001 and
 * FAILURE_INIT_REQUEST. Otherwise the task sends 3000, then 3002 with the ad settings when that
 * list is non-empty, then SUCCESS_INIT_REQUEST, and then starts installed-app detection.
 * Cancellation in onPreExecute skips the request.
 */
package ad.control.view;

import android.os.AsyncTask;

import ad.control.AdEventDispatcher;
import ad.control.AdEventDispatcher.EventType;
import ad.request.AdFetcher;
import ad.request.Endpoint;
import ad.request.StatusHolder;
import d.a.a.a.g.init.InitParams;
import d.a.a.a.g.init.InitRequest;
import d.a.a.a.g.init.InitResponse;
import ads.util.PolyLogger;
import app.ad.creative.AdSettings;
import app.ad.enums.ResultCode;

import java.util.List;

class InitRequestTask extends AsyncTask<InitParams, Void, InitResponse> {

    final AdInitializer owner;

    InitRequestTask(AdInitializer owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected InitResponse doInBackground(InitParams... params) {
        StatusHolder response = null;
        if (isCancelled()) {
            return null;
        }

        AdFetcher fetcher = new AdFetcher.Builder(owner.context)
                .setParams(Endpoint.INIT)
                .setListener(params[0])
                .setParser(new InitRequest())
                .build();
        // Any exception is logged and leaves the response null, which onPostExecute treats as a
        // failure.
        try {
            response = fetcher.fetch();
        } catch (Exception e) {
            PolyLogger.logError(owner.context, e.getMessage());
        }
        return (InitResponse) response;
    }

    @Override
    protected void onPostExecute(InitResponse result) {
        super.onPostExecute(result);
        // Guards against a cancel that arrives after the background work has finished.
        if (isCancelled()) {
            return;
        }
        // Logs even a null result, before the failure check.
        PolyLogger.logResponse(owner.context, result);
        if (result == null || !ResultCode.NORMAL.isCode(result.getState()) || !result.isAuaf()) {
            owner.sendMessage(3001);
            AdEventDispatcher.sendEvent(owner.context, EventType.FAILURE_INIT_REQUEST, owner.adUnitId);
            return;
        }

        owner.sendMessage(3000);
        List<AdSettings> adns = result.getAdns();
        if (adns != null && adns.size() > 0) {
            owner.sendMessage(3002, adns);
        }
        AdEventDispatcher.sendEvent(owner.context, EventType.SUCCESS_INIT_REQUEST, owner.adUnitId);
        PolyLogger.logDebugResource(owner.context, AdInitializer.finishInitMsg);
        // Detection runs only after a successful init, using the scheme list from this same
        // response.
        owner.sendAppList(owner.buildAppList(result));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (owner.cancelRequested) {
            cancel(true);
        }
    }
}

/*
 * Sends the URL-scheme install list to the DETECT endpoint off the main thread, then logs the
 * finish message. No result or event is reported back to AdInitializer.
 */
package ad.control.view;

import android.os.AsyncTask;

import ad.request.AdFetcher;
import ad.request.Endpoint;
import d.a.a.a.g.urllist.UrlListParams;
import d.a.a.a.g.urllist.UrlListRequest;
import ads.util.PolyLogger;

class DetectRequestTask extends AsyncTask<UrlListParams, Void, Void> {

    final AdInitializer owner;

    DetectRequestTask(AdInitializer owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(UrlListParams... params) {
        AdFetcher fetcher = new AdFetcher.Builder(owner.context)
                .setParams(Endpoint.DETECT)
                .setListener(params[0])
                .setParser(new UrlListRequest())
                .build();

        // The task returns null whatever the fetch does, so onPostExecute has nothing to inspect
        // and only logs.
        fetcher.fetchAsync();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        PolyLogger.logDebugResource(owner.context, AdInitializer.finishDetectMsg);
    }
}

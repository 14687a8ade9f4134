/*
 * Fetches native ad markup off the main thread for a RectangleMovieView and hands the parsed
 * result back to it. doInBackground builds a StringFetcher from the two stored strings and returns
 * the raw reply. The reply is null when the task is cancelled or when the fetch throws.
 * onPostExecute then marks the owner's nastReady and stores an AdMarkup parsed from the reply in
 * its nastData.
 */
package ad.fullscreen.view;

import android.content.Context;
import android.os.AsyncTask;

import ad.request.AdMarkup;
import ad.request.StringFetcher;
import ads.util.PolyLogger;

class NastFetchTask extends AsyncTask {

    final RectangleMovieView owner;
    final String baseUrl;
    final String query;
    final Context context;

    NastFetchTask(RectangleMovieView view, Context context, String baseUrl, String query) {
        this.owner = view;
        this.context = context;
        this.baseUrl = baseUrl;
        this.query = query;
    }

    /**
     * Runs on a pool thread through doInBackground, and the params array is not read. Any
     * exception from the fetch is logged and turned into a null result.
     */
    protected String fetchNast(String... params) {
        if (this.isCancelled()) {
            return null;
        }
        StringFetcher.Builder nastFetchBuilder = new StringFetcher.Builder(context);
        nastFetchBuilder.setSdkKey(baseUrl);
        nastFetchBuilder.setBaseUrl(query);
        StringFetcher fetcher = nastFetchBuilder.build();
        String data = null;
        try {
            data = fetcher.fetch();
        } catch (Exception e) {
            PolyLogger.logError(context, e.getMessage());
        }
        return data;
    }

    protected void onNastFetched(String result) {
        super.onPostExecute(result);
        // nastReady is set before the cancel and null checks, so a failed fetch still ends the 812
        // wait loop in RectangleMovieView. That loop then finds nastData null, unless it was set
        // earlier, and skips the ad.
        owner.nastReady = true;
        if (this.isCancelled()) {
            return;
        }
        if (result == null) {
            return;
        }
        // Parsing happens on the main thread, in onPostExecute. Markup that does not parse, as the
        // empty reply of no fill, leaves nastData unchanged.
        try {
            owner.nastData = new AdMarkup(result);
        } catch (RuntimeException e) {
            PolyLogger.logError(context, e.toString());
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // fetchNastData creates the array as a String[], so this cast holds.
        return fetchNast((String[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onNastFetched((String)o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}

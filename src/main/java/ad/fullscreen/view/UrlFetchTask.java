/*
 * Requests one tracker URL off the main thread for RectangleMovieView and discards the reply.
 * doInBackground builds a UrlFetcher and fetches the stored URL. Any exception is logged and
 * swallowed, so a failed hit returns null. onPostExecute does nothing further with the result.
 */
package ad.fullscreen.view;

import android.content.Context;
import android.os.AsyncTask;

import ad.request.UrlFetcher;
import ads.util.PolyLogger;

class UrlFetchTask extends AsyncTask {

    final RectangleMovieView owner;
    final String url;
    final Context context;

    UrlFetchTask(RectangleMovieView view, Context context, String url) {
        this.owner = view;
        this.context = context;
        this.url = url;
    }

    protected String fetchUrl(String... params) {
        if (this.isCancelled()) {
            return null;
        }
        UrlFetcher.Builder urlFetchBuilder = new UrlFetcher.Builder(context);
        UrlFetcher fetcher = urlFetchBuilder.build();
        String data = null;
        try {
            // The params array from fetchUrlData isn't read; only the URL given to the constructor
            // is fetched.
            data = fetcher.fetch(url);
        } catch (Exception e) {
            PolyLogger.logError(context, e.getMessage());
        }
        return data;
    }

    protected void onUrlFetched(String result) {
        super.onPostExecute(result);
        if (this.isCancelled()) {
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchUrl((String[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onUrlFetched((String)o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}

/*
 * Performs a plain GET on a caller-supplied URL and returns the body with its lines joined without
 * separators. `UrlFetcher` submits it to its pool.
 */
package ad.request;

import android.content.Context;

import ads.util.PolyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class HttpGetTask implements Callable
{
    private Context context;
    private String  url;
    private String  tag;

    public HttpGetTask(Context context, String url) {
        this.context    = context;
        this.url        = url;
        // Fixed tag used when logging the request.
        this.tag        = "NAST";
    }

    public String execute() {
        StringBuffer resultValue 	= new StringBuffer();
        HttpURLConnection conn = null;

        try {
            URL url = new URL(this.url);
            conn 	= (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            conn.setDoInput(true);
            conn.setDoOutput(false);

            // The connect timeout comes from an integer resource found by name. No read timeout is
            // set, so the fetcher's one-minute wait limits the caller.
            int timeout = context.getResources().getIdentifier("connection_timeout_millis_sec", "integer", context.getPackageName());
            conn.setConnectTimeout(context.getResources().getInteger(timeout));
            conn.connect();

            PolyLogger.logRequest(context, null, this.url, tag);

            int responseCode = conn.getResponseCode();
            // Any status other than 200 leaves the result empty without reading the body or
            // logging an error.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String 			line	 	= "";
                BufferedReader 	reader 		= new BufferedReader(new InputStreamReader(conn.getInputStream()));

                while ((line = reader.readLine()) != null) {
                    resultValue.append(line);
                }

                reader.close();
            }
        } catch (IOException e) {
            // Failed connects and malformed URLs both land here and return an empty or partial
            // string rather than throwing.
            PolyLogger.logError(context, e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return resultValue.toString();
    }

    @Override
    public Object call() {
        return this.execute();
    }
}

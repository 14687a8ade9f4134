/*
 * Builds a GET request from a base URL plus a query string of SDK key, app landing URL, device
 * model, brand, OS version, local IP, a stored preference value and fixed flags. It returns the
 * response body as one string. It is a `Callable` so `StringFetcher` can run it on a pool thread.
 * Any non-200 response, or an I/O failure (which is logged), yields an empty string.
 */
package ad.request;

import android.content.Context;

import ads.util.DeviceInfo;
import ads.util.PreferenceStore;
import ads.util.PolyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

public class AdRequestTask implements Callable
{
    private Context context;
    private String  baseUrl;
    private String  sdkKey;
    private String  tag;

    public AdRequestTask(Context context, String baseUrl, String sdkKey) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.sdkKey  = sdkKey;
        // Fixed log tag passed to `PolyLogger.logRequest` for every request from this task.
        this.tag     = "NAST";
    }

    /**
     * Response lines are joined with no separator, so a body of "a\nb" comes back as "ab".
     */
    public String execute() {
        HttpURLConnection conn = null;
        StringBuffer    resultValue = new StringBuffer();

        try {
            String model            = DeviceInfo.getDeviceInfo().getBody().replace(" ", "");
            String networkName      = "Not Found";
            String charsetName      = "UTF-8";
            // `URLEncoder` turns spaces into '+'. The replace makes them "%20" instead, so "Not
            // Found" becomes "Not%20Found".
            networkName             = URLEncoder.encode(networkName, charsetName).replace("+", "%20");
            // Looks up the preference key's resource id by name. `getIdentifier` returns 0 when no
            // such resource exists.
            int idfaKey             = this.context.getResources().getIdentifier("pref_key_idfa", "string", context.getPackageName());
            // Only the model has spaces stripped and only the network name is encoded. Every other
            // value is concatenated exactly as its getter returns it.
            String parameterString  = "?sdk_key="+ this.sdkKey +"&package_name="+ DeviceInfo.getAppInfo(context).getLandingUrl() +"&format=nast&platform=android&size=NATIVE&idfa="+ PreferenceStore.getStringPref(this.context, idfaKey) +"&model="+ model +"&brand="+ DeviceInfo.getDeviceInfo().getHeadline() +"&os="+ DeviceInfo.getOsVersion() +"&device_ip="+ DeviceInfo.getLocalIpAddress() +"&dnt=0&network="+ networkName +"&accept=video&require=video&gender=f";
            this.baseUrl            += parameterString;
            URL url                 = new URL(this.baseUrl);
            conn                    = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");

            conn.setDoInput(true);
            conn.setDoOutput(false);

            // Only a connect timeout, in milliseconds from an integer resource, is set here. The
            // caller's one-minute `Future` wait is what bounds the total time it spends waiting.
            int timeout = context.getResources().getIdentifier("connection_timeout_millis_sec", "integer", context.getPackageName());
            conn.setConnectTimeout(context.getResources().getInteger(timeout));
            conn.connect();

            // Logs the full URL, including the appended query, with no request body.
            PolyLogger.logRequest(context, null, this.baseUrl, tag);

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String 			line	 	= "";
                BufferedReader 	reader 		= new BufferedReader(new InputStreamReader(conn.getInputStream()));

                while ((line = reader.readLine()) != null) {
                    resultValue.append(line);
                }

                reader.close();
            }
        } catch (IOException e) {
            // A malformed URL is also caught here, since `MalformedURLException` is an
            // `IOException`. The method then returns whatever was appended so far, usually
            // nothing.
            PolyLogger.logError(context, e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return resultValue.toString();
    }

    /**
     * Lets an `ExecutorService` run the task. The raw `Callable` returns `Object`, so callers cast
     * the result back to `String`.
     */
    @Override
    public Object call() {
        return this.execute();
    }
}

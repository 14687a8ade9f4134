/*
 * Sends one HTTP request to an `Endpoint`'s URL and turns the JSON reply into a `StatusHolder`
 * through `ApiParser.parse`. When the listener is a `PostParams`, it sends a body-less request
 * using the GET method resource, with the listener's query string appended to the URL. Otherwise
 * it uses the POST method resource and writes the JSON that `ApiParser.buildRequestJson` builds
 * from the listener. Method names, headers, charset and connect timeout all come from app
 * resources looked up by name. `AdFetcher` creates and runs it.
 */
package ad.request;

import android.content.Context;

import app.ads.sdk.core.request.params.PostParams;
import ads.util.PolyLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPostTask   implements Callable
{
    private Context 	context;
    private String 		url;
    private ApiRequest   listener;
    private ApiParser    parser;
    private String      name;

    public JsonPostTask(Context context, Endpoint params, ApiRequest listener, ApiParser parser) {
        this.context    = context;
        // The URL and the log name are taken from the endpoint once, at construction time, on the
        // caller's thread.
        this.url        = params.getUrl(true);
        this.listener   = listener;
        this.parser     = parser;
        this.name       = params.name();
    }

    public StatusHolder execute() throws JSONException {
        StringBuffer    resultValue 	= new StringBuffer();
        HttpURLConnection conn = null;
        // This single flag chooses between query-string GET with no body and JSON POST with a
        // body.
        boolean            isParam = (this.listener instanceof PostParams) ? true : false;
        JSONObject      jsonObject  = null;

        try {
            int getResourceId       = this.context.getResources().getIdentifier("request_method_get", "string", context.getPackageName());
            int postResourceId      = this.context.getResources().getIdentifier("request_method_post", "string", context.getPackageName());
            int    contentTypeKey   = this.context.getResources().getIdentifier("request_property_key_content_type", "string", context.getPackageName());
            int    contentTypeValue = this.context.getResources().getIdentifier("request_property_value_content_type_json", "string", context.getPackageName());
            int    userAgentKey     = this.context.getResources().getIdentifier("request_property_key_user_agent", "string", context.getPackageName());
            int    userAgentValue   = this.context.getResources().getIdentifier("request_property_value_user_agent", "string", context.getPackageName());
            String queryString      = (isParam) ? ((PostParams) this.listener).getQueryString() : "";

            // `queryString` is empty for POST, so the URL stays unchanged in that case.
            this.url    = this.url + queryString;
            URL url     = new URL(this.url);
            conn        = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod( (isParam) ?context.getString(getResourceId) :context.getString(postResourceId) );
            conn.setRequestProperty(context.getString(contentTypeKey), context.getString(contentTypeValue));
            conn.setRequestProperty(context.getString(userAgentKey), context.getString(userAgentValue));

            conn.setDoInput(true);
            // Output is enabled only when a body will be written. `getOutputStream` needs it.
            conn.setDoOutput( (isParam) ? false : true );

            int timeout = context.getResources().getIdentifier("connection_timeout_millis_sec", "integer", context.getPackageName());
            conn.setConnectTimeout(context.getResources().getInteger(timeout));

            if (!isParam) {
                jsonObject = this.parser.buildRequestJson(this.listener);

                // Fixed-length streaming sends the Content-Length up front, so the count must
                // equal the bytes the writer emits. For example, {"a":1} is 7 bytes.
                conn.setFixedLengthStreamingMode(jsonObject.toString().getBytes().length);
                int    charsetName = this.context.getResources().getIdentifier("charset_utf8", "string", context.getPackageName());
                OutputStream    os  = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, context.getString(charsetName)));
                writer.write(jsonObject.toString());
                writer.close();
                os.close();
            }

            // On the POST path, `getOutputStream` has already connected, and this call has no
            // further effect.
            conn.connect();

            // `jsonObject` is still null on the GET path, so the logger receives no body.
            PolyLogger.logRequest(context, jsonObject, this.url, this.name);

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
            PolyLogger.logError(context, e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Parsing runs even after a failed or non-200 request. An empty body makes this
        // constructor throw `JSONException`, which propagates out of `execute` and `call`.
        JSONObject jsonRet  = new JSONObject(resultValue.toString());
        return  this.parser.parse(jsonRet);
    }

    @Override
    public Object call() throws JSONException {
        // Declared to throw `JSONException`, so the executor wraps it for `Future.get`.
        return this.execute();
    }
}

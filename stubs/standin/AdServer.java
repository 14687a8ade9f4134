/*
 * Stand-in for the ad SDK's ad server (https://adserver.example/api, ad.request.Endpoint), not the
 * app's code. It serves the ad units of the data it is given, each an object under its ad code:
 *   {"app": package allowed to show it, "adTp": format code, "urlScm": [packages to probe],
 *    "isp": carousel auto reload flag, "ntwmo": [network ids, one per ad], "adns": [/init's networks],
 *    "ads": [ad objects with the keys of /ad/request's ads[]],
 *    "files": {path under https://adserver.example: its text (media, NAST markup)}}
 * /init authorises an app for a known unit (auaf 1 only for the unit's app), /ad/request gives the
 * unit's ads to a request for its format with a transaction id for each, /measure/* accept the
 * transaction ids given out. An unknown unit, another format or an unknown transaction is a
 * validation error (resultCode 2). Any other path answers a GET with the units' file of that path
 * (404 when none): creatives' media, the NAST markup and its trackers. Every request is kept, path
 * and body (for those others: method and query), for the tests to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {

    private static final int NORMAL = 0;
    private static final int VALIDATION_ERROR = 2;

    private final JSONObject units;
    private final List<JSONObject> received = new ArrayList<>();
    private final Set<String> transactions = new HashSet<>();
    private final HttpsServer server;

    private AdServer(JSONObject units) throws IOException {
        this.units = units;
        server = HttpsStandIn.create("adserver.example");
        server.createContext("/api/", this::handle);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the server for the units of the data (ad code to unit). */
    public static AdServer start(JSONObject units) throws IOException {
        return new AdServer(units);
    }

    public static AdServer start(File data) throws IOException, JSONException {
        return start(new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)));
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the requests received on the path (as "/init"), oldest first. */
    public synchronized List<JSONObject> received(String path) {
        final List<JSONObject> bodies = new ArrayList<>();
        for (JSONObject request : received) {
            if (request.optString("path").equals(path)) {
                bodies.add(request.optJSONObject("body"));
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().substring("/api".length());
        JSONObject reply;
        try (InputStream in = exchange.getRequestBody()) {
            final JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                received.add(new JSONObject().put("path", path).put("body", body));
                reply = answer(path, body);
            }
        } catch (JSONException e) {
            reply = null;
        }
        HttpsStandIn.respond(exchange, (reply != null) ? 200 : 400, "application/json; charset=UTF-8",
                (reply != null) ? reply.toString().getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        String file = null;
        synchronized (this) {
            try {
                received.add(new JSONObject().put("path", path).put("body", new JSONObject()
                        .put("method", exchange.getRequestMethod()).put("query", exchange.getRequestURI().getRawQuery())));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            for (Iterator<String> codes = units.keys(); file == null && codes.hasNext(); ) {
                final JSONObject files = units.optJSONObject(codes.next()).optJSONObject("files");
                file = (files != null && "GET".equals(exchange.getRequestMethod())) ? files.optString(path, null) : null;
            }
        }
        HttpsStandIn.respond(exchange, (file != null) ? 200 : 404, "application/octet-stream",
                (file != null) ? file.getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    private JSONObject answer(String path, JSONObject body) throws JSONException {
        final JSONObject unit = units.optJSONObject(body.optString("untId"));
        switch (path) {
            case "/init":
                if (unit == null) {
                    return result(VALIDATION_ERROR);
                }
                final JSONObject app = body.optJSONObject("app");
                final boolean allowed = app != null && unit.optString("app").equals(app.optString("bunId"));
                return result(NORMAL).put("auaf", allowed ? 1 : 0)
                        .put("urlScm", unit.optJSONArray("urlScm")).put("adns", unit.optJSONArray("adns"));
            case "/init/detect":
                return result(body.has("rslt") ? NORMAL : VALIDATION_ERROR);
            case "/ad/request":
                if (unit == null || unit.optInt("adTp") != body.optInt("adTp", -1)) {
                    return result(VALIDATION_ERROR);
                }
                final JSONArray ads = new JSONArray();
                final JSONArray unitAds = unit.optJSONArray("ads");
                for (int i = 0; unitAds != null && i < unitAds.length(); i++) {
                    final String transaction = body.optString("untId") + "-" + (transactions.size() + 1);
                    transactions.add(transaction);
                    ads.put(new JSONObject(unitAds.getJSONObject(i).toString()).put("trnId", transaction));
                }
                return result(NORMAL).put("isp", unit.optInt("isp")).put("ntwmo", unit.optJSONArray("ntwmo")).put("ads", ads);
            default:
                if (path.startsWith("/measure/")) {
                    return result(transactions.contains(body.optString("trnId")) ? NORMAL : VALIDATION_ERROR);
                }
                return null;
        }
    }

    private static JSONObject result(int code) throws JSONException {
        return new JSONObject().put("resultCode", code);
    }
}

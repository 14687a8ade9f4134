package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The test in the page's place on the fenmero-api bridge: it navigates to the fenmero-api URLs as
 * the page's library (web/fenmero.js) does and answers native code's calls of the page's functions.
 * A test class that uses it runs with {@code @Config(shadows = Page.Recorder.class)}.
 */
final class Page {

    /** Keeps every script that native code runs in the page, with its callback, in order. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        /**
         * Static and shared by every test in the process, so each test clears it before use.
         */
        static final List<Call> calls = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calls super first so the shadow still records what it normally does, such as the
            // last loaded URL.
            super.evaluateJavascript(script, callback);
            calls.add(new Call(script, callback));
        }
    }

    /** One call of a page function: name(args...). */
    static final class Call {
        final String function;
        final JSONArray args;
        final ValueCallback<String> callback;

        Call(String script, ValueCallback<String> callback) {
            // Expects the form name(args) ending in ")". The argument text wrapped in brackets
            // must parse as a JSON array, otherwise the assertion shows the script.
            final int open = script.indexOf('(');
            this.function = script.substring(0, open);
            try {
                this.args = new JSONArray("[" + script.substring(open + 1, script.length() - 1) + "]");
            } catch (org.json.JSONException e) {
                throw new AssertionError(script, e);
            }
            this.callback = callback;
        }

        JSONObject arg() throws Exception {
            return args.getJSONObject(0);
        }

        /** The page function returns the value, given here as evaluateJavascript hands it back (JSON). */
        void answer(String json) {
            callback.onReceiveValue(json);
            // Runs what native code posts on the main looper in response, before the test goes on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    final WebView webView;
    private String session;
    private int nextTransactionId = 1;

    /** The page that the activity's shown web view holds. */
    Page(Activity activity) {
        this.webView = AppHost.findWebView(activity.getWindow().getDecorView());
    }

    /** The calls of the page function made so far, taken out of the record. */
    static List<Call> take(String function) {
        // Lets pending main-thread work run its scripts first.
        shadowOf(Looper.getMainLooper()).idle();
        final List<Call> taken = new ArrayList<>();
        // Iterates over a copy because matches are removed from the record.
        for (Call call : new ArrayList<>(Recorder.calls)) {
            if (call.function.equals(function)) {
                taken.add(call);
                Recorder.calls.remove(call);
            }
        }
        return taken;
    }

    /** The one call of the page function made so far. */
    static Call takeOne(String function) {
        final List<Call> taken = take(function);
        assertEquals(function + " calls", 1, taken.size());
        return taken.get(0);
    }

    void signal(String path, String query) {
        assertTrue(AppHost.navigate(webView, "fenmero-api://bridge/" + path + "?" + query));
    }

    /** The handshake as fenmero.js makes it; returns the session id that the page then uses. */
    String init() throws Exception {
        // The same query as fenmero.js sends.
        signal("init", "session_id=web-1&protocol=2&interface=2002");
        final Call onReady = takeOne("nativeOnReady");
        onReady.answer("{\"sessionId\":\"web-1\",\"webViewInstanceId\":\"webview-web-1\"}");
        // Later commands use the session id that native code gives, not the page's own.
        session = onReady.arg().getString("nativeSessionId");
        return session;
    }

    static String command(String transactionId, String sessionId, String className, String methodName,
                          String instanceId, Object args, int remainApis) throws Exception {
        return new JSONObject().put("transactionId", transactionId).put("sessionId", sessionId)
                .put("className", className).put("methodName", methodName).put("instanceId", instanceId)
                .put("args", args).put("remainApis", remainApis).toString();
    }

    /** nativeDeque is answered with the command, JSON-quoted as evaluateJavascript returns a string. */
    static void deque(String sessionId, String command) throws Exception {
        final Call deque = takeOne("nativeDeque");
        assertEquals(sessionId, deque.arg().getString("sessionId"));
        // evaluateJavascript hands back a JS string as a JSON string literal, so the command is
        // quoted once more.
        deque.answer(JSONObject.quote(command));
    }

    /**
     * fenmero.exec(className, methodName, args, instanceId) after the handshake: the page signals
     * the waiting command and hands it over when native code pulls it. Returns its transaction id.
     */
    String exec(String className, String methodName, JSONObject args, String instanceId) throws Exception {
        if (session == null) {
            init();
        }
        // Ids start at 1 for each Page and never repeat within it.
        final String transactionId = String.valueOf(nextTransactionId++);
        signal("enqueue", "session_id=" + session);
        // remainApis 0 tells native code that nothing else is queued.
        deque(session, command(transactionId, session, className, methodName, instanceId, args, 0));
        return transactionId;
    }

    /**
     * How the command settled so far: the argument of its nativeResolve or nativeReject call, with
     * "outcome" set to the function's name; null while it is pending.
     */
    static JSONObject settled(String transactionId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Call call : new ArrayList<>(Recorder.calls)) {
            if ((call.function.equals("nativeResolve") || call.function.equals("nativeReject"))
                    && transactionId.equals(call.arg().optString("transactionId"))) {
                // Removed so the same answer is never returned twice. "outcome" is added to the
                // call's own argument object.
                Recorder.calls.remove(call);
                return call.arg().put("outcome", call.function);
            }
        }
        return null;
    }

    /** How the command settled, waited for (10 s at the most) while the API works on its own thread. */
    static JSONObject awaitSettled(String transactionId) throws Exception {
        final JSONObject[] settled = new JSONObject[1];
        assertTrue("command " + transactionId + " is answered", AppHost.runUntil(() -> {
            try {
                return (settled[0] = settled(transactionId)) != null;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they surface as assertion
                // failures.
                throw new AssertionError(e);
            }
        }, Duration.ofSeconds(10)));
        return settled[0];
    }

    /** The events (nativeCallback) of the API instance with the callback's name, taken out of the record. */
    static List<JSONObject> events(String instanceId, String callbackName) throws Exception {
        final List<JSONObject> events = new ArrayList<>();
        for (Call call : take("nativeCallback")) {
            final JSONObject event = call.arg();
            if (instanceId.equals(event.optString("instanceId")) && callbackName.equals(event.optString("callbackName"))) {
                events.add(event);
            } else {
                // Other callbacks go back into the record, now after any calls recorded since.
                Recorder.calls.add(call);
            }
        }
        return events;
    }
}

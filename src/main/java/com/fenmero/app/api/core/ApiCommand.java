/*
 * Turns one JSON request string from the page into an immutable command. The command holds the
 * session, transaction and instance ids, the API class and method names, the call arguments and
 * the count of commands still waiting. parse is the only way to create one, and it returns null
 * for any malformed request.
 */
package com.fenmero.app.api.core;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiCommand {
    private ApiCommand(String transactionId, String sessionId, String className, String methodName, String instanceId, Object args, long remainApis) {
        this.transactionId = transactionId;
        this.sessionId = sessionId;
        this.className = className;
        this.methodName = methodName;
        this.instanceId = instanceId;
        this.args = args;
        this.remainApis = remainApis;
    }

    /**
     * If any of the six required keys is missing, or the text is not a JSON object, parsing ends
     * in the outer catch and yields null.
     */
    static ApiCommand parse(String request) {
        try {
            JSONObject jo = new JSONObject(request);
            String transactionId = jo.getString("transactionId");
            String sessionId = jo.getString("sessionId");
            String className = jo.getString("className");
            String methodName = jo.getString("methodName");
            String instanceId = jo.getString("instanceId");
            long remainApis = jo.getLong("remainApis");

            // argsはJSONObjectとJSONArrayのいずれかで渡される
            Object args = null;
            try {
                args = jo.getJSONObject("args");
            } catch (JSONException e) {
            }
            // The array is tried only when no object was found. When args is missing or of another
            // type, such as a number, both attempts fail and args stays null without failing the
            // request.
            if (args == null) {
                try {
                    args = jo.getJSONArray("args");
                } catch (JSONException e) {
                }
            }

            return new ApiCommand(transactionId, sessionId, className, methodName, instanceId, args, remainApis);

        } catch (JSONException e) {
            // 不正なリクエストとして処理する
            return null;
        }
    }

    final String transactionId;
    final String sessionId;
    final String className;
    final String methodName;
    final String instanceId;
    /**
     * Holds a JSONObject, a JSONArray or null; consumers must check which one it is.
     */
    final Object args;
    final long remainApis;

    private static final String logTag = "Fenmero_" + ApiCommand.class.getSimpleName();
}

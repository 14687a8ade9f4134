/*
 * Lets script callers open and close databases by name and learn when one closes. open asks
 * DatabaseManager to check and open the name and replies with it; closeAllDatabases closes every
 * open database. Close broadcasts from DatabaseManager reach a local receiver registered in the
 * constructor and are re-emitted as onDatabaseClosed events.
 */
package com.fenmero.app.api.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Api for Database API
 */
@SuppressWarnings("javadoc")
public class DatabaseFactory extends ApiBase {

  private static final String TAG = "Fenmero_" + DatabaseFactory.class.getSimpleName();

  // Receiver  /////////////////////////////////////////////////////////////

  private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
    // Forwards the instanceId extra, which DatabaseManager fills with the app id of the closed
    // database, as the event payload.
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final Map<String, Object> map = new HashMap<>();
      map.put("instanceId", intent.getStringExtra("instanceId"));
      emit("onDatabaseClosed", map);
    }
  };

  // Constructor ///////////////////////////////////////////////////////////

  public DatabaseFactory(final Context context) {
    super(context);
    registerMethod("open", this::openDatabase);
    registerMethod("closeAllDatabases", this::closeAllDatabases);
    final IntentFilter filter = new IntentFilter();
    // Must equal the action string used by DatabaseManager.broadcastClosed, or this receiver
    // misses close events.
    filter.addAction("DATABASE_CLOSED");
    LocalBroadcastManager.getInstance(context).registerReceiver(closeReceiver, filter);
  }

  // JS Method /////////////////////////////////////////////////////////////

  private boolean closeAllDatabases(final String callbackId, final JSONObject param) {
    // Any exception from closing is caught and sent as a code -1 reply.
    String errorMessage = "";
    boolean success = false;
    try {
      final DatabaseManager manager = DatabaseManager.getInstance();
      manager.closeAll(context);
      success = true;
    } catch (final Exception e) {
      errorMessage = e.getMessage();
    }
    if (success) {
      reply(callbackId);
    } else {
      Map<String, Object> resultMap = new HashMap<>();
      resultMap.put("code", -1);
      resultMap.put("message", errorMessage);
      sendEvent(callbackId, resultMap);
    }
    return true;
  }

  private boolean openDatabase(final String callbackId, final JSONObject param) {
    final String name = param.optString("name", null);
    String errorMessage = "";
    boolean success = false;
    try {
      final DatabaseManager manager = DatabaseManager.getInstance();
      // Throws IllegalArgumentException for a name outside the app's database directory, which
      // becomes a code -1 reply with that message; opening a name already open does nothing new.
      manager.openDatabase(context, name);
      success = true;
    } catch (final Exception e) {
      errorMessage = e.getMessage();
    }
    Map<String, Object> resultMap = new HashMap<>();
    if (success) {
      resultMap.put("name", name);
      sendEventWithResult(callbackId, resultMap);
    } else {
      resultMap.put("code", -1);
      resultMap.put("message", errorMessage);
      sendEvent(callbackId, resultMap);
    }
    return true;

  }

}

/*
 * Forwards hardware key presses to the web side as "onKeyDown" and "onKeyUp" events, but only for
 * the directions the page has asked to watch. Four registered methods set or clear the two watch
 * flags and reply to their transaction. The key-event receiver is registered at construction,
 * dropped when the page hides and restored when it shows. While registered it feeds onKeyEvent,
 * which checks the flags and emits a map of the key code and modifier states.
 */
package com.fenmero.app.api.keyboard;

import android.content.Context;
import android.view.KeyEvent;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Keyboard extends ApiBase {
    private static final String TAG = "Fenmero_" + Keyboard.class.getSimpleName();


    /**
     * Both flags start false, so no key event reaches the page until watchKeyDown or watchKeyUp
     * has been called.
     */
    private boolean keyDownWatched = false;
    private boolean keyUpWatched = false;


    public Keyboard(Context context) {
        super(context);

        registerMethod("watchKeyDown", this::watchKeyDown);
        registerMethod("clearWatchKeyDown", this::clearWatchKeyDown);
        registerMethod("watchKeyUp", this::watchKeyUp);
        registerMethod("clearWatchKeyUp", this::clearWatchKeyUp);

        registerKeyEventReceiver();
    }


    private boolean watchKeyDown(String transaction, JSONObject params) {
        keyDownWatched = true;
        reply(transaction);
        return true;
    }

    private boolean clearWatchKeyDown(String transaction, JSONObject params) {
        keyDownWatched = false;
        reply(transaction);
        return true;
    }

    private boolean watchKeyUp(String transaction, JSONObject params) {
        keyUpWatched = true;
        reply(transaction);
        return true;
    }

    private boolean clearWatchKeyUp(String transaction, JSONObject params) {
        keyUpWatched = false;
        reply(transaction);
        return true;
    }



    @Override
    protected void onKeyEvent(KeyEvent event) {
        Map<String, Object> eventMap;
        String eventName = null;
        // Up is tested before down. An action that is neither, or whose direction is not watched,
        // returns without emitting anything.
        if (KeyEvent.ACTION_UP == event.getAction() && keyUpWatched) {
            eventName = "onKeyUp";
            eventMap = keyEventToMap(event);
        } else if (KeyEvent.ACTION_DOWN == event.getAction() && keyDownWatched) {
            eventName = "onKeyDown";
            eventMap = keyEventToMap(event);
        } else {
            return;
        }

        emit(eventName, eventMap);
    }



    @Override
    protected void onShow() {
        // The receiver is dropped while the page is hidden and restored when it is shown again.
        registerKeyEventReceiver();
    }

    @Override
    protected void onHide() {
        unregisterKeyEventReceiver();
    }


    /**
     * Builds the event payload from the Android key code and one boolean per modifier (shift, alt,
     * function, ctrl, sym, meta), each taken as it was when the event was raised.
     */
    private static Map<String, Object> keyEventToMap(KeyEvent event) {
        Map<String, Object> map = new HashMap<>();

        map.put("keyCode", event.getKeyCode());
        map.put("shiftKey", event.isShiftPressed());
        map.put("altKey", event.isAltPressed());
        map.put("functionKey", event.isFunctionPressed());
        map.put("ctrlKey", event.isCtrlPressed());
        map.put("symKey", event.isSymPressed());
        map.put("metaKey", event.isMetaPressed());

        return map;
    }

}

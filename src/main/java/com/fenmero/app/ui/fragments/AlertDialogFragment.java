/*
 * Builds an alert dialog from strings that newInstance stores in the fragment arguments, so the
 * dialog can be rebuilt from them when the fragment is recreated. A button press is not returned
 * through a callback. It is sent as a local broadcast with
 * INTENT_ACTION_ALERT_DIALOG_BUTTON_PRESSED, carrying the caller's tag and BUTTON_POSITIVE or
 * BUTTON_NEGATIVE. A host therefore registers a LocalBroadcastManager receiver for that action and
 * tells dialogs apart by the tag.
 */
package com.fenmero.app.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.DialogFragment;

public final class AlertDialogFragment extends DialogFragment {

    public static final String INTENT_ACTION_ALERT_DIALOG_BUTTON_PRESSED = "com.fenmero.intent.action.ALERT_DIALOG_BUTTON_PRESSED";
    public static final String INTENT_PARAM_TAG = "PARAM_TAG";
    public static final String INTENT_PARAM_BUTTON = "PARAM_BUTTON";

    public static final String BUNDLE_STRING_KEY_TAG = "BUNDLE_STRING_KEY_TAG";
    public static final String BUNDLE_STRING_KEY_TITLE = "TITLE";
    public static final String BUNDLE_STRING_KEY_MESSAGE = "MESSAGE";
    public static final String BUNDLE_STRING_KEY_POSITIVE_BUTTON_LABEL = "POSITIVE_BUTTON_LABEL";
    public static final String BUNDLE_STRING_KEY_NEGATIVE_BUTTON_LABEL = "NEGATIVE_BUTTON_LABEL";
    public static final String BUNDLE_BOOLEAN_KEY_CANCELABLE = "BUNDLE_BOOLEAN_KEY_CANCELABLE";

    /**
     * These are the int values placed in the INTENT_PARAM_BUTTON extra.
     */
    public static final int BUTTON_POSITIVE = 1;
    public static final int BUTTON_NEGATIVE = 0;

    /**
     * Title, message and tag are stored even when null and read back as null. A null button label
     * is left out entirely, so that button is not added to the dialog.
     */
    public static AlertDialogFragment newInstance(final String title, final String message, final String positive, final String negative, boolean cancelable, final String tag) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_STRING_KEY_TITLE, title);
        args.putString(BUNDLE_STRING_KEY_MESSAGE, message);
        args.putBoolean(BUNDLE_BOOLEAN_KEY_CANCELABLE, cancelable);
        args.putString(BUNDLE_STRING_KEY_TAG, tag);

        if(null != positive)
            args.putString(BUNDLE_STRING_KEY_POSITIVE_BUTTON_LABEL, positive);
        if(null != negative)
            args.putString(BUNDLE_STRING_KEY_NEGATIVE_BUTTON_LABEL, negative);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Uses the hosting activity as the context for LocalBroadcastManager, so the fragment must
     * still be attached when a button is pressed.
     */
    private void sendButtonResult(final String tag, final int button){
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent(INTENT_ACTION_ALERT_DIALOG_BUTTON_PRESSED)
                        .putExtra(INTENT_PARAM_TAG, tag)
                        .putExtra(INTENT_PARAM_BUTTON, button));
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Expects the bundle set by newInstance; with no arguments, the first getString would
        // throw a NullPointerException.
        final Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final String title = arguments.getString(BUNDLE_STRING_KEY_TITLE, null);
        if(null != title)
            builder.setTitle(title);

        final String mesasge = arguments.getString(BUNDLE_STRING_KEY_MESSAGE, null);
        if(null != mesasge)
            builder.setMessage(mesasge);

        final String tag = arguments.getString(BUNDLE_STRING_KEY_TAG, null);

        final String ok = arguments.getString(BUNDLE_STRING_KEY_POSITIVE_BUTTON_LABEL, null);
        if(null != ok)
            builder.setPositiveButton(ok, (dialog, which) -> {
                        // Without a tag no broadcast is sent, but the dialog still closes, since
                        // AlertDialog buttons dismiss it by default.
                        if(null == tag)
                            return;

                        sendButtonResult(tag, BUTTON_POSITIVE);
                    });

        final String cancel = arguments.getString(BUNDLE_STRING_KEY_NEGATIVE_BUTTON_LABEL, null);
        if(null != cancel)
            builder.setNegativeButton(cancel, (dialog, which) -> {
                        if(null == tag)
                            return;

                        sendButtonResult(tag, BUTTON_NEGATIVE);
                    });

        // Controls whether back or an outside touch can dismiss the dialog; that kind of cancel
        // sends no broadcast.
        setCancelable(arguments.getBoolean(BUNDLE_BOOLEAN_KEY_CANCELABLE));

        return builder.create();
    }
}

/*
 * Exposes four user-notification actions, alert, confirm, beep and vibrate, by registering each
 * under its name in the constructor. Each handler reads optional fields from its JSON argument,
 * keeps a default whenever reading a field throws, and always returns true. Results go back
 * through the callback id: reply or sendEventWithResult on completion, notifyWeb when the action
 * cannot be carried out. Dialogs answer only when a button is pressed and beep answers from a
 * background thread, so the result usually arrives after the handler has returned.
 */
package com.fenmero.app.api.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.fenmero.app.api.core.ApiBase;

import org.json.JSONObject;

/**
 * ユーザー通知を制御します。
 */
public class Notification extends ApiBase {

    private static final String logTag = "Fenmero_" + Notification.class.getSimpleName();

    public Notification(Context context) {
        super(context);
        registerMethod("alert", (callbackId, argument) -> showAlert(callbackId, argument));
        registerMethod("confirm", (callbackId, argument) -> showConfirm(callbackId, argument));
        registerMethod("beep", (callbackId, argument) -> playBeep(callbackId, argument));
        registerMethod("vibrate", (callbackId, argument) -> vibrate(callbackId, argument));
    }

    /**
     * アラートダイアログを表示します。
     *
     * @param arg[title]      タイトル
     * @param arg[message]    メッセージ
     * @param arg[buttonName] ボタン名
     */
    private boolean showAlert(final String callbackId, JSONObject arg) {

        // Defaults for keys the argument lacks; each getString below that throws leaves its
        // default in place, so a partial argument still shows a dialog.
        String title = "Alert";
        String message = "　";
        String buttonName = "OK";

        try {
            title = arg.getString("title");
        } catch (Exception e) {
        }
        try {
            message = arg.getString("message");
        } catch (Exception e) {
        }
        try {
            buttonName = arg.getString("buttonName");
        } catch (Exception e) {
        }

        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            // Not cancelable, so back press or an outside touch cannot dismiss it; the button,
            // which calls reply, is the only way out.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    reply(callbackId);
                }
            });
            alertDialogBuilder.show();
            return true;
        } catch (Exception ex) {
            // Reached when building or showing the dialog throws; no dialog is left open, so the
            // caller is answered here instead.
            notifyWeb(callbackId);
            return true;
        }
    }

    /**
     * 通知音を鳴らします。
     *
     * @param arg[times] ビープ回数
     */
    private boolean playBeep(final String callbackId, final JSONObject arg) {

        // Playback runs on a new thread because the loop below blocks while each tone plays; the
        // handler returns true before any sound starts, and reply comes from this thread after the
        // last play.
        final Thread th = new Thread() {
            @Override
            public void run() {
                int count = 1;

                try {
                    count = arg.getInt("times");
                    // Zero, negative or missing times all become one beep, e.g. times = -2 plays
                    // once, times = 3 plays three times in a row.
                    if (count < 1) {
                        count = 1;
                    }
                } catch (Exception e) {
                }

                Uri notifyUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notifyUri);

                for (int i = 0; i < count; i++) {
                    ringtone.play();
                    // 再生終了まで待機する
                    while (ringtone.isPlaying()) {
                        try {
                            // Polling every 50 ms makes the next play() start only after the
                            // current one has ended, rather than issuing the plays back to back.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that the exception cleared, then reports
                            // failure and skips the remaining beeps without calling reply.
                            Thread.currentThread().interrupt();
                            notifyWeb(callbackId);
                            return;
                        }
                    }
                }

                reply(callbackId);
            }
        };
        th.start();
        return true;
    }

    /**
     * 確認ダイアログを表示します。
     *
     * @param arg[title]      タイトル
     * @param arg[message]    メッセージ
     * @param arg[buttonName] ボタン名
     */
    private boolean showConfirm(final String callbackId, JSONObject arg) {

        String title = "Confirm";
        String message = "　";
        String[] buttonNames = null;
        {
            String tmp = null;
            try {
                // buttonName is a comma-separated list, e.g. "Yes,No" gives two labels; a missing
                // key leaves buttonNames null.
                tmp = arg.getString("buttonName");
                buttonNames = tmp.split(",");
            } catch (Exception e) {
            }
        }

        try {
            title = arg.getString("title");
        } catch (Exception e) {
        }
        try {
            message = arg.getString("message");
        } catch (Exception e) {
        }

        // Fewer than two labels, including a single name without a comma, falls back to OK/Cancel,
        // so count below is always at least two.
        if (buttonNames == null || buttonNames.length < 2) {
            buttonNames = new String[]{"OK", "Cancel"};
        }

        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);

            int count = buttonNames.length;
            if (count > 0) {
                alertDialogBuilder.setPositiveButton(buttonNames[0], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Buttons report their 1-based position: for "A,B,C" the positive A sends
                        // 1, the neutral B sends 2 and the negative C sends count, here 3; with
                        // two labels the negative sends 2.
                        sendEventWithResult(callbackId, 1);
                    }
                });
            }
            if (count > 1) {
                alertDialogBuilder.setNegativeButton(buttonNames[count - 1], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendEventWithResult(callbackId, count);
                    }
                });
            }
            if (count > 2) {
                alertDialogBuilder.setNeutralButton(buttonNames[1], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendEventWithResult(callbackId, 2);
                    }
                });
            }
            alertDialogBuilder.show();
            return true;
        } catch (Exception ex) {
            notifyWeb(callbackId);
            return true;
        }
    }

    /**
     * 端末(デバイス)を振動させます。
     *
     * @param arg[milliseconds] 振動時間（ミリ秒）
     */
    private boolean vibrate(final String callbackId, final JSONObject arg) {

        {
            int milliSec = 1000;
            try {
                milliSec = arg.getInt("milliseconds");
                // Zero, negative or missing milliseconds become 1000, e.g. 0 vibrates for one
                // second and 250 for a quarter second.
                if (milliSec <= 0) {
                    milliSec = 1000;
                }
            } catch (Exception e) {
            }

            try {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // A null service and any exception from vibrate both answer through notifyWeb;
                // reply is sent as soon as vibration starts, not when it ends.
                if (v != null) {
                    v.vibrate(milliSec);
                    reply(callbackId);
                } else {
                    notifyWeb(callbackId);
                }
            } catch (Exception e) {
                notifyWeb(callbackId);
            }
        }

        return true;
    }
}

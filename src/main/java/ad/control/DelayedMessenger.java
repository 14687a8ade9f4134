/*
 * Queues Message objects on a Handler bound to the main looper, so the MessageCallback given to
 * the constructor runs them on the main thread after the requested delay. All the overloads funnel
 * into two senders: one carries a View and an int, the other carries any Object. pause makes later
 * sends do nothing but leaves queued messages alone. cancel removes every queued message of this
 * handler.
 */
package ad.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public class DelayedMessenger {
    /**
     * Each accepted send sets this and only cancel clears it, so it stays true after a message has
     * been delivered.
     */
    private boolean pending;
    private boolean paused;
    private Handler handler;

    public DelayedMessenger(MessageCallback callback) {
        handler = new Handler(Looper.getMainLooper(), callback);
        pending = false;
        paused = false;
    }

    public void sendMessage(int messageId) {
        // The null argument picks the View overload as the most specific one, so this becomes
        // sendMessage(messageId, 0, null, 0).
        sendMessage(messageId, null);
    }

    public void sendMessage(int messageId, long delayMillis) {
        sendMessage(messageId, delayMillis, null);
    }

    public void sendMessage(int messageId, long delayMillis, View view) {
        sendMessage(messageId, delayMillis, view, 0);
    }

    public void sendMessage(int messageId, long delayMillis, View view, int arg1) {
        if (paused) return;

        pending = true;
        Message msg = handler.obtainMessage();
        msg.what = messageId;
        msg.obj  = view;
        msg.arg1 = arg1;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    public void sendMessage(int messageId, long delayMillis, Object obj) {
        if (paused) return;

        pending = true;
        Message msg = handler.obtainMessage();
        msg.what = messageId;
        msg.obj  = obj;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    public void sendMessage(int messageId, View view) {
        sendMessage(messageId, 0, view);
    }

    public void sendMessage(int messageId, View view, int arg1) {
        sendMessage(messageId, 0, view, arg1);
    }

    public void sendMessage(int messageId, Object obj) {
        sendMessage(messageId, 0, obj);
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        pending = false;
    }

    public interface MessageCallback extends Handler.Callback{}
}

/*
 * Drives a repeating 100 ms tick by posting messages to a lazily created Handler that this class
 * also handles. start, stop and pause only post message codes 0, 2 and 3, and handleMessage
 * applies them in queue order. While the timer is not paused, code 4 reposts itself every 100 ms
 * and calls the callback.
 */
package ads.panel;

import android.os.Handler;
import android.os.Message;

import ads.util.MathHelper;

/**
 * Progress Timer
 */

public class ProgressTimer implements Handler.Callback {
    public interface TimerCallback {
        /** Timer tick */
        void onTick(double moment);
    }

    /** Current progress */
    private double progress;
    /** Is paused */
    private boolean paused;
    /** Inner callback */
    private TimerCallback callback;
    /** Inner handler */
    private Handler handler;

    /** Constructor */
    public ProgressTimer(TimerCallback callback) {
        this.progress = 0.0;
        this.paused = false;
        this.callback = callback;
    }

    /** Returns initialized handler */
    private Handler getHandler() {
        if (handler == null) {
            // A Handler built with only a callback binds to the calling thread's Looper, so the
            // first call must come from a thread that has one.
            this.handler = new Handler(this);
        }

        return this.handler;
    }

    /** Start */
    public void start() {
        this.progress = 0.0;
        getHandler().sendEmptyMessage(0);
    }

    /** Stop */
    public void stop() {
        getHandler().sendEmptyMessage(2);
    }

    /** Pause */
    public void pause() {
        getHandler().sendEmptyMessage(3);
    }

    /** Handle messages */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 0: /** Start */
            case 1: { /** Resume */
                this.paused = false;
                // Removing any pending tick before scheduling one keeps start from running two
                // tick chains at once.
                this.handler.removeMessages(4);
                this.handler.sendEmptyMessageDelayed(4, 100);
                break;
            }
            case 2: { /** Stop */
                // Clearing pending messages and dropping the handler means the next start creates
                // a fresh one through getHandler.
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
                break;
            }
            case 3: { /** Pause */
                this.paused = true;
                break;
            }
            case 4: { /** Add progress + fire callback */
                // A paused tick neither reschedules nor fires, so the chain ends until a new start
                // posts code 0.
                if (this.paused) {
                    break;
                }

                this.handler.sendEmptyMessageDelayed(4, 100);

                // The step is the tick interval in seconds: 100 divided by 1000 gives 0.1, so ten
                // ticks add 1.0 to progress.
                double timeStep = MathHelper.divide(100, 1000);
                this.progress = MathHelper.add(this.progress, timeStep);

                if (this.callback != null) {
                    this.callback.onTick(timeStep);
                }
                break;
            }
            default: {
                return false;
            }
        }

        return true;
    }
}

/*
 * Wraps a Handler as an Executor, backed by its own Thread. startLooperThread starts the thread
 * and blocks until run has created the handler. When the given looper is not the main looper, run
 * prepares a fresh looper on the new thread and loops on it; otherwise it binds the handler to the
 * main looper and lets the thread end. The running flag gates execute and quitLooper, and
 * quitLooper posts a task that stops the looper on its own thread.
 */
package com.fenmero.app.api.core;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs tasks through a Handler on the main looper when given it, else on this thread's own looper.
 * Tasks submitted from the thread recorded in threadId run inline instead of being posted.
 */
final class ApiExecutor extends Thread implements Executor {

    private static final String TAG = "Fenmero_" + ApiExecutor.class.getSimpleName();

    final AtomicBoolean running = new AtomicBoolean(false);
    private final Looper looper;
    /**
     * Guards the handoff of handler from run to startLooperThread.
     */
    private final Object lock = new Object();
    Handler handler = null;
    private long threadId = -1;
    private final List<Runnable> pendingTasks = new LinkedList<>();

    ApiExecutor() {
        this(null);
    }

    ApiExecutor(final Looper looper) {
        this.looper = null != looper ? looper : Looper.myLooper();
    }

    private boolean isCurrentThread() {
        return Thread.currentThread().getId() == threadId;
    }

    synchronized void startLooperThread() {
        if (running.getAndSet(true)) {
            return;
        }

        this.handler = null;
        this.start();
        synchronized (lock) {
            // Looping on the null check covers spurious wakeups, since run writes handler and
            // notifies under this same lock.
            while (null == handler) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    running.set(false);
                }
            }
        }
    }

    synchronized void quitLooper() {
        if (!running.getAndSet(false)) {
            return;
        }

        handler.post(() -> {
            Looper currentLooper = Looper.myLooper();
            // The main looper is never quit; quitSafely, available from API 18, lets already-due
            // messages run first.
            if (null != currentLooper && Looper.getMainLooper() != currentLooper) {
                if (18 > Build.VERSION.SDK_INT) {
                    currentLooper.quit();
                } else {
                    currentLooper.quitSafely();
                }
            }
        });
    }

    @Override
    public synchronized void execute(Runnable command) {
        if (!running.get()) {
            return;
        }
        // threadId stays -1 when the main looper is used, so main-thread callers still post
        // instead of running inline.
        if (isCurrentThread()) {
            command.run();
        } else {
            handler.post(command);
        }
    }

    @Override
    public void run() {
        if (Looper.getMainLooper() != looper) {
            Looper.prepare();
            threadId = Thread.currentThread().getId();
        }
        synchronized (lock) {
            this.handler = new Handler(Looper.getMainLooper() != looper ? Looper.myLooper() : looper);
            lock.notify();
        }
        if (Looper.getMainLooper() != looper) {
            Looper.loop();
        }
    }

}

/*
 * Stand-in for the base activity of the USB camera's common library, which no registry serves:
 * an AppCompatActivity that runs tasks on the UI thread after a delay and queues events on a
 * worker thread.
 */
package com.serenegiant.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWorkerThread = new HandlerThread(getClass().getSimpleName());
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        mUiHandler.removeCallbacksAndMessages(null);
        mWorkerThread.quitSafely();
        super.onDestroy();
    }

    /** Runs the task on the UI thread after the delay; a task posted again replaces its pending run. */
    public final void runOnUiThread(Runnable task, long delayMillis) {
        mUiHandler.removeCallbacks(task);
        mUiHandler.postDelayed(task, delayMillis);
    }

    public final void removeFromUiThread(Runnable task) {
        mUiHandler.removeCallbacks(task);
    }

    /** Runs the task on the worker thread after the delay. */
    protected final void queueEvent(Runnable task, long delayMillis) {
        mWorkerHandler.postDelayed(task, delayMillis);
    }
}

package com.lorbenex.utils;

import com.lorbenex.net.task.IDBCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs queued actions one at a time, in order, on a worker thread.
 */
public class DBListExcuteAction {

    private static DBListExcuteAction mInstance;

    /**
     * One thread runs actions in order, so a slow action holds back all later ones.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private DBListExcuteAction() {
    }

    public static synchronized DBListExcuteAction getInstance() {
        if (mInstance == null) {
            mInstance = new DBListExcuteAction();
        }
        return mInstance;
    }

    public void queueAction(final IDBCallback mCallback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mCallback.onAction();
            }
        });
    }

    /**
     * Stops the worker and drops the queue; the next getInstance() makes a new queue.
     */
    public void onDestroy() {
        // Interrupts the running action, and queued actions never run; queueing on this old
        // instance afterwards is rejected.
        mExecutor.shutdownNow();
        synchronized (DBListExcuteAction.class) {
            mInstance = null;
        }
    }
}

package com.lorbenex.net.task;

import android.os.AsyncTask;

/**
 * Runs an IDBTaskListener: onPreExcute and onPostExcute on the main thread, onDoInBackground
 * off it. After cancel, onPostExcute does not run.
 */
public class DBTask extends AsyncTask<Void, Void, Void> {

    private IDBTaskListener mListener;

    /**
     * The listener must not be null; each stage calls it without a check.
     */
    public DBTask(IDBTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mListener.onPreExcute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        mListener.onDoInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mListener.onPostExcute();
    }
}

package com.lorbenex.net.task;

/**
 * Interface informed task listener.
 */
public interface IDBTaskListener {
    /**
     * onPreExcute.
     */
    public void onPreExcute();

    /**
     * onDoInBackground
     */
    public void onDoInBackground();

    /**
     * onPostExcute
     */
    public void onPostExcute();
}

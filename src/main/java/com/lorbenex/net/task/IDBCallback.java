package com.lorbenex.net.task;

/**
 * Interface informed callback.
 */
public interface IDBCallback {
    /**
     * Run method process.
     */
    public void onAction();
}

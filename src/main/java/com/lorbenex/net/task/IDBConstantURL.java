/*
 * Distinct integer codes that identify dialog kinds, shared by the classes that use them.
 */
package com.lorbenex.net.task;

/**
 * Interface define constant
 */
public interface IDBConstantURL {
    public static final int DIALOG_EMPTY = 2;
    public static final int DIALOG_LOSE_CONNECTION = 1;
    public static final int DIALOG_SEVER_ERROR = 19;
    public static final int DIALOG_QUIT_APPLICATION = 8;
}

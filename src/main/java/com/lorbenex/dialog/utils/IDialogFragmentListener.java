package com.lorbenex.dialog.utils;

/**
 * Interface informed dialog fragment listener
 */
public interface IDialogFragmentListener {
    /**
     * Process positive button click.
     *
     * @param tag Tag of Activity or Dialog Fragment.
     */
    public void doPositiveClick(int tag);

    /**
     * Process negative button click
     *
     * @param tag Tag of Activity or Dialog Fragment.
     */
    public void doNegativeClick(int tag);
}

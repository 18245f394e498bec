/*
 * Both public factories share createBuilder, which sets the title, the message, the positive
 * button and a cancel listener routed to onClickButtonNegative. createFullDialog then adds a
 * negative button on top, while createInfoDialog returns the builder's dialog unchanged. All
 * labels and texts are string resource ids, and every button click reaches the single
 * IOnDialogListener passed in.
 */
package com.lorbenex.dialog.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the app's alert dialogs. An icon of 0 or -1 means none. Cancelling a dialog (Back)
 * counts as the negative answer.
 */
public class AlertDialogUtils {

    /**
     * One listener receives both answers. For an info dialog, onClickButtonNegative still fires
     * when the dialog is cancelled.
     */
    public interface IOnDialogListener {
        public void onClickButtonPositive();

        public void onClickButtonNegative();
    }

    public static Dialog createFullDialog(Context mContext, int iconRes, int titleRes, int positiveRes,
            int negativeRes, int messageRes, final IOnDialogListener mListener) {
        AlertDialog.Builder mBuilder = createBuilder(mContext, iconRes, titleRes, positiveRes, messageRes, mListener);
        mBuilder.setNegativeButton(negativeRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same callback as cancel, so the listener cannot tell a Negative click apart from
                // Back.
                mListener.onClickButtonNegative();
            }
        });
        return mBuilder.create();
    }

    public static Dialog createInfoDialog(Context mContext, int iconRes, int titleRes, int positiveRes,
            int messageRes, final IOnDialogListener mListener) {
        return createBuilder(mContext, iconRes, titleRes, positiveRes, messageRes, mListener).create();
    }

    private static AlertDialog.Builder createBuilder(Context mContext, int iconRes, int titleRes, int positiveRes,
            int messageRes, final IOnDialogListener mListener) {
        // mListener is called without a null check, so a null listener fails on the first click or
        // cancel.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onClickButtonPositive();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mListener.onClickButtonNegative();
                    }
                });
        // Only positive ids set an icon, so any negative value, not only -1, also leaves the
        // dialog without one.
        if (iconRes > 0) {
            mBuilder.setIcon(iconRes);
        }
        return mBuilder;
    }
}

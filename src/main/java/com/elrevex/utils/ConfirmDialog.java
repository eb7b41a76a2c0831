/*
 * Shows an AlertDialog with a title, a message and two buttons. The shorter overloads pass no
 * action for the negative button and use the yes and no string resources as labels.
 */
package com.elreVex.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.elreVex.R;

/** A yes/no question. */
public class ConfirmDialog {
    private final Context context;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void show(String title, String message, DialogInterface.OnClickListener positive) {
        // The negative button still shows with a null listener; tapping it only dismisses the
        // dialog.
        show(title, message, positive, null);
    }

    public void show(String title, String message, DialogInterface.OnClickListener positive,
                     DialogInterface.OnClickListener negative) {
        show(title, message, positive, negative, R.string.yes, R.string.no);
    }

    public void show(String title, String message, DialogInterface.OnClickListener positive,
                     DialogInterface.OnClickListener negative, int positiveLabel, int negativeLabel) {
        // The labels are string resource ids, not text. The dialog is built and shown at once, so
        // context must be able to show a window, such as an activity.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveLabel, positive)
                .setNegativeButton(negativeLabel, negative)
                .show();
    }
}

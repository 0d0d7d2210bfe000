/*
 * Forwards the dialog's negative-button click to the callback held by the owning fragment, read
 * when the click happens.
 */
package com.elnotec.sdk.messages;

import android.content.DialogInterface;

/**
 * Quick click listener that just handles negative clicks
 */
final class NegativeClickListener implements DialogInterface.OnClickListener {
    final MessageDialogFragment dialog;

    NegativeClickListener(MessageDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.listener.onNegativeClicked();
    }
}

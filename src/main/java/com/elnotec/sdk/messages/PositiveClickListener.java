/*
 * Forwards the dialog's positive-button click to the owning fragment's callback.
 */
package com.elnotec.sdk.messages;

import android.content.DialogInterface;

/**
 * Positive click listener that just calls up the action.
 */
final class PositiveClickListener implements DialogInterface.OnClickListener {
    final MessageDialogFragment dialog;

    PositiveClickListener(MessageDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A fragment the system recreated has no listener, so the click is then ignored.
        if (this.dialog.listener != null) {
            this.dialog.listener.onPositiveClicked();
        }
    }
}

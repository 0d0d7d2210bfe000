package com.elnotec.sdk.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A simple utility class for showing dialogs.
 */
public final class MessageDialogFragment extends DialogFragment {
    /**
     * Message to show in this dialog
     */
    String message;
    /**
     * The positive label - Optional
     */
    String positiveLabel;
    /**
     * The negative label - Optional
     */
    String negativeLabel;

    /**
     * The listener for this action
     */
    ActionCallback listener;

    /**
     * The notification title
     */
    private String title;

    /**
     * Default constructor.
     */
    public MessageDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ActionMessage sets these package-level fields before showing the dialog. A missing
        // positive label falls back to "OK". The negative button exists only when a label was
        // given.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        if (title != null) {
            builder.setTitle(title);
        }
        if (positiveLabel == null) {
            positiveLabel = "OK";
        }
        builder.setPositiveButton(positiveLabel, new PositiveClickListener(this));
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, new NegativeClickListener(this));
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires after every button click as well as after other dismissals. A fragment that the
        // system recreated has no listener, so nothing is told then.
        super.onDismiss(dialog);

        // Trigger the dismission call back.
        if (listener != null) {
            listener.onDismissed();
        }
    }
}

package com.elnotec.sdk.messages;

/**
 * What the message dialog reports back to its message.
 */
interface ActionCallback {
    void onPositiveClicked();
    void onNegativeClicked();
    void onDismissed();
}

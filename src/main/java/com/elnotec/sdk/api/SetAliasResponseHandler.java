/*
 * Handles the reply to a set-alias request. It stores the requested alias in RegistrationManager
 * only when the request succeeds, and reports the outcome to the caller's status callback.
 */
package com.elnotec.sdk.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.logging.ElnotecLog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The handler to receive the callback from the setAlias API call
 */
public class SetAliasResponseHandler extends JsonHttpResponseHandler {

    RegistrationManager manager;
    /**
     * Alias requested by the caller, kept here until the reply arrives.
     */
    String alias;
    ELNOTECStatusCallback callback;

    public SetAliasResponseHandler(RegistrationManager manager, String alias, ELNOTECStatusCallback outer) {
        this.manager = manager;
        this.alias = alias;
        this.callback = outer;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        ElnotecLog.debug("Set alias success!");
        ElnotecLog.debug("Set alias response: " + response.toString());
        // Written before the callback runs so the success message shows the new alias.
        manager.alias = this.alias;
        callback.onSuccess("Alias successfully set to: " +this.manager.alias);
        return;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        String responseAppendix = (response != null ? ": " + response.toString() : "");
        String throwableMessage = (throwable != null ? ": " + throwable.getLocalizedMessage() : "");
        ElnotecLog.warning("Set alias failure " + statusCode + responseAppendix);
        ElnotecLog.verbose("Set alias failure throwable: " + throwableMessage);
        // On failure the stored alias is unchanged, so the message shows both the requested value
        // and the one still in effect.
        callback.onFailure("Failed to set alias: " + this.alias + ". Current alias is: " + this.manager.alias);
        return;
    }
}

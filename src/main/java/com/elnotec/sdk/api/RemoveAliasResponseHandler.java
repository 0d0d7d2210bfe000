/*
 * Handles the reply to a remove-alias request. On success it clears the alias held by
 * RegistrationManager, and in either case it reports the result to the caller's status callback.
 */
package com.elnotec.sdk.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.logging.ElnotecLog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The handler to receive the callback from the removeAlias API call. On success it clears the
 * stored alias.
 */
public class RemoveAliasResponseHandler extends JsonHttpResponseHandler {

    /**
     * Shared registration state whose alias field this handler reads and clears.
     */
    RegistrationManager manager;
    ELNOTECStatusCallback callback;

    public RemoveAliasResponseHandler(RegistrationManager manager, ELNOTECStatusCallback outer) {
        this.manager = manager;
        this.callback = outer;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        ElnotecLog.debug("Remove alias success!");
        ElnotecLog.debug("Remove alias response: " + response.toString());
        // The alias is cleared before the callback runs, so the success message always reads
        // "Alias set to: null".
        manager.alias = null;
        callback.onSuccess("Alias set to: " + this.manager.alias);
        return;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        String responseAppendix = (response != null ? ": " + response.toString() : "");
        String throwableMessage = (throwable != null ? ": " + throwable.getLocalizedMessage() : "");
        ElnotecLog.warning("Set alias failure " + statusCode + responseAppendix);
        ElnotecLog.verbose("Set alias failure throwable: " + throwableMessage);
        // The stored alias is left untouched on failure, so the message reports the alias still in
        // effect.
        callback.onFailure("Failed to remove alias. Current alias is: " + this.manager.alias);
        return;
    }
}

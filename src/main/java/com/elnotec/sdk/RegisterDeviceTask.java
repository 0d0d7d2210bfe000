package com.elnotec.sdk;

import com.elnotec.sdk.api.RoxApiClient;
import com.elnotec.sdk.api.RegistrationManager;
import com.elnotec.sdk.api.RegistrationResponseHandler;
import com.elnotec.sdk.push.GcmRegistrationStore;
import com.elnotec.sdk.state.DeviceInfo;
import com.elnotec.sdk.state.DeviceStateBuilder;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.ElnotecLog;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the registration JSON from engine state and posts it. On a JSON or encoding error it logs
 * and sends nothing.
 */
final class RegisterDeviceTask
  implements Runnable
{
  final ELNOTECService service;
  
  RegisterDeviceTask(ELNOTECService paramELNOTECService)
  {
    this.service = paramELNOTECService;
  }
  
  public final void run()
  {
    RegistrationManager localRegistrationManager = RegistrationManager.getInstance();
    JSONObject localJSONObject = new JSONObject();
    try
    {
      // putOpt drops keys with null values, so missing state leaves a field out instead of
      // failing.
      localJSONObject.putOpt("device_type", "Android");
      localJSONObject.putOpt("application_id", EngineState.applicationId);
      localJSONObject.putOpt("device_id", EngineState.deviceId);
      localJSONObject.putOpt("device_info", DeviceInfo.toJsonObject());
      localJSONObject.putOpt("device_state", DeviceStateBuilder.buildDeviceState());
      localJSONObject.putOpt("application_state", DeviceStateBuilder.buildAppState());
      localJSONObject.putOpt("sdk_build", 142);
      localJSONObject.putOpt("sdk_version", "1.3.53");
      // These keys differ from the flags they carry: sdk_targeting_limited sends optionsDirty, and
      // sdk_local_notifications_enabled sends optionsReady.
      localJSONObject.putOpt("sdk_location_activated", Boolean.valueOf(EngineState.locationActivated));
      localJSONObject.putOpt("sdk_targeting_limited", Boolean.valueOf(EngineState.optionsDirty));
      localJSONObject.putOpt("sdk_local_notifications_enabled", Boolean.valueOf(EngineState.optionsReady));
      localJSONObject.putOpt("metadata", localRegistrationManager.buildLogsArray());
      String str;
      // device_token is included only when GCM has stored a token. Registration runs 2 s after the
      // asynchronous token request starts, so the first registration can go without it.
      if (!(str = GcmRegistrationStore.getRegistrationId(ELNOTECService.appContext)).isEmpty()) {
        localJSONObject.put("device_token", str);
      }
      RoxApiClient localApiClient = RoxApiClient.getInstance();
      RegistrationResponseHandler localRegistrationResponseHandler = new RegistrationResponseHandler(localRegistrationManager);
      StringEntity localStringEntity;
      (localStringEntity = new StringEntity(localJSONObject.toString())).setContentType("application/json");
      str = RoxApiClient.resolveUrl("<api_root>/devices/<device_id>/register");
      ElnotecLog.debug("Registration path: " + str);
      ElnotecLog.debug("Registration POST json: " + localJSONObject.toString());
      // This call is asynchronous; RegistrationResponseHandler receives the reply.
      localApiClient.httpClient.post(ELNOTECService.appContext, str, localStringEntity, "application/json", localRegistrationResponseHandler);
    }
    catch (JSONException localJSONException)
    {
      ElnotecLog.error("Couldn't create registration params, json exception", localJSONException);
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      ElnotecLog.error("Couldn't create registration params, unsupported encoding", localUnsupportedEncodingException);
    }
  }
}

/*
 * Runnable posted by StartupRunnable that registers the device with the backend. It builds one
 * JSON body from the ids, device info, device and app state, SDK flags and queued registration
 * metadata, POSTs it, and leaves the response to RegistrationResponseHandler.
 */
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

final class RegisterDeviceTask
  implements Runnable
{
  final ELNOTECService service;
  
  RegisterDeviceTask(ELNOTECService service)
  {
    this.service = service;
  }
  
  public final void run()
  {
    RegistrationManager registrationManager = RegistrationManager.getInstance();
    JSONObject params = new JSONObject();
    try
    {
      params.putOpt("device_type", "Android");
      params.putOpt("application_id", EngineState.applicationId);
      params.putOpt("device_id", EngineState.deviceId);
      // DeviceInfo is filled by runFirstRunActions, which StartupRunnable runs before posting this
      // task.
      params.putOpt("device_info", DeviceInfo.toJsonObject());
      params.putOpt("device_state", DeviceStateBuilder.buildDeviceState());
      params.putOpt("application_state", DeviceStateBuilder.buildAppState());
      params.putOpt("sdk_build", 142);
      params.putOpt("sdk_version", "1.3.53");
      params.putOpt("sdk_location_activated", Boolean.valueOf(EngineState.locationActivated));
      params.putOpt("sdk_targeting_limited", Boolean.valueOf(EngineState.targetingLimited));
      params.putOpt("sdk_local_notifications_enabled", Boolean.valueOf(EngineState.localNotificationsEnabled));
      // Carries the entries queued through addRegistrationMetadata.
      params.putOpt("metadata", registrationManager.buildLogsArray());
      String value;
      // device_token is sent only once a GCM id is stored; if the registration started in
      // runFirstRunActions has not stored one yet, the key is left out.
      if (!(value = GcmRegistrationStore.getRegistrationId(ELNOTECService.appContext)).isEmpty()) {
        params.put("device_token", value);
      }
      RoxApiClient apiClient = RoxApiClient.getInstance();
      RegistrationResponseHandler responseHandler = new RegistrationResponseHandler(registrationManager);
      StringEntity entity;
      (entity = new StringEntity(params.toString())).setContentType("application/json");
      value = RoxApiClient.resolveUrl("<api_root>/devices/<device_id>/register");
      ElnotecLog.debug("Registration path: " + value);
      ElnotecLog.debug("Registration POST json: " + params.toString());
      // Asynchronous POST; the result is handled by RegistrationResponseHandler with the same
      // manager.
      apiClient.httpClient.post(ELNOTECService.appContext, value, entity, "application/json", responseHandler);
    }
    catch (JSONException e)
    {
      // A JSON or encoding failure is only logged, and no request is sent.
      ElnotecLog.error("Couldn't create registration params, json exception", e);
    }
    catch (UnsupportedEncodingException e)
    {
      ElnotecLog.error("Couldn't create registration params, unsupported encoding", e);
    }
  }
}

/*
 * Checks how a fired message action is read, shown and logged. fireMessage builds one action and
 * fires it as a geofence entry; each test takes the parcel from the message_fired broadcast and
 * either reads it or shows it against a Robolectric activity. Results are checked through the
 * alert dialog and notification shadows, the intents started by ELNOTECIntentLauncher, and the
 * action-event JSON of the current beacon log. With the app in the foreground a dialog appears; in
 * the background a notification does.
 */
package com.elnotec.sdk.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.elnotec.sdk.Host;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.activities.ROXWebviewActivity;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.regions.geo.GeofenceRegion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * The activity passed to show(), rebuilt in setUp for each test.
     */
    FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    /** Fires a message action as a geofence entry does, and returns the broadcast's parcel */
    private MessageParcel fireMessage(String id, String kind, String url) throws Exception {
        // The list is taken before firing so that it collects the broadcast. The action listens
        // for entry into geo-office, and the region entered has that id, so the action matches.
        // Element 0 is the first broadcast seen after idle(0).
        List<Intent> fired = Host.localBroadcasts("com.elnotec.sdk.message_fired");
        ActionManager.getInstance().update(new JSONArray().put(new JSONObject().put("id", id).put("event", "entry")
                .put("action", kind).put("url", url).put("message", "Offers inside").put("valid_times", new JSONArray())
                .put("geofences", new JSONArray().put("geo-office"))));
        ActionManager.getInstance().onGeofenceEntered(new GeofenceRegion(new JSONObject()
                .put("id", "geo-office").put("name", "Office").put("tags", new JSONArray())));
        Host.idle(0);
        return fired.get(0).getParcelableExtra("message_parcel");
    }

    private static String actionEvents() {
        // actionEventsJson is called through ReflectionHelpers. Callers match substrings of its
        // text, so they rely on action_id and type being adjacent and in that order.
        return ReflectionHelpers.callInstanceMethod(BeaconLogManager.getInstance().getCurrentLog(), "actionEventsJson").toString();
    }

    @Test
    public void readHandsBackTheMessageAndLogsItDelivered() throws Exception {
        // Reading the parcel on its own is enough to log the action as delivered.
        JSONObject message = fireMessage("m1", "message", "").read();
        assertEquals("Offers inside", message.getJSONObject("action").getString("message"));
        assertTrue(actionEvents().contains("\"action_id\":\"m1\",\"type\":\"delivered\""));
    }

    @Test
    public void inTheForegroundADialogShowsAndATapOpensTheWebView() throws Exception {
        // A webview action shown in the foreground logs foreground. Its positive button goes
        // through ELNOTECIntentLauncher, which starts ROXWebviewActivity, finishes itself and logs
        // opened, with no cancelled event.
        fireMessage("m2", "webview", "https://app.vendor.example/offers").show(activity);
        Host.idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Offers inside", shadowOf(dialog).getMessage().toString());
        assertTrue(actionEvents().contains("\"action_id\":\"m2\",\"type\":\"foreground\""));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);

        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(ELNOTECIntentLauncher.class.getName(), launch.getComponent().getClassName());
        // Robolectric only records started intents, so the launcher is built from the captured
        // intent and its own next started intent is read.
        ELNOTECIntentLauncher launcher = Robolectric.buildActivity(ELNOTECIntentLauncher.class, launch).create().get();
        Intent webview = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ROXWebviewActivity.class.getName(), webview.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertTrue(actionEvents().contains("\"action_id\":\"m2\",\"type\":\"opened\""));
        assertTrue(!actionEvents().contains("cancelled"));
    }

    @Test
    public void aDeclinedDialogIsLoggedCancelled() throws Exception {
        // The negative button logs cancelled for the action.
        fireMessage("m3", "message", "https://app.vendor.example/offers").show(activity);
        Host.idle(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(0);
        assertTrue(actionEvents().contains("\"action_id\":\"m3\",\"type\":\"cancelled\""));
    }

    @Test
    public void aDialogTheSystemRecreatedClosesWithoutACrash() throws Exception {
        // A controller is used so that the activity can be recreated while the dialog is up. The
        // positive button must then log cancelled and not throw.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fireMessage("m5", "message", "https://app.vendor.example/offers").show(controller.get());
        Host.idle(0);
        controller.recreate();
        Host.idle(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertTrue(actionEvents().contains("\"action_id\":\"m5\",\"type\":\"cancelled\""));
    }

    @Test
    public void inTheBackgroundANotificationShowsWhoseTapOpensTheTarget() throws Exception {
        // In the background, show posts a notification whose id is the action id's hashCode. Its
        // content intent, read from the pending intent's shadow, starts the launcher, which opens
        // FragmentActivity with the message JSON in message_data and logs opened.
        Host.setForeground(false);
        fireMessage("m4", "message", null).show(activity);
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launch = shadowOf(shadowOf(manager).getNotification("m4".hashCode()).contentIntent).getSavedIntent();
        ELNOTECIntentLauncher launcher = Robolectric.buildActivity(ELNOTECIntentLauncher.class, launch).create().get();
        Intent target = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FragmentActivity.class.getName(), target.getComponent().getClassName());
        assertTrue(target.getStringExtra("message_data").contains("Offers inside"));
        assertTrue(actionEvents().contains("\"action_id\":\"m4\",\"type\":\"opened\""));

        // Even with an empty task list from the activity manager, showing m6 must still post its
        // notification.
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<>());
        fireMessage("m6", "message", null).show(activity);
        assertNotNull(shadowOf(manager).getNotification("m6".hashCode()));
    }
}

package com.elnotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Bundle;

import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.sdk.ELNOTECEngineListener;
import com.elnotec.sdk.ELNOTECService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: an app embeds the SDK and starts the engine; Robolectric is the device, and this class
 * does the app's and Android's part. Run it against the API stand-in as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartEngineExample {
    @Test
    public void startTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The device: Play services installed, a battery, and the app with its launcher activity and
        // the ELNOTEC_APPLICATION_ID meta-data of its manifest.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90));
        Bundle metaData = new Bundle();
        metaData.putString("ELNOTEC_APPLICATION_ID", "example-app");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = "com.example.app.MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);

        // Android's part: the service the engine starts and binds.
        ELNOTECService service = Robolectric.buildService(ELNOTECService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ELNOTECService.class), service.onBind(null));

        // The app's part.
        ELNOTECEngine.startEngineWithOptions(app, android.R.drawable.ic_dialog_info, null, new ELNOTECEngineListener() {
            @Override
            public void onELNOTECEngineStarted() {
                System.out.println("EXAMPLE listener: onELNOTECEngineStarted");
            }

            @Override
            public void onELNOTECEngineStopped() {
                System.out.println("EXAMPLE listener: onELNOTECEngineStopped");
            }
        }, null);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        // The main looper runs the engine's delayed steps; the HTTP answers arrive meanwhile.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        System.out.println("EXAMPLE isELNOTECEngineRunning: " + ELNOTECEngine.isELNOTECEngineRunning());
        System.out.println("EXAMPLE alias after registration: " + ELNOTECEngine.getAlias());
    }
}

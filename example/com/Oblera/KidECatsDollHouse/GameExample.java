/*
 * Drives the game on Robolectric in the order its engine scripts would. It starts whatever
 * activity the manifest marks as launcher, sets the static ads settings, builds the bridge over
 * that activity, then loads and shows a banner and an interstitial. Last, it posts a local
 * notification and lists what the notification manager holds. Each step prints its outcome instead
 * of asserting, so a run shows the sequence rather than stopping at the first mismatch.
 */
package com.Oblera.KidECatsDollHouse;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.cleversolutions.ads.platforms.CASBridge;
import com.cleversolutions.ads.platforms.CASBridgeSettings;
import com.lornevan.notification.NotificationInfo;
import com.lornevan.notification.NotifyShowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what the game engine's scripts do: Android launches the game, then the scripts call the
 * ads bridges and post a notification. Run with: mvn test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher class is read from the manifest through the launch intent rather than named
        // here, so the example follows whichever activity the package declares; a package without
        // a launcher gives a null intent and stops the run on the next line.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its content view exists
        // before the bridge adds a banner to it.
        Activity game = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launched: " + game.getClass().getName());

        // These settings are static calls that need no bridge; the print reads each one back.
        CASBridgeSettings.setUserConsentStatus(1);
        CASBridgeSettings.setTaggedAudience(1);
        System.out.println("Ads SDK " + CASBridgeSettings.getSDKVersion()
                + ", consent " + CASBridgeSettings.getUserConsentStatus()
                + ", audience " + CASBridgeSettings.getTaggedAudience());

        // The second argument is parsed as JSON; CASBridgeTest shows that text which is not JSON
        // does not throw but falls back to the package name as manager id and a type mask of 15.
        CASBridge bridge = new CASBridge(game, "{\"appID\":\"demo\",\"adTypes\":7,\"demoMode\":1,\"bPosition\":5}");
        System.out.println("Enabled ad types: " + bridge.getEnabledAdTypes());
        bridge.loadAd(0);
        bridge.loadAd(1);
        System.out.println("Interstitial ready: " + bridge.isAdReady(1));
        bridge.showAd(0);
        // The banner is only created and filled once the main looper runs, as CASBridgeTest also
        // idles it after a show, so size and network are read after this.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Banner " + bridge.getBannerWidth() + "x" + bridge.getBannerHeight()
                + " from " + bridge.getLastActiveMediation(0));
        bridge.showAd(1);
        // The interstitial opens as its own activity, which Robolectric records instead of
        // starting; reading the next started activity also consumes it.
        System.out.println("Interstitial screen: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        System.out.println("Interstitial networks: " + bridge.getMediationStatus(1));

        NotificationInfo info = new NotificationInfo();
        info.title = "Kid-E-Cats";
        info.message = "The doll house misses you!";
        info.styleId = 1;
        info.visibleIcon = 1;
        NotifyShowService.showNotification(game, info);
        // Only notifications that were not held back by Notification.isBlockShowNow appear here,
        // each under the hash of its message as id.
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("Notification " + posted.getId() + ": "
                    + posted.getNotification().extras.getString("android.title") + " on " + posted.getNotification().getChannelId());
        }
    }
}

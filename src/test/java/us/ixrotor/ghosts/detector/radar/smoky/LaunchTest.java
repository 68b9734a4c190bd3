/*
 * Robolectric tests that open the Launch screen and act as its user, checking layout, the prompts
 * chosen by launch count, the camera permission path, sharing, the help menu, the back key and
 * which ad is shown. Each open() runs one full launch, and SharedPreferences keep their values
 * between opens within a test, so the order of opens matters. Ads are counted through the log
 * lines that InterstitialAd.show and ShowAdPlacementContent.show write under their tags.
 * MyActivityTest reuses the counting, answer and useUpInterstitial helpers.
 */
package us.ixrotor.ghosts.detector.radar.smoky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.services.monetization.UnityMonetization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String PKG = "us.ixrotor.ghosts.detector.radar.smoky";

    /**
     * setup() drives create, start and resume and makes the activity visible, so each call counts
     * as one more launch of the app.
     */
    static Launch open() {
        return Robolectric.buildActivity(Launch.class).setup().get();
    }

    /** Ads shown so far: interstitials and "video" placements, as the ad stand-ins log them. */
    static int interstitials() {
        // Each InterstitialAd.show that finds an ad loaded adds one entry under this tag; a show
        // with nothing loaded logs nothing.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    static int videos() {
        // Each ShowAdPlacementContent.show logs one entry here, whether or not a listener is
        // passed.
        return ShadowLog.getLogsForTag("UnityMonetization").size();
    }

    /** Clicks a button of the latest dialog, checking its message, as the user does. */
    static void answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking isShowing keeps the helper from clicking a dialog that an earlier step already
        // dismissed.
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posts, such as the dismissal, an ad or a
        // started activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Uses up the loaded interstitial without the app's reload, so the next ad falls to "video". */
    static void useUpInterstitial(Object activity) {
        InterstitialAd ad = ReflectionHelpers.getField(activity, "mInterstitialAd");
        // With an empty listener, the onAdClosed that show calls does nothing, so no new loadAd
        // follows and isLoaded stays false.
        ad.setAdListener(new AdListener() {});
        // This show logs one interstitial itself, so callers count it: in
        // adsPreferInterstitialThenVideoThenNothing the total goes from 1 to 2 here, not at the
        // next help answer.
        ad.show();
    }

    @Test
    public void openShowsButtonsBelowActionBarKeepsScreenOnAndStartsAds() {
        Launch launch = open();
        View detector = launch.findViewById(R.id.imageView1);
        int[] at = new int[2];
        detector.getLocationInWindow(at);
        assertTrue(detector.isShown() && launch.findViewById(R.id.imageView3).isShown());
        // Requiring a non-zero bar height keeps the first check from passing with a bar that takes
        // no space.
        assertTrue(at[1] >= launch.getActionBar().getHeight() && launch.getActionBar().getHeight() > 0);
        assertTrue((launch.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        InterstitialAd ad = ReflectionHelpers.getField(launch, "mInterstitialAd");
        assertTrue(ad.isLoaded() && UnityMonetization.isReady("video"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promptChainFollowsLaunchCount() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PKG, 0);
        open();
        assertTrue(prefs.getBoolean("first", false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        open();
        answer("Can you rate this app?", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("rate", false));
        assertEquals(1, interstitials());

        Launch launch = open();
        answer("Can you rate this app?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("rate", false));
        assertEquals("market://details?id=" + PKG, shadowOf(launch).getNextStartedActivity().getDataString());

        launch = open();
        answer("Install other apps!", DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("more", false));
        assertEquals("market://search?q=pub:ExamplePub", shadowOf(launch).getNextStartedActivity().getDataString());

        open();
        // The latest dialog is still the fourth launch's one, now dismissed, so "not showing"
        // means the fifth launch opened none.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, interstitials());
    }

    @Test
    public void detectorButtonAsksForCameraThenOpensDetector() {
        Launch launch = open();
        ShadowActivity screen = shadowOf(launch);
        launch.findViewById(R.id.imageView1).performClick();
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Drains any intent the click started, so the null check after the denial sees only what
        // the denial itself starts.
        screen.getNextStartedActivity();

        // A denial starts nothing and shows an interstitial instead.
        launch.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(screen.getNextStartedActivity());
        assertEquals(1, interstitials());

        // Granting in the shadow application lets later permission checks pass, as the system
        // would after the user allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MyActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

        // With the permission now held, a click goes straight to MyActivity.
        launch.findViewById(R.id.imageView1).performClick();
        assertEquals(MyActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hasPermissionsRules() {
        Launch launch = open();
        // A null context, or a null or empty permission list, counts as granted, while a
        // permission not granted in the test gives false.
        assertTrue(Launch.hasPermissions(null, Manifest.permission.CAMERA));
        assertTrue(Launch.hasPermissions(launch, (String[]) null));
        assertTrue(Launch.hasPermissions(launch));
        assertFalse(Launch.hasPermissions(launch, Manifest.permission.CAMERA));
    }

    @Test
    public void shareButtonOffersStoreLink() {
        Launch launch = open();
        launch.findViewById(R.id.imageView3).performClick();
        Intent chooser = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Ghosts Detector", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=" + PKG, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpMenuShowsHelpThenAnAd() {
        assertTrue(shadowOf(open()).clickMenuItem(R.id.action_settings));
        assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("See where are ghosts near you!", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, interstitials());
    }

    @Test
    public void backShowsVideoThenClosesElseOrdinaryBack() {
        Launch launch = open();
        // With the video placement ready, back shows one video and still finishes.
        launch.onBackPressed();
        assertEquals(1, videos());
        assertTrue(launch.isFinishing());

        launch = open();
        // Clearing the static flag makes isReady false and getPlacementContent return null, so
        // this back shows no video (the count stays 1) yet still finishes.
        ReflectionHelpers.setStaticField(UnityMonetization.class, "ready", false);
        launch.onBackPressed();
        assertEquals(1, videos());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void adsPreferInterstitialThenVideoThenNothing() {
        // Each help answer asks for one ad: first the loaded interstitial, then, once that is used
        // up, the video placement, and with neither available nothing is logged.
        Launch launch = open();
        ShadowActivity screen = shadowOf(launch);
        screen.clickMenuItem(R.id.action_settings);
        answer("See where are ghosts near you!", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, interstitials());
        assertEquals(0, videos());

        useUpInterstitial(launch);
        screen.clickMenuItem(R.id.action_settings);
        answer("See where are ghosts near you!", DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, interstitials());
        assertEquals(1, videos());

        ReflectionHelpers.setStaticField(UnityMonetization.class, "ready", false);
        screen.clickMenuItem(R.id.action_settings);
        answer("See where are ghosts near you!", DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, interstitials());
        assertEquals(1, videos());
    }
}

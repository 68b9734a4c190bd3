/*
 * Start screen activity that sets up an AdMob interstitial, Unity Monetization and Flurry
 * analytics. From the second launch on, it shows a rating prompt, then a more-apps prompt, then an
 * ad, in that order of priority. Two SharedPreferences booleans, keyed by PREFS1 and PREFS2,
 * record which prompts the user accepted, and a "first" flag marks that onCreate has run before.
 * Each "No" button, each store or share intent that throws and each camera denial falls back to
 * advertisementsRun. The first button opens MyActivity once the camera permission is held, with
 * the request answered in onRequestPermissionsResult; the other button shares a store link.
 */
package us.ixrotor.ghosts.detector.radar.smoky;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class Launch extends Activity {

    int[] images = {R.drawable.cigarette,R.drawable.fakecall,R.drawable.changer,R.drawable.selfie};
    String[] adPacks = {"us.ixrotor.virtual.cigarette.smoke.tobacco.cigar.sampledev","us.fake.phone.call.incoming.prank.free","us.voice.changer.change.voice.effects.examplepub","us.front.flash.selfie.dark.free"};
    /**
     * Play Store publisher name inserted into the market search query built by otherAppsAsk.
     */
    static String PUBLISHER_NAME = "ExamplePub";
    /**
     * Assigned in onCreate before any dialog can appear; the dialog click handlers write through
     * it, so they depend on that order.
     */
    SharedPreferences prefs;
    /**
     * Extra gate on the more-apps prompt: when false, a launch with the rating already recorded
     * goes straight to advertisementsRun.
     */
    boolean otherApps = true;
    Context c = this;
    /**
     * Preference key set to true once the user taps "Yes!" on the rating dialog; while it is
     * false, ratingAsk is shown on each later launch.
     */
    String PREFS1 = "rate";
    /**
     * Preference key set to true once the user taps "Yes!" on the more-apps dialog.
     */
    String PREFS2 = "more";
    /**
     * Created and loaded in onCreate; advertisementsRun calls isLoaded on it, so advertisementsRun
     * must not run before onCreate has set this field.
     */
    private InterstitialAd mInterstitialAd;
    Activity activity = this;

    /**
     * Non-cancelable dialog, so the user must pick a button. "No" shows an ad and leaves PREFS1
     * false, so the question comes back on the next launch. "Yes!" opens this package's store page
     * and stores PREFS1 = true.
     */
    public void ratingAsk(){
        new AlertDialog.Builder(c)
                .setTitle("Request")
                .setCancelable(false)
                .setMessage("Can you rate this app?")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        advertisementsRun();
                    }
                })
                .setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("market://details?id=" + c.getPackageName()));
                            c.startActivity(intent);
                        }
                        catch (Exception e){
                            advertisementsRun();
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PREFS1, true);
                        // commit writes the flag synchronously, so it is saved before the dialog
                        // goes away.
                        editor.commit();
                    }
                })
                .show();
    }

    /**
     * Same pattern as ratingAsk, but for the publisher's search page, recorded under PREFS2;
     * onCreate only reaches it once PREFS1 is true.
     */
    public void otherAppsAsk(){
        new AlertDialog.Builder(c)
                .setTitle("Want more?")
                .setCancelable(false)
                .setMessage("Install other apps!")
                .setNegativeButton("no", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        advertisementsRun();
                    }
                })
                .setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://search?q=pub:"+PUBLISHER_NAME));
                            startActivity(intent);
                        }
                        catch (Exception e){
                            advertisementsRun();
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PREFS2, true);
                        editor.commit();
                    }
                })
                .show();
    }

    /**
     * Shows at most one ad. It uses the AdMob interstitial if that has finished loading; otherwise
     * it uses the Unity "video" placement, but only when that is ready and its type is SHOW_AD.
     * When neither is ready, the call does nothing.
     */
    private void advertisementsRun(){
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            if (UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    // The cast is covered by the SHOW_AD type check just above.
                    ShowAdPlacementContent showAdPlacementContent = (ShowAdPlacementContent) placementContent;
                    showAdPlacementContent.show(this, null);
                }
            }
        }
    }

    /**
     * When a Unity video is ready, the back press is consumed and the activity finishes only in
     * onAdFinished, after the video ends; otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (UnityMonetization.isReady("video")) {

            PlacementContent placementContent = UnityMonetization.getPlacementContent("video");

            if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                ShowAdPlacementContent showAdPlacementContent = (ShowAdPlacementContent) placementContent;
                showAdPlacementContent.show(this, new IShowAdListener() {
                    @Override
                    public void onAdStarted(String placementId) {
                    }

                    @Override
                    public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
                        finish();
                    }
                });
            }
        }
        else super.onBackPressed();
    }

    /**
     * Returns false at the first permission not granted, for example {CAMERA} denied gives false.
     * Below API 23, or with a null context or array, it returns true without checking, because
     * older versions grant manifest permissions at install.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 comes from the first button's camera request. The returned permissions
        // are checked again: a grant opens MyActivity, while a denial or any other request code
        // shows an ad instead.
        if (requestCode == 1 && hasPermissions(c, permissions))
            startActivity(new Intent(getApplicationContext(), MyActivity.class));
        else{
            advertisementsRun();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Ad and analytics SDKs are set up before the layout, so the interstitial starts loading
        // at once.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        // Each closed interstitial triggers a new load, so later advertisementsRun calls can show
        // one again.
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        UnityMonetization.initialize(this, "YOUR_UNITY_GAME_ID", null, false);

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, "YOUR_FLURRY_API_KEY");

        setContentView(R.layout.activity_launch);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Preferences file named after the package; it holds the "first" flag and both prompt
        // flags.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // On every launch after the first, ask for a rating, then for other apps, then show ads
        if (prefs.getBoolean("first", false)) {
            if (!prefs.getBoolean(PREFS1, false)) {
                ratingAsk();
            } else if (!prefs.getBoolean(PREFS2, false) && otherApps) {
                otherAppsAsk();
            }
            else advertisementsRun();
        }
        // Written after the check above, so the very first launch shows no prompt or ad, and every
        // later launch reads true.
        prefs.edit().putBoolean("first", true).commit();
        Button imageButton = findViewById(R.id.imageView1);
        Button imageButton3 = findViewById(R.id.imageView3);

        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Runtime permissions exist only from API 23 (M). Older versions hold
                // CAMERA from install, so the detector opens directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    String[] ps = {Manifest.permission.CAMERA};
                    if (!hasPermissions(c, ps)) {
                        // The result arrives in onRequestPermissionsResult with request code 1.
                        requestPermissions(ps, 1);
                    } else {
                        startActivity(new Intent(getApplicationContext(), MyActivity.class));
                    }
                } else {
                    startActivity(new Intent(getApplicationContext(), MyActivity.class));
                }
            }
        });

        // Shares a Play Store link to this package through the system chooser, with the app name
        // as subject; if starting the chooser throws, an ad is shown instead.
        imageButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Send via"));
                }catch (Exception e){
                    advertisementsRun();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the settings item is handled here: it shows a help dialog whose single button shows
        // an ad. Any other item goes to the default handling.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            new AlertDialog.Builder(this).setTitle("Help")
                    .setMessage("See where are ghosts near you!")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            advertisementsRun();

                        }
                    })

                    .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                    .show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

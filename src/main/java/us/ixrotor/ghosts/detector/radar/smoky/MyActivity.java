/*
 * Detector screen that runs a repeating 28-second cycle, driven by a background thread that posts
 * one tick per second. During each cycle the vibration pulses speed up in three steps, and then
 * MySurfaceView is asked to show the ghost in three stages. onResume starts the ticker and five
 * MediaPlayers chained into a loop through completion listeners. onPause clears the loop flag,
 * releases the players, interrupts the thread and cancels vibration. The thread only sleeps and
 * posts; all tick logic runs on the main thread through a Handler. Ads are set up in onCreate and
 * shown on the third cycle, from the help dialog and on back press.
 */
package us.ixrotor.ghosts.detector.radar.smoky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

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

public class MyActivity extends Activity {

    private InterstitialAd mInterstitialAd;
    /**
     * Sound resources played in order: index 0 to 4 matches mPlayer1 to mPlayer5.
     */
    private int[] laughs = {R.raw.scary1, R.raw.scary2, R.raw.scary3, R.raw.scary4, R.raw.scary5};
    private Vibrator v;
    private MySurfaceView ghostPreview;
    /**
     * Vibrator patterns are {initial delay, on, off} in milliseconds. Passed with repeat index 0,
     * each pattern loops until cancel, so the pulses come 800 ms, 400 ms and then 100 ms apart.
     */
    private long[] pattern1 = {0, 800, 800};
    private long[] pattern2 = {0, 400, 400};
    private long[] pattern3 = {0, 100, 100};
    /**
     * Ticker thread, created anew by each onResume.
     */
    private Thread t;
    private MediaPlayer mPlayer1;
    private MediaPlayer mPlayer2;
    private MediaPlayer mPlayer3;
    private MediaPlayer mPlayer4;
    private MediaPlayer mPlayer5;
    /**
     * Loop flag for the ticker thread: onPause clears it so the while loop ends, and onResume sets
     * it before creating a new thread.
     */
    private boolean runned = true;
    /**
     * Seconds within the current cycle, from 0 to 28; only the runnable posted to the main thread
     * changes it.
     */
    private int tick = 0;
    Activity activity = this;
    /**
     * Counts the cycles started since this activity instance was created; onResume does not reset
     * it, so the ad at cycles == 3 is requested once per instance.
     */
    private int cycles = 0;

    /**
     * Shows at most one ad: the loaded interstitial first, otherwise a ready Unity "video"
     * placement of type SHOW_AD with no listener. When neither is ready, the call does nothing.
     */
    private void advertisementsRun(){
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            if (UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ShowAdPlacementContent showAdPlacementContent = (ShowAdPlacementContent) placementContent;
                    showAdPlacementContent.show(this, null);
                }
            }
        }
    }

    /**
     * Back press shows an ad and finishes when it ends. The interstitial's listener is replaced
     * with one that finishes, which also drops the reload listener set in onCreate. Failing that,
     * a ready Unity video finishes the activity in onAdFinished. With no ad ready, the default
     * back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    finish();
                }
            });
            mInterstitialAd.show();
        }
        else if (UnityMonetization.isReady("video")) {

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView below; together with the fullscreen
        // and keep-screen-on flags, the detector fills the screen and the screen stays on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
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

        setContentView(R.layout.activity_my);
        // The vibrator and ghost view are fetched here and used by the ticker, which starts only
        // in onResume, after onCreate.
        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ghostPreview = findViewById(R.id.ghosts);
    }

    // Ticks once per second: vibration grows faster, then the ghost is shown and the cycle restarts
    private void createThread(){
        // The Handler is bound to the thread that calls createThread, the main thread from
        // onResume, so posted runnables may touch the view and the counters.
        final Handler mHandler = new Handler();
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (runned) {
                    try {
                        // The thread sleeps before posting, so the first tick fires one second
                        // after start. Any exception is swallowed, including the
                        // InterruptedException from onPause's interrupt, and the loop then
                        // re-checks runned, which is false by then.
                        Thread.sleep(1000);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Trace of one cycle: tick 1 starts the cycle and cancels
                                // vibration; tick 10 starts 800 ms pulses; tick 16 switches to 400
                                // ms; tick 22 switches to 100 ms and starts ghost stage 1; tick 24
                                // starts stage 2; tick 28 starts stage 3 and resets the tick.
                                // Other ticks do nothing.
                                tick++;
                                if (tick==1){
                                    cycles++;
                                    // Counted from a fresh instance, cycles start about 1 s, 29 s
                                    // and 57 s after the ticker begins, so the ad is requested
                                    // near the one-minute mark.
                                    if (cycles==3){
                                    advertisementsRun();}
                                    try {
                                        // Stops the 100 ms pattern still repeating from tick 22 of
                                        // the previous cycle.
                                        v.cancel();
                                    } catch (Exception e) {
                                    }
                                }
                                else if (tick == 10) {
                                    try {
                                        v.vibrate(pattern1, 0);
                                    } catch (Exception e) {
                                    }

                                }
                                else if (tick == 16){
                                    try {
                                            // Cancels the repeating 800 ms pattern before starting
                                            // the faster one.
                                            v.cancel();
                                        v.vibrate(pattern2, 0);


                                    } catch (Exception e) {
                                    }
                                }
                                else if (tick == 22){
                                    try {
                                        v.cancel();
                                        v.vibrate(pattern3, 0);


                                    } catch (Exception e) {
                                    }
                                    ghostPreview.startShowingGhost(1);
                                }
                                else if (tick == 24){
                                    ghostPreview.startShowingGhost(2);
                                }
                                else if (tick == 28){
                                    ghostPreview.startShowingGhost(3);
                                    // Reset to 0, so the next post makes tick 1 and the cycle
                                    // starts over.
                                    tick = 0;
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        });
        t.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before createThread so the new thread's loop condition holds.
        runned=true;
        try {
            createThread();
        } catch (Exception e) {
        }
        // The five players form a ring: each completion listener starts the next, and mPlayer5's
        // listener restarts mPlayer1, so the sounds repeat in order until onPause. Only mPlayer1
        // is started here. Its listener refers to mPlayer2, which is assigned just below and is
        // read only once the first sound completes.
        mPlayer1 = MediaPlayer.create(this, laughs[0]);
        mPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                try {
                    // The try catches the case where onPause has already released and nulled the
                    // next player.
                    mPlayer2.start();
                } catch (Exception e) {
                }
            }
        });
        mPlayer1.start();
        mPlayer2 = MediaPlayer.create(this, laughs[1]);
        mPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                try {
                    mPlayer3.start();
                } catch (Exception e) {
                }
            }
        });
        mPlayer3 = MediaPlayer.create(this, laughs[2]);
        mPlayer3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                try {
                    mPlayer4.start();
                } catch (Exception e) {
                }
            }
        });
        mPlayer4 = MediaPlayer.create(this, laughs[3]);
        mPlayer4.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                try {
                    mPlayer5.start();
                } catch (Exception e) {
                }
            }
        });
        mPlayer5 = MediaPlayer.create(this, laughs[4]);
        mPlayer5.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                try {
                    mPlayer1.start();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticker loop; the interrupt further down wakes the thread from its sleep, so it
        // exits without finishing the full second.
        runned = false;
        // Each player is stopped and released in its own try, so a failure on one still lets the
        // rest be freed.
        try {
            mPlayer1.stop();
            mPlayer1.release();
            mPlayer1 = null;
        } catch (Exception e) {
        }
        try {
            mPlayer2.stop();
            mPlayer2.release();
            mPlayer2 = null;
        } catch (Exception e) {
        }
        try {
            mPlayer3.stop();
            mPlayer3.release();
            mPlayer3 = null;
        } catch (Exception e) {
        }
        try {
            mPlayer4.stop();
            mPlayer4.release();
            mPlayer4 = null;
        } catch (Exception e) {
        }
        try {
            mPlayer5.stop();
            mPlayer5.release();
            mPlayer5 = null;
        } catch (Exception e) {
        }
        if(t!=null) t.interrupt();
        try {
            // A pattern started with repeat index 0 keeps vibrating until cancelled, so this stops
            // it when the screen is left.
            v.cancel();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the settings item is handled: a help dialog whose button shows an ad. Other items
        // go to the default handling.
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

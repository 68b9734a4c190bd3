/*
 * Robolectric tests for the detector screen, MyActivity, and its MySurfaceView: camera preview
 * setup and release, display orientation, the background ticker that drives vibration,
 * colour-effect flashes and ghosts, the looping sounds, pause and resume, ghost bitmap scaling and
 * the ads on back and help. The PhoneCamera shadow, installed through @Config, makes getParameters
 * and setParameters behave like a device and records each applied colour effect. open() runs
 * before each test and calls the surface callbacks by hand with a 320 by 470 size. close() pauses
 * the activity and destroys the surface, which releases the camera held in a static field before
 * the next test. Private fields are read and set by reflection, so renaming them breaks these
 * tests.
 */
package us.ixrotor.ghosts.detector.radar.smoky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyActivityTest.PhoneCamera.class)
public class MyActivityTest {

    /**
     * The phone's camera: as on a device, each getParameters() is a fresh copy, and it offers
     * {@code focusModes} and colour effects, and refuses a focus mode it lacks. Records the colour
     * effect of each parameter set applied.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Synchronized because the flashes can be applied from the app's own threads while the
         * test reads the list.
         */
        static final List<String> applied = Collections.synchronizedList(new ArrayList<>());
        /**
         * Comma-separated focus modes the camera reports; open() sets them, and a test may narrow
         * them before reopening the camera.
         */
        static String focusModes;

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters copy = Camera.getEmptyParameters();
            // Copying through flatten and unflatten means edits to the returned object reach the
            // camera only through setParameters, as on a device.
            copy.unflatten(super.getParameters().flatten());
            copy.set("focus-mode-values", focusModes);
            copy.set("effect-values", "none,negative,sepia,sketch");
            // A default of "none" makes restoring the plain preview record "none" rather than null
            // in applied.
            if (copy.getColorEffect() == null) copy.setColorEffect("none");
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            String focus = parameters.getFocusMode();
            // Rejects an unsupported focus mode the way a device fails, so a test can see whether
            // the app asks only for offered modes.
            if (focus != null && !parameters.getSupportedFocusModes().contains(focus))
                throw new RuntimeException("setParameters failed");
            // Recorded only after the focus check, so a rejected set leaves no entry.
            applied.add(parameters.getColorEffect());
            super.setParameters(parameters);
        }
    }

    private ActivityController<MyActivity> controller;
    private MyActivity activity;
    private MySurfaceView view;

    @Before
    public void open() {
        // The phone's decoder: each scary sound lasts half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Back camera mounted at 90 degrees: with the display unrotated, the preview orientation
        // comes to 90, as openIsFullScreenWithCameraPreview checks.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Both fields are static and outlive a test, so they are reset before each one.
        PhoneCamera.applied.clear();
        PhoneCamera.focusModes = "auto,continuous-video,continuous-picture";
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.ghosts);
        // These callbacks open the camera and start the preview, which every test here relies on.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 320, 470);
    }

    @After
    public void close() {
        controller.pause();
        // Releases the camera kept in MySurfaceView's static mCamera, so the next test opens its
        // own.
        view.surfaceDestroyed(view.getHolder());
    }

    private Camera camera() {
        return ReflectionHelpers.getStaticField(MySurfaceView.class, "mCamera");
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private MediaPlayer player(int n) {
        return ReflectionHelpers.getField(activity, "mPlayer" + n);
    }

    private boolean ghostsShown() {
        return ReflectionHelpers.getField(view, "showGhosts");
    }

    /** Lets the real one-second ticker run the tick after {@code before}. */
    private void tickAfter(int before) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Setting tick makes the ticker's next step start from before.
        ReflectionHelpers.setField(activity, "tick", before);
        long end = System.currentTimeMillis() + 3000;
        // Waits up to 3 seconds for tick to change, idling the main looper every 20 ms so work
        // posted there runs; on timeout it returns without failing, leaving the caller's
        // assertions to catch it.
        while ((int) ReflectionHelpers.getField(activity, "tick") == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void openIsFullScreenWithCameraPreview() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNull(activity.getActionBar());
        ShadowCamera camera = shadowOf(camera());
        assertTrue(camera.isPreviewing());
        assertEquals(90, camera.getDisplayOrientation());
        assertEquals(view.getHolder(), camera.getPreviewDisplay());
        // Continuous-picture is chosen while the camera offers it.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera().getParameters().getFocusMode());
        // The view prepares one parameter set per flash effect when the camera opens.
        Camera.Parameters sepia = ReflectionHelpers.getField(view, "parametersWithSepia");
        Camera.Parameters sketch = ReflectionHelpers.getField(view, "parametersWithSketch");
        assertEquals(Camera.Parameters.EFFECT_SEPIA, sepia.getColorEffect());
        assertEquals("sketch", sketch.getColorEffect());

        view.surfaceDestroyed(view.getHolder());
        assertTrue(camera.isReleased());
        assertNull(camera());
        // With no camera open, as when another app holds it, the flash must not crash.
        view.startShowingGhost(1);

        // Without continuous-picture, PhoneCamera rejects any set that keeps that mode, and the
        // reopened camera must still yield sepia parameters.
        PhoneCamera.focusModes = "auto,continuous-video";
        // Cleared so the assertion below sees parameters built by this reopening.
        ReflectionHelpers.setField(view, "parametersWithSepia", null);
        view.surfaceCreated(view.getHolder());
        sepia = ReflectionHelpers.getField(view, "parametersWithSepia");
        assertEquals(Camera.Parameters.EFFECT_SEPIA, sepia.getColorEffect());
    }

    @Test
    public void surfaceChangedOpensCameraWhenCreationFailed() {
        // Destroying first clears the camera, so this checks that surfaceChanged alone opens it
        // again and starts the preview.
        view.surfaceDestroyed(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 320, 470);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void displayOrientationFollowsCameraFacingAndRotation() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        ShadowCamera.addCameraInfo(1, front);
        // For the front camera at 90 with rotation 0, the expected value is mirrored: (360 - (90 +
        // 0) % 360) % 360 = 270.
        MySurfaceView.setCameraDisplayOrientation(activity, 1, camera());
        assertEquals(270, shadowOf(camera()).getDisplayOrientation());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Back camera at 90 with the display turned 90 degrees: (90 - 90 + 360) % 360 = 0.
        // CameraInfo's default facing is 0, the back-facing value.
        MySurfaceView.setCameraDisplayOrientation(activity, 0, camera());
        assertEquals(0, shadowOf(camera()).getDisplayOrientation());
    }

    @Test
    public void tickerVibratesFasterFlashesShowsAndHidesGhosts() throws Exception {
        // Trace: at tick 10 the vibration pulses 800 ms on and off, repeating from index 0; at
        // tick 16 it is 400 ms; at tick 22 it is 100 ms, and a flash runs sepia, sketch and then
        // none within 1.5 s; tick 24 shows the ghosts, and the tick after 27 hides them and wraps
        // tick back to 0.
        tickAfter(9);
        assertArrayEquals(new long[]{0, 800, 800}, vibrator().getPattern());
        assertEquals(0, vibrator().getRepeat());
        tickAfter(15);
        assertArrayEquals(new long[]{0, 400, 400}, vibrator().getPattern());
        // Cleared so applied holds only the flash that follows this tick.
        PhoneCamera.applied.clear();
        tickAfter(21);
        assertArrayEquals(new long[]{0, 100, 100}, vibrator().getPattern());
        Thread.sleep(1500);
        // Only the first three entries are checked, since later flashes may add more.
        assertEquals(Arrays.asList("sepia", "sketch", "none"), PhoneCamera.applied.subList(0, 3));
        tickAfter(23);
        assertTrue(ghostsShown());
        tickAfter(27);
        assertFalse(ghostsShown());
        assertEquals(0, (int) ReflectionHelpers.getField(activity, "tick"));

        // With cycles at 2, the next tick cancels the vibration and shows one interstitial; a
        // further wrap and tick adds no second one.
        ReflectionHelpers.setField(activity, "cycles", 2);
        tickAfter(0);
        assertTrue(vibrator().isCancelled());
        assertEquals(1, LaunchTest.interstitials());
        tickAfter(27);
        tickAfter(0);
        assertEquals(1, LaunchTest.interstitials());
    }

    @Test
    public void soundsPlayOneAfterAnotherInALoop() {
        // Each sound lasts 500 ms under the media info set in open(), so advancing the main looper
        // clock by 500 ms ends the current player and starts the next, and after the fifth the
        // loop returns to the first.
        for (int n : new int[]{1, 2, 3, 4, 5, 1}) {
            assertTrue("player " + n, player(n).isPlaying());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void pauseStopsTickerSoundsAndVibrationAndResumeRestarts() throws Exception {
        tickAfter(9);
        Thread ticker = ReflectionHelpers.getField(activity, "t");
        // Kept before pausing, since pause clears the fields and the released players are checked
        // through these references.
        MediaPlayer[] players = {player(1), player(2), player(3), player(4), player(5)};
        controller.pause();
        // Waits up to 2 seconds for the ticker to notice the pause and end.
        ticker.join(2000);
        assertFalse(ticker.isAlive());
        assertNull(player(1));
        for (MediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertTrue(vibrator().isCancelled());

        // Resume starts a fresh ticker thread and plays the first sound again.
        controller.resume();
        assertTrue(((Thread) ReflectionHelpers.getField(activity, "t")).isAlive());
        assertTrue(player(1).isPlaying());
    }

    @Test
    public void ghostsScaledToTwoThirdsOfScreenAndDrawnOnlyWhenShown() throws InterruptedException {
        // Height is two thirds of the screen, and each pair in ratios is an image's width and
        // height, so width is height * w / h with integer truncation. With a 470-pixel screen,
        // height is 313 and the first ghost is 313 * 230 / 400 = 179 wide.
        int height = activity.getResources().getDisplayMetrics().heightPixels * 2 / 3;
        Bitmap[] ghosts = ReflectionHelpers.getStaticField(MySurfaceView.class, "ghostsBitmaps");
        int[] ratios = {230, 400, 201, 400, 185, 429, 257, 298, 427, 480, 297, 500, 274, 489, 192, 450};
        for (int i = 0; i < ghosts.length; i++) {
            assertEquals(height, ghosts[i].getHeight());
            assertEquals(height * ratios[2 * i] / ratios[2 * i + 1], ghosts[i].getWidth());
        }

        Canvas screen = new Canvas();
        view.onDraw(screen);
        // An empty canvas description means nothing was drawn while the ghosts are hidden.
        assertEquals("", shadowOf(screen).getDescription());
        view.startShowingGhost(2);
        view.onDraw(screen);
        assertTrue(shadowOf(screen).getDescription().startsWith("Bitmap for resource:"));

        // None decoded, as when memory runs out at the first: drawing must still return.
        Bitmap[] decoded = ghosts.clone();
        Arrays.fill(ghosts, null);
        // A daemon thread with a timed join lets the test fail rather than hang if drawing never
        // returns.
        Thread draw = new Thread(() -> view.onDraw(screen));
        draw.setDaemon(true);
        draw.start();
        draw.join(2000);
        // The bitmaps are put back before asserting, so a failure does not leave the static array
        // empty for later tests.
        System.arraycopy(decoded, 0, ghosts, 0, ghosts.length);
        assertFalse(draw.isAlive());
    }

    @Test
    public void backShowsInterstitialElseVideoThenCloses() {
        // On back a loaded interstitial is preferred, and the screen still finishes.
        activity.onBackPressed();
        assertEquals(1, LaunchTest.interstitials());
        assertTrue(activity.isFinishing());
        // Pausing stops the first activity's ticker and sounds before a second one is built.
        controller.pause();

        controller = Robolectric.buildActivity(MyActivity.class).setup();
        activity = controller.get();
        // With the interstitial used up, back falls to the video placement.
        LaunchTest.useUpInterstitial(activity);
        activity.onBackPressed();
        assertEquals(1, LaunchTest.videos());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpMenuShowsHelpThenAnAd() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        LaunchTest.answer("See where are ghosts near you!", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, LaunchTest.interstitials());
    }
}

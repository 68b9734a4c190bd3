/*
 * Shows the rear camera preview on a surface and, when asked, paints a randomly chosen ghost image
 * at a random spot over it. The constructor decodes and scales the ghost drawables into a static
 * array. surfaceCreated opens the camera and builds three parameter sets (plain, sepia and
 * sketch), surfaceChanged restarts the preview, and surfaceDestroyed stops and releases the
 * camera. startShowingGhost is the control entry: code 1 flickers the preview through the
 * parameter sets on a background thread, code 2 turns ghost drawing on, code 3 turns it off. The
 * camera handle and bitmaps are static, so every instance of the view shares them.
 */
package us.ixrotor.ghosts.detector.radar.smoky;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.Random;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Static, so a camera opened by one instance is seen and released by any other.
     */
    private static Camera mCamera;
    private Camera.Parameters parameters;
    private Camera.Parameters parametersWithSepia;
    private Camera.Parameters parametersWithSketch;
    private SurfaceHolder holder;
    /**
     * Read by onDraw; only startShowingGhost codes 2 and 3 change it.
     */
    private boolean showGhosts = false;
    private Random r = new Random();
    private Context context;
    private int randomWidth;

    private static int screenWidth;
    private static int screenHeight;
    private static int[] ghosts = {R.drawable.ghost1, R.drawable.ghost2, R.drawable.ghost3, R.drawable.ghost4,
            R.drawable.ghost5, R.drawable.ghost6, R.drawable.ghost7, R.drawable.ghost8};
    /**
     * Parallel to ghosts; a slot stays null if its decode failed.
     */
    private static Bitmap ghostsBitmaps[] = new Bitmap[ghosts.length];

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        holder = getHolder();
        holder.addCallback(this);
        // Push buffers let the camera write preview frames straight to this surface.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        try {
            // Each ghost is scaled to two thirds of the screen height, with the width taken from
            // that height by its own ratio. With a 1920 pixel screen: 1920*2/3 = 1280 high, and
            // 1280*230/400 = 736 wide, using left-to-right integer division.
            ghostsBitmaps[0] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghosts[0]),
                    screenHeight * 2 / 3 * 230 / 400, screenHeight * 2 / 3);
            ghostsBitmaps[1] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghosts[1]),
                    screenHeight * 2 / 3 * 201 / 400, screenHeight * 2 / 3);
            ghostsBitmaps[2] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghosts[2]),
                    screenHeight * 2 / 3 * 185 / 429, screenHeight * 2 / 3);
            ghostsBitmaps[3] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghosts[3]),
                    screenHeight * 2 / 3 * 257 / 298, screenHeight * 2 / 3);
            ghostsBitmaps[4] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghosts[4]),
                    screenHeight * 2 / 3 * 427 / 480, screenHeight * 2 / 3);
            ghostsBitmaps[5] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghosts[5]),
                    screenHeight * 2 / 3 * 297 / 500, screenHeight * 2 / 3);
            ghostsBitmaps[6] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghosts[6]),
                    screenHeight * 2 / 3 * 274 / 489, screenHeight * 2 / 3);
            ghostsBitmaps[7] = getResizedBitmap(BitmapFactory.decodeResource(getResources(), ghosts[7]),
                    screenHeight * 2 / 3 * 192 / 450, screenHeight * 2 / 3);
        } catch (Error e) {
        }
    }

    /**
     * Codes other than 1, 2 and 3 do nothing.
     */
    public void startShowingGhost(final int num) {
        if (num == 1) {
            if (mCamera != null) mCamera.getParameters();
            // The flicker runs off the UI thread so the 300 ms sleeps never block drawing. It
            // reads mCamera on each step, so a camera released mid-run just makes the calls throw
            // into the ignored catch.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    // Twenty steps 300 ms apart, about 6 s in all. The effects cycle sepia,
                    // sketch, normal, and step 20 leaves the sketch effect applied.
                    while (i < 20) {
                        i++;
                        try {
                            Thread.sleep(300);
                        } catch (Exception ignored) {
                        }
                        try {
                            if (i % 3 == 0) {
                                mCamera.setParameters(parameters);
                                mCamera.startPreview();
                            } else if (i % 3 == 1) {
                                mCamera.setParameters(parametersWithSepia);
                                mCamera.startPreview();
                            } else if (i % 3 == 2) {
                                mCamera.setParameters(parametersWithSketch);
                                mCamera.startPreview();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
            th.start();
            // Redraws at once, so the ghost shows or stays hidden by the current flag while the
            // flicker starts.
            invalidate();
        } else if (num == 2) {
            showGhosts = true;
            invalidate();
        } else if (num == 3) {
            showGhosts = false;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Slots fill in order, so an empty first slot means no ghost decoded in the constructor.
        if (canvas != null && ghostsBitmaps[0] != null) {
            // Retries until it lands on a slot that decoded, which the check above guarantees
            // exists.
            int randomNum = r.nextInt(ghosts.length);
            while (ghostsBitmaps[randomNum] == null)
                randomNum = r.nextInt(ghosts.length);
            // The ghost is two thirds of the screen tall, so this bound stays positive and keeps
            // the whole image on screen vertically.
            int randomHeight = r.nextInt(screenHeight - ghostsBitmaps[randomNum].getHeight());
            try {
                // A ghost as wide as the screen or wider gives nextInt a non-positive bound, which
                // throws; it is then drawn from the left edge.
                randomWidth = r.nextInt(screenWidth - ghostsBitmaps[randomNum].getWidth());
            } catch (Exception e) {
                randomWidth = 0;
            }
            // The position is drawn again on every onDraw, so each redraw moves the ghost.
            if (ghostsBitmaps[randomNum] != null && showGhosts)
                canvas.drawBitmap(ghostsBitmaps[randomNum], randomWidth, randomHeight, null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        try {
            // Opens the camera only if surfaceCreated failed to, or it was released, and sets up
            // plain parameters.
            if (mCamera == null) {
                mCamera = Camera.open();
                parameters = mCamera.getParameters();
                mCamera.setParameters(parameters);
            }
        } catch (Exception ignored) {
        }
        if (mCamera != null) {
            // Re-reads the live parameters before restarting the preview, so a failed set leaves
            // the preview as it was.
            parameters = mCamera.getParameters();
            try {
                mCamera.setParameters(parameters);
                mCamera.startPreview();
            } catch (RuntimeException e) {
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // SurfaceView skips onDraw by default; this enables the ghost overlay.
            setWillNotDraw(false);
            mCamera = Camera.open();
            // The context must be an Activity, because the display rotation is read from its
            // window manager.
            setCameraDisplayOrientation(context, Camera.CameraInfo.CAMERA_FACING_BACK, mCamera);
            mCamera.setPreviewDisplay(holder);
            parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only if the device lists it; otherwise the default focus
            // mode stays.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }

            // Each effect set starts from a fresh copy of the current parameters, so setting an
            // effect here does not change parameters.
            parametersWithSepia = mCamera.getParameters();
            List<String> colorModes = parametersWithSepia.getSupportedColorEffects();
            if (colorModes.contains(Camera.Parameters.EFFECT_SEPIA))
                parametersWithSepia.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
            else if (colorModes.size() > 1)
                parametersWithSepia.setColorEffect(colorModes.get(r.nextInt(colorModes.size())));

            parametersWithSketch = mCamera.getParameters();
            List<String> colorModes2 = parametersWithSketch.getSupportedColorEffects();
            if (colorModes2.contains("sketch"))
                parametersWithSketch.setColorEffect("sketch");
            else if (colorModes2.size() > 1)
                parametersWithSketch.setColorEffect(colorModes2.get(r.nextInt(colorModes2.size())));
        } catch (Exception e) {
            // A failure partway leaves later parameter sets null; the flicker thread's catch then
            // swallows the resulting errors.
            e.printStackTrace();
        }
    }

    /**
     * Width and height are scaled by separate factors, so the aspect ratio follows the requested
     * size, not the source.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    public static void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;

        // Maps the display rotation constant to degrees; unknown values count as 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int result;

        // A front camera turns the other way, so the sum is negated. Sensor 270 at display 90
        // gives (270+90)%360 = 0, then (360-0)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back camera: sensor 90 at display 90 gives (90-90+360)%360 = 0; adding 360 keeps the
            // result non-negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            mCamera.stopPreview();
        } catch (Exception ignored) {
        }
        try {
            mCamera.release();
            // Clearing the static handle lets surfaceChanged reopen the camera for the next
            // surface.
            mCamera = null;
        } catch (Exception ignored) {
        }
    }

    public static Bitmap rotate(Bitmap bitmap, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);

        // Filtering is on, so rotated edges are smoothed rather than left jagged.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }
}

/*
 * Runs an Android live wallpaper that paints a layered scene of sky, two slowly rising and falling
 * hands with ropes, three growing and fading clouds, and land into one fixed square off-screen
 * bitmap, then scales that bitmap to cover the screen. setConfiguration reads sizes, cloud speed,
 * smoothing and keep-alive from shared preferences; it runs on create, on each surface change and
 * whenever the shared settings timestamp in C moves. draw is the single frame routine and reposts
 * itself on the main-thread handler about every 33 ms until a keep-alive deadline passes. After
 * that deadline it stops until a touch or a return to visibility posts it again. Hand and cloud
 * positions are fields advanced one step per frame, so animation speed follows the frame rate.
 */
package com.dalteno.widgetmetal02;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniMaster
extends WallpaperService {


    @Override
    public Engine onCreateEngine() {
        return new AniMasterEngine();
    }


    private class AniMasterEngine
    extends Engine {

        /**
         * Target frame period in milliseconds; draw subtracts its own render time from this to
         * choose the next delay.
         */
        final int FRAME_TIME = 33;
        final int CLOUD_COUNT = 3;
        /**
         * Cloud anchor y for a 1280-pixel base, scaled by the resolution ratio into cloudBase.
         */
        final int CLOUD_BASE_ORIGINAL = 850;
        final int CLOUD_OPACITY_MAX = 90;
        final int HAND_OPACITY = 10;
        /**
         * With HAND_FRAME_COUNT_MIN this gives hand moves of 30 to 59 frames, roughly one to two
         * seconds at 33 ms.
         */
        final int HAND_FRAME_COUNT_SEED = 30;
        final int HAND_FRAME_COUNT_MIN = 30;
        final int HAND_LEFT_ORIGINAL_X = 320; // for 1280
        final int HAND_RIGHT_ORIGINAL_X = 640; // for 1280
        final int ROPE_OPACITY = 10;
        /**
         * At half resolution this is 0.2 * 640 = 128 pixels of vertical travel.
         */
        final float HAND_MOVEMENT_RANGE = 0.2f; // based on the base length
        /**
         * Only the difference between the two scale constants is used, to derive cloudScaleStep;
         * the drawn scale starts at CLOUD_SCALE_FINAL and falls by about one over a cycle.
         */
        final float CLOUD_SCALE_INITIAL = 4;
        private final float CLOUD_SCALE_FINAL = 3;

        private final Handler handler = new Handler();

        private boolean visible;
        private long lastTimeSettingsUpdate;
        private long nextPauseTime;

        private SurfaceHolder holder;

        private boolean showPaused;

        /**
         * -1 never equals a real canvas size, so the next draw rebuilds baseMatrix and the text
         * size.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;

        /**
         * Negative, since the final scale is smaller than the initial one.
         */
        private float cloudScaleStep;

        private int baseLength;
        private int baseLengthHalf;
        private int skyLength;
        private int cloudLength;
        private int cloudLengthHalf;
        private int cloudBase; //  y position of the cloud based on the base bitmap bitmapBase
        private int handLeftX; // x position of the hands
        private int handRightX;
        private int handLeftY = 0; // current y position of the hands (up down)
        private int handRightY = 0;

        /**
         * Start y of the current hand move; each frame adds an eased fraction of the distance to
         * it.
         */
        private int oldHandLeftY = 0;
        private int oldHandRightY = 0;
        private int handFrameTotal;
        private int handLeftDistance;
        private int handRightDistance;
        private int handFrameNumber;
        /**
         * Per-cloud index into cloudPaintAlpha and the scale; the three are staggered so clouds
         * are out of phase, and setConfiguration overwrites them.
         */
        private final int[] cloudFrameCounter = {60, 30, 0};

        private int cloudFrameMax;

        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintHand = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintRope = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintCloud = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Random random = new Random();
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private final Resources resources;

        private Bitmap bitmapBase;
        private Bitmap bitmapSky;
        private Bitmap bitmapLand;
        private Bitmap bitmapCloud1;
        private Bitmap bitmapCloud2;
        private Bitmap bitmapCloud3;
        private Bitmap bitmapHandLeft;
        private Bitmap bitmapHandRight;
        private Bitmap bitmapRopeLeft;
        private Bitmap bitmapRopeRight;

        private Canvas canvasBase;

        private int ropeLength;

        /**
         * One alpha per cloud frame, length cloudFrameMax.
         */
        private int[] cloudPaintAlpha;

        /**
         * Index into C.KEEP_ALIVE_TIME; the value 4 makes draw never pause.
         */
        private int userKeepAliveTime;

        private boolean handOnMove = false;

        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();

        private final Rect rectSource = new Rect();
        private final Rect rectTarget = new Rect();

        /**
         * One Runnable for every post and removal, so removeCallbacks cancels any pending frame
         * regardless of who posted it.
         */
        private final Runnable drawAnimation = this::draw;
        private final SharedPreferences pref;


        private AniMasterEngine() {

            resources = AniMaster.this.getResources();

            opt.inMutable = true;

            pref = AniMaster.this.getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);

            paintHand.setAlpha(HAND_OPACITY);
            paintRope.setAlpha(ROPE_OPACITY);

            paintText.setColor(Color.WHITE);
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
        }


        private void setConfiguration() {

            // Setting 1 gives ratio 1 and a 1280 base; anything else gives 0.5 and a 640 base.
            int initRes = pref.getInt("ani_resolution", 0);
            float ratio = initRes == 1 ? 1f : 0.5f;
            // Ratio 0.5 gives inSampleSize 2 and ratio 1 gives 1, so resources decode at half or
            // full size to match baseLength.
            opt.inSampleSize = (int) ((2 * (1f - ratio)) + 1);

            baseLength = (int) (1280 * ratio);
            baseLengthHalf = baseLength >> 1;

            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            cloudBase = (int) (CLOUD_BASE_ORIGINAL * ratio);
            handLeftX = (int) (HAND_LEFT_ORIGINAL_X * ratio);
            handRightX = (int) (HAND_RIGHT_ORIGINAL_X * ratio);

            // Recreated on every call; all scene layers are composited here before one scaled draw
            // to the screen.
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888); // fixed size
            canvasBase = new Canvas(bitmapBase);

            bitmapSky = BitmapFactory.decodeResource(resources, R.drawable.ani_master_sky, opt);
            skyLength = bitmapSky.getWidth();
            bitmapLand = BitmapFactory.decodeResource(resources, R.drawable.ani_master_land, opt);
            bitmapCloud1 = BitmapFactory.decodeResource(resources, R.drawable.ani_master_clouds1, opt);
            bitmapCloud2 = BitmapFactory.decodeResource(resources, R.drawable.ani_master_clouds2, opt);
            bitmapCloud3 = BitmapFactory.decodeResource(resources, R.drawable.ani_master_clouds3, opt);
            // Size taken from the first cloud is used for all three.
            cloudLength = bitmapCloud1.getWidth();
            cloudLengthHalf = cloudLength >> 1;
            bitmapHandLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_master_hand_left, opt);
            bitmapHandRight = BitmapFactory.decodeResource(resources, R.drawable.ani_master_hand_right, opt);
            // Decoded without opt; draw stretches the ropes through rectSource and rectTarget, so
            // their pixel size need not match baseLength.
            bitmapRopeLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_master_rope_left);
            bitmapRopeRight = BitmapFactory.decodeResource(resources, R.drawable.ani_master_rope_right);
            ropeLength = bitmapRopeLeft.getWidth();

            // Default 2 gives 3 and cloudFrameMax 120 - 54 = 66; stored speeds above 5 would make
            // cloudFrameMax zero or negative, which the alpha array and the step division cannot
            // take.
            int userCloudMovement = pref.getInt("ani_master_cloud_speed", 2) + 1;
            cloudFrameMax = 120 - (userCloudMovement * 18);

            cloudScaleStep = (CLOUD_SCALE_FINAL - CLOUD_SCALE_INITIAL) / cloudFrameMax;
            // With 66 frames the counters start at 44, 21 and 0.
            cloudFrameCounter[0] = (int) (cloudFrameMax * 0.67f);
            cloudFrameCounter[1] = (int) (cloudFrameMax * 0.33f);
            cloudFrameCounter[2] = 0;

            // fade in and out over one cloud cycle
            cloudPaintAlpha = new int[cloudFrameMax];
            for (int i = 0; i < cloudFrameMax; i++) {
                // With 66 frames, i = 0 gives 0 and i = 33 gives sin 90 degrees, the full 90.
                cloudPaintAlpha[i] = (int) (Math.sin(Math.toRadians(((float) i / cloudFrameMax) * 180.0f)) * CLOUD_OPACITY_MAX);
            }

            boolean smoothEdges = pref.getBoolean("ani_smooth_edges", true);
            paintRope.setFilterBitmap(smoothEdges);
            paintCloud.setFilterBitmap(smoothEdges);
            paintBase.setFilterBitmap(smoothEdges);

            // Previews always use index 4, which never pauses.
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_keep_alive", 2);
            showPaused = pref.getBoolean("ani_show_paused", true);
            nextPauseTime = getNextPauseTime();
            // Recording the timestamp keeps draw from reloading again until the settings change
            // once more.
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        private void draw() {
            // Touches and surface changes can call or post draw while hidden; returning here
            // neither draws nor reschedules.
            if (!visible) {
                return;
            }

            // reload the configuration when the settings have changed
            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                setConfiguration();
            }

            long startTime = SystemClock.elapsedRealtime();

            boolean paused = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;

            // A null canvas skips the frame and also the rescheduling below.
            Canvas canvas = holder.lockHardwareCanvas(); // get canvas
            if (canvas != null) {

                canvas.save();

                int canvasWidth = canvas.getWidth();
                int canvasHeight = canvas.getHeight();

                if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {

                    // Cover scaling: a 1080 x 2400 canvas with a 640 base gives 3.75, a centred
                    // 2400 square whose sides are cropped.
                    float scale = ((float) Math.max(canvasWidth, canvasHeight) / baseLength);

                    oldCanvasWidth = canvasWidth;
                    oldCanvasHeight = canvasHeight;

                    baseMatrix.reset();
                    // Moves the base centre to the origin, scales, then places it at the canvas
                    // centre.
                    baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                    baseMatrix.postScale(scale, scale);
                    baseMatrix.postTranslate((canvasWidth >> 1), (canvasHeight >> 1));

                    int bigDimension = Math.max(canvasWidth, canvasHeight);
                    // For 2400 pixels this is 48-pixel text with a 4.8-pixel shadow.
                    paintText.setTextSize(bigDimension * 0.02f);
                    paintText.setShadowLayer(bigDimension * 0.002f, 0, 0, Color.BLACK);
                }

                rectSource.set(0, 0, skyLength, skyLength); // is square
                rectTarget.set(0, 0, baseLength, baseLength);

                canvasBase.drawBitmap(bitmapSky, rectSource, rectTarget, null);
                // Hands are drawn at this frame's y; the block below sets the y for the next
                // frame.
                canvasBase.drawBitmap(bitmapHandLeft, handLeftX, handLeftY, paintHand);
                canvasBase.drawBitmap(bitmapHandRight, handRightX, handRightY, paintHand);
                if (handOnMove) {

                    // easeInOut maps 0.25 to 0.1 and 0.5 to 0.5, so moves start and end slowly.
                    float percentege = easeInOut((float) handFrameNumber / (float) handFrameTotal);
                    handRightY = (int) (handRightDistance * percentege) + oldHandRightY;
                    handLeftY = (int) (handLeftDistance * percentege) + oldHandLeftY;
                    ++ handFrameNumber;
                    // 0/total = 0, 1/total, ..., total/total = 1

                    if (handFrameNumber > handFrameTotal) {
                        handOnMove = false;
                    }
                }
                else {
                    // The finished move's end becomes the next move's start.
                    oldHandRightY = handRightY;
                    oldHandLeftY = handLeftY;

                    handFrameTotal = HAND_FRAME_COUNT_MIN + random.nextInt(HAND_FRAME_COUNT_SEED);
                    // Target is a random y in [0, 128) at half resolution; subtracting the current
                    // y makes the distance relative, negative when moving up.
                    handRightDistance = ((int) (HAND_MOVEMENT_RANGE * baseLength * random.nextFloat())) - handRightY;
                    handLeftDistance = ((int) (HAND_MOVEMENT_RANGE * baseLength * random.nextFloat())) - handLeftY;
                    handFrameNumber = 0;
                    handOnMove = true;
                }

                for (int i = 0; i < CLOUD_COUNT; i++) {
                    // With 66 frames, counter 0 gives scale 3 and counter 65 about 2.02.
                    float cloudScale = (CLOUD_SCALE_FINAL + (cloudScaleStep * cloudFrameCounter[i])); /// when minusStep this is like sliding large to small

                    matrix.reset();
                    // Anchors the cloud at its bottom centre, so scaling keeps that point fixed at
                    // (baseLengthHalf, cloudBase).
                    matrix.postTranslate(-cloudLengthHalf, -cloudLength);
                    matrix.postScale(cloudScale, cloudScale);
                    matrix.postTranslate(baseLengthHalf, cloudBase);

                    paintCloud.setAlpha(cloudPaintAlpha[cloudFrameCounter[i]]);

                    // Index 0 draws cloud 3, index 1 cloud 1 and index 2 cloud 2.
                    canvasBase.drawBitmap(i == 1 ? bitmapCloud1 : i == 2 ? bitmapCloud2 : bitmapCloud3, matrix, paintCloud);

                    // Wrapping keeps each counter inside the cloudPaintAlpha range.
                    if (++cloudFrameCounter[i] >= cloudFrameMax) {
                        cloudFrameCounter[i] = 0;
                    }
                }

                // Land goes over the clouds and hands, hiding whatever lies beneath its opaque
                // parts.
                canvasBase.drawBitmap(bitmapLand, 0f, 0f, null);

                rectSource.set(0, 0, ropeLength, ropeLength); // is square
                // Each rope is stretched full width from its hand's y down to the bottom, so it
                // follows the hand.
                rectTarget.set(0, handLeftY, baseLength, baseLength);

                canvasBase.drawBitmap(bitmapRopeLeft, rectSource, rectTarget, paintRope);

                rectTarget.set(0, handRightY, baseLength, baseLength);

                canvasBase.drawBitmap(bitmapRopeRight, rectSource, rectTarget, paintRope);

                canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

                if (paused && showPaused) {
                    canvas.drawText("P A U S E D", (canvasWidth >> 1), (canvasHeight >> 1), paintText);
                }

                canvas.restore();

                try {
                    // A failed post is ignored and the loop keeps scheduling.
                    holder.unlockCanvasAndPost(canvas);
                }
                catch (Exception ignored) {

                }

                long renderTime = SystemClock.elapsedRealtime() - startTime;

                long timeMilis = 0;

                // Aims at a 33 ms frame. A render longer than 33 ms gives a 0 delay.
                if (renderTime >= 0) {
                    // A 10 ms render gives a 23 ms delay.
                    timeMilis = FRAME_TIME - renderTime;
                    timeMilis = timeMilis >= 0 ? timeMilis : 0;
                }

                // Clearing first leaves at most one pending frame even after extra posts from
                // touches or visibility.
                handler.removeCallbacks(drawAnimation);

                // When paused the last frame, with its label, stays on screen and no further frame
                // is queued.
                if (!paused) {
                    handler.postDelayed(drawAnimation, timeMilis);
                }
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            holder = surfaceHolder;

            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Stops the frame loop so no draw runs after the engine is gone.
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            this.visible = visible;
            if (visible) {
                // Becoming visible restarts the keep-alive deadline and the loop, even if it had
                // paused.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            }
            else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            this.holder = holder;
            // Reloading resets the cached canvas size, so the immediate draw rebuilds the matrix
            // for the new surface.
            setConfiguration();
            draw();

            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);

            // No frames are drawn once the surface no longer exists.
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch extends the deadline and restarts a paused loop; draw removes any duplicate
            // pending post.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);

            super.onTouchEvent(event);
        }


        private long getNextPauseTime() {
            // Deadline on the elapsedRealtime clock that draw compares against; the table entry is
            // in milliseconds.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        private float easeInOut(float t) {
            // t = 0.25 gives 0.0625 / 0.625 = 0.1.
            float t2 = t * t;
            return t2 / (2.0f * (t2 - t) + 1.0f); // S-shaped curve, 0 -> 0 and 1 -> 1
        }
    }
}

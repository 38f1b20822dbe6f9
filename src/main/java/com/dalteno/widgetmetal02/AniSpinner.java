/*
 * Runs a live wallpaper that spins a star over a background in repeating cycles: start in a random
 * direction, speed up geometrically to a cap, keep spinning until a random stop, slow down
 * geometrically, then start again. setConfiguration loads the theme's bitmaps and turns the speed,
 * acceleration and deceleration settings into per-frame values; onCreate calls it once, so the
 * bitmaps exist before any frame. draw advances the stage machine, rotates the star into an
 * off-screen square, scales that square onto the surface, and reposts itself to keep about 33 ms
 * per frame until the keep-alive deadline passes. Touches and becoming visible push that deadline
 * forward and restart the loop.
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
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniSpinner extends WallpaperService {


    @Override
    public Engine onCreateEngine() {
        return new AniSpinnerEngine();
    }



    private class AniSpinnerEngine extends Engine {

        private final Handler handler = new Handler();

        private final BitmapFactory.Options opt = new BitmapFactory.Options();

        private SurfaceHolder holder;

        private Canvas canvasBase;
        private Bitmap bitmapBase;

        private Bitmap bitmapBackground;
        private Bitmap bitmapStar;
        private Bitmap bitmapStarBlur;

        /**
         * Phase of the spin cycle; draw moves it from idling through accelerating, spinning and
         * decelerating, then back to idling.
         */
        private int currentStage = 0;
        private static final int STAGE_IDLING = 0;
        private static final int STAGE_ACCELERATING = 1;
        private static final int STAGE_SPINNING = 2;
        private static final int STAGE_DECELERATING = 3;

        /**
         * Side of the off-screen square; setConfiguration sets it to 640 or 1280 before any
         * drawing.
         */
        private int baseLength = 1280;
        private int baseLengthHalf;

        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;

        /**
         * Rotation pivot, half the star bitmap's width minus one, used for both axes.
         */
        private int starLengthHalf;
        /**
         * Angular speeds are in degrees per frame. Acceleration starts from ANGULAR_SPEED_INITIAL,
         * and braking ends once the speed is at or below ANGULAR_BRAKE_THRESHOLD.
         */
        private static final float ANGULAR_SPEED_INITIAL = 0.05f;
        private static final float ANGULAR_BRAKE_THRESHOLD = 0.05f;
        /**
         * Target frame period in milliseconds, about 30 frames per second.
         */
        private static final int FRAME_TIME = 33;
        private boolean rotateBackwards = false;

        private float angularSpeedMax = 25f;
        private float angularSpeed = 0;
        private float angularSpeedMultiplier = 1.05f;
        private float angularSpeedBrake = 0.95f;
        /**
         * The modulo in draw keeps this between -360 and 360; it is negative after spinning
         * backwards.
         */
        private float angleCurrent = 0;

        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintSpinner= new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();

        private final Random random = new Random();

        private boolean visible;

        private long nextPauseTime;
        private final Runnable drawAnimation = this::draw;

        private final Resources resources = getResources();

        private final SharedPreferences pref;

        private int userKeepAliveTime;
        private boolean showPaused;

        private long lastTimeSettingsUpdate;


        private void setConfiguration() {

            // A sample size of 2 halves the decoded bitmap sizes to suit the 640 base; 1 keeps
            // full size for 1280.
            if (pref.getInt("ani_resolution", 0) == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
            }

            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            baseLengthHalf = baseLength / 2;

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            // Theme 2 decodes a background image. Theme 1 and the default both use an opaque black
            // square of baseLength and differ only in the star resources they decode.
            switch (pref.getInt("ani_spinner_theme", 0)) {
                case 2:
                    bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_spinner_background, opt);
                    bitmapStar = BitmapFactory.decodeResource(resources, R.drawable.ani_spinner_star, opt);
                    bitmapStarBlur = BitmapFactory.decodeResource(resources, R.drawable.ani_spinner_star_blur, opt);
                    break;

                case 1:
                    bitmapBackground = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
                    bitmapBackground.eraseColor(Color.BLACK);
                    bitmapStar = BitmapFactory.decodeResource(resources, R.drawable.ani_spinner_star_red, opt);
                    bitmapStarBlur = BitmapFactory.decodeResource(resources, R.drawable.ani_spinner_star_red_blur, opt);
                    break;

                default:
                    bitmapBackground = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
                    bitmapBackground.eraseColor(Color.BLACK);
                    bitmapStar = BitmapFactory.decodeResource(resources, R.drawable.ani_spinner_star_white, opt);
                    bitmapStarBlur = BitmapFactory.decodeResource(resources, R.drawable.ani_spinner_star_white_blur, opt);
                    break;
            }

            starLengthHalf = bitmapStar.getWidth() / 2;
            starLengthHalf--;

            int userAngularSpeedMax = pref.getInt("ani_spinner_speed_max", 2);
            // Level 0 gives 5 degrees per frame, level 2 about 19.35 and level 4 about 33.69.
            angularSpeedMax = userAngularSpeedMax * 7.17361f + 5f;

            int userAngularSpeedMultiplier = pref.getInt("ani_spinner_acceleration", 2);
            // At level 2 (1.11), speed climbs from 0.05 to 19.35 in 58 frames, about 1.9 s.
            angularSpeedMultiplier = 1.01f + userAngularSpeedMultiplier * 0.05f;

            int userAngularSpeedBrake = pref.getInt("ani_spinner_deceleration", 2);
            // At level 2 (0.89), speed falls from 19.35 to below 0.05 in about 52 frames. The factor
            // must stay between 0 and 1 for the speed to decay.
            angularSpeedBrake = 0.99f - userAngularSpeedBrake * 0.05f;

            boolean smoothEdges = pref.getBoolean("ani_smooth_edges", true);
            paintSpinner.setFilterBitmap(smoothEdges);
            paintBackground.setFilterBitmap(smoothEdges);



            // These text values last only until the next draw, which recomputes them from the
            // canvas size because the stored sizes were reset to -1.
            paintText.setTextSize(28 * baseLength / 1280f);
            paintText.setShadowLayer(4 * baseLength / 1280f, 0f, 0f, Color.BLACK);

            // The preview always uses 4, which draw treats as never pausing.
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_keep_alive", 2);
            showPaused = pref.getBoolean("ani_show_paused", true);

            nextPauseTime = getNextPauseTime();

            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * Sets up only the paints and the preferences handle; setConfiguration loads the bitmaps.
         */
        private AniSpinnerEngine() {
            super();

            opt.inMutable = true;

            pref = getApplicationContext().getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);

            paintText.setColor(Color.WHITE);
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Advances the spin by one step, draws the frame, and schedules the next one so that
         * frames are about FRAME_TIME apart.
         */
        private void draw() {

            if (!visible)
                return;

            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
                setConfiguration();

            // Start time used by the frame pacing at the end of the method.
            long startTime = SystemClock.elapsedRealtime();

            boolean isPaused;

            isPaused = userKeepAliveTime != 4
                    && SystemClock.elapsedRealtime() > nextPauseTime;

            Canvas canvas = holder.lockHardwareCanvas();

            if (canvas == null)
                return;

            canvas.save();

            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                // The square is scaled so its side matches the longer canvas side. In landscape
                // its centre goes to three quarters of the height, so a 2400x1080 canvas puts it
                // at y 810; in portrait it is centred.
                float scale = (float) Math.max(canvasWidth, canvasHeight) / baseLength;

                oldCanvasWidth = canvasWidth;
                oldCanvasHeight = canvasHeight;

                baseMatrix.reset();
                baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                baseMatrix.postScale(scale, scale);

                if (canvasWidth > canvasHeight)
                    baseMatrix.postTranslate(canvasWidth >> 1, (canvasHeight >> 2) * 3);
                else
                    baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);


                int canvasMaxLength = Math.max(canvasWidth, canvasHeight);
                paintText.setTextSize(canvasMaxLength * 0.02f);
                paintText.setShadowLayer(canvasMaxLength * 0.002f, 0f, 0f, Color.BLACK);
            }

            // In themes 0 and 1 the background covers the whole square, so drawing it erases the
            // previous frame's star.
            canvasBase.drawBitmap(bitmapBackground, 0, 0, paintBackground);

            switch (currentStage) {

                case STAGE_IDLING:

                    // Idling lasts a single frame: a direction is picked and acceleration starts
                    // from 0.05.
                    rotateBackwards = random.nextBoolean();

                    currentStage = STAGE_ACCELERATING;
                    angularSpeed = ANGULAR_SPEED_INITIAL;

                    break;

                case STAGE_ACCELERATING:

                    // Speed grows geometrically; the step that reaches the cap is clamped to
                    // angularSpeedMax and switches to spinning.
                    angularSpeed *= angularSpeedMultiplier;

                    if (angularSpeed >= angularSpeedMax) {
                        angularSpeed = angularSpeedMax;
                        currentStage = STAGE_SPINNING;
                    }

                    break;

                case STAGE_SPINNING:

                    // Values 0 to 5 out of 300 end the spin, a 2% chance per frame, so a spin
                    // lasts about 50 frames, or roughly 1.65 s at 33 ms, on average.
                    if ((random.nextInt(300)) <= 5) {
                        currentStage = STAGE_DECELERATING;
                        angularSpeed = angularSpeedMax;
                    }

                    break;

                case STAGE_DECELERATING:

                    // Once the speed is at or below the threshold it is set to zero, and the next
                    // frame starts a new cycle.
                    if (angularSpeed <= ANGULAR_BRAKE_THRESHOLD) {
                        currentStage = STAGE_IDLING;
                        angularSpeed = 0;
                    } else
                        angularSpeed *= angularSpeedBrake;

                    break;
            }

            if (rotateBackwards)
                angleCurrent -= angularSpeed;
            else
                angleCurrent += angularSpeed;

            // Java's remainder keeps the sign, so spinning backwards gives angles between -360 and
            // 0, which postRotate accepts.
            angleCurrent %= 360;

            // Moves the star's centre to the origin, rotates it there, then places it at the
            // centre of the square.
            matrix.reset();
            matrix.postTranslate(-starLengthHalf, -starLengthHalf);
            matrix.postRotate(angleCurrent);
            matrix.postTranslate(baseLengthHalf, baseLengthHalf);

            // Above 10 degrees per frame the blurred star replaces the sharp one.
            Bitmap bitmapToUse = angularSpeed > 10 ? bitmapStarBlur : bitmapStar;
            canvasBase.drawBitmap(bitmapToUse, matrix, paintSpinner);




            canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

            if (isPaused && showPaused)
                canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);


            canvas.restore();

            try {
                holder.unlockCanvasAndPost(canvas);
            } catch (Exception ignored) { }

            // Pacing: the time spent drawing is subtracted from FRAME_TIME. For example, 12 ms of
            // work gives a 21 ms delay, while 40 ms gives 0, so the next frame is posted at once;
            // a negative elapsed time also leaves the delay at 0.
            long frameTimeLeft = SystemClock.elapsedRealtime() - startTime;
            long postDelay = 0;

            if (frameTimeLeft >= 0) {
                frameTimeLeft = FRAME_TIME - frameTimeLeft;

                if (frameTimeLeft >= 0)
                    postDelay = frameTimeLeft;
            }

            // Clearing queued posts first keeps at most one frame pending, even after extra posts
            // from touches or visibility changes.
            handler.removeCallbacks(drawAnimation);

            // Once paused, no frame is queued, and the loop waits for a touch or a visibility
            // change.
            if (!isPaused)
                handler.postDelayed(drawAnimation, postDelay);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
            // Loading here ensures the bitmaps exist even for a draw posted before the first
            // onSurfaceChanged.
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }


        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            this.visible = visible;

            if (visible) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                // While hidden, the queued frame is dropped; draw also returns early while visible
                // is false.
                handler.removeCallbacks(drawAnimation);
            }
        }


        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            holder = surfaceHolder;

            // Every surface change reloads the bitmaps and settings and draws a frame right away.
            setConfiguration();
            draw();
            super.onSurfaceChanged(surfaceHolder, format, width, height);


        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            handler.removeCallbacks(drawAnimation);
        }


        @Override
        public void onTouchEvent(MotionEvent event) {


            // A touch moves the pause deadline forward and posts a frame, which revives a loop
            // that stopped at the pause.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);

            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // The deadline is now plus the C.KEEP_ALIVE_TIME entry for the current setting; 4 is
            // the preview value.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }
    }

}

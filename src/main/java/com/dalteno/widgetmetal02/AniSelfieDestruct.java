/*
 * Runs a live wallpaper that shows a square picture cut into horizontal strips, and on each frame
 * some strips are shifted, squashed or stretched at random so the picture seems to glitch.
 * setConfiguration reads the shared preferences, builds the off-screen square and a copy of the
 * picture scaled to fit it, and derives the glitch ranges from the destruction level. draw builds
 * one frame in that square, scales it onto the surface, and reposts itself through the handler
 * after a random delay until the keep-alive deadline passes. Becoming visible or being touched
 * pushes the deadline forward and restarts the loop, and a changed settings timestamp from C makes
 * the next frame rebuild everything.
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
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.Random;

public class AniSelfieDestruct extends WallpaperService {


    @Override
    public Engine onCreateEngine() {
        // Each call creates a new engine with its own bitmaps, handler and timing; engines share
        // only the preferences file they read.
        return new AniSelfieDestructEngine();
    }

    void logDebug(String str) {
        Log.d("MTLC", "[ANI SELF DESTRUCT] " + str);
    }



    /**
     * setConfiguration writes the fields below and draw reads them, so setConfiguration must run
     * before the first frame.
     */
    private class AniSelfieDestructEngine extends Engine {



        private final Random random = new Random();

        private final BitmapFactory.Options opt = new BitmapFactory.Options();

        private SurfaceHolder holder;

        private Canvas canvasBase;
        private Bitmap bitmapBase;
        private Bitmap bitmapSelfie;

        /**
         * Number of upcoming frames drawn without glitches; draw sets it after a full glitch pass
         * and counts it down on clean frames.
         */
        private int idleFrameCounter = 0;

        /**
         * Side of the square off-screen bitmap, 640 or 1280 pixels; every glitch range is a
         * fraction of it.
         */
        private int baseLength;

        /**
         * -1 means no canvas size has been seen yet, so the next draw rebuilds baseMatrix and the
         * text size.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;

        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintUserBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);


        private final Matrix baseMatrix = new Matrix();

        private final Rect rectSource = new Rect();
        private final Rect rectTarget = new Rect();

        private boolean visible;

        /**
         * The strip dice roll below glitchProbability_v2 and the vertical-shift die rolls below
         * glitchVerticalProbability; a roll under 3 counts as a hit.
         */
        int glitchProbability;
        private int glitchProbability_v2;

        private int glitchDistanceXMin;
        private int glitchDistanceXRandom;

        private int glitchBlockHeightMin;
        private int glitchBlockHeightRandom;

        private int glitchStretchXMax;

        private int glitchDistanceYMax;
        private int glitchVerticalProbability;

        /**
         * Elapsed-realtime instant after which draw stops scheduling further frames.
         */
        private long nextPauseTime;
        private final Runnable drawAnimation = this::draw;

        Resources resources = getResources();
        private final Handler handler = new Handler();

        /**
         * Index into C.KEEP_ALIVE_TIME; the value 4 turns off pausing in draw.
         */
        private int userKeepAliveTime;
        private boolean showPaused;

        /**
         * Last value seen from C.getTimeLiveWallpaperSettingsChanged(); when it differs, draw
         * calls setConfiguration.
         */
        private long lastTimeSettingsUpdate;
        private final SharedPreferences pref;


        /**
         * Rebuilds all state that depends on settings or size; it needs pref from the constructor
         * and must run before draw touches canvasBase or bitmapSelfie, which onSurfaceChanged
         * ensures.
         */
        private void setConfiguration() {

            if (pref.getInt("ani_resolution", 0) == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
            }

            // baseMatrix depends on baseLength, so the next draw is forced to recompute it.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            int userDestructionLevel = pref.getInt("ani_selfie_destruct_destruction_level", 2);

            // At the default level 2 these are 4, 8 and 12, so a strip glitches with chance 3/8
            // and a vertical shift hits 3/12; higher levels shrink the bounds and raise the
            // chances.
            glitchProbability = 6 - userDestructionLevel;
            glitchProbability_v2 = glitchProbability * 2;
            glitchVerticalProbability = (int) (glitchProbability_v2 * 1.5f);
            logDebug("glitchProbability = " + glitchProbability);

            // For baseLength 640 at level 2: glitchDistanceXMin, glitchDistanceXRandom and
            // glitchStretchXMax are each 19, glitchBlockHeightMin is 6, glitchBlockHeightRandom is
            // about 128 and glitchDistanceYMax is 38.
            glitchDistanceXMin = (int) (baseLength * 0.03f);
            glitchDistanceXRandom = (int) (baseLength * 0.01f * (userDestructionLevel + 1));
            glitchStretchXMax = (int) (baseLength * 0.01f * (userDestructionLevel + 1));

            glitchBlockHeightMin = (int) (baseLength * 0.01f);
            glitchBlockHeightRandom = (int) (baseLength * (0.25 - userDestructionLevel * 0.025));

            glitchDistanceYMax = (int) (baseLength * 0.02f * (userDestructionLevel + 1));

            Bitmap processedImage = null;

            // If reading the stored picture fails, or the file is missing so decodeFile returns
            // null, the bundled default image is used instead.
            try {
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "processed_bitmap.jpg");
                processedImage = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (Exception ignored) { }

            if (processedImage == null )
                processedImage = BitmapFactory.decodeResource(resources, R.drawable.ani_selfie_destruct_image_default);

            bitmapSelfie = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);

            Canvas canvasSelfie = new Canvas(bitmapSelfie);
            Matrix matrix = new Matrix();

            float scale;

            // The picture's height is fitted to baseLength and the picture is centred, so a wide
            // picture is cropped at the sides. For example, a 1000x2000 picture at 640 gets scale
            // 0.32 and becomes 320 wide, leaving 160 transparent pixels on each side, which show
            // as black after draw clears the square.
            scale = (float) baseLength / processedImage.getHeight();

            matrix.postTranslate(-(processedImage.getWidth() >> 1), -(processedImage.getHeight() >> 1));
            matrix.postScale(scale, scale);
            matrix.postTranslate(baseLength >> 1, baseLength >> 1);
            canvasSelfie.drawBitmap(processedImage, matrix, paintUserBitmap);


            boolean smoothEdges = pref.getBoolean("ani_smooth_edges", true);
            paintBase.setFilterBitmap(smoothEdges);
            paintUserBitmap.setFilterBitmap(smoothEdges);


            // The preview always uses 4, which draw treats as never pausing.
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_keep_alive", 2);
            showPaused = pref.getBoolean("ani_show_paused", true);

            nextPauseTime = getNextPauseTime();

            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }


        /**
         * Sets up only the paints and the preferences handle; setConfiguration builds the bitmaps
         * later.
         */
        private AniSelfieDestructEngine() {
            super();

            opt.inMutable = true;

            pref = getApplicationContext().getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);

            paintText.setColor(Color.WHITE);
            paintText.setAlpha(255);
            paintText.setTextAlign(Paint.Align.CENTER);
        }



        /**
         * Draws one frame and schedules the next one; it runs from handler posts and also directly
         * from onSurfaceChanged.
         */
        private void draw() {

            if (!visible)
                return;

            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
                setConfiguration();

            boolean isPaused;

            // Computed before drawing, so the frame that crosses the deadline is still drawn, with
            // the paused label, but no next frame is posted.
            isPaused = userKeepAliveTime != 4
                    && SystemClock.elapsedRealtime() > nextPauseTime;

            Canvas canvas = holder.lockHardwareCanvas();

            // With no canvas, this frame is skipped and nothing is reposted; the next visibility
            // change or touch restarts the loop.
            if (canvas == null)
                return;

            canvas.save();

            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                // The square's side is scaled to the longer canvas side, so it covers the whole
                // surface and is cropped on the shorter side. For example, a 1080x2400 canvas at
                // 640 gives scale 3.75, a 2400-pixel square centred and cut to 1080 wide.
                float scale = (float) Math.max(canvasWidth, canvasHeight) / baseLength;

                oldCanvasWidth = canvasWidth;
                oldCanvasHeight = canvasHeight;

                baseMatrix.reset();

                baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);

                int canvasMaxLength = Math.max(canvasWidth, canvasHeight);
                paintText.setTextSize(canvasMaxLength * 0.02f);
                paintText.setShadowLayer(canvasMaxLength * 0.002f, 0f, 0f, Color.BLACK);
            }

            // Shifted strips leave gaps, so the previous frame is cleared first.
            canvasBase.drawColor(Color.BLACK);

            // Glitch pass: walks down the strips from the top until one ends past baseLength,
            // copying each strip from bitmapSelfie either in place or to a moved and resized
            // target.
            if (idleFrameCounter <= 0) {

                int y1 = 0;


                while (true) {

                    // The strip height is glitchBlockHeightMin plus a random amount below
                    // glitchBlockHeightRandom, about 6 to 133 pixels at 640 and level 2.
                    int y2 = y1 + glitchBlockHeightMin + random.nextInt(glitchBlockHeightRandom);

                    rectSource.set(0, y1, baseLength, y2);

                    // A roll of 3 or more keeps the strip in place; a roll of 0 to 2 glitches it.
                    if (random.nextInt(glitchProbability_v2) >= 3) {
                        rectTarget.set(0, y1, baseLength, y2);
                    } else {

                        // Each displacement is rolled on its own, and both dx and xDiff move the
                        // whole target sideways.
                        int dx = random.nextInt(glitchProbability_v2) < 3 ? (glitchDistanceXMin + random.nextInt(glitchDistanceXRandom)) * randomPlusMinus() : 0;
                        int xDiff = random.nextInt(glitchProbability_v2) < 3 ? random.nextInt(glitchStretchXMax) * randomPlusMinus() : 0;

                        int dy = random.nextInt(glitchVerticalProbability) < 3 ? random.nextInt(glitchDistanceYMax) * randomPlusMinus() : 0;
                        // yDiff takes the sign of dy and is zero when dy is; it lowers the top and
                        // raises the bottom by the same amount. drawBitmap fills the target rect,
                        // so a positive dy squashes the strip and a negative one stretches it.
                        int yDiff = random.nextInt(glitchProbability_v2) < 3 ? (int) (random.nextFloat() * dy * 0.5f) : 0;

                        rectTarget.set(dx + xDiff, y1 + dy + yDiff, baseLength + dx + xDiff, y2 + dy - yDiff);
                    }


                    canvasBase.drawBitmap(bitmapSelfie, rectSource, rectTarget, paintUserBitmap);

                    // The last strip may reach past the bottom, and the off-screen canvas clips
                    // it. After a full pass there is a 1 in 5 chance that 0 to 9 clean frames
                    // follow.
                    if (y2 > baseLength) {
                        if (random.nextInt(5) == 0)
                            idleFrameCounter = random.nextInt(10);
                        break;
                    }

                    y1 = y2;
                }
            } else {
                // Clean frame: the picture is drawn unchanged at the origin.
                canvasBase.drawBitmap(bitmapSelfie, 0, 0, paintUserBitmap);

                idleFrameCounter--;
            }


            canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

            if (isPaused && showPaused)
                canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);

            canvas.restore();

            try {
                holder.unlockCanvasAndPost(canvas);
            } catch (Exception ignored) { }

            // Clearing queued posts first keeps at most one frame pending, even when touches or
            // visibility changes have posted extra ones.
            handler.removeCallbacks(drawAnimation);

            if (!isPaused) {
                // A random delay of 20 to 79 ms gives the glitches an uneven rhythm.
                int frameTime = 20 + random.nextInt(60);
                handler.postDelayed(drawAnimation, frameTime);
            }
        }


        /**
         * Returns +1 or -1 with equal chance, giving each displacement a random direction.
         */
        int randomPlusMinus() {
            return random.nextBoolean() ? 1 : -1;
        }


        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // draw uses the stored holder; configuration waits for onSurfaceChanged.
            holder = surfaceHolder;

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
                // Showing the wallpaper restarts the keep-alive window, so a paused animation runs
                // again.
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

            // Every surface change rebuilds the configuration and draws a frame at once, before
            // the handler loop resumes.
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
            // The deadline is now plus the C.KEEP_ALIVE_TIME entry for the current setting.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }
    }

}

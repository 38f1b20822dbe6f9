/*
 * Runs an animated live wallpaper. Its engine draws three fading, shrinking copies of a dirt image
 * onto a square offscreen bitmap, copies the upper half into the lower half, lays a grave image on
 * top, and scales the result onto the screen about every 33 ms through a Handler loop.
 * setConfiguration loads the bitmaps and preferences, and draw reruns it whenever the
 * settings-changed timestamp from C differs from the stored one. Once the keep-alive deadline
 * passes, draw stops posting itself; a touch or becoming visible pushes the deadline forward and
 * restarts the loop.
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

public class AniMagnetic extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new AniMagneticEngine();
    }

    private class AniMagneticEngine extends Engine {
        /**
         * This is the target frame period: draw posts the next frame after FRAME_TIME minus the
         * time spent drawing.
         */
        final int FRAME_TIME = 33; //30.3fps   1000 ms / 30fps = 33 ms

        /**
         * These are in full 1280-pixel base coordinates; at low resolution they are halved, so 640
         * becomes 320 and 275 becomes 137 after the int cast of 137.5.
         */
        final int DIRT_CENTER_X_ORIGINAL = 640;
        final int DIRT_CENTER_Y_ORIGINAL = 275;
        final float DIRT_SCALE_START = 3;
        /**
         * Scale is this value plus dirtScaleStep times the frame counter, so each layer shrinks
         * from 2 at counter 0 toward 1 at the end of its cycle.
         */
        private final float DIRT_SCALE_FINISH = 2;

        Bitmap bitmapBase, bitmapDirt, bitmapGrave, bitmapTemp;
        Canvas canvasBase, canvasTemp;

        private int baseLength, baseLengthHalf;
        private int dirtWidth, dirtHeight, dirtWidthHalf, dirtHeightHalf, dirtCenterX, dirtCenterY;
        private int dirtFrameMax, userKeepAliveTime;
        private int[] alphaPaintDirt;
        /**
         * -1 never matches a real canvas size, so the first draw after a reset rebuilds baseMatrix
         * and the text size.
         */
        private int oldCanvasWidth = -1, oldCanvasHeight = -1;
        private float dirtScaleStep;
        private long nextPauseTime, lastTimeSettingsUpdate;
        private boolean showPaused, visible;
        private SurfaceHolder holder;
        private final Matrix matrix = new Matrix(), baseMatrix = new Matrix();
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG), paintDirt = new Paint(Paint.ANTI_ALIAS_FLAG), paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Each layer sits at a different phase of the same cycle, so the three layers pulse one
         * after another; setConfiguration overwrites these starting values.
         */
        private final int[] dirtFrameCounter = {30, 15, 0};
        private final int dirtCount = dirtFrameCounter.length;
        private final Runnable drawAnimation = this::draw;
        private final Resources resources = getResources();
        private final Handler handler = new Handler();
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private final SharedPreferences pref = getApplicationContext().getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);

        private AniMagneticEngine() {
            opt.inMutable = true;
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        private void setConfiguration() {
            float originalBaseScale;

            // The decoded bitmaps must match baseLength, so the low setting decodes at half size
            // with inSampleSize 2 to fit the 640-pixel base.
            if (pref.getInt("ani_resolution", 0) == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
                originalBaseScale = 1;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
                originalBaseScale = 0.5f;
            }
            baseLengthHalf = baseLength >> 1;

            // The base size may have changed, so the screen matrix must be recomputed on the next
            // draw.
            oldCanvasWidth = oldCanvasHeight = -1;

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            bitmapDirt = BitmapFactory.decodeResource(resources, R.drawable.ani_magnetic_dirt, opt);
            dirtWidth = bitmapDirt.getWidth();
            dirtHeight = bitmapDirt.getHeight();
            dirtWidthHalf = dirtWidth >> 1;
            dirtHeightHalf = dirtHeight >> 1;
            dirtCenterX = (int) (originalBaseScale * DIRT_CENTER_X_ORIGINAL);
            dirtCenterY = (int) (originalBaseScale * DIRT_CENTER_Y_ORIGINAL);

            bitmapTemp = Bitmap.createBitmap(baseLength, baseLengthHalf, Bitmap.Config.ARGB_8888);
            canvasTemp = new Canvas(bitmapTemp);

            bitmapGrave = BitmapFactory.decodeResource(resources, R.drawable.ani_magnetic_grave, opt);

            paintBase.setColor(Color.WHITE);

            // Stronger magnetic strength gives a shorter cycle; the dirt layers are staggered by one step
            final int dirtFrameStep = 50 - (pref.getInt("ani_magnetic_strength", 1) + 1) * 10;
            // With strength 1 the step is 30, the cycle is 180 frames, and the counters start at
            // 60, 30 and 0.
            dirtFrameMax = dirtFrameStep * 6;
            dirtFrameCounter[0] = dirtFrameStep * 2;
            dirtFrameCounter[1] = dirtFrameStep;
            dirtFrameCounter[2] = 0;
            alphaPaintDirt = new int[dirtFrameMax];
            for (int i = 0; i < dirtFrameMax; i++) {
                // Alpha follows half a sine wave over the cycle: 0 at frame 0, 255 at the midpoint
                // (frame 90 of 180), and fading toward 0 at the end.
                alphaPaintDirt[i] = (int)(255 * Math.sin(Math.toRadians((float) i / dirtFrameMax * 180)));
            }

            // Over one full cycle this step lowers the scale by exactly 1.
            dirtScaleStep = -1f / dirtFrameMax;

            final boolean smoothEdges = pref.getBoolean("ani_smooth_edges", true);
            paintBase.setFilterBitmap(smoothEdges);
            paintDirt.setFilterBitmap(smoothEdges);

            // In preview the index is forced to 4, which draw treats as never pausing;
            // getNextPauseTime below reads this new value.
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_keep_alive", 2);
            showPaused = pref.getBoolean("ani_show_paused", true);
            nextPauseTime = getNextPauseTime();

            // draw compares against this stamp to detect later settings changes.
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        private void draw() {
            if (visible) {
                if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) setConfiguration();

                final long timeDrawingStart = SystemClock.elapsedRealtime();
                // This is checked before drawing, so the final frame still shows the paused text
                // but is not followed by another post.
                final boolean keepAliveExpired = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;

                // When no canvas is available nothing is posted, and the loop waits for a
                // visibility change or a touch.
                final Canvas cScreen = holder.lockHardwareCanvas();

                if (cScreen != null) {
                    cScreen.save();

                    final int canvasWidth = cScreen.getWidth(), canvasHeight = cScreen.getHeight();

                    if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                        final int maxSide = Math.max(canvasWidth, canvasHeight);
                        float scale = (float) maxSide / baseLength;

                        oldCanvasWidth = canvasWidth;
                        oldCanvasHeight = canvasHeight;

                        baseMatrix.reset();
                        // The base centre is moved to the origin and scaled so that the base spans
                        // the longer screen side; for example, 1920x1080 with a 640 base gives
                        // scale 3 and centre (960, 810), three quarters of the way down in
                        // landscape.
                        baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                        baseMatrix.postScale(scale, scale);
                        if (canvasWidth > canvasHeight) {
                            baseMatrix.postTranslate(canvasWidth >> 1, (canvasHeight >> 2) * 3);
                        } else {
                            baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                        }
                        paintText.setTextSize(0.02f * maxSide);
                        paintText.setShadowLayer(0.002f * maxSide, 0, 0, Color.BLACK);
                    }

                    // Clearing every frame stops earlier dirt frames from leaving trails.
                    bitmapBase.eraseColor(Color.WHITE);

                    float scale;
                    for (int i = 0; i < dirtCount; i++) {
                        // With a 180-frame cycle and counter 60, scale is 2 - 60/180 ≈ 1.67.
                        scale = DIRT_SCALE_FINISH + dirtScaleStep * dirtFrameCounter[i];
                        matrix.reset();
                        matrix.postTranslate(-dirtWidthHalf, -dirtHeightHalf);
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(dirtCenterX, dirtCenterY);
                        // The alpha index uses the counter before it is incremented, and the
                        // counter stays within 0 to dirtFrameMax-1.
                        paintDirt.setAlpha(alphaPaintDirt[dirtFrameCounter[i]]);
                        canvasBase.drawBitmap(bitmapDirt, matrix, paintDirt);

                        if (++dirtFrameCounter[i] >= dirtFrameMax) dirtFrameCounter[i] = 0;
                    }

                    // Copy the base bitmap onto itself, shifted down by half its height
                    canvasBase.drawBitmap(bitmapBase, 0, baseLengthHalf, null);
                    // The grave is drawn last so it sits over both dirt halves.
                    canvasBase.drawBitmap(bitmapGrave, 0, 0, paintBase);

                    cScreen.drawBitmap(bitmapBase, baseMatrix, paintBase);

                    if (keepAliveExpired && showPaused) {
                        cScreen.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);
                    }

                    cScreen.restore();
                    try {
                        // If posting fails, that frame is dropped silently and scheduling goes on.
                        holder.unlockCanvasAndPost(cScreen);
                    } catch (final Exception ignored) {
                    }

                    final long timeSpentDrawing = SystemClock.elapsedRealtime() - timeDrawingStart;
                    long delay = 0;
                    // A negative elapsed time leaves the delay at 0, so the next frame is posted
                    // at once.
                    if (timeSpentDrawing >= 0) {
                        // For example, 10 ms spent drawing gives a 23 ms delay, and anything over
                        // 33 ms is clamped to 0.
                        delay = FRAME_TIME - timeSpentDrawing;
                        if (delay < 0) delay = 0;
                    }
                    // Removing pending posts first keeps at most one scheduled frame from this
                    // path.
                    handler.removeCallbacks(drawAnimation);
                    if (!keepAliveExpired) handler.postDelayed(drawAnimation, delay);
                }
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // draw needs the holder, and setConfiguration must load the bitmaps before the first
            // frame.
            holder = surfaceHolder;
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean val) {
            super.onVisibilityChanged(val);
            visible = val;
            if (visible) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder inputHolder, int format, int width, int height) {
            holder = inputHolder;
            setConfiguration();
            // Draws one frame at once after reloading, which also reschedules the loop while
            // visible.
            draw();
            super.onSurfaceChanged(inputHolder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder inputHolder) {
            super.onSurfaceDestroyed(inputHolder);
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(final MotionEvent event) {
            // A touch extends the keep-alive deadline and wakes a paused loop.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // The deadline is the current elapsed time plus the C.KEEP_ALIVE_TIME entry selected
            // by userKeepAliveTime.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }
    }
}

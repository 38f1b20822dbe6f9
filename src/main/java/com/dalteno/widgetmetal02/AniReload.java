/*
 * Runs a live wallpaper that draws three flame images growing up from the bottom of a square
 * off-screen bitmap, then scales that bitmap to cover the screen. setConfiguration reads the
 * shared preferences, loads the images and resets the timing. After that, draw posts itself on a
 * Handler about every 17 ms while the wallpaper is visible. Each flame slot has a frame counter
 * that sets both a vertical stretch and a sine-shaped alpha. When the counter wraps, the slot
 * picks a random image. Once the keep-alive deadline passes, draw stops reposting until a touch or
 * a return to visibility pushes the deadline forward.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniReload extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new AniReloadEngine();
    }

    private class AniReloadEngine extends Engine {
        private SurfaceHolder holder;

        private boolean visible;
        private boolean showPaused;
        private long nextPauseTime;
        /**
         * Index into C.KEEP_ALIVE_TIME. The value 4 turns pausing off in draw, and previews always
         * use 4.
         */
        private int userKeepAliveTime;

        private Bitmap bitmapBase, bitmapFlame1, bitmapFlame2, bitmapFlame3;
        private Canvas canvasBase;
        private int baseLength, flameLength;

        private int flameFrameMax;
        private float flameScaleStep;
        private final int FLAME_COUNT = 3;
        /**
         * Image shown by each flame slot: 0, 1 or 2 selects bitmapFlame1, bitmapFlame2 or
         * bitmapFlame3.
         */
        private final int[] flameSwitcher = new int[FLAME_COUNT];
        /**
         * Current frame of each slot, kept in [0, flameFrameMax). Slots start at different frames
         * so the flames stay staggered.
         */
        private final int[] flameFrameCounter = new int[FLAME_COUNT];
        final int FRAME_TIME = 17; //~60 FPS

        private final float FLAME_SCALE_START = 1.0f, FLAME_SCALE_FINISH = 3.0f;

        /**
         * Alpha for each frame index, precomputed so draw only looks it up.
         */
        private int[] alphaPaintFlame;

        private long lastTimeSettingsUpdate;

        /**
         * A value of -1 never matches a real size, so the next draw rebuilds baseMatrix and the
         * text size.
         */
        private int oldCanvasWidth = -1, oldCanvasHeight = -1;

        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private final Paint paintFlame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Random random = new Random();
        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        private final SharedPreferences pref;

        private final Runnable drawAnimation = this::draw;

        private final Resources resources = getResources();

        private final Handler handler = new Handler();

        private AniReloadEngine() {
            // Makes the decoded flame bitmaps mutable.
            opt.inMutable = true;
            pref = getApplicationContext().getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(255);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        private void setConfiguration() {
            // Resolution 1 decodes the images at full size onto a 1280 square. Any other value
            // halves the decode and uses a 640 square.
            if (pref.getInt("ani_resolution", 0) == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
            }
            // Each speed step removes 30 frames. The default of 2 gives 150 - 60 = 90 frames per
            // flame cycle.
            flameFrameMax = 150 - pref.getInt("ani_reload_speed", 2) * 30;
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);
            bitmapFlame1 = BitmapFactory.decodeResource(resources, R.drawable.ani_reload_flame1b, opt);
            bitmapFlame2 = BitmapFactory.decodeResource(resources, R.drawable.ani_reload_flame2b, opt);
            bitmapFlame3 = BitmapFactory.decodeResource(resources, R.drawable.ani_reload_flame3b, opt);
            flameLength = bitmapFlame1.getWidth();
            // The stretch goes from 1 to 3 over one cycle. With 90 frames each frame adds 2 / 90 ≈
            // 0.022.
            flameScaleStep = (FLAME_SCALE_FINISH - FLAME_SCALE_START) / flameFrameMax;
            for (int i = 0; i < FLAME_COUNT; i++) {
                // With 90 frames the slots start at 0, (int) 29.7 = 29 and (int) 59.4 = 59, so
                // each sits roughly a third of a cycle apart.
                flameFrameCounter[i] = (int) (flameFrameMax * i * 0.33f);
                flameSwitcher[i] = i;
            }
            alphaPaintFlame = new int[flameFrameMax];
            for (int i = 0 ; i < flameFrameMax; i++) {
                // Half a sine wave over the cycle. With 90 frames, frame 0 gives alpha 0 and frame
                // 45 gives sin 90° × 192 = 192, so each flame fades in and then fades out.
                alphaPaintFlame[i] = (int)(Math.sin(Math.toRadians(180.0f * ((float)i/flameFrameMax))) * 192.0);
            }
            boolean smoothEdges = pref.getBoolean("ani_smooth_edges", true);
            paintFlame.setFilterBitmap(smoothEdges);
            paintBase.setFilterBitmap(smoothEdges);

            // Previews never pause.
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_keep_alive", 2);
            showPaused = pref.getBoolean("ani_show_paused", true);
            nextPauseTime = getNextPauseTime();
            // Stores the settings timestamp so draw can detect later changes.
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
            Log.d("dani", "configured..");
        }

        private void draw() {
            if (visible) {
                // A changed timestamp means the settings were edited, so the configuration is
                // reloaded before this frame.
                if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                    setConfiguration();
                }

                long millisFirst = SystemClock.elapsedRealtime();

                // Computed before drawing so that this same frame can show the paused label and
                // also skip the repost.
                boolean pauseAnimation = (userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime);

                Canvas canvas = holder.lockHardwareCanvas();
                if (canvas != null) {
                    canvas.save();

                    int width = canvas.getWidth();
                    int height = canvas.getHeight();

                    if (width != oldCanvasWidth || height != oldCanvasHeight) {
                        float scale;
                        // The larger side sets the scale so the square covers the screen. For
                        // 1080x1920 with a base of 640, scale = 1920 / 640 = 3.
                        scale = (float) Math.max(width, height) / baseLength;
                        oldCanvasWidth = width;
                        oldCanvasHeight = height;
                        baseMatrix.reset();
                        // Moves the square's centre to the origin so that the scaling and the last
                        // translate place it by its centre.
                        baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                        baseMatrix.postScale(scale, scale);
                        // In landscape the centre sits at the top edge, so only the lower half of
                        // the square, where the flames are, falls on screen. In portrait it sits
                        // at the middle of the screen.
                        if (width > height) {
                            baseMatrix.postTranslate(width >> 1, 0);
                        } else {
                            baseMatrix.postTranslate(width >> 1, height >> 1);

                        }
                        int largerSide = Math.max(width, height);
                        paintText.setTextSize(0.02f * largerSide);
                        paintText.setShadowLayer(0.002f * largerSide, 0, 0, Color.BLACK);
                    }

                    // Clearing first stops the flames of earlier frames from building up in the
                    // buffer.
                    bitmapBase.eraseColor(Color.BLACK);
                    for (int i = 0; i < FLAME_COUNT; i++) {
                        float scale = FLAME_SCALE_START + flameFrameCounter[i] * flameScaleStep;
                        matrix.reset();
                        // Shifting up by flameLength puts the image above y = 0, so the vertical
                        // scale stretches it upward. The last translate then drops it to the
                        // bottom of the base.
                        matrix.postTranslate(0, -flameLength);
                        matrix.postScale(1.0f, scale);
                        matrix.postTranslate(0, baseLength);
                        paintFlame.setAlpha(alphaPaintFlame[flameFrameCounter[i]]);
                        canvasBase.drawBitmap(flameSwitcher[i] == 0 ? bitmapFlame1 :
                                (flameSwitcher[i] == 1 ? bitmapFlame2 : bitmapFlame3),
                                matrix, paintFlame);
                        // On wrap the slot restarts at the smallest stretch and zero alpha,
                        // showing a randomly chosen image.
                        if (++flameFrameCounter[i] >= flameFrameMax) {
                            flameFrameCounter[i] = 0;
                            flameSwitcher[i] = random.nextInt(FLAME_COUNT);
                        }
                    }

                    canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

                    if (pauseAnimation && showPaused) {
                        canvas.drawText("P A U S E D", width >> 1, height >> 1, paintText);
                    }
                    canvas.restore();
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception ignore) {
                    }

                    long postTime = 0;
                    long time = SystemClock.elapsedRealtime() - millisFirst;
                    // The elapsed time is taken from FRAME_TIME. A draw of 5 ms waits 12 ms, and
                    // one of 20 ms posts at once. A negative elapsed time leaves the delay at 0.
                    if (time >= 0) {
                        time = FRAME_TIME - time;
                        postTime = time < 0 ? 0 : time;
                    }
                    // Removing any pending run first keeps a single draw loop, even when a touch
                    // or visibility change has also posted one.
                    handler.removeCallbacks(drawAnimation);
                    // Once paused, nothing reposts, so the loop stops until onTouchEvent or
                    // onVisibilityChanged posts again.
                    if (!pauseAnimation) {
                        handler.postDelayed(drawAnimation, postTime);
                    }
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
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visibleOnScreen) {
            super.onVisibilityChanged(visibleOnScreen);
            visible = visibleOnScreen;
            if (visibleOnScreen) {
                // Becoming visible grants a fresh keep-alive period and restarts the loop.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            holder = surfaceHolder;
            // A new surface may change the preferences' effect and the canvas size, so the
            // configuration is reloaded and one frame is drawn at once.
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
            // Touching pushes the pause deadline forward and restarts a paused loop.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }
    }
}

/*
 * Runs a live wallpaper that hands all image work to a ParallaxEngine. initialize reads the
 * preferences, decodes two layers at full or half size and sets up the engine's matrices. It runs
 * again from draw whenever the settings timestamp changes. Outside preview, frames are drawn only
 * in response to offset changes, redraw requests and visibility. In preview, a self-reposting
 * runnable animates the x offset and draws about every 33 ms.
 */
package com.dalteno.widgetmetal02;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class AniScreaming extends WallpaperService {
    public static final int MOVEMENT_DEFAULT = 2;

    @Override
    public Engine onCreateEngine() {
        return new AniScreamingEngine();
    }

    private class AniScreamingEngine extends Engine {
        private SurfaceHolder holder;

        private boolean visible;
        ParallaxEngine pe = new ParallaxEngine();

        private static final int FRAME_TIME = 33;

        private long lastTimeSettingsUpdate;

        /**
         * Set while a frame is drawing, so a nested draw call returns at once.
         */
        private volatile boolean onDraw = false;

        private Handler handlerPreview = new Handler();

        /**
         * Each pass animates the offset, draws, and then reposts itself with the rest of the 33 ms
         * frame. A 10 ms draw waits 23 ms.
         */
        Runnable drawPreviewAnimation = new Runnable() {
            @Override
            public void run() {
                long millisFirst = SystemClock.elapsedRealtime();
                pe.animateXOffset();
                draw();
                long time = 0;
                long ts = SystemClock.elapsedRealtime() - millisFirst;
                if (ts >= 0) {
                    ts = FRAME_TIME - ts;
                    time = (ts < 0) ? 0 : ts;
                }
                // Clearing the queue before posting keeps only one pending pass, even though
                // initialize calls run again whenever the settings change.
                handlerPreview.removeCallbacksAndMessages(null);
                handlerPreview.postDelayed(this, time);
            }
        };

        private final SharedPreferences pref = getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);
        private final Resources resources = getResources();

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            pe.setPreviewMode(isPreview());
            holder = surfaceHolder;
            initialize();
        }

        private void initialize() {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            int baseLength;
            float scale;
            // Resolution 1 decodes at full size on a 1280 buffer. Otherwise images decode at half
            // size on a 640 buffer.
            boolean highResolution = pref.getInt("ani_resolution", 0) == 1;
            boolean smoothEdges = pref.getBoolean("ani_smooth_edges", true);
            if (highResolution) {
                opt.inSampleSize = 1;
                scale = 1.0f;
                baseLength = 1280;
            } else {
                opt.inSampleSize = 2;
                scale = 0.5f;
                baseLength = 640;
            }
            pe.createBufferBitmap(baseLength);
            pe.setBackgroundColor(Color.BLACK);
            pe.setMovement(pref.getInt("ani_screaming_movement", MOVEMENT_DEFAULT));
            pe.addLayer(BitmapFactory.decodeResource(resources, R.drawable.ani_screaming_top, opt),
                    0, 0, 850, 110, 20, 0, false, 0, smoothEdges ? pe.QUALITY_MEDIUM : pe.QUALITY_IGNORE);
            pe.addLayer(BitmapFactory.decodeResource(resources, R.drawable.ani_screaming_bottom, opt),
                    0, 0, 0, 250, 20, 0, false, -0.4f, smoothEdges ? pe.QUALITY_MEDIUM : pe.QUALITY_IGNORE);
            // The scale follows the sample size: 0.5 when the images were decoded at half size.
            pe.finishAddLayer(scale);
            pe.calculateBaseMatrix();
            // Starts the preview loop. When reached from draw, the nested draw is skipped because
            // onDraw is still true.
            if (isPreview()) {
                drawPreviewAnimation.run();
            }
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        private void draw() {
            if (visible && !onDraw) {
                onDraw = true;
                // The configuration is reloaded inside the guarded section, so a draw from the
                // preview runnable cannot start midway.
                if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                    initialize();
                }
                Canvas canvas = holder.lockHardwareCanvas();
                if (canvas != null) {
                    canvas.save();
                    pe.draw(canvas);
                    canvas.restore();
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception ignore) {
                    }
                }
                onDraw = false;
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // The touch is passed to the engine only.
            pe.surfaceTouched();
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            draw();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handlerPreview.removeCallbacksAndMessages(null);
            handlerPreview = null;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // The engine gets the new size and then recomputes its base matrix for the new
            // surface.
            pe.previewSurfaceChanged(width, height);
            pe.calculateBaseMatrix();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Each launcher scroll passes the new offsets to the engine and redraws at once.
            pe.setOffset(xOffset, yOffset);
            draw();
        }

        @Override
        public void onVisibilityChanged(boolean visibleOnScreen) {
            super.onVisibilityChanged(visibleOnScreen);
            visible = visibleOnScreen;
            if (visibleOnScreen) {
                draw();
            }
        }

    }
}

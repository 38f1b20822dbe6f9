/*
 * Animates a live wallpaper in which a logo, sliced into horizontal strips that randomly jump
 * sideways with faint cyan and magenta copies, swings, slides and zooms over a background that
 * jumps to a random offset each frame. The engine reads its settings from SharedPreferences in
 * setConfiguration, which decodes the bitmaps and sizes the offscreen buffers. Then draw renders
 * each frame into a square buffer and scales that onto the surface. draw reposts itself on a
 * Handler about every 33 ms until the surface is hidden or the keep-alive deadline passes.
 * Becoming visible or a touch resets that deadline and restarts the loop, and setConfiguration
 * must run before the first draw.
 */
package com.dalteno.widgetmetal02;

import android.content.Context;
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * Wallpaper service whose only job is to hand the system a new glitch-logo engine for each
 * wallpaper instance it asks for.
 */
public class AniGlitchLogo extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new AniGlitchLogoEngine();
    }

    /**
     * Writes a debug message under the "MTLC" tag, prefixed so this wallpaper's lines can be told
     * apart in the log.
     */
    void d(String mess) {
        Log.d("MTLC", "[ANI GLITCH LOGO] " + mess);
    }

    /**
     * Holds all drawing state for one wallpaper instance; every field below is touched only from
     * draw, the lifecycle callbacks and setConfiguration.
     */
    private class AniGlitchLogoEngine extends Engine {

        final int LOGO_CENTER_Y_ORIGINAL = 80;
        final int LOGO_GLITCH_SHIFT_ORIGINAL = 80;
        final int LOGO_CYAN_SHIFT_ORIGINAL = -8;
        final int LOGO_MAGENTA_SHIFT_ORIGINAL = 8;
        /**
         * Background is drawn at twice its decoded size, so a random crop of the base square can
         * be taken from it each frame.
         */
        private final int BACKGROUND_SCALE = 2;
        /**
         * The logo height is split into this many equal strips, and glitches move strips in runs
         * of 1 to CHUNK.
         */
        private final int SECTIONS = 30;
        final int CHUNK = 3;
        /**
         * Target frame period in milliseconds, about 30 frames per second.
         */
        final int FRAME_TIME = 33;
        final float LOGO_SCALE_MIN = 1.25f;

        private final Random random = new Random();
        private final BitmapFactory.Options opt = new BitmapFactory.Options();

        private Bitmap bitmapBase, bitmapTemp, bitmapBackground, bitmapLogoBlack, bitmapLogoCyan, bitmapLogoMagenta;
        private Canvas canvasBase, canvasTemp;
        private int oldCanvasWidth = -1, oldCanvasHeight = -1;

        private boolean visible;
        private int baseLength, baseLengthHalf;
        private int backgroundSlipMaxX, backgroundSlipMaxY;
        private long nextPauseTime, lastTimeSettingsUpdate;
        private int userKeepAliveTime;
        private int logoCenterY, logoWidthHalf;
        private int glitchShiftHalf;
        private float slipXAngle, scaleAngle, rotationAngle;
        private int logoScaleDeltaMax;
        private int logoCyanShift, logoMagentaShift, glitchFrequency, glitchShift;
        private boolean showPaused;
        private int logoWidth, logoSectionHeight, cameraSlipX;

        private final Paint paintLogo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        private final Rect rectSource = new Rect();
        private final Rect rectTarget = new Rect();

        private final Runnable drawAnimation = this::draw;

        private final Resources resources;
        private final Handler handler;
        private final SharedPreferences pref;
        private SurfaceHolder holder;

        /**
         * Random start angles give each engine its own starting rotation and zoom. Mutable
         * decoding is set once here because every decode in setConfiguration reuses opt.
         */
        private AniGlitchLogoEngine() {
            this.resources = getResources();
            this.handler = new Handler();

            opt.inMutable = true;
            pref = getApplicationContext().getSharedPreferences("metalwidget02_v2.9", Context.MODE_PRIVATE);

            scaleAngle = random.nextFloat() * 360.0f;
            rotationAngle = random.nextFloat() * 360.0f;

            paintText.setColor(Color.WHITE);
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Rebuilds everything that depends on settings. It is called at creation, on each surface
         * change, and from draw whenever the value read from C no longer matches
         * lastTimeSettingsUpdate.
         */
        private void setConfiguration() {

            float itemScale;

            if (pref.getInt("ani_resolution", 0) == 1) {    // High res.
                opt.inSampleSize = 1;
                baseLength = 1280;
                itemScale = 1f;
            } else {                                            // Low res.
                // Decoding at half size matches itemScale 0.5, so shifts written for 1280-pixel
                // art still line up on the 640 base.
                opt.inSampleSize = 2;
                baseLength = 640;
                itemScale = 0.5f;
            }

            // Forcing the stored size to -1 makes the next draw rebuild baseMatrix for the new
            // base length.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            // glitchShift gets a provisional value here and is overwritten below from the
            // magnitude setting; only logoCenterY keeps this value (40 in low res, 80 in high).
            logoCenterY = glitchShift = (int) (itemScale * LOGO_CENTER_Y_ORIGINAL);
            logoCyanShift = (int) (itemScale * LOGO_CYAN_SHIFT_ORIGINAL);
            logoMagentaShift = (int) (itemScale * LOGO_MAGENTA_SHIFT_ORIGINAL);

            baseLengthHalf = baseLength / 2;
            glitchShiftHalf = glitchShift / 2;

            bitmapLogoBlack = BitmapFactory.decodeResource(resources, R.drawable.ani_glitch_logo_black, opt);
            bitmapLogoCyan = BitmapFactory.decodeResource(resources, R.drawable.ani_glitch_logo_cyan, opt);
            bitmapLogoMagenta = BitmapFactory.decodeResource(resources, R.drawable.ani_glitch_logo_magenta, opt);

            logoWidthHalf = (logoWidth = bitmapLogoBlack.getWidth()) / 2;
            cameraSlipX = logoWidth / 4;
            // Integer division, so up to SECTIONS-1 pixel rows at the logo bottom fall outside
            // every glitch strip.
            logoSectionHeight = bitmapLogoBlack.getHeight() / SECTIONS;

            bitmapTemp = Bitmap.createBitmap(logoWidth, bitmapLogoBlack.getHeight(), Bitmap.Config.ARGB_8888);
            canvasTemp = new Canvas(bitmapTemp);

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_glitch_logo_background, opt);

            // Range of random offsets for the enlarged background. With a 400-pixel-wide decode
            // and a 640 base, 400*2-640 = 160, so x offsets fall in 0..159.
            backgroundSlipMaxX = bitmapBackground.getWidth() * BACKGROUND_SCALE - baseLength;
            backgroundSlipMaxY = bitmapBackground.getHeight() * BACKGROUND_SCALE - baseLength;

            // The value is a one-in-N chance per frame of drawing a glitched logo; 10 gives about
            // three glitched frames a second at 30 fps.
            switch (pref.getInt("ani_glitch_logo_frequency", 1)) {
                case 1:
                    glitchFrequency = 10;
                    break; // Periodic
                case 2:
                    glitchFrequency = 2;
                    break;  // Often
                case 3:
                    glitchFrequency = 1;
                    break;   // Very often
                default:
                    glitchFrequency = 40; // Rare
                    break;
            }

            // Magnitude m gives glitchShift = itemScale*20*(m+1). In low res with m = 2, that is
            // 0.5*20*3 = 30 and half is 15, so strip shifts fall in -15..14.
            glitchShiftHalf = (glitchShift = (int) (itemScale * 20 * (pref.getInt("ani_glitch_logo_magnitude", 0) + 1))) / 2;

            logoScaleDeltaMax = pref.getInt("ani_glitch_logo_zoom", 1);

            final boolean smoothEdges = pref.getBoolean("ani_smooth_edges", true);
            paintLogo.setFilterBitmap(smoothEdges);
            paintBase.setFilterBitmap(smoothEdges);

            // Level 4 turns pausing off in draw, so previews always animate.
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_keep_alive", 2);
            showPaused = pref.getBoolean("ani_show_paused", true);

            nextPauseTime = getNextPauseTime();
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * Renders one frame and schedules the next. Order matters: the logo is built in
         * bitmapTemp, the background and transformed logo go onto bitmapBase, then bitmapBase is
         * scaled onto the surface.
         */
        private void draw() {

            if (!visible) return;

            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                setConfiguration();
            }

            final long startTime = SystemClock.elapsedRealtime();
            float zoomScale, cameraSlipXOffset, rotation;
            boolean randomStretch;
            int randomVolume, randomShiftX, randomShiftY, drawTop, drawBottom;

            // Decided before drawing, so the frame that passes the deadline is still shown (with
            // the label if enabled) but is not rescheduled.
            final boolean doPause = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;

            Canvas canvas = holder.lockHardwareCanvas();

            // With no canvas, nothing is drawn and no next frame is posted; the loop resumes on
            // the next visibility change, surface change or touch.
            if (canvas != null) {

                canvas.save();

                final int viewW = canvas.getWidth(), viewH = canvas.getHeight();

                // The base square is scaled by the longer view side and centred, so it covers the
                // whole view and crops the shorter side. For a 1080x2400 view and a 640 base, the
                // scale is 2400/640 = 3.75.
                if (viewW != oldCanvasWidth || viewH != oldCanvasHeight) {
                    float baseScale = Math.max(viewW, viewH) / (float) baseLength;
                    oldCanvasWidth = viewW;
                    oldCanvasHeight = viewH;

                    baseMatrix.reset();
                    baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                    baseMatrix.postScale(baseScale, baseScale);
                    baseMatrix.postTranslate(viewW >> 1, viewH >> 1);

                    float maxDimension = Math.max(viewW, viewH);
                    paintText.setTextSize(0.02f * maxDimension);
                    paintText.setShadowLayer(0.002f * maxDimension, 0f, 0f, Color.BLACK);
                }

                // Draw logo.
                bitmapTemp.eraseColor(Color.TRANSPARENT);
                // Glitched frame: strips of 1 to 3 sections are copied one by one. One strip in
                // three is displaced, and its right edge moves by a second random value, so it is
                // also stretched or squeezed.
                if (random.nextInt(glitchFrequency) == 0) {
                    for (int i = 0; i < SECTIONS; ) {
                        randomVolume = random.nextInt(CHUNK) + 1;
                        randomStretch = random.nextInt(3) == 0;
                        randomShiftX = randomStretch ? random.nextInt(glitchShift) - glitchShiftHalf : 0;
                        randomShiftY = randomStretch ? random.nextInt(glitchShift) - glitchShiftHalf : 0;
                        drawTop = i * logoSectionHeight;
                        // Advancing i by the strip size means the last strip may run past
                        // SECTIONS, for example 29 + 3 = 32.
                        i += randomVolume;
                        drawBottom = i * logoSectionHeight;

                        if (randomStretch) {
                            // Cyan and magenta copies are drawn at alpha 100 before the black
                            // strip. Alpha is restored to 255 because paintLogo is shared with the
                            // other logo draws.
                            paintLogo.setAlpha(100);

                            rectSource.set(0, drawTop, logoWidth, drawBottom);
                            rectTarget.set(randomShiftX + logoCyanShift, drawTop, logoWidth + randomShiftY + logoCyanShift, drawBottom);
                            canvasTemp.drawBitmap(bitmapLogoCyan, rectSource, rectTarget, paintLogo);

                            rectSource.set(0, drawTop, logoWidth, drawBottom);
                            rectTarget.set(randomShiftX + logoMagentaShift, drawTop, logoWidth + randomShiftY + logoMagentaShift, drawBottom);
                            canvasTemp.drawBitmap(bitmapLogoMagenta, rectSource, rectTarget, paintLogo);

                            paintLogo.setAlpha(255);
                        }

                        rectSource.set(0, drawTop, logoWidth, drawBottom);
                        rectTarget.set(randomShiftX, drawTop, logoWidth + randomShiftY, drawBottom);
                        canvasTemp.drawBitmap(bitmapLogoBlack, rectSource, rectTarget, paintLogo);
                    }
                } else {
                    // Unglitched frame: the whole black logo is drawn once, with no colour copies.
                    canvasTemp.drawBitmap(bitmapLogoBlack, 0, 0, paintLogo);
                }

                // Draw scene.
                matrix.reset();
                matrix.postScale(BACKGROUND_SCALE, BACKGROUND_SCALE);
                // A random offset in 0..max-1 keeps the doubled background covering the entire
                // base square, so bitmapBase needs no clearing between frames.
                matrix.postTranslate(-random.nextInt(backgroundSlipMaxX), -random.nextInt(backgroundSlipMaxY));
                canvasBase.drawBitmap(bitmapBackground, matrix, null);

                // Rotation swings between -60 and +60 degrees. At 0.25 degrees per frame a full
                // swing takes 1440 frames, about 48 seconds.
                rotation = 60.0f * (float) (Math.sin(Math.toRadians(rotationAngle)));

                cameraSlipXOffset = cameraSlipX * ((float) Math.cos(Math.toRadians(slipXAngle)));

                // zoomScale runs from 0 to logoScaleDeltaMax, so with a zoom setting of 1 the logo
                // scale moves between 1.25 and 2.25.
                zoomScale = (float) ((Math.sin(Math.toRadians(scaleAngle)) + 1) / 2) * logoScaleDeltaMax;

                matrix.reset();
                // Moves the logo pivot (horizontal centre plus slide, logoCenterY) to the origin,
                // so scaling and rotation happen about it before the result is centred on the base
                // square.
                matrix.postTranslate(-logoWidthHalf + cameraSlipXOffset, -logoCenterY);
                matrix.postScale(zoomScale + LOGO_SCALE_MIN, zoomScale + LOGO_SCALE_MIN);
                matrix.postRotate(rotation);
                matrix.postTranslate(baseLengthHalf, baseLengthHalf);
                canvasBase.drawBitmap(bitmapTemp, matrix, paintLogo);

                // Angles wrap at 360 so the floats stay small and keep their precision over long
                // runs.
                rotationAngle += 0.25f;
                rotationAngle %= 360.0;

                slipXAngle += 0.5f;
                slipXAngle %= 360.0;

                scaleAngle += 0.2f;
                scaleAngle %= 360.0;

                // Scale scene to the surface.
                canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

                // Show "Paused" text.
                if (doPause && showPaused)
                    canvas.drawText("P A U S E D", viewW >> 1, viewH >> 1, paintText);

                canvas.restore();

                // Any exception from posting the frame is ignored so that scheduling below still
                // runs.
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception ig) {
                }

                // The delay subtracts this frame's work time and is clamped at zero. 20 ms of work
                // gives a 13 ms delay, and 40 ms posts at once.
                final long finishTime = SystemClock.elapsedRealtime() - startTime;
                final long nextFrameTime = FRAME_TIME - finishTime;

                // Touch and visibility also post draw, so clearing pending posts first keeps at
                // most one queued frame.
                handler.removeCallbacks(drawAnimation);
                if (!doPause) handler.postDelayed(drawAnimation, nextFrameTime >= 0 ? nextFrameTime : 0);
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // The holder is stored before configuration because draw locks its canvas.
            super.onCreate(this.holder = surfaceHolder);
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {
            super.onVisibilityChanged(isVisible);
            visible = isVisible;
            if (isVisible) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int f, int w, int h) {
            // Reconfigures and draws at once, so the new size gets a frame without waiting for the
            // timer.
            this.holder = surfaceHolder;
            setConfiguration();
            draw();
            super.onSurfaceChanged(surfaceHolder, f, w, h);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch pushes the pause deadline forward and restarts a loop that a pause may have
            // stopped.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        /**
         * Deadline measured on the same elapsedRealtime clock that draw compares against, offset
         * by the keep-alive entry chosen by userKeepAliveTime.
         */
        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }
    }
}

/*
 * Draws a growing prefix of a seven-letter word in white on a black square bitmap, scales that
 * square to cover the wallpaper surface and posts it as one frame. Each draw call schedules the
 * next one for the moment the next letter is due, so the handler runs only one frame per letter.
 * The loop stops when the wallpaper is hidden or the keep-alive time has passed, and a touch or a
 * return to visibility starts it again. Settings come from shared preferences in setConfiguration,
 * which runs again whenever C's settings-changed stamp differs from the one it last stored.
 */
package com.dalteno.widgetmetal02;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Live wallpaper that spells out NOTHING in white on black, one more letter each time the delay
 * passes, then starts over.
 */
public class AniNothing extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new AniNothingEngine();
    }

    private class AniNothingEngine extends Engine {
        private static final String WORD = "NOTHING";

        private final SharedPreferences pref = getApplicationContext().getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);
        private final Handler handler = new Handler();
        /**
         * Kept as one field so that removeCallbacks matches the very instance that was posted; a
         * fresh method reference on each call would be a new object and would never be removed.
         */
        private final Runnable drawAnimation = this::draw;
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintWord = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix baseMatrix = new Matrix();

        private SurfaceHolder holder;
        private Bitmap bitmapBase;
        private Canvas canvasBase;
        private int baseLength;
        /**
         * -1 never equals a real size, so the first draw after setConfiguration always rebuilds
         * the matrix for the new base length.
         */
        private int oldCanvasWidth = -1, oldCanvasHeight = -1;
        private long letterDelay, timeStart;
        private int userKeepAliveTime;
        private long nextPauseTime, lastTimeSettingsUpdate;
        private boolean showPaused, visible;

        /**
         * The pause label is white at alpha 220 of 255 and centred, so the x passed to drawText is
         * the middle of the label.
         */
        private AniNothingEngine() {
            paintWord.setColor(Color.WHITE);
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Rebuilds the bitmap at 640 or 1280 px, where ani_resolution 1 picks 1280, and reads
         * every animation setting. Resetting timeStart starts the word again at one letter after
         * each reload.
         */
        private void setConfiguration() {
            baseLength = pref.getInt("ani_resolution", 0) == 1 ? 1280 : 640;
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            // Delay steps 0-4 give 0.5 to 2.5 s a letter; the default 2 gives 1.5 s.
            letterDelay = 500L * (pref.getInt("ani_nothing_delay", 2) + 1);
            // Size steps 0-4 give 2.5% to 12.5% of the base; the default 3 gives 10%. The whole
            // word then fits the part of the square that a portrait screen shows.
            paintWord.setTextSize(baseLength * 0.025f * (pref.getInt("ani_nothing_font_size", 3) + 1));
            timeStart = SystemClock.elapsedRealtime();

            paintBase.setFilterBitmap(pref.getBoolean("ani_smooth_edges", true));

            // Index 4 never pauses; the preview always uses it.
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_keep_alive", 2);
            showPaused = pref.getBoolean("ani_show_paused", true);
            // Must follow the line above, because getNextPauseTime indexes the keep-alive table
            // with userKeepAliveTime.
            nextPauseTime = getNextPauseTime();
            // Stored so that draw reloads only when the stamp moves again.
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * Returns without scheduling a frame while the wallpaper is hidden, so the loop waits for
         * onVisibilityChanged to post it again.
         */
        private void draw() {
            if (!visible) return;
            // Reloads before paused is computed, because a reload can change the keep-alive index.
            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) setConfiguration();

            // Index 4 maps to 0 ms, so without the first test it would pause at once. With the
            // default index 2, the loop pauses 60 000 ms after the last touch or return to
            // visibility.
            boolean paused = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;
            Canvas canvas = holder.lockHardwareCanvas();
            // With no canvas, no frame is drawn and none is scheduled.
            if (canvas == null) return;
            canvas.save();

            int canvasWidth = canvas.getWidth(), canvasHeight = canvas.getHeight();
            // Example: a 1080x2400 canvas with base 640 gives scale 3.75. The square becomes 2400
            // px wide, centred at (540, 1200), so only its middle 288 base pixels across are on
            // screen. The pause label size becomes 48 px.
            if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                int maxSide = Math.max(canvasWidth, canvasHeight);
                float scale = (float) maxSide / baseLength;
                oldCanvasWidth = canvasWidth;
                oldCanvasHeight = canvasHeight;
                baseMatrix.reset();
                baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                paintText.setTextSize(0.02f * maxSide);
                paintText.setShadowLayer(0.002f * maxSide, 0, 0, Color.BLACK);
            }

            // The letters stand where they stand in the whole word, so each new one is added on
            // the right of the others.
            long elapsed = SystemClock.elapsedRealtime() - timeStart;
            // Example: with a delay of 1500 ms, elapsed 10 000 gives 6 % 7 + 1 = 7 letters, the
            // whole word, and elapsed 10 500 gives 7 % 7 + 1 = 1 letter.
            int letters = (int) (elapsed / letterDelay % WORD.length()) + 1;
            // The whole square is cleared, because a shorter prefix must not leave the letters of
            // the previous frame behind.
            bitmapBase.eraseColor(Color.BLACK);
            float x = (baseLength - paintWord.measureText(WORD)) / 2;
            // ascent is negative, so this baseline puts the middle of the text's height at the
            // centre of the square.
            float y = (baseLength - paintWord.ascent() - paintWord.descent()) / 2;
            canvasBase.drawText(WORD, 0, letters, x, y, paintWord);
            canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

            // A paused loop schedules nothing more, so this labelled frame stays up until a touch
            // or a visibility change.
            if (paused && showPaused) canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);
            canvas.restore();
            try {
                holder.unlockCanvasAndPost(canvas);
            } catch (Exception ignored) {
            }

            // The next frame comes when the next letter is due.
            handler.removeCallbacks(drawAnimation);
            // Example: delay 1500 and elapsed 10 000 leave 10 000 % 1500 = 1000, so the next frame
            // comes in 500 ms, at the change to one letter. The removeCallbacks just above keeps a
            // touch or visibility post from starting a second chain.
            if (!paused) handler.postDelayed(drawAnimation, letterDelay - elapsed % letterDelay);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Stored before setConfiguration and before any draw, since draw locks its canvas
            // through holder.
            holder = surfaceHolder;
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
                // Becoming visible opens a fresh keep-alive window and draws at once.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            // Reloading here resets the bitmap, the timing and the stored canvas size before the
            // immediate draw. That draw does nothing while visible is still false.
            setConfiguration();
            draw();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch restarts the keep-alive window and resumes a paused loop.
            nextPauseTime = getNextPauseTime();
            // Draws now even if the loop is running; draw drops the pending frame before it
            // schedules its own.
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // ani_keep_alive must be 0 to 4, the indexes of KEEP_ALIVE_TIME. Index 1, for example,
            // pauses 30 000 ms from now.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }
    }
}

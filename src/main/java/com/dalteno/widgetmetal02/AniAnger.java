/*
 * Animates a live wallpaper scene: a randomly pulsing background, a rope stretched by a random
 * amount and a hand jittering at a random offset. Each frame is drawn into an off-screen square
 * bitmap, which is then scaled onto the screen. setConfiguration reads resolution, anger level,
 * smoothing and pause settings from shared preferences, and reruns whenever
 * C.getTimeLiveWallpaperSettingsChanged() returns a new value. draw reschedules itself through a
 * Handler until the pause time passes; touches and becoming visible push the pause time forward
 * and restart the loop.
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

public class AniAnger extends WallpaperService
{

    @Override
    public Engine onCreateEngine()
    {
        return new AniAngerEngine();
    }

    private class AniAngerEngine extends Engine
    {

        private final Resources resources;
        private final SharedPreferences pref;
        private final Handler handler;
        private SurfaceHolder holder;
        /**
         * Target frame period in milliseconds. draw subtracts its own drawing time from it, so 67
         * ms gives about 15 frames per second.
         */
        final int FRAME_TIME = 67;

        /**
         * A single shared Runnable, so removeCallbacks can cancel every pending frame from any
         * path.
         */
        private final Runnable drawAnimation = this::draw;

        private int baseLength, baseLengthHalf;
        private BitmapFactory.Options opt = new BitmapFactory.Options();
        private Bitmap bitmapBase, bitmapAngerBackground, bitmapAngerRope, bitmapAngerHand;
        private Canvas canvasBase;
        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        /**
         * -1 forces the screen matrix to be rebuilt on the next frame.
         */
        private int oldCanvasWidth = -1, oldCanvasHeight = -1;

        private float backgroundScaleFactor = 0.15f;
        private int handSourceLength, handMovementDistance;

        private final Random random = new Random();
        private final Paint paintAllPurpose = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect rectSource = new Rect(), rectTarget = new Rect();

        private int userKeepAliveTime;
        private long nextPauseTime, lastTimeSettingsUpdate;
        private boolean showPaused, visible;

        private AniAngerEngine(){
            resources = getResources();
            handler = new Handler();
            opt.inMutable = true;
            pref = getApplicationContext().getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        private void setConfiguration(){

            // Resolution 1 decodes the drawables at full size into a 1280 square; any other value
            // decodes at half size (inSampleSize 2) into a 640 square.
            if(pref.getInt("ani_resolution", 0) == 1){
                opt.inSampleSize = 1;
                baseLength = 1280;
            }
            else{
                opt.inSampleSize = 2;
                baseLength = 640;
            }
            baseLengthHalf = baseLength >> 1;
            // Reset so that draw recomputes baseMatrix for the new baseLength.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            bitmapAngerBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_anger_background, opt);
            bitmapAngerRope = BitmapFactory.decodeResource(resources, R.drawable.ani_anger_rope, opt);
            bitmapAngerHand = BitmapFactory.decodeResource(resources, R.drawable.ani_anger_hand, opt);

            int pref_anger_level = pref.getInt("ani_anger_level", 2);
            // Anger level L lets the background grow by up to 0.05*(L+1); the default level 2
            // allows up to 15 percent.
            backgroundScaleFactor = 0.05f * (pref_anger_level + 1);

            // At level 2 with baseLength 640, the hand source is 640*0.97 = 620 pixels, leaving 20
            // pixels of random movement. Higher levels shrink the source and widen the movement.
            handSourceLength = (int)(baseLength * (0.99f - (0.01f * pref_anger_level)));
            handMovementDistance = baseLength - handSourceLength;

            boolean FILTER_BITMAP = pref.getBoolean("ani_smooth_edges", true);
            paintAllPurpose.setFilterBitmap(FILTER_BITMAP);

            // The preview always uses keep-alive index 4, which draw treats as never pausing.
            userKeepAliveTime = (isPreview() ? 4 : pref.getInt("ani_keep_alive", 2));
            showPaused = pref.getBoolean("ani_show_paused", true);
            nextPauseTime = getNextPauseTime();
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        private void draw(){

            if(visible){

                if(C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) setConfiguration();
                long timeStartDrawing = SystemClock.elapsedRealtime();
                // Index 4 disables pausing; otherwise the wallpaper pauses once elapsed realtime
                // passes nextPauseTime.
                boolean paused = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;
                Canvas canvas = holder.lockHardwareCanvas();

                if(canvas != null){
                    canvas.save();

                    int canvasWidth = canvas.getWidth();
                    int canvasHeight = canvas.getHeight();

                    // The screen matrix is rebuilt only when the canvas size changes or
                    // setConfiguration has reset the stored size.
                    if(canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight){

                        // The square is scaled so its side equals the longer canvas side and
                        // covers the screen. A 1080x2400 portrait canvas with baseLength 640 gives
                        // scale 3.75 and a 2400-pixel square centred on the screen.
                        float baseScale = (float)Math.max(canvasWidth, canvasHeight) / baseLength;

                        oldCanvasWidth = canvasWidth;
                        oldCanvasHeight = canvasHeight;

                        baseMatrix.reset();
                        baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                        baseMatrix.postScale(baseScale, baseScale);

                        // In landscape, the square's centre sits at three quarters of the height,
                        // so more of its lower part falls off screen than of its top.
                        if(canvasWidth > canvasHeight){
                            baseMatrix.postTranslate(canvasWidth >> 1, (canvasHeight >> 2) * 3);
                        }
                        else{
                            baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                        }

                        int maxDimension = Math.max(canvasWidth, canvasHeight);
                        paintText.setTextSize(maxDimension * 0.02f);
                        paintText.setShadowLayer(maxDimension * 0.002f, 0, 0, Color.BLACK);

                    }

                    // draw the base anim
                    bitmapBase.eraseColor(Color.RED);
                    // Each frame picks a new random background scale between 1 and 1 +
                    // backgroundScaleFactor, applied about the square's centre.
                    float backgroundScale = 1f + (random.nextFloat() * backgroundScaleFactor);
                    matrix.reset();
                    matrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                    matrix.postScale(backgroundScale, backgroundScale);
                    matrix.postTranslate(baseLengthHalf, baseLengthHalf);

                    canvasBase.drawBitmap(bitmapAngerBackground, matrix, paintAllPurpose);

                    // With 20 pixels of movement, handX and handY fall in 0..19. For example,
                    // handX 5 and handY 10 sample a 625x660 rope region stretched onto the full
                    // square, and the hand is drawn at (5, -10).
                    int handX = random.nextInt(handMovementDistance);
                    int handY = random.nextInt(handMovementDistance);
                    rectSource.set(0, 0, handSourceLength + handX, handSourceLength + 4 * handY);
                    rectTarget.set(0, 0, baseLength, baseLength);

                    canvasBase.drawBitmap(bitmapAngerRope, rectSource, rectTarget, paintAllPurpose);
                    canvasBase.drawBitmap(bitmapAngerHand, handX, -handY, paintAllPurpose);

                    // draw the base anim on canvas
                    canvas.drawBitmap(bitmapBase, baseMatrix, paintAllPurpose);

                    // When paused, this frame is drawn with the text and no further frame is
                    // scheduled.
                    if(paused && showPaused) canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);

                    canvas.restore();

                    try{
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception ignored) {
                    }

                    // calculate how much time to wait before drawing the next frame
                    long timeDrawing = SystemClock.elapsedRealtime() - timeStartDrawing;
                    long timeFrame = FRAME_TIME - timeDrawing;
                    if(timeFrame < 0) timeFrame = 0;

                    // schedule the next animation frame to be drawn
                    handler.removeCallbacks(drawAnimation);
                    if(!paused) handler.postDelayed(drawAnimation, timeFrame);
                }

            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder){
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
            setConfiguration();
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        /**
         * Becoming visible restarts the keep-alive countdown and the loop; hiding cancels the
         * pending frame, and draw also checks visible itself.
         */
        @Override
        public void onVisibilityChanged(boolean visible){
            super.onVisibilityChanged(visible);
            this.visible = visible;
            if(visible) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            }
            else handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height){
            // setConfiguration runs before draw, so the new surface is painted with fresh settings
            // and a rebuilt matrix.
            this.holder = holder;
            setConfiguration();
            draw();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder){
            super.onSurfaceDestroyed(holder);
            handler.removeCallbacks(drawAnimation);
        }

        /**
         * Any touch restarts the countdown and posts a frame, which resumes a paused wallpaper.
         */
        @Override
        public void onTouchEvent(MotionEvent event){
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        /**
         * Returns elapsed realtime plus the C.KEEP_ALIVE_TIME entry at index userKeepAliveTime.
         */
        private long getNextPauseTime(){
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }


    }

}

/*
 * Animates a live wallpaper that shows user-chosen text, repeatedly cut into horizontal strips
 * that jump sideways or up and down for a glitch effect. setConfiguration reads every setting,
 * builds a square base bitmap of 640 or 1280 pixels and renders the text, optionally eroded with
 * random holes, into a separate text bitmap. Each draw clears the base, copies the text onto it
 * either whole or strip by strip with random offsets, then scales the base onto the screen through
 * a matrix. A Handler-posted Runnable calls draw, which re-posts itself after a random delay until
 * the keep-alive deadline passes; touches and becoming visible restart it. setConfiguration must
 * run before the first draw, since draw uses the bitmaps and canvases it creates, and draw reruns
 * it whenever the settings-change time differs from the one last seen.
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
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * Each engine owns its own bitmaps, paints, random source and handler, so previews and the
 * installed wallpaper never share drawing state.
 */
public class AniTextDestruct extends WallpaperService {

    /**
     * Prefixes every message so this wallpaper's lines can be picked out under the shared debug
     * tag.
     */
    void log(String logString) {
        Log.d("MTLC", "[ANI TEXT DESTRUCT] " + logString);
    }

    // ENGINE
    @Override
    public Engine onCreateEngine() {
        return new AniTextDestructEngine();
    }

    // ENGINE
    private class AniTextDestructEngine extends Engine {

        Resources resources;
        /**
         * Every animation frame is posted through this handler, so removing drawAnimation from it
         * is what stops the loop.
         */
        private final Handler handler;
        private final SharedPreferences pref;
        private boolean visible;
        private SurfaceHolder holder;
        /**
         * nextPauseTime is an elapsedRealtime deadline after which frames stop being scheduled;
         * lastTimeSettingsUpdate holds the settings-change time seen at the last reload.
         */
        private long nextPauseTime, lastTimeSettingsUpdate;
        /**
         * Used as an index into C.KEEP_ALIVE_TIME, and the value 4 turns pausing off entirely.
         */
        private int userKeepAliveTime;
        private boolean showPaused;
        private int colorBackground;
        private Canvas canvasBase;
        private Bitmap bitmapBase;
        /**
         * Side length of the square off-screen bitmap that every frame is composed in before
         * scaling.
         */
        private int baseLength;
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        final String fontNormal = "futura_condensed_bold.otf";
        final String fontBold = "futura_extra_black_condensed_bt.ttf";

        // STUFF
        private int glitchProbability, glitchVerticalProbability;
        /**
         * These bounds are all derived from the tallest text line in setConfiguration and feed the
         * random draws in draw.
         */
        private int glitchDistanceXMin, glitchDistanceXRandom, glitchStretchXMax;
        private int glitchBlockHeightMin, glitchBlockHeightRandom, glitchDistanceYMax;
        /**
         * Counts down the frames still left to show the text whole before glitching resumes.
         */
        private int idleFrameMax, staticFrameCounter = 0;

        // TEXT STUFF
        private Bitmap bitmapTextNormal;
        /**
         * Width only ever increases across reloads, as the existing note further down explains,
         * while height is recomputed each time.
         */
        private int textBitmapWidth = 0, textBitmapHeight = 0;
        /**
         * Offsets that centre the text bitmap inside the base bitmap; they become negative when
         * the text is larger than the base.
         */
        private int textFromLeft = 0, textFromTop = 0;
        Canvas canvasTextNormal;
        /**
         * A value of -1 never matches a real canvas size, which forces draw to rebuild the matrix
         * and pause-text size.
         */
        private int oldCanvasWidth = -1, oldCanvasHeight = -1;

        /**
         * Draws the base bitmap onto the screen; its bitmap filtering follows the smooth-edges
         * setting.
         */
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintUserText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintErase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Maps the base bitmap so its centre lands on the screen centre, scaled to cover the
         * larger screen side.
         */
        private final Matrix baseMatrix = new Matrix();
        private final Random random = new Random();
        private final HelperLibrary helperLibrary = new HelperLibrary();
        /**
         * Both rectangles are reused for every strip of every frame instead of being allocated per
         * strip.
         */
        private final Rect rectSource = new Rect();
        private final Rect rectTarget = new Rect();

        // DRAW
        private final Runnable drawAnimation = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };

        // CONSTRUCTOR
        private AniTextDestructEngine() {
            resources = getResources();
            handler = new Handler();
            opt.inMutable = true;
            // All settings are read from this private preferences file; the engine writes none of
            // them.
            pref = AniTextDestruct.this.getApplicationContext().getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);

            paintUserText.setTextAlign(Paint.Align.CENTER);
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(255);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        // CONFIGURATION
        private void setConfiguration() {
            float numberMultiplier;
            // Setting 1 selects full resolution; any other value halves the base bitmap and every
            // size scaled by numberMultiplier.
            if (pref.getInt("ani_resolution", 0) == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
                numberMultiplier = 1f;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
                numberMultiplier = .5f;
            }
            // The base size may have changed, so the next draw must recompute the screen matrix.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            // Base bitmap
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            // bitmapBase and canvasBase are replaced on every reload, so draw always paints into
            // the current pair.
            canvasBase = new Canvas(bitmapBase);

            // New stuff
            int colorForeground                 = pref.getInt("ani_text_destruct_color_text",       0xFF222222);
            colorBackground                     = pref.getInt("ani_text_destruct_color_background", 0xFFff0000);
            paintErase.                         setColor(colorBackground);
            boolean bold                        = pref.getBoolean("ani_text_destruct_bold_text",           true);

            paintUserText.setTypeface(Typeface.createFromAsset(resources.getAssets(), "fonts/" + (bold ? fontBold : fontNormal)));
            String text                         = pref.getString("ani_text_destruct_user_text",         "YOUR\nTEXT\nHERE");
            int textResolutionNumber            = pref.getInt("ani_text_destruct_font_size",            4); // Standard size
            // The stored size step maps linearly to pixels, so the default 4 gives 96 + 4 * 24 =
            // 192, which becomes 96 at half resolution.
            textResolutionNumber = 96 + textResolutionNumber * 24;
            int sizeHackInt = (int) (textResolutionNumber * numberMultiplier);

            int lineSpacing                     = pref.getInt("ani_text_destruct_line_spacing",         0); // Standard line spacing
            // Spacing is a tenth of the text size per step, so size 96 with spacing 1 gives (int)
            // 9.6 = 9 pixels between lines.
            int finalLineSpacing                = (int) (sizeHackInt * .1f * lineSpacing);

            // Making sure users always get SOME text, even if they clear it
            if (!helperLibrary.validString(text))
                text = "YOUR\nTEXT\nHERE";

            // Each newline starts a separate line that is drawn centred on its own.
            String arrayString[] = text.split("\n");

            // Set text size, get text height; the bitmap width is never reset, so it only grows
            paintUserText.setTextSize(sizeHackInt);
            Rect rectLongestLine = new Rect();
            int textHeightFinal = 0;
            for (String s : arrayString) {
                // Widest line by advance width sets the bitmap width, so every centred line fits.
                if (paintUserText.measureText(s) > textBitmapWidth)
                    textBitmapWidth = (int) paintUserText.measureText(s);
                // Line height is taken from the tallest line's ink bounds, not from font metrics,
                // so it depends on which letters are typed.
                paintUserText.getTextBounds(s, 0, s.length(), rectLongestLine);
                if (rectLongestLine.height() > textHeightFinal)
                    textHeightFinal = rectLongestLine.height();
            }
            textBitmapHeight = ((arrayString.length + 1) * textHeightFinal) + (finalLineSpacing * (arrayString.length - 1));

            // Text bitmap getting created/recreated
            bitmapTextNormal = Bitmap.createBitmap(textBitmapWidth, textBitmapHeight, Bitmap.Config.ARGB_8888);

            // Canvas getting created/recreated
            canvasTextNormal = new Canvas(bitmapTextNormal);

            // Text position for when not being glitched
            textFromLeft = (baseLength - textBitmapWidth) >> 1;
            // With baseLength 640 and a 420-pixel text bitmap this gives (640 - 420) >> 1 = 110
            // from the top.
            textFromTop = (baseLength - textBitmapHeight) >> 1;

            // Time to draw the actual text
            paintUserText.setColor(colorForeground);
            int shift = textHeightFinal >> 1;
            int breakCount = 0;
            for (int i = 0; i < arrayString.length; i++) {
                // The x coordinate is the bitmap centre because paintUserText uses centre
                // alignment.
                canvasTextNormal.drawText(arrayString[i], textBitmapWidth >> 1, shift + ((i + 1) * textHeightFinal) + breakCount * finalLineSpacing, paintUserText);
                breakCount++;
            }

            // Eroding happens once per reload, so the holes stay fixed while the text glitches.
            if (pref.getBoolean("ani_text_destruct_eroded_look", true)) {
                Paint smallCircleInside = new Paint(Paint.ANTI_ALIAS_FLAG);
                smallCircleInside.setColor(colorBackground);
                // Punch random small holes into the text for an eroded look
                int totalPixel = (int) (textBitmapWidth * textBitmapHeight * 0.02f);
                // The number of holes is 2 percent of the text bitmap's pixels, for example 3200
                // holes in a 400 by 400 bitmap.
                log("totalPixel = " + totalPixel);
                for (long i = 0; i < totalPixel; i++) {
                    int x = random.nextInt(textBitmapWidth), y = random.nextInt(textBitmapHeight);
                    float strWeight;
                    // The comparison is against the exact ARGB value, so only pixels holding
                    // precisely the background colour take the big-hole branch.
                    if (bitmapTextNormal.getPixel(x, y) == colorBackground) {
                        // Writing over background... Big hole
                        strWeight = random.nextFloat() * 6f * numberMultiplier;
                        smallCircleInside.setAlpha(255);
                    } else {
                        // Writing over foreground... Small hole
                        strWeight = random.nextFloat() * 2f * numberMultiplier;
                        // Holes inside the letters are partly see-through, with alpha from 128 to
                        // 255.
                        smallCircleInside.setAlpha(random.nextInt(128) + 128);
                    }
                    canvasTextNormal.drawCircle(x, y, strWeight, smallCircleInside);
                }
            }

            // Higher destruction levels shrink both the odds against glitching and the longest
            // idle hold.
            int destructionLevel = pref.getInt("ani_text_destruct_destruction_level", 2);
            // Used as a one-in-N chance, so the default level 2 glitches one strip in four.
            glitchProbability = 6 - destructionLevel;
            // Vertical moves are rarer than sideways ones; with glitchProbability 4 the chance is
            // one in (int) 6.4 = 6.
            glitchVerticalProbability = (int) (glitchProbability * 1.6f);
            log("glitchProbability = " + glitchProbability);

            // All glitch spans scale with the line height. For example, height 100 gives a shift
            // of 10 to 59, a stretch under 10, blocks 1 to 50 tall and vertical moves under 50.
            // Random.nextInt rejects a bound of 0, so a height under 10 still gives
            // glitchStretchXMax 1, which means no stretch.
            glitchDistanceXMin = (int) (.1f * textHeightFinal);
            glitchDistanceXRandom = (int) (.5f * textHeightFinal);
            glitchStretchXMax = Math.max(1, (int) (.1f * textHeightFinal));
            glitchBlockHeightMin = (int) (.01f * textHeightFinal);
            glitchBlockHeightRandom = (int) (.5f * textHeightFinal);
            glitchDistanceYMax = (int) (.5f * textHeightFinal);
            // The default level 2 gives 5, so a hold lasts from 0 to 4 frames.
            idleFrameMax = 7 - destructionLevel;
            log("idleFrameMax = " + idleFrameMax);

            boolean eliminateAliasing           = pref.getBoolean("ani_smooth_edges",   true);
            paintBase.setFilterBitmap(eliminateAliasing);

            paintBase.setColor(colorBackground);
            // Preview uses 4 so it never pauses, whatever the stored keep-alive setting.
            userKeepAliveTime                   = isPreview() ? 4 : pref.getInt("ani_keep_alive",       2);
            showPaused                          = pref.getBoolean("ani_show_paused",    true);
            // Restarts the pause countdown from the moment settings are applied.
            nextPauseTime = getNextPauseTime();
            // Remembered so draw only reloads when this value changes again.
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        // DRAW
        private void draw() {
            // An invisible engine draws nothing and schedules nothing; onVisibilityChanged
            // restarts the loop.
            if (visible) {
                // Only update settings if something was actually updated
                if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
                    setConfiguration();

                // Keep-alive setting 4 means never pause
                boolean alreadyPaused = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;
                // A null canvas means the surface cannot be drawn on, in which case this frame is
                // skipped and no next frame is posted.
                Canvas canvas = holder.lockHardwareCanvas();
                if (canvas != null) {
                    canvas.save();

                    int canvasWidth = canvas.getWidth(), canvasHeight = canvas.getHeight();

                    // Pause text scales with the larger screen side
                    int mostUsedBorder = Math.max(canvasWidth, canvasHeight);
                    if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                        // Scaling by the larger side makes the square base cover the whole screen;
                        // a 1080 by 2400 screen with base 640 gives 3.75, so the width gets
                        // cropped.
                        float resizeRatio = (float) Math.max(canvasWidth, canvasHeight) / baseLength;
                        oldCanvasWidth = canvasWidth;
                        oldCanvasHeight = canvasHeight;
                        paintText.setTextSize(0.02f * mostUsedBorder);
                        // Scale shadow size accordingly
                        paintText.setShadowLayer(0.002f * mostUsedBorder, 0.0f, 0.0f, Color.BLACK);

                        // Order matters: centre the base on the origin, scale it, then move it to
                        // the screen centre.
                        baseMatrix.reset();
                        baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                        baseMatrix.postScale(resizeRatio, resizeRatio);
                        baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                    }

                    // Clearing every frame removes the strips left where the previous frame had
                    // displaced them.
                    canvasBase.drawColor(colorBackground);

                    int startingPointY = 0, nextPoint;
                    if (staticFrameCounter > 0) {
                        // Hold the unglitched text
                        canvasBase.drawBitmap(bitmapTextNormal, textFromLeft, textFromTop, paintUserText);
                        staticFrameCounter--;
                    } else {
                        int rightSwitch, leftSwitch, upSwitch, toppy;
                        // Slice the text into horizontal blocks and displace some of them
                        while (true) {
                            // Strip heights are random each frame, so the cut lines move as well
                            // as the offsets.
                            toppy = glitchBlockHeightMin + random.nextInt(glitchBlockHeightRandom);
                            rectSource.set(0, startingPointY, textBitmapWidth, startingPointY + toppy);
                            // Chance of glitching this block at all
                            if (random.nextInt(glitchProbability) == 0) {
                                // Left and right
                                int xLeftShift = 0, xRightShift = 0, yMovement = 0;
                                rectSource.set(0, startingPointY, textBitmapWidth, startingPointY + toppy);
                                // Block somewhat left or right?
                                if (random.nextInt(glitchProbability) == 0) {
                                    // A sideways move of glitchDistanceXMin up to
                                    // glitchDistanceXMin + glitchDistanceXRandom - 1 pixels in a
                                    // random direction, for example 10 to 59 for height 100.
                                    rightSwitch = (glitchDistanceXMin + random.nextInt(glitchDistanceXRandom)) * (randomPlusMinus());
                                    xLeftShift = rightSwitch;
                                    xRightShift = rightSwitch;
                                }
                                // Block stretch?
                                if (random.nextInt(glitchProbability) == 0) {
                                    // Adds a second random offset, this time under
                                    // glitchStretchXMax, to both target edges.
                                    leftSwitch = (random.nextInt(glitchStretchXMax)) * (randomPlusMinus());
                                    xLeftShift += leftSwitch;
                                    xRightShift += leftSwitch;
                                }
                                // Block up or down?
                                if (random.nextInt(glitchVerticalProbability) == 0) {
                                    // Moves the strip up or down by less than glitchDistanceYMax.
                                    upSwitch = (random.nextInt(glitchDistanceYMax)) * (randomPlusMinus());
                                    yMovement = upSwitch;
                                }
                                // The target keeps the source width and height, moved only by the
                                // chosen offsets relative to the centred text position.
                                rectTarget.set(textFromLeft + xLeftShift, textFromTop + startingPointY + yMovement, textFromLeft + textBitmapWidth + xRightShift, textFromTop + startingPointY + toppy + yMovement);
                            } else {
                                // Unglitched strips land exactly where the whole text would have
                                // been drawn.
                                rectTarget.set(textFromLeft, textFromTop + startingPointY, textFromLeft + textBitmapWidth, textFromTop + startingPointY + toppy);
                            }
                            nextPoint = startingPointY + toppy;
                            startingPointY = nextPoint;
                            canvasBase.drawBitmap(bitmapTextNormal, rectSource, rectTarget, paintUserText);
                            // Occasionally hold the current look for a few frames
                            if (random.nextInt(25) == 0) {
                                // Each strip has a one in 25 chance of starting a hold, and a
                                // later strip in the same frame can overwrite the count.
                                staticFrameCounter = random.nextInt(idleFrameMax);
                            }
                            // The loop only ends once a strip reaches past the bottom, so the last
                            // strip can extend below the text bitmap.
                            if (nextPoint > textBitmapHeight)
                                break;
                        }
                    }

                    // The base bitmap is composed at fixed size and only scaled here, which keeps
                    // glitch sizes independent of screen resolution.
                    canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);
                    if (alreadyPaused && showPaused) {
                        // The pause label is drawn on the screen canvas rather than the base, so
                        // it keeps its size relative to the screen.
                        canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);
                    }
                    canvas.restore();

                    try {
                        // Posting can fail if the surface was torn down after locking; the frame
                        // is simply dropped.
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception notUsed) {
                        // The surface may already be gone
                    }

                    // Removing before posting keeps at most one pending frame, even when touches
                    // or visibility changes also posted one.
                    handler.removeCallbacks(drawAnimation);
                    // After the pause deadline the last frame stays on screen; otherwise the next
                    // frame comes 24 to 90 milliseconds later.
                    if (!alreadyPaused)
                        handler.postDelayed(drawAnimation, random.nextInt(67) + 24);
                }
            }
        }

        int randomPlusMinus() {
            // Gives the sign applied to every random offset, with equal odds of each direction.
            return random.nextBoolean() ? 1 : -1;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
            // Loads settings and bitmaps before any draw can run.
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops any queued frame so draw is not called on a destroyed engine.
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;

            if (visible) {
                // Becoming visible gives a fresh keep-alive period and starts drawing right away.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            holder = surfaceHolder;
            // Reloading also resets the remembered canvas size, so the immediate draw rebuilds the
            // matrix for the new surface.
            setConfiguration();
            draw();
            super.onSurfaceChanged(surfaceHolder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
            // Stops the loop since there is no surface left to lock.
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch extends the keep-alive deadline and wakes a paused animation.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // The keep-alive setting is used directly as an array index, and the deadline is
            // measured on the elapsedRealtime clock that draw checks.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }
    }
}

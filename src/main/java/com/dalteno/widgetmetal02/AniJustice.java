/*
 * Animates a live wallpaper of a statue with a scale balance attached to it: the statue sways
 * between random angles, the balance swings harder while the statue moves, and money images fall
 * from the two bowls. setConfiguration reads the preferences, decodes every bitmap at the chosen
 * sample size and scales all anchor offsets to match. It must run before draw, because draw uses
 * those bitmaps and coordinates. draw advances the statue state machine and the balance swing,
 * composes every layer into one square off-screen bitmap, scales that onto the surface, then
 * reposts itself on a Handler about every 33 ms until the keep-alive deadline passes; engine
 * callbacks start, reconfigure and stop that loop.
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
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * Returns a new AniJusticeEngine each time the system asks for an engine.
 */
public class AniJustice extends WallpaperService {

    /**
     * Defaults for the strength and money preferences; with 2 for both, setConfiguration yields 30
     * money slots, a 1-in-19 drop chance per frame and a swing-force step of 0.019.
     */
    public final static int MONEY_DEFAULT = 2;
    public final static int STRENGTH_DEFAULT = 2;

    @Override
    public Engine onCreateEngine() {
        return new AniJusticeEngine();
    }

    /**
     * Debug logger that prefixes each message and writes it under the MTLC tag.
     */
    private void d(String s) {
        Log.d("MTLC", "[JSTC] " + s);
    }

    /**
     * Holds all animation state for one wallpaper surface. The constant coordinates are offsets
     * for the high-resolution layout, written as halved values (1280 >> 1 is 640);
     * setConfiguration multiplies them by aniScale into the non-final copies that draw reads.
     */
    private class AniJusticeEngine extends Engine {

        /**
         * World position of the statue pivot in the base bitmap. Each ..._PARENT constant is an
         * image's own pivot inside that image, and each ..._TO_... constant is the offset from a
         * parent pivot to a child's attachment point before rotation.
         */
        private final Coordinate COORDINATE_WORLD_TO_STATUE_PARENT = new Coordinate(1280 >> 1, 3560 >> 1);
        private final Coordinate COORDINATE_STATUE_PARENT = new Coordinate(740 >> 1, 2760 >> 1);
        
        private final Coordinate COORDINATE_STATUE_PARENT_TO_SCALE_BALANCE = new Coordinate(376 >> 1, -2540 >> 1);
        private final Coordinate COORDINATE_SCALE_BALANCE_PARENT = new Coordinate(276 >> 1, 36 >> 1);
        private final Coordinate COORDINATE_SCALE_BALANCE_PARENT_TO_BOWL_RIGHT = new Coordinate(250 >> 1, 52 >> 1);
        private final Coordinate COORDINATE_SCALE_BALANCE_PARENT_TO_BOWL_LEFT = new Coordinate(-121.5f, 8 >> 1);
        private final Coordinate COORDINATE_BOWL_RIGHT = new Coordinate(166 >> 1, 14 >> 1);
        private final Coordinate COORDINATE_BOWL_LEFT = new Coordinate(168 >> 1, 6 >> 1);

        /**
         * Rope attachment offsets from the statue pivot; the points turn with the statue, but the
         * rope bitmaps are never rotated, only placed with their own anchor on the rotated point.
         */
        private final Coordinate COORDINATE_STATUE_PARENT_TO_ROPE_NECK = new Coordinate(-416 >> 1, -2106 >> 1);
        private final Coordinate COORDINATE_ROPE_NECK = new Coordinate(1318 >> 1, 12 >> 1);
        private final Coordinate COORDINATE_STATUE_PARENT_TO_ROPE_LEFT = new Coordinate(-692 >> 1, -1460 >> 1);
        private final Coordinate COORDINATE_ROPE_LEFT = new Coordinate(674 >> 1, 16 >> 1);
        private final Coordinate COORDINATE_STATUE_PARENT_TO_ROPE_BELLY = new Coordinate(-188 >> 1, -1806 >> 1);
        private final Coordinate COORDINATE_ROPE_BELLY = new Coordinate(490 >> 1, 14 >> 1);
        private final Coordinate COORDINATE_STATUE_PARENT_TO_ROPE_RIGHT = new Coordinate(-10 >> 1, -2156 >> 1);
        private final Coordinate COORDINATE_ROPE_RIGHT = new Coordinate(18 >> 1, 16 >> 1);
        private final Coordinate COORDINATE_STATUE_PARENT_TO_ROPE_RIGHT_2 = new Coordinate(-20 >> 1, -2100 >> 1);
        private final Coordinate COORDINATE_ROPE_RIGHT_2 = new Coordinate(0 >> 1, 0 >> 1);

        /**
         * The shadow turns about its own pivot placed at this fixed world point, apart from the
         * statue pivot.
         */
        private final Coordinate COORDINATE_WORLD_TO_SHADOW_PARENT = new Coordinate(1380 >> 1, 2720 >> 1);
        private final Coordinate COORDINATE_SHADOW_PARENT = new Coordinate(780 >> 1, 1800 >> 1);

        /**
         * draw subtracts its own run time from this delay before posting the next frame.
         */
        private final static int FRAME_TIME = 33; //43 = 23fps, 33 = 30fps

        /**
         * Money constants in high-resolution pixels, scaled by aniScale: drop offset below a bowl,
         * horizontal scatter, tile count in the money strip and tile edge length.
         */
        private final static int MONEY_DROP_HEIGHT = 100;
        private final static int MONEY_DROP_RADIUS = 75;
        private final static int MONEY_IMAGE_COUNT = 7;
        private final static int MONEY_IMAGE_LENGTH = 50;

        private final static float BASE_SCALE = 500f;

        /**
         * The statue either waits a number of frames or eases from statueAngleOld to
         * statueAngleNew.
         */
        private final static int STATE_IDLE = 0;
        private final static int STATE_MOVING = 1;

        /**
         * Bound to the Looper of the thread that constructs the engine; each scheduled frame is
         * posted to it through drawAnimation.
         */
        private final Handler handler = new Handler();

        /**
         * Shared decode options: inMutable is set once in the constructor, inSampleSize on every
         * setConfiguration.
         */
        private final BitmapFactory.Options opt = new BitmapFactory.Options();

        private Bitmap bitmapBackground;
        private Bitmap bitmapShadow;
        private Bitmap bitmapStatue;
        private Bitmap bitmapBowlRight;
        private Bitmap bitmapBowlLeft;
        private Bitmap bitmapBalance;
        private Bitmap bitmapRopeNeck;
        private Bitmap bitmapRopeLeft;
        private Bitmap bitmapRopeBelly;
        private Bitmap bitmapRopeRight;
        private Bitmap bitmapRopeRight2;
        /**
         * One bitmap per tile cut from the money strip; each falling money picks one by index.
         */
        private final Bitmap[] bitmapMoney = new Bitmap[MONEY_IMAGE_COUNT];
        private Bitmap bitmapBase;

        private Coordinate coordinateWorldToStatueParent, coordinateScaleBalanceParentToBowlRight,
                coordinateStatueParent, coordinateScaleBalanceParentToBowlLeft,
                coordinateStatueParentToScaleBalance, coordinateScaleBalanceParent,
                coordinateStatueParentToRopeNeck, coordinateStatueParentToRopeLeft,
                coordinateStatueParentToRopeBelly, coordinateStatueParentToRopeRight,
                coordinateStatueParentToRopeRight2, coordinateWorldToShadowParent,
                coordinateShadowParent;

        private Coordinate coordinateBowlRight, coordinateRopeNeck, coordinateRopeLeft,
                coordinateRopeBelly, coordinateRopeRight,
                coordinateRopeRight2, coordinateBowlLeft;

        /**
         * -1 never equals a real canvas size, so the first draw after construction or
         * reconfiguration always rebuilds baseMatrix.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;
        private int baseLength;
        /**
         * Derived in setConfiguration; moneyDropProbability is the n in a 1-in-n chance per frame.
         */
        private int moneyDropProbability, moneyDropRadius, moneyDropHeight;
        /**
         * userKeepAliveTime indexes C.KEEP_ALIVE_TIME, and the value 4 turns pausing off in draw.
         */
        private int moneyImageLength, moneyImageLengthHalf, userKeepAliveTime;
        
        /**
         * statueFrameCount counts up to statueFrameCountMax in both states; statueFrameIdleMax
         * bounds the random idle wait.
         */
        private int statueFrameCount, statueFrameCountMax, statueFrameIdleMax;

        /**
         * Per-frame money motion in base-bitmap pixels: largest leftward drift, fall speed, and
         * the most that spin can subtract from the fall speed.
         */
        private float wind, gravity, airDrag;
        /**
         * Degrees. statueAngle is what gets drawn; a move runs from statueAngleOld to
         * statueAngleNew over statueAngleDelta. balanceAngle is applied on its own, not added to
         * statueAngle.
         */
        private float statueAngle, statueAngleOld, statueAngleNew,
                statueAngleDelta, balanceAngle;
        /**
         * balanceSwingInDecimal is the 0..1 phase of one half swing, the force scales its
         * amplitude, the direction is +1 or -1, and the modifier is added to the force on each
         * moving frame.
         */
        private float balanceSwingInDecimal, balanceSwingForce,
                balanceSwingDirection, balanceSwingForceModifier;
        /**
         * Frames per degree of statue movement, 7 minus strength: 5 at the default.
         */
        private float statueStrengthToFrameCountFactor;

        /**
         * Draws into bitmapBase; both are recreated on each setConfiguration.
         */
        private Canvas canvasBase;

        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintMoney = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * matrix is reset and reused for every layer; baseMatrix maps the base bitmap onto the
         * surface and changes only with the canvas size.
         */
        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        private SurfaceHolder holder;
        private final Random random = new Random();

        /**
         * Fixed-size pool of falling money; isAvailable marks free slots, and the size is set in
         * setConfiguration.
         */
        private Money[] moneys;
        
        /**
         * Mirrors onVisibilityChanged; draw returns at once while this is false, which ends the
         * loop.
         */
        private boolean visible;
        private boolean showPaused;
        
        private int statueState;

        /**
         * A single Runnable instance, so removeCallbacks cancels exactly the posts made with it.
         */
        private final Runnable drawAnimation = this::draw;

        /**
         * nextPauseTime is an elapsedRealtime deadline; lastTimeSettingsUpdate holds the value of
         * C.getTimeLiveWallpaperSettingsChanged() seen by the last setConfiguration.
         */
        private long nextPauseTime, lastTimeSettingsUpdate;
        
        private final Resources resources = getResources();
        /**
         * Only read here, through getInt and getBoolean.
         */
        private final SharedPreferences pref 
                = getApplicationContext().getSharedPreferences("metalwidget02_v2.9", Context.MODE_PRIVATE);
        
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

        private AniJusticeEngine() {
            super();
            
            // Decoded bitmaps come back mutable; the sample size is chosen per configuration.
            opt.inMutable = true;
            
            //setup text paint
            paintText.setColor(Color.WHITE);
            // Paint for the paused label; its size and shadow depend on the canvas and are set in
            // draw.
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Rebuilds all derived state from the preferences: it reallocates the base bitmap,
         * re-decodes every image, resets statue and balance motion and empties the money pool, so
         * any falling money and current sway are lost. It is called from onCreate, from
         * onSurfaceChanged and from draw when the settings timestamp changes.
         */
        private void setConfiguration(){
            
            //the configuration when settings changed
            //get configuration variables   
            
            float aniScale;
            
            // Resolution 1 selects high; any other stored value, including the default 0, falls to
            // medium.
            int resolution = pref.getInt("ani_resolution", 0);
            int swingStrength = pref.getInt("ani_justice_strength", STRENGTH_DEFAULT);
            int moneyDensity = pref.getInt("ani_justice_money", MONEY_DEFAULT);
            
            switch(resolution){
                
                case 1:
                    
                    //HIGH
                    opt.inSampleSize = 1;
                    // High: full-size decode, a 1280 base and unscaled coordinates.
                    baseLength = 1280;
                    aniScale = 1f;
                    
                    break;
                    
                default:
                    
                    //MEDIUM
                    opt.inSampleSize = 2;
                    // Medium: inSampleSize 2 halves each decoded image and aniScale 0.5 halves
                    // every coordinate to keep them aligned, so the statue pivot (640, 1780)
                    // becomes (320, 890).
                    baseLength = 640;
                    aniScale = 0.5f;
                
            }
            
            //reset canvas size
            oldCanvasWidth = -1;
            // Makes draw recompute baseMatrix, since baseLength may have changed.
            oldCanvasHeight = -1;
            
            //setup statue configuration
            statueFrameIdleMax = 50 - (swingStrength * 10);
            // At the default strength 2, idle waits are drawn from 0 to 29 frames (bound 50 - 20 =
            // 30) and each degree of movement takes 5 frames; a higher strength shortens both.
            statueStrengthToFrameCountFactor = 7f - swingStrength;

            //prepare base bitmap
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            // Every layer is drawn into this square of baseLength pixels per side, which draw then
            // scales onto the screen in one call.
            canvasBase = new Canvas(bitmapBase);

            //background
            bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_background, opt);

            //statue
            bitmapStatue = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_statue_2, opt);
            
            // scaleCoordinate returns new objects, so the constants stay unscaled for the next
            // reconfiguration.
            coordinateStatueParent = scaleCoordinate(COORDINATE_STATUE_PARENT, aniScale);
            coordinateWorldToStatueParent = scaleCoordinate(COORDINATE_WORLD_TO_STATUE_PARENT, aniScale);
            // Statue starts upright; while idle, a maximum of 0 makes the next frame pick a move
            // at once.
            statueAngle = statueAngleOld = statueAngleNew = 0;
            statueFrameCount = statueFrameCountMax = 0;

            //shadow
            bitmapShadow = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_statue_shadow, opt);

            coordinateWorldToShadowParent = scaleCoordinate(COORDINATE_WORLD_TO_SHADOW_PARENT, aniScale);
            coordinateShadowParent = scaleCoordinate(COORDINATE_SHADOW_PARENT, aniScale);

            //scale balance
            bitmapBalance = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_balance, opt);
            
            coordinateScaleBalanceParent = scaleCoordinate(COORDINATE_SCALE_BALANCE_PARENT, aniScale);
            coordinateStatueParentToScaleBalance = scaleCoordinate(COORDINATE_STATUE_PARENT_TO_SCALE_BALANCE, aniScale);
            
            // Balance starts level, with no force, at the start of a swing phase.
            balanceAngle = balanceSwingInDecimal = balanceSwingForce = 0f;

            //how much the scale balance should tilt when circle is 1 - can be
            //either positive or negative by multiplying with balanceSwingDirection
            balanceSwingForceModifier = 0.015f + (swingStrength * 0.002f);
            // At strength 2 the modifier above is 0.015 + 0.004 = 0.019. While the statue keeps
            // moving the force settles near ten times that (0.19), so balanceAngle peaks around 45
            // x 0.19, about 8.6 degrees.
            balanceSwingDirection = 1f;

            //bowl right
            bitmapBowlRight = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_bowl_right_2, opt);
            
            coordinateBowlRight = scaleCoordinate(COORDINATE_BOWL_RIGHT, aniScale);
            coordinateScaleBalanceParentToBowlRight = scaleCoordinate(COORDINATE_SCALE_BALANCE_PARENT_TO_BOWL_RIGHT, aniScale);

            //bowl left
            bitmapBowlLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_bowl_left_2, opt);
            
            coordinateBowlLeft = scaleCoordinate(COORDINATE_BOWL_LEFT, aniScale);
            coordinateScaleBalanceParentToBowlLeft = scaleCoordinate(COORDINATE_SCALE_BALANCE_PARENT_TO_BOWL_LEFT, aniScale);

            //rope neck
            bitmapRopeNeck = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_rope_neck, opt);
            
            coordinateRopeNeck = scaleCoordinate(COORDINATE_ROPE_NECK, aniScale);
            coordinateStatueParentToRopeNeck = scaleCoordinate(COORDINATE_STATUE_PARENT_TO_ROPE_NECK, aniScale);

            //rope left
            bitmapRopeLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_rope_left, opt);
            
            coordinateRopeLeft = scaleCoordinate(COORDINATE_ROPE_LEFT, aniScale);
            coordinateStatueParentToRopeLeft = scaleCoordinate(COORDINATE_STATUE_PARENT_TO_ROPE_LEFT, aniScale);

            //rope belly
            bitmapRopeBelly = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_rope_belly, opt);
            
            coordinateRopeBelly = scaleCoordinate(COORDINATE_ROPE_BELLY, aniScale);
            coordinateStatueParentToRopeBelly = scaleCoordinate(COORDINATE_STATUE_PARENT_TO_ROPE_BELLY, aniScale);

            //rope right
            bitmapRopeRight = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_rope_right, opt);
            
            coordinateRopeRight = scaleCoordinate(COORDINATE_ROPE_RIGHT, aniScale);
            coordinateStatueParentToRopeRight = scaleCoordinate(COORDINATE_STATUE_PARENT_TO_ROPE_RIGHT, aniScale);

            //rope right 2
            bitmapRopeRight2 = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_rope_right_2, opt);
            
            coordinateRopeRight2 = scaleCoordinate(COORDINATE_ROPE_RIGHT_2, aniScale);
            coordinateStatueParentToRopeRight2 = scaleCoordinate(COORDINATE_STATUE_PARENT_TO_ROPE_RIGHT_2, aniScale);

            //prepare money
            moneyImageLength = (int) (MONEY_IMAGE_LENGTH * aniScale);
            // The loop below reads this image as a horizontal strip of MONEY_IMAGE_COUNT square
            // tiles; it is only needed while the tiles are cut.
            Bitmap entireMoneyImage = BitmapFactory.decodeResource(resources, R.drawable.ani_justice_money, opt);
            
            for (int i = 0; i < MONEY_IMAGE_COUNT; i++) {

                bitmapMoney[i] = Bitmap.createBitmap(moneyImageLength, moneyImageLength, Bitmap.Config.ARGB_8888);
                Canvas moneyCanvas = new Canvas(bitmapMoney[i]);
                // Drawing the strip shifted left by i tiles leaves tile i in the small bitmap; at
                // medium (edge 25) tile 3 is drawn at x = -75.
                moneyCanvas.drawBitmap(entireMoneyImage, -moneyImageLength * i, 0, null);
            }

            // Half the tile edge, 12 at medium, used to centre tiles and to detect when one has
            // left the bottom.
            moneyImageLengthHalf = moneyImageLength >> 1;
            
            //set money drop point
            moneyDropHeight = (int) (MONEY_DROP_HEIGHT * aniScale);
            // At medium the drop point is 50 pixels below the bowl anchor and scatters up to 36
            // pixels either side ((int) 37.5 is 37, and nextInt(37) gives 0 to 36).
            moneyDropRadius = (int) (MONEY_DROP_RADIUS * aniScale);
            
            //create array of money objects
            int moneyCount = (moneyDensity + 1) * 10;
            // Pool size grows with density: the default 2 gives 30 slots and 0 gives 10; the drop
            // chance set below is 33 - 14 = 19 at the default.
            moneys = new Money[moneyCount];
            
            for (int i=0; i < moneyCount; i++){
                // Every slot starts free; draw claims them one at a time.
                moneys[i] = new Money();
                moneys[i].isAvailable = true;
            }
            
            //a drop happens with a chance of 1 in moneyDropProbability per frame
            moneyDropProbability = 33 - (moneyDensity * 7); 
            
            //prepare real world physic parameters
            wind = baseLength * 0.005f;
            // Motion scales with baseLength, so it covers the same fraction of the base per frame
            // at either resolution: at medium, wind 3.2, gravity 3.84 and airDrag 1.92 pixels per
            // frame.
            gravity = baseLength * 0.006f;
            airDrag = gravity * 0.5f;
            
            //prepare paint
            //set filter bitmap
            boolean smoothEdges = pref.getBoolean("ani_smooth_edges", true);
            // When on, bitmap filtering smooths the scaled and rotated bitmaps.
            paintBase.setFilterBitmap(smoothEdges);
            paintMoney.setFilterBitmap(smoothEdges);
            
            //user keep alive time
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_keep_alive", 2);
            
            //flag for show paused sign
            showPaused = pref.getBoolean("ani_show_paused", true);
            
            //reset next pause time
            nextPauseTime = getNextPauseTime();

            //used for checking if the user changed the settings
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
            
        }
        
        /**
         * Renders one frame and schedules the next, in order: settings check, pause decision,
         * canvas lock, base matrix update, statue and balance motion, layer drawing, money spawn
         * and movement, post to screen, reschedule. Returning early when invisible or when no
         * canvas is available posts nothing, so the loop stays stopped until a callback posts
         * drawAnimation again.
         */
        private void draw() {
            
            if(!visible) return;
            
            // A changed settings timestamp triggers a full reload before drawing, so new
            // preferences take effect within one frame.
            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) setConfiguration();

            long looptimeStart = SystemClock.elapsedRealtime();
            // Decided before drawing, so a paused frame still renders with its label; in preview
            // userKeepAliveTime is forced to 4, which never pauses.
            boolean isPaused = userKeepAliveTime != 4
                    && SystemClock.elapsedRealtime() > nextPauseTime;
            
            Canvas canvasMain = holder.lockHardwareCanvas();
            
            // No canvas means no frame and no repost.
            if (canvasMain == null) return;
            
            canvasMain.save();
            
            int canvasWidth = canvasMain.getWidth();
            int canvasHeight = canvasMain.getHeight();
            
            // Runs only when the surface size changes, or after setConfiguration has reset the
            // stored size to -1.
            if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {

                //canvas dimension has changed, recalculate base matrix
                float baseScale = (float) Math.max(canvasWidth, canvasHeight) / baseLength;

                oldCanvasWidth = canvasWidth;
                oldCanvasHeight = canvasHeight;

                //resize
                baseMatrix.reset();
                // Scales about the centre: move the base bitmap's centre to the origin, scale by
                // the larger screen side over baseLength, then move to the screen centre. The
                // square then covers the whole screen and the shorter side is cropped; for 1080 x
                // 2340 at medium the scale is 2340 / 640, about 3.66.
                baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                baseMatrix.postScale(baseScale, baseScale);
                baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                
                //repositioning
                int maxDimension = Math.max(canvasWidth, canvasHeight);
                // Label size is 2% and its shadow radius 0.2% of the larger side.
                paintText.setTextSize(maxDimension * 0.02f);
                paintText.setShadowLayer(maxDimension * 0.002f, 0, 0, Color.BLACK);

            }
            
            //toggle state
            switch (statueState){
                
                // Idle: counts frames and, once the count reaches statueFrameCountMax, picks a new
                // target angle.
                case STATE_IDLE:
                    
                    if (++statueFrameCount >= statueFrameCountMax) {

                        // Retries until the move is at least 2 degrees and lasts at least 5
                        // frames. Targets lie in (-8, 8) degrees; for example old 3 and new -1.5
                        // give delta -4.5 and, at factor 5, |(int) -22.5| = 22 frames.
                        do {

                            //move the statue to a new angle
                            statueAngleNew = random.nextFloat() * 8f * randomPlusMinus();
                            statueAngleDelta = statueAngleNew - statueAngleOld;
                            statueFrameCountMax = Math.abs((int) (statueAngleDelta * statueStrengthToFrameCountFactor));

                        } while (Math.abs(statueAngleDelta) < 2f || statueFrameCountMax < 5);

                        // Count restarts so the moving state samples the easing at 0/max, 1/max
                        // and onward.
                        statueFrameCount = 0;
                        statueState = STATE_MOVING;

                    }
                    
                    break;
                    
                // Moving: statueAngle follows easeInOut of the frame fraction from statueAngleOld
                // toward statueAngleNew, the fraction being read before the count is incremented.
                // Each moving frame also adds balanceSwingForceModifier to the swing force, so the
                // balance swings harder the longer the statue moves.
                case STATE_MOVING:
                    
                    //update statue rotation
                    statueAngle = statueAngleOld + (statueAngleDelta * easeInOut((float) statueFrameCount / statueFrameCountMax));

                    //if completed - make it steady and change to idle
                    if (++statueFrameCount >= statueFrameCountMax) {

                        // The finished target becomes the start of the next move.
                        statueAngleOld = statueAngleNew;
                        // One time in five the statue rests for 0 to statueFrameIdleMax - 1
                        // frames; otherwise the maximum is 0 and the next frame starts another
                        // move.
                        statueFrameCountMax = random.nextInt(5) == 0 ? random.nextInt(statueFrameIdleMax) : 0;
                        statueFrameCount = 0;
                        statueState = STATE_IDLE;

                    }

                    //increase balance swing force
                    balanceSwingForce += balanceSwingForceModifier;
                    
            }
            
            //calculate current scale angle
            balanceAngle = (45.0f * easeBalance(balanceSwingInDecimal)) * balanceSwingForce * balanceSwingDirection;
            
            //increase speed - if max, change swing direction
            balanceSwingInDecimal += 0.025f;
            // The phase steps 0.025 per frame, so one half swing lasts about 40 frames before it
            // wraps to 0 and the direction flips. easeBalance rises from 0 to 1 at phase 0.5 and
            // back to 0, so each half swing tilts one way and returns level.
            if (balanceSwingInDecimal > 1f) {
                balanceSwingInDecimal = 0f;
                balanceSwingDirection *= -1f;
            }

            //slowly reduce the force
            if (balanceSwingForce > 0.01f) {
                // Force decays by 10% every frame; below 0.01 it snaps to 0, which makes
                // balanceAngle exactly 0.
                balanceSwingForce *= 0.9f;
            } else {
                balanceSwingForce = 0f;
            }
            
            // localPixel stays {0, 0}: mapping the origin through a translate-then-rotate matrix
            // yields the rotated offset, which lands in worldPixel and is reused by each part
            // below.
            float worldPixel[] = {0, 0}, localPixel[] = {0, 0};
            
            // Layers are drawn back to front, so each later draw covers earlier ones; the
            // background comes first.
            canvasBase.drawBitmap(bitmapBackground, 0, 0, paintBase);

            //draw rope neck
            matrix.reset();
            // Rope pattern: rotate the rope's offset from the statue pivot by statueAngle, add the
            // statue's world pivot to get the attachment point, then draw the rope bitmap
            // unrotated with its own anchor on that point.
            matrix.postTranslate(coordinateStatueParentToRopeNeck.x, coordinateStatueParentToRopeNeck.y);
            matrix.postRotate(statueAngle);
            matrix.mapPoints(worldPixel, localPixel);
            float ropeNeckX = coordinateWorldToStatueParent.x + worldPixel[0];
            float ropeNeckY = coordinateWorldToStatueParent.y + worldPixel[1];
            matrix.reset();
            matrix.postTranslate(-coordinateRopeNeck.x, -coordinateRopeNeck.y);
            matrix.postTranslate(ropeNeckX, ropeNeckY);
            canvasBase.drawBitmap(bitmapRopeNeck, matrix, paintBase);

            //draw rope left
            matrix.reset();
            matrix.postTranslate(coordinateStatueParentToRopeLeft.x, coordinateStatueParentToRopeLeft.y);
            matrix.postRotate(statueAngle);
            matrix.mapPoints(worldPixel, localPixel);
            float ropeLeftX = coordinateWorldToStatueParent.x + worldPixel[0];
            float ropeLeftY = coordinateWorldToStatueParent.y + worldPixel[1];
            matrix.reset();
            matrix.postTranslate(-coordinateRopeLeft.x, -coordinateRopeLeft.y);
            matrix.postTranslate(ropeLeftX, ropeLeftY);
            canvasBase.drawBitmap(bitmapRopeLeft, matrix, paintBase);

            //draw rope right 2
            matrix.reset();
            matrix.postTranslate(coordinateStatueParentToRopeRight2.x, coordinateStatueParentToRopeRight2.y);
            matrix.postRotate(statueAngle);
            matrix.mapPoints(worldPixel, localPixel);
            float ropeRightX2 = coordinateWorldToStatueParent.x + worldPixel[0];
            float ropeRightY2 = coordinateWorldToStatueParent.y + worldPixel[1];
            matrix.reset();
            matrix.postTranslate(-coordinateRopeRight2.x, -coordinateRopeRight2.y);
            matrix.postTranslate(ropeRightX2, ropeRightY2);
            canvasBase.drawBitmap(bitmapRopeRight2, matrix, paintBase);

            //draw shadow
            matrix.reset();
            // Shadow and statue turn about their own pivots: shift the pivot to the origin,
            // rotate, then move it to its world point.
            matrix.postTranslate(-coordinateShadowParent.x, -coordinateShadowParent.y);
            matrix.postRotate(statueAngle);
            matrix.postTranslate(coordinateWorldToShadowParent.x, coordinateWorldToShadowParent.y);
            canvasBase.drawBitmap(bitmapShadow, matrix, paintBase);

            //draw statue
            matrix.reset();
            // Drawn after the neck, left and second right ropes and the shadow, so it covers them.
            matrix.postTranslate(-coordinateStatueParent.x, -coordinateStatueParent.y);
            matrix.postRotate(statueAngle);
            matrix.postTranslate(coordinateWorldToStatueParent.x, coordinateWorldToStatueParent.y);
            canvasBase.drawBitmap(bitmapStatue, matrix, paintBase);

            //draw scale balance
            matrix.reset();
            // The balance pivot rides on the rotated statue, but the balance image itself turns
            // only by balanceAngle.
            matrix.postTranslate(coordinateStatueParentToScaleBalance.x, coordinateStatueParentToScaleBalance.y);
            matrix.postRotate(statueAngle);
            matrix.mapPoints(worldPixel, localPixel);
            float balanceX = coordinateWorldToStatueParent.x + worldPixel[0];
            float balanceY = coordinateWorldToStatueParent.y + worldPixel[1];
            matrix.reset();
            matrix.postTranslate(-coordinateScaleBalanceParent.x, -coordinateScaleBalanceParent.y);
            matrix.postRotate(balanceAngle);
            matrix.postTranslate(balanceX, balanceY);
            canvasBase.drawBitmap(bitmapBalance, matrix, paintBase);

            //draw bowl right

            //get current coordinate of bowlRight
            matrix.reset();
            // Bowl anchors come from rotating their offsets by balanceAngle around the balance
            // pivot; the bowls stay upright, and their positions are kept for the money spawn
            // below.
            matrix.postTranslate(coordinateScaleBalanceParentToBowlRight.x, coordinateScaleBalanceParentToBowlRight.y);
            matrix.postRotate(balanceAngle);
            matrix.mapPoints(worldPixel, localPixel);
            float bowlRightX = balanceX + worldPixel[0];
            float bowlRightY = balanceY + worldPixel[1];

            matrix.reset();
            matrix.postTranslate(-coordinateBowlRight.x, -coordinateBowlRight.y);
            matrix.postTranslate(bowlRightX, bowlRightY);
            canvasBase.drawBitmap(bitmapBowlRight, matrix, paintBase);

            //draw bowl left

            //get current coordinate of bowlLeft
            matrix.reset();
            matrix.postTranslate(coordinateScaleBalanceParentToBowlLeft.x, coordinateScaleBalanceParentToBowlLeft.y);
            matrix.postRotate(balanceAngle);
            matrix.mapPoints(worldPixel, localPixel);
            float bowlLeftX = balanceX + worldPixel[0];
            float bowlLeftY = balanceY + worldPixel[1];

            matrix.reset();
            matrix.postTranslate(-coordinateBowlLeft.x, -coordinateBowlLeft.y);
            matrix.postTranslate(bowlLeftX, bowlLeftY);
            canvasBase.drawBitmap(bitmapBowlLeft, matrix, paintBase);            

            //draw rope belly
            matrix.reset();
            // Belly and right ropes are drawn after the statue and balance, so they appear in
            // front of them.
            matrix.postTranslate(coordinateStatueParentToRopeBelly.x, coordinateStatueParentToRopeBelly.y);
            matrix.postRotate(statueAngle);
            matrix.mapPoints(worldPixel, localPixel);
            float ropeBellyX = coordinateWorldToStatueParent.x + worldPixel[0];
            float ropeBellyY = coordinateWorldToStatueParent.y + worldPixel[1];

            matrix.reset();
            matrix.postTranslate(-coordinateRopeBelly.x, -coordinateRopeBelly.y);
            matrix.postTranslate(ropeBellyX, ropeBellyY);
            canvasBase.drawBitmap(bitmapRopeBelly, matrix, paintBase);

            //draw rope right
            matrix.reset();
            matrix.postTranslate(coordinateStatueParentToRopeRight.x, coordinateStatueParentToRopeRight.y);
            matrix.postRotate(statueAngle);
            matrix.mapPoints(worldPixel, localPixel);
            float ropeRightX = coordinateWorldToStatueParent.x + worldPixel[0];
            float ropeRightY = coordinateWorldToStatueParent.y + worldPixel[1];
            matrix.reset();
            matrix.postTranslate(-coordinateRopeRight.x, -coordinateRopeRight.y);
            matrix.postTranslate(ropeRightX, ropeRightY);
            canvasBase.drawBitmap(bitmapRopeRight, matrix, paintBase);

            //random insertion of new money
            if (random.nextInt(moneyDropProbability) == 0) {

                // With chance 1 in moneyDropProbability (1 in 19 at the default) one drop takes
                // the first free slot; when every slot is in use the drop is skipped.
                for (Money m : moneys) {

                    if (m.isAvailable) {

                        //is it left or right
                        boolean goLeft = random.nextBoolean();

                        //set
                        m.isAvailable = false;
                        m.imageIndex = random.nextInt(MONEY_IMAGE_COUNT);
                        // x scatters by up to moneyDropRadius - 1 either side of the chosen bowl;
                        // y starts moneyDropHeight below its anchor.
                        m.x = (goLeft ? bowlLeftX : bowlRightX) + (random.nextInt(moneyDropRadius) * randomPlusMinus());
                        m.y = (goLeft ? bowlLeftY : bowlRightY) + moneyDropHeight;
                        // Drift is random up to wind and is subtracted each frame, so money moves
                        // left or stays put horizontally.
                        m.xModifier = random.nextFloat() * wind;
                        // Shifts the rotation point off the tile centre by up to one tile length.
                        m.xPivot = random.nextFloat() * moneyImageLength;
                        m.angle = random.nextFloat() * 360;
                        m.angleModifier = random.nextFloat() * 15f * randomPlusMinus();
                        // Faster spin falls slower: gravity minus airDrag times |spin| / 15. At
                        // medium with spin 7.5 degrees per frame, 3.84 - 1.92 x 0.5 = 2.88 pixels
                        // per frame.
                        m.gravity = gravity - (airDrag * (Math.abs(m.angleModifier) / 15f));
                        // Starts invisible and fades in over the following frames.
                        m.alpha = 0;

                        break;

                    }
                }

            }

            //handle all money display and movements
            for (Money m : moneys) {
                if (!m.isAvailable) {

                    matrix.reset();
                    // Centre the tile on the origin, offset it by xPivot, rotate around the
                    // origin, then place it at (x, y); the tile centre thus circles (x, y) at
                    // distance xPivot as the angle changes.
                    matrix.postTranslate(-moneyImageLengthHalf, -moneyImageLengthHalf);
                    matrix.postTranslate(m.xPivot, 0);
                    matrix.postRotate(m.angle);
                    matrix.postTranslate(m.x, m.y);

                    paintMoney.setAlpha(m.alpha);
                    canvasBase.drawBitmap(bitmapMoney[m.imageIndex], matrix, paintMoney);

                    //increase movements
                    m.x -= m.xModifier;
                    // Position advances after drawing, so a new drop first shows at its spawn
                    // point.
                    m.y += m.gravity;
                    m.angle += m.angleModifier;

                    // Alpha goes 0, 32, up to 224, then 256 clamps to 255: full opacity on the
                    // ninth frame drawn.
                    if (m.alpha < 255) {
                        m.alpha += 32;
                        if (m.alpha > 255) m.alpha = 255;
                    }

                    // The slot is freed once y minus half a tile exceeds baseLength, past the
                    // bottom of the base bitmap.
                    if (m.y-moneyImageLengthHalf > baseLength) m.isAvailable = true;
                }
            }
            
            //draw to canvas
            canvasMain.drawBitmap(bitmapBase, baseMatrix, paintBase);
            
            //draw paused sign
            if(isPaused && showPaused) 
                canvasMain.drawText("P A U S E D", canvasWidth>>1, canvasHeight>>1, paintText);
            
            // The composed base bitmap was scaled onto the screen in a single draw above, with the
            // paused label centred on top in screen pixels.
            canvasMain.restore();

            try {

                // A failing post is swallowed, so the frame is still rescheduled below.
                holder.unlockCanvasAndPost(canvasMain);

            } catch (Exception ignored) {
            }

            //handler 
            //if using 30hz, 33ms is needed between each cycle.
            //therefore, 33ms minus looptime is considered to be the frame time
            //but just to make sure the frame time is never a negative number
            long looptime = SystemClock.elapsedRealtime() - looptimeStart;
            // A frame that took 12 ms waits 21 ms; one that took over 33 ms is posted with no
            // delay.
            long frameTime = FRAME_TIME - looptime;
            if (frameTime < 0) frameTime = 0;
            
            // Removing pending posts first leaves only the one posted here, so extra posts from
            // touches or visibility changes do not stack into parallel loops; when paused nothing
            // is queued and the last frame stays on screen.
            handler.removeCallbacks(drawAnimation);
            if (!isPaused) handler.postDelayed(drawAnimation, frameTime);
            
        }
        
        //region [coordinate]
        private class Coordinate {
            /**
             * Mutable x/y pair in base-bitmap pixels.
             */
            float x,y;
            Coordinate(){ x = y = 0f; }
            Coordinate(float x, float y){ this.x = x; this.y = y; }
        }
        //endregion
        
        //============================================================================
        // region [utils]
        //============================================================================
        
        private Coordinate scaleCoordinate(Coordinate c, float scale){
            
            // Returns a fresh scaled copy; (370, 1380) at 0.5 becomes (185, 690).
            Coordinate newCoordinate = new Coordinate();
            newCoordinate.x = c.x * scale;
            newCoordinate.y = c.y * scale;
            
            return newCoordinate;
        }

        private int randomPlusMinus() {
            // +1 or -1 with equal chance.
            return random.nextBoolean() ? 1 : -1;
        }
        
        /**
         * Quartic ease-in-out: 8 v^4 below 0.5 and 1 - 8 (v - 1)^4 from 0.5, both halves giving
         * 0.5 at 0.5; 0.25 gives 0.03125.
         */
        private float easeInOutQuartic(float val) {
            float twice = 2f * val;
            if (twice < 1f) return val * twice * twice * twice;
            val -= 1f;
            return 1f - val * val * val * val * 8f;
        }
        
        /**
         * Smooth 0-to-1 curve p^2 / (2p^2 - 2p + 1): 0 gives 0, 0.5 gives 0.5 and 1 gives 1. The
         * denominator is at least 0.5 for any finite p, so it never divides by zero.
         */
        private float easeInOut(float p) {
            return p * p / (2 * (p * p - p) + 1);
        }
        
        /**
         * Eases out: 0 gives 0, 0.5 gives 0.75, 1 gives 1.
         */
        private float easeOutQuadratic(float t) {
            return 1f - (t - 1f) * (t - 1f);
        }
        
        /**
         * Goes up and back over 0..1: rises from 0 at t = 0 to 1 at t = 0.5, then falls to 0 at t
         * = 1, easing out each way; t = 0.25 and t = 0.75 both give 0.75.
         */
        private float easeBalance(float t) {
            if (t < 0.5f) return easeOutQuadratic(t * 2f);
            else return easeOutQuadratic(1f - (t - 0.5f) * 2f);
        }
        // endregion
        
        //============================================================================
        // region [engine callback]
        //============================================================================
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            
            super.onCreate(surfaceHolder);
            
            // holder must be set before any draw, and setConfiguration must run before draw, since
            // draw uses the bitmaps and coordinates it creates.
            holder = surfaceHolder;
            
            setConfiguration();

        }
    
        @Override
        public void onDestroy() {
            
            super.onDestroy();
            
            //remove any pending posts of drawAnimation
            handler.removeCallbacks(drawAnimation);

        }
    
        @Override
        public void onVisibilityChanged(boolean visible) {
            
            super.onVisibilityChanged(visible);
            
            // Stored before posting, otherwise the posted draw would return at once.
            this.visible = visible;
            
            // Becoming visible restarts the keep-alive window, so a paused wallpaper animates
            // again.
            if (visible) {
                //render immediately!
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                //remove any pending posts of drawAnimation
                handler.removeCallbacks(drawAnimation);
            }
            
        }
    
        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            // Any surface change reloads everything and draws straight away on this thread rather
            // than through the handler; that draw then schedules the loop if visible and not
            // paused.
            holder = surfaceHolder;

            setConfiguration();

            draw();
            
            super.onSurfaceChanged(surfaceHolder, format, width, height);
        }
    
        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            
            super.onSurfaceDestroyed(surfaceHolder);
            
            // No further frames are scheduled once the surface is destroyed.
            handler.removeCallbacks(drawAnimation);
            
        }
    
        @Override
        public void onTouchEvent(MotionEvent event) {

            // A touch extends the keep-alive window and posts a frame, resuming a paused
            // animation; if it is already running, the extra post is absorbed because draw clears
            // pending posts before rescheduling.
            nextPauseTime = getNextPauseTime();
            
            handler.post(drawAnimation);
            
            super.onTouchEvent(event);
            
        }
        
        private long getNextPauseTime(){
            // Deadline is now plus the C.KEEP_ALIVE_TIME entry at userKeepAliveTime, on the same
            // elapsedRealtime clock that draw compares against.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }
        
        // endregion
        
        //============================================================================
        // region [objects: money]
        //============================================================================
        
        private class Money{
        
            /**
             * Pool entry for one falling money image; claiming a free entry reassigns every field,
             * so nothing needs resetting between uses.
             */
            boolean isAvailable = true;
            float x, y, angle, angleModifier, xModifier, xPivot, gravity;
            int imageIndex, alpha;
        
        }
        
        //endregion
        
    }
    
}

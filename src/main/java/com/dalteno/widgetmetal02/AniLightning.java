/*
 * Draws an animated live wallpaper: a sky of pulsing clouds, a bobbing chair, and occasional
 * lightning bolts that light the chair and throw sparks when they strike near it. Each frame is
 * composed in a square off-screen bitmap of baseLength pixels, which one matrix then scales onto
 * the device canvas, so all geometry uses that square's coordinates. draw() runs a Handler repost
 * loop that visibility, touch and the keep-alive deadline start and stop. Bolts are built on a
 * background thread in a separate bitmap, and volatile flags hand the finished bolt and any chair
 * hit point back to the drawing loop. setConfiguration() derives every size-dependent value from
 * the chosen resolution and runs again whenever the settings timestamp changes.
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

public class AniLightning extends WallpaperService {

	/**
	 * Defaults used when a preference is unset; setConfiguration multiplies them by 10 (frequency,
	 * branches) or 2 (sparks) to get probabilities and counts.
	 */
	public static final int FREQUENCY_DEFAULT = 2;
	public static final int BRANCHES_DEFAULT = 2;
	public static final int SPARKS_DEFAULT = 2;

	public Engine onCreateEngine() {
		return new AniLightningEngine();
	}

	private class AniLightningEngine extends Engine {

		//* settings
		// dependent on device resolution and app configuration
		private int baseLength; // base surface size (640 or 1280)
		private final SharedPreferences pref;
		/**
		 * Index used with C.KEEP_ALIVE_TIME; the value 4 turns off pausing and is forced in
		 * preview.
		 */
		private int userKeepAliveTime;
		private boolean showPaused;

		//* common
		private final Random random = new Random();
		/**
		 * Shared decode options: inMutable is set once in the constructor, and inSampleSize is set
		 * per resolution so MEDIUM decodes every resource at half size, matching globalScale 0.5.
		 */
		private final BitmapFactory.Options opt = new BitmapFactory.Options();
		private final Resources resources;
		private final Handler handler;

		//* base scaling animation
		private SurfaceHolder holder;
		/**
		 * -1 makes the next draw rebuild baseMatrix and the clip, because no real canvas size
		 * matches it.
		 */
		private int oldCanvasWidth = -1;
		private int oldCanvasHeight = -1;
		private boolean visible;

		//* sky and lightning matrix
		private int baseLengthHalf;

		//* sky
		private Bitmap bitmapBackground;
		private Canvas canvasBase;
		private Bitmap bitmapLightning;
		private Canvas canvasLightning;
		private Thread threadLightning;

		/**
		 * Jumps to SKY_BLUE_MAX when a bolt appears and then drops by 16 per frame: 220, 204, 188,
		 * 172, 156, 140, then clamps to 130.
		 */
		int skyBlueValue = 130;
		private final int SKY_BLUE_MIN = 130;
		private final int SKY_BLUE_MAX = 220;
		private int lightningAlpha;

		//* clouds
		private float globalScale;
		private final int[] OLD_CLOUD_NAME = {
				R.drawable.ani_lightning_clouds1,
				R.drawable.ani_lightning_clouds2,
				R.drawable.ani_lightning_clouds3
		};
		private final int OLD_CLOUD_BITMAP_COUNT_MAX = OLD_CLOUD_NAME.length;
		private final Bitmap bitmapOldCloud[] = new Bitmap[OLD_CLOUD_BITMAP_COUNT_MAX];
		private int oldCloudLengthHalf;
		private final Matrix matrix = new Matrix();
		private float cloudScale;

		private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

		private final Paint paintCloud = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int CLOUD_MAX = 3;
		private final int CLOUD_FRAME_MAX = 60;
		private final int[] cloudSwitcher = new int[CLOUD_MAX];
		private final int[] cloudFrameCounter = new int[CLOUD_MAX];
		private final int[] paintCloudAlpha = new int[CLOUD_FRAME_MAX];
		private final float CLOUD_SCALE_START = 6f;
		private final float CLOUD_SCALE_FINAL = 4f;
		/**
		 * (4 - 6) / 60 ≈ -0.033 per frame, so each cloud shrinks from 6x toward 4x over its
		 * 60-frame cycle.
		 */
		final float CLOUD_SCALE_FACTOR = (CLOUD_SCALE_FINAL - CLOUD_SCALE_START) / CLOUD_FRAME_MAX;

		//* chair
		private final float[] tableSin = new float[360];
		private final float[] tableCos = new float[360];
		private int chairWidthHalf;
		private int chairHeightHalf;
		private int chairCollisionWidth;
		private int chairCollisionHeight;
		private Bitmap bitmapChairDark;
		private Bitmap bitmapChairGlow;
		private int chairShiftAngle = 0;
		/**
		 * Vertical bob offset of the chair for each degree, with amplitude chairShiftDistance;
		 * filled in setConfiguration.
		 */
		private final float[] arrayChairYShift = new float[360];
		float chairShiftDistance; // calculated in setConfiguration()
		private int chairGlowOpacity = 0;
		private final Paint paintChairGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float chairYShiftOnLightning;

		//* lightning
		private volatile boolean onMakingLightning = false;
		private volatile boolean isLightningReadyToDisplay = false;
		private boolean isOnDisplayingLightning = false;
		private int lightningProbability; // depends on lightning frequency
		private int lightningLineLengthSeed; // calculated in setConfiguration()
		private int lightningLineLengthFixed; // calculated in setConfiguration()
		private float lightningBranchStrokeWidthSeed; // calculated in setConfiguration()
		private float lightningBranchWidthFixed; // calculated in setConfiguration()
		private int branchProbability; // depends on branches factor
		private final Paint paintDrawLightning = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintTransferLightning = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float strokeWidthReducer; // calculated in setConfiguration()

		//* lightning branch arrays
		private volatile boolean onCollisionDetect = true;
		private float collisionX;
		private float collisionY;
		private float lineWidthCollisionThreshold;
		private static final int LIGHTNING_BRANCH_MAX = 100;
		/**
		 * Slot 0 is the trunk and slots 1..LIGHTNING_BRANCH_MAX hold branches queued during
		 * generation, hence the size of +1.
		 */
		float[] branchX = new float[LIGHTNING_BRANCH_MAX + 1];
		float[] branchY = new float[LIGHTNING_BRANCH_MAX + 1];
		float[] branchStrokeWidth = new float[LIGHTNING_BRANCH_MAX + 1];
		int[] branchAngle = new int[LIGHTNING_BRANCH_MAX + 1];

		//* collision point
		private Bitmap bitmapCollisionPoint;
		private int sparkBigWidthHalf;
		private final static int SPARK_COUNT_MAX = 200;

		//* sparks
		private boolean drawCollisionPoints = false;
		private boolean drawSparks = false;
		private int sparkCountMin; // calculated in setConfiguration()
		private int sparkCountRandom; // calculated in setConfiguration()
		private float sparkXSpeed; // calculated in setConfiguration()
		private float sparkYSpeed; // calculated in setConfiguration()
		private float antiGravity; // calculated in setConfiguration()
		private float gravity; // calculated in setConfiguration()
		private final Paint paintSpark = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Bitmap bitmapSparkSmall;
		private int sparkSmallWidthHalf;

		//* views
		private final CollisionPoint[] collisionPoints = new CollisionPoint[SPARK_COUNT_MAX];
		private final Spark[] sparks = new Spark[SPARK_COUNT_MAX];
		private class CollisionPoint {
			boolean isAvailable = true;
			float x;
			float y;
			float opacity;
			float scale;
			/**
			 * The caller passes offsets from the chair centre, so the point later rides the chair
			 * bob.
			 */
			void add(float x, float y) {
				this.x = x;
				this.y = y;
				scale = 1f;
				opacity = 255f;
				isAvailable = false;
			}
			/**
			 * Scale shrinks 3% per frame; starting at 1 it falls below 0.3 after 40 calls, since
			 * 0.97^40 ≈ 0.296.
			 */
			void animate() {
				scale *= 0.97;
				if (scale < 0.3f) {
					isAvailable = true;
				}
			}
		}
		private class Spark {
			boolean isAvailable = true;
			float life, x, xModifier, y, yModifier, scale;
			/**
			 * Velocity is random within ±speed on each axis, and antiGravity is subtracted from y
			 * so sparks mostly fly upward (canvas y grows downward). Life is 3..57 frames.
			 */
			void start(float x, float y) {
				this.x = x;
				this.y = y;
				xModifier = random.nextFloat() * sparkXSpeed * randomPlusMinus();
				yModifier = random.nextFloat() * sparkYSpeed * randomPlusMinus() - antiGravity;
				scale = 0.75f + random.nextFloat() * 0.75f;
				life = 3 + random.nextInt(55);
				isAvailable = false;
			}
			/**
			 * Gravity adds downward speed each frame and horizontal speed decays 3%, which gives
			 * falling arcs.
			 */
			void animate() {
				yModifier += gravity;
				xModifier *= 0.97f;
				x += xModifier;
				y += yModifier;
				scale *= 0.98f;
				life--;
				if (life < 0) {
					isAvailable = true;
				}
			}
		}

		//* code
		private int randomPlusMinus() {
			return random.nextBoolean() ? 1 : -1;
		}
		/**
		 * Builds the trig tables and pools once; resolution-dependent state waits for
		 * setConfiguration.
		 */
		private AniLightningEngine() {
			super();
			resources = getResources();

			handler = new Handler();

			opt.inMutable = true;

			// from 0 to 359 Canvas angle
			for (int index = 0; index < 360; index++) {
				tableSin[index] = (float)Math.sin(Math.toRadians(index));
				tableCos[index] = (float)Math.cos(Math.toRadians(index));
			}

			pref = getApplicationContext().getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);

			for (int index = 0; index < SPARK_COUNT_MAX; ++index) {
				sparks[index] = new Spark();
				collisionPoints[index] = new CollisionPoint();
			}

			paintSpark.setColor(Color.WHITE);

			paintText.setColor(Color.WHITE);
			paintText.setAlpha(255);
			paintText.setTextAlign(Paint.Align.CENTER);
		}

		/**
		 * Recreates the base and lightning bitmaps and decodes every resource again. It is called
		 * from onCreate, from onSurfaceChanged and from draw on a settings change. It resets the
		 * stored canvas size so the next frame rebuilds baseMatrix and the clip for the new
		 * canvasBase.
		 */
		private void setConfiguration() {
			if (pref.getInt("ani_resolution", 0) == 1) { // 1 - HIGH
				opt.inSampleSize = 1;
				baseLength = 1280;
				globalScale = 1f;
			}
			else { // MEDIUM
				opt.inSampleSize = 2;
				baseLength = 640;
				globalScale = 0.5f;
			}
			baseLengthHalf = baseLength / 2;
			oldCanvasWidth = -1;
			oldCanvasHeight = -1;

			// Scaled by baseLength so spark arcs look alike at both resolutions; at 640, gravity
			// is 0.416 and antiGravity is 3.2 px per frame.
			gravity = baseLength * 0.00065f;
			antiGravity = baseLength * 0.005f;

			bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(bitmapBase);
			bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_lightning_background, opt);

			bitmapLightning = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
			canvasLightning = new Canvas(bitmapLightning);

			//* collisionPoints
			bitmapCollisionPoint = BitmapFactory.decodeResource(resources, R.drawable.ani_lightning_spark_big, opt);
			sparkBigWidthHalf = (bitmapCollisionPoint.getWidth() >> 1);

			int sparkCount = pref.getInt("ani_lightning_sparks", SPARKS_DEFAULT);
			drawCollisionPoints = sparkCount > 0;
			drawSparks = sparkCount > 0;
			// With sparkCount 2, the minimum is 4 and the random bound is 10, so each strike
			// spawns 4..13 sparks; 0 turns both effects off.
			sparkCountMin = sparkCount * 2;
			sparkCountRandom = (sparkCountMin + 1) * 2;

			//* sparks
			bitmapSparkSmall = BitmapFactory.decodeResource(resources, R.drawable.ani_lightning_spark_small, opt);
			sparkSmallWidthHalf = (bitmapSparkSmall.getWidth() >> 1);
			sparkXSpeed = globalScale * 15f;
			sparkYSpeed = globalScale * 15f;

			//* chair
			bitmapChairDark = BitmapFactory.decodeResource(resources, R.drawable.ani_lightning_chair, opt);
			bitmapChairGlow = BitmapFactory.decodeResource(resources, R.drawable.ani_lightning_chair_lit_glow5, opt);

			//* sky
			//* old clouds
			for (int i = 0; i < OLD_CLOUD_BITMAP_COUNT_MAX; i++) {
				bitmapOldCloud[i] = BitmapFactory.decodeResource(resources, OLD_CLOUD_NAME[i], opt);
			}
			oldCloudLengthHalf = (bitmapOldCloud[0].getWidth() >> 1);
			// sine table for alpha as swell
			for (int index = 0; index < CLOUD_FRAME_MAX; index++) {
				// sin(index / 60 × 180°) × 255 gives 0 at frame 0, 255 at frame 30 and falls back
				// near 0 at frame 59, so each cloud fades in and then out.
				paintCloudAlpha[index] = (int) (Math.sin(Math.toRadians(index / (float)CLOUD_FRAME_MAX * 180f)) * 255d);
			}
			for (int index = 0; index < CLOUD_MAX; index++) {
				cloudSwitcher[index] = index;
				// Starts the three clouds at frames 0, 19 and 39 so their fade cycles overlap.
				cloudFrameCounter[index] = (int) (index * 19.800001f);
			}

			//* lightning
			paintDrawLightning.setColor(Color.WHITE);

			// Frequency 2 gives 40, so each idle frame has a 1-in-40 chance of a bolt. nextInt
			// needs a positive bound, so the frequency must stay at 4 or below.
			lightningProbability = 50 - pref.getInt("ani_lightning_frequency", FREQUENCY_DEFAULT) * 10;

			// At 640 segments are 2..3 px long (2 + nextInt(2)); at 1280 they are 5..9 px.
			lightningLineLengthSeed = baseLength / 250;
			lightningLineLengthFixed = baseLength / 250;
			lightningBranchStrokeWidthSeed = baseLength * 0.002f;
			lightningBranchWidthFixed = baseLength * 0.001f;
			// Branches 2 gives 50, a 1-in-50 chance of a branch at each segment; the setting must
			// stay at 6 or below for the bound to stay positive.
			branchProbability = 70 - pref.getInt("ani_lightning_branches", BRANCHES_DEFAULT) * 10;
			// Branches thin by this much per segment. At 640 it is 0.005, so a 1.5 px branch takes
			// 200 segments to reach 0.5.
			strokeWidthReducer = globalScale * 0.01f;
			lineWidthCollisionThreshold = globalScale;

			chairWidthHalf = (bitmapChairDark.getWidth() >> 1);
			chairHeightHalf = (bitmapChairDark.getHeight() >> 1);
			// Half-extents of the hit box around the chair centre: 15% of the bitmap width and
			// 32.5% of its height.
			chairCollisionWidth = (int)(bitmapChairDark.getWidth() * 0.15f);
			chairCollisionHeight = (int)(bitmapChairDark.getHeight() * 0.325f);

			chairShiftDistance = baseLength * 0.04f;
			for (int i = 0; i < 360; i++) {
				arrayChairYShift[i] = (float) (Math.sin(Math.toRadians(i)) * chairShiftDistance);
			}

			boolean smoothEdges = pref.getBoolean("ani_smooth_edges", true);
			paintBase.setFilterBitmap(smoothEdges);
			paintDrawLightning.setFilterBitmap(smoothEdges);
			paintSpark.setFilterBitmap(smoothEdges);

			// 4 - keep alive forever
			userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_keep_alive", 2);
			showPaused = pref.getBoolean("ani_show_paused", true);
			// Each reload of the configuration also restarts the pause deadline.
			nextPauseTime = getNextPauseTime();

			// Kept so draw can spot a change and reload.
			lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
		}

		private long lastTimeSettingsUpdate;
		private long nextPauseTime;

		private static final int TIME_FRAME = 33;
		/**
		 * Draws one frame, then queues the next unless the keep-alive deadline has passed, so the
		 * loop stops by itself until touch or visibility posts it again.
		 */
		private void draw() {
			if (visible) {
				long startTime = SystemClock.elapsedRealtime();

				//* updating settings if they were changed
				if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
					setConfiguration();
				}

				//* user keep alive settings
				boolean shouldLiveWallpaperPause = (userKeepAliveTime != 4) && (SystemClock.elapsedRealtime() > nextPauseTime);

				Canvas canvas = holder.lockHardwareCanvas();
				if (canvas != null) {
					canvas.save();

					int width = canvas.getWidth();
					int height = canvas.getHeight();

					// The matrix is rebuilt only when the canvas size changes.
					if (width != oldCanvasWidth || height != oldCanvasHeight) {
						// Scaling by the larger side makes the square cover the whole screen,
						// cropping the shorter axis; for example 1080x2400 at 640 gives 3.75.
						float scaleFactor = Math.max(width, height) / (float)baseLength;

						oldCanvasWidth = width;
						oldCanvasHeight = height;

						// Maps the square's centre to the origin, scales it, then moves it to the
						// screen centre.
						baseMatrix.reset();
						baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
						baseMatrix.postScale(scaleFactor, scaleFactor);
						baseMatrix.postTranslate(width >> 1, height >> 1);

						if (height > width) {
							float offscreenWidth = (float) height / width * baseLength;
							float offscreenX = (baseLength - offscreenWidth) * 0.5f;
							canvasBase.clipRect(offscreenX, 0f, offscreenX + offscreenWidth, baseLength);
						} else if (width > height) {
							// In landscape only a central band of height / width × baseLength rows
							// shows; at 2400x1080 and 640 that band is 288 rows starting at row
							// 176.
							float offscreenHeight = (float) height / width * baseLength;
							float offscreenY = (baseLength - offscreenHeight) * 0.5f;
							canvasBase.clipRect(0f, offscreenY, baseLength, offscreenY + offscreenHeight);
						} else {
							canvasBase.clipRect(0, 0, baseLength, baseLength);
						}

						paintText.setTextSize(Math.max(width, height) * 0.02f);
						paintText.setShadowLayer(Math.max(width, height) * 0.002f, 0, 0, Color.BLACK);
					}

					// Layers are painted in order: sky, clouds, bolt, chair, glow, collision
					// points, sparks; each one covers the ones before it.
					canvasBase.drawColor(Color.rgb(16, 0, skyBlueValue));
					skyBlueValue = (skyBlueValue - 16 > SKY_BLUE_MIN) ? (skyBlueValue - 16) : SKY_BLUE_MIN;

					//* old clouds
					for (int cloudNumber = 0; cloudNumber < CLOUD_MAX; cloudNumber++) {
						// Frame 30 gives 6 - 30 × 0.033 = 5.
						cloudScale = CLOUD_SCALE_START + cloudFrameCounter[cloudNumber] * CLOUD_SCALE_FACTOR;
						paintCloud.setAlpha(paintCloudAlpha[cloudFrameCounter[cloudNumber]]);
						matrix.reset();
						matrix.postTranslate(-oldCloudLengthHalf, -oldCloudLengthHalf);
						matrix.postScale(cloudScale, cloudScale);
						matrix.postTranslate(baseLengthHalf, baseLengthHalf);
						canvasBase.drawBitmap((cloudSwitcher[cloudNumber] == 1) ? bitmapOldCloud[0]
								: ((cloudSwitcher[cloudNumber] == 2) ? bitmapOldCloud[1] : bitmapOldCloud[2]) , matrix, paintCloud);
						cloudFrameCounter[cloudNumber]++;
						// After 60 frames the counter wraps and the cloud moves on to another
						// image.
						if (cloudFrameCounter[cloudNumber] >= CLOUD_FRAME_MAX) {
							cloudFrameCounter[cloudNumber] = 0;
							cloudSwitcher[cloudNumber] = (cloudSwitcher[cloudNumber] < 3) ? ++cloudSwitcher[cloudNumber] : 1;
						}
					}

					// The bob advances one degree per frame, a full cycle of 360 frames or about
					// 12 s at 33 ms per frame.
					float chairYShift = arrayChairYShift[chairShiftAngle];
					chairShiftAngle++;
					if (chairShiftAngle >= 360) chairShiftAngle -= 360;

					//* lightning
					if (!isOnDisplayingLightning && !onMakingLightning && !isLightningReadyToDisplay && (random.nextInt(lightningProbability) == 0)) {
						chairYShiftOnLightning = chairYShift;
						onMakingLightning = true;
						threadLightning = new Thread(runnableMakeLightning);
						threadLightning.start();
					}

					// Hand-off from the bolt thread: the sky turns bright and the bolt's fade
					// begins.
					if (isLightningReadyToDisplay) {
						skyBlueValue = SKY_BLUE_MAX;
						lightningAlpha = 255;
						isLightningReadyToDisplay = false;
						isOnDisplayingLightning = true;
					}

					if (isOnDisplayingLightning) {
						paintTransferLightning.setAlpha(lightningAlpha);
						// The bolt is drawn at alphas 255, 215, 175, 135, 95 and 55, six frames;
						// at 15 the value drops to -25 and display ends without drawing.
						lightningAlpha -= 40;
						if (lightningAlpha > 0) {
							canvasBase.drawBitmap(bitmapLightning, 0f, 0f, paintTransferLightning);
						} else {
							isOnDisplayingLightning = false;
						}
					}

					//* chair
					matrix.reset();
					// Centres the chair bitmap and moves it down by the current bob.
					matrix.postTranslate(-chairWidthHalf, -chairHeightHalf);
					matrix.postTranslate(baseLengthHalf, baseLengthHalf + chairYShift);

					canvasBase.drawBitmap(bitmapChairDark, matrix, paintBase);

					// The glow fades by 10 per frame, so a hit at 255 lasts 26 frames.
					if (chairGlowOpacity > 0) {
						paintChairGlow.setAlpha(chairGlowOpacity);
						canvasBase.drawBitmap(bitmapChairGlow, matrix, paintChairGlow);
						chairGlowOpacity -= 10;
						if (chairGlowOpacity < 0) chairGlowOpacity = 0;
					}

					//* collisionPoints
					if (drawCollisionPoints) {
						for (CollisionPoint collisionPoint : collisionPoints) {
							if (!collisionPoint.isAvailable) {
								matrix.reset();
								matrix.postTranslate(-sparkBigWidthHalf, -sparkBigWidthHalf);
								matrix.postScale(collisionPoint.scale, collisionPoint.scale);
								// Points are stored relative to the chair centre, so adding the
								// current chairYShift makes them move with the bob.
								matrix.postTranslate(baseLengthHalf + collisionPoint.x, baseLengthHalf + chairYShift + collisionPoint.y);
								canvasBase.drawBitmap(bitmapCollisionPoint, matrix, paintSpark);
								collisionPoint.animate();
							}
						}

						if (!onCollisionDetect) {
							for (CollisionPoint collisionPoint : collisionPoints) {
								if (collisionPoint.isAvailable) {
									// Takes the first free slot; when all 200 are busy, the hit
									// gets no point.
									collisionPoint.add(collisionX - baseLengthHalf, collisionY - baseLengthHalf - chairYShift);
									break;
								}
							}
						}
					}

					//* sparks
					if (drawSparks) {
						for (Spark spark : sparks) {
							if (!spark.isAvailable) {
								matrix.reset();
								matrix.postTranslate(-sparkSmallWidthHalf, -sparkSmallWidthHalf);
								matrix.postScale(spark.scale, spark.scale);
								// Sparks use absolute square coordinates, so they do not follow
								// the chair.
								matrix.postTranslate(spark.x, spark.y);
								canvasBase.drawBitmap(bitmapSparkSmall, matrix, paintSpark);
								spark.animate();
							}
						}

						if (!onCollisionDetect) {
							// Between sparkCountMin and sparkCountMin + sparkCountRandom - 1
							// sparks, fewer when the pool runs short of free slots.
							int sparkCount = sparkCountMin + random.nextInt(sparkCountRandom);
							int counter = 0;
							for (Spark spark : sparks) {
								if (spark.isAvailable) {
									spark.start(collisionX, collisionY);
									counter++;
									if (counter >= sparkCount) {
										break;
									}
								}
							}

						}
					}
					// Spends the pending hit so its effects spawn only once, and arms detection
					// for the next bolt.
					onCollisionDetect = true;

					canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

					if (shouldLiveWallpaperPause && showPaused) {
						canvas.drawText("P A U S E D", width >> 1, height >> 1, paintText);
					}
					canvas.restore();

					// Any exception from posting is ignored, so the frame is dropped but the
					// schedule below still runs.
					try {
						holder.unlockCanvasAndPost(canvas);
					} catch (Exception e) {
					}

					// Wait is 33 minus the time spent, or 0 when the frame overran or the
					// difference is negative; a 12 ms frame waits 21 ms, about 30 fps.
					long timeElapsed = SystemClock.elapsedRealtime() - startTime;
					long timeWait = 0;
					if ((timeElapsed >= 0) && ((TIME_FRAME - timeElapsed) >= 0)) {
						timeWait = TIME_FRAME - timeElapsed;
					}

					// Clearing first leaves at most one pending frame, even when draw is called
					// directly or posted by touch or visibility.
					handler.removeCallbacks(drawAnimation);
					if (!shouldLiveWallpaperPause) {
						handler.postDelayed(drawAnimation, timeWait);
					}
				}
			}
		}
		//* lightning
		private Bitmap bitmapBase;
		private final Matrix baseMatrix = new Matrix();
		private final Runnable drawAnimation = this::draw;
		/**
		 * Builds a bolt by random walk. The trunk starts at the top, heading 90° (down), and each
		 * segment turns up to ±70° from its branch heading. Spawned branches are queued in the
		 * arrays, and the outer loop walks them in order as it grows.
		 */
		Runnable runnableMakeLightning = new Runnable() {
			@Override
			public void run() {
				onMakingLightning = true;
				bitmapLightning.eraseColor(Color.TRANSPARENT);
				// x lies in the middle half of the square: 160..479 at 640.
				branchX[0] = (baseLengthHalf >> 1) + random.nextInt(baseLengthHalf);
				branchY[0] = 0f;
				branchAngle[0] = 90;
				branchStrokeWidth[0] = lightningBranchStrokeWidthSeed * random.nextFloat() + lightningBranchWidthFixed;
				float x;
				float y;
				int finalAngle;
				int lightningLineLength;
				float lightningLineEndX;
				float lightningLineEndY;
				int newBranchNumber;
				float strokeWidth;
				// branchNumber grows inside the loop, so i <= branchNumber reaches every queued
				// branch; the LIGHTNING_BRANCH_MAX cap keeps indexes in bounds.
				for (int branchNumber = 0, i = 0; i <= branchNumber; i++) {
					x = branchX[i];
					y = branchY[i];
					strokeWidth = branchStrokeWidth[i];
					while (true) {
						lightningLineLength = lightningLineLengthFixed + random.nextInt(lightningLineLengthSeed);
						// nextInt(141) - 70 gives -70..70 degrees; the wrap below brings the angle
						// back into 0..359 for the table lookup, e.g. 90 - 70 = 20.
						finalAngle = branchAngle[i] + random.nextInt(141) - 70;
						if (finalAngle < 0) {
							finalAngle += 360;
						} else if (finalAngle >= 360) {
							finalAngle -= 360;
						}
						lightningLineEndX = x + (tableCos[finalAngle] * lightningLineLength);
						lightningLineEndY = y + (tableSin[finalAngle] * lightningLineLength);
						paintDrawLightning.setStrokeWidth(strokeWidth);
						canvasLightning.drawLine(x, y, lightningLineEndX, lightningLineEndY, paintDrawLightning);

						// The trunk keeps its width; only branches thin as they go.
						if (i > 0) strokeWidth -= strokeWidthReducer;

						// collisionPoint
						if (onCollisionDetect && strokeWidth >= lineWidthCollisionThreshold) {
							if (lightningLineEndX > (baseLengthHalf - chairCollisionWidth) && lightningLineEndX < (baseLengthHalf + chairCollisionWidth)) {
								if (lightningLineEndY > (baseLengthHalf - chairCollisionHeight + chairYShiftOnLightning)
										&& lightningLineEndY < (baseLengthHalf + chairCollisionHeight + chairYShiftOnLightning)) {
									chairGlowOpacity = 255;
									collisionX = lightningLineEndX;
									collisionY = lightningLineEndY;
									onCollisionDetect = false;
								}
							}
						}

						if (random.nextInt(10) == 0) {
							branchAngle[i] += random.nextInt(31) - 15;
						}

						if (random.nextInt(branchProbability) == 0) {
							if (branchNumber < LIGHTNING_BRANCH_MAX) {
								newBranchNumber = ++branchNumber;
								branchX[newBranchNumber] = lightningLineEndX;
								branchY[newBranchNumber] = lightningLineEndY;
								// New branches head 10..169°, so they always have a downward
								// component.
								branchAngle[newBranchNumber] = 10 + random.nextInt(160);
								// A child starts at a random fraction of the parent's current
								// width.
								branchStrokeWidth[newBranchNumber] = strokeWidth * random.nextFloat();
							}
						}
						// A branch goes on while its end stays inside the square and its width is
						// above 0.5. The trunk starts at 0.64 or more and never thins, so it ends
						// only by leaving the square.
						if (inCanvas(lightningLineEndX, lightningLineEndY) && strokeWidth > 0.5f) {
							x = lightningLineEndX;
							y = lightningLineEndY;
						} else {
							break;
						}
					}
				}
				// isLightningReadyToDisplay is set only after all drawing into bitmapLightning, so
				// draw composites a finished bolt.
				onMakingLightning = false;
				isLightningReadyToDisplay = true;
			}
		};

		private boolean inCanvas(double x, double y) {
			// Bounds are inclusive: 0 and baseLength both count as inside.
			return !(x < 0 || y < 0 || x > baseLength || y > baseLength);
		}
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			this.holder = surfaceHolder;
			// The configuration must exist before any frame is drawn.
			setConfiguration();
		}
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawAnimation);
		}
		/**
		 * Showing restarts the pause deadline and the loop; hiding removes the pending frame,
		 * which stops the loop.
		 */
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			this.visible = visible;
			if (visible) {
				nextPauseTime = getNextPauseTime();
				handler.post(drawAnimation);
			} else {
				handler.removeCallbacks(drawAnimation);
			}
		}
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			this.holder = surfaceHolder;
			// Rebuilds all bitmaps for the new surface, then draws at once instead of waiting for
			// the handler.
			setConfiguration();
			draw();
			super.onSurfaceChanged(surfaceHolder, format, width, height);
		}
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			super.onSurfaceDestroyed(surfaceHolder);
			handler.removeCallbacks(drawAnimation);
		}
		@Override
		public void onTouchEvent(MotionEvent event) {
			// Touch pushes the deadline back and resumes a paused loop.
			nextPauseTime = getNextPauseTime();
			handler.post(drawAnimation);
			super.onTouchEvent(event);
		}
		private long getNextPauseTime() {
			// Based on elapsedRealtime, so wall-clock changes do not move the deadline.
			return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
		}
		void log(String str) {
			Log.d("MTLC", "[LGHT] " + str);
		}
	}
}

/*
 * Runs the app's main screen: a tabbed pager, the ad-consent flow, a shared color-picker popup, a
 * live preview of the clock widget, wallpaper setting, and a reminder banner. The color picker
 * stores the pixel color the user taps under a key given by the calling fragment, redraws the
 * preview, and tells the caller it is done through one of two listener interfaces. Preview bitmaps
 * are drawn by ClockWidgetDraw on a background thread and handed to the UI thread through the
 * bitmapTemp field. While the activity is resumed, runnableDynamicUI repeats every 5 seconds: it
 * redraws the preview when the minute changes and shows the reminder when a clock widget exists
 * but the app is still battery-optimized.
 */
package com.dalteno.widgetmetal02;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @noinspection ALL
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * These parallel arrays are indexed by pager position in the TabLayoutMediator callback. Each
     * one needs an entry for every page the adapter reports, or building a tab throws
     * ArrayIndexOutOfBoundsException.
     */
    final int[] TAB_TEXT = {R.string.tab_text_clock, R.string.tab_text_wallpaper, R.string.tab_text_live_wallpaper, R.string.tab_text_help};
    final int[] TAB_ICON = {R.drawable.ic_clock_48_mono, R.drawable.ic_wallpapers_48_mono, R.drawable.ic_wallpaper_live_48_mono, R.drawable.ic_help_48_mono};

    private AppWidgetManager appWidgetManager;
    private Bitmap bitmapTemp;
    private Calendar calendar;
    private ComponentName clockWidgetProviderClass;
    private Context context;
    private ConstraintLayout containerPreviewWindow;
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * runnableDynamicUI is posted back onto the main thread and can touch views directly.
     */
    private final Handler handlerDynamicUI = new Handler();
    private ImageView imageViewWidget;
    private LinearLayout containerClockReminder;
    private PowerManager powerManager;
    private Resources resources;
    private SharedPreferences pref;
    private String packageName;
    private WallpaperManager wallpaperManager;

    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    /**
     * A minute value is always 0 to 59, so -1 makes the first run of runnableDynamicUI start a
     * preview draw.
     */
    private int oldPreviewMinute = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_main);

        // When the update succeeds, a form is loaded only if one is available. A failure is only
        // logged, and the rest of onCreate carries on either way.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        if(consentInformation.isConsentFormAvailable()) {
                            logDebug("loading consent form..");
                            loadForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(@NonNull FormError formError) {
                        logDebug("onConsentInfoUpdateFailure...." + formError.getMessage());
                    }
                }
        );

        // general
        new InitializeMobileAds(this);
        context = getApplicationContext();
        resources = getResources();
        // The color picker writes chosen colors into this preferences file, under the key its
        // caller passes in, along with the clock_update_now flag.
        pref = context.getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);
        calendar = Calendar.getInstance();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        appWidgetManager = AppWidgetManager.getInstance(context);
        clockWidgetProviderClass = new ComponentName(context, ClockWidgetProvider.class);
        packageName = getPackageName();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // save glob vars
        C.displayWidth = resources.getDisplayMetrics().widthPixels;
        C.displayHeight = resources.getDisplayMetrics().heightPixels;

        // assign view vars
        imageViewWidget = findViewById(R.id.imageViewWidget);

        // tabs
        final ViewPager2 viewPager2 = findViewById(R.id.pager);
        final TabLayout tabLayout = findViewById(R.id.tabs);
        viewPager2.setAdapter(new ViewPager2Adapter(this));

        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {
            tab.setIcon(TAB_ICON[position]);
            tab.setText(TAB_TEXT[position]);
        }).attach();
        // A limit of 4 keeps neighbouring pages alive instead of recreating them on every swipe,
        // so the listeners the fragments register stay attached.
        viewPager2.setOffscreenPageLimit(4);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                // The popupColorPicker field is only read when a tab is selected, and by then
                // onCreate has assigned it further down.
                if(popupColorPicker.getVisibility() == View.VISIBLE) {
                    prepareColorPickerTransition();
                    popupColorPicker.setVisibility(View.GONE);
                }
             }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabReselected(TabLayout.Tab tab) { }
        });

        wallpaperManager = WallpaperManager.getInstance(context);

        // popup color picker
        popupColorPicker = findViewById(R.id.popupColorPicker);
        textViewColorPickerTitle = findViewById(R.id.textViewColorPickerTitle);
        imageViewColorPicker = findViewById(R.id.imageViewColorPicker);
        imageViewColorPickerCloseButton = findViewById(R.id.imageViewColorPickerCloseButton);
        imageViewColorPickerCloseButton.setOnClickListener(view -> {
            prepareColorPickerTransition();
            popupColorPicker.setVisibility(View.GONE);
        });
        // Back first closes an open picker through its close button's click handler, so the same
        // slide transition runs. Otherwise the task goes to the background and the activity is not
        // finished.
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() {
                        if (popupColorPicker.getVisibility() == View.VISIBLE) {
                            imageViewColorPickerCloseButton.callOnClick();
                        } else {
                            moveTaskToBack(true);
                        }
                    }
                }
        );

        // container clock reminder
        containerClockReminder = findViewById(R.id.containerClockReminder);

        // create or repair existing clock widgets (if any)
        new ClockWidgetStarter(context).run();
    }
    private ImageView imageViewColorPicker;
    private ImageView imageViewColorPickerCloseButton;
    private TextView textViewColorPickerTitle;
    private View popupColorPicker;

    /**
     * The form is shown only while the consent status is REQUIRED. After it is dismissed, loadForm
     * runs again, so a fresh form is loaded and shown again for as long as the status stays
     * REQUIRED. Once the status changes, the form is loaded but not shown. Load failures are
     * ignored.
     */
    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        ActivityMain.this.consentForm = consentForm;
                        if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    ActivityMain.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(@Nullable FormError formError) {
                                            consentInformation.getConsentStatus();
                                            loadForm();
                                        }
                                    }
                            );
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                    }
                }
        );
    }

    /**
     * This must run just before a visibility change on the popup. beginDelayedTransition records
     * the current scene, and the next change is then animated as a slide from the bottom. Only the
     * popup is targeted, so other views change instantly.
     */
    private void prepareColorPickerTransition() {
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(resources.getInteger(R.integer.common_animation_time));
        transition.addTarget(R.id.popupColorPicker);
        TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.activityMain), transition);
    }

    /**
     * The color already stored under requestedColorImageFilename, or defaultColor if none is
     * stored, tints the title swatch. A new touch listener then replaces any earlier one, so only
     * the latest request's key and caller ID are active. calledFromFragmentID 0 notifies the clock
     * listener, 1 notifies the live-wallpaper listener, and any other value notifies no one.
     */
    public void getColorFromPopupColorPicker(String requestedColorImageFilename, int defaultColor, int titleStringID, int calledFromFragmentID) {
        // retrieve color value (r,g,b) from color image wherever user taps

        // retrieve color swatch color
        final int realTimeColorFromRoot = pref.getInt(requestedColorImageFilename, defaultColor);

        // open popup color picker window
        prepareColorPickerTransition();
        popupColorPicker.setVisibility(View.VISIBLE);

        // set title text - this corresponds to the color swatch we're changing
        textViewColorPickerTitle.setText(resources.getString(titleStringID));
        // mutate gives this drawable its own state, so the color filter does not tint other uses
        // of the color_swatch resource.
        Drawable d = ResourcesCompat.getDrawable(resources, R.drawable.color_swatch, null).mutate();
        // MULTIPLY multiplies each swatch pixel by the color, so the swatch shows the picked color
        // scaled by the swatch's own shading.
        d.setColorFilter(realTimeColorFromRoot, PorterDuff.Mode.MULTIPLY);
        textViewColorPickerTitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

        // set up on touch event for color picker image, to convert user tap (x,y) to color code (r,g,b)
        imageViewColorPicker.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // A tap is accepted only if the finger never strays more than 10 px from
                        // the down point on either axis. For example, down at (100,100) and a move
                        // to (105,112) gives deltaY 12 > 10, so the gesture counts as a drag and
                        // the up event picks no color. Deltas are measured from the down point,
                        // not from the previous move.
                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            colorPatchFingerMove = false;
                            colorPatchOldX = event.getX();
                            colorPatchOldY = event.getY();
                        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                            colorPatchDeltaX = Math.abs(colorPatchOldX - event.getX());
                            colorPatchDeltaY = Math.abs(colorPatchOldY - event.getY());
                            if(colorPatchDeltaX > 10.0F || colorPatchDeltaY > 10.0F)
                                colorPatchFingerMove = true;
                        } else if(event.getAction() == MotionEvent.ACTION_UP) {
                            if(!colorPatchFingerMove) {
                                // calculate the touched position (deal with image scaling that may take place due to different target device aspect ratios)
                                float[] eventXY = new float[]{event.getX(), event.getY()};
                                Matrix invertMatrix = new Matrix();
                                ((ImageView) view).getImageMatrix().invert(invertMatrix);
                                invertMatrix.mapPoints(eventXY);
                                int x = (int) eventXY[0];
                                int y = (int) eventXY[1];

                                // try to retrieve color under user finger tap
                                Drawable imageDrawable = imageViewColorPicker.getDrawable();
                                // The picker image must be a BitmapDrawable, or this cast throws
                                // ClassCastException.
                                Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();

                                // constrain x,y coordinates (so the use won't get a color of 0 from out of bounds)
                                if(x < 0) x = 0; else if(x > bitmap.getWidth() - 1) x = bitmap.getWidth() - 1;
                                if(y < 0) y = 0; else if(y > bitmap.getHeight() - 1) y = bitmap.getHeight() - 1;

                                int selectedColor = bitmap.getPixel(x, y);
                                d.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
                                textViewColorPickerTitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                                // apply writes to disk asynchronously, but the in-memory value is
                                // already updated. That lets the preview drawn next read the new
                                // color.
                                pref.edit().putInt(requestedColorImageFilename, selectedColor).apply();
                                updateWidgetPreview();

                                // notify originating color picker fragment that we are done choosing a color (so it can update its color swatch)
                                switch(calledFromFragmentID) {
                                    case 0:
                                        logDebug("dinging clock frag");
                                        if (fragmentClockColorPickerDoneListener != null)
                                            fragmentClockColorPickerDoneListener.remotelyUpdateColorSwatches();
                                        break;
                                    case 1:
                                        logDebug("dinging ani frag");
                                        if(fragmentWallpaperLiveColorPickerDoneListener != null)
                                            fragmentWallpaperLiveColorPickerDoneListener.done();
                                        break;
                                }

                                // Every confirmed pick also sets clock_update_now to true in the
                                // same preferences, after the calling fragment has been notified.
                                pref.edit().putBoolean("clock_update_now", true).apply();
                            }
                        }

                        // Consuming every event keeps the move and up events of the gesture coming
                        // to this listener. If ACTION_DOWN returned false, the tap could never be
                        // completed.
                        return true;
                    }
                }
        );
    }
    /**
     * This gesture state is shared across the events of one touch sequence and reset on each
     * ACTION_DOWN.
     */
    private float colorPatchOldX, colorPatchOldY, colorPatchDeltaX, colorPatchDeltaY;
    private boolean colorPatchFingerMove = false;

    /**
     * Each call creates its own single-thread executor. shutdown lets the already-queued draw
     * finish and then lets the thread exit, so no executor is kept between calls.
     */
    public void updateWidgetPreview() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            bitmapTemp = new ClockWidgetDraw(context).draw();
            updateWidgetPreviewOnUIThread();
        });
        // The thread ends once the draw is done.
        executor.shutdown();
    }

    /**
     * oldPreviewMinute is recorded only after the new image is on screen. That marks the preview
     * as current for this minute, so runnableDynamicUI stops requesting redraws until the minute
     * changes.
     */
    void updateWidgetPreviewOnUIThread() {
        runOnUiThread(() -> {
            imageViewWidget.setImageBitmap(bitmapTemp);
            calendar.setTime(new Date());
            oldPreviewMinute = calendar.get(Calendar.MINUTE);
        });
    }

    /**
     * The image is scaled with a center crop. The larger of the two scale ratios makes the image
     * cover the whole screen, and any overflow is cut off equally on both sides. For a 1080x2400
     * screen and a 2000x2000 image, the ratios are 0.54 and 1.2. Choosing 1.2 gives a 2400x2400
     * image, and 660 px are cropped from the left and the right.
     */
    void setWallpaper(int drawableRes, boolean onLockScreen) {
        // get display dimensions
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // get original wallpaper image (as resource)
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap wallpaperOriginal = BitmapFactory.decodeResource(resources, drawableRes, options);
        int wallpaperOriginalWidth = wallpaperOriginal.getWidth();
        int wallpaperOriginalHeight = wallpaperOriginal.getHeight();

        // aspect ratio proportional scaling
        int wallpaperCanvasWidth = dm.widthPixels;
        int wallpaperCanvasHeight = dm.heightPixels;
        float ratio = Math.max(
                (float) wallpaperCanvasWidth/(float) wallpaperOriginalWidth,
                (float) wallpaperCanvasHeight/(float) wallpaperOriginalHeight);
        // init new bitmap
        Bitmap wallpaperCanvas = Bitmap.createBitmap(wallpaperCanvasWidth, wallpaperCanvasHeight, Bitmap.Config.ARGB_8888);

        // create new wallpaper and its canvas
        Canvas canvas = new Canvas(wallpaperCanvas);
        Matrix transformer = new Matrix();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // dst_x = a*src_x + b*src_y + c;
        // dst_y = d*src_x + e*src_y + f;

        // adjust center to origin (no scaling)
        transformer.reset();
        // Unary minus binds before the shift, so this computes (-w) >> 1, which rounds toward
        // negative infinity for odd sizes: -2001 >> 1 is -1001. postScale and the second
        // postTranslate are then applied after this step, so the image is centered on the origin,
        // scaled, and moved to the canvas center.
        transformer.postTranslate(-wallpaperOriginalWidth >> 1, -wallpaperOriginalHeight >> 1);

        // adjust scale 1
        transformer.postScale(ratio, ratio);

        // adjust center back to original
        transformer.postTranslate(wallpaperCanvasWidth >> 1, wallpaperCanvasHeight >> 1);

        // draw
        canvas.drawBitmap(wallpaperOriginal, transformer, paint);

        // The home-screen wallpaper is always set. The lock screen is added only on request, so
        // that case sets both.
        int flags = WallpaperManager.FLAG_SYSTEM;
        if (onLockScreen)
            flags |= WallpaperManager.FLAG_LOCK;

        try {
            // A null crop hint uses the whole bitmap, and false excludes it from backup. This runs
            // on the calling thread, and only an IOException leads to the failure toast.
            wallpaperManager.setBitmap(wallpaperCanvas, null, false, flags);
            Toast.makeText(context, onLockScreen ? R.string.wallpaper_success_lock_screen : R.string.wallpaper_success, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(context, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Removing pending posts here means onResume starts exactly one repeating chain. Without
        // it, each pause and resume would add another 5-second loop.
        handlerDynamicUI.removeCallbacks(runnableDynamicUI);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the runnable directly refreshes the screen at once, and its finally block
        // schedules the next tick.
        runnableDynamicUI.run();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handlerDynamicUI.removeCallbacks(runnableDynamicUI);
    }

    /**
     * The finally block reposts even if a check throws, so the 5000 ms loop only stops through
     * removeCallbacks. A redraw happens when the minute changes between ticks. For example, ticks
     * at 10:00:58 and 10:01:03 see minute 1 against the stored 0, so the second tick redraws.
     */
    Runnable runnableDynamicUI = new Runnable() {
        @Override
        public void run() {
            try {
                // aspects that need update only once a minute, at max
                calendar.setTime(new Date());
                if(calendar.get(Calendar.MINUTE) != oldPreviewMinute)
                    updateWidgetPreview();

                if(containerClockReminder != null) {
                    // check clock widget count
                    boolean widgetsExist = appWidgetManager.getAppWidgetIds(clockWidgetProviderClass).length > 0;

                    // check battery
                    boolean appIsBatteryOptimized = !powerManager.isIgnoringBatteryOptimizations(packageName);

                    containerClockReminder.setVisibility(widgetsExist && appIsBatteryOptimized ? View.VISIBLE : View.GONE);
                }

            } finally {
                handlerDynamicUI.postDelayed(runnableDynamicUI, 5000);
            }
        }
    };

    void setFullscreen() {
        // These flags let the layout extend behind the status bar. Clearing
        // FLAG_TRANSLUCENT_STATUS lets the transparent status bar color take effect.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * The window attributes are read, changed and written back, and only the given bits are
     * touched. With flags 0b0110 and bits 0b0100, on = false leaves 0b0010.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if(on) winParams.flags |= bits;
        else winParams.flags &= ~bits;
        win.setAttributes(winParams);
    }

    /**
     * Each listener field holds one registration, and the latest set call replaces any earlier
     * one. Callers null-check it, so a fragment that never registered is skipped.
     */
    FragmentClockColorPickerDoneListener fragmentClockColorPickerDoneListener;
    public void setFragmentClockListener(FragmentClockColorPickerDoneListener listener) { fragmentClockColorPickerDoneListener = listener;}
    public interface FragmentClockColorPickerDoneListener {
        void remotelyUpdateColorSwatches();
    }

    FragmentWallpaperLiveColorPickerDoneListener fragmentWallpaperLiveColorPickerDoneListener = null;
    void setFragmentWallpaperLiveColorPickerDoneListener(FragmentWallpaperLiveColorPickerDoneListener listener) { fragmentWallpaperLiveColorPickerDoneListener = listener;}
    interface FragmentWallpaperLiveColorPickerDoneListener {
        void done();
    }

    void logDebug(String msg) {
        // Every message gets the MTLC tag and an [AMAIN] prefix, so this activity's lines can be
        // filtered out of the log.
        Log.d("MTLC", "[AMAIN] " + msg);
    }
}

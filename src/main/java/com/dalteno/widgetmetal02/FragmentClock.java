/*
 * Builds the settings screen for a home-screen clock widget: most controls write one value into a
 * private SharedPreferences file and then call updateAllWidgets, which asks the hosting
 * ActivityMain to redraw its preview. onAttach must run first, because it stores the context,
 * activity, preferences and AppWidgetManager that the listeners and the polling runnable use.
 * onCreateView inflates the layout, starts a native ad load, and wires the preset, font, face,
 * bevel, outline, date, shadow and tap-action controls. onViewCreated then calls updateUI, which
 * reads every key back and sets each control's checked state, visibility and progress. Colors are
 * picked inside ActivityMain, which can call back into this fragment through the listener
 * interface to repaint the swatches, and a Handler polls for placed widgets every three seconds
 * until onPause or onDestroy stops it.
 */
package com.dalteno.widgetmetal02;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Random;

/**
 * Implements ActivityMain.FragmentClockColorPickerDoneListener, whose one shown method,
 * remotelyUpdateColorSwatches, repaints the five color swatches from the stored preferences.
 */
public class FragmentClock extends Fragment implements ActivityMain.FragmentClockColorPickerDoneListener {
    /**
     * Set in onAttach and used for toasts, pin requests and drawable loading, so none of those can
     * run before the fragment is attached.
     */
    Context context;
    Resources resources;
    /**
     * The single private preferences file that holds every clock_* key this screen reads or
     * writes; assigned in onAttach.
     */
    SharedPreferences pref;
    /**
     * The host cast in onAttach; the null checks before each use keep a listener from calling into
     * it when it is absent.
     */
    ActivityMain activityMain;

    SwitchCompat switchOutline, switchDate, switchShadow, switchTime24Hour;
    /**
     * Visible only while no clock widget is placed; runnableDynamicUI switches it between VISIBLE
     * and GONE.
     */
    Button buttonInstallClock;

    /**
     * Cached in onAttach so the polling runnable can ask for the IDs of placed widgets without
     * looking the manager up on every run.
     */
    AppWidgetManager appWidgetManager;
    ComponentName clockWidgetProviderClass;

    /**
     * One generator shared by the random preset, randomInt and randomColor.
     */
    Random random = new Random();

    /**
     * Each container groups the sub-options of one setting and is shown or hidden together with
     * its switch or style radio button.
     */
    LinearLayout containerFaceTexture, containerBevelTexture, containerOutline, containerDate, containerBevel, containerShadow;
    /**
     * Rows that open ActivityMain's color picker; updateColorSwatches puts a tinted swatch
     * drawable at the end of each one.
     */
    TextView textViewFaceColor, textViewBevelColor, textViewOutlineColor, textViewDateColor, textViewShadowColor;
    /**
     * Each radio button stands for one small integer under a clock_* key; the mapping in its click
     * listener must match the one updateUI uses to check it again.
     */
    RadioButton radioButtonFaceFillColor, radioButtonFaceStyleTexture, radioButtonBevelColor, radioButtonBevelTexture,
        radioButtonDateOrderDMY, radioButtonDateOrderMDY, radioButtonDateOrderYMD,
        radioButtonDateDayOfWeekLong, radioButtonDateDayOfWeekShort, radioButtonDateDayOfWeekOff,
        radioButtonDateMonthLong, radioButtonDateMonthShort,
        radioButtonDateYearLong, radioButtonDateYearShort, radioButtonDateYearOff,
        radioButtonTapNone, radioButtonTapApp, radioButtonTapAlarm;
    /**
     * Each seek bar stores its raw progress as the setting value, and it writes only when the user
     * lets go of the thumb.
     */
    SeekBar seekBarOutlineOpacity, seekBarDateFontScale, seekBarDatePosition,
        seekBarShadowOpacity, seekBarShadowBlurRadius, seekBarShadowDirection, seekBarShadowDistance;

    /**
     * Preset thumbnails plus the random button; each one writes several keys at once and then
     * reloads the whole screen.
     */
    ImageView imageViewPreset01, imageViewPreset02, imageViewPreset03,
        imageViewPreset04, imageViewPreset05, imageViewPreset06, imageViewRandom;

    /**
     * Five font tiles for clock_font values 1 to 5; updateFontList checks the one that matches the
     * stored value.
     */
    CheckableImageView imageViewFont01, imageViewFont02, imageViewFont03, imageViewFont04, imageViewFont05;
    /**
     * Fifteen face texture tiles mapped in order to clock_face_texture values 1 to 15.
     */
    CheckableImageView imageViewFaceTexture01, imageViewFaceTexture02, imageViewFaceTexture03, imageViewFaceTexture04;
    CheckableImageView imageViewFaceTexture05, imageViewFaceTexture06, imageViewFaceTexture07, imageViewFaceTexture08;
    CheckableImageView imageViewFaceTexture09, imageViewFaceTexture10, imageViewFaceTexture11, imageViewFaceTexture12;
    CheckableImageView imageViewFaceTexture13, imageViewFaceTexture14, imageViewFaceTexture15;
    /**
     * Fifteen bevel texture tiles mapped in order to clock_bevel_texture values 1 to 15.
     */
    CheckableImageView imageViewBevelTexture01, imageViewBevelTexture02, imageViewBevelTexture03, imageViewBevelTexture04;
    CheckableImageView imageViewBevelTexture05, imageViewBevelTexture06, imageViewBevelTexture07, imageViewBevelTexture08;
    CheckableImageView imageViewBevelTexture09, imageViewBevelTexture10, imageViewBevelTexture11, imageViewBevelTexture12;
    CheckableImageView imageViewBevelTexture13, imageViewBevelTexture14, imageViewBevelTexture15;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, and the
     * runnable changes a view, so this depends on that thread being the main thread.
     */
    private final Handler handlerDynamicUI = new Handler();
    /**
     * Polls for placed widgets: the first run happens in onCreateView and later ones in onResume;
     * each run posts itself again after 3000 ms, and removeCallbacks in onPause and onDestroy ends
     * the chain.
     */
    private final Runnable runnableDynamicUI = new Runnable() {
        @Override
        public void run() {
            // getAppWidgetIds returns an empty array when no widget of this provider is placed, so
            // checking the length is enough; it relies on appWidgetManager having been set in
            // onAttach.
            int[] ids = appWidgetManager.getAppWidgetIds(clockWidgetProviderClass);
            boolean isWidgetInstalled = ids.length > 0;

            // This guard lets a run complete even if the button field has not been bound yet.
            if (buttonInstallClock != null) {
                buttonInstallClock.setVisibility(isWidgetInstalled ? View.GONE : View.VISIBLE);
            }

            // Schedule the next run after 3 seconds
            handlerDynamicUI.postDelayed(this, 3000);
        }
    };

    /**
     * Runs before onCreateView and caches everything the listeners and the runnable need; the cast
     * throws ClassCastException if the host is not ActivityMain.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

        activityMain = ((ActivityMain) context);

        resources = context.getResources();
        // Every clock_* key used in this class is kept in this one private file.
        pref = context.getSharedPreferences("metalwidget02_v2.9", Context.MODE_PRIVATE);

        appWidgetManager = AppWidgetManager.getInstance(context);
        // Names the widget provider whose placed instances the runnable counts.
        clockWidgetProviderClass = new ComponentName(context, ClockWidgetProvider.class);
    }

    /**
     * updateUI runs here rather than inside onCreateView because it dereferences every view field,
     * and those are all assigned only once onCreateView has returned.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    /**
     * Binds each control and gives it a listener that stores one setting. Some listeners use
     * fields assigned further down, such as containerBevel and textViewFaceColor. That works
     * because clicks can only arrive after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clock, container, false);

        // The ad request finishes asynchronously; its callback finds the template view inside this
        // same inflated view.
        initializeNativeAd(view);

        buttonInstallClock = view.findViewById(R.id.buttonInstallClock);
        // Asks the launcher to pin a clock widget. Where pinning is not supported, it shows a
        // short toast instead.
        buttonInstallClock.setOnClickListener(v -> {
            // These locals shadow the fields of the same name but hold equivalent values taken
            // from the same context.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName clockWidgetProviderClass = new ComponentName(context, ClockWidgetProvider.class);

            // Asks the current launcher whether it accepts pin requests at all.
            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                // Add pinned receiver
                Intent pinnedShortcutCallbackIntent = new Intent(context, ClockWidgetPinnedReceiver.class);

                // Request code 0 together with FLAG_UPDATE_CURRENT reuses a single broadcast
                // PendingIntent. From Android 12 a mutability flag is required, so FLAG_IMMUTABLE
                // is added there.
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT);

                // The null bundle passes no extras to the new widget; the platform broadcasts
                // successCallback to ClockWidgetPinnedReceiver once the widget has been pinned.
                appWidgetManager.requestPinAppWidget(clockWidgetProviderClass, null, successCallback);
            } else {
                Toast.makeText(context, R.string.auto_pinned_widget_not_supported, Toast.LENGTH_SHORT).show();
            }
        });

        // Clock UI updater
        runnableDynamicUI.run();

        // Presets
        imageViewPreset01 = view.findViewById(R.id.imageViewPreset01);
        // A preset overwrites only the keys it lists; any other key, such as the date order or the
        // shadow tuning in this first preset, keeps its previous value.
        imageViewPreset01.setOnClickListener(v -> {
            SharedPreferences.Editor editor = this.pref.edit();
            editor.putInt("clock_font", 1);
            editor.putInt("clock_face", 1);
            editor.putInt("clock_face_texture", 3);
            editor.putInt("clock_bevel", 1);
            editor.putInt("clock_bevel_texture", 3);
            editor.putBoolean("clock_outline", false);
            editor.putInt("clock_date_color", Color.WHITE);
            editor.putInt("clock_date_position", 0);
            editor.putBoolean("clock_shadow", false);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // updateUI on the next line already reads the preset.
            editor.apply();
            // updateUI reloads every control and ends with updateAllWidgets, so the preset needs
            // no separate preview refresh.
            updateUI();
        });

        imageViewPreset02 = view.findViewById(R.id.imageViewPreset02);
        // Uses font 1 like the first preset, with texture 13 for both face and bevel, and turns
        // the shadow on with explicit opacity, blur, direction, distance and color.
        imageViewPreset02.setOnClickListener(v -> {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("clock_font", 1);
            editor.putInt("clock_face", 1);
            editor.putInt("clock_face_texture", 13);
            editor.putInt("clock_bevel", 1);
            editor.putInt("clock_bevel_texture", 13);
            editor.putBoolean("clock_outline", false);
            editor.putInt("clock_date_color", Color.WHITE);
            editor.putInt("clock_date_position", 0);
            editor.putBoolean("clock_shadow", true);
            editor.putInt("clock_shadow_opacity", 4);
            editor.putInt("clock_shadow_blur", 4);
            editor.putInt("clock_shadow_direction", 4);
            editor.putInt("clock_shadow_distance", 0);
            editor.putInt("clock_shadow_color", 0xFF8080FF);
            editor.apply();
            updateUI();
        });

        imageViewPreset03 = view.findViewById(R.id.imageViewPreset03);
        // Presets three to six choose fonts 2 to 5, and updateFontList hides the bevel section for
        // any font other than 1, so they write no bevel keys.
        imageViewPreset03.setOnClickListener(v -> {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("clock_font", 2);
            editor.putInt("clock_face", 0);
            editor.putInt("clock_face_color", 0xFFEAFFB3);
            editor.putBoolean("clock_outline", false);
            editor.putInt("clock_date_color", Color.WHITE);
            editor.putInt("clock_date_position", 0);
            editor.putBoolean("clock_shadow", true);
            editor.putInt("clock_shadow_opacity", 1);
            editor.putInt("clock_shadow_blur", 0);
            editor.putInt("clock_shadow_direction", 0);
            editor.putInt("clock_shadow_distance", 1);
            editor.putInt("clock_shadow_color", Color.BLACK);
            editor.apply();
            updateUI();
        });

        imageViewPreset04 = view.findViewById(R.id.imageViewPreset04);
        imageViewPreset04.setOnClickListener(v -> {
            // Font 3 with a plain white face and a black shadow at direction 4 and distance 4.
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("clock_font", 3);
            editor.putInt("clock_face", 0);
            editor.putInt("clock_face_color", Color.WHITE);
            editor.putBoolean("clock_outline", false);
            editor.putInt("clock_date_color", Color.WHITE);
            editor.putInt("clock_date_color", Color.WHITE);
            editor.putInt("clock_date_position", 0);
            editor.putBoolean("clock_shadow", true);
            editor.putInt("clock_shadow_opacity", 4);
            editor.putInt("clock_shadow_blur", 0);
            editor.putInt("clock_shadow_direction", 4);
            editor.putInt("clock_shadow_distance", 4);
            editor.putInt("clock_shadow_color", Color.BLACK);
            editor.apply();
            updateUI();
        });

        imageViewPreset05 = view.findViewById(R.id.imageViewPreset05);
        // Outline opacity 4 here is the top of the 0 to 4 range that the random preset draws from.
        imageViewPreset05.setOnClickListener(v -> {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("clock_font", 4);
            editor.putInt("clock_face", 1);
            editor.putInt("clock_face_texture", 6);
            editor.putBoolean("clock_outline", true);
            editor.putInt("clock_outline_color", Color.WHITE);
            editor.putInt("clock_outline_opacity", 4);
            editor.putInt("clock_date_color", Color.WHITE);
            editor.putInt("clock_date_position", 0);
            editor.putBoolean("clock_shadow", true);
            editor.putInt("clock_shadow_opacity", 2);
            editor.putInt("clock_shadow_blur", 3);
            editor.putInt("clock_shadow_direction", 4);
            editor.putInt("clock_shadow_distance", 2);
            editor.putInt("clock_shadow_color", Color.BLACK);
            editor.apply();
            updateUI();
        });

        imageViewPreset06 = view.findViewById(R.id.imageViewPreset06);
        // This is the only preset that sets clock_date_position to 2; the others set it to 0.
        imageViewPreset06.setOnClickListener(v -> {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("clock_font", 5);
            editor.putInt("clock_face", 0);
            editor.putInt("clock_face_color", Color.BLACK);
            editor.putBoolean("clock_outline", true);
            editor.putInt("clock_outline_color", Color.WHITE);
            editor.putInt("clock_outline_opacity", 4);
            editor.putInt("clock_date_color", Color.WHITE);
            editor.putInt("clock_date_position", 2);
            editor.putBoolean("clock_shadow", true);
            editor.putInt("clock_shadow_opacity", 2);
            editor.putInt("clock_shadow_blur", 3);
            editor.putInt("clock_shadow_direction", 4);
            editor.putInt("clock_shadow_distance", 2);
            editor.putInt("clock_shadow_color", Color.BLACK);
            editor.apply();
            updateUI();
        });

        imageViewRandom = view.findViewById(R.id.imageViewRandom);
        // Randomizes most appearance keys but leaves the date switch, date format, date position,
        // 24-hour style and tap action as they were; textures are drawn from 1 to 12, so this
        // button never picks tiles 13 to 15.
        imageViewRandom.setOnClickListener(v -> {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("clock_font", randomInt(1, 5));
            // The negated coin flip chooses style 1 or 0 with even odds, and both a color and a
            // texture are stored, so whichever style is chosen has a value.
            editor.putInt("clock_face", !random.nextBoolean() ? 1 : 0);
            editor.putInt("clock_face_color", randomColor());
            editor.putInt("clock_face_texture", randomInt(1, 12));
            editor.putInt("clock_bevel", !random.nextBoolean() ? 1 : 0);
            editor.putInt("clock_bevel_color", randomColor());
            editor.putInt("clock_bevel_texture", randomInt(1, 12));
            editor.putBoolean("clock_outline", random.nextBoolean());
            editor.putInt("clock_outline_opacity", randomInt(0, 4));
            editor.putInt("clock_outline_color", randomColor());
            editor.putInt("clock_date_color", randomColor());
            editor.putBoolean("clock_shadow", random.nextBoolean());
            editor.putInt("clock_shadow_opacity", randomInt(0, 4));
            editor.putInt("clock_shadow_blur", randomInt(0, 4));
            // Direction draws from 0 to 7, while opacity, blur and distance each draw from 0 to 4.
            editor.putInt("clock_shadow_direction", randomInt(0, 7));
            editor.putInt("clock_shadow_distance", randomInt(0, 4));
            editor.putInt("clock_shadow_color", randomColor());
            editor.apply();
            updateUI();
        });

        // Font select
        imageViewFont01 = view.findViewById(R.id.imageViewFont01);
        // Font 1 is the only font that shows the bevel section, so this listener reveals it and
        // also refreshes the bevel tile checks, which may have been set while the section was
        // hidden.
        imageViewFont01.setOnClickListener(v -> {
            pref.edit().putInt("clock_font", 1).apply();
            containerBevel.setVisibility(View.VISIBLE);
            updateAllWidgets();
            updateFontList();
            updateBevelTextureList();
        });

        imageViewFont02 = view.findViewById(R.id.imageViewFont02);
        // Fonts 2 to 5 hide the bevel section; updateFontList applies the same rule again from the
        // stored value.
        imageViewFont02.setOnClickListener(v -> {
            pref.edit().putInt("clock_font", 2).apply();
            containerBevel.setVisibility(View.GONE);
            updateAllWidgets();
            updateFontList();
        });

        imageViewFont03 = view.findViewById(R.id.imageViewFont03);
        imageViewFont03.setOnClickListener(v -> {
            pref.edit().putInt("clock_font", 3).apply();
            containerBevel.setVisibility(View.GONE);
            updateAllWidgets();
            updateFontList();
        });

        imageViewFont04 = view.findViewById(R.id.imageViewFont04);
        imageViewFont04.setOnClickListener(v -> {
            pref.edit().putInt("clock_font", 4).apply();
            containerBevel.setVisibility(View.GONE);
            updateAllWidgets();
            updateFontList();
        });

        imageViewFont05 = view.findViewById(R.id.imageViewFont05);
        imageViewFont05.setOnClickListener(v -> {
            pref.edit().putInt("clock_font", 5).apply();
            containerBevel.setVisibility(View.GONE);
            updateAllWidgets();
            updateFontList();
        });
        
        // Face style selection
        radioButtonFaceFillColor = view.findViewById(R.id.radioButtonFaceFillColor);
        // Style 0 shows the color row and hides the texture grid; the stored texture is kept, so
        // switching back restores it.
        radioButtonFaceFillColor.setOnClickListener(v -> {
           pref.edit().putInt("clock_face", 0).apply();
           textViewFaceColor.setVisibility(View.VISIBLE);
           containerFaceTexture.setVisibility(View.GONE);
           updateAllWidgets();
        });

        radioButtonFaceStyleTexture = view.findViewById(R.id.radioButtonFaceStyleTexture);
        // Style 1 shows the grid and refreshes its checks so that the stored texture appears
        // selected.
        radioButtonFaceStyleTexture.setOnClickListener(v -> {
            pref.edit().putInt("clock_face", 1).apply();
            containerFaceTexture.setVisibility(View.VISIBLE);
            textViewFaceColor.setVisibility(View.GONE);
            updateAllWidgets();
            updateFaceTextureList();
        });
        
        // Face texture selection
        containerFaceTexture = view.findViewById(R.id.containerFaceTexture);
        
        imageViewFaceTexture01 = view.findViewById(R.id.imageViewFaceTexture01);
        // Each tile stores its own index, redraws the preview, then reruns updateFaceTextureList
        // so that only this tile stays checked; tiles 02 to 15 follow the same pattern.
        imageViewFaceTexture01.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 1).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture02 = view.findViewById(R.id.imageViewFaceTexture02);
        imageViewFaceTexture02.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 2).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture03 = view.findViewById(R.id.imageViewFaceTexture03);
        imageViewFaceTexture03.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 3).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture04 = view.findViewById(R.id.imageViewFaceTexture04);
        imageViewFaceTexture04.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 4).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture05 = view.findViewById(R.id.imageViewFaceTexture05);
        imageViewFaceTexture05.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 5).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture06 = view.findViewById(R.id.imageViewFaceTexture06);
        imageViewFaceTexture06.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 6).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture07 = view.findViewById(R.id.imageViewFaceTexture07);
        imageViewFaceTexture07.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 7).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture08 = view.findViewById(R.id.imageViewFaceTexture08);
        imageViewFaceTexture08.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 8).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture09 = view.findViewById(R.id.imageViewFaceTexture09);
        imageViewFaceTexture09.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 9).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture10 = view.findViewById(R.id.imageViewFaceTexture10);
        imageViewFaceTexture10.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 10).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture11 = view.findViewById(R.id.imageViewFaceTexture11);
        imageViewFaceTexture11.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 11).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture12 = view.findViewById(R.id.imageViewFaceTexture12);
        imageViewFaceTexture12.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 12).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture13 = view.findViewById(R.id.imageViewFaceTexture13);
        imageViewFaceTexture13.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 13).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture14 = view.findViewById(R.id.imageViewFaceTexture14);
        imageViewFaceTexture14.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 14).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });

        imageViewFaceTexture15 = view.findViewById(R.id.imageViewFaceTexture15);
        imageViewFaceTexture15.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_texture", 15).apply();
            updateAllWidgets();
            updateFaceTextureList();
        });
        
        // Face color selection
        textViewFaceColor = view.findViewById(R.id.textViewFaceStyleColor);
        // ActivityMain runs the picker and is given the key to store, a default color, a title and
        // a trailing 0; the WHITE default here matches the one updateColorSwatches uses for this
        // key.
        textViewFaceColor.setOnClickListener(v -> {
            if (activityMain != null) {
                activityMain.getColorFromPopupColorPicker("clock_face_color", Color.WHITE, R.string.clock_face_style_color_pick, 0);
            }
        });

        // Bevel ledge selection
        radioButtonBevelColor = view.findViewById(R.id.radioButtonBevelStyleColor);
        // Same pattern as the face: style 0 shows the bevel color row and hides the bevel texture
        // grid.
        radioButtonBevelColor.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel", 0).apply();
            textViewBevelColor.setVisibility(View.VISIBLE);
            containerBevelTexture.setVisibility(View.GONE);
            updateAllWidgets();
        });

        radioButtonBevelTexture = view.findViewById(R.id.radioButtonBevelStyleTexture);
        // Style 1 shows the bevel texture grid and marks the stored bevel texture.
        radioButtonBevelTexture.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel", 1).apply();
            containerBevelTexture.setVisibility(View.VISIBLE);
            textViewBevelColor.setVisibility(View.GONE);
            updateAllWidgets();
            updateBevelTextureList();
        });
        
        // Bevel texture selection
        containerBevel = view.findViewById(R.id.containerBevel);
        // containerBevel wraps the whole bevel section, which depends on the font, while
        // containerBevelTexture holds only the texture grid, which depends on the bevel style.
        containerBevelTexture = view.findViewById(R.id.containerBevelStyleTexture);
        
        imageViewBevelTexture01 = view.findViewById(R.id.imageViewBevelTexture01);
        // Bevel tiles follow the face tiles: store the index, redraw the preview, then recheck so
        // that only this tile stays selected.
        imageViewBevelTexture01.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 1).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture02 = view.findViewById(R.id.imageViewBevelTexture02);
        imageViewBevelTexture02.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 2).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture03 = view.findViewById(R.id.imageViewBevelTexture03);
        imageViewBevelTexture03.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 3).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture04 = view.findViewById(R.id.imageViewBevelTexture04);
        imageViewBevelTexture04.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 4).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture05 = view.findViewById(R.id.imageViewBevelTexture05);
        imageViewBevelTexture05.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 5).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture06 = view.findViewById(R.id.imageViewBevelTexture06);
        imageViewBevelTexture06.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 6).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture07 = view.findViewById(R.id.imageViewBevelTexture07);
        imageViewBevelTexture07.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 7).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture08 = view.findViewById(R.id.imageViewBevelTexture08);
        imageViewBevelTexture08.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 8).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture09 = view.findViewById(R.id.imageViewBevelTexture09);
        imageViewBevelTexture09.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 9).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture10 = view.findViewById(R.id.imageViewBevelTexture10);
        imageViewBevelTexture10.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 10).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture11 = view.findViewById(R.id.imageViewBevelTexture11);
        imageViewBevelTexture11.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 11).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture12 = view.findViewById(R.id.imageViewBevelTexture12);
        imageViewBevelTexture12.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 12).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture13 = view.findViewById(R.id.imageViewBevelTexture13);
        imageViewBevelTexture13.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 13).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture14 = view.findViewById(R.id.imageViewBevelTexture14);
        imageViewBevelTexture14.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 14).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });

        imageViewBevelTexture15 = view.findViewById(R.id.imageViewBevelTexture15);
        imageViewBevelTexture15.setOnClickListener(v -> {
            pref.edit().putInt("clock_bevel_texture", 15).apply();
            updateAllWidgets();
            updateBevelTextureList();
        });
        
        // Bevel color
        textViewBevelColor = view.findViewById(R.id.textViewBevelStyleColor);
        // The GRAY default must stay in step with the bevel default in updateColorSwatches, or the
        // swatch and the picker would start from different colors.
        textViewBevelColor.setOnClickListener(v -> {
            if (activityMain != null) {
                activityMain.getColorFromPopupColorPicker("clock_bevel_color", Color.GRAY, R.string.clock_bevel_style_color_pick, 0);
            }
        });
        
        // Outline
        switchOutline = view.findViewById(R.id.switchOutline);
        // Switches use click listeners rather than change listeners, so the setChecked calls in
        // updateUI never trigger a write back to preferences.
        switchOutline.setOnClickListener(v -> {
            pref.edit().putBoolean("clock_outline", switchOutline.isChecked()).apply();
            containerOutline.setVisibility(switchOutline.isChecked() ? View.VISIBLE : View.GONE);
            updateAllWidgets();
        });
        
        containerOutline = view.findViewById(R.id.containerOutline);
        
        textViewOutlineColor = view.findViewById(R.id.textViewOutlineColor);
        // Outline color default WHITE, matching updateColorSwatches.
        textViewOutlineColor.setOnClickListener(v -> {
            if (activityMain != null) {
                activityMain.getColorFromPopupColorPicker("clock_outline_color", Color.WHITE, R.string.clock_outline_color_pick, 0);
            }
        });
        
        seekBarOutlineOpacity = view.findViewById(R.id.seekBarOutlineOpacity);
        // Only onStopTrackingTouch writes, so a drag saves once, and the setProgress calls in
        // updateUI cause no write at all.
        seekBarOutlineOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("clock_outline_opacity", seekBar.getProgress()).apply();
                updateAllWidgets();
            }
        });
        
        // Date
        switchDate = view.findViewById(R.id.switchDate);
        // Turning the date off hides its options but keeps their stored values for when it is
        // turned back on.
        switchDate.setOnClickListener(v -> {
            pref.edit().putBoolean("clock_date", switchDate.isChecked()).apply();
            containerDate.setVisibility(switchDate.isChecked() ? View.VISIBLE : View.GONE);
            updateAllWidgets();
        });
        
        containerDate = view.findViewById(R.id.containerDate);

        textViewDateColor = view.findViewById(R.id.textViewDateColor);
        textViewDateColor.setOnClickListener(v -> {
            if (activityMain != null) {
                activityMain.getColorFromPopupColorPicker("clock_date_color", Color.WHITE, R.string.clock_date_color_pick, 0);
            }
        });

        radioButtonDateOrderDMY = view.findViewById(R.id.radioButtonDateOrderDMY);
        // The isChecked test skips the write when the click did not leave this button checked;
        // DMY, MDY and YMD store 0, 1 and 2.
        radioButtonDateOrderDMY.setOnClickListener(v -> {
            if (radioButtonDateOrderDMY.isChecked()) {
                pref.edit().putInt("clock_date_order", 0).apply();
                updateAllWidgets();
            }
        });

        radioButtonDateOrderMDY = view.findViewById(R.id.radioButtonDateOrderMDY);
        radioButtonDateOrderMDY.setOnClickListener(v -> {
            if (radioButtonDateOrderMDY.isChecked()) {
                pref.edit().putInt("clock_date_order", 1).apply();
                updateAllWidgets();
            }
        });

        radioButtonDateOrderYMD = view.findViewById(R.id.radioButtonDateOrderYMD);
        radioButtonDateOrderYMD.setOnClickListener(v -> {
            if (radioButtonDateOrderYMD.isChecked()) {
                pref.edit().putInt("clock_date_order", 2).apply();
                updateAllWidgets();
            }
        });

        radioButtonDateDayOfWeekLong = view.findViewById(R.id.radioButtonDateDayOfWeekLong);
        // Day of week stores 2 for long, 1 for short and 0 for off, the reverse of the button
        // order; updateUI reads it back with the same mapping.
        radioButtonDateDayOfWeekLong.setOnClickListener(v -> {
            if (radioButtonDateDayOfWeekLong.isChecked()) {
                pref.edit().putInt("clock_date_day_of_week", 2).apply();
                updateAllWidgets();
            }
        });

        radioButtonDateDayOfWeekShort = view.findViewById(R.id.radioButtonDateDayOfWeekShort);
        radioButtonDateDayOfWeekShort.setOnClickListener(v -> {
            if (radioButtonDateDayOfWeekShort.isChecked()) {
                pref.edit().putInt("clock_date_day_of_week", 1).apply();
                updateAllWidgets();
            }
        });

        radioButtonDateDayOfWeekOff = view.findViewById(R.id.radioButtonDateDayOfWeekOff);
        radioButtonDateDayOfWeekOff.setOnClickListener(v -> {
            if (radioButtonDateDayOfWeekOff.isChecked()) {
                pref.edit().putInt("clock_date_day_of_week", 0).apply();
                updateAllWidgets();
            }
        });

        radioButtonDateMonthLong = view.findViewById(R.id.radioButtonDateMonthLong);
        // Month stores 1 for long and 0 for short; updateUI treats any value other than 1 or 0 as
        // neither.
        radioButtonDateMonthLong.setOnClickListener(v -> {
            if (radioButtonDateMonthLong.isChecked()) {
                pref.edit().putInt("clock_date_month", 1).apply();
                updateAllWidgets();
            }
        });

        radioButtonDateMonthShort = view.findViewById(R.id.radioButtonDateMonthShort);
        radioButtonDateMonthShort.setOnClickListener(v -> {
            if (radioButtonDateMonthShort.isChecked()) {
                pref.edit().putInt("clock_date_month", 0).apply();
                updateAllWidgets();
            }
        });

        radioButtonDateYearLong = view.findViewById(R.id.radioButtonDateYearLong);
        // Year stores 2 for long, 1 for short and 0 for off, mirroring the day-of-week scheme.
        radioButtonDateYearLong.setOnClickListener(v -> {
            if (radioButtonDateYearLong.isChecked()) {
                pref.edit().putInt("clock_date_year", 2).apply();
                updateAllWidgets();
            }
        });

        radioButtonDateYearShort = view.findViewById(R.id.radioButtonDateYearShort);
        radioButtonDateYearShort.setOnClickListener(v -> {
            if (radioButtonDateYearShort.isChecked()) {
                pref.edit().putInt("clock_date_year", 1).apply();
                updateAllWidgets();
            }
        });

        radioButtonDateYearOff = view.findViewById(R.id.radioButtonDateYearOff);
        radioButtonDateYearOff.setOnClickListener(v -> {
            if (radioButtonDateYearOff.isChecked()) {
                pref.edit().putInt("clock_date_year", 0).apply();
                updateAllWidgets();
            }
        });

        seekBarDateFontScale = view.findViewById(R.id.seekBarDateFontScale);
        // The font scale is stored as the raw progress step and defaults to 0 in updateUI.
        seekBarDateFontScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("clock_date_font_scale", seekBar.getProgress()).apply();
                updateAllWidgets();
            }
        });

        seekBarDatePosition = view.findViewById(R.id.seekBarDatePosition);
        // The date position is stored as the raw progress step; presets write 0 or 2 directly into
        // the same key.
        seekBarDatePosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("clock_date_position", seekBar.getProgress()).apply();
                updateAllWidgets();
            }
        });
        
        // Shadow
        switchShadow = view.findViewById(R.id.switchShadow);
        // Shows the shadow tuning controls together with the switch state; their stored values
        // stay untouched while the shadow is off.
        switchShadow.setOnClickListener(v -> {
            pref.edit().putBoolean("clock_shadow", switchShadow.isChecked()).apply();
            containerShadow.setVisibility(switchShadow.isChecked() ? View.VISIBLE : View.GONE);
            updateAllWidgets();
        });
        
        containerShadow = view.findViewById(R.id.containerShadow);

        textViewShadowColor = view.findViewById(R.id.textViewShadowColor);
        // Shadow color default BLACK, matching updateColorSwatches.
        textViewShadowColor.setOnClickListener(v -> {
            if (activityMain != null) {
                activityMain.getColorFromPopupColorPicker("clock_shadow_color", Color.BLACK, R.string.clock_shadow_color_pick, 0);
            }
        });

        seekBarShadowOpacity = view.findViewById(R.id.seekBarShadowOpacity);
        // The four shadow sliders all save on release, under the opacity, blur, direction and
        // distance keys.
        seekBarShadowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("clock_shadow_opacity", seekBar.getProgress()).apply();
                updateAllWidgets();
            }
        });

        seekBarShadowBlurRadius = view.findViewById(R.id.seekBarShadowBlurRadius);
        seekBarShadowBlurRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("clock_shadow_blur", seekBar.getProgress()).apply();
                updateAllWidgets();
            }
        });

        seekBarShadowDirection = view.findViewById(R.id.seekBarShadowDirection);
        seekBarShadowDirection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("clock_shadow_direction", seekBar.getProgress()).apply();
                updateAllWidgets();
            }
        });

        seekBarShadowDistance = view.findViewById(R.id.seekBarShadowDistance);
        seekBarShadowDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("clock_shadow_distance", seekBar.getProgress()).apply();
                updateAllWidgets();
            }
        });
        
        // Style
        switchTime24Hour = view.findViewById(R.id.switchTime24Hour);
        // Stores the switch state directly; updateUI defaults it to false.
        switchTime24Hour.setOnClickListener(v -> {
            pref.edit().putBoolean("clock_time_style_24_hour", switchTime24Hour.isChecked()).apply();
            updateAllWidgets();
        });

        radioButtonTapNone = view.findViewById(R.id.radioButtonTapNone);
        // Tap buttons write without an isChecked test, storing 0 for none, 1 for app and 2 for
        // alarm.
        radioButtonTapNone.setOnClickListener(v -> {
            pref.edit().putInt("clock_tap_action", 0).apply();
            updateAllWidgets();
        });

        radioButtonTapApp = view.findViewById(R.id.radioButtonTapApp);
        radioButtonTapApp.setOnClickListener(v -> {
            pref.edit().putInt("clock_tap_action", 1).apply();
            updateAllWidgets();
        });

        radioButtonTapAlarm = view.findViewById(R.id.radioButtonTapAlarm);
        radioButtonTapAlarm.setOnClickListener(v -> {
            pref.edit().putInt("clock_tap_action", 2).apply();
            updateAllWidgets();

            // The alarm choice also shows a long toast with the
            // clock_tap_action_alarm_notification text.
            Toast.makeText(context, R.string.clock_tap_action_alarm_notification, Toast.LENGTH_LONG).show();
        });

        if (activityMain != null) {
            // Registers this fragment with ActivityMain so the activity can call
            // remotelyUpdateColorSwatches through the listener interface.
            activityMain.setFragmentClockListener(this);
        }
        
        return view;
    }

    /**
     * Does nothing when there is no activity; otherwise it asks ActivityMain to redraw the preview
     * and stores true under clock_update_now in the shared preferences file.
     */
    private void updateAllWidgets() {
        if (activityMain != null) {
            activityMain.updateWidgetPreview();
            pref.edit().putBoolean("clock_update_now", true).apply();
        }
    }

    /**
     * Defaults to font 1 when the key is unset. Each tile's state is an equality test, so a stored
     * value outside 1 to 5 leaves no tile checked. It also sets the bevel section's visibility;
     * for example, a stored 3 hides containerBevel.
     */
    private void updateFontList() {
        int font = pref.getInt("clock_font", 1);
        containerBevel.setVisibility(font == 1 ? View.VISIBLE : View.GONE);
        imageViewFont01.setChecked(font == 1);
        imageViewFont02.setChecked(font == 2);
        imageViewFont03.setChecked(font == 3);
        imageViewFont04.setChecked(font == 4);
        imageViewFont05.setChecked(font == 5);
    }

    private void updateFaceTextureList() {
        // Defaults to texture 3 when the key is unset; for example, a stored 7 checks only tile
        // 07, and a value outside 1 to 15 checks none.
        int face = pref.getInt("clock_face_texture", 3);
        imageViewFaceTexture01.setChecked(face == 1);
        imageViewFaceTexture02.setChecked(face == 2);
        imageViewFaceTexture03.setChecked(face == 3);
        imageViewFaceTexture04.setChecked(face == 4);
        imageViewFaceTexture05.setChecked(face == 5);
        imageViewFaceTexture06.setChecked(face == 6);
        imageViewFaceTexture07.setChecked(face == 7);
        imageViewFaceTexture08.setChecked(face == 8);
        imageViewFaceTexture09.setChecked(face == 9);
        imageViewFaceTexture10.setChecked(face == 10);
        imageViewFaceTexture11.setChecked(face == 11);
        imageViewFaceTexture12.setChecked(face == 12);
        imageViewFaceTexture13.setChecked(face == 13);
        imageViewFaceTexture14.setChecked(face == 14);
        imageViewFaceTexture15.setChecked(face == 15);
    }

    private void updateBevelTextureList() {
        // Defaults to texture 3, the same default as the face texture and the texture the first
        // preset uses.
        int bevel = pref.getInt("clock_bevel_texture", 3);
        imageViewBevelTexture01.setChecked(bevel == 1);
        imageViewBevelTexture02.setChecked(bevel == 2);
        imageViewBevelTexture03.setChecked(bevel == 3);
        imageViewBevelTexture04.setChecked(bevel == 4);
        imageViewBevelTexture05.setChecked(bevel == 5);
        imageViewBevelTexture06.setChecked(bevel == 6);
        imageViewBevelTexture07.setChecked(bevel == 7);
        imageViewBevelTexture08.setChecked(bevel == 8);
        imageViewBevelTexture09.setChecked(bevel == 9);
        imageViewBevelTexture10.setChecked(bevel == 10);
        imageViewBevelTexture11.setChecked(bevel == 11);
        imageViewBevelTexture12.setChecked(bevel == 12);
        imageViewBevelTexture13.setChecked(bevel == 13);
        imageViewBevelTexture14.setChecked(bevel == 14);
        imageViewBevelTexture15.setChecked(bevel == 15);
    }

    /**
     * Reads five colors, using defaults that match the ones passed to the picker calls, and sets a
     * tinted swatch at the end of each row; called from updateUI and remotelyUpdateColorSwatches.
     */
    private void updateColorSwatches() {
        int faceColor = pref.getInt("clock_face_color", Color.WHITE);
        textViewFaceColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(faceColor), null);
        int bevelColor = pref.getInt("clock_bevel_color", Color.GRAY);
        textViewBevelColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(bevelColor), null);
        int outlineColor = pref.getInt("clock_outline_color", Color.WHITE);
        textViewOutlineColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(outlineColor), null);
        int shadowColor = pref.getInt("clock_shadow_color", Color.BLACK);
        textViewShadowColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(shadowColor), null);
        int dateColor = pref.getInt("clock_date_color", Color.WHITE);
        textViewDateColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(dateColor), null);
    }

    /**
     * Loads the swatch drawable and multiplies its pixels by color, so white pixels take the
     * chosen color exactly. It returns null if the resource cannot be loaded, which leaves the row
     * without a swatch.
     */
    private Drawable getTintedDrawable(@ColorInt int color) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.color_swatch);
        if (drawable == null) {
            return null;
        }

        // BlendModeColorFilter exists only from API 29; older devices use the PorterDuff multiply
        // mode for the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
        } else {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }

        return drawable;
    }

    /**
     * Needs every view field from onCreateView. It pushes each stored value into its control with
     * a default that should match its counterpart elsewhere; for example, clock_face defaults to
     * 1, which shows the texture grid and hides the color row.
     */
    private void updateUI() {
        updateFontList();

        // Face
        int clockFace = this.pref.getInt("clock_face", 1);
        radioButtonFaceFillColor.setChecked(clockFace == 0);
        radioButtonFaceStyleTexture.setChecked(clockFace == 1);
        textViewFaceColor.setVisibility(clockFace == 0 ? View.VISIBLE : View.GONE);
        containerFaceTexture.setVisibility(clockFace == 1 ? View.VISIBLE : View.GONE);
        updateFaceTextureList();

        // Bevel
        int clockBevel = this.pref.getInt("clock_bevel", 1);
        radioButtonBevelColor.setChecked(clockBevel == 0);
        radioButtonBevelTexture.setChecked(clockBevel == 1);
        textViewBevelColor.setVisibility(clockBevel == 0 ? View.VISIBLE : View.GONE);
        containerBevelTexture.setVisibility(clockBevel == 1 ? View.VISIBLE : View.GONE);
        updateBevelTextureList();

        // Outline
        boolean clockOutline = this.pref.getBoolean("clock_outline", false);
        switchOutline.setChecked(clockOutline);
        containerOutline.setVisibility(clockOutline ? View.VISIBLE : View.GONE);
        seekBarOutlineOpacity.setProgress(this.pref.getInt("clock_outline_opacity", 3));

        // Date
        boolean clockDate = this.pref.getBoolean("clock_date", true);
        switchDate.setChecked(clockDate);
        containerDate.setVisibility(clockDate ? View.VISIBLE : View.GONE);

        int clockDateOrder = this.pref.getInt("clock_date_order", 0);
        radioButtonDateOrderDMY.setChecked(clockDateOrder == 0);
        radioButtonDateOrderMDY.setChecked(clockDateOrder == 1);
        radioButtonDateOrderYMD.setChecked(clockDateOrder == 2);

        // Day of week defaults to 2, which checks the long option.
        int clockDateDayOfWeek = this.pref.getInt("clock_date_day_of_week", 2);
        radioButtonDateDayOfWeekLong.setChecked(clockDateDayOfWeek == 2);
        radioButtonDateDayOfWeekShort.setChecked(clockDateDayOfWeek == 1);
        radioButtonDateDayOfWeekOff.setChecked(clockDateDayOfWeek == 0);

        int clockDateMonth = this.pref.getInt("clock_date_month", 0);
        radioButtonDateMonthLong.setChecked(clockDateMonth == 1);
        radioButtonDateMonthShort.setChecked(clockDateMonth == 0);

        // Year defaults to 1, which checks the short option.
        int clockDateYear = this.pref.getInt("clock_date_year", 1);
        radioButtonDateYearLong.setChecked(clockDateYear == 2);
        radioButtonDateYearShort.setChecked(clockDateYear == 1);
        radioButtonDateYearOff.setChecked(clockDateYear == 0);

        seekBarDateFontScale.setProgress(this.pref.getInt("clock_date_font_scale", 0));
        seekBarDatePosition.setProgress(this.pref.getInt("clock_date_position", 0));

        // Shadow
        boolean clockShadow = this.pref.getBoolean("clock_shadow", true);
        switchShadow.setChecked(clockShadow);
        containerShadow.setVisibility(clockShadow ? View.VISIBLE : View.GONE);
        seekBarShadowOpacity.setProgress(this.pref.getInt("clock_shadow_opacity", 2));
        seekBarShadowBlurRadius.setProgress(this.pref.getInt("clock_shadow_blur", 3));
        seekBarShadowDirection.setProgress(this.pref.getInt("clock_shadow_direction", 4));
        seekBarShadowDistance.setProgress(this.pref.getInt("clock_shadow_distance", 2));

        // Style
        switchTime24Hour.setChecked(this.pref.getBoolean("clock_time_style_24_hour", false));

        // Tap action defaults to 1, which checks the app option.
        int clockTapAction = this.pref.getInt("clock_tap_action", 1);
        radioButtonTapNone.setChecked(clockTapAction == 0);
        radioButtonTapApp.setChecked(clockTapAction == 1);
        radioButtonTapAlarm.setChecked(clockTapAction == 2);

        // Swatches come last, then updateAllWidgets, so every call to updateUI also redraws the
        // preview and stores the update flag.
        updateColorSwatches();
        updateAllWidgets();
    }

    /**
     * Inclusive on both ends. For example, randomInt(1, 5) calls nextInt(5), giving 0 to 4, then
     * adds 1 to give 1 to 5; max must not be below min, or nextInt throws.
     */
    private int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Each channel comes from nextInt(255), so it ranges from 0 to 254, and Color.rgb sets alpha
     * to fully opaque.
     */
    private int randomColor() {
        return Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
    }

    /**
     * Requests one native ad using activityMain as the context. On success, the callback fills the
     * template inside view and makes it visible; until then, the template keeps the visibility set
     * in the layout.
     */
    private void initializeNativeAd(View view) {
        AdLoader adLoader = new AdLoader.Builder(activityMain, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd(
                        nativeAd -> {
                            // If the activity was destroyed while the request was in flight, the
                            // ad is destroyed at once instead of being bound to views that are
                            // gone.
                            if (activityMain != null && activityMain.isDestroyed()) {
                                nativeAd.destroy();
                                return;
                            }

                            // Applies a default template style, binds the ad, then makes the
                            // template visible.
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                            TemplateView template = view.findViewById(R.id.my_template_1);
                            template.setStyles(styles);
                            template.setNativeAd(nativeAd);
                            template.setVisibility(View.VISIBLE);
                        })
                .withAdListener(
                        new AdListener() {
                            // A failure is only logged through d, so the template keeps its layout
                            // visibility.
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                // Handle the failure.
                                d("Native ad load error: " + adError.getMessage());
                            }
                        })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();
        // Starts the asynchronous request; the callbacks above run once it completes.
        adLoader.loadAd(new AdRequest.Builder().build());
    }
    
    /**
      * Listener interfaces
      */

    @Override
    public void remotelyUpdateColorSwatches() {
        // Takes no colors as arguments; it reads them back from preferences, so the picker must
        // store its color before it triggers this call.
        updateColorSwatches();
    }

    /**
      * Lifecycle methods
      */

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the screen is not in the foreground by removing the pending run.
        handlerDynamicUI.removeCallbacks(runnableDynamicUI);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling: run checks once immediately and then reposts itself every three
        // seconds.
        runnableDynamicUI.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending run again so that the runnable cannot outlive the fragment.
        handlerDynamicUI.removeCallbacks(runnableDynamicUI);
    }

    /**
     * Writes debug logs under the tag MTLC, with a prefix marking this fragment.
     */
    void d(String message) {
        Log.d("MTLC", "[FCLOCK] " + message);
    }
}

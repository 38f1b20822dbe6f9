/*
 * Settings screen for the app's live wallpaper animations. updateUI loads every widget from one
 * SharedPreferences file. Each widget writes back under its own key when the user lets go of a
 * seek bar, flips a switch or pauses typing, and every such write is followed by
 * notifySettingsChange. A view button per animation turns a class-name suffix into a component
 * name and opens the system live-wallpaper screen with it; an OK result from that screen shows a
 * preloaded interstitial ad. The invokedByProgram flag is raised while updateUI fills the widgets,
 * so listeners that also fire on programmatic changes do not write the values straight back. The
 * fragment also loads two native ads into template views and keeps one interstitial loading,
 * retrying failures on a timer that onDestroyView cancels.
 */
package com.dalteno.widgetmetal02;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Must be hosted by ActivityMain: onAttach casts the context to it, and onCreateView registers
 * this fragment with that activity as its colour-picker-done listener, so the activity calls
 * done() when a pick finishes.
 */
public class FragmentWallpaperLive extends Fragment implements ActivityMain.FragmentWallpaperLiveColorPickerDoneListener {

    /**
     * Host context saved in onAttach; used for the package name, drawables, intents and toasts.
     */
    private Context context;
    /**
     * Store for every setting on this screen; null until onAttach, which is why updateUI checks it
     * before reading.
     */
    private SharedPreferences pref;
    /**
     * True only until the first onCreateView finishes; while true, text changes do not schedule a
     * save. It is never set back to true, so on later view re-creations only invokedByProgram
     * keeps programmatic text from being saved.
     */
    private boolean firstRun = true;
    /**
     * Raised by updateUI around its setChecked and setText calls. Switch and text listeners also
     * fire on programmatic changes, so without this flag loading the screen would rewrite every
     * switch key and call notifySettingsChange once per switch.
     */
    private boolean invokedByProgram = false;
    /**
     * Set at the end of onCreateView, once every widget field is assigned; updateUI returns early
     * before that so it never touches unassigned fields.
     */
    private boolean inflatedUI = false;
    /**
     * Used only to vet the stored user text before it is put into the edit box.
     */
    private final HelperLibrary helperLibrary = new HelperLibrary();

    /**
     * Seek bar fields are kept so updateUI can set their progress from stored values. Their
     * listeners persist only in onStopTrackingTouch, which setProgress does not trigger, so
     * programmatic updates never write back and need no invokedByProgram check.
     */
    private SeekBar seekBarScreamingMovement;
    private SeekBar seekBarJusticeStrength;
    private SeekBar seekBarJusticeMoney;
    private SeekBar seekBarSelfieDestructDestructionLevel;

    private EditText editTextTextDestruct;
    private SeekBar seekBarTextDestructDestructionLevel;
    private SeekBar seekBarTextDestructFontSize;
    private SwitchCompat switchTextDestructBoldText;
    private SwitchCompat switchTextDestructErodedLook;
    private TextView textViewAniTextDestructColorText;
    private TextView textViewAniTextDestructColorBackground;
    private SeekBar seekBarTextDestructLineSpacing;
    private Button buttonTextDestructExpandOptionsMore;
    private Button buttonTextDestructExpandOptionsLess;
    private LinearLayout containerTextDestructOptions;

    private SeekBar seekBarGlitchLogoFrequency;
    private SeekBar seekBarGlitchLogoMagnitude;
    private SeekBar seekBarGlitchLogoZoomIn;

    private SeekBar seekBarMagneticStrength;
    private SeekBar seekBarMasterCloudSpeed;
    private SeekBar seekBarAngerLevel;

    private SeekBar seekBarLightningFrequency;
    private SeekBar seekBarLightningBranches;
    private SeekBar seekBarLightningSparks;

    private SeekBar seekBarNothingDelay;
    private SeekBar seekBarNothingFontSize;
    private SeekBar seekBarReloadSpeed;
    private SeekBar seekBarSpinnerSpeedMax;
    private SeekBar seekBarSpinnerAcceleration;
    private SeekBar seekBarSpinnerDeceleration;
    private SeekBar seekBarSpinnerTheme;

    /**
     * Switch fields, unlike the seek bars, have listeners that fire on setChecked from code, so
     * each of their listeners checks invokedByProgram.
     */
    private SwitchCompat switchSettingsSmoothEdges;
    private SwitchCompat switchSettingsResolutionHigh;
    private SeekBar seekBarKeepAlive;
    private TextView textViewKeepAlive;
    /**
     * Labels for the keep-alive seek bar, indexed by its progress; the array needs an entry for
     * every progress value the bar allows, including the default 2.
     */
    private String[] keepAliveStrings;
    private SwitchCompat switchShowPaused;

    /**
     * Same object as context, typed as the host activity; used to open the colour picker, to load
     * ads and to show the interstitial.
     */
    private ActivityMain activityMain;

    /**
     * The loaded interstitial ready to show, or null when none is ready. It is set when a load
     * succeeds and cleared when a new load starts, when the ad begins showing and when retries
     * give up, so one loaded ad is shown at most once.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Runs the delayed interstitial reloads. The no-argument constructor binds it to the looper of
     * the thread that constructs the fragment; onDestroyView clears everything still queued on it.
     */
    private final Handler adLoadHandler = new Handler();
    /**
     * Counts consecutive interstitial load failures; reset to 0 on a successful load and when an
     * ad is shown, and compared with 10 to decide whether to retry.
     */
    private int adLoadFailCounter = 0;

    /**
     * Runs before onCreateView, so pref and activityMain are ready when the view is built. The
     * cast means any other host activity fails here with a ClassCastException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        d("onAttach ****");
        super.onAttach(context);
        this.context = context;
        // Every key in this class lives in this file, so renaming the file would make all
        // settings fall back to their defaults.
        pref = context.getSharedPreferences("metalwidget02_v2.9", Context.MODE_PRIVATE);
        activityMain = (ActivityMain) context;
    }

    /**
     * Fills the widgets from preferences. It runs after onCreateView has returned and set
     * inflatedUI, so updateUI's guard lets the fill go ahead here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    /**
     * Launchers are registered as field initialisers because the fragment API only allows
     * registration before the fragment is created; registering later, such as in a click handler,
     * throws. On an OK result this launcher only logs and does not call updateUI.
     */
    private final ActivityResultLauncher<Intent> launcherSelfieDestruct = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    d("Selfie destruct activity closed OK");
                }
            });

    /**
     * Receives the result of the live-wallpaper screen. Only an OK result shows the interstitial,
     * and only if one has finished loading; showing clears mInterstitialAd through
     * onAdShowedFullScreenContent, and dismissal starts the next load.
     */
    private final ActivityResultLauncher<Intent> launcherSetLiveWallpaper = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if ((activityMain != null) && (mInterstitialAd != null)) {
                        mInterstitialAd.show(activityMain);
                    }
                    d("live wallpaper set closed OK");
                }
            });

    /**
     * Inflates the layout, starts the ad loads, finds every widget and gives each a listener that
     * writes its own preference key, then registers for colour-picker callbacks. Widget values are
     * not set here; updateUI does that from onViewCreated. The two flags are set last, so
     * inflatedUI only becomes true once all fields exist.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view;
        view = inflater.inflate(R.layout.fragment_wallpaper_live, container, false);

        // Ads are requested each time the view is created, so re-creating the view starts fresh
        // loads; the new interstitial load also drops any ad still held in mInterstitialAd.
        initializeNativeAd(view);
        initializeInterstitialAd();

        // Second native ad, loaded the same way as in initializeNativeAd but bound to the second
        // template view.
        if (activityMain != null) {
            new AdLoader.Builder(activityMain, "ca-app-pub-XXXXXXXXXXXXXXXX/NATIVE_AD_UNIT_ID_2")
                    .forNativeAd(nativeAd -> {
                        d("Native ad is loaded.");
                        // If the host was destroyed before the ad arrived, the ad is destroyed
                        // instead of bound, so it is released and no view of a finished activity
                        // is touched.
                        if (activityMain.isDestroyed()) {
                            nativeAd.destroy();
                            return;
                        }

                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                        // view is the layout inflated above, captured by the lambda, so a late ad
                        // is still bound into that same layout instance.
                        TemplateView template = view.findViewById(R.id.my_template_2);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);

                        // And finally make the ad visible
                        template.setVisibility(View.VISIBLE);
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // A failed native ad is only logged; the template keeps whatever
                            // visibility the layout gave it.
                            d("Native ad load error: " + adError.getMessage());
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build()
                    .loadAd(new AdRequest.Builder().build());
        }

        seekBarScreamingMovement = view.findViewById(R.id.seekBarScreamingMovement);
        // Pattern used by every seek bar below: nothing happens while dragging, and the value is
        // saved and the change announced once the user lets go, so one drag causes one write
        // instead of one per step.
        seekBarScreamingMovement.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_screaming_movement", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        Button button;
        button = view.findViewById(R.id.buttonViewScreaming);
        // Each view button passes a class-name suffix with a leading dot; setLiveWallpaper appends
        // it to the package name.
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniScreaming"));

        seekBarJusticeMoney = view.findViewById(R.id.seekBarJusticeMoney);
        seekBarJusticeMoney.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_justice_money", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarJusticeStrength = view.findViewById(R.id.seekBarJusticeStrength);
        seekBarJusticeStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_justice_strength", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        button = view.findViewById(R.id.buttonViewJustice);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniJustice"));

        // Opens the selfie editor activity through its launcher; see launcherSelfieDestruct for
        // what happens on return.
        button = view.findViewById(R.id.buttonSelfieDestructChange);
        button.setOnClickListener(v -> {
            Intent intent = new Intent(context, ActivitySelfieDestruct.class);
            launcherSelfieDestruct.launch(intent);
        });

        seekBarSelfieDestructDestructionLevel = view.findViewById(R.id.seekBarSelfieDestructDestructionLevel);
        seekBarSelfieDestructDestructionLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_selfie_destruct_destruction_level", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        button = view.findViewById(R.id.buttonViewSelfieDestruct);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniSelfieDestruct"));

        // Text saving is debounced: each edit restarts a one-second timer, and only the timer of
        // the last edit fires runnableSaveText.
        TextView textViewTextSavedInfo;
        textViewTextSavedInfo = view.findViewById(R.id.textViewTextSavedInfo);
        // Two handlers are used so the save timer and the hide-note timer can be cancelled
        // separately without one removing the other's callback.
        Handler handlerSaveText = new Handler();
        Handler handlerText = new Handler();
        // Hides the saved note; posted one second after each save.
        Runnable runnableTextSavedInfo = () -> textViewTextSavedInfo.setVisibility(View.INVISIBLE);
        // Saves the current text, announces the change and shows the saved note. The hide timer is
        // restarted, so repeated saves keep the note visible until one second after the last one.
        Runnable runnableSaveText = () -> {
            String userText = editTextTextDestruct.getText().toString();
            pref.edit().putString("ani_text_destruct_user_text", userText).apply();
            notifySettingsChange();
            textViewTextSavedInfo.setVisibility(View.VISIBLE);
            handlerSaveText.removeCallbacks(runnableTextSavedInfo);
            handlerSaveText.postDelayed(runnableTextSavedInfo, 1000);
        };

        editTextTextDestruct = view.findViewById(R.id.editTextTextDestruct);
        editTextTextDestruct.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Skips changes caused by updateUI's setText and any made before the first view
                // finished building. Example: typing "abc" with 200 ms between keys posts and
                // cancels the save twice, and a single save runs 1000 ms after the "c".
                if (!invokedByProgram && !firstRun) {
                    handlerText.removeCallbacks(runnableSaveText);
                    handlerText.postDelayed(runnableSaveText, 1000);
                }
            }
        });

        seekBarTextDestructDestructionLevel = view.findViewById(R.id.seekBarTextDestructDestructionLevel);
        seekBarTextDestructDestructionLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_text_destruct_destruction_level", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarTextDestructFontSize = view.findViewById(R.id.seekBarTextDestructFontSize);
        seekBarTextDestructFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_text_destruct_font_size", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        // Bold and eroded flags are stored as booleans; the check keeps updateUI's setChecked from
        // saving them again.
        switchTextDestructBoldText = view.findViewById(R.id.switchTextDestructBoldText);
        switchTextDestructBoldText.setOnCheckedChangeListener((compoundButton, b) -> {
            if (!invokedByProgram) {
                pref.edit().putBoolean("ani_text_destruct_bold_text", b).apply();
                notifySettingsChange();
            }
        });

        switchTextDestructErodedLook = view.findViewById(R.id.switchTextDestructErodedLook);
        switchTextDestructErodedLook.setOnCheckedChangeListener((compoundButton, b) -> {
            if (!invokedByProgram) {
                pref.edit().putBoolean("ani_text_destruct_eroded_look", b).apply();
                notifySettingsChange();
            }
        });

        seekBarTextDestructLineSpacing = view.findViewById(R.id.seekBarTextDestructLineSpacing);
        seekBarTextDestructLineSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_text_destruct_line_spacing", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        // The key and default passed here must match those updateColorSwatches reads, or the
        // swatch would show a different colour from the one the picker starts with. The result of
        // the pick comes back through done().
        textViewAniTextDestructColorText = view.findViewById(R.id.textViewAniTextDestructColorText);
        textViewAniTextDestructColorText.setOnClickListener(v -> {
            if (activityMain != null) {
                activityMain.getColorFromPopupColorPicker("ani_text_destruct_color_text", 0xFF222222, R.string.ani_text_destruct_color_text_color_pick, 1);
            }
        });

        textViewAniTextDestructColorBackground = view.findViewById(R.id.textViewAniTextDestructColorBackground);
        textViewAniTextDestructColorBackground.setOnClickListener(v -> {
            if (activityMain != null) {
                activityMain.getColorFromPopupColorPicker("ani_text_destruct_color_background", 0xFFFF0000, R.string.ani_text_destruct_color_background_color_pick, 1);
            }
        });

        // The two buttons swap visibility with the options container. The lambdas read the Less
        // button and container fields at click time, so it does not matter that those fields are
        // assigned further down.
        buttonTextDestructExpandOptionsMore = view.findViewById(R.id.buttonTextDestructExpandOptionsMore);
        buttonTextDestructExpandOptionsMore.setOnClickListener(v -> {
            buttonTextDestructExpandOptionsMore.setVisibility(View.GONE);
            buttonTextDestructExpandOptionsLess.setVisibility(View.VISIBLE);
            containerTextDestructOptions.setVisibility(View.VISIBLE);
        });

        buttonTextDestructExpandOptionsLess = view.findViewById(R.id.buttonTextDestructExpandOptionsLess);
        buttonTextDestructExpandOptionsLess.setOnClickListener(v -> {
            buttonTextDestructExpandOptionsMore.setVisibility(View.VISIBLE);
            buttonTextDestructExpandOptionsLess.setVisibility(View.GONE);
            containerTextDestructOptions.setVisibility(View.GONE);
        });

        containerTextDestructOptions = view.findViewById(R.id.containerTextDestructOptions);

        button = view.findViewById(R.id.buttonViewTextDestruct);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniTextDestruct"));

        seekBarGlitchLogoFrequency = view.findViewById(R.id.seekBarGlitchLogoFrequency);
        seekBarGlitchLogoFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_glitch_logo_frequency", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarGlitchLogoMagnitude = view.findViewById(R.id.seekBarGlitchLogoMagnitude);
        seekBarGlitchLogoMagnitude.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_glitch_logo_magnitude", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarGlitchLogoZoomIn = view.findViewById(R.id.seekBarGlitchLogoZoomIn);
        seekBarGlitchLogoZoomIn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_glitch_logo_zoom", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        button = view.findViewById(R.id.buttonViewGlitchLogo);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniGlitchLogo"));

        seekBarMagneticStrength = view.findViewById(R.id.seekBarMagneticStrength);
        seekBarMagneticStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_magnetic_strength", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        button = view.findViewById(R.id.buttonViewMagnetic);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniMagnetic"));

        seekBarMasterCloudSpeed = view.findViewById(R.id.seekBarMasterCloudSpeed);
        seekBarMasterCloudSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_master_cloud_speed", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        button = view.findViewById(R.id.buttonViewMaster);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniMaster"));

        seekBarAngerLevel = view.findViewById(R.id.seekBarAngerLevel);
        seekBarAngerLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_anger_level", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        button = view.findViewById(R.id.buttonViewAnger);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniAnger"));

        seekBarLightningFrequency = view.findViewById(R.id.seekBarLightningFrequency);
        seekBarLightningFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_lightning_frequency", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarLightningBranches = view.findViewById(R.id.seekBarLightningBranches);
        seekBarLightningBranches.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_lightning_branches", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarLightningSparks = view.findViewById(R.id.seekBarLightningSparks);
        seekBarLightningSparks.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_lightning_sparks", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        button = view.findViewById(R.id.buttonViewLightning);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniLightning"));

        seekBarNothingDelay = view.findViewById(R.id.seekBarNothingDelay);
        seekBarNothingDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_nothing_delay", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarNothingFontSize = view.findViewById(R.id.seekBarNothingFontSize);
        seekBarNothingFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_nothing_font_size", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        button = view.findViewById(R.id.buttonViewNothing);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniNothing"));

        seekBarReloadSpeed = view.findViewById(R.id.seekBarReloadSpeed);
        seekBarReloadSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_reload_speed", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        button = view.findViewById(R.id.buttonViewReload);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniReload"));

        seekBarSpinnerSpeedMax = view.findViewById(R.id.seekBarSpinnerSpeedMax);
        seekBarSpinnerSpeedMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_spinner_speed_max", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarSpinnerAcceleration = view.findViewById(R.id.seekBarSpinnerAcceleration);
        seekBarSpinnerAcceleration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_spinner_acceleration", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarSpinnerDeceleration = view.findViewById(R.id.seekBarSpinnerDeceleration);
        seekBarSpinnerDeceleration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_spinner_deceleration", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarSpinnerTheme = view.findViewById(R.id.seekBarSpinnerTheme);
        seekBarSpinnerTheme.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_spinner_theme", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        button = view.findViewById(R.id.buttonViewSpinner);
        button.setOnClickListener(view2 -> setLiveWallpaper(".AniSpinner"));

        // Stored as an int, 1 when checked and 0 otherwise, not as a boolean. updateUI reads it
        // back with getInt under the same key, so the stored type must stay int or that read
        // throws ClassCastException.
        switchSettingsResolutionHigh = view.findViewById(R.id.switchSettingsResolutionHigh);
        switchSettingsResolutionHigh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!invokedByProgram) {
                    pref.edit().putInt("ani_resolution", isChecked ? 1 : 0).apply();
                    notifySettingsChange();
                }
            }
        });

        switchSettingsSmoothEdges = view.findViewById(R.id.switchSettingsSmoothEdges);
        switchSettingsSmoothEdges.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!invokedByProgram) {
                    pref.edit().putBoolean("ani_smooth_edges", isChecked).apply();
                    notifySettingsChange();
                }
            }
        });

        // Labels are loaded before the listener is attached. The listener only relabels on user
        // drags, since updateUI sets the label itself when it sets progress.
        keepAliveStrings = getResources().getStringArray(R.array.ani_keep_alive_strings);
        textViewKeepAlive = view.findViewById(R.id.textViewKeepAlive);
        seekBarKeepAlive = view.findViewById(R.id.seekBarKeepAlive);
        seekBarKeepAlive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from code also calls this, with fromUser false, so only drags update
                // the label here.
                if (fromUser) {
                    textViewKeepAlive.setText(keepAliveStrings[progress]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_keep_alive", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        switchShowPaused = view.findViewById(R.id.switchShowPaused);
        switchShowPaused.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!invokedByProgram) {
                    pref.edit().putBoolean("ani_show_paused", isChecked).apply();
                    notifySettingsChange();
                }
            }
        });

        // Registers this fragment as the target the host calls back through done() when a colour
        // pick finishes.
        if (activityMain != null) {
            activityMain.setFragmentWallpaperLiveColorPickerDoneListener(this);
        }

        // Draws the swatches now; updateUI repeats this when it reloads the settings.
        updateColorSwatches();

        // Set last: updateUI, called from onViewCreated, needs every field above, and the text
        // watcher starts saving edits once firstRun is false.
        inflatedUI = true;
        firstRun = false;

        return view;
    }

    /**
     * Reads both stored colours, falling back to the same ARGB values the pickers are opened with
     * (0xFF222222, an opaque dark grey, for text and 0xFFFF0000, opaque red, for the background),
     * and puts a tinted swatch on each label.
     */
    private void updateColorSwatches() {
        int colorText = pref.getInt("ani_text_destruct_color_text", 0xFF222222);
        // The third argument is the right-hand slot, so the swatch sits after the label text; a
        // null drawable from getTintedDrawable leaves the label without a swatch.
        textViewAniTextDestructColorText.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(colorText), null);

        int colorBack = pref.getInt("ani_text_destruct_color_background", 0xFFFF0000);
        textViewAniTextDestructColorBackground.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(colorBack), null);
    }

    /**
     * Loads the swatch drawable and multiplies it by the colour, so white parts take the colour
     * exactly and darker parts are darkened further: a white pixel under 0xFFFF0000 becomes red
     * and a mid-grey one dark red. API 29 and later use BlendModeColorFilter, older versions the
     * PorterDuff filter with the same MULTIPLY mode.
     */
    private Drawable getTintedDrawable(int color) {
        Drawable d = ContextCompat.getDrawable(context, R.drawable.color_swatch);
        // A null from the resource lookup is passed on; updateColorSwatches then sets no drawable
        // on that label.
        if (d == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            d.setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
        } else {
            d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }
        return d;
    }

    /**
     * Copies every stored setting into its widget, using the defaults written here for keys never
     * saved. Returns early before onAttach has set pref or before onCreateView has assigned the
     * fields.
     */
    private void updateUI() {
        if ((pref == null) || !inflatedUI) return;

        // Raised for the whole fill so the switch and text listeners ignore the changes; it must
        // be lowered at the end, or later user changes to those widgets would not be saved.
        invokedByProgram = true;

        // Values are not range-checked here; setProgress clamps each one to its seek bar's own
        // range.
        seekBarScreamingMovement.setProgress(pref.getInt("ani_screaming_movement", 2));
        seekBarJusticeStrength.setProgress(pref.getInt("ani_justice_strength", 2));
        seekBarJusticeMoney.setProgress(pref.getInt("ani_justice_money", 2));
        seekBarSelfieDestructDestructionLevel.setProgress(pref.getInt("ani_selfie_destruct_destruction_level", 2));

        // An empty string is the default and is also used when helperLibrary.validString rejects
        // the stored text.
        String userText = pref.getString("ani_text_destruct_user_text", "");
        userText = helperLibrary.validString(userText) ? userText : "";
        editTextTextDestruct.setText(userText);

        seekBarTextDestructDestructionLevel.setProgress(pref.getInt("ani_text_destruct_destruction_level", 2));
        seekBarTextDestructFontSize.setProgress(pref.getInt("ani_text_destruct_font_size", 4));
        switchTextDestructBoldText.setChecked(pref.getBoolean("ani_text_destruct_bold_text", true));
        switchTextDestructErodedLook.setChecked(pref.getBoolean("ani_text_destruct_eroded_look", true));
        seekBarTextDestructLineSpacing.setProgress(pref.getInt("ani_text_destruct_line_spacing", 0));

        seekBarGlitchLogoFrequency.setProgress(pref.getInt("ani_glitch_logo_frequency", 1));
        seekBarGlitchLogoMagnitude.setProgress(pref.getInt("ani_glitch_logo_magnitude", 0));
        seekBarGlitchLogoZoomIn.setProgress(pref.getInt("ani_glitch_logo_zoom", 1));

        seekBarMagneticStrength.setProgress(pref.getInt("ani_magnetic_strength", 1));

        seekBarMasterCloudSpeed.setProgress(pref.getInt("ani_master_cloud_speed", 2));

        seekBarAngerLevel.setProgress(pref.getInt("ani_anger_level", 2));

        seekBarLightningFrequency.setProgress(pref.getInt("ani_lightning_frequency", 2));
        seekBarLightningBranches.setProgress(pref.getInt("ani_lightning_branches", 2));
        seekBarLightningSparks.setProgress(pref.getInt("ani_lightning_sparks", 2));

        seekBarNothingDelay.setProgress(pref.getInt("ani_nothing_delay", 2));
        seekBarNothingFontSize.setProgress(pref.getInt("ani_nothing_font_size", 3));

        seekBarReloadSpeed.setProgress(pref.getInt("ani_reload_speed", 2));

        seekBarSpinnerAcceleration.setProgress(pref.getInt("ani_spinner_acceleration", 2));
        seekBarSpinnerDeceleration.setProgress(pref.getInt("ani_spinner_deceleration", 2));
        seekBarSpinnerSpeedMax.setProgress(pref.getInt("ani_spinner_speed_max", 2));
        seekBarSpinnerTheme.setProgress(pref.getInt("ani_spinner_theme", 0));

        // Example: a stored 1 checks the switch; 0, the default, or any other number leaves it
        // unchecked.
        int resolution = pref.getInt("ani_resolution", 0);
        switchSettingsResolutionHigh.setChecked(resolution == 1);
        switchSettingsSmoothEdges.setChecked(pref.getBoolean("ani_smooth_edges", true));

        // The stored index is used directly as the label index, so it must lie within
        // keepAliveStrings; the default 2 selects the third label.
        int keepAliveInteger = pref.getInt("ani_keep_alive", 2);
        seekBarKeepAlive.setProgress(keepAliveInteger);
        textViewKeepAlive.setText(keepAliveStrings[keepAliveInteger]);

        switchShowPaused.setChecked(pref.getBoolean("ani_show_paused", true));

        updateColorSwatches();

        invokedByProgram = false;
    }

    /**
     * Every settings write in this class is followed by this call, so the change is signalled from
     * this one place through C.
     */
    private void notifySettingsChange() {
        C.LiveWallpaperSettingsChanged();
    }

    /**
     * Builds the component by appending the suffix to the app's package name, so ".AniLightning"
     * gives "<package>.AniLightning", and starts the system live-wallpaper change screen with that
     * component preselected. A wallpaper class must therefore exist under exactly that name.
     */
    private void setLiveWallpaper(String classExt) {
        Intent intent = new Intent();

        String packageName = context.getPackageName();
        String classPackageName = packageName + classExt;
        final ComponentName cn = new ComponentName(packageName, classPackageName);

        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);

        // Without a host activity nothing is launched. If launching throws, for example because no
        // activity handles ACTION_CHANGE_LIVE_WALLPAPER, a long toast reports it instead of the
        // fragment crashing.
        if (activityMain != null) {
            try {
                launcherSetLiveWallpaper.launch(intent);
            } catch (Exception e) {
                Toast.makeText(context, R.string.ani_error_no_activity, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Requests one native ad and binds it to the first template view. It is called from
     * onCreateView before the widgets are looked up, and the builder receives activityMain as its
     * context.
     */
    private void initializeNativeAd(View view) {
        new AdLoader.Builder(activityMain, "ca-app-pub-XXXXXXXXXXXXXXXX/NATIVE_AD_UNIT_ID_1")
                .forNativeAd(nativeAd -> {
                    // Same rule as the second loader: once the host is destroyed, the ad is
                    // released instead of shown.
                    if ((activityMain != null) && activityMain.isDestroyed()) {
                        nativeAd.destroy();
                        return;
                    }
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                    TemplateView template = view.findViewById(R.id.my_template_1);
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);
                    template.setVisibility(View.VISIBLE);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        d("Native ad load error: " + adError.getMessage());
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /**
     * Starts loading one interstitial and wires its lifecycle: a successful load stores it,
     * showing clears it, and dismissal or a failure to show starts a new load, so at most one ad
     * is held at a time. Load failures retry through reloadAd.
     */
    private void initializeInterstitialAd() {
        d("Initializing interstitial Ad object..");

        // Cleared first, so an OK wallpaper result shows nothing until this load succeeds.
        mInterstitialAd = null;
        InterstitialAd.load(activityMain, "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull final InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                adLoadFailCounter = 0;
                d("Interstitial Ad is loaded");
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        d("Full screen interstitial Ad dismissed.");
                        initializeInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        d("Interstitial Ad failed to show full screen. Reason: " + adError.getMessage());
                        initializeInterstitialAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as showing starts, so a second OK result cannot show the
                        // same ad again.
                        mInterstitialAd = null;
                        adLoadFailCounter = 0;
                        d("Showing full screen interstitial Ad. Load fail counter reset to 0");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                d("Interstitial Ad failed to load. Reason: " + loadAdError.getMessage());
                // Example: the first failure makes the counter 1 and schedules a retry 45 seconds
                // later; failures 1 to 10 each retry, and the 11th gives up. The counter is not
                // reset on giving up, so a later load started from onCreateView does not retry if
                // it fails.
                adLoadFailCounter++;
                if (adLoadFailCounter <= 10) {
                    d("..reloading interstitial Ad, attempt no. " + adLoadFailCounter + " of 10");
                    reloadAd();
                } else {
                    d("Maximum interstitial ad reload attempt limit reached. Not trying to load this interstitial Ad anymore.");
                    mInterstitialAd = null;
                }
            }
        });
    }

    /**
     * Schedules the next load after 15000 × 3 = 45000 ms on adLoadHandler; onDestroyView removes
     * any that is still pending.
     */
    void reloadAd() {
        adLoadHandler.postDelayed(this::initializeInterstitialAd, 15000L * 3);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending retry would keep loading for a view that is gone; the next view starts its
        // own loads.
        adLoadHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called by the host once a colour pick finishes. It redraws both swatches from the stored
     * colours, since the callback does not say which key was picked, and signals the change. It
     * writes no colour itself; updateColorSwatches only reads them.
     */
    @Override
    public void done() {
        updateColorSwatches();
        notifySettingsChange();
    }

    /**
     * Debug logging under the tag MTLC with an [FLIVE] prefix, so this fragment's lines can be
     * picked out within that tag.
     */
    void d(String txt) {
        Log.d("MTLC", "[FLIVE] " + txt);
    }
}

/*
 * Exercises the live wallpaper page, tab 2 of ActivityMain, through its views and listeners
 * against the shared preferences file. Each control is driven as a user would, and the stored key,
 * the restored control state and the movement of C's settings timestamp are checked. The set
 * buttons must start the live-wallpaper chooser for the matching service, or toast when no
 * activity resolves the intent. An interstitial is shown only after a RESULT_OK, and only when
 * mInterstitialAd is set. Failed ad loads are retried a bounded number of times.
 */
package com.dalteno.widgetmetal02;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The live wallpaper page: its settings, the set buttons, the editor button and the interstitial. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperPageTest {
    /**
     * The same preferences file the app reads, so values written here are what the page restores.
     */
    private final SharedPreferences pref = Host.pref();

    /**
     * Each seek bar id mapped to the key its progress is stored under; iteration order is
     * unspecified, which is harmless because each entry is checked on its own.
     */
    private static final Map<Integer, String> SEEK_BARS = Map.ofEntries(
            Map.entry(R.id.seekBarScreamingMovement, "ani_screaming_movement"), Map.entry(R.id.seekBarJusticeMoney, "ani_justice_money"),
            Map.entry(R.id.seekBarJusticeStrength, "ani_justice_strength"), Map.entry(R.id.seekBarSelfieDestructDestructionLevel, "ani_selfie_destruct_destruction_level"),
            Map.entry(R.id.seekBarTextDestructDestructionLevel, "ani_text_destruct_destruction_level"), Map.entry(R.id.seekBarTextDestructFontSize, "ani_text_destruct_font_size"),
            Map.entry(R.id.seekBarTextDestructLineSpacing, "ani_text_destruct_line_spacing"), Map.entry(R.id.seekBarGlitchLogoFrequency, "ani_glitch_logo_frequency"),
            Map.entry(R.id.seekBarGlitchLogoMagnitude, "ani_glitch_logo_magnitude"), Map.entry(R.id.seekBarGlitchLogoZoomIn, "ani_glitch_logo_zoom"),
            Map.entry(R.id.seekBarMagneticStrength, "ani_magnetic_strength"), Map.entry(R.id.seekBarMasterCloudSpeed, "ani_master_cloud_speed"),
            Map.entry(R.id.seekBarAngerLevel, "ani_anger_level"), Map.entry(R.id.seekBarLightningFrequency, "ani_lightning_frequency"),
            Map.entry(R.id.seekBarLightningBranches, "ani_lightning_branches"), Map.entry(R.id.seekBarLightningSparks, "ani_lightning_sparks"),
            Map.entry(R.id.seekBarNothingDelay, "ani_nothing_delay"), Map.entry(R.id.seekBarNothingFontSize, "ani_nothing_font_size"),
            Map.entry(R.id.seekBarReloadSpeed, "ani_reload_speed"), Map.entry(R.id.seekBarSpinnerSpeedMax, "ani_spinner_speed_max"),
            Map.entry(R.id.seekBarSpinnerAcceleration, "ani_spinner_acceleration"), Map.entry(R.id.seekBarSpinnerDeceleration, "ani_spinner_deceleration"),
            Map.entry(R.id.seekBarSpinnerTheme, "ani_spinner_theme"), Map.entry(R.id.seekBarKeepAlive, "ani_keep_alive"));

    /**
     * Host.page selects tab 2 and looks up the fragment tagged "f2".
     */
    private static View livePage(ActivityMain activity) {
        return Host.page(activity, 2).getView();
    }

    @Test
    public void everySettingSavesItsKeyAndRaisesTheTimestamp() {
        ActivityMain activity = Host.launch();
        View page = livePage(activity);
        for (Map.Entry<Integer, String> entry : SEEK_BARS.entrySet()) {
            SeekBar seekBar = page.findViewById(entry.getKey());
            // Read before each change, so every control must move the timestamp by itself.
            long before = C.getTimeLiveWallpaperSettingsChanged();
            seekBar.setProgress(seekBar.getMax());
            // setProgress alone fires only onProgressChanged; the stop callback is invoked by hand
            // to finish the gesture a drag would end with.
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            // The key is the assertion message, so a failure names the setting.
            assertEquals(entry.getValue(), seekBar.getMax(), pref.getInt(entry.getValue(), -1));
            assertNotEquals(before, C.getTimeLiveWallpaperSettingsChanged());
        }
        // Each row holds the view id, the key, and the value expected after one click from
        // defaults: three toggles store false, and resolution stores the int 1.
        Object[][] switches = {{R.id.switchTextDestructBoldText, "ani_text_destruct_bold_text", false},
                {R.id.switchTextDestructErodedLook, "ani_text_destruct_eroded_look", false},
                {R.id.switchSettingsSmoothEdges, "ani_smooth_edges", false}, {R.id.switchShowPaused, "ani_show_paused", false},
                {R.id.switchSettingsResolutionHigh, "ani_resolution", 1}};
        for (Object[] toggle : switches) {
            long before = C.getTimeLiveWallpaperSettingsChanged();
            page.findViewById((Integer) toggle[0]).performClick();
            // getAll returns boxed values, so the stored type must match too: Boolean false is not
            // equal to Integer 0, nor Integer 1 to true.
            assertEquals(toggle[2], pref.getAll().get(toggle[1]));
            assertNotEquals(before, C.getTimeLiveWallpaperSettingsChanged());
        }
    }

    @Test
    public void pageRestoresEveryControlAndTheKeepAliveLabel() {
        SharedPreferences.Editor editor = pref.edit();
        // Every seek bar key gets 1; the later putInt for ani_keep_alive in the same editor
        // replaces its 1 with 3.
        for (String key : SEEK_BARS.values()) editor.putInt(key, 1);
        editor.putInt("ani_keep_alive", 3).putInt("ani_resolution", 1).putBoolean("ani_smooth_edges", false)
                .putBoolean("ani_show_paused", false).putString("ani_text_destruct_user_text", "HELLO\nWORLD").commit();
        // Values are committed before launch, so the page reads them when its views are created.
        View page = livePage(Host.launch());
        for (Map.Entry<Integer, String> entry : SEEK_BARS.entrySet())
            assertEquals(entry.getValue(), pref.getInt(entry.getValue(), -1), ((SeekBar) page.findViewById(entry.getKey())).getProgress());
        assertTrue(((android.widget.Checkable) page.findViewById(R.id.switchSettingsResolutionHigh)).isChecked());
        assertFalse(((android.widget.Checkable) page.findViewById(R.id.switchSettingsSmoothEdges)).isChecked());
        assertFalse(((android.widget.Checkable) page.findViewById(R.id.switchShowPaused)).isChecked());
        assertEquals("HELLO\nWORLD", ((EditText) page.findViewById(R.id.editTextTextDestruct)).getText().toString());
        TextView keepAlive = page.findViewById(R.id.textViewKeepAlive);
        // Label for stored step 3.
        assertEquals("5 minutes", keepAlive.getText().toString());

        // dragging the keep-alive bar names each step; the last one never pauses
        SeekBar seekBar = page.findViewById(R.id.seekBarKeepAlive);
        // fromUser is true, as for a drag to step 4.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4, true);
        assertEquals("Never pause", keepAlive.getText().toString());
        // restoring the page wrote nothing back
        assertEquals(3, pref.getInt("ani_keep_alive", -1));
    }

    @Test
    public void textIsSavedOneSecondAfterTheLastKeystroke() {
        View page = livePage(Host.launch());
        EditText text = page.findViewById(R.id.editTextTextDestruct);
        TextView saved = page.findViewById(R.id.textViewTextSavedInfo);
        text.setText("NO");
        // Trace: "NO" at 0 ms, "NO MORE" at 600 ms; at 1200 ms only 600 ms have passed since the
        // last edit, so nothing is saved yet.
        Host.idle(600);
        text.setText("NO MORE");
        Host.idle(600);
        assertFalse(pref.contains("ani_text_destruct_user_text"));
        long before = C.getTimeLiveWallpaperSettingsChanged();
        // Now 1100 ms after the last edit, past the one-second wait, so the save has run.
        Host.idle(500);
        assertEquals("NO MORE", pref.getString("ani_text_destruct_user_text", null));
        assertNotEquals(before, C.getTimeLiveWallpaperSettingsChanged());
        assertEquals(View.VISIBLE, saved.getVisibility());
        // The saved notice hides again within the next 1100 ms.
        Host.idle(1100);
        assertEquals(View.INVISIBLE, saved.getVisibility());
    }

    @Test
    public void moreAndFewerOptions() {
        View page = livePage(Host.launch());
        View options = page.findViewById(R.id.containerTextDestructOptions);
        assertEquals(View.GONE, options.getVisibility());
        page.findViewById(R.id.buttonTextDestructExpandOptionsMore).performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        // The More button hides itself once the options expand.
        assertEquals(View.GONE, page.findViewById(R.id.buttonTextDestructExpandOptionsMore).getVisibility());
        page.findViewById(R.id.buttonTextDestructExpandOptionsLess).performClick();
        assertEquals(View.GONE, options.getVisibility());
    }

    @Test
    public void pickedTextColoursAreSavedAndTheWallpapersTold() {
        ActivityMain activity = Host.launch();
        View page = livePage(activity);
        page.findViewById(R.id.textViewAniTextDestructColorBackground).performClick();
        // The click opens a colour picker in the activity; idling lets it appear.
        Host.idle(1000);
        // Looked up on the activity, not the page, since the picker is not inside the page view.
        View colours = activity.findViewById(R.id.imageViewColorPicker);
        long before = C.getTimeLiveWallpaperSettingsChanged();
        float x = colours.getWidth() * 5.5f / 12, y = colours.getHeight() / 2f;
        // DOWN then UP at the same point, as a single tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            Host.touch(colours, action, x, y);
        assertEquals(0xFF0000FF, pref.getInt("ani_text_destruct_color_background", 0));
        assertNotEquals(before, C.getTimeLiveWallpaperSettingsChanged());
        TextView swatch = page.findViewById(R.id.textViewAniTextDestructColorBackground);
        // Index 2 of getCompoundDrawables is the right-hand drawable; it must carry a
        // BlendModeColorFilter with the picked colour, or the cast fails.
        assertEquals(0xFF0000FF, ((android.graphics.BlendModeColorFilter) swatch.getCompoundDrawables()[2].getColorFilter()).getColor());
    }

    @Test
    public void eachButtonOpensTheChooserForItsServiceOrToastsWhereNothingCan() throws Exception {
        ActivityMain activity = Host.launch();
        View page = livePage(activity);
        int[] buttons = {R.id.buttonViewAnger, R.id.buttonViewGlitchLogo, R.id.buttonViewJustice, R.id.buttonViewLightning,
                R.id.buttonViewMagnetic, R.id.buttonViewMaster, R.id.buttonViewNothing, R.id.buttonViewReload,
                R.id.buttonViewScreaming, R.id.buttonViewSelfieDestruct, R.id.buttonViewSpinner, R.id.buttonViewTextDestruct};
        // Parallel to buttons: index i pairs each button with the service it should offer.
        Class<?>[] services = {AniAnger.class, AniGlitchLogo.class, AniJustice.class, AniLightning.class, AniMagnetic.class,
                AniMaster.class, AniNothing.class, AniReload.class, AniScreaming.class, AniSelfieDestruct.class,
                AniSpinner.class, AniTextDestruct.class};
        for (int i = 0; i < buttons.length; i++) {
            page.findViewById(buttons[i]).performClick();
            // Each click starts the chooser for a result; taking it off the queue leaves the next
            // iteration only its own intent.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
            ComponentName service = chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
            assertEquals(services[i].getName(), service.getClassName());
            // the component is one the system can bind as a wallpaper
            assertEquals(android.Manifest.permission.BIND_WALLPAPER,
                    activity.getPackageManager().getServiceInfo(service, 0).permission);
        }

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so the click takes the toast path.
        shadowOf(activity.getApplication()).checkActivities(true);
        page.findViewById(R.id.buttonViewSpinner).performClick();
        assertEquals("No app on this device can set a live wallpaper.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialShowsAfterAWallpaperIsSetOnlyIfOneLoaded() {
        ActivityMain activity = Host.launch();
        // Host.page casts the fragment to the type assigned, here FragmentWallpaperLive.
        FragmentWallpaperLive fragment = Host.page(activity, 2);
        View page = fragment.getView();

        // the stand-in loads no ad: setting a wallpaper shows nothing
        page.findViewById(R.id.buttonViewReload).performClick();
        // Returns RESULT_OK as if the wallpaper were set; the test needs this to complete without
        // an exception while no ad is held.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        List<Activity> shownIn = new ArrayList<>();
        // ReflectionHelpers writes the private field mInterstitialAd; show records the activity,
        // and the callback setter does nothing.
        ReflectionHelpers.setField(fragment, "mInterstitialAd", new InterstitialAd() {
            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) { }
            @Override public void show(Activity activity) { shownIn.add(activity); }
        });
        page.findViewById(R.id.buttonViewReload).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled chooser must not show the ad.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(shownIn.isEmpty());
        page.findViewById(R.id.buttonViewReload).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Exactly one show, in the hosting activity, after the RESULT_OK.
        assertEquals(List.of(activity), shownIn);
    }

    @Test
    public void failedInterstitialLoadsAreRetriedTenTimesThenGivenUp() {
        Host.launch();
        long retries = 0;
        // Twelve idles of 45 s give 540 s of main-looper time for every scheduled reload to run.
        for (int i = 0; i < 12; i++) Host.idle(45_000);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MTLC"))
            if (item.msg.contains("..reloading interstitial Ad")) retries++;
        // Eleven failures below are the first load plus these ten retries, after which the limit
        // message is logged and no further retry follows.
        assertEquals(10, retries);
        assertEquals(11, ShadowLog.getLogsForTag("MTLC").stream().filter(l -> l.msg.startsWith("[FLIVE] Interstitial Ad failed to load")).count());
        assertTrue(ShadowLog.getLogsForTag("MTLC").stream().anyMatch(l -> l.msg.contains("Maximum interstitial ad reload attempt limit reached")));
    }

    @Test
    public void changeButtonOpensTheSelfieEditor() {
        ActivityMain activity = Host.launch();
        // The button starts ActivitySelfieDestruct for a result, which is read from the queue
        // below.
        livePage(activity).findViewById(R.id.buttonSelfieDestructChange).performClick();
        assertEquals(ActivitySelfieDestruct.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

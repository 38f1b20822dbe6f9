/*
 * Robolectric tests, run with native graphics, that click through ActivityMain's clock page. After
 * each click they read the shared preferences it writes, the checked and visible state of its
 * controls and its toasts. Each test launches its own activity through Host, drives views with
 * performClick, seek bar listeners or synthetic touches, and then checks preference values and the
 * clock_update_now flag.
 */
package com.dalteno.widgetmetal02;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The clock page: presets, random, every control, the colour picker, install button and reminder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockPageTest {
    private final SharedPreferences pref = Host.pref();

    /**
     * Works for image tiles, switches and radio buttons alike, because each of them implements
     * Checkable.
     */
    private static boolean checked(ActivityMain activity, int id) {
        return ((Checkable) activity.findViewById(id)).isChecked();
    }

    private static int visibility(ActivityMain activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void presetsWriteTheirKeysAndTheControlsAndPreviewFollow() throws Exception {
        ActivityMain activity = Host.launch();
        // Each later awaitPreview call is handed the preview returned by the step before it.
        android.graphics.Bitmap preview = Host.awaitPreview(activity, null);

        activity.findViewById(R.id.imageViewPreset02).performClick();
        // Preset 2 picks font 1, the only font whose bevel section is shown, which is why
        // containerBevel is visible below.
        assertEquals(1, pref.getInt("clock_font", 0));
        assertEquals(13, pref.getInt("clock_face_texture", 0));
        assertEquals(13, pref.getInt("clock_bevel_texture", 0));
        assertEquals(0xFF8080FF, pref.getInt("clock_shadow_color", 0));
        assertTrue(checked(activity, R.id.imageViewFont01));
        assertTrue(checked(activity, R.id.imageViewFaceTexture13));
        assertTrue(checked(activity, R.id.imageViewBevelTexture13));
        assertFalse(checked(activity, R.id.imageViewFaceTexture03));
        assertEquals(View.VISIBLE, visibility(activity, R.id.containerBevel));
        preview = Host.awaitPreview(activity, preview);

        activity.findViewById(R.id.imageViewPreset03).performClick();
        assertEquals(2, pref.getInt("clock_font", 0));
        // The default of 1 means that reading 0 proves preset 3 wrote the key.
        assertEquals(0, pref.getInt("clock_face", 1));
        assertEquals(0xFFEAFFB3, pref.getInt("clock_face_color", 0));
        assertTrue(checked(activity, R.id.imageViewFont02));
        assertTrue(checked(activity, R.id.radioButtonFaceFillColor));
        assertEquals(View.VISIBLE, visibility(activity, R.id.textViewFaceStyleColor));
        assertEquals(View.GONE, visibility(activity, R.id.containerFaceTexture));
        assertEquals(View.GONE, visibility(activity, R.id.containerBevel));
        preview = Host.awaitPreview(activity, preview);

        // Presets 1, 4, 5 and 6 are paired by index with the fonts they set.
        int[] presets = {R.id.imageViewPreset01, R.id.imageViewPreset04, R.id.imageViewPreset05, R.id.imageViewPreset06};
        int[] fonts = {1, 3, 4, 5};
        for (int i = 0; i < presets.length; i++) {
            activity.findViewById(presets[i]).performClick();
            assertEquals(fonts[i], pref.getInt("clock_font", 0));
            preview = Host.awaitPreview(activity, preview);
        }
        // preset 6: outline on, date raised by two steps
        assertTrue(((Checkable) activity.findViewById(R.id.switchOutline)).isChecked());
        assertEquals(View.VISIBLE, visibility(activity, R.id.containerOutline));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBarDatePosition)).getProgress());
        // Preset 6 uses font 5, whose image is 450 px wide, as ClockWidgetDrawTest also expects.
        assertEquals(450, preview.getWidth());
    }

    @Test
    public void randomWritesValuesInTheirRangesAndTheControlsFollow() {
        ActivityMain activity = Host.launch();
        // Twenty clicks sample the random choice several times; every value must land in its range
        // each time.
        for (int i = 0; i < 20; i++) {
            activity.findViewById(R.id.imageViewRandom).performClick();
            int font = pref.getInt("clock_font", 0);
            assertTrue(font >= 1 && font <= 5);
            // The leading 0 is a filler, so fonts 1 to 5 index their tiles directly.
            assertTrue(checked(activity, new int[]{0, R.id.imageViewFont01, R.id.imageViewFont02, R.id.imageViewFont03,
                    R.id.imageViewFont04, R.id.imageViewFont05}[font]));
            int texture = pref.getInt("clock_face_texture", 0);
            assertTrue(texture >= 1 && texture <= 12);
            assertTrue(pref.getInt("clock_shadow_direction", -1) <= 7);
            assertTrue(pref.getInt("clock_outline_opacity", -1) <= 4);
            // Random face colours are always fully opaque.
            assertEquals(Color.alpha(pref.getInt("clock_face_color", 0)), 255);
            assertEquals(pref.getBoolean("clock_shadow", true), ((Checkable) activity.findViewById(R.id.switchShadow)).isChecked());
        }
    }

    @Test
    public void everyClockControlSavesItsKeyAndRaisesTheUpdateFlag() {
        ActivityMain activity = Host.launch();
        // Each row holds a view id, the key that view writes and the value expected. The stored
        // object is compared with equals, so both the type, Integer or Boolean, and the value must
        // match.
        Object[][] clicks = {
                {R.id.imageViewFont04, "clock_font", 4}, {R.id.imageViewFont01, "clock_font", 1},
                {R.id.radioButtonFaceFillColor, "clock_face", 0}, {R.id.radioButtonFaceStyleTexture, "clock_face", 1},
                {R.id.imageViewFaceTexture07, "clock_face_texture", 7}, {R.id.imageViewFaceTexture15, "clock_face_texture", 15},
                {R.id.radioButtonBevelStyleColor, "clock_bevel", 0}, {R.id.radioButtonBevelStyleTexture, "clock_bevel", 1},
                {R.id.imageViewBevelTexture11, "clock_bevel_texture", 11},
                {R.id.switchOutline, "clock_outline", true}, {R.id.switchDate, "clock_date", false},
                {R.id.switchShadow, "clock_shadow", false}, {R.id.switchTime24Hour, "clock_time_style_24_hour", true},
                {R.id.radioButtonDateOrderMDY, "clock_date_order", 1}, {R.id.radioButtonDateOrderYMD, "clock_date_order", 2},
                {R.id.radioButtonDateDayOfWeekShort, "clock_date_day_of_week", 1}, {R.id.radioButtonDateDayOfWeekOff, "clock_date_day_of_week", 0},
                {R.id.radioButtonDateMonthLong, "clock_date_month", 1}, {R.id.radioButtonDateYearLong, "clock_date_year", 2},
                {R.id.radioButtonDateYearOff, "clock_date_year", 0}, {R.id.radioButtonTapNone, "clock_tap_action", 0},
                {R.id.radioButtonTapAlarm, "clock_tap_action", 2}, {R.id.radioButtonTapApp, "clock_tap_action", 1}};
        for (Object[] click : clicks) {
            // The flag is cleared with commit before every click, so each control has to raise it
            // itself.
            pref.edit().putBoolean("clock_update_now", false).commit();
            activity.findViewById((Integer) click[0]).performClick();
            assertEquals(click[1].toString(), click[2], pref.getAll().get(click[1]));
            assertTrue(click[1].toString(), pref.getBoolean("clock_update_now", false));
        }
        // the tile of the picked texture alone is checked, the bevel section shows for font 1 only
        assertTrue(checked(activity, R.id.imageViewFaceTexture15));
        assertFalse(checked(activity, R.id.imageViewFaceTexture07));
        activity.findViewById(R.id.imageViewFont03).performClick();
        // The font 3 click leaves the date section hidden because switchDate turned clock_date off
        // earlier in the list. The outline section shows because switchOutline turned
        // clock_outline on.
        assertEquals(View.GONE, visibility(activity, R.id.containerBevel));
        assertEquals(View.GONE, visibility(activity, R.id.containerDate));
        assertEquals(View.VISIBLE, visibility(activity, R.id.containerOutline));

        Map<Integer, String> seekBars = Map.of(R.id.seekBarOutlineOpacity, "clock_outline_opacity",
                R.id.seekBarDateFontScale, "clock_date_font_scale", R.id.seekBarDatePosition, "clock_date_position",
                R.id.seekBarShadowOpacity, "clock_shadow_opacity", R.id.seekBarShadowBlurRadius, "clock_shadow_blur",
                R.id.seekBarShadowDirection, "clock_shadow_direction", R.id.seekBarShadowDistance, "clock_shadow_distance");
        for (Map.Entry<Integer, String> entry : seekBars.entrySet()) {
            SeekBar seekBar = activity.findViewById(entry.getKey());
            pref.edit().putBoolean("clock_update_now", false).commit();
            // Moving the bar alone writes nothing, as the next assertion shows; the key is saved
            // only when the finger lifts.
            seekBar.setProgress(seekBar.getMax());
            assertFalse(pref.contains(entry.getValue()));
            // The listener is fetched from Robolectric's shadow and told the touch ended, which is
            // when the value is saved.
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            assertEquals(seekBar.getMax(), pref.getInt(entry.getValue(), -1));
            assertTrue(pref.getBoolean("clock_update_now", false));
        }
        // Eight directions, 0 to 7, the same range the random test allows.
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.seekBarShadowDirection)).getMax());
        // The alarm toast is still the latest even after the app tap button and the seek bars, so
        // none of those raised a toast of its own.
        assertEquals("A tap on the clock now opens your alarm app. If nothing opens, your clock app does not take this request.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void colourPickerSavesTheTappedColourAndNothingOnADrag() throws Exception {
        ActivityMain activity = Host.launch();
        View popup = activity.findViewById(R.id.popupColorPicker);
        ImageView colours = activity.findViewById(R.id.imageViewColorPicker);
        TextView faceSwatch = activity.findViewById(R.id.textViewFaceStyleColor);
        android.graphics.Bitmap preview = Host.awaitPreview(activity, null);

        faceSwatch.performClick();
        Host.idle(1000);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Face colour", ((TextView) activity.findViewById(R.id.textViewColorPickerTitle)).getText().toString());
        // Cleared after the popup opens, so only the tap below can raise it.
        pref.edit().putBoolean("clock_update_now", false).commit();

        // the bands are 12 equal columns: green is the fourth
        float y = colours.getHeight() / 2f, x = colours.getWidth() * 3.5f / 12;
        Host.touch(colours, MotionEvent.ACTION_DOWN, x, y);
        Host.touch(colours, MotionEvent.ACTION_UP, x, y);
        assertEquals(0xFF00FF00, pref.getInt("clock_face_color", 0));
        assertTrue(pref.getBoolean("clock_update_now", false));
        // Compound drawable 2 is the end one; the swatch tints it with the colour just picked.
        assertEquals(0xFF00FF00, ((BlendModeColorFilter) faceSwatch.getCompoundDrawables()[2].getColorFilter()).getColor());
        Host.awaitPreview(activity, preview);

        // a drag from blue to another band picks nothing
        x = colours.getWidth() * 5.5f / 12;
        Host.touch(colours, MotionEvent.ACTION_DOWN, x, y);
        // The move between down and up turns the touch into a drag, so the face colour must stay
        // green.
        Host.touch(colours, MotionEvent.ACTION_MOVE, x + 60, y);
        Host.touch(colours, MotionEvent.ACTION_UP, x + 60, y);
        assertEquals(0xFF00FF00, pref.getInt("clock_face_color", 0));

        activity.findViewById(R.id.imageViewColorPickerCloseButton).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        activity.findViewById(R.id.textViewShadowColor).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Switching to the wallpaper page hides an open colour picker.
        Host.page(activity, 1);
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void installButtonAsksToPinTheWidgetAndHidesOnceOneExists() {
        ActivityMain activity = Host.launch();
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        View install = activity.findViewById(R.id.buttonInstallClock);
        assertEquals(View.VISIBLE, install.getVisibility());

        // When the launcher cannot pin, a toast explains the manual way and no widget is created.
        shadowOf(manager).setRequestPinAppWidgetSupported(false);
        install.performClick();
        assertEquals("Your launcher cannot add the widget for you. Long press the home screen, open Widgets and add the clock.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, manager.getAppWidgetIds(new ComponentName(activity, ClockWidgetProvider.class)).length);

        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        install.performClick();
        // Robolectric's pin request adds the widget, after which the install button hides.
        Host.idle(3000);
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(activity, ClockWidgetProvider.class)).length);
        assertEquals(View.GONE, install.getVisibility());
    }

    @Test
    public void batteryReminderShowsWhileAWidgetExistsAndTheAppIsOptimised() {
        ActivityMain activity = Host.launch();
        View reminder = activity.findViewById(R.id.containerClockReminder);
        // No widget exists yet, so the reminder stays hidden.
        assertEquals(View.GONE, reminder.getVisibility());

        shadowOf(AppWidgetManager.getInstance(activity)).createWidget(ClockWidgetProvider.class, R.layout.widget_clock);
        Host.idle(5000);
        // A widget now exists and the app is still subject to battery optimisation, so the
        // reminder shows.
        assertEquals(View.VISIBLE, reminder.getVisibility());

        shadowOf((android.os.PowerManager) activity.getSystemService(android.content.Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // Once the app is exempt from optimisation, the reminder hides again even though the
        // widget remains.
        Host.idle(5000);
        assertEquals(View.GONE, reminder.getVisibility());
    }
}

/*
 * Drives the clock widget through Robolectric's widget host: it creates or binds widget ids for
 * ClockWidgetProvider and reads the bitmap in the host's ImageView through shown. The tests check
 * that bitmap against a fresh ClockWidgetDraw, after a minute passes, after preferences flagged
 * with clock_update_now, after a font pick in ActivityMain, on taps, and for ids bound before
 * launch or through the pinned receiver. Tests move the clock by changing the default time zone,
 * so restoreZone puts back the zone captured when the instance was made.
 */
package com.dalteno.widgetmetal02;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.AlarmClock;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.TimeZone;

/** The home-screen clock widget as the launcher hosts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * JUnit builds a fresh instance for each test, so this holds the zone as it was before that
     * test changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Runs after each test even when an assertion fails, so later tests never inherit the shifted
     * zone.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Assumes the widget's root view in the host is an ImageView holding a BitmapDrawable; any
     * other layout fails here with a ClassCastException.
     */
    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) shadowOf(manager).getViewFor(id)).getDrawable()).getBitmap();
    }

    @Test
    public void widgetShowsTheClockAndKeepsItCurrent() {
        // createWidget returns the new id and runs the provider's update first, so shown(id)
        // already has a bitmap.
        int id = shadowOf(manager).createWidget(ClockWidgetProvider.class, R.layout.widget_clock);
        Bitmap first = shown(id);
        // Only the left strip from Host.hours is compared, so a minute that rolls over between the
        // widget's draw and this one cannot fail the check.
        assertTrue(Host.hours(first).sameAs(Host.hours(new ClockWidgetDraw(app).draw())));

        // the minute turns (here by a zone one minute ahead)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+00:01"));
        // 1500 ms of main-looper time lets the widget's scheduled redraw run under the new zone.
        Host.idle(1500);
        Bitmap second = shown(id);
        assertFalse(first.sameAs(second));

        // a setting changed on the clock page raises clock_update_now: redrawn soon, flag cleared
        Host.pref().edit().putBoolean("clock_date", false).putBoolean("clock_update_now", true).commit();
        Host.idle(1500);
        assertEquals(280, shown(id).getHeight());
        // The default here is true, so this passes only if the key is stored as false; removing
        // the key would fail it.
        assertFalse(Host.pref().getBoolean("clock_update_now", true));
    }

    @Test
    public void aChangeOnTheClockPageReachesTheWidget() {
        int id = shadowOf(manager).createWidget(ClockWidgetProvider.class, R.layout.widget_clock);
        ActivityMain activity = Host.launch();
        // Width before any font is picked, read from the bitmap drawn at widget creation.
        assertEquals(640, shown(id).getWidth());
        activity.findViewById(R.id.imageViewFont05).performClick();
        // The click alone does not redraw; the widget picks up the change within the idle time.
        Host.idle(1500);
        assertEquals(450, shown(id).getWidth());
    }

    @Test
    public void tapOpensWhatTheTapActionNames() {
        Host.pref().edit().putInt("clock_tap_action", 2).commit();
        int id = shadowOf(manager).createWidget(ClockWidgetProvider.class, R.layout.widget_clock);
        // Clicking the host view fires whatever pending intent the provider set on the widget.
        shadowOf(manager).getViewFor(id).performClick();
        // getNextStartedActivity removes the intent from the queue, so the checks that follow see
        // only later starts.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());

        // A new tap action reaches the widget only after the redraw that clock_update_now
        // triggers.
        Host.pref().edit().putInt("clock_tap_action", 1).putBoolean("clock_update_now", true).commit();
        Host.idle(1500);
        shadowOf(manager).getViewFor(id).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());

        Host.pref().edit().putInt("clock_tap_action", 0).putBoolean("clock_update_now", true).commit();
        Host.idle(1500);
        shadowOf(manager).getViewFor(id).performClick();
        // Null means the tap with action 0 started nothing after the earlier starts were consumed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appStartAndPinnedCallbackDrawWidgetsThatShowNothing() {
        ComponentName provider = new ComponentName(app, ClockWidgetProvider.class);
        // Ids are bound directly rather than through createWidget; the assertions check that
        // launching the app, and then the pinned receiver, leave a bitmap on each.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(41, provider);
        Host.launch();
        assertNotNull(shown(41));

        manager.bindAppWidgetIdIfAllowed(42, provider);
        // The receiver is called directly with an explicit intent, the way the pin callback
        // delivers it.
        new ClockWidgetPinnedReceiver().onReceive(app, new Intent(app, ClockWidgetPinnedReceiver.class));
        assertNotNull(shown(42));
    }
}

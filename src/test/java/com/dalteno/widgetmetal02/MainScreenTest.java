/*
 * Robolectric tests, drawn with native graphics, of the main screen that ActivityMain shows. Each
 * test launches its own activity through Host and drives it by clicks, back presses, reflection or
 * idle time, then checks what it shows: the tab labels, icons and pages, how back is handled, the
 * clock preview and when it redraws, the home and lock wallpapers that taps set, and the native ad
 * slots that stay hidden after failed loads. The tests share no fields, so they do not depend on
 * each other's order.
 */
package com.dalteno.widgetmetal02;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen as the launcher starts it: tabs, pages, preview, wallpapers and help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void fourTabsEachShowTheirPage() {
        ActivityMain activity = Host.launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        // The two arrays run in tab order, so index i pairs tab i's label with the fragment class
        // that page i must hold.
        String[] texts = {"Clock", "Wallpapers", "Live", "Help"};
        Class<?>[] pages = {FragmentClock.class, FragmentWallpaper.class, FragmentWallpaperLive.class, FragmentHelp.class};
        for (int i = 0; i < 4; i++) {
            assertEquals(texts[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
            assertTrue(pages[i].isInstance(Host.page(activity, i)));
            // Reading the pager right after Host.page(activity, i) requires that fetching page i
            // also leaves the pager showing it.
            assertEquals(i, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());
        }
        // the help page holds its text
        assertTrue(((android.widget.TextView) ((android.view.ViewGroup) Host.page(activity, 3).getView()).getChildAt(0))
                .getText().toString().startsWith("Clock:"));
        // the consent check and the ad set-up ran through their stand-ins
        assertTrue(InitializeMobileAds.isMobileAdsInitialized);
    }

    @Test
    public void backClosesThePickerElseMovesTheTaskBack() {
        ActivityMain activity = Host.launch();
        View picker = activity.findViewById(R.id.popupColorPicker);
        // Tapping the face style colour text opens the colour picker popup, which sets up the
        // two-step back test below.
        activity.findViewById(R.id.textViewFaceStyleColor).performClick();
        assertEquals(View.VISIBLE, picker.getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, picker.getVisibility());
        // The first back press only hides the picker, so the task must still be in front.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The second press moves the task behind others but keeps the activity, rather than
        // finishing it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void previewShowsTheClockAndRedrawsWhenTheMinuteTurns() throws Exception {
        ActivityMain activity = Host.launch();
        Bitmap shown = Host.awaitPreview(activity, null);
        // Both the shown preview and a fresh ClockWidgetDraw rendering pass through Host.hours
        // before comparison, so the preview must match what the widget would draw now.
        assertTrue(Host.hours(shown).sameAs(Host.hours(new ClockWidgetDraw(RuntimeEnvironment.getApplication()).draw())));

        // the minute on screen is no longer the current one: the next check, within 5 s, redraws
        Host.idle(6000);
        // Keeps the bitmap that is shown now, so a redraw can be told apart by object identity.
        Bitmap same = ((android.graphics.drawable.BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewWidget)).getDrawable()).getBitmap();
        // -1 matches no clock minute, so the stored minute differs from the current one without
        // waiting for the wall clock to turn.
        ReflectionHelpers.setField(activity, "oldPreviewMinute", -1);
        Host.idle(5000);
        // assertNotSame checks identity, so a new bitmap must be shown even if its pixels are
        // unchanged.
        assertNotSame(same, Host.awaitPreview(activity, same));
    }

    @Test
    public void wallpaperTapSetsHomeScreenAndLongPressBothScreens() {
        ActivityMain activity = Host.launch();
        // Index 1 is the Wallpapers tab, in the same order as the first test.
        FragmentWallpaper page = Host.page(activity, 1);
        WallpaperManager manager = WallpaperManager.getInstance(activity);

        page.getView().findViewById(R.id.imageViewWallpaper01).performClick();
        Bitmap home = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The home wallpaper is drawn at the full display size, not at the size of the tapped
        // thumbnail.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, home.getWidth());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, home.getHeight());
        // the placeholder's colour fills the screen, corners included
        assertEquals(0xFFB71C1C, home.getPixel(0, 0));
        assertEquals(0xFFB71C1C, home.getPixel(home.getWidth() - 1, home.getHeight() - 1));
        // A plain tap must leave the lock screen wallpaper unset.
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK));
        assertEquals("Wallpaper set on the home screen.", ShadowToast.getTextOfLatestToast());

        // A long press sets the same picture on both screens, so both flags must return its
        // colour.
        page.getView().findViewById(R.id.imageViewWallpaper04).performLongClick();
        assertEquals(0xFF1A237E, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        assertEquals(0xFF1A237E, shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK).getPixel(0, 0));
        assertEquals("Wallpaper set on the home and lock screens.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeAdsFailThroughTheStandInAndStayHidden() {
        ActivityMain activity = Host.launch();
        Host.page(activity, 2);
        assertEquals(View.GONE, activity.findViewById(R.id.my_template_1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.my_template_2).getVisibility());
        // Counts the log lines under the MTLC tag that report a native ad load error; exactly
        // three must appear.
        long failures = ShadowLog.getLogsForTag("MTLC").stream().filter(l -> l.msg.contains("Native ad load error")).count();
        assertEquals(3, failures);
    }
}

/*
 * Renders clock images with ClockWidgetDraw from chosen preference sets and checks each setting in
 * the pixels. The checks count exact ARGB colours, find the lowest row of a colour in a column, or
 * compare whole bitmaps with sameAs. The time tests move the JVM default time zone so the clock
 * reads a chosen hour and minute, and restoreZone puts the zone back after each test.
 */
package com.dalteno.widgetmetal02;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.TimeZone;

/** Each clock setting, seen in the image ClockWidgetDraw makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetDrawTest {
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, CYAN = 0xFF00FFFF;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preference file that ClockWidgetStarter and the live wallpapers read.
     */
    private final SharedPreferences pref = context.getSharedPreferences("metalwidget02_v2.9", Context.MODE_PRIVATE);
    /**
     * Captured when the test instance is created, before any drawAt changes the zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Draws with the given settings over a plain flat clock: red face, no shadow, no date. */
    private Bitmap draw(Object... settings) {
        // Clearing first keeps settings from an earlier draw in the same test out of this one.
        SharedPreferences.Editor editor = pref.edit().clear()
                .putInt("clock_font", 2).putInt("clock_face", 0).putInt("clock_face_color", RED)
                .putBoolean("clock_shadow", false).putBoolean("clock_date", false);
        // Settings come in key and value pairs. A Boolean value is stored as a boolean, and any
        // other value must be an Integer or the cast fails.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else editor.putInt((String) settings[i], (Integer) settings[i + 1]);
        }
        editor.commit();
        return new ClockWidgetDraw(context).draw();
    }

    /**
     * Matches the whole ARGB value, so blended edge pixels are not counted; the thresholds of 100
     * to 1000 pixels allow for that.
     */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }

    /** The lowest row holding the colour in column x, or -1. */
    private static int lowest(Bitmap bitmap, int x, int color) {
        for (int y = bitmap.getHeight() - 1; y >= 0; y--) if (bitmap.getPixel(x, y) == color) return y;
        return -1;
    }

    @Test
    public void eachFontHasItsSize() {
        for (int font = 1; font <= 3; font++) {
            Bitmap bitmap = draw("clock_font", font, "clock_date", true);
            assertEquals(640, bitmap.getWidth());
            assertEquals(280, bitmap.getHeight());
        }
        // Font 4 is 484 px wide, and the date adds 50 rows to its 280.
        assertEquals(484, draw("clock_font", 4, "clock_date", true).getWidth());
        assertEquals(330, draw("clock_font", 4, "clock_date", true).getHeight());
        assertEquals(280, draw("clock_font", 4).getHeight());
        assertEquals(450, draw("clock_font", 5, "clock_date", true).getWidth());
        assertEquals(330, draw("clock_font", 5, "clock_date", true).getHeight());
    }

    @Test
    public void faceTakesItsColourOrTexture() {
        for (int font = 2; font <= 5; font++) {
            assertTrue(count(draw("clock_font", font), RED) > 1000);
            Bitmap textured = draw("clock_font", font, "clock_face", 1, "clock_face_texture", 2);
            assertEquals(0, count(textured, RED));
            // A colour found in texture 2's face; the red face colour is gone entirely.
            assertTrue(count(textured, 0xFFB7410E) > 1000);
        }
        // 1 and any value without its own texture take the metal face
        assertTrue(count(draw("clock_face", 1, "clock_face_texture", 1), 0xFFB0BEC5) > 1000);
    }

    @Test
    public void bevelAndDepthShowForFontOneOnly() {
        Bitmap coloured = draw("clock_font", 1, "clock_bevel", 0, "clock_bevel_color", BLUE, "clock_bevel_texture", 5);
        assertTrue(count(coloured, BLUE) > 500);
        // The depth shade follows clock_bevel_texture even when the bevel itself uses a plain
        // colour.
        assertTrue(count(coloured, C.BEVEL_SHADE_COLOR[5]) > 500);
        assertTrue(count(coloured, RED) > 1000);

        Bitmap textured = draw("clock_font", 1, "clock_bevel", 1, "clock_bevel_texture", 2);
        assertTrue(count(textured, 0xFF8B3A0F) > 500);
        assertTrue(count(textured, C.BEVEL_SHADE_COLOR[2]) > 500);

        // Font 2 has no bevel, so the bevel colour never appears.
        assertEquals(0, count(draw("clock_font", 2, "clock_bevel", 0, "clock_bevel_color", BLUE), BLUE));
    }

    @Test
    public void outlineOnlyWhenSwitchedOnAtItsOpacity() {
        for (int font = 1; font <= 5; font++) {
            // Opacity 4 draws the outline fully opaque, so pure green pixels remain.
            assertTrue(count(draw("clock_font", font, "clock_outline", true, "clock_outline_color", GREEN, "clock_outline_opacity", 4), GREEN) > 500);
            assertEquals(0, count(draw("clock_font", font, "clock_outline", false, "clock_outline_color", GREEN), GREEN));
        }
        // Opacity 0 draws the outline at alpha 51 over the face, so no pure green is left
        assertEquals(0, count(draw("clock_outline", true, "clock_outline_color", GREEN, "clock_outline_opacity", 0), GREEN));
    }

    @Test
    public void dateFollowsItsSettings() {
        Bitmap noDate = draw("clock_date_color", CYAN);
        assertEquals(0, count(noDate, CYAN));
        Bitmap date = draw("clock_date", true, "clock_date_color", CYAN);
        assertTrue(count(date, CYAN) > 100);

        // Each step of the position lifts the date by 10 pixels
        int bottom = 0, raised = 0;
        Bitmap up = draw("clock_date", true, "clock_date_color", CYAN, "clock_date_position", 3);
        for (int x = 0; x < 640; x++) {
            // The largest lowest row over all 640 columns is the bottom edge of the date.
            bottom = Math.max(bottom, lowest(date, x, CYAN));
            raised = Math.max(raised, lowest(up, x, CYAN));
        }
        assertEquals(30, bottom - raised);

        // A smaller scale, and each part of the format, change the drawn date
        assertTrue(count(draw("clock_date", true, "clock_date_color", CYAN, "clock_date_font_scale", 4), CYAN) > count(date, CYAN));
        String[][] formats = {{"clock_date_order", "1"}, {"clock_date_order", "2"}, {"clock_date_day_of_week", "0"},
                {"clock_date_day_of_week", "1"}, {"clock_date_month", "1"}, {"clock_date_year", "0"}, {"clock_date_year", "2"}};
        for (String[] format : formats)
            assertFalse(format[0] + " " + format[1], date.sameAs(draw("clock_date", true, "clock_date_color", CYAN, format[0], Integer.parseInt(format[1]))));
    }

    /** Draws as {@link #draw} does, in a zone where it is now hh:mm. */
    private Bitmap drawAt(int hour, int minute, Object... settings) throws InterruptedException {
        // not within a second of the next minute, which would come before the drawing
        while (System.currentTimeMillis() % 60_000 > 59_000) Thread.sleep(100);
        // Minutes of the day now in UTC are subtracted from the wanted time and wrapped into -720
        // to 719. Example: at 23:50 UTC (1430), wanting 10:50 (650) gives floorMod(-60, 1440) -
        // 720 = 660, which is GMT+11:00.
        int offset = Math.floorMod(hour * 60 + minute - (int) (System.currentTimeMillis() / 60_000 % 1440) + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        return draw(settings);
    }

    @Test
    public void eachPlaceOfTheTimeChangesTheClockInEveryFont() throws InterruptedException {
        for (int font = 1; font <= 5; font++) {
            // Each pair differs in exactly the named digit.
            assertFalse("minute ones, font " + font, drawAt(10, 50, "clock_font", font).sameAs(drawAt(10, 55, "clock_font", font)));
            assertFalse("minute tens, font " + font, drawAt(10, 55, "clock_font", font).sameAs(drawAt(10, 45, "clock_font", font)));
            assertFalse("hour tens, font " + font, drawAt(9, 5, "clock_font", font, "clock_time_style_24_hour", true)
                    .sameAs(drawAt(19, 5, "clock_font", font, "clock_time_style_24_hour", true)));
            // the 12-hour clock shows 03, the 24-hour one 15; before noon both show the same hour
            assertFalse("12/24 h, font " + font, drawAt(15, 5, "clock_font", font).sameAs(drawAt(15, 5, "clock_font", font, "clock_time_style_24_hour", true)));
            // At 09 both styles show the same hour, so the bitmaps must be identical.
            assertTrue(drawAt(9, 5, "clock_font", font).sameAs(drawAt(9, 5, "clock_font", font, "clock_time_style_24_hour", true)));
        }
    }

    @Test
    public void shadowIsOffsetAndBlurredAsSet() {
        // In this array index 7 holds the blur value and index 11 the direction, which the steps
        // below overwrite.
        Object[] sharp = {"clock_shadow", true, "clock_shadow_color", BLUE, "clock_shadow_opacity", 4, "clock_shadow_blur", 0,
                "clock_shadow_distance", 2, "clock_shadow_direction", 4};
        Bitmap down = draw(sharp);
        // Column 180 crosses the digits, so red and blue both occur in it.
        int x = 180;
        // Direction 4 at distance 2 moves the shadow 10 pixels down
        assertEquals(lowest(down, x, RED) + 10, lowest(down, x, BLUE));

        // Direction 0 moves it up: shadow above the face's top edge, none below its bottom
        sharp[11] = 0;
        Bitmap up = draw(sharp);
        int top = 0;
        while (up.getPixel(x, top) != RED) top++;
        assertEquals(BLUE, up.getPixel(x, top - 5));
        // With the shadow above, the pixel five rows below the face's bottom edge is fully
        // transparent.
        assertEquals(0, up.getPixel(x, lowest(up, x, RED) + 5));

        // Blur 4 is applied to the upward shadow, since the direction stays 0.
        sharp[7] = 4;
        Bitmap blurred = draw(sharp);
        int soft = 0;
        for (int y = 0; y < blurred.getHeight(); y++) {
            int alpha = Color.alpha(blurred.getPixel(x, y));
            // Pixels that are partly transparent belong to a soft edge; a sharp shadow leaves few
            // of them.
            if (alpha > 10 && alpha < 245) soft++;
        }
        assertTrue("blurred edge rows: " + soft, soft > 15);
        // With the shadow switched off, its colour appears nowhere.
        assertEquals(0, count(draw("clock_shadow", false, "clock_shadow_color", BLUE), BLUE));
    }
}

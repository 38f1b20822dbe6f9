package com.dalteno.widgetmetal02;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Each live wallpaper under its host: one test a wallpaper, each through the rules they share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpapersTest {

    private static void set(Object... settings) {
        SharedPreferences.Editor editor = Host.pref().edit();
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else if (settings[i + 1] instanceof String) editor.putString((String) settings[i], (String) settings[i + 1]);
            else editor.putInt((String) settings[i], (Integer) settings[i + 1]);
        }
        editor.commit();
    }

    /**
     * The rules the engines share: frames keep coming; a shorter keep-alive is taken up once the
     * settings timestamp moves; when it runs out the last frame carries "P A U S E D" and no
     * other follows, while the preview goes on; a touch resumes.
     */
    private static Wallpaper runsAndPausesAsSet(Class<? extends WallpaperService> service) throws Exception {
        set("ani_keep_alive", 3, "ani_show_paused", true);
        Wallpaper wallpaper = new Wallpaper(service, false), preview = new Wallpaper(service, true);
        assertTrue(wallpaper.run(2000) > 0);

        set("ani_keep_alive", 0);
        C.LiveWallpaperSettingsChanged();
        int previewFrames = preview.frames;
        wallpaper.run(12_000);
        assertTrue(wallpaper.paused());
        assertEquals(0, wallpaper.run(2000));
        assertFalse(preview.paused());
        assertTrue(preview.frames - previewFrames > 5);
        preview.engine.onVisibilityChanged(false);

        wallpaper.touch();
        assertTrue(wallpaper.run(1000) > 0);
        assertFalse(wallpaper.paused());
        return wallpaper;
    }

    /** How far, over 30 frames, the first row of this colour in the column moves. */
    private static int spread(Wallpaper wallpaper, int x, int color) {
        int low = Wallpaper.HEIGHT, high = 0;
        for (int i = 0; i < 30; i++) {
            wallpaper.run(40);
            int y = 0;
            while (y < Wallpaper.HEIGHT && wallpaper.bitmap.getPixel(x, y) != color) y++;
            low = Math.min(low, y);
            high = Math.max(high, y);
        }
        return high - low;
    }

    @Test
    public void anger() throws Exception {
        Wallpaper wallpaper = runsAndPausesAsSet(AniAnger.class);
        // the red base, the background on it, the rope and the hand
        for (int color : new int[]{Color.RED, 0xFF4A0000, 0xFFC8A165, 0xFFF0B090}) assertTrue(wallpaper.count(color) > 100);

        // a higher anger level makes the background jump and the hand shake farther
        set("ani_keep_alive", 4, "ani_anger_level", 0);
        C.LiveWallpaperSettingsChanged();
        int background = spread(wallpaper, Wallpaper.WIDTH / 4, 0xFF4A0000), hand = spread(wallpaper, Wallpaper.WIDTH / 2, 0xFFF0B090);
        set("ani_anger_level", 4);
        C.LiveWallpaperSettingsChanged();
        assertTrue(spread(wallpaper, Wallpaper.WIDTH / 4, 0xFF4A0000) > background);
        assertTrue(spread(wallpaper, Wallpaper.WIDTH / 2, 0xFFF0B090) > hand);
    }

    @Test
    public void angerKeepsFifteenFramesASecondWhenAFrameTakesNoTime() throws Exception {
        set("ani_keep_alive", 4);
        Wallpaper wallpaper = new Wallpaper(AniAnger.class, false);
        wallpaper.drawMillis = 0;
        long start = SystemClock.uptimeMillis();
        // one task at a time: a frame posted with no delay would not move the clock
        while (wallpaper.frames < 16) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);
    }

    @Test
    public void glitchLogo() throws Exception {
        Wallpaper wallpaper = runsAndPausesAsSet(AniGlitchLogo.class);
        assertTrue(wallpaper.count(0xFF263238) > 1000);
        assertTrue(wallpaper.count(Color.BLACK) > 1000);
    }

    @Test
    public void justice() throws Exception {
        Wallpaper wallpaper = runsAndPausesAsSet(AniJustice.class);
        assertTrue(wallpaper.count(0xFF212121) > 1000);
        assertTrue(wallpaper.count(0xFFBDBDBD) > 1000);
        // money falls: its notes show within a few seconds at the highest density
        set("ani_justice_money", 4);
        C.LiveWallpaperSettingsChanged();
        int notes = 0;
        for (int i = 0; i < 30 && notes == 0; i++) {
            wallpaper.run(100);
            notes = wallpaper.count(0xFF43A047);
        }
        assertTrue(notes > 0);
    }

    @Test
    public void lightning() throws Exception {
        // the dark chair, on a first frame: no bolt has lit it yet
        Wallpaper first = new Wallpaper(AniLightning.class, false);
        first.run(0);
        assertTrue(first.count(0xFF3E2723) > 500);
        first.engine.onVisibilityChanged(false);

        Wallpaper wallpaper = runsAndPausesAsSet(AniLightning.class);
        set("ani_lightning_frequency", 4);
        C.LiveWallpaperSettingsChanged();
        // a bolt: near-white pixels, which nothing else in the picture has
        int lit = 0;
        for (int i = 0; i < 100 && lit < 10; i++) {
            wallpaper.run(33);
            lit = wallpaper.count(pixel -> Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel))) > 200);
        }
        assertTrue(lit >= 10);
        wallpaper.engine.onVisibilityChanged(false);

        // with sparks off every hit lights the chair, not the first one alone: the glow shows
        // at full strength on the frame of a hit only
        set("ani_keep_alive", 4, "ani_lightning_sparks", 0);
        Wallpaper unsparked = new Wallpaper(AniLightning.class, false);
        int glows = 0;
        for (int i = 0; i < 3000 && glows < 2; i++) {
            unsparked.run(33);
            if (unsparked.count(0xFFFFF59D) > 500) glows++;
        }
        assertEquals(2, glows);
    }

    @Test
    public void magnetic() throws Exception {
        Wallpaper wallpaper = runsAndPausesAsSet(AniMagnetic.class);
        assertTrue(wallpaper.count(0xFF455A64) > 1000);
        // the dirt shows in the top half beside the grave
        int dirt = wallpaper.bitmap.getPixel(Wallpaper.WIDTH / 8, Wallpaper.HEIGHT / 4);
        assertTrue(Color.red(dirt) > Color.blue(dirt) + 10);
    }

    @Test
    public void master() throws Exception {
        Wallpaper wallpaper = runsAndPausesAsSet(AniMaster.class);
        assertTrue(wallpaper.count(0xFF3E2723) > 1000);
    }

    @Test
    public void nothingSpellsItsNameOneLetterAtATime() throws Exception {
        runsAndPausesAsSet(AniNothing.class);

        set("ani_keep_alive", 4, "ani_nothing_delay", 0, "ani_nothing_font_size", 1);
        C.LiveWallpaperSettingsChanged();
        Wallpaper wallpaper = new Wallpaper(AniNothing.class, false);
        wallpaper.run(100);
        int one = wallpaper.count(Color.WHITE);
        assertTrue(one > 0);
        wallpaper.run(500);
        int two = wallpaper.count(Color.WHITE);
        assertTrue(two > one);
        // after the seventh letter it starts over
        wallpaper.run(3000);
        assertEquals(one, wallpaper.count(Color.WHITE));

        set("ani_nothing_font_size", 4);
        C.LiveWallpaperSettingsChanged();
        wallpaper.touch();
        wallpaper.run(100);
        assertTrue(wallpaper.count(Color.WHITE) > one * 4);
    }

    @Test
    public void nothingShownWhilePausedWhenTheLabelIsOff() throws Exception {
        set("ani_keep_alive", 0, "ani_show_paused", false);
        Wallpaper wallpaper = new Wallpaper(AniNothing.class, false);
        wallpaper.run(11_000);
        assertEquals(0, wallpaper.run(3000));
        assertFalse(wallpaper.paused());
    }

    @Test
    public void reload() throws Exception {
        Wallpaper wallpaper = runsAndPausesAsSet(AniReload.class);
        // translucent flames rise over black
        int flames = 0;
        for (int y = 0; y < Wallpaper.HEIGHT; y += 4) {
            int pixel = wallpaper.bitmap.getPixel(Wallpaper.WIDTH / 2, y);
            if (Color.red(pixel) > Color.blue(pixel) + 40) flames++;
        }
        assertTrue(flames > 10);
        // and the top stays black above them
        assertEquals(Color.BLACK, wallpaper.bitmap.getPixel(Wallpaper.WIDTH / 2, 0));
    }

    /** The pink top layer's left edge, in a row above the bottom layer. */
    private static int topLayerLeft(Wallpaper wallpaper) {
        int y = Wallpaper.HEIGHT / 7;
        for (int x = 0; x < Wallpaper.WIDTH; x++) if (wallpaper.bitmap.getPixel(x, y) == 0xFFF06292) return x;
        return -1;
    }

    @Test
    public void screamingMovesItsLayersWithTheHomeScreenOffsets() throws Exception {
        Wallpaper wallpaper = new Wallpaper(AniScreaming.class, false);
        wallpaper.engine.onOffsetsChanged(0f, 0f, 0.25f, 0, 0, 0);
        int left = topLayerLeft(wallpaper);
        wallpaper.engine.onOffsetsChanged(1f, 0f, 0.25f, 0, 0, 0);
        int right = topLayerLeft(wallpaper);
        assertTrue(left >= 0);
        assertTrue(right > left);
        assertTrue(wallpaper.count(0xFF4DB6AC) > 1000);

        // less movement, once the timestamp moves
        set("ani_screaming_movement", 0);
        C.LiveWallpaperSettingsChanged();
        wallpaper.engine.onOffsetsChanged(1f, 0f, 0.25f, 0, 0, 0);
        int lessRight = topLayerLeft(wallpaper);
        assertTrue(lessRight < right);

        // the preview sweeps the offsets itself
        Wallpaper preview = new Wallpaper(AniScreaming.class, true);
        int first = topLayerLeft(preview);
        assertTrue(preview.run(1000) > 20);
        assertNotEquals(first, topLayerLeft(preview));
    }

    @Test
    public void selfieDestructShowsTheSavedSelfieElseItsDefault() throws Exception {
        Wallpaper wallpaper = runsAndPausesAsSet(AniSelfieDestruct.class);
        assertTrue(wallpaper.count(0xFF8E24AA) > 1000);

        Bitmap selfie = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        selfie.eraseColor(0xFF00C000);
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "processed_bitmap.jpg"))) {
            selfie.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        C.LiveWallpaperSettingsChanged();
        wallpaper.run(500);
        assertEquals(0, wallpaper.count(0xFF8E24AA));
        // the glitch bands shift and leave black gaps, but most of the frame is the selfie
        // half of the pixels counted, every second one each way
        assertTrue(wallpaper.count(pixel -> Color.green(pixel) > 150 && Color.red(pixel) < 60) > Wallpaper.WIDTH * Wallpaper.HEIGHT / 8);
    }

    @Test
    public void spinner() throws Exception {
        Wallpaper wallpaper = runsAndPausesAsSet(AniSpinner.class);
        assertTrue(wallpaper.count(Color.BLACK) > 1000);
        assertEquals(0, wallpaper.count(0xFF1B5E20));
        // theme 2 brings its own background
        set("ani_spinner_theme", 2);
        C.LiveWallpaperSettingsChanged();
        wallpaper.run(100);
        assertTrue(wallpaper.count(0xFF1B5E20) > 1000);
    }

    @Test
    public void textDestructDrawsTheUsersText() throws Exception {
        Wallpaper wallpaper = runsAndPausesAsSet(AniTextDestruct.class);
        assertTrue(wallpaper.count(0xFFFF0000) > 1000);

        set("ani_keep_alive", 4, "ani_text_destruct_destruction_level", 0, "ani_text_destruct_eroded_look", false,
                "ani_text_destruct_color_background", Color.BLUE, "ani_text_destruct_color_text", Color.WHITE,
                "ani_text_destruct_user_text", "I");
        C.LiveWallpaperSettingsChanged();
        wallpaper.touch();
        wallpaper.run(100);
        int narrow = wallpaper.count(Color.WHITE);
        assertTrue(wallpaper.count(Color.BLUE) > 1000);
        assertTrue(narrow > 0);
        set("ani_text_destruct_user_text", "WWW\nWWW");
        C.LiveWallpaperSettingsChanged();
        wallpaper.run(200);
        assertTrue(wallpaper.count(Color.WHITE) > narrow * 4);

        // text of low marks only, under 10 px tall, still glitches
        set("ani_text_destruct_destruction_level", 4, "ani_text_destruct_font_size", 0, "ani_text_destruct_user_text", "....");
        C.LiveWallpaperSettingsChanged();
        wallpaper.run(2000);
        assertTrue(wallpaper.count(Color.WHITE) > 0);
    }
}

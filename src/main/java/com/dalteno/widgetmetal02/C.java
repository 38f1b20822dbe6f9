package com.dalteno.widgetmetal02;

/**
 * Constants and process-wide values shared by the settings pages, the clock drawing and the live
 * wallpapers.
 */
class C {
    /**
     * Milliseconds a live wallpaper animates before it pauses, indexed by ani_keep_alive. Index 4
     * never pauses: the engines skip the check for it.
     */
    static final long[] KEEP_ALIVE_TIME = {10_000, 30_000, 60_000, 300_000, 0};

    /**
     * Depth colour of the 3D digits, indexed by clock_bevel_texture 1-15: a darker shade of each
     * bevel texture. Index 0 is not a texture.
     */
    static final int[] BEVEL_SHADE_COLOR = {
            0xFF303030,
            0xFF37474F, 0xFF4A1D06, 0xFF757575, 0xFF5F1A00, 0xFF7A6440,
            0xFF2E2E2E, 0xFF3A4A52, 0xFF6A1400, 0xFF3E2723, 0xFF4A2C10,
            0xFF2A1C12, 0xFF5D4A44, 0xFF0A2A6A, 0xFF263238, 0xFF2A1660};

    static final String[] TEST_DEVICES = {};

    /** Display size in pixels, saved by ActivityMain at start. */
    static int displayWidth, displayHeight;

    private static volatile long timeLiveWallpaperSettingsChanged = 0;

    /**
     * Marks that a live wallpaper setting changed. The engines compare the value with the one they
     * last configured from and reload their settings when it moved. It moves on every call, even
     * twice in the same millisecond.
     */
    static void LiveWallpaperSettingsChanged() {
        timeLiveWallpaperSettingsChanged = Math.max(System.currentTimeMillis(), timeLiveWallpaperSettingsChanged + 1);
    }

    static long getTimeLiveWallpaperSettingsChanged() {
        return timeLiveWallpaperSettingsChanged;
    }
}

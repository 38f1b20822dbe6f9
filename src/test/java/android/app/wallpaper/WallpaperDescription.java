// Host shim: Robolectric 4.18.1's WallpaperManager shadow names this API 36 class, which
// android-all 15 lacks; without it WallpaperManager cannot load.
package android.app.wallpaper;

public final class WallpaperDescription {
    public android.util.SparseArray<android.graphics.Rect> getCropHints() {
        return new android.util.SparseArray<>();
    }
}

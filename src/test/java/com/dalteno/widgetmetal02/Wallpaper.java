package com.dalteno.widgetmetal02;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import org.objenesis.ObjenesisStd;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * A live wallpaper engine on a surface, attached as the wallpaper host attaches it: created,
 * sized and made visible. Each frame is drawn into one bitmap; the texts of the latest frame and
 * the number of frames are kept.
 */
final class Wallpaper {
    static final int WIDTH = 270, HEIGHT = 480;
    final WallpaperService.Engine engine;
    final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    final List<String> texts = new ArrayList<>();
    int frames;
    /** How long the device takes to draw a frame. */
    long drawMillis = 4;

    Wallpaper(Class<? extends WallpaperService> service, boolean preview) throws Exception {
        engine = Robolectric.setupService(service).onCreateEngine();
        Object wrapper = new ObjenesisStd().newInstance(Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine", wrapper);
        BaseSurfaceHolder holder = mock(BaseSurfaceHolder.class);
        when(holder.lockHardwareCanvas()).thenAnswer(i -> {
            // a frame takes the device some time to draw; the engines wait only for the rest
            ShadowSystemClock.advanceBy(Duration.ofMillis(drawMillis));
            frames++;
            texts.clear();
            return new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                    super.drawText(text, x, y, paint);
                }
            };
        });
        when(holder.getSurfaceFrame()).thenReturn(new Rect(0, 0, WIDTH, HEIGHT));
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mSurfaceHolder", holder);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
    }

    /** Lets the given time pass and returns the frames drawn meanwhile. */
    int run(long millis) {
        int before = frames;
        Host.idle(millis);
        return frames - before;
    }

    void touch() {
        engine.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    boolean paused() {
        return texts.contains("P A U S E D");
    }

    /** Pixels of exactly this colour in the latest frame. */
    int count(int color) {
        return count(pixel -> pixel == color);
    }

    /** Pixels of the latest frame, every second one each way, that pass the test. */
    int count(IntPredicate test) {
        int n = 0;
        for (int y = 0; y < HEIGHT; y += 2)
            for (int x = 0; x < WIDTH; x += 2)
                if (test.test(bitmap.getPixel(x, y))) n++;
        return n;
    }
}

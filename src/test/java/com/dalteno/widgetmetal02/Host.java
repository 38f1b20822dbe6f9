package com.dalteno.widgetmetal02;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What the tests do as Android and the user would: start the app, let time pass, open a tab. */
final class Host {
    static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("metalwidget02_v2.9", Context.MODE_PRIVATE);
    }

    /** Starts ActivityMain through its launcher intent, as the home screen does. */
    static ActivityMain launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        idle(0);
        return activity;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** One event of a finger on the view. */
    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Opens the tab and returns its page. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(ActivityMain activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        idle(1000);
        return (T) activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /** The part of a 3D clock left of the minutes, which stays the same for the hour. */
    static Bitmap hours(Bitmap clock) {
        return Bitmap.createBitmap(clock, 0, 0, 300, clock.getHeight());
    }

    /** Waits for the preview, drawn off the main thread, to show a bitmap other than the given one. */
    static Bitmap awaitPreview(ActivityMain activity, Bitmap old) throws InterruptedException {
        ImageView preview = activity.findViewById(R.id.imageViewWidget);
        for (int i = 0; i < 1000; i++) {
            idle(0);
            if (preview.getDrawable() instanceof BitmapDrawable) {
                Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
                if (shown != old) return shown;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the preview was not redrawn");
    }
}

/*
 * Maps the ViewPager2 positions 0 to 3 to new instances of the clock, wallpaper, live wallpaper
 * and help fragments.
 */
package com.dalteno.widgetmetal02;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * The four pages of the main screen, in the order of ActivityMain's TAB_TEXT and TAB_ICON.
 */
public class ViewPager2Adapter extends FragmentStateAdapter {

    ViewPager2Adapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new FragmentClock();
            case 1:
                return new FragmentWallpaper();
            case 2:
                return new FragmentWallpaperLive();
            default:
                // Position 3, and any position outside 0 to 2, gives the help page.
                return new FragmentHelp();
        }
    }

    @Override
    public int getItemCount() {
        // Must match the number of pages createFragment builds.
        return 4;
    }
}

/*
 * Shows a grid of eight wallpaper thumbnails and passes the chosen one to the host activity.
 * onAttach keeps the context as an ActivityMain. onCreateView inflates the layout and binds each
 * ImageView to one drawable resource. Every touch handler ends in setWallpaper(resId,
 * onLockScreen), which hands the id to ActivityMain.setWallpaper. A tap passes false for
 * onLockScreen and a long press passes true, and the activity decides what that flag does.
 */
package com.dalteno.widgetmetal02;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Grid of wallpaper thumbnails. A tap sets the wallpaper on the home screen, and a long press
 * sets it on the lock screen as well.
 */
public class FragmentWallpaper extends Fragment
{
    Context context;
    ActivityMain activityMain;
    Resources resources;
    WallpaperManager wallpaperManager;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than ActivityMain, so this fragment can only be hosted there.
        activityMain = (ActivityMain)context;
        resources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        wallpaperManager = WallpaperManager.getInstance(activityMain);

        ImageView imageView;

        // Each block repeats one pattern: it looks up a thumbnail by id and binds a tap and a long
        // press to the same drawable. Adding a thumbnail means adding its id to the layout and a
        // matching block here.
        imageView = view.findViewById(R.id.imageViewWallpaper01);
        imageView.setOnClickListener(view1 -> setWallpaper(R.drawable.wallpaper_anger));
        imageView.setOnLongClickListener(v ->
        {
            setWallpaper(R.drawable.wallpaper_anger, true);
            // Returning true consumes the long press, so the tap listener does not also fire when
            // the finger lifts and the wallpaper is not set a second time with onLockScreen false.
            return true;
        });

        imageView = view.findViewById(R.id.imageViewWallpaper02);
        imageView.setOnClickListener(view1 -> setWallpaper(R.drawable.wallpaper_black));
        imageView.setOnLongClickListener(v ->
        {
            setWallpaper(R.drawable.wallpaper_black, true);
            return true;
        });

        imageView = view.findViewById(R.id.imageViewWallpaper03);
        imageView.setOnClickListener(view1 -> setWallpaper(R.drawable.wallpaper_reload));
        imageView.setOnLongClickListener(v ->
        {
            setWallpaper(R.drawable.wallpaper_reload, true);
            return true;
        });

        imageView = view.findViewById(R.id.imageViewWallpaper04);
        imageView.setOnClickListener(view1 -> setWallpaper(R.drawable.wallpaper_lightning));
        imageView.setOnLongClickListener(v ->
        {
            setWallpaper(R.drawable.wallpaper_lightning, true);
            return true;
        });

        imageView = view.findViewById(R.id.imageViewWallpaper05);
        imageView.setOnClickListener(view1 -> setWallpaper(R.drawable.wallpaper_master));
        imageView.setOnLongClickListener(v ->
        {
            setWallpaper(R.drawable.wallpaper_master, true);
            return true;
        });

        imageView = view.findViewById(R.id.imageViewWallpaper06);
        imageView.setOnClickListener(view1 -> setWallpaper(R.drawable.wallpaper_justice));
        imageView.setOnLongClickListener(v ->
        {
            setWallpaper(R.drawable.wallpaper_justice, true);
            return true;
        });

        imageView = view.findViewById(R.id.imageViewWallpaper07);
        imageView.setOnClickListener(view1 -> setWallpaper(R.drawable.wallpaper_skull_drawing));
        imageView.setOnLongClickListener(v ->
        {
            setWallpaper(R.drawable.wallpaper_skull_drawing, true);
            return true;
        });

        imageView = view.findViewById(R.id.imageViewWallpaper08);
        imageView.setOnClickListener(view1 -> setWallpaper(R.drawable.wallpaper_spinner_red_2));
        imageView.setOnLongClickListener(v ->
        {
            setWallpaper(R.drawable.wallpaper_spinner_red_2, true);
            return true;
        });

        return view;
    }

    private void setWallpaper(int resId)
    {
        setWallpaper(resId, false);
    }

    void setWallpaper(int resId, boolean onLockScreen)
    {
        // activityMain is assigned only in onAttach, and while it is null the request is skipped
        // rather than throwing.
        if(activityMain != null)
        {
            activityMain.setWallpaper(resId, onLockScreen);
        }
    }
}

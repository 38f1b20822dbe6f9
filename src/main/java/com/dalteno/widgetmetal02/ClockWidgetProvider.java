package com.dalteno.widgetmetal02;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The home-screen clock widget. Each update Android sends redraws every clock widget and keeps
 * them current.
 */
public class ClockWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        new ClockWidgetStarter(context).run();
    }
}

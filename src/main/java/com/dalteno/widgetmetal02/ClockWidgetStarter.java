package com.dalteno.widgetmetal02;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Creates or repairs the clock widgets: each shows ClockWidgetDraw's image of the current time and
 * opens what clock_tap_action names on a tap. It then looks every POLL_TIME at the clock and at
 * clock_update_now, and redraws when the minute turned or the flag is raised, for as long as
 * widgets exist. Only the latest starter keeps looking.
 */
class ClockWidgetStarter implements Runnable {
    private static final long POLL_TIME = 1000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static ClockWidgetStarter current;

    private final Context context;
    private final SharedPreferences pref;
    private final AppWidgetManager appWidgetManager;
    private final ComponentName clockWidgetProviderClass;
    /** -1 matches no minute, so the first run draws at once. */
    private int drawnMinute = -1;

    ClockWidgetStarter(Context context) {
        this.context = context.getApplicationContext();
        pref = this.context.getSharedPreferences("metalwidget02_v2.9", Context.MODE_PRIVATE);
        appWidgetManager = AppWidgetManager.getInstance(this.context);
        clockWidgetProviderClass = new ComponentName(this.context, ClockWidgetProvider.class);
    }

    @Override
    public void run() {
        handler.removeCallbacks(current);
        current = this;

        int[] ids = appWidgetManager.getAppWidgetIds(clockWidgetProviderClass);
        if (ids.length == 0) return;

        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        if (minute != drawnMinute || pref.getBoolean("clock_update_now", false)) {
            pref.edit().putBoolean("clock_update_now", false).apply();
            drawnMinute = minute;
            appWidgetManager.updateAppWidget(ids, makeViews());
        }
        handler.postDelayed(this, POLL_TIME);
    }

    private RemoteViews makeViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        views.setImageViewBitmap(R.id.imageViewClock, new ClockWidgetDraw(context).draw());

        // Tap action codes: 0 none, 1 open the app (the default), 2 the alarms. The host reapplies
        // the views to the widget it shows, so none must clear an earlier tap.
        Intent intent = null;
        switch (pref.getInt("clock_tap_action", 1)) {
            case 1:
                intent = new Intent(context, ActivityMain.class);
                break;
            case 2:
                intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                break;
        }
        views.setOnClickPendingIntent(R.id.imageViewClock, intent == null ? null : PendingIntent.getActivity(context, 0,
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}

package com.dalteno.widgetmetal02;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Called by the launcher once it has pinned the clock widget that the install button asked for,
 * so the new widget shows the clock at once.
 */
public class ClockWidgetPinnedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new ClockWidgetStarter(context).run();
    }
}

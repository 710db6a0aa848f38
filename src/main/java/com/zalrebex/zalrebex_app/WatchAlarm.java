package com.zalrebex.zalrebex_app;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import unnamed.AppState;
import unnamed.WatchScheduler;

public final class WatchAlarm extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        final AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am != null) {
            am.cancel(WatchScheduler.alarmIntent(ctx));
        }
        // A start with no action sets the next alarm and checks the heartbeat. With no UI attached
        // the service promotes itself, so it may be started in the foreground.
        final Intent start = new Intent(ctx, MessageWatchService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppState.uiAttached) {
            ctx.startForegroundService(start);
        } else {
            ctx.startService(start);
        }
    }
}

package com.zalrebex.zalrebex_app;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.WatchScheduler;

public final class WatchAlarm extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent i) {
        int code = MessageWatchService.DEFAULT_CODE;
        final AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am != null) {
            // The alarm only cancels its own pending intent. Nothing here starts the service.
            am.cancel(WatchScheduler.alarmIntent(ctx));
        }
    }
}

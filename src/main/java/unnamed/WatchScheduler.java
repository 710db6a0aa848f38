package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zalrebex_app.MessageWatchService;
import com.zalrebex.zalrebex_app.WatchAlarm;

public final class WatchScheduler {
    /** The keep-alive broadcast to WatchAlarm; the same intent serves to set and to cancel it. */
    public static PendingIntent alarmIntent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, MessageWatchService.DEFAULT_CODE,
                new Intent(ctx, WatchAlarm.class), PendingIntent.FLAG_IMMUTABLE);
    }
}

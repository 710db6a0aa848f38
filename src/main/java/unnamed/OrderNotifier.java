/*
 * Posts the fixed-id ongoing notice for an order in service on the tide_push channel. Its
 * chronometer counts up from when, and a tap opens MainActivity carrying the payload.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import chat.wenjiao.yibo2.R;
import com.zalrebex.zalrebex_app.MainActivity;

public final class OrderNotifier {
    /** The ongoing notification 71001 of an order in service, counting from {@code when}. */
    public static void showOngoing(Context ctx, int refId, String title, String text, long when, String payload) {
        Intent open = new Intent(ctx, MainActivity.class);
        // SINGLE_TOP makes a MainActivity already on top receive the tap through onNewIntent,
        // which also shows the payload.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("notice_payload", payload);
        // Request code 71001 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // payload extra.
        PendingIntent pi = PendingIntent.getActivity(ctx, 71001, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Notification channels exist only from Android O, so older releases get the builder
        // without a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, "tide_push") : new Notification.Builder(ctx);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(when)
                .setUsesChronometer(true)
                .setOngoing(true)
                .setContentIntent(pi);
        // Reusing id 71001 replaces any earlier ongoing order notice instead of stacking a second
        // one.
        ctx.getSystemService(NotificationManager.class).notify(71001, builder.build());
    }
}

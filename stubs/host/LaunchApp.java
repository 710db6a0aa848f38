/*
 * The start command (see the README): runs the app under Robolectric against ChatBackend. It does
 * Android's part and nothing more: it saves what the login screen would, starts the UI, hands each
 * intent that the app starts to MessageWatchService, taps a banner and sends tide.stop.
 */
package com.zalrebex.zalrebex_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ServiceController<MessageWatchService> service;
    private int startId;

    @Test
    public void run() throws Exception {
        try (ChatBackend backend = new ChatBackend()) {
            app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.auth_token", "demo-token").commit();
            app.getSharedPreferences("tide_live", 0).edit().putString("api_base", backend.baseUrl()).commit();
            ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
            // Android delivers service starts by itself, but Robolectric only records them, so
            // they reach the service at these calls alone.
            deliverServiceStarts();
            ui.pause();
            deliverServiceStarts();
            backend.awaitSocket();
            System.out.println("chat server " + backend.baseUrl() + " got " + backend.takeRequest().getPath());

            String shown = describeNotifications();
            for (String event : Files.readAllLines(Path.of(System.getProperty("events", "stubs/host/events.jsonl")))) {
                if (event.isBlank()) continue;
                backend.send(event);
                String before = shown;
                for (int i = 0; i < 50 && shown.equals(before); i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                    shown = describeNotifications();
                }
                System.out.println("event " + event + "\nnotifications shown:\n" + shown);
            }

            for (StatusBarNotification banner : notifications.getActiveNotifications()) {
                if (!banner.getNotification().getChannelId().equals("tide_banner")) continue;
                ui.newIntent(shadowOf(banner.getNotification().contentIntent).getSavedIntent()).resume();
                deliverServiceStarts();
                System.out.println("tapped " + banner.getId() + "; MainActivity shows: "
                        + ((TextView) shadowOf(ui.get()).getContentView()).getText());
                break;
            }
            service.withIntent(new Intent("tide.stop")).startCommand(0, ++startId);
            System.out.println("tide.stop: service stopped " + shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }

    /** As Android would: each start that the app asked for reaches MessageWatchService. */
    private void deliverServiceStarts() {
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(MessageWatchService.class, start).create();
            service.withIntent(start).startCommand(0, ++startId);
        }
    }

    private String describeNotifications() {
        StringBuilder lines = new StringBuilder();
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            Notification n = shown.getNotification();
            boolean foreground = shown.getId() == shadowOf(service.get()).getLastForegroundNotificationId();
            lines.append("  ").append(shown.getId()).append(foreground ? " (foreground)" : "")
                    .append(" [").append(n.getChannelId()).append("] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return lines.toString();
    }
}

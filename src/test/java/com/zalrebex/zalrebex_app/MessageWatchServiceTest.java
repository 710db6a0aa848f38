/*
 * Robolectric tests of MessageWatchService, run against the local ChatBackend or a MockWebServer.
 * Each test builds the service through createService with a stored token and API base. It then
 * drives onStartCommand, checkHeartbeat, handleMessage or scheduleReconnect directly. Afterwards
 * it checks the socket, generation counter, alarm, notifications and wake lock the service leaves
 * behind. Socket work happens on other threads, so results posted through mainHandler only arrive
 * while await idles the main looper.
 */
package com.zalrebex.zalrebex_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.AppState;
import unnamed.ResponseCallback;
import unnamed.WatchScheduler;
import unnamed.WebSocketConnection;

@RunWith(RobolectricTestRunner.class)
public class MessageWatchServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ChatBackend backend;
    private ServiceController<MessageWatchService> controller;
    private MessageWatchService service;

    @Before
    public void startBackend() throws IOException {
        backend = new ChatBackend();
    }

    @After
    public void stopAll() throws IOException {
        // The controller is null when a test already destroyed the service itself, so destroy is
        // not called twice.
        if (controller != null) controller.destroy();
        backend.close();
        AppState.uiAttached = false;
        AppState.messageSink = null;
    }

    /** The service as Android creates it, with what the login screen would have saved. */
    private void createService(String token, String apiBase) {
        // A null token leaves the key unset, and the service then opens no socket.
        if (token != null) {
            app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.auth_token", token).commit();
        }
        // Stored even when null; the service reads its API base from the tide_live preferences.
        app.getSharedPreferences("tide_live", 0).edit().putString("api_base", apiBase).commit();
        controller = Robolectric.buildService(MessageWatchService.class).create();
        service = controller.get();
    }

    /** Starts the service with no action and returns the server's side of the socket it opens. */
    private WebSocket startConnected() throws InterruptedException {
        createService("tok", backend.baseUrl());
        service.onStartCommand(new Intent(), 0, 1);
        WebSocket serverSide = backend.awaitSocket();
        assertNotNull(serverSide);
        return serverSide;
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms sleeps give the 5 s limit, and the final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startConnectsWithTheTokenAndPingsAFreshSocket() throws Exception {
        createService("tok", backend.baseUrl());
        // START_STICKY asks Android to restart the service after the process is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        // The token travels as a query parameter on the upgrade request's path.
        assertEquals("/api/v1/ws?token=tok", backend.takeRequest().getPath());

        // Backdating both stamps 30 s draws a ping. The 50 s in
        // staleSocketIsReplacedAndItsCallCancelled draws a new connection instead.
        long stale = System.currentTimeMillis() - 30_000;
        service.lastActivityAt = stale;
        service.lastConnectedAt = stale;
        service.checkHeartbeat();
        assertEquals("{\"type\":\"ping\"}", backend.received.poll(5, TimeUnit.SECONDS));
        // The backend answers with a pong, and its arrival moves lastActivityAt forward through
        // SocketListener.onMessage.
        await(() -> service.lastActivityAt > stale);
    }

    @Test
    public void httpsBaseSpeaksTlsAndNoTokenConnectsNothing() throws Exception {
        // A bare ServerSocket is enough here, since the test only reads the first byte the client
        // writes.
        try (ServerSocket tls = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            createService(null, "https://127.0.0.1:" + tls.getLocalPort());
            service.onStartCommand(new Intent(), 0, 1);
            // Without a token nothing connects, and the generation stays at 0.
            assertNull(service.socket);
            assertEquals(0, service.connectionGeneration);

            app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.auth_token", "tok").commit();
            // connect reads the token again, so storing it after creation is enough.
            service.connect();
            tls.setSoTimeout(5000);
            try (Socket client = tls.accept()) {
                assertEquals(0x16, client.getInputStream().read()); // a TLS handshake record
            }
        }
    }

    @Test
    public void staleSocketIsReplacedAndItsCallCancelled() throws Exception {
        startConnected();
        WebSocketConnection old = service.socket;
        int generation = service.connectionGeneration;
        // 50 s of silence makes checkHeartbeat drop the socket and connect again, which raises the
        // generation by exactly one.
        service.lastActivityAt = System.currentTimeMillis() - 50_000;
        service.lastConnectedAt = service.lastActivityAt;
        service.checkHeartbeat();
        assertEquals(generation + 1, service.connectionGeneration);
        assertNotSame(old, service.socket);
        assertNotNull(backend.awaitSocket());
        // The old call is cancelled and marked failed; because its generation is out of date, its
        // failure schedules no reconnect.
        await(() -> old.failed);
        assertNull(service.reconnectTask);
    }

    @Test
    public void serverCloseReconnectsAfterOneSecondAndTheOpenResetsRetries() throws Exception {
        // The server side closes normally with code 1000, which reaches SocketListener.onClosed.
        startConnected().close(1000, "bye");
        await(() -> service.reconnectTask != null);
        // The first retry counts 1 and waits 1 s; idling 999 ms and then 1 ms pins that delay to
        // the millisecond.
        assertEquals(1, service.retryCount);
        int generation = service.connectionGeneration;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(generation, service.connectionGeneration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(generation + 1, service.connectionGeneration);
        assertNotNull(backend.awaitSocket());
        // onOpen of the replacement socket resets retryCount to 0.
        await(() -> service.retryCount == 0);
    }

    @Test
    public void upgradeAnsweredWith200FailsTheSocketAndSchedulesAReconnect() throws Exception {
        try (MockWebServer plain = new MockWebServer()) {
            // A plain 200 with a body instead of a 101 upgrade makes the handshake check throw.
            // The connection is then marked failed and a reconnect is scheduled.
            plain.enqueue(new MockResponse().setBody("not a socket"));
            createService("tok", plain.url("/").toString());
            service.onStartCommand(new Intent(), 0, 1);
            WebSocketConnection socket = service.socket;
            await(() -> socket.failed && service.reconnectTask != null);
        }
    }

    @Test
    public void requestWithAuthSendsTheTokenAndAnswersOnTheMainThread() throws Exception {
        // No stored token or base is needed, because requestWithAuth takes the URL and token as
        // arguments.
        createService(null, null);
        List<String> results = new ArrayList<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int code, String body) {
                // Each result records whether it ran on the main looper, which CallHandler kind 4
                // ensures by posting to mainHandler.
                results.add(code + " " + body + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onFailure(Exception error) {
                results.add("failed " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        String url;
        try (MockWebServer web = new MockWebServer()) {
            web.enqueue(new MockResponse().setResponseCode(201).setBody("done"));
            url = web.url("/api/v1/me").toString();
            service.requestWithAuth(url, "tok", callback);
            // The token is sent as a Bearer Authorization header.
            assertEquals("Bearer tok", web.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
            await(() -> results.size() == 1);
        }
        // The MockWebServer is closed by now, so this second call fails, and onFailure also runs
        // on the main thread.
        service.requestWithAuth(url, "tok", callback);
        await(() -> results.size() == 2);
        assertEquals(List.of("201 done true", "failed true"), results);
    }

    @Test
    public void startSetsTheAlarmAndANullIntentPromotes() {
        createService(null, null);
        // With exact alarms allowed, the alarm is exact, with window length 0, and is due 15 s
        // after the start.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long now = System.currentTimeMillis();
        // A null intent, which Android passes when it restarts a sticky service, puts the service
        // in the foreground under notification 42.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The trigger time must fall between 15 s after the time taken before the call and 15 s
        // after the time taken after it.
        assertTrue(alarm.triggerAtTime >= now + 15_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 15_000);
        // alarmIntent rebuilds the PendingIntent the service set, which is also the one used to
        // cancel the alarm.
        assertEquals(WatchScheduler.alarmIntent(app), alarm.operation);
        assertEquals(0, alarm.getWindowLengthMs());
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AppState.uiAttached = true;
        service.onStartCommand(new Intent(), 0, 1);
        // Without the exact-alarm permission, the alarm gets a nonzero window instead of an exact
        // time.
        assertNotEquals(0, shadowOf(alarms).getNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void promoteDemoteAndStop() throws Exception {
        startConnected();
        // tide.promote shows foreground notification 42 on the tide_watch channel and takes the
        // wake lock.
        service.onStartCommand(new Intent("tide.promote"), 0, 1);
        Notification foreground = shadowOf(notifications).getNotification(42);
        assertEquals("tide_watch", foreground.getChannelId());
        PowerManager.WakeLock lock = service.wakeLock;
        assertTrue(lock.isHeld());

        AppState.uiAttached = true;
        service.onStartCommand(new Intent("tide.demote"), 0, 1);
        // Demoting with the UI attached removes notification 42.
        assertNull(shadowOf(notifications).getNotification(42));

        // tide.stop returns START_NOT_STICKY so Android does not restart the service. It also
        // closes the socket with code 1000, cancels the alarm, releases the lock and stops the
        // service.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent("tide.stop"), 0, 1));
        await(() -> backend.received.contains("close 1000"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void alarmBroadcastStartsTheServiceWhichSetsTheAlarmAgain() {
        // WatchAlarm starts the service with no action, the same as a plain start, so the alarm is
        // set again for the next round.
        new WatchAlarm().onReceive(app, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        assertNull(start.getAction());
        // The service is built with the broadcast's own intent, so the start command sees exactly
        // what the alarm sent.
        controller = Robolectric.buildService(MessageWatchService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void destroyStopsTheTickCancelsTheCallAndReleasesTheLock() throws Exception {
        startConnected();
        WebSocketConnection socket = service.socket;
        PowerManager.WakeLock lock = service.wakeLock;
        controller.destroy();
        controller = null;
        // Destroying the service shuts down the heartbeat scheduler, releases the lock and cancels
        // the call. The cancelled socket fails without scheduling a reconnect.
        assertTrue(service.scheduler.isShutdown());
        assertFalse(lock.isHeld());
        await(() -> socket.failed);
        assertNull(service.reconnectTask);
    }

    @Test
    public void reconnectBacksOffAndDropsStaleGenerations() {
        createService(null, null);
        int generation = service.connectionGeneration;
        // A generation behind the current one is stale and schedules nothing.
        MessageWatchService.scheduleReconnect(service, generation - 1);
        assertNull(service.reconnectTask);
        // Delays double from 1 s and are capped at 15 s: 1, 2, 4, 8, then 15 instead of 16, and 15
        // again.
        for (int seconds : new int[] {1, 2, 4, 8, 15, 15}) {
            MessageWatchService.scheduleReconnect(service, generation);
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            // Each delay is the main looper's next task time minus uptime, the clock that Handler
            // delays use.
            assertEquals(seconds * 1000L, next.toMillis() - SystemClock.uptimeMillis());
        }
    }

    @Test
    public void eventsBecomeBannersAndTheOngoingOrder() {
        createService(null, null);
        String[][] events = { // event, notification id, then title, text and payload; none when shown nothing
            {"{'type':'dm','from_id':5,'nickname':'Ann','preview':'hi','message_id':11}", "11", "Ann", "hi", "dm|5|Ann"},
            {"{'type':'dm','from_id':6,'nickname':' '}", "6", "新消息", "新消息", "dm|6|新消息"},
            {"{'type':'group','group_id':7,'message_id':3}", "3", "售后群", "新消息", "group|7|售后群"},
            {"{'type':'group','group_id':8,'name':'G','preview':'p'}", "100000008", "G", "p", "group|8|G"},
            {"{'type':'notice','id':4,'kind':'order','ref_id':9,'body':'b'}", "200000004", "通知", "b", "n|order|9|通知"},
            {"{'type':'notice','id':5,'kind':'order','ref_id':9,'title':'服务已开始'}", "71001", "服务中", "服务进行中", "order|9"},
            {"{'type':'dm','from_id':0,'message_id':21}", "21"},
            {"{'type':'group','group_id':0,'message_id':22}", "22"},
            {"{'type':'notice','id':23,'kind':'message','title':'x'}", "200000023"},
            {"{'type':'dm','from_id':6,'message_id':2}", "2", "新消息", "新消息", "dm|6|新消息"},
        };
        // Notification ids follow from each row. A dm uses its message_id, or its from_id (6) when
        // the message_id is absent. A group uses its message_id, or 100000000 plus the group_id
        // (100000008). A notice uses 200000000 plus its id. An order start uses the fixed 71001.
        for (String[] event : events) {
            service.handleMessage(event[0]);
            Notification shown = shadowOf(notifications).getNotification(Integer.parseInt(event[1]));
            if (event.length == 2) {
                assertNull(event[0], shown);
                continue;
            }
            assertEquals(event[2], shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(event[3], shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(event[4], shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("notice_payload"));
        }
        Notification ongoing = shadowOf(notifications).getNotification(71001);
        assertEquals("tide_push", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        SharedPreferences live = app.getSharedPreferences("tide_live", 0);
        // seen_msg holds the largest message_id handled, 22, not the last one, 2, and it counts
        // rows that showed nothing; seen_notice likewise holds 23.
        assertEquals(22, live.getLong("seen_msg", 0));
        assertEquals(23, live.getLong("seen_notice", 0));

        // Each start notice reposts 71001, and each of these finishing titles removes it again.
        for (String finished : new String[] {"陪玩已完成服务", "订单已取消", "订单已完成", "订单已部分免单", "订单已自动完成", "订单已免单"}) {
            service.handleMessage("{'type':'notice','id':6,'kind':'order','ref_id':9,'title':'服务已开始'}");
            service.handleMessage("{'type':'notice','id':7,'kind':'order','title':'" + finished + "'}");
            assertNull(finished, shadowOf(notifications).getNotification(71001));
        }
    }

    @Test
    public void sinkGetsRawTextOnTheMainThreadAndAnAttachedForegroundUiGetsNoBanner() {
        createService(null, null);
        List<String> texts = new ArrayList<>();
        // A method reference collecting the texts serves as the sink.
        AppState.messageSink = texts::add;
        AppState.uiAttached = true;
        service.handleMessage("{\"type\":\"pong\"}");
        service.handleMessage("not json");
        String dm = "{\"type\":\"dm\",\"from_id\":5,\"message_id\":31}";
        service.handleMessage(dm);
        // Delivery is posted, so nothing arrives until the main looper idles.
        assertTrue(texts.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Only the dm reaches the sink; the pong and the text that is not JSON are not forwarded.
        assertEquals(List.of(dm), texts);
        // With the UI attached, the dm shows no banner but is still recorded as seen.
        assertNull(shadowOf(notifications).getNotification(31));
        assertEquals(31, app.getSharedPreferences("tide_live", 0).getLong("seen_msg", 0));
    }
}

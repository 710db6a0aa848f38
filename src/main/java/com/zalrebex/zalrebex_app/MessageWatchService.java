/*
 * Keeps one WebSocket to the server alive from a background service and turns pushed JSON frames
 * into system notifications. onStartCommand handles the stop, promote and demote actions, re-arms
 * a 15-second wake-up alarm and calls checkHeartbeat, which either queues a ping on a recently
 * active socket or calls connect to replace it. connect builds the socket URL from stored
 * preferences and bumps connectionGeneration, so scheduleReconnect calls that carry an older
 * generation do nothing. handleMessage forwards each non-pong frame to the in-app sink, records
 * the highest ids seen, and posts a banner unless the process is in the foreground. running,
 * socket, the wake lock and the generation are shared by all these paths.
 */
package com.zalrebex.zalrebex_app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import chat.wenjiao.yibo2.R;

import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.AppState;
import unnamed.Bytes;
import unnamed.BytesFactory;
import unnamed.CallHandler;
import unnamed.CollectionUtil;
import unnamed.DelayedTask;
import unnamed.Equality;
import unnamed.Errors;
import unnamed.HttpCall;
import unnamed.HttpClient;
import unnamed.HttpClientBuilder;
import unnamed.HttpProtocol;
import unnamed.HttpRequest;
import unnamed.ListenerFactory;
import unnamed.MessageSink;
import unnamed.OrderNotifier;
import unnamed.OutgoingMessage;
import unnamed.PostedTask;
import unnamed.RequestBuilder;
import unnamed.ResponseCallback;
import unnamed.SocketListener;
import unnamed.TextJoin;
import unnamed.Texts;
import unnamed.TimeUtil;
import unnamed.WatchScheduler;
import unnamed.WatchThreadFactory;
import unnamed.WatchTick;
import unnamed.WebSocketConnection;

public final class MessageWatchService extends Service {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Gate read by connect, checkHeartbeat and scheduleReconnect; the stop action and onDestroy
     * clear it, and every other start command sets it again.
     */
    public boolean running = true;
    /**
     * Current connection; callers copy it into a local before use because connect and the teardown
     * paths can replace it between steps.
     */
    public WebSocketConnection socket;
    /**
     * Backoff exponent for scheduleReconnect, kept in the range 0 to 4.
     */
    public int retryCount = 0;
    /**
     * Pending reconnect runnable on mainHandler, kept so cancelReconnect can remove it before
     * another is posted.
     */
    public DelayedTask reconnectTask;
    /**
     * Partial wake lock; acquireWakeLock reuses it while held, and the stop and destroy paths
     * release and clear it.
     */
    public PowerManager.WakeLock wakeLock;

    // ws / http 双通道
    public final HttpClient webSocketClient;
    public final HttpClient httpClient;

    // 15s 检查心跳/休眠检测
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
        new WatchThreadFactory(0));
    public static final int DEFAULT_CODE = 0;

    /**
     * Incremented on every connect, stop and destroy; a reconnect request whose generation differs
     * from this value is dropped, so a reconnect asked for on behalf of a replaced or closed
     * socket has no effect.
     */
    public volatile int connectionGeneration = 0;
    /**
     * Wall-clock milliseconds; checkHeartbeat treats the socket as live only if the later of the
     * two is under 45 seconds old, and connect resets both to the moment a connection starts.
     */
    public volatile long lastConnectedAt = 0L;
    public volatile long lastActivityAt = 0L;

    private static final String WAKE_TAG = "tide:messages";

    /**
     * Builds two separate clients: the socket client with a zero read timeout and retry on
     * connection failure, and the HTTP client with a 20-second overall call timeout, which
     * requestWithAuth uses.
     */
    public MessageWatchService() {
        HttpClientBuilder wsBuilder = new HttpClientBuilder();
        wsBuilder.readTimeout = TimeUtil.durationMillis(0L, TimeUnit.MILLISECONDS);
        wsBuilder.retryOnConnectionFailure = true;
        webSocketClient = new HttpClient(wsBuilder);
        HttpClientBuilder httpBuilder = new HttpClientBuilder();
        httpBuilder.callTimeout = TimeUtil.durationMillis(20L, TimeUnit.SECONDS);
        httpClient = new HttpClient(httpBuilder);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Not bindable; callers reach the service only through start intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // 15s 检查心跳/休眠检测
        scheduler.scheduleWithFixedDelay(new WatchTick(this, 0), 15, 15, TimeUnit.SECONDS);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system delivers when it restarts a sticky service, maps to the
        // empty action, so none of the cases match.
        final String action = intent != null ? intent.getAction() : null;
        switch (action != null ? action : "") {
            // Full teardown: bumping the generation makes any later reconnect request for the
            // closing socket a no-op, and returning here skips the alarm re-arm below, so the
            // service does not schedule another wake-up.
            case "tide.stop": {
                running = false;
                cancelReconnect();
                AlarmManager am = getSystemService(AlarmManager.class);
                if (am != null) am.cancel(WatchScheduler.alarmIntent(this));
                connectionGeneration++;
                WebSocketConnection ws = socket;
                // Close code 1000 asks for a normal close, whereas onDestroy cancels the
                // underlying call outright.
                if (ws != null) ws.close(1000, null);
                socket = null;
                try {
                    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                } catch (Exception e) {
                }
                wakeLock = null;
                try {
                    stopForeground(true);
                    NotificationManager nm = getSystemService(NotificationManager.class);
                    nm.cancel(42);
                } catch (Exception e) {
                }
                stopSelf();
                return START_NOT_STICKY;
            }

            // Promote and demote break out of the switch instead of returning, so they still
            // re-arm the alarm and run a heartbeat check.
            case "tide.promote": {
                promoteToForeground();
                break;
            }

            case "tide.demote": {
                // Leaving the foreground state and cancelling id 42 removes the persistent
                // notification that promoteToForeground posts under the same id.
                try {
                    stopForeground(true);
                    NotificationManager nm = getSystemService(NotificationManager.class);
                    nm.cancel(42);
                } catch (Exception e) {
                }
                break;
            }
        }

        // Restart with no intent: with no UI attached the service puts itself back in the
        // foreground before continuing.
        if (intent == null) {
            if (!AppState.uiAttached) promoteToForeground();
        }

        // Any start command other than stop re-enables work, even after an earlier stop.
        running = true;
        AlarmManager alarmManager = getSystemService(AlarmManager.class);
        if (alarmManager != null) {
            // One-shot alarm 15 seconds ahead that may fire while the device is idle; every
            // non-stop start command re-arms it.
            final long triggerAt = System.currentTimeMillis() + 15000L;
            PendingIntent wakeIntent = WatchScheduler.alarmIntent(this);
            try {
                // From Android 12 exact alarms need permission; without it the inexact
                // idle-allowed call is used, and the catch falls back to that same call if the
                // exact one throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, wakeIntent);
                }else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, wakeIntent);
                }
            } catch (Exception e) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, wakeIntent);
            }
        }

        checkHeartbeat();
        // START_STICKY asks the system to recreate the service after it is killed, which arrives
        // as the null intent handled above.
        return START_STICKY;
    }

    // 重连延迟按 1、2、4、8、15 秒退避
    public static final void scheduleReconnect(MessageWatchService service, int generation) {
        // Acts only while running and only for the current generation. The delay is 1 second for
        // attempt 0, otherwise 1 << attempts capped at 15; since retryCount never exceeds 4, the
        // largest shift is 1 << 4 = 16, which the cap trims to 15, and every attempt after that
        // also waits 15 seconds.
        if (service.running && generation == service.connectionGeneration) {
            // Removing any queued task first keeps at most one reconnect pending.
            service.cancelReconnect();
            int attempts = service.retryCount;
            int delaySeconds;
            if (attempts == 0) {
                delaySeconds = 1;
            } else {
                delaySeconds = 1 << attempts;
                if (delaySeconds > 15) {
                    delaySeconds = 15;
                }
            }
            int next = attempts + 1;
            service.retryCount = next > 4 ? 4 : next;
            // Storing the task lets cancelReconnect, called from connect and both teardown paths,
            // remove it before it fires.
            DelayedTask task = service.reconnectTask = new DelayedTask(generation, 7, service);
            service.mainHandler.postDelayed(task, delaySeconds * 1000L);
        }
    }

    /**
     * Starts or refreshes the foreground notification, then takes the wake lock; a failing
     * startForeground is swallowed, so the wake lock is still taken. On Android 14 and later the
     * remote-messaging service type is passed with the notification.
     */
    public final void promoteToForeground() {
        try {
            Notification n = buildForegroundNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(42, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(42, n);
            }
        } catch (Exception e) {
        }
        acquireWakeLock();
    }

    public final void cancelReconnect() {
        if (reconnectTask != null) mainHandler.removeCallbacks(reconnectTask);
        reconnectTask = null;
    }

    /**
     * The lock has no timeout, and because it is not reference-counted a single release frees it
     * however many times acquire ran.
     */
    public final void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_TAG);
        lock.setReferenceCounted(false);
        lock.acquire();
        wakeLock = lock;
    }

    @Override
    public final void onDestroy() {
        running = false;
        scheduler.shutdownNow();
        cancelReconnect();
        connectionGeneration++;
        WebSocketConnection ws = socket;
        if (ws != null) ws.call.cancel();
        socket = null;
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
        }
        wakeLock = null;
        super.onDestroy();
    }

    public final void checkHeartbeat(){
        // Does nothing after a stop action or destroy.
        if (!running) return;

        // While no UI is attached the service keeps itself in the foreground; the wake lock check
        // repeats the one promoteToForeground already makes.
        if (!AppState.uiAttached) {
            promoteToForeground();
            if (wakeLock == null || !wakeLock.isHeld()) acquireWakeLock();
        }

        WebSocketConnection ws = socket;
        if (ws != null) {
            // Freshness uses the later of last activity and connection start: with last at 10,000
            // ms and now at 50,000 ms the gap is 40 s, under 45 s, so a ping is sent; at 60,000 ms
            // the gap is 50 s and the socket is replaced.
            final long last = Math.max(lastActivityAt, lastConnectedAt);
            final boolean fresh = last != 0L && (System.currentTimeMillis() - last) < 45_000L;
            if (fresh) {
                final String ping = "{\"type\":\"ping\"}";
                final Bytes bytes = BytesFactory.encodeUtf8(ping);
                // Holding the connection's monitor keeps the state check, the size update and the
                // enqueue together.
                synchronized (ws) {
                    // A failed or closing connection cannot take the ping, so control drops to
                    // connect below to replace it.
                    if (!ws.failed && !ws.enqueuedClose) {
                        long queued = ws.queueSize;
                        byte[] data = bytes.data;
                        // 发送队列上限 16 MiB，超出则关闭连接后重连
                        if (data.length + queued <= 16777216L) {
                            ws.queueSize = queued + data.length;
                            ws.messageQueue.add(new OutgoingMessage(bytes));
                            ws.runWriter();
                            return;
                        }
                        ws.close(1001, null);
                    }
                }
                // Reached when the ping could not be queued; connect cancels this connection's
                // call and opens a new one.
                connect();
                return;
            }
        }
        // No socket, or no activity within 45 seconds: start a fresh connection.
        connect();
    }

    public final void connect() {
        if (!running) return;
        // Without a non-empty stored auth token the URL stays null and connect returns before
        // touching the current socket.
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        final String token = prefs.getString("flutter.auth_token", null);
        final String tokenFinal = (token != null && token.length() > 0) ? token : null;
        String url = null;
        if (tokenFinal != null) {
            SharedPreferences live = getSharedPreferences("tide_live", MODE_PRIVATE);
            String base = live.getString("api_base", null);
            // Uses a built-in base when none is stored.
            if (base == null) base = "https://app.example";
            final Uri u = Uri.parse(base);
            // An https base becomes wss and any other scheme becomes ws; the path is replaced and
            // the existing query dropped before the token is appended, so only the host and port
            // of the base survive.
            final String scheme = Equality.areEqual(u.getScheme(), "https") ? "wss" : "ws";
            Uri ws = u.buildUpon().scheme(scheme).path("/api/v1/ws").clearQuery().appendQueryParameter("token", tokenFinal).build();
            url = ws.toString();
        }
        if (url == null) return;

        // The pending reconnect is removed and the generation bumped before the old call is
        // cancelled, so any scheduleReconnect call using the old generation is ignored; the
        // timestamps are reset so the next heartbeat check treats the new socket as fresh for 45
        // seconds.
        cancelReconnect();
        WebSocketConnection old = socket;
        socket = null;
        connectionGeneration += 1;
        lastConnectedAt = System.currentTimeMillis();
        lastActivityAt = lastConnectedAt;
        if (old != null) old.call.cancel();

        // The new listener is created with this generation value.
        final int gen = connectionGeneration;
        acquireWakeLock();

        RequestBuilder builder = new RequestBuilder(25);

        builder.url(url);

        HttpRequest request = new HttpRequest(builder);
        HttpClient client = webSocketClient;
        SocketListener listener = new SocketListener(gen, 7, this);
        WebSocketConnection next = new WebSocketConnection(client.taskRunner, request, listener, new Random(), 0L,
                client.minWebSocketMessageToCompress, client.webSocketCloseTimeout);
        // A request that already carries an extensions header is failed at once, because the
        // upgrade request below sets that header itself.
        if (request.headers.get("Sec-WebSocket-Extensions") != null) {
            WebSocketConnection.failWebSocket(next,
                    new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"), 6);
        } else {
            // 复制客户端配置，改为仅用 WebSocket 协议列表
            HttpClientBuilder clientBuilder = new HttpClientBuilder();
            clientBuilder.dispatcher = client.dispatcher;
            clientBuilder.connectionPool = client.connectionPool;
            CollectionUtil.copyInto(client.interceptors, clientBuilder.interceptors);
            CollectionUtil.copyInto(client.networkInterceptors, clientBuilder.networkInterceptors);
            clientBuilder.eventListenerFactory = client.eventListenerFactory;
            clientBuilder.retryOnConnectionFailure = client.retryOnConnectionFailure;
            clientBuilder.authenticator = client.authenticator;
            clientBuilder.followRedirects = client.followRedirects;
            clientBuilder.followSslRedirects = client.followSslRedirects;
            clientBuilder.cookieJar = client.cookieJar;
            clientBuilder.dns = client.dns;
            clientBuilder.proxy = client.proxy;
            clientBuilder.proxySelector = client.proxySelector;
            clientBuilder.proxyAuthenticator = client.proxyAuthenticator;
            clientBuilder.socketFactory = client.socketFactory;
            clientBuilder.sslSocketFactory = client.sslSocketFactory;
            clientBuilder.trustManager = client.trustManager;
            clientBuilder.connectionSpecs = client.connectionSpecs;
            clientBuilder.protocols = client.protocols;
            clientBuilder.hostnameVerifier = client.hostnameVerifier;
            clientBuilder.certificatePinner = client.certificatePinner;
            clientBuilder.certificateChainCleaner = client.certificateChainCleaner;
            clientBuilder.callTimeout = client.callTimeout;
            clientBuilder.connectTimeout = client.connectTimeout;
            clientBuilder.readTimeout = client.readTimeout;
            clientBuilder.writeTimeout = client.writeTimeout;
            clientBuilder.webSocketCloseTimeout = client.webSocketCloseTimeout;
            clientBuilder.minWebSocketMessageToCompress = client.minWebSocketMessageToCompress;
            clientBuilder.routeDatabase = client.routeDatabase;
            clientBuilder.taskRunner = client.taskRunner;
            // The event listener factory copied above is replaced here.
            clientBuilder.eventListenerFactory = new ListenerFactory(12);
            // The checks run on a copy of the socket protocol list; any rejection returns before
            // socket is assigned, leaving it null, so a later checkHeartbeat call starts over.
            List<HttpProtocol> list = new ArrayList<>(WebSocketConnection.PROTOCOLS);
            HttpProtocol priorKnowledge = HttpProtocol.H2_PRIOR_KNOWLEDGE;
            // Accepted lists contain HTTP/1.1 or prior-knowledge HTTP/2, use prior knowledge only
            // on its own, and hold neither HTTP/1.0 nor null.
            if (!list.contains(priorKnowledge) && !list.contains(HttpProtocol.HTTP_1_1)) {
                ListenerFactory.rejectProtocols(list, "protocols must contain h2_prior_knowledge or http/1.1: ");
                return;
            }
            if (list.contains(priorKnowledge) && list.size() > 1) {
                ListenerFactory.rejectProtocols(list, "protocols containing h2_prior_knowledge cannot use other protocols: ");
                return;
            }
            if (list.contains(HttpProtocol.HTTP_1_0)) {
                ListenerFactory.rejectProtocols(list, "protocols must not contain http/1.0: ");
                return;
            }
            if (list.contains(null)) {
                Errors.illegalArgument("protocols must not contain null");
                return;
            }
            // SPDY_3 is dropped silently; if the list then differs from the copied one the route
            // database is cleared.
            list.remove(HttpProtocol.SPDY_3);
            if (!list.equals(clientBuilder.protocols)) {
                clientBuilder.routeDatabase = null;
            }
            clientBuilder.protocols = Collections.unmodifiableList(list);
            HttpClient upgradeClient = new HttpClient(clientBuilder);
            RequestBuilder upgradeBuilder = request.newBuilder();
            // Standard RFC 6455 upgrade headers; the key comes from the new connection so the
            // server's handshake answer can be checked against it, and per-message deflate is
            // offered.
            upgradeBuilder.header("Upgrade", "websocket");
            upgradeBuilder.header("Connection", "Upgrade");
            upgradeBuilder.header("Sec-WebSocket-Key", next.key);
            upgradeBuilder.header("Sec-WebSocket-Version", "13");
            upgradeBuilder.header("Sec-WebSocket-Extensions", "permessage-deflate");
            HttpRequest upgradeRequest = new HttpRequest(upgradeBuilder);
            // The call is stored on the connection before it is enqueued, so connect and onDestroy
            // can cancel it through socket.call.
            next.call = new HttpCall(upgradeClient, upgradeRequest, true);
            next.call.enqueue(new CallHandler(29, next, upgradeRequest));
        }
        // Assigned both when the connection failed on the header check and when the upgrade was
        // enqueued.
        socket = next;
    }

    /**
     * Non-JSON frames are dropped silently, and pong replies stop here before anything else sees
     * them.
     */
    public final void handleMessage(String text) {
        final JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        if (Equality.areEqual(json.optString("type"), "pong")) return;

        final MessageSink cb = AppState.messageSink;
        // Every other frame goes unchanged to the in-app sink, posted to the main thread, before
        // any notification decision.
        if (cb != null) AppState.mainHandler.post(new PostedTask(23, cb, text));

        // optLong yields 0 for a missing key, so frames without an id are skipped; the stored
        // value only moves upward, so seen 50 with an incoming 40 stays 50.
        final long mid = json.optLong("message_id");
        if (mid > 0) {
            SharedPreferences p = getSharedPreferences("tide_live", MODE_PRIVATE);
            long seen = p.getLong("seen_msg", 0L);
            if (mid > seen) {
                p.edit().putLong("seen_msg", mid).apply();
            }
        }

        // Notice ids are tracked under their own key, separate from message ids.
        long noticeId = Equality.areEqual(json.optString("type"), "notice") ? json.optLong("id") : 0L;
        if (noticeId > 0) {
            SharedPreferences p = getSharedPreferences("tide_live", MODE_PRIVATE);
            long seen = p.getLong("seen_notice", 0L);
            if (noticeId > seen) {
                p.edit().putLong("seen_notice", noticeId).apply();
            }
        }

        // Banners are suppressed only when a UI is attached and the process has foreground
        // importance; with a UI attached but in the background they still appear.
        if (AppState.uiAttached) {
            ActivityManager.RunningAppProcessInfo outInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(outInfo);
            if (outInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return;
        }

        final String type = json.optString("type");

        if (type != null) {
            switch (type) {
                case "dm": {
                    final int fid = json.optInt("from_id");
                    // Frames without a sender id produce no notification.
                    if (fid == 0) return;
                    final String nick = json.optString("nickname");
                    final String title = Texts.isBlank(nick) ? "新消息" : nick;
                    final int msgId = json.optInt("message_id");
                    // Uses the message id when present, otherwise the sender id, so id-less
                    // messages from one sender replace each other.
                    final int notifyId = msgId > 0 ? msgId : fid;
                    final String body = json.optString("preview");
                    showNotification(notifyId, title, body, "dm|" + fid + "|" + title);
                    break;
                }
                case "group": {
                    final int gid = json.optInt("group_id");
                    if (gid == 0) return;
                    final String name = json.optString("name");
                    final String title = Texts.isBlank(name) ? "售后群" : name;
                    final int msgId = json.optInt("message_id");
                    // Without a message id the group id is offset into a separate range: group 7
                    // becomes 100,000,007.
                    final int notifyId = msgId > 0 ? msgId : 100_000_000 + gid;
                    final String body = json.optString("preview");
                    showNotification(notifyId, title, body, "group|" + gid + "|" + title);
                    break;
                }
                case "notice": {
                    final String kind = json.optString("kind");
                    // Notices of kind message produce no notification.
                    if (Equality.areEqual(kind, "message")) return;
                    final int nid = json.optInt("id");
                    final String title = Texts.isBlank(json.optString("title")) ? "通知" : json.optString("title");
                    final int refId = json.optInt("ref_id");
                    // The title selects extra order handling: the start title posts an ongoing
                    // order notification keyed by ref_id, and the finished or cancelled titles
                    // cancel notification 71001; in each case the notice banner below is still
                    // posted.
                    switch (title) {
                        case "服务已开始": {
                            final String orderNo = json.optString("body");
                            OrderNotifier.showOngoing(
                                    this,
                                    refId,
                                    "服务中",
                                    Texts.isBlank(orderNo) ? "服务进行中" : orderNo,
                                    System.currentTimeMillis(),
                                    TextJoin.withPrefix(refId, "order|")
                            );
                            break;
                        }
                        case "陪玩已完成服务":
                        case "订单已取消":
                        case "订单已完成":
                        case "订单已部分免单":
                        case "订单已自动完成":
                        case "订单已免单": {
                            final NotificationManager nm = getApplicationContext().getSystemService(NotificationManager.class);
                            if (nm != null) nm.cancel(71001);
                            break;
                        }
                    }
                    final String body = json.optString("body");
                    // Notice ids are offset by 200,000,000, and kind, ref_id and title travel to
                    // MainActivity in the notice_payload extra.
                    showNotification(200_000_000 + nid, title, body, "n|" + kind + "|" + refId + "|" + title);
                }
            }
        }
    }

    /**
     * The maximum-importance channel is created on first use and then reused.
     */
    public final void showNotification(int notifyId, String title, String text, String payload) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel("tide_banner") == null) {
                NotificationChannel ch = new NotificationChannel(
                    "tide_banner", "示例应用 消息提醒", NotificationManager.IMPORTANCE_MAX
                );
                ch.setDescription("私信、售后群、订单等提醒。应用在后台时显示顶部横幅，并保留在通知栏。");
                ch.enableVibration(true);
                ch.setShowBadge(true);
                nm.createNotificationChannel(ch);
            }
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notice_payload", payload);
        // The request code equals notifyId, so each notification gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT cannot overwrite another notification's payload extra.
        PendingIntent pi= PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        String body = Texts.isBlank(text) ? "新消息" : text;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "tide_banner");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
               .setContentTitle(title)
               .setContentText(body)
               .setStyle(new Notification.BigTextStyle().bigText(body))
               .setContentIntent(pi)
               .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setGroup("tide_banner")
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOnlyAlertOnce(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
        }
        Notification notification = builder.build();
        nm.notify(notifyId, notification);
    }

    /**
     * Builds the persistent notification for promoteToForeground on a minimum-importance channel
     * created on first use; tapping it opens MainActivity, and it is ongoing so it cannot be
     * swiped away.
     */
    public final Notification buildForegroundNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel("tide_watch") == null) {
                NotificationChannel ch = new NotificationChannel(
                    "tide_watch", "消息接收", NotificationManager.IMPORTANCE_MIN
                );
                ch.setDescription("应用在后台时保持消息接收");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "tide_watch");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle("示例应用")
               .setContentText("正在后台接收消息")
               .setSmallIcon(R.mipmap.ic_launcher)
               .setContentIntent(pi)
               .setOngoing(true)
               .setGroup("tide_watch")
                .setOnlyAlertOnce(true);
        return builder.build();
    }

    /**
     * Enqueues a request to path with a bearer token on the plain HTTP client, bounded by its
     * 20-second call timeout, and returns at once; the response goes to a CallHandler built with
     * this service and the callback.
     */
    public final void requestWithAuth(String path, String authToken, final ResponseCallback callback) {
        RequestBuilder builder = new RequestBuilder(25);
        builder.url(path);
        builder.header("Authorization", "Bearer ".concat(authToken));
        HttpRequest request = new HttpRequest(builder);
        new HttpCall(httpClient, request, false).enqueue(new CallHandler(4, this, callback));
    }


}

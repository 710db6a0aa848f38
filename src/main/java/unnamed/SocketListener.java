/*
 * Forwards one connection's socket events to the service. An open resets the retry count, and each
 * text stamps lastActivityAt and goes to handleMessage. A close or failure schedules a reconnect
 * tagged with this listener's generation.
 */
package unnamed;

import com.zalrebex.zalrebex_app.MessageWatchService;

/** Socket events of one connection generation, handed to the service. */
public final class SocketListener {
    private final int generation;
    private final MessageWatchService service;

    public SocketListener(int generation, int kind, MessageWatchService service) {
        this.generation = generation;
        this.service = service;
    }

    public void onOpen() {
        service.retryCount = 0;
    }

    public void onMessage(String text) {
        service.lastActivityAt = System.currentTimeMillis();
        service.handleMessage(text);
    }

    public void onClosed(int code) {
        reconnect();
    }

    public void onFailure(Exception error) {
        reconnect();
    }

    private void reconnect() {
        // The post runs scheduling on the main thread, where the stale-generation check drops
        // superseded connections.
        service.mainHandler.post(() -> MessageWatchService.scheduleReconnect(service, generation));
    }
}

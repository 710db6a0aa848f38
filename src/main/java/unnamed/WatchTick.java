package unnamed;

import com.zalrebex.zalrebex_app.MessageWatchService;

/** The periodic tick: runs on the scheduler thread and posts the heartbeat check to the main thread. */
public final class WatchTick implements Runnable {
    private final MessageWatchService service;

    public WatchTick(MessageWatchService service, int kind) {
        this.service = service;
    }

    @Override
    public void run() {
        service.mainHandler.post(service::checkHeartbeat);
    }
}

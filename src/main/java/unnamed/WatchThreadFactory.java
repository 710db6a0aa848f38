package unnamed;

import java.util.concurrent.ThreadFactory;

/** Daemon threads for the heartbeat scheduler, so they never keep the process alive. */
public final class WatchThreadFactory implements ThreadFactory {
    public WatchThreadFactory(int kind) {
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "tide-watch");
        thread.setDaemon(true);
        return thread;
    }
}

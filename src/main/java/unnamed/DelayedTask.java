package unnamed;

import com.zalrebex.zalrebex_app.MessageWatchService;

/** A pending reconnect: connects again only if the service still runs and nothing replaced it. */
public final class DelayedTask implements Runnable {
    private final int generation;
    private final MessageWatchService service;

    public DelayedTask(int generation, int kind, MessageWatchService service) {
        this.generation = generation;
        this.service = service;
    }

    @Override
    public void run() {
        if (service.running && generation == service.connectionGeneration) service.connect();
    }
}

package unnamed;

/** Hands one raw text to a sink; posted on the main thread. */
public final class PostedTask implements Runnable {
    private final MessageSink sink;
    private final String text;

    public PostedTask(int kind, MessageSink sink, String text) {
        this.sink = sink;
        this.text = text;
    }

    @Override
    public void run() {
        sink.onText(text);
    }
}

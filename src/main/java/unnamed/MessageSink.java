package unnamed;

/** Receives each raw text that arrives on the message socket, on the main thread. */
public interface MessageSink {
    void onText(String text);
}

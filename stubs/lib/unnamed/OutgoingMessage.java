/* Stand-in for an HTTP library's queued WebSocket text message; see the README. */
package unnamed;

public final class OutgoingMessage {
    public final Bytes data;

    public OutgoingMessage(Bytes data) {
        this.data = data;
    }
}

/*
 * Routes the outcome of an HttpCall by kind. Kind 4 posts the status and body, or the error, to a
 * ResponseCallback through the service's main handler, so the callback runs on the main thread.
 * Any other kind treats the owner as a WebSocketConnection and the reply as the answer to its
 * upgrade request: the connection starts reading only after the handshake checks pass, and a
 * failure goes to failWebSocket.
 */
package unnamed;

import com.zalrebex.zalrebex_app.MessageWatchService;

import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * What an {@link HttpCall} reports to. Kind 4: the result of requestWithAuth, posted to the
 * service's main handler for the {@link ResponseCallback}. Kind 29: the reply to a WebSocket
 * upgrade request, checked before the connection starts reading.
 */
public final class CallHandler {
    /**
     * The WebSocket handshake fixes this value; it is appended to the client's key before hashing.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final int kind;
    private final Object owner;
    private final Object arg;

    public CallHandler(int kind, Object owner, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    public void onResponse(HttpCall call, int code, HeaderList headers, String body) throws Exception {
        if (kind == 4) {
            ((MessageWatchService) owner).mainHandler.post(() -> ((ResponseCallback) arg).onResponse(code, body));
            return;
        }
        WebSocketConnection ws = (WebSocketConnection) owner;
        // The key is read back from the request this handler was built with, so the expected
        // accept value matches what was actually sent.
        String key = ((HttpRequest) arg).headers.get("Sec-WebSocket-Key");
        // Any mismatch throws instead of starting the connection, so a plain 200 reply never
        // reaches ws.start.
        if (code != 101
                || !"websocket".equalsIgnoreCase(headers.get("Upgrade"))
                || !"Upgrade".equalsIgnoreCase(headers.get("Connection"))
                || !acceptFor(key).equals(headers.get("Sec-WebSocket-Accept"))) {
            throw new ProtocolException("Expected a WebSocket upgrade but was " + code + " " + headers);
        }
        ws.start(call);
    }

    public void onFailure(HttpCall call, Exception error) {
        if (kind == 4) {
            ((MessageWatchService) owner).mainHandler.post(() -> ((ResponseCallback) arg).onFailure(error));
        } else {
            WebSocketConnection.failWebSocket((WebSocketConnection) owner, error, 0);
        }
    }

    /**
     * For a key K, the result is the Base64 form of the 20-byte SHA-1 digest of K followed by the
     * GUID, which is 28 characters with padding.
     */
    private static String acceptFor(String key) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }
}

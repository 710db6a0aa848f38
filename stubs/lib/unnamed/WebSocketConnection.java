/*
 * Stand-in for an HTTP library's WebSocket (RFC 6455) on a java.net socket; see the README.
 * Client frames are masked; text, ping/pong and close frames are handled, and messages compressed
 * under permessage-deflate are inflated. Writing always runs on the client's taskRunner.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class WebSocketConnection {
    public static final List<HttpProtocol> PROTOCOLS = List.of(HttpProtocol.HTTP_1_1);
    private static final int TEXT = 1, CLOSE = 8, PING = 9, PONG = 10;
    private static final byte[] DEFLATE_TAIL = {0, 0, -1, -1};

    public final String key;
    public HttpCall call;
    public boolean failed;
    public boolean enqueuedClose;
    public long queueSize;
    public final ArrayDeque<OutgoingMessage> messageQueue = new ArrayDeque<>();

    private final Executor taskRunner;
    private final SocketListener listener;
    private final Random random;
    private final int closeTimeout;
    private final Object writeLock = new Object();
    private final Inflater inflater = new Inflater(true);
    private OutputStream out;
    private byte[] closePayload;
    private boolean closeSent;
    /** Closed or failed: the listener has been told. */
    private boolean finished;

    public WebSocketConnection(Executor taskRunner, HttpRequest request, SocketListener listener, Random random,
                               long pingIntervalMillis, long minimumDeflateSize, int closeTimeout) {
        this.taskRunner = taskRunner;
        this.listener = listener;
        this.random = random;
        this.closeTimeout = closeTimeout;
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        key = Base64.getEncoder().encodeToString(nonce);
    }

    /** Marks the socket failed and closes it; the listener hears of it unless it already ended. */
    public static void failWebSocket(WebSocketConnection ws, Exception error, int flags) {
        synchronized (ws) {
            ws.failed = true;
        }
        boolean report = ws.finish();
        if (ws.call != null) ws.call.cancel();
        if (report) ws.listener.onFailure(error);
    }

    /** Queues a close frame once; false when the socket is failed or already closing. */
    public synchronized boolean close(int code, String reason) {
        if (failed || enqueuedClose) return false;
        byte[] text = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
        closePayload = ByteBuffer.allocate(2 + text.length).putShort((short) code).put(text).array();
        enqueuedClose = true;
        runWriter();
        return true;
    }

    /** Writes what is queued on the taskRunner, never on the caller's thread. */
    public void runWriter() {
        taskRunner.execute(this::writeQueued);
    }

    /** The upgrade was accepted: opens, writes what was queued meanwhile and reads until the end. */
    void start(HttpCall upgraded) {
        synchronized (this) {
            out = upgraded.out;
        }
        listener.onOpen();
        runWriter();
        try {
            readFrames(new DataInputStream(upgraded.in));
        } catch (IOException e) {
            failWebSocket(this, e, 0);
        }
    }

    private void readFrames(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        boolean compressed = false;
        while (true) {
            int head = in.readUnsignedByte();
            int length = in.readUnsignedByte() & 0x7f;
            long size = length == 126 ? in.readUnsignedShort() : length == 127 ? in.readLong() : length;
            byte[] payload = new byte[(int) size];
            in.readFully(payload);
            int opcode = head & 0x0f;
            if (opcode == PING) {
                writeFrame(PONG, payload);
            } else if (opcode == CLOSE) {
                int code = payload.length >= 2 ? ByteBuffer.wrap(payload).getShort() & 0xffff : 1000;
                close(code, null);
                if (finish()) listener.onClosed(code);
                return;
            } else if (opcode != PONG) {
                if (opcode != 0) {
                    messageOpcode = opcode;
                    compressed = (head & 0x40) != 0;
                }
                message.write(payload);
                if ((head & 0x80) != 0) {
                    byte[] data = compressed ? inflate(message) : message.toByteArray();
                    message.reset();
                    if (messageOpcode == TEXT) listener.onMessage(new String(data, StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** One inflater serves the whole connection, as the server may keep its deflate context. */
    private byte[] inflate(ByteArrayOutputStream message) throws IOException {
        message.write(DEFLATE_TAIL);
        inflater.setInput(message.toByteArray());
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.needsInput() && !inflater.finished()) {
                result.write(buffer, 0, inflater.inflate(buffer));
            }
        } catch (DataFormatException e) {
            throw new ProtocolException("Bad deflate data: " + e.getMessage());
        }
        return result.toByteArray();
    }

    private void writeQueued() {
        try {
            synchronized (writeLock) {
                for (OutgoingMessage m = nextMessage(); m != null; m = nextMessage()) writeFrame(TEXT, m.data.data);
                synchronized (this) {
                    if (out == null || !enqueuedClose || closeSent) return;
                    closeSent = true;
                }
                writeFrame(CLOSE, closePayload);
            }
            // The server answers with its own close; give it closeTimeout before dropping the socket.
            synchronized (this) {
                long end = System.currentTimeMillis() + closeTimeout;
                for (long left = closeTimeout; !finished && left > 0; left = end - System.currentTimeMillis()) wait(left);
            }
            call.cancel();
        } catch (IOException | InterruptedException e) {
            failWebSocket(this, e, 0);
        }
    }

    /** Marks the socket ended and wakes a writer awaiting the close; true the first time. */
    private synchronized boolean finish() {
        boolean first = !finished;
        finished = true;
        notifyAll();
        return first;
    }

    private synchronized OutgoingMessage nextMessage() {
        if (out == null || closeSent) return null;
        OutgoingMessage m = messageQueue.poll();
        if (m != null) queueSize -= m.data.data.length;
        return m;
    }

    private void writeFrame(int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(bytes);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length <= 0xffff) {
            frame.write(0x80 | 126);
            frame.writeShort(payload.length);
        } else {
            frame.write(0x80 | 127);
            frame.writeLong(payload.length);
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < payload.length; i++) frame.write(payload[i] ^ mask[i & 3]);
        synchronized (writeLock) {
            out.write(bytes.toByteArray());
            out.flush();
        }
    }
}

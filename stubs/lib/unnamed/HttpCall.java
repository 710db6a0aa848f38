/*
 * Stand-in for an HTTP library's call; see the README. A WebSocket call sends its upgrade request
 * on its own socket and hands the reply to its CallHandler; a plain call is a GET through
 * HttpURLConnection. Either runs on the client's taskRunner.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class HttpCall {
    private final HttpClient client;
    private final HttpRequest request;
    private final boolean forWebSocket;
    private volatile boolean canceled;
    private volatile Socket socket;
    private volatile HttpURLConnection connection;
    InputStream in;
    OutputStream out;

    public HttpCall(HttpClient client, HttpRequest request, boolean forWebSocket) {
        this.client = client;
        this.request = request;
        this.forWebSocket = forWebSocket;
    }

    /**
     * This stub has no check that the call already ran, unlike the library, which throws
     * IllegalStateException when a call is enqueued or executed twice.
     */
    public void enqueue(CallHandler handler) {
        client.taskRunner.execute(() -> {
            try {
                if (forWebSocket) {
                    upgrade(handler);
                } else {
                    fetch(handler);
                }
            } catch (Exception e) {
                handler.onFailure(this, e);
            }
        });
    }

    /** Closes the socket or connection; what runs on it then fails. */
    public void cancel() {
        canceled = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        if (connection != null) connection.disconnect();
    }

    private void fetch(CallHandler handler) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(request.url).openConnection();
        connection = c;
        // A nonzero callTimeout replaces the connect timeout and the read timeout, each on its
        // own, while the library applies it to the whole call.
        c.setConnectTimeout(client.callTimeout > 0 ? client.callTimeout : client.connectTimeout);
        c.setReadTimeout(client.callTimeout > 0 ? client.callTimeout : client.readTimeout);
        c.setInstanceFollowRedirects(client.followRedirects);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            c.setRequestProperty(header.getKey(), header.getValue());
        }
        int code = c.getResponseCode();
        InputStream body = code >= 400 ? c.getErrorStream() : c.getInputStream();
        handler.onResponse(this, code, null, body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }

    private void upgrade(CallHandler handler) throws Exception {
        URI uri = URI.create(request.url);
        boolean tls = uri.getScheme().equals("wss") || uri.getScheme().equals("https");
        int port = uri.getPort() != -1 ? uri.getPort() : tls ? 443 : 80;
        String host = uri.getHost();
        socket = openSocket(host, port, tls);
        if (canceled) throw new IOException("Canceled");
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        StringBuilder head = new StringBuilder("GET ").append(uri.getRawPath());
        if (uri.getRawQuery() != null) head.append('?').append(uri.getRawQuery());
        // The Host header always names the port, even 80 or 443, where the library leaves a
        // default port out.
        head.append(" HTTP/1.1\r\nHost: ").append(host).append(':').append(port).append("\r\n");
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        String[] status = readLine().split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("HTTP/")) throw new ProtocolException("Bad status line");
        HeaderList headers = new HeaderList();
        for (String line = readLine(); !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        handler.onResponse(this, Integer.parseInt(status[1]), headers, null);
    }

    /** Connects, once more on failure when the client retries, then wraps it in TLS for wss. */
    private Socket openSocket(String host, int port, boolean tls) throws IOException {
        Socket s = client.socketFactory.createSocket();
        try {
            s.connect(new InetSocketAddress(host, port), client.connectTimeout);
        } catch (IOException e) {
            if (!client.retryOnConnectionFailure || canceled) throw e;
            s = client.socketFactory.createSocket();
            s.connect(new InetSocketAddress(host, port), client.connectTimeout);
        }
        s.setSoTimeout(client.readTimeout);
        if (!tls) return s;
        SSLSocketFactory factory = client.sslSocketFactory != null
                ? client.sslSocketFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLSocket ssl = (SSLSocket) factory.createSocket(s, host, port, true);
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(params);
        ssl.startHandshake();
        return ssl;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) throw new EOFException("Connection closed before the reply ended");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}

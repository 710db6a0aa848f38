/*
 * Stand-in for an HTTP library's client builder; see the README. The transport uses the timeouts,
 * retryOnConnectionFailure, followRedirects, the socket factories, taskRunner and
 * webSocketCloseTimeout; the other fields are only carried over to the client.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public final class HttpClientBuilder {
    static final Executor DEFAULT_RUNNER = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "http-client");
        thread.setDaemon(true);
        return thread;
    });

    public Object dispatcher, connectionPool, eventListenerFactory, authenticator, cookieJar, dns;
    public Object proxy, proxySelector, proxyAuthenticator, trustManager, connectionSpecs;
    public Object hostnameVerifier, certificatePinner, certificateChainCleaner, routeDatabase;
    public final ArrayList<Object> interceptors = new ArrayList<>();
    public final ArrayList<Object> networkInterceptors = new ArrayList<>();
    public boolean retryOnConnectionFailure = true;
    public boolean followRedirects = true;
    public boolean followSslRedirects = true;
    public SocketFactory socketFactory = SocketFactory.getDefault();
    /** Null means the platform's default. */
    public SSLSocketFactory sslSocketFactory;
    public List<HttpProtocol> protocols = List.of(HttpProtocol.HTTP_1_1);
    public int callTimeout;
    public int connectTimeout = 10_000;
    public int readTimeout = 10_000;
    public int writeTimeout = 10_000;
    public int webSocketCloseTimeout = 60_000;
    public long minWebSocketMessageToCompress = 1024;
    public Executor taskRunner = DEFAULT_RUNNER;
}

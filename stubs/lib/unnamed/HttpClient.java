/* Stand-in for an HTTP library's client: the builder's settings, fixed; see the README. */
package unnamed;

import java.util.List;
import java.util.concurrent.Executor;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public final class HttpClient {
    public final Object dispatcher, connectionPool, eventListenerFactory, authenticator, cookieJar, dns;
    public final Object proxy, proxySelector, proxyAuthenticator, trustManager, connectionSpecs;
    public final Object hostnameVerifier, certificatePinner, certificateChainCleaner, routeDatabase;
    public final List<Object> interceptors;
    public final List<Object> networkInterceptors;
    public final boolean retryOnConnectionFailure;
    public final boolean followRedirects;
    public final boolean followSslRedirects;
    public final SocketFactory socketFactory;
    public final SSLSocketFactory sslSocketFactory;
    public final List<HttpProtocol> protocols;
    public final int callTimeout;
    public final int connectTimeout;
    public final int readTimeout;
    public final int writeTimeout;
    public final int webSocketCloseTimeout;
    public final long minWebSocketMessageToCompress;
    public final Executor taskRunner;

    public HttpClient(HttpClientBuilder builder) {
        dispatcher = builder.dispatcher;
        connectionPool = builder.connectionPool;
        eventListenerFactory = builder.eventListenerFactory;
        authenticator = builder.authenticator;
        cookieJar = builder.cookieJar;
        dns = builder.dns;
        proxy = builder.proxy;
        proxySelector = builder.proxySelector;
        proxyAuthenticator = builder.proxyAuthenticator;
        trustManager = builder.trustManager;
        connectionSpecs = builder.connectionSpecs;
        hostnameVerifier = builder.hostnameVerifier;
        certificatePinner = builder.certificatePinner;
        certificateChainCleaner = builder.certificateChainCleaner;
        routeDatabase = builder.routeDatabase;
        interceptors = List.copyOf(builder.interceptors);
        networkInterceptors = List.copyOf(builder.networkInterceptors);
        retryOnConnectionFailure = builder.retryOnConnectionFailure;
        followRedirects = builder.followRedirects;
        followSslRedirects = builder.followSslRedirects;
        socketFactory = builder.socketFactory;
        sslSocketFactory = builder.sslSocketFactory;
        // The protocol list is taken as given; this stub has none of the library's checks that it
        // holds HTTP/1.1 or H2 prior knowledge and no null.
        protocols = builder.protocols;
        callTimeout = builder.callTimeout;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        writeTimeout = builder.writeTimeout;
        webSocketCloseTimeout = builder.webSocketCloseTimeout;
        minWebSocketMessageToCompress = builder.minWebSocketMessageToCompress;
        taskRunner = builder.taskRunner;
    }
}

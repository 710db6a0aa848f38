/*
 * Stand-in for the chat server, on 127.0.0.1 through okhttp's mockwebserver: it upgrades every
 * request to /api/v1/ws, answers each {"type":"ping"} with {"type":"pong"}, sends the events it is
 * given to the newest open socket, and keeps the requests and what the clients sent for its caller.
 */
package com.zalrebex.zalrebex_app;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class ChatBackend implements AutoCloseable {
    public final MockWebServer server = new MockWebServer();
    /** Each text a client sent, and "close CODE" for each close it started. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
    private volatile WebSocket newest;

    public ChatBackend() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().startsWith("/api/v1/ws")) return new MockResponse().setResponseCode(404);
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket socket, Response response) {
                        newest = socket;
                        opened.add(socket);
                    }

                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        received.add(text);
                        if (text.equals("{\"type\":\"ping\"}")) socket.send("{\"type\":\"pong\"}");
                    }

                    @Override
                    public void onClosing(WebSocket socket, int code, String reason) {
                        received.add("close " + code);
                        socket.close(code, null);
                    }
                });
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The next socket to open, or null after 5 s. */
    public WebSocket awaitSocket() throws InterruptedException {
        return opened.poll(5, TimeUnit.SECONDS);
    }

    public void send(String event) {
        newest.send(event);
    }

    /** The next upgrade request (its path carries the token), or null after 5 s. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}

/*
 * Wraps an okhttp3 client and request so that enqueue opens the chat socket and passes okhttp3's
 * callbacks on to the SDK's WebSocketListener. Text frames become ResponseBody messages. The
 * okhttp3 socket is wrapped in the SDK WebSocket, which is marked closed when the socket closes or
 * fails, so later sends throw.
 */
package com.belnoro.sdk.net.okws.wss;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Opens the chat socket through okhttp3's web socket and hands its events to a WebSocketListener. */
public final class WebSocketCall {
    private final OkHttpClient client;
    private final Request request;

    private WebSocketCall(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public static WebSocketCall create(OkHttpClient client, Request request) {
        // okhttp3 sends pings every two seconds on this derived client, which is why
        // WebSocket.sendPing only checks the closed flag.
        return new WebSocketCall(client.newBuilder().pingInterval(2, TimeUnit.SECONDS).build(), request);
    }

    public void enqueue(final WebSocketListener listener) {
        client.newWebSocket(request, new okhttp3.WebSocketListener() {
            private WebSocket socket;
            // Guarded by this listener's lock so the SDK listener hears at most one failure, even
            // when a listener error and okhttp3 both report one.
            private boolean failed;

            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                socket = new WebSocket(webSocket);
                listener.onOpen(socket, response);
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                try {
                    listener.onMessage(ResponseBody.create(WebSocket.TEXT, text));
                } catch (IOException e) {
                    // An IOException from the listener cancels the socket and is reported as a
                    // failure with no response.
                    webSocket.cancel();
                    onFailure(webSocket, e, null);
                }
            }

            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                // Echoes the peer's close code and reason to finish the closing handshake.
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                if (socket != null) socket.markClosed();
                listener.onClose(code, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                synchronized (this) {
                    if (failed) return;
                    failed = true;
                }
                if (socket != null) socket.markClosed();
                listener.onFailure(t instanceof IOException ? (IOException) t : new IOException(t), response);
            }
        });
    }
}

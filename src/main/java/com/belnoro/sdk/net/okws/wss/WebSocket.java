package com.belnoro.sdk.net.okws.wss;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;

/** The chat socket as SocketManager drives it, carried by okhttp3's own web socket (see WebSocketCall). */
public final class WebSocket {
    public static final MediaType TEXT = MediaType.parse("application/vnd.okhttp.websocket+text; charset=utf-8");

    private final okhttp3.WebSocket socket;
    private volatile boolean closed;

    WebSocket(okhttp3.WebSocket socket) {
        this.socket = socket;
    }

    void markClosed() {
        closed = true;
    }

    public void sendMessage(RequestBody body) throws IOException {
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        if (closed || !socket.send(buffer.readUtf8())) {
            throw new IOException("web socket closed");
        }
    }

    /** okhttp3 sends the pings itself at the interval WebSocketCall sets; a closed socket is reported here. */
    public void sendPing(Buffer payload) throws IOException {
        payload.clear();
        if (closed) {
            throw new IOException("web socket closed");
        }
    }

    public void close(int code, String reason) throws IOException {
        closed = true;
        socket.close(code, reason);
    }
}

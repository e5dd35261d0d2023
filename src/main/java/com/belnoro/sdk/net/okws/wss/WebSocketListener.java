/*
 * Callbacks that WebSocketCall delivers; an IOException thrown from onMessage cancels the socket
 * and arrives once in onFailure.
 */
package com.belnoro.sdk.net.okws.wss;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

public interface WebSocketListener {
    void onOpen(WebSocket webSocket, Response response);

    void onMessage(ResponseBody message) throws IOException;

    void onPong(Buffer payload);

    void onClose(int code, String reason);

    void onFailure(IOException e, Response response);
}

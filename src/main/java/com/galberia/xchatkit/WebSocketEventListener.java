/*
 * Receives callbacks from an nv-websocket-client WebSocket and forwards a few of them to static
 * hooks on SDLActivity. A successful connect calls notifyConnected and then flushPending, and each
 * whole text message goes to dispatchMessage. Changes to OPEN and CLOSED are sent as small JSON
 * strings through SDLActivity.callListener, and onError sends the event name "EventWssError". Most
 * other callbacks only log under WebSocketThread.TAG or do nothing.
 */
package com.galberia.xchatkit;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.List;
import java.util.Map;

class WebSocketEventListener implements WebSocketListener {
    WebSocketEventListener(WebSocketThread thread)
    {
        owner = thread;
    }
    /**
     * The WebSocketThread that created this listener, fixed at construction.
     */
    final WebSocketThread owner;
    @Override
    public void handleCallbackError(WebSocket socket, Throwable cause){
        DebugLog.log(WebSocketThread.TAG,"handleCallbackError");
    }
    @Override
    public void onBinaryFrame(WebSocket socket, WebSocketFrame frame){
        // Logs the payload length in bytes; the payload itself is not processed.
        DebugLog.log(WebSocketThread.TAG,"onBinaryFrame "+frame.getPayload().length);
    }
    @Override
    public void onBinaryMessage(WebSocket socket, byte[] binary){

    }
    @Override
    public void onCloseFrame(WebSocket socket, WebSocketFrame frame){

    }
    @Override
    public void onConnectError(WebSocket socket, WebSocketException exception){
        DebugLog.log(WebSocketThread.TAG,"onConnectError");
    }
    @Override
    public void onConnected(WebSocket socket, Map<String, List<String>> headers){
        DebugLog.log(WebSocketThread.TAG,"onConnected");
        // Connection is reported before pending output is flushed; keep this order if either call
        // changes.
        SDLActivity.notifyConnected();
        SDLActivity.flushPending();
    }
    @Override
    public void onContinuationFrame(WebSocket socket, WebSocketFrame frame){

    }
    @Override
    public void onDisconnected(WebSocket socket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer){
        DebugLog.log(WebSocketThread.TAG,"onDisconnected");
    }
    @Override
    public void onError(WebSocket socket, WebSocketException exception){
        DebugLog.log(WebSocketThread.TAG,"onError");
        // Errors go out as a bare event name through sendEvent, not as JSON through callListener
        // as state changes do.
        String close="EventWssError";
        SDLActivity.sendEvent(close);
    }
    @Override
    public void onFrame(WebSocket socket, WebSocketFrame frame){

    }
    @Override
    public void onFrameError(WebSocket socket, WebSocketException exception, WebSocketFrame frame){
        DebugLog.log(WebSocketThread.TAG,"onFrameError");
    }
    @Override
    public void onFrameSent(WebSocket socket, WebSocketFrame frame){

    }
    @Override
    public void onFrameUnsent(WebSocket socket, WebSocketFrame frame){

    }
    @Override
    public void onMessageDecompressionError(WebSocket socket, WebSocketException exception, byte[] compressed){
        DebugLog.log(WebSocketThread.TAG,"onMessageDecompressionError");
    }
    @Override
    public void onMessageError(WebSocket socket, WebSocketException exception, List<WebSocketFrame> frames) {
        DebugLog.log(WebSocketThread.TAG, "onMessageError");
    }
    @Override
    public void onPingFrame(WebSocket socket, WebSocketFrame frame){

    }
    @Override
    public void onPongFrame(WebSocket socket, WebSocketFrame frame){

    }
    @Override
    public void onSendError(WebSocket socket, WebSocketException exception, WebSocketFrame frame) {
        DebugLog.log(WebSocketThread.TAG, "onSendError");
    }
    @Override
    public void onSendingFrame(WebSocket socket, WebSocketFrame frame){

    }
    @Override
    public void onSendingHandshake(WebSocket socket, String requestLine, List<String[]> headers){

    }
    @Override
    public void onStateChanged(WebSocket socket, WebSocketState newState){
        DebugLog.log(WebSocketThread.TAG,"onStateChanged "+newState);
        if (newState== WebSocketState.CLOSED)
        {
            // The static listener is copied into a local once, so a reset to null between the null
            // check and the call cannot cause a NullPointerException.
            SDLActivity.CallEventListener listener = SDLActivity.callListener;
            // Sends exactly {"msgtype":"EventSocketClosed"}; OPEN below sends the same shape with
            // "EventSocketOpened".
            if (listener!=null) listener.onMessage("{\"msgtype\":\"EventSocketClosed\"}");
            return;
        }
        if (newState== WebSocketState.OPEN)
        {
            SDLActivity.CallEventListener listener = SDLActivity.callListener;
            if (listener!=null) listener.onMessage("{\"msgtype\":\"EventSocketOpened\"}");
            return;
        }
    }
    @Override
    public void onTextFrame(WebSocket socket, WebSocketFrame frame){
        // Text is taken per whole message in onTextMessage, so each payload is dispatched
        // once.
    }
    @Override
    public void onTextMessage(WebSocket socket, String text){
        // The library passes the text already assembled from its frames, so dispatchMessage gets
        // one complete message per call.
        SDLActivity.dispatchMessage(text);
    }
    @Override
    public void onTextMessage(WebSocket socket, byte[] data){

    }
    @Override
    public void onTextMessageError(WebSocket socket, WebSocketException exception, byte[] data){
        DebugLog.log(WebSocketThread.TAG,"onTextMessageError");
    }
    @Override
    public void onThreadCreated(WebSocket socket, ThreadType threadType, Thread thread){

    }
    @Override
    public void onThreadStarted(WebSocket socket, ThreadType threadType, Thread thread){

    }
    @Override
    public void onThreadStopping(WebSocket socket, ThreadType threadType, Thread thread){

    }
    @Override
    public void onUnexpectedError(WebSocket socket, WebSocketException exception){
        DebugLog.log(WebSocketThread.TAG,"onUnexpectedError");
    }
}

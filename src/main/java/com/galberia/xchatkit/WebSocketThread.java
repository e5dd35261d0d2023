/*
 * Keeps a shared WebSocket connected in the background. While SDLActivity.running is true, run
 * checks once a second whether SDLActivity.webSocket is missing or not open and, if so, calls
 * connect. connect disconnects any old socket, builds a new one from SDLActivity.getSocketUrl()
 * with hostname verification, attaches a WebSocketEventListener and connects; failures are logged
 * and reported as {"msgtype":"EventSocketError"}. isDebuggable is a separate static check on the
 * application flags.
 */
package com.galberia.xchatkit;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.neovisionaries.ws.client.WebSocketFactory;

public class WebSocketThread extends Thread{
    /**
     * Milliseconds allowed for the connect attempt.
     */
    private int connectTimeout = 3000;
    /**
     * Milliseconds between pings sent by the library.
     */
    private int pingInterval = 1000;
    public static String TAG = "WebRTC";
    private void connect(){
        try {

            if (SDLActivity.webSocket != null) {
                SDLActivity.webSocket.disconnect();
            }
            String wsUrl =SDLActivity.getSocketUrl();
            // With no URL nothing is created; the loop tries again on the next pass.
            if (wsUrl==null) return;
            DebugLog.log(TAG, "doConnect " + wsUrl);
            // Host name checking is always on.
            SDLActivity.webSocket = new WebSocketFactory().setVerifyHostname(true)
                    .createSocket(wsUrl, connectTimeout);
            SDLActivity.webSocket.setPingInterval(pingInterval);

            WebSocketEventListener eventListener = new WebSocketEventListener(this);
            SDLActivity.webSocket.addListener(eventListener);
            SDLActivity.webSocket.setAutoFlush(true);
            // This connect blocks until the handshake succeeds or throws, so one pass of the loop
            // can last up to connectTimeout.
            SDLActivity.webSocket.connect();
        } catch (Exception e){
            DebugLog.log(TAG, e.toString());
            SDLActivity.CallEventListener listener = SDLActivity.callListener;
            if (listener!=null)
                listener.onMessage("{\"msgtype\":\"EventSocketError\"}");
        }
    }
    /**
     * Returns true when the application is not flagged as debuggable, false otherwise or on error.
     */
    public static boolean isDebuggable(Context context)
    {
        boolean notDebuggable = false;
        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            notDebuggable = ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
        }catch (Exception e){
            DebugLog.log(TAG, e.toString());
            notDebuggable = false;
        }
        return notDebuggable;
    }
    @Override
    public void run()
    {
        DebugLog.log(TAG,"WebSocketThread enter");
        // running is read once per pass, so a stop can take effect only after the current sleep or
        // connect ends.
        while (SDLActivity.running)
        {
            try {
                if (SDLActivity.webSocket == null || (!SDLActivity.webSocket.isOpen())) {
                    connect();
                }
                // An interrupt during the sleep is caught below, logged and ignored, so the loop
                // keeps going.
                Thread.sleep(1000);
            }
            catch (Exception e){
                DebugLog.log(TAG, e.toString());
            }
        }
        DebugLog.log(TAG,"WebSocketThread exit");
    }
}
